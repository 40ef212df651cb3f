/*
 * Deletes the save, chooses the exit item and waits for the game loop thread to end, then checks
 * that record 1 of store save0 holds exactly game.saveData, so exiting wrote it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15: menu item 5 writes the save and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitWritesTheSaveAndEnds() throws Exception {
		final Game game = Phone.toPlay();
		Phone.quitToMenu();
		game.deleteRecord(0);
		assertNull(game.loadRecord(0));

		Phone.press(Phone.RIGHT, 4);
		Phone.press(Phone.SELECT);
		Phone.waitUntil("the end of the game loop", new Phone.Condition() {
			public boolean holds() {
				return !((Thread) Phone.field(game, "loop")).isAlive();
			}
		});

		RecordStore store = RecordStore.openRecordStore("save0", false);
		assertArrayEquals(game.saveData, store.getRecord(1));
	}
}
