/*
 * Draws text screens from the top down for subclasses. A paint must call beginFrame, then the draw
 * calls, each of which moves lineY past what it drew, then endFrame; graphics is set only inside
 * that span. drawLine wraps text between the margins and passes each piece to drawRow. The loading
 * images are loaded once, and animateLoading steps through them between paints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a canvas that lays out lines of text from the top down
public class TextCanvas extends Canvas {
	public Graphics graphics = null;
	public int alignment = 0;
	public int marginLeft = 0;
	public int marginRight = 0;
	public int lineX = 0;
	public int lineY = 0;
	public int screenWidth = 0;

	public TextStyle titleStyle = new TextStyle(Font.STYLE_BOLD);
	public TextStyle headerStyle = new TextStyle(Font.STYLE_PLAIN);
	/**
	 * Reset to the title style at every beginFrame, so the header style lasts only until the next
	 * frame.
	 */
	public TextStyle currentStyle = titleStyle;

	public Image[] loadingImages = new Image[4];
	public int loadingFrame = 0;

	public void paint(Graphics g) {
		graphics = g;
		beginFrame();
		endFrame();
	}

	// clears the screen and starts at the top
	public final void beginFrame() {
		screenWidth = getWidth();
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, getHeight());
		lineY = 0;
		resetLineX();
		currentStyle = titleStyle;
		graphics.setFont(currentStyle.font);
	}

	public final void endFrame() {
		graphics = null; // only good while painting
	}

	public final void useHeaderStyle() {
		currentStyle = headerStyle;
		graphics.setFont(currentStyle.font);
	}

	public final void resetLineX() {
		lineX = marginLeft;
	}

	// draws the text wrapped to the width, a line at a time
	public final void drawLine(String text) {
		int width = screenWidth - (marginLeft + marginRight);
		// Empty text still draws one blank row before the loop stops.
		do {
			int end = text.length();
			// While the piece is too wide, end moves back to the last space before it, or back by
			// one character where no space after position 0 exists. end never drops below 1, so
			// each pass draws at least one character and the loop always ends. With "buy fresh
			// milk" too wide but "buy fresh" fitting, end goes from 14 to 9.
			while (end > 1 && currentStyle.font.substringWidth(text, 0, end) > width) {
				int space = text.lastIndexOf(' ', end - 1);
				end = (space > 0) ? space : end - 1;
			}
			drawRow(text.substring(0, end), "", "");
			text = text.substring(end).trim();
		} while (text.length() > 0);
	}

	// a line on a coloured bar
	public final void drawHighlightedLine(String text, boolean centered) {
		graphics.setColor(0, 64, 160);
		graphics.fillRect(0, lineY, screenWidth, currentStyle.lineHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, centered ? screenWidth / 2 : lineX, lineY + 1, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
		lineY += currentStyle.lineHeight;
	}

	// one line in three parts: from the left, centered and to the right
	public final void drawRow(String left, String middle, String right) {
		graphics.setColor(0, 0, 0);
		graphics.drawString(left, lineX, lineY, Graphics.TOP | Graphics.LEFT);
		// The middle part is centred in the area between the margins when lineX sits at the left
		// margin.
		graphics.drawString(middle, lineX + (screenWidth - (marginLeft + marginRight)) / 2, lineY, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(right, screenWidth - marginRight, lineY, Graphics.TOP | Graphics.RIGHT);
		lineY += currentStyle.lineHeight;
	}

	// adds the command when it is not there yet
	public final Command ensureCommand(Command cmd, String label, int type, int priority) {
		// Callers store the result back in their field, so repeated calls add the command only
		// once; dropCommand returns null for the same assignment.
		if (cmd == null) {
			cmd = new Command(label, type, priority);
			addCommand(cmd);
		}
		return cmd;
	}

	public final Command dropCommand(Command cmd) {
		if (cmd != null)
			removeCommand(cmd);
		return null;
	}

	public final void loadLoadingImages() {
		try {
			// If one image fails to load, it and every image after it stay null.
			for (int i = 0; i < loadingImages.length; i++)
				loadingImages[i] = Image.createImage("/loading" + i + ".png");
		} catch (Exception e) {
			System.out.println("CANNOT LOAD LOADING IMAGES: " + e);
		}
	}

	public final void animateLoading() {
		loadingFrame = (loadingFrame + 1) % loadingImages.length;
	}

	public final void drawLoading() {
		graphics.drawImage(loadingImages[loadingFrame], screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
		lineY += loadingImages[loadingFrame].getHeight();
	}
}
