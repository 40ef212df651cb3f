import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the first screen is the language dialog, and the choice picks the string tables. */
public class StartLanguageTest {

	@Test
	public void deutschPicksTheGermanTables() {
		Game game = Phone.start();
		assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH" }, MenuScreen.itemLabels);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(2);

		assertEquals(1, Game.language);
		assertEquals(3090, Game.titleTextId);
		assertEquals(5126, Game.menuTextId);
		assertEquals(4104, Game.hintTextId);
		assertEquals("Ton an", game.stringTables[2].getString(1));
	}
}
