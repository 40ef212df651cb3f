import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text broken into lines no wider than the width given to setText, at the spaces; a
 * word wider than that stands on a line of its own. The lines are drawn one under the other, a
 * font line height apart, each anchored as GlyphFont.drawString anchors. A null text draws
 * nothing.
 */
public class TextLabel {

	private GlyphFont font;

	private final Vector lines = new Vector();

	/**
	 * The label is drawn on the game's canvas and needs nothing else of it.
	 */
	public TextLabel(Game game) {
	}

	public void setText(GlyphFont font, String text, int width) {
		this.font = font;
		lines.removeAllElements();
		if (text == null) {
			return;
		}

		StringBuffer line = new StringBuffer();
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf(' ', pos);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(pos, end);

			if (line.length() > 0 && font.measureString(line.toString() + ' ' + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			pos = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}

	public int getHeight() {
		return lines.size() * font.getLineHeight();
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		for (int i = 0; i < lines.size(); ++i) {
			font.drawString(g, (String) lines.elementAt(i), x, y + i * font.getLineHeight(), anchor);
		}
	}

}
