/*
 * Pauses the MIDlet through the emulator bridge and checks that Game.totalTime stands still over
 * 600 ms, the pet is paused and the ground scroller finished; starting again lets time advance,
 * clears paused and keeps state 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: the phone pausing the MIDlet freezes play; starting it again goes on. */
public class PauseResumeTest {

	@Test
	public void playStandsStillWhilePaused() throws Exception {
		Game game = Phone.toPlay();
		VirtualPet pet = Phone.pet();

		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sleep(300);
		long time = Game.totalTime;
		Phone.sleep(600);
		assertEquals(time, Game.totalTime);
		assertEquals(Boolean.TRUE, Phone.field(pet, "paused"));
		assertTrue(((TextScroller) Phone.field(game, "groundSprite")).finished);

		MIDletBridge.getMIDletAccess().startApp();
		Phone.sleep(600);
		assertTrue(Game.totalTime > time);
		assertEquals(Boolean.FALSE, Phone.field(pet, "paused"));
		assertEquals(13, game.state);
	}
}
