/*
 * Phone registration screen with two states, chosen by whether an AuthExchange was given. Without
 * one it collects up to ten digits from the number keys and offers Skip, Del or Register depending
 * on how many are entered; Register wraps the number in a new AuthExchange and asks the navigator
 * for screen 14. With one it shows a loading animation until the exchange completes, then either
 * an error with Skip or, on status 0, copies the returned credentials into ServerSync and moves to
 * screen 21. The painted flag stops update from redrawing once a settled frame is on screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RegisterScreen extends TextCanvas implements CommandListener {

	public Navigator listener;
	public ServerSync sync;
	/**
	 * Static, so a number survives into later instances of this screen and prefills digits.
	 */
	public static String savedPhone = null;
	public String digits = "";
	public Command skipCommand = null;
	public Command deleteCommand = null;
	public Command registerCommand = null;
	public Command backCommand = null;
	public AuthExchange auth = null;

	public String hint = "";

	public boolean painted = false;

	public RegisterScreen(Navigator nav, ServerSync sync, AuthExchange auth, String hint) {
		super();

		listener = nav;
		this.sync = sync;
		this.hint = hint;
		this.auth = auth;

		setCommandListener(this);
		loadLoadingImages();

		painted = false;

		if (savedPhone != null)
			digits = savedPhone;
	}

	/**
	 * Groups digits with dashes: 10 digits 5551234567 become 555-123-4567 and five digits 55512
	 * become 555-12; the longer branch, giving 1-555-123-4567, is reachable only through
	 * savedPhone, since appendDigit stops at ten.
	 */
	public final String formatPhone() {
		String s = "";
		int amt = digits.length();
		if (amt > 10)
			s = digits.substring(0, 1) + "-" + digits.substring(1, 4) + "-" + digits.substring(4, 7) + "-" + digits.substring(7);
		else if (amt > 6)
			s = digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
		else if (amt > 3)
			s = digits.substring(0, 3) + "-" + digits.substring(3);
		else
			s = digits;
		return s;
	}

	public final void update() {
		if (painted)
			return;
		// While the exchange is pending each tick advances the animation; a failed exchange is
		// marked complete so the next paint shows the error.
		if (auth != null && !auth.complete) {
			if (auth.failed)
				auth.complete = true;

			animateLoading();

		}
		repaint();
	}

	public final void appendDigit(String d) {
		if (digits.length() >= 10)
			return;
		digits += d;
	}

	public final void deleteDigit() {
		if (digits.equals(""))
			return;
		digits = digits.substring(0, digits.length() - 1);
	}

	public final void paint(Graphics g) {
		graphics = g;
		alignment = 0;
		beginFrame();
		marginRight = 0;
		marginLeft = 0;

		// BUILD THIS GUI TWICE, ONCE FOR THIS REGISTER FORM, AND ONCE FOR THE
		// REGISTERING FORM.

		if (auth == null) {
			drawHighlightedLine("Register Your Phone", true);
			drawLine("");
			useHeaderStyle();

			// system to shutoff inactive controls
			backCommand = dropCommand(backCommand);
			// Del appears only when there is something to delete, Skip only when nothing is typed,
			// and Register only once all ten digits are present.
			if (digits.length() > 0) {
				skipCommand = dropCommand(skipCommand);
				deleteCommand = ensureCommand(deleteCommand, "Del", Command.CANCEL, 1);
			} else if (digits.length() == 0) {
				skipCommand = ensureCommand(skipCommand, "Skip", Command.EXIT, 1);
				deleteCommand = dropCommand(deleteCommand);
			}
			if (digits.length() < 10)
				registerCommand = dropCommand(registerCommand);
			else
				registerCommand = ensureCommand(registerCommand, "Register", Command.OK, 1);

			// get the x and y info next
			drawLine(hint);
			drawLine("");
			marginRight = 6;
			marginLeft = 6;
			resetLineX();
			graphics.setColor(0, 0, 0);
			graphics.setStrokeStyle(Graphics.SOLID);
			// Outlines the entry box around the row where the formatted number is drawn.
			graphics.drawRect(lineX - 2, lineY - 2, screenWidth - (marginLeft + marginRight) + 2, currentStyle.lineHeight + 2);
			drawRow("", formatPhone(), "");
			painted = true;
		} else {
			// drop unused commands
			backCommand = dropCommand(backCommand);
			deleteCommand = dropCommand(deleteCommand);
			registerCommand = dropCommand(registerCommand);

			if (!auth.complete) {
				skipCommand = dropCommand(skipCommand);
				drawHighlightedLine("Registering...", true);
				useHeaderStyle();
				drawLoading();
				// Left false so update keeps animating and repainting until the exchange finishes.
				painted = false;
			} else {
				if (auth.failed) {
					drawHighlightedLine("Registration Error", true);
					drawLine("");
					useHeaderStyle();
					drawLine("There was a problem communicating with the registration server. Please try registering again later.");
					drawLine("(" + NetworkConnection.lastError + ")");
					drawLine("If problems persist, visit support-site.example for more information.");
					skipCommand = ensureCommand(skipCommand, "Skip", Command.OK, 1);
				} else if (auth.status == 0) {
					// The 4-byte reply field becomes the user id, serverKey the session id and
					// token the password; a sessionCreated of -1 makes isSessionValid fail, so the
					// next check forces a fresh sync.
					sync.userId = auth.sessionId;
					sync.sessionId = auth.serverKey;
					sync.password = auth.token;
					sync.registered = true;
					sync.sessionCreated = -1;
					sync.phoneNumber = Codec.toText(auth.credentials.phoneNumber);
					listener.showScreen(21);
				} else {
					drawLine("Could not register this number.");
					drawLine("");
					drawLine("Try again in a few minutes, or visit help-site.example for more information.");
					skipCommand = ensureCommand(skipCommand, "Skip", Command.EXIT, 1);
				}
				painted = true;
			}
		}
		endFrame();
	}

	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			appendDigit("1");
			break;
		case Canvas.KEY_NUM2:
			appendDigit("2");
			break;
		case Canvas.KEY_NUM3:
			appendDigit("3");
			break;
		case Canvas.KEY_NUM4:
			appendDigit("4");
			break;
		case Canvas.KEY_NUM5:
			appendDigit("5");
			break;
		case Canvas.KEY_NUM6:
			appendDigit("6");
			break;
		case Canvas.KEY_NUM7:
			appendDigit("7");
			break;
		case Canvas.KEY_NUM8:
			appendDigit("8");
			break;
		case Canvas.KEY_NUM9:
			appendDigit("9");
			break;
		case Canvas.KEY_NUM0:
			appendDigit("0");
			break;
		default:
		}
		// keyPressed repaints directly, so edits show even after painted has stopped update from
		// redrawing.
		repaint();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == registerCommand) {
			// go to auth exchange
			ResourceEntry rs = new ResourceEntry();
			// The number goes into a zeroed 16-byte buffer, truncated at 16 bytes, matching the
			// request layout in AuthExchange.buildRequest.
			byte[] b = new byte[16];
			byte[] number = digits.getBytes();
			for (int j = 0; j < number.length && j < 16; j++)
				b[j] = number[j];
			rs.phoneNumber = b;
			rs.extra = new byte[3];
			AuthExchange ae = new AuthExchange(rs);
			ae.path = rs.path;
			listener.showScreenFor(14, ae);
		} else if (c == deleteCommand) {
			deleteDigit();
			repaint();
		} else if (c == skipCommand) {
			listener.showScreen(22);
		}
	}
}
