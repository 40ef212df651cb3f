import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * VirtualPet's rules on pets of the test's own, made on the game's pet layer with the game as their
 * host, while the game itself stands paused: actions, refusals, caps, talk, training, decay,
 * unlocks, the save, stages and alerts.
 */
public class PetRulesTest {

	static Game game;

	static Screen layer;

	@BeforeClass
	public static void inPlay() throws Exception {
		game = Phone.toPlay();
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sleep(300);
		layer = (Screen) Phone.field(game, "gameLayer");
	}

	/** A new pet whose rating never refuses. */
	static VirtualPet newPet() {
		VirtualPet pet = new VirtualPet(layer, 1, 0, 0, 0, game);
		pet.initNew();
		pet.rating = 100;
		return pet;
	}

	/** Asks for an action; the pet takes it in the update after its animation has ended. */
	static VirtualPet act(VirtualPet pet, int action) {
		pet.finished = true;
		pet.changeState(action);
		pet.update(62);
		return pet;
	}

	static void assertSays(VirtualPet pet, int first, int last) {
		String[] texts = new String[last - first + 1];
		for (int i = first; i <= last; ++i) {
			texts[i - first] = game.stringTables[0].getString(i);
		}
		assertTrue(pet.message, Arrays.asList(texts).contains(pet.message));
	}

	/** Plays the stage's steps to their end. */
	static void playStage(VirtualPet pet) {
		for (int i = 0; i < 200 && !pet.finished; ++i) {
			pet.checkAlerts(100);
			pet.advanceStage();
		}
		assertTrue(pet.finished);
	}

	@Test
	public void funAndCareActions() {
		VirtualPet pet = act(newPet(), 2);
		assertEquals(41, pet.stage);
		assertEquals(1, pet.gameCount);
		assertEquals(4, pet.cleanliness);
		assertEquals(38, pet.energy);
		assertSays(pet, 36, 38);

		pet = act(newPet(), 3);
		assertEquals(40, pet.stage);
		assertEquals(1, pet.readCount);
		assertEquals(3, pet.cleanliness);
		assertSays(pet, 39, 40);

		pet = act(newPet(), 4);
		assertEquals(42, pet.stage);
		assertEquals(Arrays.asList(1, 1, 34, 43, 32),
				Arrays.asList(pet.walkCount, pet.cleanliness, pet.health, pet.energy, pet.happiness));
		assertSays(pet, 41, 42);

		pet = act(newPet(), 5);
		assertEquals(43, pet.stage);
		assertEquals(Arrays.asList(1, 34, 43), Arrays.asList(pet.napCount, pet.happiness, pet.energy));
		assertSays(pet, 43, 44);

		pet = act(newPet(), 6);
		assertEquals(45, pet.stage);
		assertEquals(Arrays.asList(1, 1, 34, 1), Arrays.asList(pet.eatCount, pet.fame, pet.health, pet.healthDays));
		assertSays(pet, 46, 48);

		pet = act(newPet(), 7);
		assertEquals(46, pet.stage);
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(pet.feedCount, pet.fame, pet.cuddleDays));
		assertSays(pet, 52, 53);

		pet = act(newPet(), 8);
		assertEquals(47, pet.stage);
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(pet.bathCount, pet.fame, pet.cuddleCount));
		assertSays(pet, 49, 51);

		pet = act(newPet(), 9);
		assertEquals(48, pet.stage);
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(pet.playCount, pet.fame, pet.playDays));
		assertSays(pet, 54, 56);
	}

	@Test
	public void learningActionsWithEnoughEnergy() {
		int[][] actions = { { 10, 52 }, { 11, 50 }, { 12, 54 }, { 13, 56 } };
		for (int[] action : actions) {
			VirtualPet pet = newPet();
			pet.energy = 60;
			act(pet, action[0]);
			assertEquals(action[1], pet.stage);
			// the first of the day gives 3 health
			assertEquals(36, pet.health);
			assertEquals(59, pet.energy);
		}
		assertEquals(1, act(energetic(), 10).exerciseCount);
		VirtualPet pet = energetic();
		pet.exerciseCount = 1;
		assertEquals(34, act(pet, 10).health);
	}

	static VirtualPet energetic() {
		VirtualPet pet = newPet();
		pet.energy = 60;
		return pet;
	}

	@Test
	public void refusals() {
		// a sad pet refuses
		VirtualPet pet = newPet();
		pet.setStage(10);
		assertEquals(30, act(pet, 2).stage);
		assertEquals(0, pet.gameCount);

		// daily caps
		pet = newPet();
		pet.gameCount = 10;
		assertEquals(30, act(pet, 2).stage);
		pet = newPet();
		pet.napCount = 10;
		assertEquals(30, act(pet, 5).stage);
		pet = newPet();
		pet.trainCount = 10;
		assertEquals(30, act(pet, 14).stage);

		// learning needs energy 50, and 20 a day, one more for every 3 days of age
		assertEquals(30, act(newPet(), 10).stage);
		pet = energetic();
		pet.exerciseCount = 20;
		assertEquals(30, act(pet, 10).stage);
		pet = energetic();
		pet.exerciseCount = 20;
		pet.birthTime -= 3 * 86400000L;
		assertEquals(52, act(pet, 10).stage);

		// a roll above the rating refuses whatever was asked
		pet = newPet();
		pet.rating = 0;
		int seed = 1;
		while (Math.abs(new XorShiftRandom(seed).nextInt() % 100) == 0) {
			++seed;
		}
		VirtualPet.random.setSeed(seed);
		assertEquals(30, act(pet, 4).stage);
		assertEquals(0, pet.walkCount);
	}

	@Test
	public void repeatsGiveLessOrCost() {
		VirtualPet pet = newPet();
		pet.walkCount = 10;
		assertEquals(28, act(pet, 4).happiness);

		pet = newPet();
		pet.happiness = 100;
		assertEquals(50, act(pet, 5).happiness);
		pet = newPet();
		pet.happiness = 10;
		// below 33, a nap gives 2 and the tick (1 in the first update)
		assertEquals(13, act(pet, 5).happiness);

		pet = newPet();
		pet.eatCount = 31;
		act(pet, 6);
		assertEquals(Arrays.asList(32, 34, 0), Arrays.asList(pet.eatCount, pet.health, pet.fame));
		pet = newPet();
		pet.eatCount = 51;
		act(pet, 6);
		assertEquals(Arrays.asList(45, 51, 33), Arrays.asList((int) pet.stage, pet.eatCount, pet.health));

		pet = newPet();
		pet.feedCount = 41;
		assertEquals(28, act(pet, 7).health);
	}

	@Test
	public void talkAnswersByMood() {
		VirtualPet pet = newPet();
		pet.happiness = 10;
		assertEquals(13, act(pet, 15).stage);
		assertSays(pet, 76, 78);

		pet = act(newPet(), 15);
		assertEquals(70, pet.stage);
		assertSays(pet, 73, 75);

		pet = newPet();
		pet.cleanliness = 50;
		assertEquals(70, act(pet, 15).stage);
		assertSays(pet, 58, 67);

		pet = newPet();
		pet.cleanliness = 50;
		pet.fame = 50;
		act(pet, 15);
		assertSays(pet, 68, 72);
	}

	@Test
	public void trainingRounds() {
		VirtualPet pet = act(newPet(), 14);
		assertEquals(21, pet.stage);

		// a round ended after a rest of more than 10 s gives energy and happiness
		pet.elapsed = 20000;
		pet.changeState(16);
		pet.update(62);
		assertEquals(Arrays.asList(1, 53, 34, 14), Arrays.asList(pet.trainCount, pet.energy, pet.happiness, pet.state));

		// a hurried one costs health and energy
		pet.elapsed = 1000;
		pet.changeState(16);
		pet.update(62);
		assertEquals(Arrays.asList(2, 51, 31), Arrays.asList(pet.trainCount, pet.energy, pet.health));
	}

	@Test
	public void hoursAndDaysWearThePetDown() {
		VirtualPet pet = newPet();
		pet.lastHour = (short) (pet.lastHour + 1);
		pet.update(62);
		// dirty (cleanliness below 20) costs health every hour
		assertEquals(Arrays.asList(0, 32, 32), Arrays.asList(pet.cleanliness, pet.energy, pet.health));

		// a day with nothing eaten, fed, bathed or played
		pet.fame = 10;
		pet.healthDays = 5;
		pet.walkCount = 4;
		pet.lastHour = (short) (pet.lastHour + 1);
		pet.lastDay = (short) (pet.lastDay + 1);
		pet.update(62);
		assertEquals(Arrays.asList(6, 4, 0, 99), Arrays.asList(pet.fame, pet.healthDays, pet.walkCount, pet.rating));

		// a healthy, happy pet gains rating
		pet.health = 95;
		pet.happiness = 95;
		pet.rating = 50;
		pet.lastHour = (short) (pet.lastHour + 1);
		pet.lastDay = (short) (pet.lastDay + 1);
		pet.update(62);
		assertEquals(51, pet.rating);
	}

	@Test
	public void careUnlocksBonusActivities() {
		VirtualPet pet = newPet();
		pet.fame = 5;
		pet.cuddleCount = 5;
		act(pet, 6);
		assertTrue(pet.unlockCuddle);
		assertFalse(pet.unlockStudy);

		pet = newPet();
		pet.birthTime -= 2 * 86400000L;
		pet.fame = 25;
		pet.cuddleDays = 11;
		act(pet, 7);
		assertTrue(pet.unlockStudy);
	}

	@Test
	public void saveRoundTripReplaysTheHoursSince() {
		VirtualPet pet = newPet();
		pet.health = 70;
		pet.fame = 12;
		pet.cuddleCount = 5;
		pet.walkCount = 3;
		pet.unlockPlay = true;
		pet.birthTime -= 4 * 86400000L;
		byte[] save = pet.serialize();
		assertEquals(116, save.length);

		VirtualPet copy = new VirtualPet(layer, 1, 0, 0, 0, game);
		copy.load(save);
		assertEquals(Arrays.asList(70, 12, 3, 33), Arrays.asList(copy.health, copy.fame, copy.walkCount, copy.energy));
		assertEquals(pet.birthTime, copy.birthTime);
		assertTrue(copy.unlockPlay);
		// catching up also unlocks what fame and cuddles have earned
		assertTrue(copy.unlockCuddle);

		long written = System.currentTimeMillis() - 3 * 3600000L - 60000;
		for (int i = 0; i < 8; ++i) {
			save[8 + i] = (byte) (written >>> (56 - 8 * i));
		}
		copy = new VirtualPet(layer, 1, 0, 0, 0, game);
		copy.load(save);
		assertEquals(Arrays.asList(30, 67, 0), Arrays.asList(copy.energy, copy.health, copy.cleanliness));
	}

	@Test
	public void stagesStepThroughTheirRows() {
		VirtualPet pet = newPet();
		// a timer step shows the next step several times
		pet.setStage(11);
		assertEquals(Arrays.asList(1, 3), Arrays.asList((int) pet.stepIndex, (int) pet.stepTimer));

		// a flag step sets the sky: stage 6 goes indoors (4) and out again (0)
		pet.setStage(6);
		boolean indoors = false;
		for (int i = 0; i < 200 && !pet.finished; ++i) {
			pet.checkAlerts(100);
			pet.advanceStage();
			indoors |= pet.flag == 4;
		}
		assertTrue(indoors);
		assertEquals(0, pet.flag);
		assertEquals(0, pet.stepIndex);

		// the random event's stage has no step and is over at once
		pet.setStage(60);
		assertTrue(pet.finished);
	}

	@Test
	public void alertSegmentsPlayTheirSound() {
		MidiPlayer bank = (MidiPlayer) game.soundBank;
		assertNotEquals(Game.ALERT_WALK, bank.channelSlots[0]);
		playStage(act(newPet(), 4));
		assertEquals(Game.ALERT_WALK, bank.channelSlots[0]);
		playStage(act(newPet(), 6));
		assertEquals(Game.ALERT_CARE, bank.channelSlots[0]);
	}
}
