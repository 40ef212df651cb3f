import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the stats screen fills its bars, and any key goes back to play. */
public class StatsTest {

	static final int GREEN = 0x00DD00, BAR_BACK = 0x101020;

	@Test
	public void barsThenBackToPlay() {
		Game game = Phone.toPlay();
		Phone.press(Phone.RIGHT, 5);
		Phone.press(Phone.SELECT);
		Phone.waitForState(49);

		int[] screen = Phone.screen();
		// bar cells 1..5 lie 20 pixels apart from y 72: health (33) shows green, cleanliness (0) none
		assertEquals(GREEN, Phone.pixel(screen, 86, 76));
		assertEquals(BAR_BACK, Phone.pixel(screen, 86, 96));

		Phone.press(Phone.SELECT);
		Phone.waitForState(13);
	}
}
