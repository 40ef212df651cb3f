/*
 * Loads a packed binary resource into parallel arrays that describe groups of sprite cells and
 * rectangle records, then measures, lists and draws one group from them. load reads every section
 * in a fixed order through the static reader. cells and groupRanges pack several small fields per
 * int, which computeBounds, fillCellData and paint unpack with pairs of shifts. frames must be set
 * through setFrames before any method that reads sprites, and getFrame caches one GlyphImage per
 * group, built from unflipped bounds.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FontData
{
	/**
	 * Shared by every instance, so getFrame overwrites it on each cache miss.
	 */
	private static int[]   scratchBounds = new int[4];
	private static DataInputStream reader;

	Sprite[] frames;

	/**
	 * Holds running offset << 16 | count from readOffsets, with a six-bit signed value OR'd in at
	 * bit 10.
	 */
	int[] entryFlags;
	int[] entryAux;

	byte[] groupBytes;
	int[] groupFlags;

	char[] groupStart;
	int[] groupRanges; // cell offset << 16 | box count << 8 | cell count

	int[] cells;     // frame index << 22 | x << 12 | y << 2 | flip
	int   resourceId; 

	/**
	 * Signed 11-bit x in bits 21..31, signed 11-bit y in bits 10..20, and width in the low 10
	 * bits.
	 */
	int[] cellData;
	char[] cellParams;
	char[] extraData;

	private GlyphImage[] frameCache;
	
	FontData()
	{
	}

	public GlyphImage getFrame(int idx)
	{
		if (frameCache == null)
		{
			frameCache = new GlyphImage[getGroupCount()];
		}
		GlyphImage image = frameCache[idx];
		if (image == null)
		{
			computeBounds(idx, 0, scratchBounds);
			image = new GlyphImage(this, idx, scratchBounds);
			frameCache[idx] = image;
		}
		return image;
	}

	public void computeBounds(int groupIndex, int flip, int[] dst)
	{
		int groupInfo = groupRanges[groupIndex];
		int offset = groupInfo >>> 16;
		int length = offset+(groupInfo&0x000000ff);

		int left   = Integer.MAX_VALUE;
		int top    = Integer.MAX_VALUE;
		int right  = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;

		for (int i = offset;i<length;i++)
		{
			int cell = cells[i];

			// XOR combines the cell's own flip with the caller's, so equal flips cancel.
			int cellFlip = (cell & 0x00000003) ^ flip;

			Sprite img = frames[(cell >>> 22)];
			int x = (cell << 10)>>22;
			int y = (cell << 20)>>22;

			x += img.offsetX;
			y += img.offsetY;

			// Mirroring maps the span x..x+width onto -(x+width)..-x, so x = 3 with width = 5
			// becomes -8..-3.
			if ((cellFlip & 2) != 0)  x = -(x + img.width);
			if ((cellFlip & 1) != 0)  y = -(y + img.height);

			left = Math.min(left, x);
			top  = Math.min(top, y);

			right  = Math.max(right, x + img.width);
			bottom = Math.max(bottom, y + img.height);
		}
		dst[0] = left;
		dst[1] = top;

		// An empty group leaves the extremes untouched, so the size is 0 rather than an overflowed
		// difference, while left and top stay Integer.MAX_VALUE.
		dst[2] = (left == Integer.MAX_VALUE && right == Integer.MIN_VALUE) ? 0 : (right - left);
		dst[3] = (top == Integer.MAX_VALUE && bottom == Integer.MIN_VALUE) ? 0 : (bottom-top);
	}

	public int getCells(int groupIndex, int flip, int[] dst)
	{
		return collectCells(groupIndex, flip, dst, -1);
	}
	
		public int collectCells(int groupIndex, int flip, int[] dst, int kind)
	{
		int num = 0;
		int offset = groupStart[groupIndex];
		int length = offset + ((groupRanges[groupIndex]>>8) & 0x000000ff);

		// Each record takes five ints, so the loop also stops once dst has no room for another;
		// num then counts only the records written, and kind -1 disables the filter.
		for (int i = offset, j = 0; i < length && j + 4 < dst.length;)
		{
			int posWidth = cellData[i];
			int x = posWidth >> 21;
			int y = (posWidth << 11) >> 21;
			int w = posWidth & 0x3ff;
			// i advances here, before the filter's continue, so skipped records are still passed
			// over.
			char heightKind = cellParams[i++];
			int h = (heightKind >> 6) & 0x3ff;
			int k = heightKind & 0x1f;

			if (kind >= 0 && k != kind) continue;
			num++;

			if ((flip & 2) != 0)  x = -(x + w);
			if ((flip & 1) != 0)  y = -(y + h);

			dst[j++] = (short)  x;
			dst[j++] = (short)  y;
			dst[j++] = (short)  w;
			dst[j++] = (short)  h;
			dst[j++] = (short)  k;
		}
		return num;
	}

	public int getCellCount(int groupIndex)
	{
		// Counts the rectangle records that collectCells walks, not the sprite cells.
		return (groupRanges[groupIndex]>>8) & 0xff;
	}

	public int fillCellData(int groupIndex, int flip, int[] dst)
	{
		int off = 0;
		int cell, cellFlip;

		int groupInfo = groupRanges[groupIndex];
		int offset = groupInfo >>> 16;
		int length = groupInfo&0x000000ff;

		for (int i = offset, j = 0; i < offset + length && j + 3 < dst.length;)
		{
			cell = cells[i++];
			dst[j++] = cell >>> 22;

			// the resulting flip decides the sign of the x and y offsets
			cellFlip = (cell & 3) ^ flip;
	 		// Unlike computeBounds, x and y are only negated here, not shifted by the sprite size.
	 		dst[j++] = ((cellFlip & 2) == 0 ? +1 : -1) * ((cell << 10) >> 22);
	 		dst[j++] = ((cellFlip & 1) == 0 ? +1 : -1) * ((cell << 20) >> 22);
	 		dst[j++] = cellFlip;
		}
		// Returns the group's full cell count even when dst held fewer.
		return length;
	}

	public int getLayerCount(int groupIndex)
	{
		// Counts the sprite cells that paint, computeBounds and fillCellData walk.
		return groupRanges[groupIndex]&0xff;
	}

	public int getGroupCount()
	{
		return groupRanges.length;
	}

	public void paint(Graphics gc, int groupIndex, int cx, int cy, int flip)
	{
		int groupInfo = groupRanges[groupIndex];
		int i = groupInfo >>> 16;
		int l = i+(groupInfo&0x000000ff);
		
		for (; i<l; i++)
		{
			int cell = cells[i];
			int x = (cell << 10)>>22;
			int y = (cell << 20)>>22;

			Sprite img = frames[(cell >>> 22)];
			// The cell offset is applied by shifting the shared sprite's own offsets around drawAt
			// and restoring them right after, since the same Sprite serves other cells.
			img.offsetX += x;
			img.offsetY += y;
			img.drawAt(gc, cx, cy, (cell & 3) ^ flip);
			img.offsetX -= x;
			img.offsetY -= y;
		}
	}

	public void setFrames(Sprite[] frames)
	{
		this.frames = frames;
	}

	static FontData load(int resourceId)
	{
		FontData gd = new FontData();

		try
		{
			reader = ImageLoader.openStream(resourceId);

			gd.resourceId = resourceId;
			reader.read(); // unused header

			char c1 = reader.readChar();

			gd.entryFlags = new int[c1];
			gd.entryAux   = new int[c1];

			int c2 = readOffsets(gd.entryFlags);

			for (int i = 0; i<c1; i++)
			{
				gd.entryFlags[i] |= (((int) readSignedVarInt()) & 0x0000003f) << 10;
			}

			gd.groupBytes = new byte[c2];
			gd.groupFlags = new int[c2];

			for (int i = 0; i<c2; i++)
			{
				int r1 = readVarInt();

				gd.groupBytes[i] = (byte) r1;

				gd.groupFlags[i] = r1 >> 8;
			}

			readBitFields(gd.groupFlags);

			char c3 = reader.readChar();

			gd.groupStart = new char[c3];
			gd.groupRanges = new int[c3];

			c2 = readOffsets(gd.groupRanges);

			gd.cells = new int[c2];
			int bits = 0;
			int val = 0;

			// Flip bits come two per cell and four per byte, high pair first: 0b10011100 yields 2,
			// 1, 3, 0.
			for (int i = 0; i<c2; i++)
			{
				if (bits == 0)
				{
					val = readVarInt();
					bits = 8;
				}
				gd.cells[i] = 3&(val>>(bits-=2));
			}

			readBitFields(gd.cells);

			int n = 0;
			for (int i = 0; i<c3; i++, n += c1)
			{
				c1 = (char) readVarInt();
				gd.groupRanges[i] |= c1 << 8;
				gd.groupStart[i] = (char) n;
			}

			c2 = n;

			// read position data

			gd.cellData = new int[c2];
			gd.cellParams = new char[c2];

			for (int i = 0; i<c2; i++)
			{
				gd.cellData[i] = readSignedVarInt() << 21;
			}

			for (int i = 0; i<c2; i++)
			{
				gd.cellData[i] |= readSignedVarInt() << 21       >>> 11 ;
			}

			for (int i = 0; i<c2; i++)
			{
				gd.cellData[i] |= readVarInt();
			}

			for (int i = 0; i<c2; i++)
			{
				gd.cellParams[i] = (char) (readVarInt() << 6);
			}

			for (int i = 0; i<c2; i++)
			{
				gd.cellParams[i] |= (char) readVarInt();
			}

			char count = reader.readChar();

			gd.extraData = new char[count];

			for (int i = 0; i<count; i++)
			{
				gd.extraData[i] = (char) readVarInt();
			}

		}
		catch (Exception ex)
		{
		}

		// Reached after success or after any exception, so a failed load returns an object holding
		// only the arrays filled before the failure.
		reader = null;

		return gd;
	}

	/**
	 * Byte 255 escapes to a following unsigned 16-bit value, so the bytes FF 01 00 read as 256.
	 */
	private final static int readVarInt() throws IOException
	{
		int c = reader.read();
		return (c != 255) ? c : reader.readChar();
	}

	private final static int readSignedVarInt() throws IOException
	{
		int c = reader.readByte();
		return (c != -128) ? c : reader.readShort();
	}


	private final static int readOffsets(int[] entries) throws IOException
	{
		int count = 0;
		int total = 0;

		for (int i =0;i<entries.length;)
		{
			count = readVarInt();
			entries[i++] = (total << 16) | count;
			total += count;
		}
		return total;
	}

	private final static void readBitFields(int[] values) throws IOException
	{
		int length = values.length;

		// Three passes fill the layout of cells: unsigned frame index at bit 22, signed 10-bit x
		// at bits 12..21 and signed 10-bit y at bits 2..11, leaving the flip bits below.
		for (int i = 0; i<length; i++)
		{
			values[i] |= readVarInt() << 22;
		}

		for (int i = 0; i<length; i++)
		{
			values[i] |= (readSignedVarInt() << 22) >>> 10;
		}

		for (int i = 0; i<length; i++)
		{
			values[i] |= (readSignedVarInt() << 22) >>> 20;
		}
	}

}
