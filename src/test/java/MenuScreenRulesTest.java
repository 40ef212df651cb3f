import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * MenuScreen's selection: text lines are never selected, up and down wrap between the first and
 * the last choice; a list item's options cycle both ways and are reported to the game. A frame
 * that only refreshes the selected row draws it where the full redraw did, under a title of
 * another font.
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

		// the loop stops: from here the test alone drives the dialogs
		Phone.setField(game, "running", false);
		Phone.sleep(500);
		MenuScreen.font = GlyphFont.create(0, 0x00ffffff);
		MenuScreen.setup(9, 88, 104, 0, 0, false, 4, new String[] { "text", "choice" }, null, new byte[] { 0, 1 },
				null, new byte[] { -1, -1 }, 4, null, null, true, true, false, MenuScreen.font, MenuScreen.font, 1);
		game.clearKeys();
		game.pressKey((byte) 1);
		MenuScreen.updateInput();
		assertEquals(1, MenuScreen.selectedIndex);

		MenuScreen.setup(9, 88, 104, 0, 0, false, 4, new String[] { "one", "two" }, null, new byte[] { 1, 1 }, null,
				new byte[] { -1, -1 }, 4, null, "Title", true, true, false, MenuScreen.font,
				GlyphFont.create(5, 0x00ffffff), 1);
		Image image = Image.createImage(176, 208);
		int[] full = new int[176 * 208], refreshed = new int[176 * 208];
		game.clearKeys();
		MenuScreen.updateInput();
		MenuScreen.render(image.getGraphics());
		image.getRGB(full, 0, 176, 0, 0, 176, 208);
		MenuScreen.updateInput();
		MenuScreen.render(image.getGraphics());
		image.getRGB(refreshed, 0, 176, 0, 0, 176, 208);
		assertTrue(Arrays.equals(full, refreshed));
	}
}
