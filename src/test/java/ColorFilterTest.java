/*
 * Checks ColorFilter on single colours and on arrays, then the palette path: applyPalette filters
 * a PLTE chunk's RGB bytes and writes the chunk's CRC into the four bytes after them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

/** ColorFilter's operations, and the night palette ImageLoader makes with one. */
public class ColorFilterTest {

	@Test
	public void filtersKeepAlphaAndTheTransparentKey() {
		// The top byte passes through unchanged: 0x80 in gives 0x80 out.
		assertEquals(0x80402020, new ColorFilter(3, 128).mapColor(0x80804040));
		assertEquals(0xFFBF9F9F, new ColorFilter(4, 128).mapColor(0xFF804040));
		assertEquals(0xFF4C4C4C, new ColorFilter(1, 0).mapColor(0xFFFF0000));
		assertEquals(0xFF808080, new ColorFilter(2, 40).mapColor(0xFF808080));

		// The key 0xFF00FF comes back unmapped from mapAll, while the other pixel is mapped as
		// mapColor would map it.
		int[] pixels = { 0xFF00FF, 0xFF804040 };
		new ColorFilter(3, 128).mapAll(pixels);
		assertArrayEquals(new int[] { 0xFF00FF, 0xFF402020 }, pixels);
	}

	@Test
	public void nightPaletteGetsItsCrc() {
		byte[] plte = { (byte) 0x87, (byte) 0xCE, (byte) 0xEB, 0, 0, 0, 0 };
		ImageLoader.applyPalette(plte, new ColorFilter(3, 100));
		assertArrayEquals(new byte[] { 0x34, 0x50, 0x5B }, new byte[] { plte[0], plte[1], plte[2] });

		CRC32 crc = new CRC32();
		crc.update("PLTE".getBytes());
		crc.update(plte, 0, 3);
		// Reads the four bytes after the RGB triple as a big-endian value; the 255L mask makes the
		// shift a long, so the top byte cannot sign-extend.
		long written = (plte[3] & 255L) << 24 | (plte[4] & 255) << 16 | (plte[5] & 255) << 8 | (plte[6] & 255);
		assertEquals(crc.getValue(), written);
	}
}
