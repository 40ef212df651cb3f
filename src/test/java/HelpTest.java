import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the help text, and any key back to the menu. */
public class HelpTest {

	@Test
	public void helpReturnsToTheMenu() {
		Game game = Phone.toMenu();
		Phone.press(Phone.RIGHT, 3);
		Phone.press(Phone.SELECT);
		Phone.waitForState(21);
		Phone.waitForDialog();
		assertEquals("Care for your pet daily.", MenuScreen.itemLabels[0]);
		Phone.sleep(500);
		assertEquals(21, game.state);

		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
	}
}
