import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: options switch the sound and the random events, and go back to the menu. */
public class OptionsTest {

	@Test
	public void soundOffAndEventsOn() {
		Game game = Phone.toMenu();
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.SELECT);
		Phone.waitForState(21);
		Phone.waitForDialog();
		assertEquals("Options", MenuScreen.titleText);

		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertFalse(game.soundBank.isEnabled());
		assertTrue(game.eventsEnabled);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
	}
}
