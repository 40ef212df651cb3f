/**
 * Maps colours pixel by pixel through a subclass's mapColor, leaving pixels equal to 0xff00ff as
 * they are, and offers fixed-point conversion between RGB and packed HSL plus channel packing
 * helpers. encodeHsl and decodeHsl work in a 14-bit scale where 16384 is a full hue circle or a
 * full channel, and pack each component back into 0..255.
 */
public abstract class ColorTransform {
  public abstract int mapColor(int argb);

  public final void mapAll(int[] pixels) {
    for (int i = pixels.length - 1; i >= 0; --i) {
      int value = pixels[i];
      if (value != 0xff00ff) {
        pixels[i] = mapColor(value);
      }
    }
  }

  /** Converts an RGB color to packed HSL, each component scaled to 0..255; -1 for grey. */
  public static int encodeHsl(int color) {
    int round = 63;
    // Each channel is widened to 14 bits: 255 becomes 255*64 + 63 = 16383, while 0 stays 0.
    int red = (color & 16711680) >> 10;
    red += (red == 0) ? 0 : round;
    int green = (color & 65280) >> 2;
    green += (green == 0) ? 0 : round;
    int blue = ((color & 255) << 6);
    blue += (blue == 0) ? 0 : round;
    int max = Math.max(red, Math.max(green, blue));
    int min = Math.min(red, Math.min(green, blue));
    if (max == min) {
      return -1;
    } else {
      int hue;
      if (max == red) {
        // Hue sectors are 2730 wide, one sixth of 16384; a negative red-sector hue is wrapped by
        // adding the full circle.
        hue = 2730 * (green - blue) / (max - min);
        if (green < blue) {
          hue += 16384;
        }
      } else if (max == green) {
        hue = 5461 + 2730 * (blue - red) / (max - min);
      } else {
        hue = 10922 + 2730 * (red - green) / (max - min);
      }
      int sum = max + min;
      int lightness = sum >> 1;
      // Above half lightness the saturation divisor becomes 2*16384 - (max + min), as in standard
      // HSL.
      sum = (lightness < 8192) ? sum : 32768 - sum;
      int saturation = (max - min << 14) / sum;
      // Example: pure red 0xff0000 gives hue 0, saturation 16384 clamped to 255, and lightness
      // 8191 >> 6 = 127.
      return packHsl(
          Math.min(255, hue >> 6), Math.min(255, saturation >> 6), Math.min(255, lightness >> 6));
    }
  }

  /** Converts a packed HSL color back to RGB. */
  public static int decodeHsl(int color) {
    int round = 63;
    int hue = (color & 16711680) >> 10;
    hue += (hue == 0) ? 0 : round;
    int saturation = (color & 65280) >> 2;
    saturation += (saturation == 0) ? 0 : round;
    int lightness = ((color & 255) << 6);
    lightness += (lightness == 0) ? 0 : round;
    int high;
    if (lightness < 8192) {
      high = lightness * (16384 + saturation) >> 14;
    } else {
      high = lightness + saturation - (lightness * saturation >> 14);
    }
    // high and low are the upper and lower channel levels, with low = 2*lightness - high.
    int low = (32768 * lightness >> 14) - high;
    // Red and blue sample the hue a third of the circle ahead of and behind green.
    int red = hueToChannel(hue + 5461, high, low);
    int green = hueToChannel(hue, high, low);
    int blue = hueToChannel(hue - 5461, high, low);
    return packRgbChannels(
        Math.min(255, red), Math.min(255, green), Math.min(255, blue));
  }

  private static int hueToChannel(int hue, int high, int low) {
    // A single wrap suffices, because decodeHsl passes hues between -5461 and 21844.
    if (hue < 0) {
      hue += 16384;
    } else if (hue > 16384) {
      hue -= 16384;
    }

    int value;
    if (hue < 2730) {
      value = low + ((high - low) * (6 * hue) >> 14);
    } else if (hue < 8192) {
      value = high;
    } else if (hue < 10922) {
      value = low + ((high - low) * (6 * (10922 - hue)) >> 14);
    } else {
      value = low;
    }

    // Scales the 14-bit level back to 0..255.
    return value >> 6;
  }

  public static int packHsl(int hue, int saturation, int lightness) {
    return ((hue & 255) << 16) + ((saturation & 255) << 8) + (lightness & 255);
  }

  public static int packRgbChannels(int red, int green, int blue) {
    return ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
  }

  public static int packArgb(int alpha, int red, int green, int blue) {
    return ((alpha & 255) << 24) + ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
  }

  public static int getAlpha(int color) {
    return color >>> 24;
  }

  public static int getRed(int color) {
    return (color >> 16) & 255;
  }

  public static int getGreen(int color) {
    return (color >> 8) & 255;
  }

  public static int getBlue(int color) {
    return color & 255;
  }

  public static int getRedAlt(int color) {
    return (color >> 16) & 255;
  }

  public static int getGreenAlt(int color) {
    return (color >> 8) & 255;
  }

  public static int getBlueAlt(int color) {
    return color & 255;
  }
}
