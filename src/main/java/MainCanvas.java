/**
 * The canvas MainMIDlet shows: the game itself.
 */
public class MainCanvas extends Game {

	public MainCanvas(MainMIDlet midlet) {
		super(midlet);
	}

}
