import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 7: with a save, new pet asks first ("no" keeps it, "yes" deletes it), then the mode is chosen
 * and play starts; the fresh pet's bytes are kept as the save.
 */
public class NewPetTest {

	@Test
	public void overwriteQuestionThenModeOne() {
		Game game = Phone.toPlay();
		Phone.quitToMenu();
		assertNotNull(game.loadRecord(0));

		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		Phone.waitForState(61);
		Phone.waitForDialog();
		assertEquals("Yes", MenuScreen.itemLabels[4]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		assertNotNull(game.loadRecord(0));

		Phone.press(Phone.SELECT);
		Phone.waitForState(61);
		Phone.waitForDialog();
		Phone.press(Phone.SELECT);
		Phone.waitForState(56);
		assertNull(game.loadRecord(0));

		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.waitForState(13);
		assertEquals(1, game.modeIndex);
		assertEquals(1, game.saveData[19]);
		assertEquals(33, game.saveData[23]);
		Phone.sleep(300);
		int body = Phone.pixel(Phone.screen(), 88, 140);
		assertTrue(Integer.toHexString(body), Arrays.asList(0x50A0E0, 0x80C8F0, 0x6070A0).contains(body));
	}
}
