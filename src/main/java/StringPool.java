import java.io.DataInputStream;

/**
 * Represents a string pool, a convenient way to store and manage a large number of Unicode
 * strings.
 *
 * <p>The stream holds an unsigned 16-bit string count, followed for each string by a signed
 * 16-bit byte length and that many bytes of UTF-8 encoded data.
 */
public class StringPool {

  private static StringBuffer sharedBuffer;

  private String[] cache;
  private char[] offsets16;
  private int[] offsets32;
  private byte[] data;
  private int count;

  /**
   * Creates a new string pool from a stream. A stream that ends early or fails to read is an error.
   * @param stream stream from which the string pool data will be read.
   * @param size number of bytes in the stream.
   */
  public StringPool(DataInputStream stream, int size) {
    try {
      // The count is stored one larger so the offsets table has a closing entry that gives the
      // last string its length.
      count = stream.readChar() + 1;

      // Streams up to 65535 bytes use 16-bit offsets to save memory.
      if (size <= 65535) {
        offsets16 = new char[count];
      } else {
        offsets32 = new int[count];
      }

      // The byte array reserves the whole stream minus two bytes per string, enough to hold every
      // string's data.
      data = new byte[size - (count << 1)];
      count--;

      int pos = 0, ofs = 0, added;
      while (pos < count) {
        if (offsets16 != null) {
          offsets16[pos] = (char) ofs;
        } else {
          offsets32[pos] = ofs;
        }

        // A zero or negative length reads no bytes; a negative one moves the offset backwards.
        added = stream.readShort();
        if (added > 0) {
          stream.readFully(data, ofs, added);
        }

        ofs += added;
        pos++;
      }

      if (offsets16 != null) {
        offsets16[count] = (char) ofs;
      } else {
        offsets32[count] = ofs;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * @param which index of the string to read
   * @return the string at the given index
   */
  public String getString(int which) {
    if (cache != null) {
      return cache[which];
    }

    // The length here is in bytes, which serves as an upper bound on the character count.
    int length = getLength(which);

    StringBuffer sb;
    // Strings of 128 bytes or fewer share one static buffer, so this is not safe across threads.
    if (length <= 128) {
      if (sharedBuffer == null) {
        sharedBuffer = new StringBuffer();
      }
      sb = sharedBuffer;
    } else {
      sb = new StringBuffer(length);
    }

    return readString(which, sb).toString();
  }

  public StringBuffer readString(int which, StringBuffer sb) {
    sb.setLength(0);
    return readStringAt(which, sb, 0);
  }

  /**
   * Reads a string at the given index.
   * @param which index of the string to read
   * @return the {@link StringBuffer} containing the contents of the string
   */
  public StringBuffer readStringAt(int which, StringBuffer sb, int pos) {
    if (cache != null) {
      return sb.insert(pos, cache[which]);
    }

    // Decode failures are swallowed, leaving whatever was decoded so far in the buffer.
    int offset = getOffset(which);
    int length = getLength(which);
    try {
      decodeInto(data, offset, length, sb, pos);
    } catch (Exception e) {
    }

    return sb;
  }

  private int getOffset(int nStringIndex) {
    return offsets16 != null ? offsets16[nStringIndex] : offsets32[nStringIndex];
  }

  private int getLength(int nStringIndex) {
    int length =
        offsets16 != null
            ? offsets16[nStringIndex + 1] - offsets16[nStringIndex]
            : offsets32[nStringIndex + 1] - offsets32[nStringIndex];

    // When the first offset is not zero, two bytes are dropped from every length.
    if (offsets16 != null ? offsets16[0] != 0 : offsets32[0] != 0) {
      length -= 2;
    }
    return length;
  }

  public static void decodeInto(
      byte[] utfstr, int offset, int utflen, StringBuffer chs, int pos) {
    int count = 0;

    // ASCII fast path: copies bytes until the first one above 0x7F.
    while (count < utflen) {
      int c = utfstr[offset + count] & 0xFF;
      if (c > 0x7F) {
        break;
      }
      count++;
      chs.insert(pos, (char) c);
      pos++;
    }

    while (count < utflen) {
      int c = utfstr[offset + count] & 0xFF;
      count++;
      // Unsupported lead bytes decode to '\0'.
      char decoded = 0;
      // Lead bytes 0x80 to 0xBF and 0xF0 and above produce a zero character; four-byte sequences
      // are not decoded.
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx */
          decoded = (char) c;
          break;
        case 12:
        case 13:
          {
            /* 110x xxxx   10xx xxxx*/
            byte char2 = utfstr[offset + count];
            count++;
            decoded = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
            break;
          }
        case 14:
          {
            /* 1110 xxxx  10xx xxxx  10xx xxxx */
            byte char2 = utfstr[offset + count];
            count++;
            byte char3 = utfstr[offset + count];
            count++;
            decoded = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
            break;
          }
        default:
          break;
      }
      chs.insert(pos, decoded);
      pos++;
    }
  }
}
