import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 3: the sound question after the splash; "off" switches the sound bank off and opens the menu. */
public class SoundQuestionTest {

	@Test
	public void soundOffOpensTheMenuSilent() {
		Game game = Phone.start();
		Phone.press(Phone.SELECT);
		Phone.waitForState(3);
		Phone.waitForDialog();
		assertEquals("Sound on", MenuScreen.itemLabels[2]);
		assertEquals("Sound off", MenuScreen.itemLabels[3]);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);

		assertFalse(game.soundBank.isEnabled());
		assertEquals("New pet", Game.menuItems[0]);
		assertEquals("Exit", Game.menuItems[5]);
	}
}
