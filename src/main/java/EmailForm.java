/*
 * Lets the user email a product in two steps: an editable form with To, Subject and Message, then
 * a read-only preview. The mode field tells commandAction which screen is up, since both share the
 * Back command. Back on the form returns to screen 4, Preview builds the preview, Back on the
 * preview rebuilds the form, and Send passes the text and product id to the navigator. The to,
 * subject and message strings carry text between the two screens. Nothing appears until show is
 * called with a Display; before that, the show(null) calls only swap the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EmailForm extends TextCanvas implements CommandListener {

	public Navigator listener;
	public ServerSync sync;

	public Product item = null;
	public Form form = null;
	public TextField toField = null;
	public TextField subjectField = null;
	public TextField messageField = null;

	public Command backCommand = null;
	public Command previewCommand = null;
	public Command sendCommand = null;

	public int mode = 0;

	public Display display = null;

	public String to = "";
	public String subject = "";
	public String message = "";

	public EmailForm(Navigator nav, ServerSync sync, Product item) {
		listener = nav;
		this.sync = sync;
		this.item = item;

		backCommand = new Command("Back", Command.BACK, 2);
		previewCommand = new Command("Preview", Command.OK, 1);
		sendCommand = new Command("Send", Command.OK, 1);

		// The recipient starts as the address stored in ServerSync, and the subject quotes the
		// product name.
		to = sync.email;
		subject = "Re: " + this.item.name;

		buildForm();
	}

	public final void buildForm() {
		form = new Form("Email: " + item.name);
		form.append("Email this product\n");

		toField = new TextField("To:", to, 64, TextField.ANY);
		subjectField = new TextField("Subject:", subject, 100, TextField.ANY);
		messageField = new TextField("Message:", message, 255, TextField.ANY);

		form.append(toField);
		form.append(subjectField);
		form.append(messageField);

		form.addCommand(backCommand);
		form.addCommand(previewCommand);

		mode = 0;

		show(null);

		form.setCommandListener(this);
	}

	public final void buildPreview() {
		// Text is copied out before the form is replaced, so Back can rebuild the edit form with
		// what the user typed.
		to = toField.getString();
		subject = subjectField.getString();
		message = messageField.getString();

		form = new Form("Preview: " + item.name);

		form.append("Message to be sent to " + to + "\n\n");
		form.append(subject + "\n");
		form.append(message);

		form.addCommand(backCommand);
		form.addCommand(sendCommand);

		mode = 1;

		show(null);

		form.setCommandListener(this);
	}

	public final void show(Display d) {
		if (d != null) {
			display = d;
		}

		if (display == null) {
			return;
		}

		display.setCurrent(form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (mode == 0) {
			if (c == backCommand) {
				listener.showScreen(4);
				return;
			}
			if (c == previewCommand) {
				buildPreview();
				return;
			}
		} else if (mode == 1) {
			if (c == backCommand) {
				buildForm();
				return;
			}
			if (c == sendCommand) {
				listener.openWithMessage(6, to, subject, message, item.id);
				return;
			}
		}
	}
}
