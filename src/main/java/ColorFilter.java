/**
 * Applies one colour operation per pixel, chosen by mode. amount is the value passed to hue,
 * darken or brighten.
 */
public class ColorFilter extends ColorMapper
{
	/**
	 * mode picks the branch in mapColor and toString; only 0 to 4 are handled, and anything else
	 * leaves pixels unchanged and prints a message per pixel.
	 */
	int mode, amount;

	ColorFilter(int mode, int amount)
	{
		this.mode = mode;
		this.amount = amount;
	}

	public int mapColor(int argb)
	{
		switch (mode)
		{
			case 0:
				return greyHsl(argb);
			case 1:
				return greyRgb(argb);
			case 2:
				return shiftHue(argb, amount);
			case 3:
				return darken(argb, amount);
			case 4:
				return brighten(argb, amount);
			default:
				System.out.println("Unknown filter method");
				return argb;
 		}
 	}

	private int greyHsl(int argb)
	{
		// The red slot of the packed result is read as the hue; 0xff there returns the pixel
		// untouched, otherwise it is rebuilt with the middle component set to 0 and alpha re-added
		// at bit 24.
		int packed = rgbToHsl(argb);
		int hue = extractRed(packed);
		if (hue == 0xff)
		{
			return argb;
		}
		int alpha = getAlpha(argb);
		return hslToRgb(packRgb(hue, 0, extractBlue(packed)))+(alpha << 24);
	}

	private int greyRgb(int argb)
	{
		int alphaChannel = getAlpha(argb);
		// The weights sum to 256, so >>8 keeps grey within 0..255; white gives 255*256 >> 8 = 255.
		int grey = (getRed(argb)*77+getGreen(argb)*151+getBlue(argb)*28)>>8;
		return packArgb(alphaChannel, grey, grey ,grey);
	}

	private int darken(int argb, int factor)
	{
		// factor is in 256ths: 128 halves each channel, so red 200 becomes 100.
		return packArgb(
			getAlpha(argb),
			(getRed(argb)*factor)>>8,
			(getGreen(argb)*factor)>>8,
			(getBlue(argb)*factor)>>8
			);
	}

	private int brighten(int argb, int amount)
	{
		int r, g, b, a;
		// Example for the gap rule below: r = 55 and amount = 128 give 55 + (200*128 >> 8) = 155.
		a = getAlpha(argb);
		r = getRed(argb);
		g = getGreen(argb);
		b = getBlue(argb);

		// Moves each channel toward 255 by amount/256 of the remaining gap.
		return packArgb(
			a,
			r + (((255-r)*amount)>>8),
			g + (((255-g)*amount)>>8),
			b + (((255-b)*amount)>>8)
			);
	}

	private int shiftHue(int argb, int shift)
	{
		int packed = rgbToHsl(argb);
		int hue = extractRed(packed);
		if (hue == 0xff)
		{
			return argb;
		}
		int alpha = getAlpha(argb);
		// The &0xff wraps the hue: 250 + 10 gives 4, and 3 - 5 gives 254.
		return hslToRgb(packRgb(((hue + shift))&0xff, extractGreen(packed), extractBlue(packed)))+(alpha << 24);
	}

	public String toString()
	{
		switch (mode)
		{
			case 0:
				return "greyHSL";
			case 1:
				return "greyRGB";
			case 2:
				return new StringBuffer("hue(").append(Integer.toString(amount)).append(")").toString();
			case 3:
				return new StringBuffer("dark(").append(Integer.toString(amount)).append(")").toString();
			case 4:
				return new StringBuffer("bright(").append(Integer.toString(amount)).append(")").toString();
			default:
				return "Unknown Filter";
		}
	}

}
