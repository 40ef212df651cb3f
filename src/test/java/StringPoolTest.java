/*
 * Checks how StringPool reads a stream laid out as a char count followed by each string as a short
 * length and its UTF-8 bytes. The pool helper writes that layout with DataOutputStream and hands
 * the bytes and their size to the constructor. The tests then read strings back by index, expect a
 * RuntimeException when the stream ends inside a string, and read known texts from the game's own
 * tables through ImageLoader.openStringPool.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** StringPool: a count, then each string's UTF-8 bytes after their length. */
public class StringPoolTest {

	static StringPool pool(String... strings) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeChar(strings.length);
		for (String string : strings) {
			// The length written is the byte count, not the character count: "Grüße" is 5
			// characters but 7 bytes, and "5 €" is 5 bytes.
			byte[] utf8 = string.getBytes("UTF-8");
			out.writeShort(utf8.length);
			out.write(utf8);
		}
		return new StringPool(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), bytes.size());
	}

	@Test(expected = RuntimeException.class)
	public void aStreamCutShortIsAnError() {
		// the second string claims five bytes, and the stream ends after two
		byte[] bytes = { 0, 2, 0, 2, 'H', 'i', 0, 5, 't', 'h' };
		// The size passed is 13 while the array holds 10 bytes, so the error comes from the stream
		// running out, not from the size.
		new StringPool(new DataInputStream(new ByteArrayInputStream(bytes)), bytes.length + 3);
	}

	@Test
	public void readsEveryString() throws IOException {
		StringBuffer longer = new StringBuffer();
		// Twenty-five copies of the 8-character word give 200 characters and 225 UTF-8 bytes, a
		// length too large for one signed byte.
		while (longer.length() < 200) {
			longer.append("Füttern ");
		}
		StringPool pool = pool("Hi", "Grüße", "", "5 €", longer.toString());
		assertEquals("Hi", pool.getString(0));
		assertEquals("Grüße", pool.getString(1));
		assertEquals("", pool.getString(2));
		assertEquals("5 €", pool.getString(3));
		assertEquals(longer.toString(), pool.getString(4));
		// Reading index 1 again after index 4 shows that lookups do not depend on the order of
		// earlier reads.
		assertEquals("Grüße", pool.getString(1));
	}

	@Test
	public void gameTablesHoldTheirTexts() {
		StringPool german = ImageLoader.openStringPool(3090);
		assertEquals("Zurück", german.getString(103));
		assertEquals("Viel Spaß!", german.getString(97));
		assertEquals("Version ~", ImageLoader.openStringPool(5125).getString(12));
	}
}
