/*
 * Starts the MIDlet and routes between screens. An unregistered phone gets the registering screen;
 * a registered one synchronises through ServerSync, which reports back through showScreen and
 * syncComplete. Registration calls run() on a separate thread that works on the auth field, while
 * a timer refreshes the screen. The shopping list is rebuilt from the store each time it is shown,
 * and items is kept index for index beside it for commandAction.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// the program: starts it and shows its screens by number
public final class Navigator extends MIDlet implements CommandListener, Runnable {
	public Display display = null;
	public ServerSync sync = null;
	public String hint = "Enter your 10-digit phone number:";

	public List list = null;
	public ShoppingItem[] items = null;
	public Command emailCommand = null;

	public AuthExchange auth = null;

	public final void startApp() {
		display = Display.getDisplay(this);
		// Static, so it must be set here before any NetworkConnection is opened.
		NetworkConnection.serverUrl = getAppProperty("Server-URL");
		emailCommand = new Command("Email", Command.ITEM, 1);
		sync = new ServerSync();
		if (sync.registered)
			sync.startSync(this, null);
		else
			display.setCurrent(new RegisterScreen(this, sync, null, hint));
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void showScreen(int screen) {
		if (screen == 21) { // registered
			sync.persist();
			sync.startSync(this, null);
		} else if (screen == 22 || screen == 4) { // skipped, or the shopping list
			display.setCurrent(buildList());
		}
	}

	// the registering screen, while the exchange with the server runs
	public final void showScreenFor(int screen, Object arg) {
		// Set before the thread starts, because run() reads the exchange from this field.
		auth = (AuthExchange) arg;
		final RegisterScreen rs = new RegisterScreen(this, sync, auth, hint);
		display.setCurrent(rs);
		new Thread(this).start();
		// Refreshes the screen every 200 ms while it is current, and cancels itself the first time
		// another screen is showing.
		new Timer().schedule(new TimerTask() {
			public void run() {
				if (display.getCurrent() == rs)
					rs.update();
				else
					cancel();
			}
		}, 200, 200);
	}

	// the exchange with the server. Do not call directly
	public final void run() {
		NetworkConnection netLink = new NetworkConnection();
		netLink.path = auth.path;
		// Reset comes before buildRequest, so an exchange that is shown again starts over.
		auth.reset();
		if (netLink.send(auth.buildRequest()) != 0) {
			auth.failed = true;
			return;
		}
		byte[] buf = new byte[64];
		int amt;
		// Chunks of up to 64 bytes are handed over in arrival order; a read error ends the loop
		// just as the end of the answer does.
		while ((amt = netLink.read(buf, 0, buf.length)) != -1)
			auth.onData(buf, amt);
		if (!auth.complete) {
			NetworkConnection.lastError = "incomplete answer";
			auth.failed = true;
		}
	}

	public final List buildList() {
		items = sync.loadShoppingList();
		list = new List("Shopping List", List.IMPLICIT);
		for (int i = 0; i < items.length; i++)
			list.append(items[i].name, null);
		list.addCommand(emailCommand);
		list.setCommandListener(this);
		return list;
	}

	public final void commandAction(Command c, Displayable d) {
		// The index is -1 when nothing is selected, as on an empty list, and then no email is
		// sent.
		int i = list.getSelectedIndex();
		if (c == emailCommand && i >= 0) {
			Product p = new Product();
			p.name = items[i].name;
			p.id = items[i].uuid;
			new EmailForm(this, sync, p).show(display);
		}
	}

	// sends the email through the server
	public final void openWithMessage(int screen, String to, String subject, String message, byte[] productId) {
		// The fields follow the pattern: one byte, then userId cut or padded to 4 bytes, password
		// and sessionId to 8 each, three texts, and the product id to 8.
		Object[] o = new Object[] { new Integer(2), sync.userId, sync.password, sync.sessionId, to, subject, message, productId };
		NetworkConnection netLink = new NetworkConnection();
		byte[] answer = new byte[1];
		// Success needs send to return 0, exactly one byte read, and that byte to be 0; any other
		// outcome reports failure.
		if (netLink.send(Codec.encode("b*4*8*8sss*8", o)) == 0 && netLink.read(answer, 0, 1) == 1 && answer[0] == 0)
			reportError("Your email was sent.");
		else
			reportError("Your email could not be sent.");
	}

	public final void syncComplete(Object arg) {
		sync.persist();
		sync.lastSync = sync.lastModified; // the server now holds all that was saved
		// Stored as eight bytes, high byte first.
		sync.store.put("lastsync", Codec.fromLong(sync.lastSync));
		sync.store.commit();
		showScreen(4);
	}

	// tells the text, then the shopping list
	public final void reportError(String text) {
		display.setCurrent(new Alert("ExampleCo", text, null, null), buildList());
	}
}
