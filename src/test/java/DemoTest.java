import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: the demo tells its captions through the pet; a key skips it; nothing is saved. */
public class DemoTest {

	@Test
	public void captionsThenSkipBackToTheMenu() {
		final Game game = Phone.toMenu();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.waitForState(42);
		Phone.waitUntil("the second caption", new Phone.Condition() {
			public boolean holds() {
				return "Look after me and I grow.".equals(Phone.pet().message);
			}
		});
		assertEquals(70, Phone.pet().stage);

		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		assertNull(game.loadRecord(0));
		assertEquals(Boolean.FALSE, Phone.field(game, "hasSave"));
	}
}
