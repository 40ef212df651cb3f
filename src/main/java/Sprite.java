/*
 * Image region with its own draw offsets and a separate frame box. drawAt draws the region through
 * drawRegion with a MIDP transform: bit 2 mirrors across, bit 1 flips vertically, and 3 rotates
 * 180 degrees. getDrawX, getFrameX and the others apply the same bits to the offsets. Factories
 * build sprites from ARGB ints, indexed bytes or an Image; quantize and quantizeFrames remap
 * colours and share the new image. The static transform helpers apply the same flip codes in place
 * to pixel arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Drawable
{
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;
	public short frameOffsetX;
	public short frameOffsetY;
	public short frameWidth;
	public short frameHeight;
	public byte flag;
	short sourceX;
	short sourceY;
	private static int seed = 55524;
	Image image;
	/**
	 * Copies geometry and flag only; the image and source position stay as they were in the
	 * target.
	 */
	void copyTo(Sprite target)
	{
		target.offsetX = offsetX;
		target.offsetY = offsetY;
		target.width = width;
		target.height = height;
		target.frameOffsetX = frameOffsetX;
		target.frameOffsetY = frameOffsetY;
		target.frameWidth = frameWidth;
		target.frameHeight = frameHeight;
		target.flag = flag;
	}
	/**
	 * Mirroring reflects the region about the anchor: offsetX -3 and width 10 give -7.
	 */
	public int getDrawX(int flip)
	{
		return (flip & 2) == 0 ? offsetX : -(offsetX + width);
	}
	public int getDrawY(int flip)
	{
		return (flip & 1) == 0 ? offsetY : -(offsetY + height);
	}
	public int getWidth(int flip)
	{
		return width;
	}
	public int getHeight(int flip)
	{
		return height;
	}
	public final int getFrameX(int flip)
	{
		return (flip & 2) == 0 ? offsetX + frameOffsetX : -(offsetX + frameOffsetX + frameWidth);
	}
	public final int getFrameY(int flip)
	{
		return (flip & 1) == 0 ? offsetY + frameOffsetY : -(offsetY + frameOffsetY + frameHeight);
	}
	public final int getFrameWidth(int flip)
	{
		return frameWidth;
	}
	public final int getFrameHeight(int flip)
	{
		return frameHeight;
	}
	/**
	 * The box is written only for a non-empty frame and at least 5 slots: x, y, width, height,
	 * then -1. Returns 1 when the frame is non-empty, else 0.
	 */
	public int fillFrameBox(int flip, int[] box, int extra)
	{
		int valid = frameWidth > 0 && frameHeight > 0 ? 1 : 0;
		if (valid == 1 && box.length >= 5)
		{
			box[0] = getFrameX(flip);
			box[1] = getFrameY(flip);
			box[2] = getFrameWidth(flip);
			box[3] = getFrameHeight(flip);
			box[4] = -1;
		}
		return valid;
	}
	/**
	 * A 180-degree turn equals both flips, done as one full reversal; e.g. 2x2 [a,b,c,d] becomes
	 * [d,c,b,a].
	 */
	static void transformInts(int[] pixels, int columns, int rows, int flip)
	{
		if (flip == 3)
		{
			rotate180Ints(pixels, columns, rows);
		}
		else
		{
			if ((flip & 2) != 0)
			{
				mirrorRowsInts(pixels, columns, rows);
			}
			if ((flip & 1) != 0)
			{
				flipColumnsInts(pixels, columns, rows);
			}
		}
	}
	/**
	 * Swaps from both ends inward; the middle element of an odd-length array stays put.
	 */
	static void rotate180Ints(int[] pixels, int columns, int rows)
	{
		int end = pixels.length - 1;
		for (int index = 0; index < end; ++index, --end)
		{
			int tmp = pixels[index];
			pixels[index] = pixels[end];
			pixels[end] = tmp;
		}
	}
	/**
	 * Reverses each row of columns entries in place; with an odd width the middle column stays.
	 */
	static void mirrorRowsInts(int[] pixels, int columns, int rows)
	{
		int rowStart = 0;
		for (int r = 0; r < rows; ++r)
		{
			int left = rowStart;
			int right = rowStart + columns - 1;
			int half = columns >>> 1;
			for (int k = 0; k < half; ++k)
			{
				int tmp = pixels[left];
				pixels[left++] = pixels[right];
				pixels[right--] = tmp;
			}
			rowStart += columns;
		}
	}
	/**
	 * For each column, swaps entries from the first and last rows toward the middle, stepping by
	 * columns.
	 */
	static void flipColumnsInts(int[] pixels, int columns, int rows)
	{
		for (int col = 0; col < columns; ++col)
		{
			int top = col;
			int bottom = col + columns * (rows - 1);
			int half = rows >>> 1;
			for (int k = 0; k < half; ++k)
			{
				int tmp = pixels[top];
				pixels[top] = pixels[bottom];
				pixels[bottom] = tmp;
				top += columns;
				bottom -= columns;
			}
		}
	}
	/**
	 * Same flip codes and swaps as the int versions, for byte pixels.
	 */
	static void transformBytes(byte[] pixels, int columns, int rows, int flip)
	{
		if (flip == 3)
		{
			rotate180Bytes(pixels, columns, rows);
		}
		else
		{
			if ((flip & 2) != 0)
			{
				mirrorRowsBytes(pixels, columns, rows);
			}
			if ((flip & 1) != 0)
			{
				flipColumnsBytes(pixels, columns, rows);
			}
		}
	}
	static void rotate180Bytes(byte[] pixels, int columns, int rows)
	{
		int end = pixels.length - 1;
		for (int index = 0; index < end; ++index, --end)
		{
			byte tmp = pixels[index];
			pixels[index] = pixels[end];
			pixels[end] = tmp;
		}
	}
	static void mirrorRowsBytes(byte[] pixels, int columns, int rows)
	{
		int rowStart = 0;
		for (int r = 0; r < rows; ++r)
		{
			int left = rowStart;
			int right = rowStart + columns - 1;
			int half = columns >>> 1;
			for (int k = 0; k < half; ++k)
			{
				byte tmp = pixels[left];
				pixels[left++] = pixels[right];
				pixels[right--] = tmp;
			}
			rowStart += columns;
		}
	}
	static void flipColumnsBytes(byte[] pixels, int columns, int rows)
	{
		for (int col = 0; col < columns; ++col)
		{
			int top = col;
			int bottom = col + columns * (rows - 1);
			int half = rows >>> 1;
			for (int k = 0; k < half; ++k)
			{
				byte tmp = pixels[top];
				pixels[top] = pixels[bottom];
				pixels[bottom] = tmp;
				top += columns;
				bottom -= columns;
			}
		}
	}
	public void drawAt(Graphics graphics, int x, int y, int flip)
	{
		int drawX = x + ((flip & 2) == 0 ? offsetX : -(offsetX + this.width));
		int drawY = y + ((flip & 1) == 0 ? offsetY : -(offsetY + this.height));
		short regionWidth = this.width;
		short regionHeight = this.height;
		short regionX = this.sourceX;
		short regionY = this.sourceY;
		if (regionWidth > 0 && regionHeight > 0)
		{
			// Anchor 20 is TOP|LEFT, so drawX and drawY are the top-left corner after the offsets
			// are mirrored.
			graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, flip, drawX, drawY, 20);
		}
	}
	/**
	 * The frame box covers the whole image and the offsets are left at zero.
	 */
	public static Sprite createFromInts(int[] pixels, int width, int height, boolean flipped, int flags)
	{
		Sprite sprite = new Sprite();
		sprite.image = GameCanvas.createRgbImage(pixels, width, height, flipped);
		sprite.width = (short) width;
		sprite.height = (short) height;
		sprite.frameWidth = (short) width;
		sprite.frameHeight = (short) height;
		return sprite;
	}
	public static Sprite createFromBytes(byte[] pixels, int pixelOffset, int pixelStride, int width, int height, byte[] palette, int paletteOffset, int flags)
	{
		Sprite sprite = new Sprite();
		sprite.image = GameCanvas.createIndexedImage(pixels, pixelOffset, pixelStride, width, height, palette, paletteOffset);
		sprite.width = (short) width;
		sprite.height = (short) height;
		sprite.frameWidth = (short) width;
		sprite.frameHeight = (short) height;
		return sprite;
	}
	public static Sprite createFromImage(Image source, boolean indexed, int flags)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		if (indexed)
		{
			// The colour loop writes three bytes per entry, filling the first 768 of the 772
			// palette bytes.
			int[] palette = new int[256];
			byte[] pixels = GameCanvas.toIndexedPixels(source, palette);
			// a magenta-like first palette entry marks the transparent index
			int transparentIndex = (palette[0] & 0xf0f0f0) == 15728880 ? 0 : -1;
			byte[] paletteBytes = new byte[772];
			int paletteIndex = 0;
			for (int i = 0; i < 256; ++i)
			{
				int color = palette[i];
				paletteBytes[paletteIndex++] = (byte) (color >> 16);
				paletteBytes[paletteIndex++] = (byte) (color >> 8);
				paletteBytes[paletteIndex++] = (byte) color;
			}
			GameCanvas.preparePalette(paletteBytes);
			// The pixel stride equals the width because the indexed pixels are packed row after
			// row.
			return createFromBytes(pixels, 0, width, width, height, paletteBytes, transparentIndex, flags);
		}
		else
		{
			Sprite sprite = new Sprite();
			// The source Image is used as the sprite's image without conversion.
			sprite.image = source;
			sprite.width = (short) width;
			sprite.height = (short) height;
			sprite.frameWidth = sprite.width;
			sprite.frameHeight = sprite.height;
			return sprite;
		}
	}
	static void loadImages(Sprite[] sprites, int imageId, byte[] palette, DataInputStream stream)
	{
		// One loaded image is given to every sprite in the array.
		Image image = ImageLoader.loadImage(imageId, palette);
		for (int i = 0; i < sprites.length; ++i)
		{
			sprites[i].image = image;
		}
	}
	void shareImage(Sprite target)
	{
		target.image = image;
	}
	/**
	 * Reads ten shorts in a fixed order. The top bit of fields[8] is the flag and its low 15 bits
	 * are the frame width; e.g. -32752 gives width 16 and, after sign extension and >>> 15, flag
	 * (byte) 131071 = -1.
	 */
	void readFields(short[] fields)
	{
		offsetX = fields[0];
		offsetY = fields[1];
		sourceX = fields[2];
		sourceY = fields[3];
		width = fields[4];
		height = fields[5];
		frameOffsetX = fields[6];
		frameOffsetY = fields[7];
		frameWidth = (short) (fields[8] & 32767);
		frameHeight = fields[9];
		flag = (byte) (fields[8] >>> 15);
	}
	/**
	 * Only the first sprite is converted; the others are then given its new image.
	 */
	public static void quantizeFrames(Sprite[] sprites, ColorMapper transform)
	{
		if (sprites.length > 0)
		{
			Sprite first = sprites[0];
			quantize(first, transform);
			for (int i = 1; i < sprites.length; ++i)
			{
				first.shareImage(sprites[i]);
			}
		}
	}
	/**
	 * Reads every ARGB pixel, maps them through the ColorMapper, and builds a new image whose
	 * alpha use follows GameCanvas.hasAlpha. The sprite's geometry is kept.
	 */
	static void quantize(Sprite sprite, ColorMapper transform)
	{
		Image source = sprite.image;
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		GameCanvas.getRGB(source, pixels, 0, width, 0, 0, width, height);
		transform.mapAll(pixels);
		createFromInts(pixels, width, height, GameCanvas.hasAlpha(pixels), 7).shareImage(sprite);
	}
	public Sprite createVariant()
	{
		ImageLoader.barrier();
		return new TintedImage(this);
	}
	public boolean isComposite()
	{
		return false;
	}
	public void setFrame(int frame)
	{
	}
	/**
	 * Each entry is replaced in place, and only when the first sprite is not composite.
	 */
	public static void makeVariants(Sprite[] sprites)
	{
		if (sprites.length > 0 && !sprites[0].isComposite())
		{
			for (int i = 0; i < sprites.length; ++i)
			{
				sprites[i] = sprites[i].createVariant();
			}
		}
	}
	Sprite()
	{
	}
}
