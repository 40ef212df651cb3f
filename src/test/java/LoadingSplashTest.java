import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the progress screen, then the splash image, shown after a second, then the sound question. */
public class LoadingSplashTest {

	static final int SPLASH = 0xF0A030;

	@Test
	public void splashIsRevealedAfterASecond() {
		Game game = Phone.start();
		Phone.press(Phone.SELECT);
		Phone.waitUntil("the splash", new Phone.Condition() {
			public boolean holds() {
				return Phone.game().state == 2;
			}
		});
		Phone.sleep(300);
		assertEquals(0, Phone.pixel(Phone.screen(), 88, 104));

		Phone.sleep(2200);
		assertEquals(2, game.state);
		assertEquals(SPLASH, Phone.pixel(Phone.screen(), 88, 104));

		Phone.waitForState(3);
	}
}
