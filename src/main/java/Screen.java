/**
 * Plain holder for an origin, frames, font data and flags.
 */
public class Screen
{
	short originX, originY;

	Sprite[] frames;
	FontData data;

	byte flags;

	/**
	 * The origin is narrowed to short, so values outside ±32767 wrap.
	 */
	public void setOriginX(int a)
	{
		originX = (short) a;
	}

	public void setOriginY(int a)
	{
		originY = (short) a;
	}

	public Sprite[] getFrames()
	{
		return frames;
	}

	public void setFrames(Sprite[] a)
	{
		frames = a;
	}

	public FontData getData()
	{
		return data;
	}

	public void setData(FontData a)
	{
		data = a;
	}

	public void setFlags(int a)
	{
		flags = (byte) a;
	}
}
