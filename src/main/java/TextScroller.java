/*
 * Wraps a TextLayout built from the Screen's data and places it at a given frame and position. It
 * only runs after start(), and advance sets finished once the layout reports no loops left.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller
{
	public Screen source;
	public TextLayout layout;
	public boolean finished;
	public byte mode;
	public byte initialized;

	public TextScroller(int baseIndex, Screen src, int startFrame, int startX, int startY, int dir)
	{
		// Starts finished, so advance() does nothing until start() is called; setAnimation still
		// applies the first frame.
		this.init(baseIndex, src, startFrame, startX, startY, dir);
	}

	public void start()
	{
		this.finished = false;
	}

	public void finish()
	{
		this.finished = true;
	}

	public void resetCounters()
	{
		this.layout.offsetX = 0;
		this.layout.offsetY = 0;
		this.layout.prevX = 0;
		this.layout.prevY = 0;
	}

	public void setAnimation(int frame, int x, int y)
	{
		this.resetCounters();
		this.layout.setGlyph(frame);
		// Because setGlyph left pixelX/pixelY at 0, advance(0) moves the zeroed offset to segment
		// 0's position, and setSegment(0) then restores the segment state. With a loop count of 0,
		// advance returns early and the offset stays at x, y.
		this.layout.advance(0);
		this.layout.setSegment(0);
		this.layout.offsetX += (short)x;
		this.layout.offsetY += (short)y;
	}

	public void init(int baseIndex, Screen src, int startFrame, int startX, int startY, int dir)
	{
		this.layout = new TextLayout(src.getData());
		this.source = src;
		this.finished = true;
		this.mode = (byte)dir;
		this.setAnimation(startFrame, startX, startY);
		this.initialized = 1;
	}

	public void advance(int elapsed)
	{
		if (!this.finished)
		{
			this.finished = !this.layout.advance(elapsed);
		}
	}

	public void draw(Graphics g)
	{
		this.layout.paint(g);
	}
}
