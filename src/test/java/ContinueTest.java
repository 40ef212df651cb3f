import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: continue loads the save into the pet and replays the hours since it was written. */
public class ContinueTest {

	@Test
	public void fiveHoursOfDecayAreReplayed() {
		Game game = Phone.toPlay();
		Phone.quitToMenu();

		// the save was written five hours ago: its second long is the time it was written
		long written = System.currentTimeMillis() - 5 * 3600000L - 60000;
		for (int i = 0; i < 8; ++i) {
			game.saveData[8 + i] = (byte) (written >>> (56 - 8 * i));
		}
		int health = readInt(game.saveData, 20);
		int energy = readInt(game.saveData, 24);

		Phone.press(Phone.SELECT);
		Phone.waitForState(13);
		VirtualPet pet = Phone.pet();
		assertEquals(energy - 5, pet.energy);
		assertEquals(health - 5, pet.health);
		assertEquals(0, pet.cleanliness);
	}

	static int readInt(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
				| (data[offset + 3] & 255);
	}
}
