import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: six items, left and right move, "continue" is skipped without a save, the select sound plays. */
public class MainMenuTest {

	@Test
	public void cursorSkipsContinueWithoutASave() {
		Game game = Phone.toMenu();
		assertEquals(0, Phone.field(game, "cursorIndex"));
		Phone.waitUntil("the select sound", new Phone.Condition() {
			public boolean holds() {
				return ((MidiPlayer) Phone.game().soundBank).channelSlots[0] == Game.soundMenuSelect;
			}
		});

		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.field(game, "cursorIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.field(game, "cursorIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.field(game, "cursorIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.field(game, "cursorIndex"));
	}
}
