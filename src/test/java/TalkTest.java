/*
 * Drives the talk entry from play. It raises the pet's rating to 100, selects the third top item,
 * and waits for state 53 and subStep 1. It then types by multi-tap, deletes a letter, confirms
 * with the left soft key, waits for the pet's answer at stage 70, and counts the black pixels
 * inside the bubble.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 12: name entry by multi-tap, delete, OK; the pet answers in its bubble. */
public class TalkTest {

	@Test
	public void typeThenTheAnswerInTheBubble() {
		final Game game = Phone.toPlay();
		Phone.pet().rating = 100;
		Phone.press(Phone.RIGHT, 3);
		Phone.press(Phone.SELECT);
		Phone.waitForState(53);
		Phone.waitUntil("the entry field", new Phone.Condition() {
			public boolean holds() {
				return Phone.field(game, "subStep").equals(1);
			}
		});

		// Two taps of '2' give B and one tap of '4' gives G; the long pauses let each letter
		// settle before the next key.
		Phone.press('2', 2);
		Phone.sleep(2300);
		Phone.press('4');
		Phone.sleep(2300);
		assertEquals("BG", Phone.field(game, "nameBuffer").toString());
		Phone.press(Phone.CLEAR);
		assertEquals("B", Phone.field(game, "nameBuffer").toString());

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(13);
		final VirtualPet pet = Phone.pet();
		Phone.waitUntil("the answer", new Phone.Condition() {
			public boolean holds() {
				return pet.stage == 70;
			}
		});
		// a new pet is clean at 0: it asks for a bath
		assertTrue(pet.message, Arrays.asList("I need a bath.", "I feel dirty.", "Wash me, please.").contains(pet.message));

		Phone.sleep(500);
		int[] screen = Phone.screen();
		int text = 0;
		// The scan covers x 24 to 151 and y 56 to 99 in the game's 176x208 coordinates; more than
		// 20 pure-black pixels count as drawn text.
		for (int y = 56; y < 100; ++y) {
			for (int x = 24; x < 152; ++x) {
				text += Phone.pixel(screen, x, y) == 0 ? 1 : 0;
			}
		}
		assertTrue("text pixels in the bubble: " + text, text > 20);
	}
}
