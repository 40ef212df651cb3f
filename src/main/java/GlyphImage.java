import javax.microedition.lcdui.Graphics;

public class GlyphImage extends Drawable
{
	private final FontData font;
	private final short imageIndex;
	public final short texU0;
	public final short texV0;
	public final short texU1;
	public final short texV1;

	/**
	 * uv holds at least four values, read in order u0, v0, u1, v1 and narrowed to short.
	 */
	GlyphImage(FontData font, int imageIndex, int[] uv)
	{
		this.font = font;
		this.imageIndex = (short)imageIndex;
		this.texU0 = (short)uv[0];
		this.texV0 = (short)uv[1];
		this.texU1 = (short)uv[2];
		this.texV1 = (short)uv[3];
	}

	/**
	 * Draws through the owning font by image index, so the font's image sheet must stay loaded.
	 */
	public void drawAt(Graphics g, int x, int y, int flip)
	{
		this.font.paint(g, this.imageIndex, x, y, flip);
	}

	public int collide(int threshold, int[] statusOut, int points)
	{
		return this.font.collectCells(this.imageIndex, threshold, statusOut, points);
	}
}
