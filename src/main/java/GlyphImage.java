import javax.microedition.lcdui.Graphics;

public class GlyphImage extends Drawable
{
	private final FontData font;
	private final short imageIndex;
	public final short left;
	public final short top;
	public final short width;
	public final short height;

	/**
	 * bounds holds at least four values, read in order left, top, width, height and narrowed to short.
	 */
	GlyphImage(FontData font, int imageIndex, int[] bounds)
	{
		this.font = font;
		this.imageIndex = (short)imageIndex;
		this.left = (short)bounds[0];
		this.top = (short)bounds[1];
		this.width = (short)bounds[2];
		this.height = (short)bounds[3];
	}

	/**
	 * Draws through the owning font by image index, so the font's image sheet must stay loaded.
	 */
	public void drawAt(Graphics g, int x, int y, int flip)
	{
		this.font.paint(g, this.imageIndex, x, y, flip);
	}

	public int collide(int flip, int[] dst, int kind)
	{
		return this.font.collectCells(this.imageIndex, flip, dst, kind);
	}
}
