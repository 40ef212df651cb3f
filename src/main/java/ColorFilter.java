/**
 * Applies one colour operation per pixel, chosen by mode. petDeg is the amount passed to hue,
 * darken or brighten.
 */
public class ColorFilter extends ColorMapper
{
	int mode, petDeg;

	ColorFilter(int mode, int petDeg)
	{
		this.mode = mode;
		this.petDeg = petDeg;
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
				return hue2(argb, petDeg);
			case 3:
				return darken(argb, petDeg);
			case 4:
				return brighten(argb, petDeg);
			default:
				System.out.println("Unknown filter method");
				return argb;
 		}
 	}

	private int greyHsl(int argb)
	{
		int packed = rgbToHsl(argb);
		int hue = extractRed(packed);
		// A hue of 0xff marks a colour with no hue, which is left as it is.
		if (hue == 0xff)
		{
			return argb;
		}
		int a = getAlpha(argb);
		// The alpha is added back on top because the HSL round trip drops it.
		return hslToRgb(packRgb(hue, 0, extractBlue(packed)))+(a << 24);
	}

	private int greyRgb(int argb)
	{
		int alphaChannel = getAlpha(argb);
		// The weights 77, 151 and 28 sum to 256, so white stays at 255.
		int f = (getRed(argb)*77+getGreen(argb)*151+getBlue(argb)*28)>>8;
		return packArgb(alphaChannel, f, f ,f);
	}

	/**
	 * A factor of 256 keeps the colour, and 128 halves each channel.
	 */
	private int darken(int argb, int darkPet)
	{
		return packArgb(
			getAlpha(argb),
			(getRed(argb)*darkPet)>>8,
			(getGreen(argb)*darkPet)>>8,
			(getBlue(argb)*darkPet)>>8
			);
	}

	private int brighten(int argb, int brightPet)
	{
		int r, g, b, a;
		a = getAlpha(argb);
		r = getRed(argb);
		g = getGreen(argb);
		b = getBlue(argb);

		// Moves each channel toward 255 by brightPet/256 of the remaining gap.
		return packArgb(
			a,
			r + (((255-r)*brightPet)>>8),
			g + (((255-g)*brightPet)>>8),
			b + (((255-b)*brightPet)>>8)
			);
	}

	private int hue2(int argb, int divPet)
	{
		int packed = rgbToHsl(argb);
		int hue = extractRed(packed);
		if (hue == 0xff)
		{
			return argb;
		}
		int a = getAlpha(argb);
		// The hue wraps through & 0xff.
		return hslToRgb(packRgb(((hue + divPet))&0xff, extractGreen(packed), extractBlue(packed)))+(a << 24);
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
				return new StringBuffer("hue(").append(Integer.toString(petDeg)).append(")").toString();
			case 3:
				return new StringBuffer("dark(").append(Integer.toString(petDeg)).append(")").toString();
			case 4:
				return new StringBuffer("bright(").append(Integer.toString(petDeg)).append(")").toString();
			default:
				return "Unknown Filter";
		}
	}

}
