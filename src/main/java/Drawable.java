/*
 * Base for drawable items: paint draws at the origin unflipped through drawAt, and getFrameBox
 * passes -1 to fillFrameBox, which reports no box (0) unless overridden.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{
	protected Drawable()
	{
	}
	public void paint(Graphics graphics)
	{
		drawAt(graphics, 0, 0, 0);
	}
	public abstract void drawAt(Graphics graphics, int x, int y, int flip);
	public int getFrameBox(int flip, int[] box)
	{
		return fillFrameBox(flip, box, -1);
	}
	public int fillFrameBox(int flip, int[] box, int extra)
	{
		return 0;
	}
}
