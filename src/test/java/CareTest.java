/*
 * Drives the running game with key presses to start a walk from the fun page, then waits for its
 * effects: the pet reaches stage 42, walkCount is 1, energy rises by 10 and the reply is one of
 * two texts. Rating 100 keeps the pet from refusing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: a walk chosen on the fun page changes the stats, shows its reply and plays its sound. */
public class CareTest {

	@Test
	public void walkFromTheFunPage() {
		final Game game = Phone.toPlay();
		final VirtualPet pet = Phone.pet();
		pet.rating = 100;
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		assertEquals(2, Phone.field(game, "cursorPage"));
		Phone.press(Phone.RIGHT, 4);
		// With cursorPage 2 and four RIGHT presses, string 5 + 2 * 7 + 4 = 23 must read Walk.
		assertEquals("Walk", game.stringTables[0].getString(5 + 2 * 7 + 4));

		int energy = pet.energy;
		Phone.press(Phone.SELECT);
		Phone.waitUntil("the walk", new Phone.Condition() {
			public boolean holds() {
				return pet.stage == 42;
			}
		});
		assertEquals(1, pet.walkCount);
		assertEquals(energy + 10, pet.energy);
		assertTrue(pet.message, pet.message.equals("Nice walk!") || pet.message.equals("I saw a bird."));

		Phone.waitUntil("the walk's sound", new Phone.Condition() {
			public boolean holds() {
				// channelSlots keeps the slot last started even after it stops playing, so this
				// holds once the walk alert was started.
				return ((MidiPlayer) game.soundBank).channelSlots[0] == Game.ALERT_WALK;
			}
		});
		Phone.waitUntil("the end of the walk", new Phone.Condition() {
			public boolean holds() {
				return !game.animating;
			}
		});
	}
}
