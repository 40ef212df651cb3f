/*
 * Plays one training round from play. With the rating set to 100, the fourth top item starts the
 * round. The test waits for stage 21 at step 4 or later with no animation and expects state 14,
 * then SELECT ends the round, trainCount reaches 1, and the pet returns to a finished state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: top item 4 starts a training round, and again ends it. */
public class TrainingTest {

	@Test
	public void oneRound() {
		final Game game = Phone.toPlay();
		final VirtualPet pet = Phone.pet();
		pet.rating = 100;
		Phone.press(Phone.RIGHT, 4);
		Phone.press(Phone.SELECT);
		Phone.waitUntil("the round", new Phone.Condition() {
			public boolean holds() {
				return pet.stage == 21 && pet.stepIndex >= 4 && !game.animating;
			}
		});
		assertEquals(14, pet.state);

		Phone.press(Phone.SELECT);
		Phone.waitUntil("the round's end", new Phone.Condition() {
			public boolean holds() {
				return pet.trainCount == 1;
			}
		});
		Phone.waitUntil("the pet's rest", new Phone.Condition() {
			public boolean holds() {
				return pet.state == 0 && pet.stateDone;
			}
		});
	}
}
