/*
 * Drives a game on a fixed 240 by 320 virtual screen as one integer state machine. update()
 * advances logic and multi-frame resource loading, render() draws and advances presentation
 * states, and both switch on the shared state field, so a screen's logic can sit in either method.
 * nextState names where a loading screen (1, 4, 25, 55) or a bar transition (19 closes, 20 opens)
 * goes once it finishes. The path runs from language selection through common loading, splash and
 * title menu to the kitchen (13) or the scripted demo (42), with side screens for scores, the
 * on-screen keyboard and returning to the title. Sprites share one pool in spriteList, touch
 * regions are rebuilt through CellManager on each screen change, and save data lives in record 0.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on BaseCanvas for frame timing, key state queries, touch regions, record storage and line
 * drawing, which are called here unqualified.
 */
public class GameScreen extends BaseCanvas {
	/**
	 * Stages built by loadImageLayer or its variants; each holds its sprites plus an AnimationSet
	 * bound to them, and each is set to null when its screen unloads so it can be collected.
	 */
	Stage mainLayer;
	Stage backgroundLayer;
	Stage mapLayer;
	Stage bodyLayer;
	Stage skyLayer;
	Stage panelLayer;
	Stage shelfLayer;
	Stage floorLayer;
	GlyphFont largeFont, smallFont;

	public final int initialState = 0;

	// frames per second
	private final int maxStep = 15;

	/**
	 * Sound slot ids passed to soundPlayer.load, play and unload; soundOn and soundOff are loaded
	 * only for the intro and unloaded again in state 57.
	 */
	static short soundTap = 0;
	static int soundOn = 1;
	static int soundOff = 2;
	static short soundWin = 3;
	static short soundBell = 4;
	static short soundPour = 5;
	static short soundChop = 6;
	static short soundStir = 7;
	static short soundBoil = 8;
	static short soundFry = 9;
	static short soundSizzle = 11;
	static short soundTimer = 12;
	static short soundAlarm = 13;

	/**
	 * Resource ids of the language-dependent text tables, set in state 63 from the language dialog
	 * and read when each table loads.
	 */
	public static int langTextId = 0;
	public static int langMenuId = 0;
	public static int langHelpId = 0;
	/**
	 * Title menu labels read from text table 1; only the one under the cursor is drawn, at menuX,
	 * menuY.
	 */
	public static String[] menuItems;
	public static int menuX = 0;
	public static int menuY = 0;
	/**
	 * Three slots created in state 0: slot 2 is filled during common loading, slot 1 with the
	 * title menu and slot 0 with the kitchen; slots 0 and 1 are set to null again when those
	 * screens unload.
	 */
	public StringPool[] textTables;

	private int screenWidth;
	private int screenHeight;
	private int halfWidth;
	private int halfHeight;

	public SoundManager soundPlayer;

	public int fps = 15;
	private int frameDelay = 1000 / fps;
	private long startTime;

	/**
	 * Current screen; many branches hand off by setting state and nextState together, and a
	 * transition or loading state then moves to nextState.
	 */
	public int state = 0;
	public int nextState = 0;

	private TextInputScreen keyboard;
	private int counter = 0;
	private boolean paused = false;
	private boolean running = true;
	private final Random random = new Random();

	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Sub-step within the current state; loading states raise it by one per frame and reset it to
	 * 0 on finishing, so the next state begins at step 0.
	 */
	private int stepIndex;

	private int timer;
	private int tick;
	private int elapsed;
	private long lastTime;
	/**
	 * Running sum of frame durations in milliseconds; every timer in this class compares it with
	 * lastTime.
	 */
	public static long totalTime;
	private static int frameMillis;
	/**
	 * Scratch fields shared by several drawing routines and loops, so each user assigns them
	 * before reading them.
	 */
	private int loopIndex;
	private int x;
	private int drawY;
	private int tempWidth;
	private int tempHeight;

	private final int labelInset = 20;
	private Image splashImage;
	public final byte noValue = -1;
	private Calendar calendar;

	private Kitchen kitchen;
	private Widget stove;

	public Image backBuffer;
	public Graphics backGraphics;

	public boolean redraw;

	public short textX;
	public short textY;
	public char lastChar;
	public boolean cursorHidden;
	public int cursorIndex;
	public int inputLength;
	public boolean hasText;
	public boolean allDone;
	public boolean musicOn;
	public boolean pendingAlert;
	public byte mode;
	public boolean waiting;
	public boolean night;
	private boolean needsReset = false;

	/**
	 * Keypad codes in the same order as the rows of keyChars, so a key's index in this array
	 * selects its row of characters.
	 */
	private final int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1,
			Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
			Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
			Canvas.KEY_POUND, Canvas.KEY_STAR, };
	private final char[][] keyChars = {
			{ '0', '0' }, // 0
			{ '1', '@', ',', '.', '!', '?', '-', '_' }, // 1
			{ '2', 'A', 'B', 'C', 'a', 'b', 'c', }, // 2
			{ '3', 'D', 'E', 'F', 'd', 'e', 'f', }, // 3
			{ '4', 'G', 'H', 'I', 'g', 'h', 'i', }, // 4
			{ '5', 'J', 'K', 'L', 'j', 'k', 'l', }, // 5
			{ '6', 'M', 'N', 'O', 'm', 'n', 'o', }, // 6
			{ '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', }, // 7
			{ '8', 'T', 'U', 'V', 't', 'u', 'v', }, // 8
			{ '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', }, // 9
			{ ' ', ' ', }, // #
			{ ' ', ' ', }, // *
	};
	/**
	 * Length of each keyChars row in the same order; for example row 7 holds nine characters and
	 * row 2 seven.
	 */
	private final int[] keyCharCounts = { keyChars[0].length,
			keyChars[1].length, keyChars[2].length, keyChars[3].length,
			keyChars[4].length, keyChars[5].length, keyChars[6].length,
			keyChars[7].length, keyChars[8].length, keyChars[9].length,
			keyChars[10].length, keyChars[11].length, };

	/**
	 * Language names listed by the language dialog in state 63; the chosen index becomes language,
	 * where 0 and 1 select the two sets of text resource ids.
	 */
	static final String[] _langs = { "ENGLISH", "DEUTSCH" };
	static final int _NUM_LANGUAGES = _langs.length;
	static int language = 0;

	/**
	 * Phase of the bar transition: 0 allocates the bar heights, 1 grows them, 2 cleans up and
	 * enters nextState.
	 */
	private byte drawStage;
	private byte[] barHeights;
	private final int barCount = 8;
	/**
	 * Milliseconds between starting each successive bar of the transition.
	 */
	private int barDelay = 100;
	private int barColor;
	/**
	 * Image drawn under the opening bars of state 20 at imageX, imageY; the image and offsets are
	 * cleared when the transition ends.
	 */
	private Image gameImage;
	private short imageX;
	private short imageY;
	/**
	 * Sprite array painted over gameImage during an opening transition; set to null when it ends.
	 */
	private Widget[] extraSprites;
	private boolean loading;
	private StringBuffer messageBuffer = new StringBuffer();
	private boolean hasSavedGame;
	private boolean continueChosen;
	private boolean restartChosen;
	private int fadeX;
	private int fadeY;
	private int transitionMode;

	/**
	 * Bit flags inside layoutTable entries: flagSingle (bit 16) marks a single-choice item
	 * followed by one trailing value, flagMulti (bit 17) a multiple-choice item followed by its
	 * option count, the options and a trailing value, and flagNull (bit 18) an empty option slot;
	 * the bits below them give the string index.
	 */
	final int flagSingle = 65536;
	final int flagMulti = 131072;
	final int flagNull = 262144;

	// dialog layouts: string table, title id, item count, then the items
	int[][] layoutTable = {
			{ 2, -1, 4, 0, 3, 65537, 6, 65538, 7 },
			new int[0],
			{ 1, -1, 5, 10, 9, 11, 9, 12 },
			{ 1, -1, 6, 18, 19, 20, 9, 65552, 59, 65553, 60 },
			{ 1, 6, 3, 131079, 2, 14, 15, 2, 131080, 2, 14, 15, 12, 65549, -1 },
			new int[0],
	};

	private byte stepOffset;
	private boolean pausing;
	/**
	 * Read position in scriptData for the demo; each opcode and argument that is read advances it
	 * by one.
	 */
	private int dataIndex = 0;
	private byte opcode;
	/**
	 * True while a demo opcode is pending, either for its delay or for the kitchen timer; while
	 * set, the same opcode runs again each frame instead of a new one being read.
	 */
	private boolean waitingForInput;
	/**
	 * Set when the fetched opcode is actionNone, which makes the loop in state 42 keep reading and
	 * running opcodes within the same frame until one sets stop.
	 */
	private boolean opcodeRepeat;
	/**
	 * Sixteen caption strings, text entries 82 to 97, stepped through by actionCancel opcodes;
	 * titleIndex stays on the last one once reached.
	 */
	private String[] titleLines;
	private short titleIndex;

	/**
	 * Demo opcodes: actionNone runs the following opcodes in one frame, actionBack ends that run,
	 * actionNext waits its argument in tenths of a second, actionDown and actionUp move the menu
	 * cursor, actionSelect sets the kitchen timer from its argument and waits for it, actionCancel
	 * advances the caption and actionHelp activates the selected item. actionBack minus n also
	 * forms the touch key ids -1 to -7.
	 */
	private final byte actionNone = 0;
	private final byte actionBack = -1;
	private final byte actionNext = 1;
	private final byte actionDown = 12;
	private final byte actionUp = 13;
	private final byte actionSelect = 14;
	private final byte actionCancel = 15;
	private final byte actionHelp = 16;
	// script played by the demo, opcodes followed by their arguments
	private byte[] scriptData = { 14, 1, 14, 70, 1, 10, 15, 14, 70, 1, 10, 15, 14, 70, 1, 10, 14, 2, 15, 14, 70, 1,
			10, 12, 1, 5, 16, 1, 5, 12, 1, 5, 12, 1, 5, 14, 32, 15, 14, 70, 1, 10, 15, 14, 70, 1, 10, 15, 14, 70, 1,
			10, 15, 14, 70, 1, 10, 13, 1, 5, 16, 1, 5, 13, 1, 5, 16, 1, 5, 12, 1, 5, 12, 1, 5, 12, 1, 5, 14, 53, 15,
			14, 70, 1, 10, 12, 1, 5, 12, 1, 5, 14, 57, 15, 14, 70, 1, 10, 15, 14, 70, 1, 10, 14, 8, 15, 14, 70, 1, 10,
			15, 14, 70, 1, 10, 15, 14, 70, 1, 10, 15, 14, 70, 1, 10, 15, 1, 25 };

	/**
	 * Set when returning to the title menu so the key that closed the dialog is not also taken as
	 * a menu choice; cleared at the end of each title frame.
	 */
	private boolean skipInput;
	/**
	 * Top-level cursor position restored when a submenu's item 1 is chosen.
	 */
	private int lastMenuPos;
	/**
	 * Kitchen menu group: 0 is the top level, 1 to 3 are submenus whose item 0 cannot be selected;
	 * each group has 7 entries, so group * 7 + cursor indexes both the map animation frame and the
	 * label text from entry 5 on.
	 */
	private int menuGroup;
	private int menuCursor;
	/**
	 * Number of blink cycles drawHint plays each time redraw starts a blink.
	 */
	private int hintTotal = 2;
	private int hintsLeft = 0;
	/**
	 * Loading percentage shown by drawProgressBar; reaching 100 lets render move to nextState.
	 */
	byte progress;
	int cursorColor = -65451;
	/**
	 * Dialog contents built by handleOption and passed to Dialog.show; entry i of each array
	 * describes the same dialog row, and clearLabels drops them right after the show.
	 */
	private String headerText;
	private String[] labelTexts;
	private byte[] labelKinds;
	private String[][] optionTexts;
	private byte[] optionSelected;
	private byte[] optionDefault;
	/**
	 * Bytes of save record 0; byte 19 equal to 1 selects mode 1 during common loading.
	 */
	public byte[] savedData;
	/**
	 * Fixed pool of 15 sprite slots shared by every screen; addSprite fills the first null slot
	 * and clearSprites empties them all before a new screen adds its own.
	 */
	private int spriteSlots = 15;
	private Widget[] spriteList = new Widget[spriteSlots];
	/**
	 * zOrder range painted by paintSprites; a sprite whose zOrder lies outside -4 to 4 is not
	 * drawn.
	 */
	private final int minLayer = -4;
	private final int maxLayer = 4;
	/**
	 * Key code of the latest press, set to 0 on release.
	 */
	int lastKey;

	/**
	 * All setup happens later, in onLifecycle(0) and in state 0 of update.
	 */
	public GameScreen(MainMIDlet midlet) {
		super(midlet);
	}

	/**
	 * Message 0 sets the virtual screen size, frame delay, initial state and random seed; 1 pauses
	 * and stops sound or kitchen animation for the current screen; 2 unpauses and restarts the
	 * kitchen animation. Every message is then passed on to the superclass.
	 */
	public void onLifecycle(int msg) {
		if (msg == 0) {
			setRenderMode(1);
			// Layout below depends on these sizes; halfWidth and halfHeight are derived from them
			// once here.
			setVirtualSize(240, 320);
			setFrameDelay(62);
			screenWidth = 240;
			screenHeight = 320;
			halfWidth = screenWidth / 2;
			halfHeight = screenHeight / 2;
			state = 0;
			random.setSeed(System.currentTimeMillis());
		} else if (msg == 1) {
			paused = true;
			// Only the title menu (5) and its dialog state (21) stop sound channel 0, and only the
			// kitchen (13) stops its animations; other states just set paused, which makes update
			// and render do nothing.
			switch (state) {
			case 5:
			case 21:
				soundPlayer.stop(0);
				break;
			case 13:
				kitchen.stop();
				stove.stop();
				break;
			default:
				break;
			}
		} else if (msg == 2) {
			paused = false;
			switch (state) {
			case 13:
				kitchen.start();
				stove.start();
				break;
			default:
				break;
			}
		} else if (msg == 5) {
			switch (state) {
			default:
				break;
			}
		}
		super.onLifecycle(msg);
	}

	/**
	 * Advances one frame of logic unless paused: the frame time is added to totalTime, then the
	 * branch for the current state runs, often loading one resource per frame or switching state
	 * for render to continue.
	 */
	public void update() {
		if (!paused) {
			updateTime();
			// frameMillis holds this frame's duration for the sprite, stove and kitchen updates,
			// and totalTime collects the sum used by every timer.
			frameMillis = (int) (startTime = getFrameTime());
			totalTime += frameMillis;
			switch (state) {
			case 0:
				// Creates the sound controller and the three text table slots; render then moves
				// state 0 on to language selection.
				soundPlayer = new SoundController(this, 15);
				soundPlayer.setEnabled(true);
				textTables = new StringPool[3];
				break;
			case 1:
				// loading of the common resources
				switch (stepIndex) {
				case 0:
					progress = 10;
					stepIndex++;
					break;
				case 1:
					progress = 20;
					// A save only counts if record 0 reads; its byte 19 picks the mode, so without
					// a save mode keeps its current value.
					hasSavedGame = readSaveSlot();
					if (hasSavedGame) {
						if (savedData[19] == 1) {
							mode = 1;
						} else {
							mode = 0;
						}
					}
					stepIndex++;
					break;
				case 2:
					progress = 40;
					textTables[2] = ResourceLoader.loadTextTable(langHelpId);
					stepIndex++;
					break;
				case 3:
					progress = 80;
					largeFont = GlyphFont.createFromTiles(getResource(4098));
					stepIndex++;
					break;
				case 4:
					progress = 90;
					progress = 95;
					splashImage = ResourceLoader.getImage(4099);
					ResourceLoader.releaseTemp();
					stepIndex++;
					break;
				case 5:
					progress = 99;
					stepIndex++;
					break;
				case 6:
					// render's loading screen also copies totalTime into lastTime each frame, so
					// the splash timing in state 2 starts from the last loading frame.
					lastTime = totalTime;
					progress = 100;
					stepIndex = 0;
					break;
				default:
					break;
				}
				break;
			case 4:
				// loading of the title menu
				switch (stepIndex) {
				case 0:
					progress = 5;
					stepIndex++;
					break;
				case 1:
					progress = 10;
					stepIndex++;
					break;
				case 2:
					progress = 50;
					stepIndex++;
					break;
				case 3:
					progress = 60;
					backgroundLayer = loadImageLayer(5122, 5120);
					smallFont = GlyphFont.createFromTiles(getResource(5121));
					stepIndex++;
					break;
				case 4:
					progress = 70;
					// The back buffer is allocated here at full screen size; the kitchen, score
					// and keyboard screens draw into it and copy it to the screen.
					backBuffer = Image.createImage(screenWidth, screenHeight);
					backGraphics = backBuffer.getGraphics();
					stepIndex++;
					break;
				case 5: {
					progress = 90;
					// The tap sound is loaded only if absent, because state 4 runs again whenever
					// the player returns to the title.
					if (!soundPlayer.isLoaded(soundTap)) {
						soundPlayer.load(soundTap, 1034, 1, 1);
					}
					textTables[1] = ResourceLoader.loadTextTable(langMenuId);
					menuItems = null;
					menuItems = new String[6];
					menuItems[0] = textTables[1].get(0);
					menuItems[1] = textTables[1].get(1);
					menuItems[2] = textTables[1].get(2);
					menuItems[3] = textTables[1].get(3);
					menuItems[4] = textTables[1].get(4);
					menuItems[5] = textTables[1].get(5);
					// menuY centres the small font in the box of background sequence 3: with a top
					// of 200, height 40 and font height 12, menuY = 200 + (28 >> 1) = 214.
					AnimationPlayer player = new AnimationPlayer(backgroundLayer.getAnimations());
					player.setSequence(3);
					Bounds bounds = player.getBounds();
					menuX = screenWidth >> 1;
					menuY = bounds.top + ((bounds.height - smallFont.getHeight()) >> 1);
					ResourceLoader.releaseTemp();
					stepIndex++;
					break;
				}
				case 6: {
					tick = 0;
					addSprite(spriteList, new Widget(0, backgroundLayer, 3, 0, 0, 0));
					addSprite(spriteList, new Widget(0, backgroundLayer, 4, 0, 0, 0));
					// The third title sprite depends on the language: sequence 1 for language 1,
					// sequence 5 otherwise.
					if (language == 1) {
						addSprite(spriteList, new Widget(0, backgroundLayer, 1, 0, 0, 0));
					} else {
						addSprite(spriteList, new Widget(0, backgroundLayer, 5, 0, 0, 0));
					}
					addSprite(spriteList, new Widget(0, backgroundLayer, 0, 0, 0, -1));
					progress = 99;
					stepIndex++;
					break;
				}
				case 7:
					progress = 100;
					stepIndex = 0;
					break;
				default:
					break;
				}
				break;
			// States 6 and 7 both clear touch regions and reload the title through state 4 and 15;
			// they differ only in whether sound ends up enabled.
			case 6: {
				loading = true;
				CellManager.clearRegions((byte) 0);
				soundPlayer.setEnabled(true);
				state = 4;
				nextState = 15;
				break;
			}
			case 7: {
				loading = true;
				CellManager.clearRegions((byte) 0);
				soundPlayer.setEnabled(false);
				state = 4;
				nextState = 15;
				break;
			}
			// Shows dialog 2 built from layoutTable; state 21 then steps and renders it until it
			// closes and returns to the title menu.
			case 9: {
				stopSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				Dialog.font = largeFont;
				Dialog.colorA = 0x4477AA;
				Dialog.colorB = 0x2244;
				Dialog.colorC = 0x3366;
				// handleOption must run before Dialog.show because it fills the arrays passed in;
				// clearLabels afterwards drops only this class's references.
				handleOption(2);
				Dialog.show(2, halfWidth, halfHeight, screenWidth + 20, 0, true, 4, labelTexts, optionTexts,
						labelKinds, optionSelected, optionDefault, 16, null, headerText, true, true, false,
						largeFont, largeFont, 1);
				clearLabels();
				state = 21;
				break;
			}
			case 11: {
				stopSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				Dialog.font = largeFont;
				Dialog.colorD = 0x3366;
				Dialog.colorA = 0x4477AA;
				Dialog.colorB = 0x2244;
				Dialog.colorC = 0x3366;
				Dialog.frameColor = 0x225588;
				handleOption(4);
				// Presets both options from the current settings, with choice 0 for on and 1 for
				// off, the same encoding handleOptionChange reads back.
				optionSelected[0] = (byte) (soundPlayer.isEnabled() ? 0 : 1);
				optionSelected[1] = (byte) (musicOn ? 0 : 1);
				Dialog.show(4, halfWidth, halfHeight, screenWidth - screenWidth / 10, 0, true, 4, labelTexts,
						optionTexts, labelKinds, optionSelected, optionDefault, 6, null, headerText, true, true,
						false, largeFont, largeFont, 1);
				clearLabels();
				state = 21;
				break;
			}
			case 13:
				// kitchen
				if (needsReset) {
					kitchen.start();
					stove.start();
					needsReset = false;
				}
				allDone = false;
				// Requires pendingAlert, activity 7 in stage 3 or 4 and a roll of 1 from
				// randomRange(1, 30), which returns 1 to 30; clearing pendingAlert applies the
				// penalty once per arming.
				if (pendingAlert && kitchen.activity == 7
						&& (kitchen.activityStage == 3 || kitchen.activityStage == 4) && randomRange(1, 30) == 1) {
					// something burned
					stove.stop();
					stove.setAnimation(9, 0, 0);
					stove.start();
					kitchen.setTimer(60);
					kitchen.meter4 -= 10;
					kitchen.meter0 -= 20;
					kitchen.meter3 -= 5;
					kitchen.updateStats();
					pendingAlert = false;
					// allDone skips the stove selection below for this frame, so the animation
					// just set is not replaced at once.
					allDone = true;
					waiting = true;
				}
				// While waiting is false, an activity reaching stage 3 picks its stove animation
				// and sets waiting; activity 7 picks one of sequences 5 to 7 at random.
				if (!allDone) {
					if (!waiting) {
						if (kitchen.activity == 46 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(3, 0, 0);
							stove.start();
							waiting = true;
						}
						if (kitchen.activity == 47 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(2, 0, 0);
							stove.start();
							waiting = true;
						}
						if (kitchen.activity == 48 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(1, 0, 0);
							stove.start();
							waiting = true;
						}
						if (kitchen.activity == 45 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(4, 0, 0);
							stove.start();
							waiting = true;
						}
						if (kitchen.activity == 7 && kitchen.activityStage == 3) {
							stove.stop();
							int choice = randomRange(0, 3);
							stove.setAnimation(5 + choice, 0, 0);
							stove.start();
							waiting = true;
						}
					} else if (stove.active) {
						if (kitchen.activity == 46 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(3, 0, 0);
							stove.start();
							waiting = true;
						} else if (kitchen.activity == 47 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(2, 0, 0);
							stove.start();
							waiting = true;
						} else if (kitchen.activity == 48 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(1, 0, 0);
							stove.start();
							waiting = true;
						} else if (kitchen.activity == 45 && kitchen.activityStage == 3) {
							stove.stop();
							stove.setAnimation(4, 0, 0);
							stove.start();
							waiting = true;
						} else if (kitchen.activity == 7 && kitchen.activityStage == 3) {
							stove.stop();
							int choice = randomRange(0, 3);
							// Re-rolls until the pick differs from the sequence now showing, so
							// this branch never repeats the current one.
							while (5 + choice == stove.renderer.getSequence()) {
								choice = randomRange(0, 3);
							}
							stove.setAnimation(5 + choice, 0, 0);
							stove.start();
							waiting = true;
						} else {
							// nothing in use, turn the stove off
							stove.stop();
							stove.setAnimation(0, 0, 0);
							stove.start();
							waiting = false;
						}
					}
				}

				// check the time to see if it is day or night
				loopIndex = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				backGraphics = backBuffer.getGraphics();
				// Day is hours 6 to 17; the sky is reloaded only when the period changes, and the
				// night stage is built through a ColorTransform. Entering day with music on also
				// arms pendingAlert.
				if (night && loopIndex >= 6 && loopIndex < 18) {
					night = false;
					skyLayer = loadImageLayer(3078, 3072);
					skyLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
					if (musicOn) {
						pendingAlert = true;
					}
				} else if (!night && (loopIndex < 6 || loopIndex >= 18)) {
					night = true;
					skyLayer = loadLayerTable(3078, 3072, new ColorTransform(3, 192));
					skyLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
				}

				kitchen.update(frameMillis);
				// When the kitchen requests a save, its fresh bytes replace savedData, which
				// restoreGame later writes to record 0; redraw is cleared as well.
				if (kitchen.saveNeeded) {
					redraw = false;
					savedData = kitchen.getSaveData();
				}

				if (kitchen.activity == 21 && kitchen.activityStage == 4) {
					redraw = false;
				}

				// Menu input is read only while redraw is false; selectMenuItem sets redraw for
				// most actions, and it is cleared again by a save request, activity 21 in stage 4
				// or the return from the keyboard.
				if (!redraw) {
					// touch regions of the menu
					loopIndex = 0;
					// Primary regions -1 to -7 move the cursor to item loopIndex, and secondary
					// regions -21 to -27 select the item when it is already under the cursor;
					// menuHighlighted stops one touch from doing both. Example: touching item 3
					// gives key -4 and moves the cursor there, and a touch while it is there gives
					// -24 and selects it. Item 0 is ignored in submenus.
					while (loopIndex < 7) {
						boolean menuHighlighted = false;
						if (isKeyDown((byte) (actionBack - loopIndex))
								&& (menuGroup == 0 || menuGroup > 0 && loopIndex != 0) && menuCursor != loopIndex) {
							menuCursor = loopIndex;
							menuHighlighted = true;
						}
						if (isKeyDown((byte) (actionBack - loopIndex - 20))
								&& !menuHighlighted && (menuGroup == 0 || menuGroup > 0 && loopIndex != 0)
								&& menuCursor == loopIndex) {
							selectMenuItem();
						}
						loopIndex++;
					}

					// Keys 5, 22 and 33 move down, wrapping from 6 to 0, or to 1 in a submenu;
					// keys 2, 20 and 32 move up, wrapping below the first selectable item to 6.
					if (isKeyDown((byte) 5) || isKeyDown((byte) 22) || isKeyDown((byte) 33)) {
						menuCursor++;
						menuCursor %= 7;

						// skip identifier buttons
						if (menuGroup > 0 && menuCursor == 0) {
							menuCursor = 1;
						}
					}
					if (isKeyDown((byte) 2) || isKeyDown((byte) 20) || isKeyDown((byte) 32)) {
						menuCursor--;

						// skip identifier buttons
						if (menuGroup > 0 && menuCursor < 1) {
							menuCursor = 6;
						} else if (menuGroup == 0 && menuCursor < 0) {
							menuCursor = 6;
						}
					}
					if (isKeyDown((byte) 8) || isKeyDown((byte) 34)) {
						selectMenuItem();
					}
				}
				break;
			// Prepares the title menu: opens with bars into state 5, drawing the title sprites
			// under them, and places the cursor on item 1 when a save exists, else on item 0.
			case 15: {
				Dialog.font = largeFont;
				extraSprites = spriteList;
				gameImage = null;
				state = 20;
				nextState = 5;
				fadeX = 0;
				fadeY = 0;
				if (hasSavedGame) {
					menuCursor = 1;
					lastMenuPos = 1;
				} else {
					menuCursor = 0;
					lastMenuPos = 0;
				}
				// Three touch strips cover the lower half: with a 240 width the right one from x
				// 180 sends key 5, the left one from x 0 key 2, and the middle one from x 60, 119
				// wide, key 8.
				CellManager.addRegion(TouchRegion.createSecondary((byte) 5, screenWidth - halfWidth / 2,
						halfHeight, halfWidth / 2 - 1, halfHeight));
				CellManager.addRegion(TouchRegion.createSecondary((byte) 2, 0, halfHeight, halfWidth / 2 - 1,
						halfHeight));
				CellManager.addRegion(TouchRegion.createSecondary((byte) 8, halfWidth / 2, halfHeight,
						halfWidth - 1, halfHeight));
				break;
			}
			// Unloads the title screen, then goes to the intro (55) when neither continue nor
			// restart was chosen, otherwise straight to kitchen loading (25).
			case 16: {
				stepOffset = 0;
				backgroundLayer = null;
				clearSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				textTables[1] = null;
				progress = 0;
				if (!continueChosen && !restartChosen) {
					state = 55;
					break;
				}
				state = 25;
				break;
			}
			case 25:
				// loading of the kitchen
				switch (stepIndex) {
				case 0:
					progress = 10;
					stepIndex++;
					break;
				case 1:
					progress = 20;
					// All kitchen sounds load together; state 36 unloads every slot with
					// unload(-1) when leaving.
					soundPlayer.load(soundBell, 8192, 2, 1);
					soundPlayer.load(soundWin, 8193, 1, 1);
					soundPlayer.load(soundPour, 9218, 1, 1);
					soundPlayer.load(soundChop, 7169, 6, 1);
					soundPlayer.load(soundStir, 8194, 1, 1);
					soundPlayer.load(soundBoil, 9216, 1, 1);
					soundPlayer.load(soundFry, 9217, 1, 1);
					soundPlayer.load(soundSizzle, 7168, 5, 1);
					soundPlayer.load(soundTimer, 10241, 1, 1);
					soundPlayer.load(soundAlarm, 7170, 1, 1);
					stepIndex++;
					break;
				case 2: {
					progress = 30;
					calendar = Calendar.getInstance();
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					backGraphics = backBuffer.getGraphics();
					// restartChosen always loads the day sky; otherwise the current hour picks it,
					// day being hours 6 to 17.
					if (hour >= 6 && hour < 18 || restartChosen) {
						night = false;
						skyLayer = loadImageLayer(3078, 3072);
						skyLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
					} else {
						night = true;
						skyLayer = loadLayerTable(3078, 3072, new ColorTransform(3, 100));
						skyLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
					}
					stepIndex++;
					break;
				}
				case 3:
					progress = 50;
					mapLayer = loadImageLayer(3080, 3075);
					stepIndex++;
					break;
				case 4:
					progress = 60;
					// With a mode other than 0 and no restart, the body stage is built from
					// resource bytes after transformData; otherwise the plain layer loads.
					if (mode != 0 && !restartChosen) {
						byte[] data = ResourceLoader.loadBytes(3088);
						transformData(data);
						bodyLayer = loadLayerBytes(3079, 3074, data);
						data = null;
					} else {
						bodyLayer = loadImageLayer(3079, 3073);
					}
					stepIndex++;
					break;
				case 5:
					progress = 70;
					panelLayer = loadImageLayer(3081, 3076);
					stepIndex++;
					break;
				case 6:
					progress = 80;
					floorLayer = loadImageLayer(3082, 3077);
					textTables[0] = ResourceLoader.loadTextTable(langTextId);
					ResourceLoader.releaseTemp();
					if (restartChosen) {
						// With restartChosen the demo header box is drawn into the back buffer now
						// and registered as a key-8 touch region.
						drawDialog(backGraphics, true);
					}
					stepIndex++;
					break;
				case 7:
					progress = 90;
					// Restart and a fresh start both reset the menu and start a new game, but only
					// a fresh start stores its initial save at once; continue loads savedData and
					// clears continueChosen so it applies only once.
					kitchen = new Kitchen(bodyLayer, 1, mode, 0, 0, this);
					if (restartChosen) {
						resetMenu();
						kitchen.newGame();
					} else if (continueChosen) {
						kitchen.loadSave(savedData);
						continueChosen = false;
					} else {
						resetMenu();
						kitchen.newGame();
						savedData = kitchen.getSaveData();
					}
					stepIndex++;
					break;
				case 8:
					progress = 95;
					stove = new Widget(0, floorLayer, 0, 0, 0, 0);
					stepIndex++;
					break;
				case 9:
					progress = 99;
					stepIndex++;
					break;
				case 10:
					progress = 100;
					// backgroundFrame -3 tells render to start the stove on the first kitchen
					// frame.
					kitchen.backgroundFrame = -3;
					gameImage = backBuffer;
					state = 20;
					if (restartChosen) {
						stepIndex = 0;
						nextState = 42;
					} else {
						nextState = 13;
					}
					// Each point of map animation 0 gives a sprite index and x and y offsets; that
					// sprite's box becomes primary region -1-i and secondary region -21-i, the ids
					// the kitchen menu loop checks. States 50 and 54 rebuild the same regions.
					if (!restartChosen) {
						// touch regions for the menu buttons
						AnimationSet animations = mapLayer.getAnimations();
						// Points come as four ints each, and only the first three are read here.
						int[] points = new int[animations.getPointCount(0) * 4];
						animations.getPoints(0, 0, points);
						StageSprite[] sprites = mapLayer.getSprites();
						for (int i = 0; i < points.length / 4; i++) {
							x = sprites[points[4 * i]].posX + points[4 * i + 1];
							drawY = sprites[points[4 * i]].posY + points[4 * i + 2];
							tempWidth = sprites[points[4 * i]].getWidth(0);
							tempHeight = sprites[points[4 * i]].getHeight(0);
							CellManager.addRegion(TouchRegion.createPrimary((byte) (-1 - i), x, drawY, tempWidth,
									tempHeight));
							CellManager.addRegion(TouchRegion.createSecondary((byte) (-1 - i - 20), x, drawY,
									tempWidth, tempHeight));
						}
					}
					stepIndex = 0;
					break;
				default:
					break;
				}
				break;
			case 42:
				// demo driven by the script
				kitchen.prepareDemo();
				kitchen.updateDemo(frameMillis);
				// Keys 21, 8 or 34 jump straight to stepIndex 2, the end of the demo.
				if (isKeyDown((byte) 21) || isKeyDown((byte) 8) || isKeyDown((byte) 34)) {
					stepIndex = 2;
				}
				if (stepIndex == 0) {
					titleLines = new String[16];
					Dialog.font = largeFont;
					loopIndex = 0;
					while (loopIndex < 16) {
						titleLines[loopIndex] = textTables[0].get(82 + loopIndex);
						loopIndex++;
					}
					titleIndex = 0;
					dataIndex = 0;
					waitingForInput = false;
					stepIndex++;
					kitchen.caption = titleLines[titleIndex];
					break;
				}
				// Runs scriptData for one frame: normally one opcode is read and run, and while
				// waitingForInput is set the pending opcode runs again without a new read.
				if (stepIndex == 1) {
					boolean stop = false;

					// The demo ends once every byte has been read and nothing is pending.
					if (dataIndex > scriptData.length - 1 && !waitingForInput) {
						stepIndex++;
						break;
					}

					if (!waitingForInput) {
						opcode = scriptData[dataIndex++];
						if (opcode != actionNone) {
							opcodeRepeat = false;
						} else {
							opcodeRepeat = true;
						}
					} else {
						opcodeRepeat = false;
					}

					while (!stop) {
						if (opcodeRepeat && !waitingForInput) {
							opcode = scriptData[dataIndex++];
						}

						switch (opcode) {
						case actionBack:
							stop = true;
							break;
						case actionNone:
							stop = false;
							break;
						case actionNext:
							// wait the given number of tenths of a second
							if (!waitingForInput) {
								waitingForInput = true;
								pausing = true;
								stop = true;
								// Example: bytes 1, 10 wait 10 * 100 = 1000 ms of totalTime before
								// the next opcode is read.
								tick = scriptData[dataIndex++] * 100;
								lastTime = totalTime;
								break;
							}
							if (totalTime - lastTime >= tick) {
								tick = 0;
								lastTime = totalTime;
								waitingForInput = false;
								pausing = false;
								opcodeRepeat = false;
							}
							break;
						case actionDown:
							menuCursor++;
							menuCursor %= 7;

							// skip identifier buttons
							if (menuGroup > 0 && menuCursor == 0) {
								menuCursor = 1;
							}
							break;
						case actionUp:
							menuCursor--;

							// skip identifier buttons
							if (menuGroup > 0 && menuCursor < 1) {
								menuCursor = 6;
								break;
							}
							if (menuGroup == 0 && menuCursor < 0) {
								menuCursor = 6;
							}
							break;
						// First pass reads the timer argument and starts waiting; later passes
						// clear the wait once kitchen.timerDone is set.
						case actionSelect:
							if (waitingForInput) {
								if (kitchen.timerDone) {
									waitingForInput = false;
								}
								break;
							}
							kitchen.setTimer(scriptData[dataIndex++]);
							waitingForInput = true;
							break;
						case actionCancel:
							titleIndex++;
							if (titleIndex >= titleLines.length) {
								titleIndex = (short) (titleLines.length - 1);
							}
							kitchen.caption = titleLines[titleIndex];
							break;
						case actionHelp:
							selectMenuItem();
							break;
						default:
							break;
						}
						if (!opcodeRepeat) {
							stop = true;
						}
					}
					break;
				}
				// Reached only at stepIndex 2, since steps 0 and 1 break out above; the demo then
				// closes with bars and goes to state 36, which leaves the kitchen.
				if (stepIndex != 2 && !anyKeyPressed()) {
					break;
				}
				transitionMode = 1;
				state = 19;
				nextState = 36;
				timer = 0;
				elapsed = 0;
				tick = 0;
				stepIndex = 0;
				break;
			case 48: {
				// score screen
				kitchen.stop();
				stove.stop();
				backGraphics = backBuffer.getGraphics();
				panelLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
				// Rect data comes as five ints per rect; rect 0's x and y place the day counter.
				int[] rects = new int[panelLayer.getAnimations().getRectCount(0) * 5];
				panelLayer.getAnimations().getRects(0, 0, rects);
				int daysX = rects[0];
				int daysY = rects[1];
				// Whole days since kitchen.time, by integer division of milliseconds by 86400000;
				// a difference of 1.5 days shows "1 days".
				Dialog.drawString(Long.toString((System.currentTimeMillis() - kitchen.time) / 86400000L) + " days",
						daysX, daysY, false, backGraphics);
				// Meter 2 at 20 or more shows body sequence 70, lower shows 71, the same threshold
				// at which drawBars turns red.
				if (kitchen.meter2 >= 20) {
					addSprite(spriteList, new Widget(0, bodyLayer, 70, 0, 0, 0));
				} else {
					addSprite(spriteList, new Widget(0, bodyLayer, 71, 0, 0, 0));
				}
				CellManager.clearRegions((byte) 0);
				CellManager.addRegion(TouchRegion.createSecondary((byte) 8, 0, 0, screenWidth, screenHeight));
				// The six labels use rects 6 to 11 of panel animation 0, starting at int 30 and
				// stepping five ints, taking each rect's x and y.
				int index = 30;
				largeFont.drawString(backGraphics, textTables[0].get(106), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				index += 5;
				largeFont.drawString(backGraphics, textTables[0].get(107), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				index += 5;
				largeFont.drawString(backGraphics, textTables[0].get(108), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				index += 5;
				largeFont.drawString(backGraphics, textTables[0].get(109), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				index += 5;
				largeFont.drawString(backGraphics, textTables[0].get(110), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				index += 5;
				largeFont.drawString(backGraphics, textTables[0].get(111), rects[index], rects[index + 1],
						Graphics.LEFT | Graphics.TOP);
				extraSprites = spriteList;
				gameImage = backBuffer;
				// Opens with bars onto the score panel; state 51 then grows the stat bars.
				state = 20;
				nextState = 51;
				break;
			}
			case 52: {
				// prepare the on-screen keyboard
				backGraphics = backBuffer.getGraphics();
				skyLayer.getAnimations().draw(backGraphics, 0, 0, 0, 0);
				// The current kitchen view is painted into the back buffer so states 53 and 54 can
				// show it behind the keyboard.
				drawHint(backGraphics);
				drawMenuLabel(backGraphics);
				kitchen.paint(backGraphics);
				CellManager.clearRegions((byte) 0);
				releaseKeys();
				keyboard = new TextInputScreen(this);
				System.out.println("init onscreen keyboard");
				kitchen.stop();
				stove.stop();
				addSprite(spriteList, new Widget(0, panelLayer, 1, 0, 0, 0));
				startSprites(spriteList);
				state = 53;
				break;
			}
			case 55:
				// loading of the intro
				switch (stepIndex) {
				case 0:
					progress = 10;
					stepIndex++;
					break;
				case 1:
					progress = 10;
					stepIndex++;
					break;
				case 2:
					progress = 20;
					soundPlayer.load(soundOn, 6148, 1, 1);
					soundPlayer.load(soundOff, 6147, 1, 1);
					stepIndex++;
					break;
				case 3:
					progress = 30;
					shelfLayer = loadImageLayer(6145, 6144);
					stepIndex++;
					break;
				case 4:
					progress = 40;
					stepIndex++;
					break;
				case 5:
					progress = 60;
					stepIndex++;
					break;
				case 6:
					progress = 80;
					stepIndex++;
					break;
				case 7:
					progress = 90;
					ResourceLoader.releaseTemp();
					stepIndex++;
					break;
				case 8: {
					progress = 99;
					tick = 0;
					addSprite(spriteList, new Widget(0, shelfLayer, 0, 0, 0, 0));
					addSprite(spriteList, new Widget(0, shelfLayer, 2, 0, 0, 2));
					addSprite(spriteList, new Widget(0, shelfLayer, 10, 0, 0, 3));
					addSprite(spriteList, new Widget(0, shelfLayer, 6, 0, 0, 3));
					addSprite(spriteList, new Widget(0, shelfLayer, 1, 0, 0, 2));
					mode = 0;
					// Left and right halves of the upper seven eighths send -1 and -2, which state
					// 56 reads as choosing mode 0 and mode 1; the bottom strip is split left to
					// right into key 2 (x 0 to 89), key 8 (x 90 to 149) and key 5 (x 150 to 239).
					CellManager.addRegion(TouchRegion.createSecondary((byte) -1, 0, 0, halfWidth - 1,
							screenHeight - screenHeight / 8));
					CellManager.addRegion(TouchRegion.createSecondary((byte) -2, halfWidth, 0, halfWidth,
							screenHeight - screenHeight / 8));
					CellManager.addRegion(TouchRegion.createSecondary((byte) 8, halfWidth - screenWidth / 8,
							screenHeight - screenHeight / 8, screenWidth / 4, screenHeight / 8));
					CellManager.addRegion(TouchRegion.createSecondary((byte) 2, 0, screenHeight - screenHeight / 8,
							3 * screenWidth / 8, screenHeight / 8));
					CellManager.addRegion(TouchRegion.createSecondary((byte) 5, halfWidth + screenWidth / 8,
							screenHeight - screenHeight / 8, 3 * screenWidth / 8, screenHeight / 8));
					stepIndex++;
					break;
				}
				case 9:
					extraSprites = spriteList;
					state = 20;
					nextState = 56;
					progress = 100;
					stepIndex = 0;
					break;
				default:
					break;
				}
				break;
			// Shown when a fresh start is chosen while a save exists; state 61 then steps and
			// renders the dialog.
			case 62: {
				stopSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				Dialog.font = largeFont;
				Dialog.colorA = 0x4477AA;
				Dialog.colorB = 0x2244;
				Dialog.colorC = 0x3366;
				handleOption(3);
				Dialog.show(3, halfWidth, halfHeight, screenWidth + 20, 0, true, 4, labelTexts, optionTexts,
						labelKinds, optionSelected, optionDefault, 16, null, headerText, true, true, false,
						largeFont, largeFont, 1);
				clearLabels();
				state = 61;
				break;
			}
			case 63:
				// language selection
				if (stepIndex == 0) {
					stepIndex++;
					// Builds the language dialog once with a default font, then later frames step
					// it until done.
					Dialog.font = GlyphFont.create(5, 0xFFFFFF);
					Dialog.colorA = 0x4477AA;
					Dialog.colorB = 0x2244;
					Dialog.colorC = 0x3366;
					Dialog.frameColor = 0x3366;
					handleOption(6);
					Dialog.show(6, halfWidth, halfHeight, screenWidth + 20, 0, true, 4, labelTexts, optionTexts,
							labelKinds, optionSelected, optionDefault, 16, null, headerText, true, true, false,
							largeFont, largeFont, 1);
					clearLabels();
					break;
				}
				Dialog.step();
				// Once the dialog is done, its selected row sets language and the three text
				// resource ids, then common loading (1) starts and leads to the splash (2).
				if (Dialog.done) {
					stepIndex = 0;
					language = Dialog.selectedIndex;
					switch (language) {
					case 0:
						langTextId = 3089;
						langMenuId = 5125;
						langHelpId = 4103;
						break;
					case 1:
						langTextId = 3090;
						langMenuId = 5126;
						langHelpId = 4104;
						break;
					default:
						break;
					}
					state = 1;
					nextState = 2;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws one frame unless paused; several states also change state here, so a transition or
	 * dialog state advances only as render runs.
	 */
	public void render(Graphics graphics) {
		if (!paused) {
			switch (state) {
			case 0:
				graphics.setColor(0xFF000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// State 0 blanks the screen and hands over to language selection with stepIndex 0.
				state = 63;
				nextState = 63;
				stepIndex = 0;
				break;
			case 1:
			case 4:
			case 10:
			case 25:
			case 37:
			case 55:
				// loading screens
				lastTime = totalTime;
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawProgressBar(graphics, halfHeight, halfWidth);
				if (progress >= 100) {
					progress = 0;
					state = nextState;
				}
				break;
			case 2:
				// splash screen
				graphics.setColor(0xFF000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The splash box is the image plus 2 pixels on each side. After 1000 ms the image
				// is drawn and black lines on alternate rows shrink toward opposite sides over the
				// next second: with tempWidth 104 at 1500 ms, offset 52, so even rows cover x to x
				// + 52 and odd rows x + 52 to the end.
				x = screenWidth / 2 - splashImage.getWidth() / 2 - 2;
				drawY = screenHeight / 2 - splashImage.getHeight() / 2 - 2;
				tempWidth = splashImage.getWidth() + 4;
				tempHeight = splashImage.getHeight() + 4;
				// After 4800 ms dialog 0 is shown and the splash image is dropped; state 3 then
				// runs the dialog.
				if (totalTime - lastTime > 4800L) {
					Dialog.font = largeFont;
					Dialog.colorD = 0x3366;
					Dialog.colorA = 0x4477AA;
					Dialog.colorB = 0x2244;
					Dialog.colorC = 0x3366;
					Dialog.frameColor = 0x225588;
					handleOption(0);
					Dialog.show(0, halfWidth, halfHeight, screenWidth + 20, 0, true, 4, labelTexts, optionTexts,
							labelKinds, optionSelected, optionDefault, 16, null, headerText, true, true, false,
							largeFont, largeFont, 1);
					clearLabels();
					state = 3;
					splashImage = null;
					System.gc();
					break;
				}
				if (totalTime - lastTime > 1000L) {
					graphics.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth() / 2,
							screenHeight / 2 - splashImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0);
					int offset = (int) ((totalTime - lastTime - 1000L) * tempWidth / 1000L);
					for (int i = 0; i < tempHeight; i += 2) {
						BaseCanvas.drawLine(graphics, x, drawY + i, x + tempWidth - offset, drawY + i);
					}
					loopIndex = 1;
					while (loopIndex < tempHeight + 1) {
						BaseCanvas.drawLine(graphics, x + offset, drawY + loopIndex, x + tempWidth,
								drawY + loopIndex);
						loopIndex += 2;
					}
				}
				break;
			case 3:
				Dialog.step();
				if (Dialog.ready) {
					graphics.setColor(0xFF000000);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					Dialog.dirty = true;
				}
				if (Dialog.render(graphics)) {
					graphics.setColor(0xFF000000);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			case 5:
				// title menu
				if (stepIndex == 0) {
					startSprites(spriteList);
					stepIndex++;
					break;
				}
				if (stepIndex == 1) {
					// The tap sound plays once, on the first frame spriteList[2] reports active;
					// tick guards against repeats.
					if (spriteList[2].active && tick == 0) {
						soundPlayer.play(0, soundTap);
						tick++;
					}
					// Down skips item 1 when there is no save and wraps 5 to 0; up does the same
					// in reverse. Example: no save and cursor 0, down gives 2.
					if (isKeyHit((byte) 5) || isKeyHit((byte) 33)) {
						menuCursor++;
						if (!hasSavedGame && menuCursor == 1) {
							menuCursor++;
						}
						if (menuCursor > 5) {
							menuCursor = 0;
						}
					}
					if (isKeyHit((byte) 2) || isKeyHit((byte) 32)) {
						menuCursor--;
						if (!hasSavedGame && menuCursor == 1) {
							menuCursor--;
						}
						if (menuCursor < 0) {
							menuCursor = 5;
						}
					}
					// Items 0 to 2 go to state 8 with neither flag, continueChosen or
					// restartChosen set; 3 opens the options dialog (11), 4 dialog 2 (9), and 5
					// saves and exits (12).
					if (!skipInput && (isKeyHit((byte) 8) || isKeyHit((byte) 21) || isKeyHit((byte) 34))) {
						if (menuCursor == 0) {
							stepIndex = 0;
							continueChosen = false;
							restartChosen = false;
							state = 8;
						} else if (menuCursor == 1) {
							stepIndex = 0;
							tick = 0;
							continueChosen = true;
							restartChosen = false;
							state = 8;
						} else if (menuCursor == 2) {
							stepIndex = 0;
							tick = 0;
							continueChosen = false;
							restartChosen = true;
							state = 8;
						} else if (menuCursor == 3) {
							state = 11;
						} else if (menuCursor == 4) {
							state = 9;
						} else if (menuCursor == 5) {
							stepIndex = 0;
							tick = 0;
							state = 12;
						}
					}
					allDone = updateSprites(spriteList);
					paintSprites(spriteList, graphics);
					smallFont.drawString(graphics, menuItems[menuCursor], menuX, menuY, 1);
					skipInput = false;
				}
				break;
			// With a save and neither continue nor restart chosen, the player is asked first (62);
			// otherwise bars close into state 16.
			case 8:
				if (!continueChosen && hasSavedGame && !restartChosen) {
					state = 62;
					break;
				}
				tick = 0;
				nextState = 16;
				state = 19;
				break;
			// savedData is written to record 0 before the app exits.
			case 12: {
				restoreGame();
				exitApp(3);
				break;
			}
			// backgroundFrame drives a one-off redraw: -3 starts the stove, a frame 0 or more
			// redraws that sky frame into the back buffer and then becomes -2 if it was 4 or more,
			// else -1, and only -1 lets the stove animate.
			case 13:
			case 42:
				if (kitchen.backgroundFrame == -3) {
					stove.start();
					kitchen.backgroundFrame = -1;
				} else if (kitchen.backgroundFrame >= 0) {
					Graphics graphics1 = backBuffer.getGraphics();
					skyLayer.getAnimations().draw(graphics1, kitchen.backgroundFrame, 0, 0, 0);
					if (restartChosen) {
						drawDialog(graphics1, false);
					}
					if (kitchen.backgroundFrame >= 4) {
						kitchen.backgroundFrame = -2;
					} else {
						kitchen.backgroundFrame = -1;
					}
				}
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (kitchen.backgroundFrame == -1) {
					stove.update(frameMillis);
					stove.paint(graphics);
				}
				drawHint(graphics);
				drawMenuLabel(graphics);
				kitchen.paint(graphics);
				break;
			case 19:
			case 20:
				// bar transition, 19 closes and 20 opens
				switch (drawStage) {
				case 0:
					barHeights = new byte[8];
					drawStage++;
					tick = 0;
					break;
				case 1:
					// Bar height is screenHeight / 8 rounded up so eight bars cover the screen, 40
					// for 320. Each frame every started bar grows by an eighth of that, 5 px, and
					// one more bar starts every barDelay ms until the last one is full.
					tempHeight = screenHeight / 8 * 8 < screenHeight ? screenHeight / 8 + 1 : screenHeight / 8;
					for (int i = 0; i <= tick; i++) {
						barHeights[i] += tempHeight / 8;
						if (barHeights[i] >= tempHeight) {
							barHeights[i] = (byte) tempHeight;
						}
					}
					if (totalTime - lastTime >= barDelay) {
						lastTime = totalTime;
						if (tick < barHeights.length - 1) {
							tick++;
						}
						if (barHeights[barHeights.length - 1] >= tempHeight) {
							drawStage++;
							tick = 0;
						}
					}
					// Opening draws the target image and sprites first, then bars that shrink from
					// full height, so the new screen shows through the gaps; closing draws growing
					// bars over what is on screen.
					if (state == 20) {
						if (gameImage != null) {
							if (screenHeight > gameImage.getHeight() || screenWidth > gameImage.getWidth()) {
								graphics.setColor(-1);
								graphics.fillRect(0, 0, screenWidth, halfHeight);
								graphics.setColor(0);
								graphics.fillRect(0, halfHeight, screenWidth, halfHeight);
								graphics.setColor(0xFF000000);
								graphics.fillRect(0, 0, screenWidth, screenHeight);
							}
							graphics.drawImage(gameImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
						}
						if (extraSprites != null) {
							paintSprites(extraSprites, graphics);
						}
						if (nextState == 13 || nextState == 42) {
							drawHint(graphics);
							drawMenuLabel(graphics);
							kitchen.paint(graphics);
						}
					}
					graphics.setColor(barColor);
					loopIndex = 0;
					while (loopIndex < 8) {
						// Example with tempHeight 40 and a bar height of 10: closing draws a 10 px
						// band from y 15 in its strip, and opening draws 30 px from y 5, both
						// centred on row 20.
						if (state == 19) {
							graphics.fillRect(0, loopIndex * tempHeight + tempHeight / 2 - barHeights[loopIndex] / 2,
									screenWidth, barHeights[loopIndex]);
						} else {
							graphics.fillRect(0,
									loopIndex * tempHeight + tempHeight / 2
											- (tempHeight / 2 - barHeights[loopIndex] / 2),
									screenWidth, tempHeight - barHeights[loopIndex]);
						}
						loopIndex++;
					}
					break;
				// Closing ends on a black screen; both directions then free the bar state and
				// image and enter nextState.
				case 2:
					if (state == 19) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
					}
					extraSprites = null;
					drawStage = 0;
					tick = 0;
					barHeights = null;
					state = nextState;
					imageX = 0;
					imageY = 0;
					gameImage = null;
					System.gc();
					break;
				default:
					break;
				}
				break;
			// Steps the title dialog over the back buffer and sprites; when Dialog.render returns
			// true, re-adds the title touch strips and returns to state 5 with skipInput set.
			case 21:
				Dialog.step();
				if (Dialog.ready) {
					graphics.drawImage(backBuffer, fadeX, fadeY, Graphics.TOP | Graphics.LEFT);
					paintSprites(spriteList, graphics);
					Dialog.dirty = true;
				}
				if (Dialog.render(graphics)) {
					CellManager.addRegion(TouchRegion.createSecondary((byte) 5, screenWidth - halfWidth / 2,
							halfHeight, halfWidth / 2 - 1, halfHeight));
					CellManager.addRegion(TouchRegion.createSecondary((byte) 2, 0, halfHeight, halfWidth / 2 - 1,
							halfHeight));
					CellManager.addRegion(TouchRegion.createSecondary((byte) 8, halfWidth / 2, halfHeight,
							halfWidth - 1, halfHeight));
					loading = false;
					state = 5;
					skipInput = true;
					startSprites(spriteList);
				}
				break;
			case 36: {
				// leave the kitchen
				clearSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				bodyLayer = null;
				kitchen = null;
				skyLayer = null;
				panelLayer = null;
				floorLayer = null;
				stove = null;
				mapLayer = null;
				// restoreGame writes savedData to record 0, except after the demo, which leaves
				// the stored save untouched.
				if (!restartChosen) {
					restoreGame();
				}
				textTables[0] = null;
				soundPlayer.unload(-1);
				state = 4;
				nextState = 15;
				break;
			}
			case 39:
				state = 4;
				nextState = 15;
				break;
			// Shows full bars and waits for any key, then closes with bars into state 50.
			case 49: {
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawBars(graphics, 100);
				updateSprites(spriteList);
				paintSprites(spriteList, graphics);
				if (anyKeyPressed()) {
					state = 19;
					nextState = 50;
					stopSprites(spriteList);
				}
				break;
			}
			// Redraws the sky, rebuilds the kitchen menu regions and opens with bars back into
			// state 13; needsReset makes the kitchen and stove restart there.
			case 50: {
				// back from the score screen to the kitchen
				Graphics graphics1 = backBuffer.getGraphics();
				skyLayer.getAnimations().draw(graphics1, 0, 0, 0, 0);
				clearSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				AnimationSet animations = mapLayer.getAnimations();
				int[] points = new int[animations.getPointCount(0) * 4];
				animations.getPoints(0, 0, points);
				StageSprite[] sprites = mapLayer.getSprites();
				loopIndex = 0;
				while (loopIndex < points.length / 4) {
					x = sprites[points[4 * loopIndex]].posX + points[4 * loopIndex + 1];
					drawY = sprites[points[4 * loopIndex]].posY + points[4 * loopIndex + 2];
					tempWidth = sprites[points[4 * loopIndex]].getWidth(0);
					tempHeight = sprites[points[4 * loopIndex]].getHeight(0);
					CellManager.addRegion(TouchRegion.createPrimary((byte) (-1 - loopIndex), x, drawY, tempWidth,
							tempHeight));
					CellManager.addRegion(TouchRegion.createSecondary((byte) (-1 - loopIndex - 20), x, drawY,
							tempWidth, tempHeight));
					loopIndex++;
				}
				gameImage = backBuffer;
				state = 20;
				nextState = 13;
				needsReset = true;
				break;
			}
			// tick rises by 5 per frame, so the bars reach full length after 20 frames, then
			// sprites start and state 49 waits; the alarm sound plays on the first frame.
			case 51:
				// growing stat bars
				if (tick == 0) {
					soundPlayer.play(0, soundAlarm);
				}
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				tick += 5;
				drawBars(graphics, tick);
				paintSprites(spriteList, graphics);
				if (tick >= 100) {
					startSprites(spriteList);
					drawBars(graphics, 100);
					state = 49;
					tick = 0;
				}
				break;
			case 53:
				// text input with the on-screen keyboard
				if (stepIndex == 0) {
					allDone = updateSprites(spriteList);
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					paintSprites(spriteList, graphics);
					if (allDone) {
						stepIndex++;
						stopSprites(spriteList);
						int[] rect = new int[5];
						panelLayer.getAnimations().getRects(1, 0, rect);
						textBuffer.delete(0, textBuffer.length());
						textX = (short) rect[0];
						// Example: rect y 100 and height 30 with a 12-pixel font give textY = 115
						// - 6 = 109.
						textY = (short) (rect[1] + rect[3] / 2);
						textY -= Dialog.font.getHeight() / 2;
						textX += Dialog.textWidth(textBuffer.toString(), false);
						cursorIndex = -1;
						lastKey = 0;
						cursorHidden = false;
						inputLength = 0;
						lastTime = totalTime;
						lastChar = '\0';
						hasText = false;
					}
					break;
				}
				if (stepIndex == 1) {
					int[] rect = new int[5];
					panelLayer.getAnimations().getRects(1, 0, rect);
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					paintSprites(spriteList, graphics);
					Dialog.drawString(textBuffer.toString(), rect[0], textY, false, graphics);
					tick++;
					graphics.setColor(-1);
					// The cursor shows for 5 of every 10 frames.
					if (tick % 10 < 5 && !cursorHidden) {
						graphics.fillRect(textX, textY, 2, Dialog.font.getHeight());
					}
					keyboard.update();
					// Keyboard input has backspaces applied against textBuffer and newlines
					// removed; any newline ends entry.
					String input = applyBackspaces(keyboard.getInput());
					boolean entered = input.indexOf(10) >= 0;
					String line = wrapText(input);
					// Text is appended only while the current text width is at most rect 2's
					// width, and the cursor then moves just past the text plus one space.
					if (Dialog.textWidth(textBuffer.toString(), false) <= rect[2]) {
						addText(line);
						textX = (short) (rect[0] + Dialog.textWidth(textBuffer.toString() + ' ', false));
					}
					if (entered) {
						if (textBuffer.length() > 0) {
							hasText = true;
						} else {
							hasText = false;
						}
						stepIndex++;
						spriteList[0].setAnimation(3, 0, 0);
						startSprites(spriteList);
					}
					resetKeyStates();
					keyboard.paint(graphics);
					break;
				}
				// Step 2 plays the closing animation while the keyboard stays visible, then drops
				// the keyboard and goes to state 54.
				if (stepIndex == 2) {
					resetKeyStates();
					allDone = updateSprites(spriteList);
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					paintSprites(spriteList, graphics);
					keyboard.update();
					keyboard.paint(graphics);
					if (allDone) {
						stepIndex = 0;
						CellManager.clearRegions((byte) 0);
						keyboard = null;
						state = 54;
					}
				}
				break;
			// Rebuilds the kitchen menu regions, restarts the kitchen and stove, and runs kitchen
			// action 15 only when text was entered.
			case 54: {
				// back from the keyboard to the kitchen
				Graphics graphics1 = backBuffer.getGraphics();
				skyLayer.getAnimations().draw(graphics1, 0, 0, 0, 0);
				clearSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				AnimationSet animations = mapLayer.getAnimations();
				int[] points = new int[animations.getPointCount(0) * 4];
				animations.getPoints(0, 0, points);
				StageSprite[] sprites = mapLayer.getSprites();
				loopIndex = 0;
				while (loopIndex < points.length / 4) {
					x = sprites[points[4 * loopIndex]].posX + points[4 * loopIndex + 1];
					drawY = sprites[points[4 * loopIndex]].posY + points[4 * loopIndex + 2];
					tempWidth = sprites[points[4 * loopIndex]].getWidth(0);
					tempHeight = sprites[points[4 * loopIndex]].getHeight(0);
					CellManager.addRegion(TouchRegion.createPrimary((byte) (-1 - loopIndex), x, drawY, tempWidth,
							tempHeight));
					CellManager.addRegion(TouchRegion.createSecondary((byte) (-1 - loopIndex - 20), x, drawY,
							tempWidth, tempHeight));
					loopIndex++;
				}
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawHint(graphics);
				drawMenuLabel(graphics);
				kitchen.paint(graphics);
				redraw = false;
				state = 13;
				kitchen.start();
				stove.start();
				if (hasText) {
					kitchen.doAction(15);
				}
				break;
			}
			case 56:
				// choice of the mode in the intro
				if (stepIndex == 0) {
					progress = 0;
					stepIndex++;
					startSprites(spriteList);
					break;
				}
				if (stepIndex == 1) {
					if (isKeyHit((byte) 8) || isKeyHit((byte) 34)) {
						soundPlayer.play(0, soundOn);
						stepIndex++;
					}
					// Key 5 or -2 switches to mode 1 when mode is 0, and -2 while mode is already
					// 1 confirms; keys 2 and -1 do the mirror for mode 0, and keys 8 or 34 confirm
					// either mode.
					if (isKeyHit((byte) 5) || isKeyHit((byte) -2) || isKeyHit((byte) 33)) {
						if (mode == 0) {
							soundPlayer.play(0, soundOff);
							spriteList[1].stop();
							spriteList[1].setAnimation(5, 0, 0);
							spriteList[1].start();
							spriteList[3].stop();
							spriteList[3].setAnimation(9, 0, 0);
							spriteList[3].start();
							spriteList[2].stop();
							spriteList[2].setAnimation(11, 0, 0);
							spriteList[2].start();
							mode = 1;
						} else if (isKeyHit((byte) -2)) {
							soundPlayer.play(0, soundOn);
							stepIndex++;
						}
					}
					if (isKeyHit((byte) 2) || isKeyHit((byte) -1) || isKeyHit((byte) 32)) {
						if (mode == 1) {
							soundPlayer.play(0, soundOff);
							spriteList[1].stop();
							spriteList[1].setAnimation(4, 0, 0);
							spriteList[1].start();
							spriteList[3].stop();
							spriteList[3].setAnimation(8, 0, 0);
							spriteList[3].start();
							spriteList[2].stop();
							spriteList[2].setAnimation(10, 0, 0);
							spriteList[2].start();
							mode = 0;
						} else if (isKeyHit((byte) -1)) {
							soundPlayer.play(0, soundOn);
							stepIndex++;
						}
					}
					updateSprites(spriteList);
					paintSprites(spriteList, graphics);
					break;
				}
				// Plays the confirm animation for the chosen mode, stops sprite 2 and drops sprite
				// 3.
				if (stepIndex == 2) {
					if (mode == 0) {
						spriteList[1].stop();
						spriteList[1].setAnimation(12, 0, 0);
						spriteList[1].start();
					} else {
						spriteList[1].stop();
						spriteList[1].setAnimation(13, 0, 0);
						spriteList[1].start();
					}
					spriteList[2].stop();
					spriteList[3] = null;
					stepIndex++;
					break;
				}
				// Leaves for state 57 once spriteList[1].active is set.
				if (stepIndex == 3) {
					if (spriteList[1].active) {
						state = 57;
						stopSprites(spriteList);
						stepIndex = 0;
						tick = 0;
					}
					updateSprites(spriteList);
					paintSprites(spriteList, graphics);
				}
				break;
			// Unloads the intro and its two sounds, then closes with bars into kitchen loading
			// (25).
			case 57: {
				clearSprites(spriteList);
				CellManager.clearRegions((byte) 0);
				mainLayer = null;
				shelfLayer = null;
				soundPlayer.unload(soundOff);
				soundPlayer.unload(soundOn);
				state = 19;
				nextState = 25;
				break;
			}
			// Deletes the save and goes on with both choice flags clear, so state 16 leads to the
			// intro.
			case 59:
				tick = 0;
				deleteSave();
				nextState = 16;
				state = 19;
				break;
			// Returns to the title menu without a transition and re-adds the three touch strips
			// that state 62 cleared.
			case 60: {
				loading = false;
				state = 5;
				CellManager.addRegion(TouchRegion.createSecondary((byte) 5, screenWidth - halfWidth / 2,
						halfHeight, halfWidth / 2 - 1, halfHeight));
				CellManager.addRegion(TouchRegion.createSecondary((byte) 2, 0, halfHeight, halfWidth / 2 - 1,
						halfHeight));
				CellManager.addRegion(TouchRegion.createSecondary((byte) 8, halfWidth / 2, halfHeight,
						halfWidth - 1, halfHeight));
				startSprites(spriteList);
				break;
			}
			case 61: {
				Dialog.step();
				Dialog.render(graphics);
				break;
			}
			case 63:
				if (stepIndex > 0) {
					Dialog.render(graphics);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Removes every newline and joins the pieces: "ab\ncd\n" becomes "abcd", and null or empty
	 * input returns "".
	 */
	public String wrapText(String text) {
		String retVal = "";
		while (text != null && text.length() > 0) {
			int flag = text.indexOf('\n');
			if (flag >= 0) {
				retVal += text.substring(0, flag);
				flag++;
				if (flag < text.length()) {
					text = text.substring(flag);
					continue;
				} else {
					text = null;
				}
			} else {
				retVal += text;
				text = null;
			}
		}
		return retVal;
	}

	public void addText(String addition) {
		appendText(addition);
	}

	/**
	 * Removes each backspace (char 8) together with the character before it, rescanning until none
	 * remain. A backspace at index 0 has nothing before it, so it is counted and instead removes
	 * that many characters from the end of textBuffer. Example: "a\bb" becomes "b", and "\b\bx"
	 * with buffer "hello" returns "x" and leaves "hel".
	 */
	private String applyBackspaces(String text) {
		int removeFront = 0;
		int flag = text.indexOf(8);
		while (flag >= 0) {
			int firstPart, secondPart;
			if (flag == 0) {
				removeFront++;
			}
			if (flag > 1) {
				firstPart = flag - 1;
			} else {
				firstPart = 0;
			}
			secondPart = flag + 1;
			String newText = text.substring(0, firstPart);
			if (secondPart < text.length()) {
				newText += text.substring(secondPart);
			}
			text = newText;
			flag = text.indexOf(8);
		}
		// do the deletion for the backspaces at the start
		while (removeFront > 0) {
			int index = textBuffer.length() - removeFront;
			if (index >= 0) {
				textBuffer.delete(index, textBuffer.length());
				removeFront = 0;
			} else {
				removeFront = textBuffer.length();
			}
		}
		return text;
	}

	private void appendText(String addition) {
		// Null or empty additions leave textBuffer unchanged.
		if (addition != null && addition.length() > 0) {
			textBuffer.append(addition);
		}
	}

	/**
	 * Blinks the menu after a selection: redraw with no blink pending starts hintTotal cycles of 8
	 * frames, each showing the group frame (frame 28 for group 0) for four frames and the
	 * highlighted item for four; while redraw stays true the count is refilled each time it runs
	 * out, and otherwise the highlighted item is drawn steadily.
	 */
	private void drawHint(Graphics g) {
		if (redraw && hintsLeft == 0) {
			hintsLeft = hintTotal;
		}
		if (hintsLeft > 0) {
			// blink the menu
			tick++;
			tick %= 8;
			if (tick <= 3) {
				if (menuGroup == 0) {
					mapLayer.getAnimations().draw(g, 4 * 7, 0, 0, 0);
				} else {
					mapLayer.getAnimations().draw(g, menuGroup * 7, 0, 0, 0);
				}
			} else {
				mapLayer.getAnimations().draw(g, menuGroup * 7 + menuCursor, 0, 0, 0);
			}
			if (tick == 0) {
				hintsLeft--;
				if (hintsLeft < 0) {
					hintsLeft = 0;
				}
			}
		} else {
			mapLayer.getAnimations().draw(g, menuGroup * 7 + menuCursor, 0, 0, 0);
		}
	}

	/**
	 * Shows text entry 5 + group * 7 + cursor at the y of map rect 0, so group 2 with cursor 3
	 * shows entry 22; top-level item 4 shows entry 34 instead while activity 20 or 21 is in stage
	 * 4.
	 */
	private void drawMenuLabel(Graphics g) {
		int[] t = new int[5];
		mapLayer.getAnimations().getRects(0, 0, t);
		if (menuGroup == 0 && menuCursor == 4 && (kitchen.activity == 20 || kitchen.activity == 21)
				&& kitchen.activityStage == 4) {
			Dialog.drawText(textTables[0].get(34), screenWidth / 2, t[1], g, 1, -1);
		} else {
			Dialog.drawText(textTables[0].get(5 + (menuGroup * 7 + menuCursor)), screenWidth / 2, t[1], g, 1,
					-1);
		}
	}

	/*
	 * Check menu selection with a group and cursor
	 */
	private void selectMenuItem() {
		// Top level: items 0 to 2 open submenus 1 to 3 and remember the position, 3 opens the
		// keyboard (52), 4 sends kitchen action 14, or 16 while activity 20 or 21 runs, 5 opens
		// the score screen and 6 leaves the kitchen. In a submenu, item 1 returns to the top level
		// at lastMenuPos, items 2 to 5 send kitchen actions and set redraw, and item 6 opens the
		// score screen.
		switch (menuGroup) {
		case 0:
			if (menuCursor == 0) {
				lastMenuPos = 0;
				menuGroup = 1;
				menuCursor = 0;
			} else if (menuCursor == 1) {
				lastMenuPos = 1;
				menuGroup = 2;
				menuCursor = 0;
			} else if (menuCursor == 2) {
				lastMenuPos = 2;
				menuGroup = 3;
				menuCursor = 0;
			} else if (menuCursor == 3) {
				lastMenuPos = 3;
				state = 52;
			} else if (menuCursor == 4) {
				if (kitchen.activity != 20 && kitchen.activity != 21) {
					kitchen.doAction(14);
					redraw = true;
				} else {
					kitchen.doAction(16);
					soundPlayer.stop(0);
					redraw = true;
				}
			} else if (menuCursor == 5) {
				lastMenuPos = 5;
				state = 19;
				nextState = 48;
			} else if (menuCursor == 6) {
				// Setting hasSavedGame makes state 15 place the title cursor on item 1 after
				// leaving.
				state = 19;
				hasSavedGame = true;
				menuCursor = 1;
				nextState = 36;
			}
			break;
		case 1:
			if (menuCursor == 1) {
				menuGroup = 0;
				menuCursor = lastMenuPos;
			} else if (menuCursor == 2) {
				redraw = true;
				kitchen.doAction(11);
			} else if (menuCursor == 3) {
				redraw = true;
				kitchen.doAction(10);
			} else if (menuCursor == 4) {
				redraw = true;
				kitchen.doAction(12);
			} else if (menuCursor == 5) {
				redraw = true;
				kitchen.doAction(13);
			} else if (menuCursor == 6) {
				lastMenuPos = 5;
				state = 19;
				nextState = 48;
			}
			break;
		case 2:
			if (menuCursor == 1) {
				menuGroup = 0;
				menuCursor = lastMenuPos;
			} else if (menuCursor == 2) {
				redraw = true;
				kitchen.doAction(2);
			} else if (menuCursor == 3) {
				redraw = true;
				kitchen.doAction(3);
			} else if (menuCursor == 4) {
				redraw = true;
				kitchen.doAction(4);
			} else if (menuCursor == 5) {
				redraw = true;
				kitchen.doAction(5);
			} else if (menuCursor == 6) {
				lastMenuPos = 5;
				state = 19;
				nextState = 48;
			}
			break;
		case 3:
			if (menuCursor == 1) {
				menuGroup = 0;
				menuCursor = lastMenuPos;
			} else if (menuCursor == 2) {
				redraw = true;
				kitchen.doAction(6);
			} else if (menuCursor == 3) {
				redraw = true;
				kitchen.doAction(8);
			} else if (menuCursor == 4) {
				redraw = true;
				kitchen.doAction(7);
			} else if (menuCursor == 5) {
				redraw = true;
				kitchen.doAction(9);
			}
			if (menuCursor == 6) {
				lastMenuPos = 5;
				state = 19;
				nextState = 48;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the stat bars with shaded/gradient sections
	 *
	 * @param g
	 * @param progress
	 *            drawn length of the bars in percent
	 */
	private void drawBars(Graphics g, int progress) {
		// The five meters map to rects 1 to 5 of panel animation 0, rect 0 being the day counter,
		// with x, y, width and height as the first four of each rect's five ints; the bars are
		// inset by 1 px on each side.
		int[] value = { kitchen.meter0, kitchen.meter1, kitchen.meter2,
				kitchen.meter3, kitchen.meter4, };
		int[] rects = new int[5 * panelLayer.getAnimations().getRectCount(0)];
		panelLayer.getAnimations().getRects(0, 0, rects);

		int j, x, y, thickness, barLength, color, colorStep;
		for (int i = 0; i < 5; i++) {
			x = rects[(5 + 5 * i + 0)] + 1;
			y = rects[(5 + 5 * i + 1)] + 1;
			thickness = rects[(5 + 5 * i + 3)] - 2;
			// Example: a rect 102 long leaves 100 px inside. A meter at 80 fills 80 px, and 40 px
			// at progress 50 during the grow-in.
			barLength = (rects[(5 + 5 * i + 2)] - 2) * value[i] / 100;
			barLength = barLength * progress / 100;
			j = x;
			// Below 20 the bar is red, otherwise green. Each later segment darkens that channel by
			// colorStep.
			if (value[i] < 20) {
				color = 0xFFEE0000;
				colorStep = 0x110000;
			} else {
				color = 0xFF00DD00;
				colorStep = 0x1100;
			}

			g.setColor(color);
			// Segments take 10, 15, 15, 20 and 20 percent and the last one takes the rest, so the
			// pieces add up to barLength despite integer division. 40 px splits into 4, 6, 6, 8, 8
			// and 8.
			g.fillRect(j, y, barLength * 10 / 100, thickness);
			j += barLength * 10 / 100;
			g.setColor(color -= colorStep);
			g.fillRect(j, y, barLength * 15 / 100, thickness);
			j += barLength * 15 / 100;
			g.setColor(color -= colorStep);
			g.fillRect(j, y, barLength * 15 / 100, thickness);
			j += barLength * 15 / 100;
			g.setColor(color -= colorStep);
			g.fillRect(j, y, barLength * 20 / 100, thickness);
			j += barLength * 20 / 100;
			g.setColor(color -= colorStep);
			g.fillRect(j, y, barLength * 20 / 100, thickness);
			j += barLength * 20 / 100;
			g.setColor(color -= colorStep);
			g.fillRect(j, y, barLength - (j - x), thickness);
		}
	}

	/**
	 * Returns min to max inclusive: the unsigned shift makes nextInt non-negative before the
	 * modulo. Example: randomRange(0, 3) takes the value mod 4 and returns 0 to 3.
	 */
	private int randomRange(int min, int max) {
		int result;
		result = (max + 1 - min);
		result = ((random.nextInt()) >>> 1) % result;
		result += min;
		return result;
	}

	// draws the demo header into the back buffer, optionally as a touch region
	private void drawDialog(Graphics g, boolean withRegion) {
		// The box sits at x = width / 10, y = height / 20 with 80 percent of the width, which at
		// 240 by 320 is x 24, y 16 and width 192; it is 1.5 font heights tall, and text entry 4 is
		// centred in it.
		GlyphFont fF = Dialog.font;
		x = screenWidth / 10;
		drawY = screenHeight / 20;
		tempWidth = screenWidth - 2 * screenWidth / 10;
		tempHeight = fF.getHeight() + fF.getHeight() / 2;
		backGraphics.setColor(0xFFEEAA00);
		backGraphics.fillRect(x, drawY, tempWidth, tempHeight);

		backGraphics.setColor(-1);
		BaseCanvas.drawRect(backGraphics, x, drawY, tempWidth, tempHeight);

		Dialog.drawText(textTables[0].get(4), screenWidth / 2, drawY + tempHeight / 2 - fF.getHeight() / 2 + 1,
				backGraphics, 1, -1);

		if (withRegion) {
			CellManager.addRegion(TouchRegion.createSecondary((byte) 8, x, drawY, tempWidth, tempHeight));
		}
	}

	/**
	 * Draws the loading progress bar
	 *
	 * @param g
	 * @param gy
	 *            vertical position of the bar
	 * @param width
	 *            full width of the bar
	 */
	private void drawProgressBar(Graphics g, int gy, int width) {
		int filled;

		// Filled length is width * progress / 100; render passes halfWidth as width, so 120 at
		// progress 50 fills 60 px. An outline 4 px larger surrounds it, and the fill is vertical
		// lines on every even column up to filled.
		filled = (width * progress * 1000) / 100000;

		g.setColor(-1);
		// draw the bounds
		tempWidth = width + 4;
		tempHeight = 8;
		x = halfWidth - (width / 2) - 2;
		drawY = gy - (tempHeight / 2) - 2;
		g.setColor(-1);
		BaseCanvas.drawRect(g, x, drawY, tempWidth, tempHeight);
		// draw the bar
		tempWidth = filled;
		tempHeight = 4;
		x = halfWidth - (width / 2);
		drawY = gy - (tempHeight / 2) - 2;

		for (int i = 0; i <= filled; i++) {
			if (i % 2 == 0) {
				g.setColor(cursorColor);
				BaseCanvas.drawLine(g, x + i, drawY, x + i, drawY + tempHeight);
			}
		}
	}

	/**
	 * Drops the dialog arrays once Dialog.show has them; handleOption rebuilds them for the next
	 * dialog.
	 */
	private void clearLabels() {
		headerText = null;
		labelTexts = null;
		labelKinds = null;
		optionTexts = null;
		optionSelected = null;
		optionDefault = null;
	}

	/**
	 * Fills the dialog arrays from layoutTable row index: entry 0 names the text table, entry 1
	 * the title string or -1 for none, entry 2 the item count, and c then walks the item entries.
	 * Index 6 instead lists the language names, each a single-choice row with trailing value 0.
	 */
	private void handleOption(int index) {

		if (index == 6) {
			headerText = null;
			labelTexts = _langs;
			labelKinds = new byte[_NUM_LANGUAGES];
			optionTexts = new String[_NUM_LANGUAGES][];
			optionSelected = new byte[_NUM_LANGUAGES];
			optionDefault = new byte[_NUM_LANGUAGES];
			for (int i = 0; i < _NUM_LANGUAGES; i++) {
				labelKinds[i] = 1;
				optionDefault[i] = 0;
				optionSelected[i] = 0;
			}
			return;
		}

		labelTexts = new String[layoutTable[index][2]];
		labelKinds = new byte[layoutTable[index][2]];
		optionTexts = new String[layoutTable[index][2]][];
		optionSelected = new byte[layoutTable[index][2]];
		optionDefault = new byte[layoutTable[index][2]];

		headerText = null;
		int i = 0;
		int c = 3;
		if ((layoutTable[index][1]) >= 0) {
			headerText = textTables[layoutTable[index][0]].get(layoutTable[index][1]);
		}
		int block = 0;
		// Example, row 4: title entry 6, then 131079 (flagMulti + 7) with 2 options, entries 14
		// and 15, and trailing 2; 131080 (label 8) likewise with trailing 12; and 65549
		// (flagSingle + 13) with trailing -1. The trailing 2 and 12 equal the ids
		// handleOptionChange checks for screen 4.
		for (i = 0; i < layoutTable[index][2]; i++) {
			block = layoutTable[index][c];
			if ((block & flagMulti) != 0) {
				// multiple-choice item
				labelTexts[i] = textTables[layoutTable[index][0]].get(block & ~flagMulti);
				labelKinds[i] = 2;
				optionTexts[i] = new String[layoutTable[index][++c]];
				optionSelected[i] = 0;
				++c;
				for (int j = 0; j < optionTexts[i].length; j++) {
					// check for empty options
					if ((layoutTable[index][c + j] & flagNull) != 0) {
						optionTexts[i][j] = null;
					} else {
						optionTexts[i][j] = textTables[layoutTable[index][0]].get(layoutTable[index][c + j]);
					}
				}
				c += optionTexts[i].length;
				optionDefault[i] = (byte) layoutTable[index][c];
			} else if ((block & flagSingle) != 0) {
				// single-choice item
				labelTexts[i] = textTables[layoutTable[index][0]].get(block & ~flagSingle);
				labelKinds[i] = 1;
				optionDefault[i] = (byte) layoutTable[index][++c];
			} else {
				labelTexts[i] = textTables[layoutTable[index][0]].get(block);
			}
			// Steps c past the item's last entry so the next item starts right after it.
			++c;
		}
	}

	/**
	 * Stores the saved data in record 0
	 */
	public boolean restoreGame() {
		if (savedData != null) {
			return saveRecord(0, savedData);
		}
		return false;
	}

	/**
	 * Reads record 0 into the saved data
	 */
	public boolean readSaveSlot() {
		// savedData is replaced even when the read fails, so it is null whenever record 0 is
		// missing.
		savedData = loadRecord(0);
		if (savedData == null) {
			return false;
		}
		return true;
	}

	// deletes saved game, only maintains one save slot
	public void deleteSave() {
		deleteRecord(0);
		savedData = null;
		hasSavedGame = false;
	}

	/**
	 * Puts the kitchen menu on the first top-level item; with music on it also arms the random
	 * penalty check in state 13.
	 */
	private void resetMenu() {
		menuCursor = 0;
		menuGroup = 0;
		if (musicOn) {
			pendingAlert = true;
		}
	}

	/**
	 * Stores the sprite in the first null slot and returns its index, or -1 when every slot is
	 * taken.
	 */
	private int addSprite(Widget[] objects, Widget sprite) {
		int i = 0;
		do {
			if (objects[i] == null) {
				// add new sprite element to array
				objects[i] = sprite;
				return i;
			}
			i++;
		} while (i < objects.length);
		return -1;
	}

	/**
	 * Set all sprites in the array to null so they will be collected by the jvm
	 *
	 * @param objects
	 *            array to clear and null
	 */
	private void clearSprites(Widget[] objects) {
		for (int i = 0; i < objects.length; i++) {
			objects[i] = null;
		}
		System.gc();
	}

	/**
	 * Loops each "valid" sprite in the array calling paint on it.
	 *
	 * @param objects
	 *            some set of sprites to paint in the order of their zOrder.
	 */
	private void paintSprites(Widget[] objects, Graphics g) {
		// Paints in nine passes from zOrder -4 to 4, keeping array order within a layer, so a
		// higher zOrder ends up on top.
		for (int j = minLayer; j <= maxLayer; j++) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null) {
					continue;
				}
				if (objects[i].zOrder == j) {
					objects[i].paint(g);
				}
			}
		}
	}

	/**
	 * Loops each valid sprite in the array calling the update method.
	 *
	 * @param objects
	 *            sprite array to be updated
	 * @return true if all the animations are complete
	 */
	private boolean updateSprites(Widget[] objects) {
		// Updates each sprite by frameMillis and returns true only if every non-null sprite
		// reports active afterwards; an array of only nulls returns true.
		boolean ret = true;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				continue;
			}
			objects[i].update(frameMillis);

			if (!objects[i].active) {
				ret = false;
			}
		}
		return ret;
	}

	private void startSprites(Widget[] objects) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				continue;
			}
			objects[i].start();
		}
	}

	private void stopSprites(Widget[] objects) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				continue;
			}
			objects[i].stop();
		}
	}

	/**
	 * Generic method to load an image stage at runtime.
	 */
	public Stage loadImageLayer(int imgId, int tblId) {
		// Binds the animation set from tblId to the sprites of the stage from imgId so the stage's
		// getAnimations can draw them; the two variants below differ only in passing extra bytes
		// or an ImageFilter to the stage loader.
		Stage stage = ResourceLoader.loadStage(imgId);
		AnimationSet atbl = ResourceLoader.loadAnimation(tblId);
		atbl.setSprites(stage.getSprites());
		stage.setAnimations(atbl);
		return stage;
	}

	public Stage loadLayerBytes(int imgId, int tblId, byte startDrawCount[]) {
		Stage stage = ResourceLoader.loadStage(imgId, startDrawCount);
		AnimationSet atbl = ResourceLoader.loadAnimation(tblId);
		atbl.setSprites(stage.getSprites());
		stage.setAnimations(atbl);
		return stage;
	}

	public Stage loadLayerTable(int imgId, int tblId, ImageFilter t) {
		Stage stage = ResourceLoader.loadStage(imgId, t);
		AnimationSet atbl = ResourceLoader.loadAnimation(tblId);
		atbl.setSprites(stage.getSprites());
		stage.setAnimations(atbl);
		return stage;
	}

	/*
	 * Applies a changed option of the options dialog
	 */
	public void handleOptionChange(int id, int selection) {
		// Only dialog screen 4 is handled: id 2 switches sound and id 12 music, with choice 0 for
		// on and 1 for off after bit 0x80 is masked off; any other choice leaves the setting
		// unchanged.
		switch (Dialog.screenType) {
		case 4:
			switch (id) {
			case 2: {
				int choice = selection & ~0x80;
				if (choice == 0) {
					soundPlayer.setEnabled(true);
					break;
				}
				if (choice == 1) {
					soundPlayer.setEnabled(false);
				}
				break;
			}
			case 12: {
				int choice = selection & ~0x80;
				if (choice == 0) {
					musicOn = true;
					break;
				}
				if (choice == 1) {
					musicOn = false;
				}
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// Records the raw key code after the superclass has handled the press.
		lastKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		lastKey = 0;
	}

}
