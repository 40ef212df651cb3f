import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real MainMIDlet in a headless MicroEmulator inside the test JVM (in-memory record store),
 * played through the phone's keys as the emulator delivers them. One MIDlet a JVM: the build
 * gives each test class a JVM of its own.
 */
public class Phone {

	/** The default device's key codes. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, CLEAR = -8;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and waits for the language dialog. */
	public static Game start() {
		Headless.main(new String[] { "--appclassloader", "system", "MainMIDlet" });
		waitUntil("the language dialog", new Condition() {
			public boolean holds() {
				return game() != null && game().state == 63;
			}
		});
		waitForDialog();
		return game();
	}

	public static Game game() {
		MainMIDlet midlet = (MainMIDlet) MainMIDlet.midlet;
		return midlet == null ? null : midlet.canvas;
	}

	/** Holds the key for a few frames, as a finger does. */
	public static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(150);
		display.keyReleased(key);
		sleep(100);
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; ++i) {
			press(key);
		}
	}

	public static void waitForState(final int state) {
		waitUntil("state " + state, new Condition() {
			public boolean holds() {
				return game().state == state;
			}
		});
		sleep(200);
	}

	/** Waits until the open dialog has grown to its size and takes keys. */
	public static void waitForDialog() {
		waitUntil("the dialog", new Condition() {
			public boolean holds() {
				return MenuScreen.itemLabels != null && !MenuScreen.animating;
			}
		});
		sleep(200);
	}

	public static void waitUntil(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what + " (state " + game().state + ")");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** English, sound on: the main menu. */
	public static Game toMenu() {
		start();
		press(SELECT);
		waitForState(3);
		waitForDialog();
		press(SELECT);
		waitForState(5);
		sleep(300);
		return game();
	}

	/** A new pet of mode 0, in play. */
	public static Game toPlay() {
		toMenu();
		press(SELECT);
		waitForState(56);
		press(SELECT);
		waitForState(13);
		return game();
	}

	/** Top item 6: the save is written and the menu opens. */
	public static void quitToMenu() {
		press(RIGHT, 6);
		press(SELECT);
		waitForState(5);
	}

	public static VirtualPet pet() {
		return (VirtualPet) field(game(), "gameWorld");
	}

	/** What the display shows now, 0xRRGGBB by row. */
	public static int[] screen() {
		Image image = Image.createImage(width(), height());
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
		int[] rgb = new int[width() * height()];
		image.getRGB(rgb, 0, width(), 0, 0, width(), height());
		for (int i = 0; i < rgb.length; ++i) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** The screen pixel at the game's own coordinates (176x208, centred on the display). */
	public static int pixel(int[] screen, int x, int y) {
		return screen[(y + (height() - 208) / 2) * width() + x + (width() - 176) / 2];
	}

	static int width() {
		return game().getWidth();
	}

	static int height() {
		return game().getHeight();
	}

	/** A field of the owner's class or of a class it extends. */
	public static Object field(Object owner, String name) {
		try {
			return declared(owner.getClass(), name).get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void setField(Object owner, String name, Object value) {
		try {
			declared(owner.getClass(), name).set(owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Class type, String name) throws NoSuchFieldException {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			if (type.getSuperclass() == null) {
				throw e;
			}
			return declared(type.getSuperclass(), name);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
