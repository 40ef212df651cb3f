/**
 * Holds a drawing origin, sprite frames, a FontData and a flag byte; the setters narrow their
 * ints, so setOriginX(40000) stores -25536.
 */
public class Screen
{
	short originX, originY;

	Sprite[] frames;
	FontData data;

	byte flags;

	public void setOriginX(int x)
	{
		originX = (short) x;
	}

	public void setOriginY(int y)
	{
		originY = (short) y;
	}

	public Sprite[] getFrames()
	{
		return frames;
	}

	public void setFrames(Sprite[] frames)
	{
		this.frames = frames;
	}

	public FontData getData()
	{
		return data;
	}

	public void setData(FontData data)
	{
		this.data = data;
	}

	public void setFlags(int flags)
	{
		this.flags = (byte) flags;
	}
}
