/*
 * Runs Navigator in MicroEmulator's headless mode and gives tests three kinds of help. start
 * writes a descriptor and boots the program. poll, await and awaitChange wait for a screen to
 * appear. command, press and paint reach into a screen to find soft keys, fire them and capture
 * the text it draws. All waiting is done by polling, so a check that never comes true fails after
 * about ten seconds.
 */
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// starts the program in MicroEmulator without a window, drives it and reads what it shows
public final class Emulator {

	// starts the program with an empty record store
	public static Navigator start(String serverUrl) throws Exception {
		File jad = File.createTempFile("navigator", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			// MIDlet-1 names Navigator as the class to run; startApp reads Server-URL from this
			// descriptor through getAppProperty.
			out.write("MIDlet-1: Shopping List, , Navigator\nServer-URL: " + serverUrl + "\n");
		}
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Navigator", "--propertiesjad", jad.getPath() });
		// The cast holds because the descriptor names Navigator.
		return (Navigator) MIDletBridge.getCurrentMIDlet();
	}

	// asks until the answer is not null, for ten seconds at the most
	public static <T> T poll(Callable<T> check) throws Exception {
		// There are 100 tries with 100 ms sleeps between them; an exception thrown by check ends
		// the polling at once.
		for (int i = 0; i < 100; i++) {
			T t = check.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	// waits for a screen of that kind, and with that title unless it is null
	public static Displayable await(Navigator nav, Class kind, String title) throws Exception {
		return poll(() -> {
			Displayable d = Display.getDisplay(nav).getCurrent();
			return (kind.isInstance(d) && (title == null || title.equals(d.getTitle()))) ? d : null;
		});
	}

	// waits for another screen than the old one
	public static Displayable awaitChange(Navigator nav, Displayable old) throws Exception {
		return poll(() -> (Display.getDisplay(nav).getCurrent() == old) ? null : Display.getDisplay(nav).getCurrent());
	}

	// the soft key with that label, or null when it is not offered
	public static Command command(Displayable d, String label) throws Exception {
		// getCommands and getCommandListener are not part of the MIDP Displayable API, so call
		// reaches the emulator's own methods by reflection.
		for (Object c : (Vector) call(d, "getCommands"))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	// presses the soft key with that label, as the emulator does, once the screen offers it
	public static void press(Displayable d, String label) throws Exception {
		// Polling for the command waits until the screen offers it; the listener is then called
		// directly on the test's thread.
		Command c = poll(() -> command(d, label));
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
	}

	static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	// the text that the canvas draws, a line each, painted on the emulator's event thread
	public static String paint(TextCanvas canvas) throws Exception {
		StringBuffer text = new StringBuffer();
		J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
		// drawString is overridden to collect each non-empty string as a line, so drawRow's empty
		// middle and right parts add nothing.
		FutureTask<Object> painted = new FutureTask<>(() -> canvas.paint(new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s.isEmpty() ? "" : s + "\n");
			}
		}), null);
		// callSerially runs the paint on the emulator's event thread; get waits for it to finish
		// and rethrows any failure inside an ExecutionException.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(painted);
		painted.get();
		return text.toString();
	}

	// waits for the canvas to draw the text, and returns all that it draws
	public static String awaitText(TextCanvas canvas, String text) throws Exception {
		return poll(() -> {
			String drawn = paint(canvas);
			return drawn.contains(text) ? drawn : null;
		});
	}
}
