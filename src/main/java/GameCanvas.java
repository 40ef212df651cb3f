import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game runs on. A loop thread, started when the canvas is first shown, sends event
 * 0 once and then, every frame delay, runs update() and paintScreen() on an off-screen image of
 * the virtual screen size, which paint() shows centred on the display. Keys become action codes:
 * the Canvas game actions (up 1, left 2, right 5, down 6, fire 8), 27 and 29 for the left and
 * right soft keys and 4 for the clear key; numeric keys give none, as name entry reads their raw
 * codes. The statics hold the image, record and save-buffer helpers the other classes share.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/**
	 * The serialize/load buffer: write* and read* move writePos and readPos through it, big-endian.
	 */
	public static byte[] writeBuffer, readBuffer;

	public static int writePos, readPos;

	private final MainMIDlet midlet;

	private Thread loop;

	private volatile boolean running;

	private int frameDelay = 66;

	private long frameStart, frameTime;

	private Image screen;

	private Graphics screenGraphics;

	/**
	 * Indexed by action code & 0xFF. Key events fill pendingKeys; pollInput hands them to keys, which
	 * then hold what was pressed since the last frame.
	 */
	private final boolean[] pendingKeys = new boolean[256], keys = new boolean[256];

	private boolean pendingAny, anyKey;

	protected GameCanvas(MainMIDlet midlet) {
		this.midlet = midlet;
	}

	public abstract void update();

	public abstract void paintScreen(Graphics g);

	/**
	 * Events: 0 once when the loop starts, 1 when the canvas is hidden, 2 when it is shown, 3 when
	 * the game ends. Game reacts and passes them on to here.
	 */
	public void onEvent(int event) {
	}

	public void run() {
		onEvent(0);
		frameStart = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			frameTime = now - frameStart;
			frameStart = now;

			update();
			if (running) {
				// as in a Canvas paint, the frame's drawing starts in black
				screenGraphics.setColor(0);
				paintScreen(screenGraphics);
			}
			// a frame that ended the game shows nothing more: the display may be gone
			if (running) {
				repaint();
				serviceRepaints();
			}

			long wait = frameDelay - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (screen != null) {
			g.drawImage(screen, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * The first show starts the loop.
	 */
	public void showNotify() {
		if (loop == null) {
			running = true;
			loop = new Thread(this);
			loop.start();
		}
		onEvent(2);
	}

	public void hideNotify() {
		onEvent(1);
	}

	/**
	 * Passes the event on and ends the loop; the MIDlet's destroyApp sends 3.
	 */
	public void handleAppEvent(int event) {
		onEvent(event);
		running = false;
	}

	/**
	 * Ends the loop and the MIDlet.
	 */
	public void requestExit(int event) {
		handleAppEvent(event);
		midlet.notifyDestroyed();
	}

	/**
	 * Mode 1 gives the game the whole display; 0 leaves the device's bars.
	 */
	public void setDrawMode(int mode) {
		setFullScreenMode(mode == 1);
	}

	/**
	 * The virtual screen every frame is drawn on.
	 */
	public void setScreenSize(int width, int height) {
		screen = Image.createImage(width, height);
		screenGraphics = screen.getGraphics();
	}

	public void setFrameDelay(int millis) {
		frameDelay = millis;
	}

	/**
	 * Milliseconds between the start of the previous frame and this one.
	 */
	public long getFrameTime() {
		return frameTime;
	}

	/*==================================================
	 input
	 ==================================================*/
	protected void keyPressed(int keyCode) {
		int action;
		switch (keyCode) {
			case -6:
				action = 27;
				break;
			case -7:
				action = 29;
				break;
			case -8:
				action = 4;
				break;
			default:
				boolean numeric = (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR
						|| keyCode == KEY_POUND;
				action = numeric ? 0 : getGameAction(keyCode);
		}

		synchronized (pendingKeys) {
			if (action != 0) {
				pendingKeys[action & 0xFF] = true;
			}
			pendingAny = true;
		}
	}

	/**
	 * Takes the presses that came since the last frame; the key tests then answer for this frame.
	 */
	public void pollInput() {
		synchronized (pendingKeys) {
			System.arraycopy(pendingKeys, 0, keys, 0, keys.length);
			anyKey = pendingAny;
			clearPending();
		}
	}

	private void clearPending() {
		for (int i = 0; i < pendingKeys.length; ++i) {
			pendingKeys[i] = false;
		}
		pendingAny = false;
	}

	public boolean isKeyDown(byte action) {
		return keys[action & 0xFF];
	}

	public boolean isKeyHit(byte action) {
		return isKeyDown(action);
	}

	public boolean isKeyPressed(byte action) {
		return isKeyDown(action);
	}

	public boolean anyKeyPressed() {
		return anyKey;
	}

	/**
	 * A menu's input waits for a frame with a key press.
	 */
	public boolean canHandleInput() {
		return anyKey;
	}

	/**
	 * Counts as a press of the action in this frame.
	 */
	public void pressKey(byte action) {
		keys[action & 0xFF] = true;
		anyKey = true;
	}

	/**
	 * Forgets this frame's presses and those not yet polled.
	 */
	public void clearKeys() {
		synchronized (pendingKeys) {
			for (int i = 0; i < keys.length; ++i) {
				keys[i] = false;
			}
			anyKey = false;
			clearPending();
		}
	}

	/*==================================================
	 records: record store "save<index>" holds one record
	 ==================================================*/
	public boolean saveRecord(int index, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save" + index, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	/**
	 * Returns null when the record has never been written.
	 */
	public byte[] loadRecord(int index) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save" + index, false);
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	public void deleteRecord(int index) {
		try {
			RecordStore.deleteRecordStore("save" + index);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/*==================================================
	 resources
	 ==================================================*/

	/**
	 * The glyph tiles of a font resource, or null when the entry holds none.
	 */
	public Sprite[] loadResource(int resId) {
		return ImageLoader.loadFrames(resId);
	}

	/**
	 * Resource 3088 is stored as it is used, so the bytes stay as they are.
	 */
	public void decrypt(byte[] data) {
	}

	/*==================================================
	 statics
	 ==================================================*/
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void appendNumber(StringBuffer buffer, int number) {
		buffer.append(number);
	}

	public static void getRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
		image.getRGB(rgb, offset, scan, x, y, width, height);
	}

	public static Image createRgbImage(int[] rgb, int width, int height, boolean alpha) {
		return Image.createRGBImage(rgb, width, height, alpha);
	}

	/**
	 * Pixels are palette indices, the palette holds three bytes a colour; the pixels of index
	 * transparent (-1 for none) are left clear.
	 */
	public static Image createIndexedImage(byte[] pixels, int offset, int stride, int width, int height,
			byte[] palette, int transparent) {
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int index = pixels[offset + y * stride + x] & 0xFF;
				if (index != transparent) {
					rgb[y * width + x] = 0xFF000000 | (palette[index * 3] & 0xFF) << 16
							| (palette[index * 3 + 1] & 0xFF) << 8 | (palette[index * 3 + 2] & 0xFF);
				}
			}
		}
		return Image.createRGBImage(rgb, width, height, transparent >= 0);
	}

	/**
	 * Fills palette with the image's colours in the order they first appear and returns each
	 * pixel's index; colours past the palette's size take index 0.
	 */
	public static byte[] toIndexedPixels(Image image, int[] palette) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);

		byte[] pixels = new byte[rgb.length];
		int colours = 0;
		for (int i = 0; i < rgb.length; ++i) {
			int colour = rgb[i] & 0xFFFFFF;
			int index = 0;
			while (index < colours && palette[index] != colour) {
				++index;
			}
			if (index == colours && colours < palette.length) {
				palette[colours++] = colour;
			}
			pixels[i] = (byte) (index < palette.length ? index : 0);
		}
		return pixels;
	}

	/**
	 * The bytes are a PNG palette's data followed by 4 bytes for its CRC, which this computes over
	 * the chunk type "PLTE" and the data, as PNG does.
	 */
	public static void preparePalette(byte[] plte) {
		int end = plte.length - 4;
		int crc = updateCrc(0xFFFFFFFF, new byte[] { 'P', 'L', 'T', 'E' }, 4);
		crc = ~updateCrc(crc, plte, end);
		plte[end] = (byte) (crc >>> 24);
		plte[end + 1] = (byte) (crc >>> 16);
		plte[end + 2] = (byte) (crc >>> 8);
		plte[end + 3] = (byte) crc;
	}

	private static int updateCrc(int crc, byte[] data, int length) {
		for (int i = 0; i < length; ++i) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; ++bit) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return crc;
	}

	public static boolean hasAlpha(int[] rgb) {
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] >>> 24) != 0xFF) {
				return true;
			}
		}
		return false;
	}

	public static void writeLong(long value) {
		writeInt((int) (value >>> 32));
		writeInt((int) value);
	}

	public static void writeInt(int value) {
		writeBuffer[writePos++] = (byte) (value >>> 24);
		writeBuffer[writePos++] = (byte) (value >>> 16);
		writeBuffer[writePos++] = (byte) (value >>> 8);
		writeBuffer[writePos++] = (byte) value;
	}

	public static void writeBoolean(boolean value) {
		writeBuffer[writePos++] = (byte) (value ? 1 : 0);
	}

	public static long readLong() {
		long high = readInt();
		return (high << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public static int readInt() {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			value = (value << 8) | (readBuffer[readPos++] & 0xFF);
		}
		return value;
	}

	public static boolean readBoolean() {
		return readBuffer[readPos++] != 0;
	}
}
