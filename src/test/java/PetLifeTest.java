import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: the pet's own life: hourly and daily decay, animations of its own, alerts as sounds. */
public class PetLifeTest {

	@Test
	public void hoursDaysIdleAndAlerts() {
		final Game game = Phone.toPlay();
		final VirtualPet pet = Phone.pet();

		Phone.waitUntil("an animation of its own", new Phone.Condition() {
			public boolean holds() {
				return pet.stage != 1;
			}
		});

		// the clock's hour moves on
		final int energy = pet.energy;
		pet.lastHour = (short) ((pet.lastHour + 1) % 12);
		Phone.waitUntil("the hourly decay", new Phone.Condition() {
			public boolean holds() {
				return pet.energy == energy - 1;
			}
		});

		// and the day: nothing was eaten, the pet is not well, the day's counts start again
		final int rating = pet.rating;
		pet.walkCount = 3;
		pet.lastDay = (short) (pet.lastDay + 1);
		pet.lastHour = (short) ((pet.lastHour + 1) % 12);
		Phone.waitUntil("the daily rules", new Phone.Condition() {
			public boolean holds() {
				return pet.walkCount == 0;
			}
		});
		assertEquals(rating - 1, pet.rating);

		// stage 8 reaches its alert segment: the idle sound
		pet.setStage(8);
		Phone.waitUntil("the idle alert", new Phone.Condition() {
			public boolean holds() {
				return ((MidiPlayer) game.soundBank).channelSlots[0] == Game.ALERT_IDLE;
			}
		});
	}
}
