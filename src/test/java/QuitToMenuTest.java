import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: top item 6 writes the save and reopens the menu on "continue". */
public class QuitToMenuTest {

	@Test
	public void saveWrittenCursorOnContinue() {
		Game game = Phone.toPlay();
		Phone.quitToMenu();

		byte[] record = game.loadRecord(0);
		assertEquals(116, record.length);
		assertArrayEquals(game.saveData, record);
		assertEquals(1, Phone.field(game, "cursorIndex"));
	}
}
