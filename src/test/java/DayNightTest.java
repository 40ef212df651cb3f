import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** Job 17: the night sky before 6 and from 18 o'clock, the day sky between; with events on, the random event. */
public class DayNightTest {

	static final int DAY = 0x87CEEB, NIGHT = 0x34505B;

	/** Puts the phone's clock in a time zone where it is now the given hour. */
	static void hour(int hour) {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		int offset = ((hour - utc) % 24 + 24) % 24;
		if (offset > 12) {
			offset -= 24;
		}
		TimeZone.setDefault(TimeZone.getTimeZone(offset < 0 ? "GMT" + offset : "GMT+" + offset));
	}

	@Test
	public void nightThenDayThenTheEvent() {
		hour(23);
		final Game game = Phone.toPlay();
		Phone.sleep(300);
		assertEquals(NIGHT, Phone.pixel(Phone.screen(), 88, 60));

		game.eventsEnabled = true;
		hour(12);
		Phone.waitUntil("the day", new Phone.Condition() {
			public boolean holds() {
				return !game.isNight;
			}
		});
		Phone.sleep(300);
		assertEquals(DAY, Phone.pixel(Phone.screen(), 88, 60));
		assertTrue(game.pendingEvent);

		// stage 7's steps 3 and 4 give the event a chance of 1 in 30 a frame
		final VirtualPet pet = Phone.pet();
		final int health = pet.health;
		Phone.waitUntil("the random event", new Phone.Condition() {
			public boolean holds() {
				if (pet.stage != 7 && game.pendingEvent) {
					pet.setStage(7);
				}
				return !game.pendingEvent;
			}
		});
		assertEquals(Math.max(0, health - 20), pet.health);
		assertEquals(13, game.state);
	}
}
