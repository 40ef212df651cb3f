import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MenuScreen's selection: text lines are never selected, up and down wrap between the first and
 * the last choice; a list item's options cycle both ways and are reported to the game.
 */
public class MenuScreenRulesTest {

	@Test
	public void selectionWrapsAndOptionsCycle() {
		Game game = Phone.start();
		Phone.press(Phone.SELECT);
		Phone.waitForState(3);
		Phone.waitForDialog();
		assertEquals(2, MenuScreen.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(3, MenuScreen.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(2, MenuScreen.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(3, MenuScreen.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(3, game.state);

		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.SELECT);
		Phone.waitForState(21);
		Phone.waitForDialog();
		assertTrue(game.soundBank.isEnabled());
		Phone.press(Phone.RIGHT);
		assertEquals(1, MenuScreen.variantIndex[0]);
		assertFalse(game.soundBank.isEnabled());
		Phone.press(Phone.RIGHT);
		assertEquals(0, MenuScreen.variantIndex[0]);
		assertTrue(game.soundBank.isEnabled());
		Phone.press(Phone.LEFT);
		assertEquals(1, MenuScreen.variantIndex[0]);
		assertFalse(game.soundBank.isEnabled());
	}
}
