/*
 * Feeds PagedResourceReader hand-built headers through a byte stream, then reads real game pages
 * by resource id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** PagedResourceReader: page headers, entry sizes, flags and offsets, and the pages the game reads. */
public class PagedResourceReaderTest {

	static DataInputStream stream(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			data[i] = (byte) bytes[i];
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void headerWithTwoByteSizes() throws IOException {
		PagedResourceReader reader = new PagedResourceReader();
		reader.inMemory = true;
		reader.hasExtraData = true;
		// bit 0 clear: 2-byte sizes; three entries of 2, 0 and 3 bytes; flags; 5 bytes of data
		assertTrue(reader.readPageHeader(stream(0, 0, 3, 0, 2, 0, 0, 0, 3, 1, 0, 7, 0, 0, 0, 5, 'a', 'b', 'c', 'd', 'e')));
		assertEquals(3, reader.getEntrySize(2));
		assertEquals(7, reader.getEntryFlag(2));
		// Entry 2 starts after the 2 and 0 bytes of entries 0 and 1.
		assertEquals(2, reader.entryOffset(2));
		assertArrayEquals("cde".getBytes(), reader.readEntry(2));
		// Entry 0 holds 'a' and 'b', read big-endian as one char.
		assertEquals('a' << 8 | 'b', reader.openEntryStream(0).readChar());
	}

	@Test
	public void truncatedHeaderLeavesNothing() {
		PagedResourceReader reader = new PagedResourceReader();
		// The stream ends before the header is complete, so readPageHeader returns false and
		// leaves entrySizes null.
		assertFalse(reader.readPageHeader(stream(1, 0, 2, 0, 0)));
		assertNull(reader.entrySizes);
	}

	@Test
	public void gamePagesByResourceId() throws IOException {
		PagedResourceReader reader = new PagedResourceReader();
		assertEquals(0, reader.getEntrySize(4098));
		// Flag 1 is what MidiPlayer.load treats as WAV.
		assertEquals(1, reader.getEntryFlag(9216));
		assertEquals(0, reader.getEntryFlag(7169));
		// MThd opens a standard MIDI file, matching flag 0, the MIDI case in MidiPlayer.load.
		assertEquals("MThd", new String(reader.readEntry(7169), 0, 4));
		// 3088 is the pet image's palette: the image's PLTE data and its CRC
		byte[] image = reader.readEntry(3084);
		// ISO-8859-1 maps each byte to one char, so the string index of PLTE is its byte offset;
		// the four bytes before it are the chunk's big-endian length.
		int plte = new String(image, "ISO-8859-1").indexOf("PLTE");
		int length = (image[plte - 4] & 255) << 24 | (image[plte - 3] & 255) << 16 | (image[plte - 2] & 255) << 8
				| (image[plte - 1] & 255);
		// The palette entry is the chunk data plus its four-byte CRC, hence length + 4.
		assertEquals(length + 4, reader.getEntrySize(3088));
	}
}
