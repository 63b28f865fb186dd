/*
 * Pairs a medium proportional font with a line height two pixels taller than the font.
 */
import javax.microedition.lcdui.Font;

// a font and the height of its lines
public final class TextStyle {
	public Font font;
	public int lineHeight;

	public TextStyle(int style) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight() + 2;
	}
}
