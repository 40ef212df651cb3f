/**
 * Subclasses supply mapColor, and mapAll applies it in place to every pixel of an int array except
 * those equal to 16711935. The static helpers convert between packed 0xRRGGBB and an HSL triple
 * packed in the same byte positions, working internally in 14-bit fixed point, and pack or unpack
 * channel bytes.
 */
public abstract class ColorMapper
{
	public abstract int mapColor(int color);

	public final void mapAll(int[] image)
	{
		// Scans the array from the end down to index 0; an empty array is left unchanged.
		for (int i = image.length - 1; i >= 0; --i)
		{
			int color = image[i];
			if (color != 16711935)
			{
				image[i] = this.mapColor(color);
			}
		}
	}

	public static int rgbToHsl(int color)
	{
		// Each byte is widened to 14 bits by shifting left 6 overall; non-zero values then get 63
		// added, so 255 maps to 16383 while 0 stays 0.
		int r = (color & 16711680) >> 10;
		int g = (color & 65280) >> 2;
		int b = (color & 255) << 6;

		r = r != 0 ? r + 63 : 0;
		g = g != 0 ? g + 63 : 0;
		b = b != 0 ? b + 63 : 0;

		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		// Grey input, with all channels equal, has no hue and returns -1 instead of a packed
		// triple, so callers must check for it.
		if (max == min)
		{
			return -1;
		}

		int h;
		if (max == r)
		{
			// A full hue turn is 16384, as hueToChannel wraps at it, and 5461 and 10922 are a
			// third and two thirds of it. Example: 0xFF0000 gives h=0, l=8191 and s=16384, so the
			// result is packRgb(0, 255, 127).
			h = ((g - b) * 2730) / (max - min);
			if (g < b) h += 16384;
		}
		else if (max == g)
		{
			h = ((b - r) * 2730) / (max - min) + 5461;
		}
		else
		{
			h = ((r - g) * 2730) / (max - min) + 10922;
		}

		int lightSum = max + min;
		int l = lightSum / 2;
		int satBase = (l < 8192) ? lightSum : (32768 - lightSum);
		int s = ((max - min) << 14) / satBase;

		return packRgb(Math.min(255, h >> 6), Math.min(255, s >> 6), Math.min(255, l >> 6));
	}

	public static int hslToRgb(int color)
	{
		int r, g, b;
		int h = (color & 16711680) >> 10;
		int s = (color & 65280) >> 2;
		int l = (color & 255) << 6;

		h = h != 0 ? h + 63 : 0;
		s = s != 0 ? s + 63 : 0;
		l = l != 0 ? l + 63 : 0;

		int q = (l < 8192) ? (l * (16384 + s) >> 14) : (l + s - ((l * s) >> 14));
		int p = ((32768 * l) >> 14) - q;

		r = hueToChannel(h + 5461, q, p);
		g = hueToChannel(h, q, p);
		b = hueToChannel(h - 5461, q, p);

		return packRgbAlt(Math.min(255, r), Math.min(255, g), Math.min(255, b));
	}

	private static int hueToChannel(int hue, int high, int low)
	{
		if (hue < 0)
		{
			hue += 16384;
		}
		else if (hue > 16384)
		{
			hue -= 16384;
		}

		// Over the hue circle the channel rises from low to high across the first sixth, holds
		// high up to 8192, falls back by 10922, then stays low; each result is shifted right 6 to
		// return a byte.
		if (hue < 2730)
		{
			return (low + (((high - low) * (6 * hue)) >> 14)) >> 6;
		}
		if (hue < 8192)
		{
			return high >> 6;
		}
		if (hue < 10922)
		{
			return (low + (((high - low) * (6 * (10922 - hue))) >> 14)) >> 6;
		}
		return low >> 6;
	}

	public static int packRgb(int r, int g, int b)
	{
		return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
	}

	public static int packRgbAlt(int r, int g, int b)
	{
		return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
	}

	public static int packArgb(int a, int r, int g, int b)
	{
		return ((a & 255) << 24) + ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
	}

	public static int getAlpha(int c)
	{
		return c >>> 24;
	}

	public static int getRed(int c)
	{
		return (c >> 16) & 255;
	}

	public static int getGreen(int c)
	{
		return (c >> 8) & 255;
	}

	public static int getBlue(int c)
	{
		return c & 255;
	}

	public static int extractRed(int c)
	{
		return (c >> 16) & 255;
	}

	public static int extractGreen(int c)
	{
		return (c >> 8) & 255;
	}

	public static int extractBlue(int c)
	{
		return c & 255;
	}
}
