/*
 * Loads sprite frame sets, images, string pools and raw entries through a static paged resource
 * reader. A sprite entry holds a code, a field-layout header and a table of per-frame values
 * ordered by column. parseFrames decodes the header into shared static flags and width types,
 * builds one Sprite for each frame and passes each frame its decoded values. To recolour a frame
 * set, loadFramesWithPalette checks whether the linked image is a palette-indexed PNG; if it is,
 * the palette bytes are remapped before parsing, and otherwise the frames are quantized after
 * parsing. Streams are rewound with mark and reset where supported, or reopened, so one entry can
 * be read more than once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {
   public static void barrier() {
   }

   /**
    * Reads the big-endian 16-bit code at the current position and ORs in the top six bits of id,
    * the same way parseFrames forms baseId. Any read failure yields -1.
    */
   private static int readMaskedChar(int id, DataInputStream stream) {
      int ret;
      try {
         int v = stream.readChar();
         ret = v | id & 0xfc00;
      } catch (Exception e) {
         ret = -1;
      }

      return ret;
   }

   private ImageLoader() {
   }

   public static Sprite[] loadFrames(int id) {
      return loadFrames(id, (byte[])null);
   }

   public static Screen loadSprite(int id) {
      return loadSpriteData(id, (byte[])null);
   }

   /**
    * Origin X records the requested id and origin Y records the code read from the entry.
    * setOriginY must come after loadFrames, because baseId is assigned only while parseFrames
    * runs. If parsing fails before that read, the value from an earlier load remains. Frames are
    * null on any parse failure.
    */
   public static Screen loadSpriteData(int resId, byte[] overrideData) {
      Screen screen = new Screen();
      screen.setOriginX(resId);
      Sprite[] frames = loadFrames(resId, overrideData);
      screen.setFrames(frames);
      screen.setOriginY(baseId);
      screen.setFlags(paletteFlags());
      return screen;
   }

   public static Screen loadSpritePalette(int resId, ColorMapper colorMapper) {
      Screen screen = new Screen();
      screen.setOriginX(resId);
      Sprite[] frames = loadFramesWithPalette(resId, colorMapper);
      screen.setFrames(frames);
      screen.setOriginY(baseId);
      screen.setFlags(paletteFlags());
      return screen;
   }

   /**
    * Packs shared flags 3 and 4, as last decoded by parseFrames, into bits 1 and 0. For example,
    * flag 3 set and flag 4 clear give 2.
    */
   public static int paletteFlags() {
      return (flags[3] ? 2 : 0) | (flags[4] ? 1 : 0);
   }

   /**
    * Consumes the 8-byte signature and the first chunk's length and type. Returns true only when
    * that first chunk is the header type with bit depth at most 8 and colour type 3, the
    * indexed-colour type of the PNG standard. Any failure gives false and leaves the stream
    * part-read, so callers rewind it.
    */
   private static boolean hasPngHeader(DataInputStream stream) {
      boolean ret = false;

      try {
         long sig = stream.readLong();
         if (sig != -8552249625308161526L) {
            throw new Exception("PNG signature not found!");
         }

         stream.readInt();
         int chunkType = stream.readInt();
         // IHDR chunk: skip width and height, then read bit depth and color type
         if (chunkType == 1229472850) {
            stream.readLong();
            int bitDepth = stream.read();
            int colorType = stream.read();
            ret = bitDepth <= 8 && colorType == 3;
         }
      } catch (Throwable e) {
         ;
      }

      return ret;
   }

   /**
    * The first code of the sprite entry names the image entry to recolour. Each stream is rewound
    * after probing, because hasPngHeader and readChunk consume bytes that later reads need from
    * the start.
    */
   public static Sprite[] loadFramesWithPalette(int resId, ColorMapper colorMapper) {
      DataInputStream spriteStream = openStream(resId);
      int altId = readMaskedChar(resId, spriteStream);
      spriteStream = reopenStream(resId, spriteStream);
      DataInputStream altStream = openStream(altId);
      boolean hasPng = hasPngHeader(altStream);
      altStream = reopenStream(altId, altStream);
      Sprite[] frames;
      if (hasPng) {
         byte[] palette = readChunk(altId, altStream);
         altStream = reopenStream(altId, altStream);
         applyPalette(palette, colorMapper);
         // On the indexed path, the remapped palette chunk replaces the image's colours as
         // override data. Non-indexed images are instead reduced after the frames are built.
         frames = parseFrames(resId, palette, spriteStream, altStream);
      } else {
         frames = parseFrames(resId, (byte[])null, spriteStream, altStream);
         Sprite.quantizeFrames(frames, colorMapper);
      }

      return frames;
   }

   /**
    * Rewinds to the mark set in openStream when marking is supported. Otherwise, or if reset
    * throws, it opens the entry again. Callers must keep the returned stream, which may be a new
    * object.
    */
   private static DataInputStream reopenStream(int resId, DataInputStream stream) {
      try {
         if (stream.markSupported()) {
            stream.reset();
         } else {
            stream = openStream(resId);
         }
      } catch (Exception e) {
         stream = openStream(resId);
      }

      return stream;
   }

   /**
    * Rewrites each RGB triple in place through colorMapper. It stops before the last four bytes,
    * which readChunk reads after the chunk data. For example, a 10-byte array (two colours plus
    * four trailing bytes) gives end 6 and visits offsets 0 and 3.
    */
   public static void applyPalette(byte[] data, ColorMapper colorMapper) {
      int end = data.length - 4;

      for(int c = 0; c < end; c += 3) {
         int red = data[c] & 255;
         int green = data[c + 1] & 255;
         int blue = data[c + 2] & 255;
         int packed = ColorMapper.packRgbAlt(red, green, blue);
         int mappedColor = colorMapper.mapColor(packed);
         data[c] = (byte)(mappedColor >> 16 & 255);
         data[c + 1] = (byte)(mappedColor >> 8 & 255);
         data[c + 2] = (byte)(mappedColor & 255);
      }

      GameCanvas.preparePalette(data);
   }

   public static Sprite[] loadFrames(int resId, byte[] overrideData) {
      DataInputStream mainStream = openStream(resId);
      Sprite[] ret = parseFrames(resId, overrideData, mainStream, (DataInputStream)null);
      return ret;
   }

   /**
    * Entry layout: a 16-bit code, one skipped byte, a 16-bit length covering the two 16-bit masks
    * plus the value table, the two masks, then the table. Any exception, including a short read,
    * makes the result null.
    */
   private static Sprite[] parseFrames(int resId, byte[] overrideData, DataInputStream mainStream, DataInputStream altStream) {
      Sprite[] frames;
      try {
         char entryCode = (char)(mainStream.readChar() | resId & 0xfc00);
         baseId = entryCode;
         mainStream.readByte();
         int frameCount = mainStream.readShort();
         // The length includes the 4 bytes of the two masks read next, so subtracting 4 leaves the
         // table size.
         frameCount -= 4;
         byte[] frameData = new byte[frameCount];
         char flagMask0 = mainStream.readChar();
         char flagMaskHigh = mainStream.readChar();
         mainStream.readFully(frameData);
         // The shared arrays are allocated once and reused by every later parse, so they hold the
         // most recent entry's layout.
         if (flags == null) {
            barrier();
            flags = new boolean[20];
            types = new byte[10];
            values = new short[10];
         }

         int flagHighIdx = 16;

         // the top four bits of the second mask become flags 16..19
         for(int bitMask = 32768; flagHighIdx < 20; ++flagHighIdx) {
            flags[flagHighIdx] = (flagMaskHigh & bitMask) != 0;
            bitMask >>= 1;
         }

         byte[] originalData = null;
         // The low 12 bits of the second mask give the frame count, so at most 4095 frames.
         frameCount = flagMaskHigh & 4095;

         for(int bit = 0; bit < 16; ++bit) {
            // Flags are inverted: a clear bit in the first mask sets the flag. Flags 0 to 2 enable
            // value groups, 3 and 4 feed paletteFlags, and 5 upward choose widths.
            flags[bit] = ((flagMask0 >> bit & 1) == 0) ? true : false;
         }

         int flagi = 5;
         int typei = 0;

         // field width per value: 0 = absent, 1 = byte, 2 = short
         int group;
         // Ten value slots in groups of 2, 4 and 4. A disabled group gets width 0 and consumes no
         // width flag. Each slot of an enabled group takes the next flag from 5 upward, where set
         // means 16-bit. With all groups enabled, flags 5 to 14 are used.
         for(group = 0; group < 3; ++group) {
            int groupSize = group == 0 ? 2 : 4;

            for(int i = 0; i < groupSize; ++i) {
               if (flags[group]) {
                  types[typei++] = flags[flagi++] ? (byte)2 : (byte)1;
               } else {
                  types[typei++] = 0;
               }
            }
         }

         group = 0;
         barrier();
         frames = new Sprite[frameCount];

         for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
            frames[frameIndex] = new Sprite();
         }

         Sprite.loadImages(frames, baseId, overrideData, altStream);

         // The table holds, for each value slot in turn, one entry per frame at that slot's width.
         for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
            int offset = 0;

            for(int i = 0; i < values.length; ++i) {
               int value = 0;
               int widthShift = types[i] - 1;
               if (widthShift >= 0) {
                  // j is this frame's entry in the current column. Adding the remaining
                  // (frameCount - frameIndex) entries moves offset to the next column's start. For
                  // example, with 3 frames, value 0 as bytes and value 1 as shorts, frame 1 reads
                  // value 0 at 1, offset becomes 3, then value 1 comes from bytes 5 and 6.
                  int j = offset + (frameIndex << widthShift);
                  if (widthShift == 0) {
                     value = frameData[j];
                     // Byte values 0, 1, 6 and 7 stay sign-extended; the other byte values are
                     // read as 0 to 255.
                     if (i > 1 && i != 6 && i != 7) {
                        value &= 255;
                     }
                  } else {
                     // 16-bit values are big-endian; storing them as short turns anything above
                     // 32767 negative.
                     value = frameData[j] & 255;
                     value = value << 8 | frameData[j + 1] & 255;
                  }

                  offset = j + (frameCount - frameIndex << widthShift);
               }

               // Values that are absent are stored as 0. The same shared array is passed to every
               // frame, so readFields must take what it needs before the next pass overwrites it.
               values[i] = (short)value;
            }

            frames[frameIndex].readFields(values);
         }
      } catch (Exception e) {
         frames = null;
      }

      return frames;
   }

   public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
      barrier();
      Image image = Image.createImage(imageData, imageOffset, imageLength);
      barrier();
      return image;
   }

   public static Image getImage(int resId) {
      return loadImage(resId, (byte[])null);
   }

   public static Image loadImage(int resId, byte[] overrideData) {
      Image image = null;
      image = resources.loadImage(resId, overrideData);
      return image;
   }

   /**
    * Exchanges patch bytes with the bytes at the start of the chunk data that findChunkLength
    * locates in data from offset. Because this is a swap, a second call with the same patch array
    * restores both arrays. Nothing changes when patch is null or the end chunk comes first. An
    * exception stops the swap partway and is swallowed.
    */
   public static void swapPatch(byte[] data, int offset, byte[] patch) {
      if (patch != null) {
         DataInputStream dataIn = wrapStream(data, offset, data.length - offset);

         try {
            int chunkSize = findChunkLength(dataIn);
            if (chunkSize != -1) {
               int patchIndex = 0;
               // chunkOffset is counted from the wrapped stream's start, so the array index adds
               // offset.
               int dataIndex = offset + chunkOffset;

               while(true) {
                  if (patchIndex >= patch.length) {
                     return;
                  }

                  byte temp = data[dataIndex];
                  data[dataIndex++] = patch[patchIndex];
                  patch[patchIndex++] = temp;
               }
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Returns the chunk data plus the four bytes after it. Returns null when the end chunk is
    * reached first or a read fails.
    */
   private static byte[] readChunk(int idx, DataInputStream in) {
      byte[] buffer = null;

      try {
         int chunkLength = findChunkLength(in);
         if (chunkLength >= 0) {
            buffer = new byte[chunkLength + 4];
            in.readFully(buffer);
         }
      } catch (Exception e) {
         ;
      }

      return buffer;
   }

   // Returns the length of the PLTE chunk, or -1 once IEND is reached
   private static int findChunkLength(DataInputStream in) throws IOException {
      // chunkOffset counts the bytes consumed, so on return it is the stream offset of the found
      // chunk's data, where the stream now sits. An unmatched chunk costs its length plus 4
      // trailing bytes. For example, an unmatched first chunk of length 13 brings the offset to 8
      // + 8 + 17 = 33, and a match next returns with 41. Running past the end throws to the
      // caller.
      in.skipBytes(8);
      chunkOffset = 8;

      while(true) {
         int chunkLength = in.readInt();
         int chunkType = in.readInt();
         chunkOffset += 8;
         if (1347179589 == chunkType) {
            return chunkLength;
         }

         if (1229278788 == chunkType) {
            return -1;
         }

         in.skipBytes(chunkLength + 4);
         chunkOffset += chunkLength + 4;
      }
   }

   public static byte[] getBytes(int resId) {
      return resources.readEntry(resId);
   }

   /**
    * Marks the start of the stream so reopenStream can rewind to it.
    */
   public static DataInputStream openStream(int resId) {
      DataInputStream stream = null;
      stream = resources.openEntryStream(resId);
      if (stream.markSupported()) {
         stream.mark(0);
      }

      return stream;
   }

   public static byte getByte(int resId) {
      return resources.getEntryFlag(resId);
   }

   public static int getResourceSize(int resId) {
      return resources.getEntrySize(resId);
   }

   public static void resetStore() {
      resources.clearPage();
   }

   public static FontData getEntry(int id) {
      return FontData.load(id);
   }

   public static DataInputStream wrapStream(byte[] data, int offset, int size) {
      return new DataInputStream(new ByteArrayInputStream(data, offset, size));
   }

   public static StringPool openStringPool(int resId) {
      DataInputStream stream = openStream(resId);
      int size = getResourceSize(resId);
      return new StringPool(stream, size);
   }

   private static final PagedResourceReader resources = new PagedResourceReader();
   /**
    * Decoded by parseFrames and shared across calls, null until the first parse. Flags 16 to 19
    * are the top bits of the second mask.
    */
   static boolean[] flags;
   static byte[] types;
   static short[] values;
   /**
    * Code read at the start of the last parsed entry. It is used as origin Y and passed to
    * Sprite.loadImages.
    */
   private static char baseId;
   /**
    * Written by findChunkLength and read by swapPatch straight after.
    */
   private static int chunkOffset;
}
