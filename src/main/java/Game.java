/*
 * Runs a single-screen virtual-pet game as a state machine split across two methods. update()
 * loads resources in numbered sub-steps and runs game logic; paintScreen() draws the current state
 * and also moves loading screens, bar transitions and menus forward. Both switch on the shared
 * state field. nextState holds where a loading screen (states 1, 4, 25, 55) or a bar transition
 * (19 closes, 20 opens) goes once progress reaches 100 or the bars finish. The in-game view is a
 * back-buffer image with a cursor strip, a label and the VirtualPet world on top. Save bytes go
 * from record 0 into saveData, into the world on continue, and back out through serialize and
 * writeSave.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameCanvas and passes onEvent, keyPressed and keyReleased on to super, so the base class
 * still sees every lifecycle event and key.
 */
public class Game extends GameCanvas {

	/**
	 * Each layer pairs a sprite resource with an anchor entry through createLayer or one of its
	 * variants. Most are set to null when their scene ends so their memory can be reclaimed.
	 */
	Screen	headerLayer, backgroundLayer, cursorLayer, gameLayer, skyLayer, hudLayer, menuLayer, groundLayer;

	/**
	 * font is loaded in loader state 1. smallFont is loaded in loader state 4 and is used only to
	 * draw the selected main-menu item's name.
	 */
	GlyphFont	font, smallFont;

	public final int	initialMode = 0;

	/* TIMING */
	private final int	maxFrameRate	= 15;

	public int			frameRate		= 15;

	/**
	 * Worked out once when the field is initialised, with integer division: 1000 / 15 gives 66.
	 */
	private int			frameDelay		= 1000 / frameRate;

	/**
	 * Holds the last value returned by getFrameTime; the same value is copied into frameTime.
	 */
	private long		lastFrameTime;

	/* STATE */
	public int		state					= 0;

	/**
	 * Target state entered when a loading screen reaches progress 100 or a bar transition
	 * finishes.
	 */
	public int		nextState				= 0;

	private int		prevState				= state;

	/**
	 * Set by event 1 and cleared by event 2. While it is set, update and paintScreen both return
	 * at once, so no state advances.
	 */
	private boolean	paused					= false;

	private boolean	running					= true;

	private final Random random				= new Random();

	/**
	 * Collects the characters typed on the name-entry screen in state 53; it is emptied each time
	 * that screen opens.
	 */
	private StringBuffer nameBuffer			= new StringBuffer();

	/* MEMBER DATA */

	// string table resource ids
	public static int	titleTextId		= 0;

	public static int	menuTextId		= 0;

	public static int	hintTextId		= 0;

	/**
	 * Six main-menu names read from string table slot 1 in loader state 4. In state 5 the entry at
	 * cursorIndex is drawn, so the cursor must stay within 0..5.
	 */
	public static String[] menuItems;

	public static int	menuX				= 0;

	public static int	menuY				= 0;

	/**
	 * Three slots. Slot 0 holds in-game strings (loaded in state 25, dropped in state 36), slot 1
	 * holds main-menu strings (loaded in state 4, dropped in state 16), and slot 2 holds the
	 * strings named by hintTextId (loaded in state 1).
	 */
	public StringPool[]	stringTables;

	private int screenWidth, screenHeight;

	private int centerX, centerY;

	public EventSink soundBank;

	/**
	 * Position inside a multi-step state. Every loader and multi-frame screen resets it to 0 when
	 * it hands over, so the next state starts at its first step.
	 */
	private int subStep;

	private int animOffset;

	/**
	 * Shared by many states with different meanings: the band counter of a transition, the blink
	 * phase of the cursor, milliseconds for a script wait, percent for the stat-bar fill, and a
	 * one-shot guard for the menu sound. Each state sets it to 0 before relying on it.
	 */
	private int timer;

	private int savedCounter;

	/**
	 * totalTime value at the start of the current timed interval. Loading screens refresh it every
	 * frame, so the splash timing in state 2 counts from the moment loading ends.
	 */
	private long lastTimerMark;

	/**
	 * Running sum of every frameTime. All waits in this class compare it against lastTimerMark.
	 */
	public static long totalTime;

	private static int frameTime;

	/**
	 * General scratch value: used as a loop counter in several places and as the hour of day in
	 * state 13.
	 */
	private int scratchIndex;

	/**
	 * One rectangle reused by the splash reveal, the transition band height and drawProgress. Each
	 * user rewrites it before drawing.
	 */
	private int barLeft, barTop, barWidth, barHeight;

	private final int anchorTop = 20;

	private Image	splashImage;

	public final byte NO_VALUE		= -1;

	/**
	 * Gameplay
	 */
	private Calendar calendar;

	/**
	 * Created in loader state 25 and set to null in teardown state 36. Every in-game state relies
	 * on it being non-null.
	 */
	private VirtualPet gameWorld;

	/**
	 * Animation drawn over the back buffer in states 13 and 42. State 13 swaps its animation to
	 * match the world's stage and step.
	 */
	private TextScroller groundSprite;

	/**
	 * Created at screen size in loader state 4. It holds the sky and any overlays, which are
	 * repainted only when they change and then copied to the screen each frame.
	 */
	public Image		backBuffer;

	public Graphics		backGraphics;


	/**
	 * True while a world action started from the cursor menu is running. Cursor keys are ignored
	 * and the cursor blinks until the world reports stateDone, or reaches stage 21 at step 4.
	 */
	public boolean animating;

	/**
	 * Caret position on the name-entry screen; textY centres the font height on the entry cell.
	 */
	public short textX, textY;

	/**
	 * Multi-tap state. currentChar is the character shown but not yet committed, charPending says
	 * one is waiting, pendingKey is the raw key that produced it, and charIndex is its column in
	 * keyChars.
	 */
	public char currentChar;

	public boolean charPending;

	public int pendingKey;

	public int charIndex;

	/**
	 * Set when name entry is left with action 27; state 54 then asks the world to change state.
	 */
	public boolean confirmed;

	public boolean allDone;

	/**
	 * Set through the options dialog. When it is true, pendingEvent is armed on a new game and
	 * whenever day breaks in state 13.
	 */
	public boolean eventsEnabled;

	/**
	 * Arms the one-in-thirty random event checked every frame in state 13. It is cleared once the
	 * event fires.
	 */
	public boolean pendingEvent;

	/**
	 * Either 0 or 1. It is restored from saveData[19], chosen in state 56, and decides which
	 * sprite source loader state 25 uses for gameLayer.
	 */
	public byte modeIndex;

	/**
	 * True while groundSprite shows a stage-specific animation. False means the idle animation 0
	 * is playing.
	 */
	public boolean stateChanged;

	/**
	 * Records which sky variant is loaded, so the layer is rebuilt only when the hour crosses 6 or
	 * 18.
	 */
	public boolean isNight;

	/**
	 * Set by state 50 so that the next frame of state 13 resumes the world and groundSprite once,
	 * then clears itself.
	 */
	private boolean needsReset = false;

	// key codes of 0-9, # and *
	private final int keyCodes[] = {
		48,
		49,
		50,
		51,
		52,
		53,
		54,
		55,
		56,
		57,
		35,
		42
	};

	/**
	 * Row n lists the characters for keyCodes[n]. Column 0 repeats the key's own symbol and is
	 * skipped when cycling, so multi-tap starts at column 1. Example: pressing key 50 ('2') three
	 * times gives A, then B, then C.
	 */
	private final char keyChars[][] = {
		{'0','0'},
		{'1','@',',','.','!','?','-','_'},
		{'2','A','B','C','a','b','c'},
		{'3','D','E','F','d','e','f'},
		{'4','G','H','I','g','h','i'},
		{'5','J','K','L','j','k','l'},
		{'6','M','N','O','m','n','o',},
		{'7','P','Q','R','S','p','q','r','s',},
		{'8','T','U','V','t','u','v'},
		{'9','W','X','Y','Z','w','x','y','z',},
		{' ',' '},
		{' ',' '}
	};

	/**
	 * Cached row lengths used as the modulus when cycling a key's characters.
	 */
	private final int keyCharCounts[] = {
		keyChars[0].length,
		keyChars[1].length,
		keyChars[2].length,
		keyChars[3].length,
		keyChars[4].length,
		keyChars[5].length,
		keyChars[6].length,
		keyChars[7].length,
		keyChars[8].length,
		keyChars[9].length,
		keyChars[10].length,
		keyChars[11].length
	};

	/**
	 * Labels of the first-run language dialog. The chosen index is stored in language.
	 */
	static final String[] languageNames = { "ENGLISH", "DEUTSCH" };

	static final int		languageCount	= languageNames.length;

	/**
	 * 0 or 1. Picks the string table ids in state 63 and one of two sprite animations in loader
	 * state 4.
	 */
	static int				language		= 0;

	/**
	 * Slot numbers passed to soundBank load, play and unload; they are not resource ids.
	 */
	static short soundMenuSelect = 0;

	static int soundMenuOpen = 1, soundMenuClose = 2;

	static short soundStep = 3, soundJump = 4, soundHit = 5, soundWalk = 6, soundCoin = 7,
			soundAlert = 8, soundDone = 9, soundBell = 11, soundFanfare = 12, soundOver = 13;

	/**
	 * The slots VirtualPet plays on channel 0 when its animation reaches an alert segment.
	 */
	static final short ALERT_STUDY = soundBell, ALERT_CARE = soundCoin, ALERT_WALK = soundWalk,
			ALERT_NAP = soundStep, ALERT_ACTIVITY = soundDone, ALERT_BONUS = soundFanfare,
			ALERT_GAME = soundJump, ALERT_TRAIN = soundHit, ALERT_IDLE = soundStep, ALERT_REFUSE = soundAlert;

	/**
	 * Transition phase: 0 allocates band heights, 1 animates the bands, 2 finishes and enters
	 * nextState.
	 */
	private byte stepPhase;

	/**
	 * Current height of each of the stepCount horizontal bands during a transition. Each running
	 * band grows by barHeight / stepCount per frame.
	 */
	private byte[] stepHeights;

	private final int stepCount = 8;

	/**
	 * Milliseconds of totalTime between starting one band and the next. barColor is left at 0, so
	 * the bands are drawn in black.
	 */
	private int stepDelay = 100, barColor;

	/**
	 * Image drawn under the bands while a transition opens (state 20). When it is null, only
	 * activeSprites and game overlays are drawn.
	 */
	private Image transitionImage;

	private short imageX, imageY;

	/**
	 * Sprites painted under the bands while a transition opens; phase 2 clears it.
	 */
	private TextScroller[] activeSprites;

	private boolean pendingLoad;

	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Set by readSave, cleared by deleteSave, and forced true when leaving a running game from the
	 * cursor menu.
	 */
	private boolean hasSave;

	/**
	 * Main-menu choice flags. State 16 goes to the game loader when either is set and to the
	 * mode-select loader otherwise. Loader state 25 uses them to choose between a fresh world and
	 * loading saveData.
	 */
	private boolean continueRequested;

	private boolean newGameRequested;

	/**
	 * Offset of the back buffer when it is redrawn behind a dialog in state 21.
	 */
	private int fadeX;

	private int fadeY;

	private int pendingMode;

	/**
	 * Marker bits in sceneTable entries. They sit above every string index used, so masking the
	 * bit off gives the string index back.
	 */
	final int choiceFlag = 0x10000, listFlag = 0x20000, emptyFlag = 0x40000;

	// per scene: string table, title string (-1 for none), item count, then the items;
	// choiceFlag marks a choice item followed by its value, listFlag a list item followed by
	// its option count, the options and its value; an option with emptyFlag stays empty
	int[][] sceneTable = {
		{ 2, -1, 4, 0, 3, choiceFlag | 1, 6, choiceFlag | 2, 7 },
		{},
		{ 1, -1, 5, 10, 9, 11, 9, 12 },
		{ 1, -1, 6, 18, 19, 20, 9, choiceFlag | 16, 59, choiceFlag | 17, 60 },
		{ 1, 6, 3, listFlag | 7, 2, 14, 15, 2, listFlag | 8, 2, 14, 15, 12, choiceFlag | 13, -1 },
		{}
	};

	private byte scriptPhase;

	private boolean scriptWaiting;

	/**
	 * Read position in script. It moves past each opcode and then past each argument byte that
	 * opcode reads.
	 */
	private int scriptPos = 0;

	private byte scriptOp;

	/**
	 * True while an OP_WAIT timer or an OP_SELECT stage is still running. The interpreter then
	 * evaluates the same opcode again next frame instead of reading a new one.
	 */
	private boolean scriptBusy;

	/**
	 * True only when an OP_NOP is read. It keeps the interpreter loop reading further opcodes
	 * within the same frame.
	 */
	private boolean scriptLoop;

	/**
	 * Sixteen captions read from string indices 82 to 97 of slot 0. OP_NEXT steps through them and
	 * shows each one as gameWorld.message.
	 */
	private String[] ticker;

	private short tickerIndex;

	/**
	 * OP_WAIT takes one argument in tenths of a second and OP_SELECT takes a stage number; the
	 * other opcodes take none. OP_END never occurs in script, so playback ends when scriptPos runs
	 * past the array.
	 */
	private final byte OP_NOP			= 0, OP_END = -1, OP_WAIT = 1, OP_RIGHT = 12, OP_LEFT = 13,
			OP_SELECT			= 14, OP_NEXT = 15, OP_ACTION = 16;

	// demo script: opcodes followed by their arguments
	private byte[] script = {
		OP_SELECT, 1,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10,
		OP_SELECT, 2, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10,
		OP_RIGHT, OP_WAIT, 5,
		OP_ACTION, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_SELECT, 32, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10,
		OP_LEFT, OP_WAIT, 5,
		OP_ACTION, OP_WAIT, 5,
		OP_LEFT, OP_WAIT, 5,
		OP_ACTION, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_SELECT, 53, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10,
		OP_RIGHT, OP_WAIT, 5,
		OP_RIGHT, OP_WAIT, 5,
		OP_SELECT, 57, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10,
		OP_SELECT, 8, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_SELECT, 70, OP_WAIT, 10, OP_NEXT,
		OP_WAIT, 25
	};

	/**
	 * Set when a dialog hands control back to the main menu. The confirm press that closed the
	 * dialog is then not taken as a menu selection in that first frame.
	 */
	private boolean skipInput;

	/**
	 * Top-page index restored when a submenu's back item is chosen. Choosing stats sets it to 5.
	 */
	private int lastMenuIndex;

	/**
	 * 0 is the top cursor menu and 1 to 3 are submenus. Each page owns seven cursor frames
	 * starting at cursorPage * 7. On pages above 0, index 0 is skipped by the cursor keys.
	 */
	private int cursorPage;

	private int cursorIndex;

	/**
	 * While animating, blinkCount is refilled to blinkFrames, and it drops by one each time the
	 * 8-frame blink cycle wraps. Blinking therefore lasts as long as animating and ends one or two
	 * cycles after it clears.
	 */
	private int blinkFrames = 2, blinkCount = 0;

	/**
	 * 0 to 100, drawn by drawProgress. When a loading screen sees 100, paintScreen resets it to 0
	 * and enters nextState.
	 */
	byte progress;

	int progressColor = 0xFFFF0055;

	/**
	 * The dialog fields are filled by buildDialog, handed to MenuScreen.setup, and then dropped by
	 * clearDialog.
	 */
	private String dialogTitle;

	private String[] dialogLabels;

	private byte[] dialogKinds;

	private String[][] dialogOptions;

	private byte[] dialogValues;

	private byte[] dialogLimits;

	/**
	 * Serialized world bytes. They come from record 0 at start-up or from gameWorld.serialize, and
	 * writeSave stores them back into record 0.
	 */
	public byte[] saveData;

	private int spriteCount = 15;

	/**
	 * Fixed pool of 15 slots. addSprite fills the first empty slot and clearSprites empties them
	 * all.
	 */
	private TextScroller[] sprites = new TextScroller[spriteCount];

	/**
	 * paintSprites draws sprites whose mode lies from -4 to 4, lowest first. A sprite with any
	 * other mode is never drawn.
	 */
	private final int minSpriteLayer = -4, maxSpriteLayer = 4;

	/**
	 * Raw key code of the last press. It is cleared on release, and by the name-entry screen once
	 * the press has been used, so one press is handled only once.
	 */
	int lastKey;

	public Game(MainMIDlet midlet) {
		super(midlet);
	}


	/*==================================================
	 event
	 ==================================================*/
	public void onEvent(int event) {
		// Event 0 fixes a 176x208 screen, stores its centre and seeds the random generator from
		// the clock. State 0 then lets the next update create the sound bank.
		if (event == 0) {
			setDrawMode(1);
			setScreenSize(176, 208);
			setFrameDelay(62);

			screenWidth = 176;
			screenHeight = 208;
			centerX = screenWidth / 2;
			centerY = screenHeight / 2;

			state = 0;

			// initialize random number generator
			random.setSeed(System.currentTimeMillis());
		} else if (event == 1) {
			// Event 1 pauses. It stops sound channel 0 in the menu states 5 and 21, and pauses the
			// world and its animation during play.
			paused = true;

			switch (state) {
				case 5:
				case 21:
					soundBank.stopChannel(0);
					break;

				case 13:
					gameWorld.pause();
					groundSprite.finish();
					break;
			}
		} else if (event == 2) {
			// Event 2 restarts only the in-game world and animation. Menu sound stopped on pause
			// is not restarted here.
			paused = false;

			switch (state) {
				case 13:
					gameWorld.resume();
					groundSprite.start();
					break;
			}
		}

		super.onEvent(event);
	}


	/**
	 * Handles callbacks from the options dialog (menu id 4): item id 2 switches sound and item id
	 * 12 switches eventsEnabled. Bit 7 of data is masked off first; 0 then means on and 1 means
	 * off, matching how state 11 fills dialogValues.
	 */
	public void onCommand(int id, int data) {
		switch (MenuScreen.menuId) {
			case 4:
				switch (id) {
					case 2:
						switch (data & ~0x80) {
							case 0:
								soundBank.setEnabled(true);
								break;

							case 1:
								soundBank.setEnabled(false);
						}
						break;

					case 12:
						switch (data & ~0x80) {
							case 0:
								eventsEnabled = true;
								break;

							case 1:
								eventsEnabled = false;
						}
						break;
				}
				break;
		}
	}

	/*==================================================
	update
	==================================================*/
	public void update() {
		if (paused) {
			return;
		}

		// Input is polled before timing so every key test later in this frame sees the same key
		// state.
		pollInput();

		// frameTime takes the value from getFrameTime and totalTime accumulates it. Every timed
		// wait in this class measures against totalTime.
		frameTime = (int) (lastFrameTime = getFrameTime());
		totalTime += frameTime;

		switch (state) {

			case 0:
				// Creates the sound bank and the three string table slots. State 0 in paintScreen
				// then moves on to the language dialog.
				soundBank = new MidiPlayer(this, 15);
				soundBank.setEnabled(true); // start with sound enabled

				stringTables = new StringPool[3];
				break;


			case 1:
				// Start-up loader. Each frame runs one sub-step and raises progress. When step 6
				// sets 100, the loading screen in paintScreen switches to nextState.
				switch (subStep) {
					case 0:
						progress = 10;
						++subStep;
						break;

					case 1:
						progress = 20;
						hasSave = readSave();
						if (hasSave) {
							// The mode byte at offset 19 of the save: 1 restores mode 1 and any
							// other value gives mode 0.
							if (saveData[19] == 1) {
								modeIndex = 1;
							} else {
								modeIndex = 0;
							}
						}
						++subStep;
						break;

					case 2:
						progress = 40;
						stringTables[2] = ImageLoader.openStringPool(hintTextId);
						++subStep;
						break;

					case 3:
						progress = 80;
						font = GlyphFont.createFromTiles(loadResource(4098));
						++subStep;
						break;

					case 4:
						progress = 90;

						progress = 95;
						splashImage = ImageLoader.getImage(4099);

						// cleanup
						ImageLoader.resetStore();
						++subStep;
						break;

					case 5:
						progress = 99;
						++subStep;
						break;

					case 6:
						lastTimerMark = totalTime;
						progress = 100;
						subStep = 0;
						break;
				}
				break;


			case 4:
				switch (subStep) {
					case 0:
						progress = 5;
						++subStep;
						break;

					case 1:
						progress = 10;
						++subStep;
						break;

					case 2:
						progress = 50;
						++subStep;
						break;

					case 3:
						progress = 60;
						backgroundLayer = createLayer(5122, 5120);
						smallFont = GlyphFont.createFromTiles(loadResource(5121));
						++subStep;
						break;

					case 4:
						progress = 70;
						// A new screen-sized image is made every time this loader runs, including
						// each return from a game through state 36.
						backBuffer = Image.createImage(screenWidth, screenHeight);
						backGraphics = backBuffer.getGraphics();

						++subStep;
						break;

					case 5: {
						progress = 90;

						// The menu-select sound is loaded only once, however often the menu loader
						// runs again.
						if (!soundBank.isLoaded(soundMenuSelect)) {
							soundBank.load(soundMenuSelect, 1024, 1, 1);
						}

						// load menu strings
						stringTables[1] = ImageLoader.openStringPool(menuTextId);
						menuItems = null;
						menuItems = new String[6];

						menuItems [0] = stringTables [1] .getString (0 );
						menuItems [1] = stringTables [1] .getString (1 );
						menuItems [2] = stringTables [1] .getString (2 );
						menuItems [3] = stringTables [1] .getString (3 );
						menuItems [4] = stringTables [1] .getString (4 );
						menuItems [5] = stringTables [1] .getString (5 );

						// load menu anchor
						TextLayout textLayout = new TextLayout(backgroundLayer.getData());
						textLayout.setGlyph(3);
						GlyphImage glyph = textLayout.getImage();

						// menuY places smallFont text vertically centred in the span of glyph 3.
						// Shift binds looser than subtraction, so this is top + (height -
						// fontHeight) / 2. Example: top 160, height 20 and font height 10 give
						// 165.
						menuX = screenWidth >> 1;
						menuY = glyph.top + (glyph.height - smallFont.getHeight() >> 1);

						// cleanup
						ImageLoader.resetStore();

						++subStep;
						break;
					}

					case 6:
						timer = 0;
						// Builds the menu backdrop sprites. The animation for the third sprite
						// depends on the language chosen, and the last sprite is given -1 instead
						// of 0 in its final argument.
						addSprite(sprites, new TextScroller(0, backgroundLayer, 3, 0, 0, 0));
						addSprite(sprites, new TextScroller(0, backgroundLayer, 4, 0, 0, 0));

						if (language == 1) {
							addSprite(sprites, new TextScroller(0, backgroundLayer, 1, 0, 0, 0));
						} else {
							addSprite(sprites, new TextScroller(0, backgroundLayer, 6, 0, 0, 0));
						}

						addSprite(sprites, new TextScroller(0, backgroundLayer, 0, 0, 0, -1));

						progress = 99;
						++subStep;
						break;

					case 7:
						progress = 100;
						subStep = 0;
						break;
				}

				break;


			// States 6 and 7 differ only in starting with sound on or off. Both run the menu
			// loader and then enter the menu through state 15.
			case 6:
				pendingLoad = true;
				soundBank.setEnabled(true); // start with sound enabled
				state = 4;
				nextState = 15;
				break;


			case 7:
				pendingLoad = true;
				soundBank.setEnabled(false); // start with sound disabled
				state = 4;
				nextState = 15;
				break;


			// Opens a dialog built from sceneTable row 2, five plain text lines from string slot
			// 1, over the paused menu. State 21 then runs it.
			case 9:
				stopSprites(sprites);

				MenuScreen.font = font;

				MenuScreen.backgroundColor = 0x004477aa;
				MenuScreen.borderColor = 0x00002244;
				MenuScreen.innerBorderColor = 0x00003366;

				buildDialog(2);
				MenuScreen.setup(2, centerX, centerY, screenWidth + 20, 0, true, 4,
						dialogLabels, dialogOptions, dialogKinds, dialogValues, dialogLimits, 16, null, dialogTitle, true, true, false,
						font, font, 1);

				clearDialog();

				state = 21;
				break;


			// Opens the options dialog from sceneTable row 4, then fills in the current sound and
			// option settings before setup copies them in.
			case 11:
				stopSprites(sprites);

				MenuScreen.font = font;

				MenuScreen.selectionBarColor = 0x00003366;
				MenuScreen.backgroundColor = 0x004477aa;
				MenuScreen.borderColor = 0x00002244;
				MenuScreen.innerBorderColor = 0x00003366;
				MenuScreen.highlightColor = 0x00225588;

				buildDialog(4);

				// 0 marks enabled and 1 disabled, the same encoding onCommand decodes.
				dialogValues[0] = (byte) (soundBank.isEnabled() ? 0 : 1);
				dialogValues[1] = (byte) (eventsEnabled ? 0 : 1);
				MenuScreen.setup(4, centerX, centerY, screenWidth - (screenWidth / 10), 0,
						true, 4, dialogLabels, dialogOptions, dialogKinds, dialogValues, dialogLimits, 6, null,
						dialogTitle, true, true, false, font, font, 1);

				clearDialog();

				state = 21;
				break;


			case 13:
				// Set by state 50 after the stats screen, so world and animation resume exactly
				// once.
				if (needsReset) {
					gameWorld.resume();
					groundSprite.start();
					needsReset = false;
				}

				allDone = false;

				// random event
				if (pendingEvent) {
					// While the world is at stage 7 with step 3 or 4, each frame has a
					// one-in-thirty chance (randomInt(1, 30) == 1) of jumping to stage 60. That
					// cuts energy by 10, health by 20 and fame by 5, and disarms the event.
					if ((gameWorld.stage == 7)
						&& (gameWorld.stepIndex == 3
							|| gameWorld.stepIndex == 4)) {
						if (randomInt(1, 30) == 1) {
							groundSprite.finish();
							groundSprite.setAnimation(9, 0, 0);
							groundSprite.start();

							gameWorld.setStage(60);
							gameWorld.energy -= 10;
							gameWorld.health -= 20;
							gameWorld.fame -= 5;

							gameWorld.clampStats();

							pendingEvent = false;
							allDone = true;
							stateChanged = true;
						}
					}
				}

				if (!allDone) {
					// From the idle animation, each listed stage at step 3 starts its own
					// animation. Stage 7 picks one of animations 5 to 8 at random.
					if (!stateChanged) {
						if ((gameWorld.stage == 46 && gameWorld.stepIndex == 3)) {
							groundSprite.finish();
							groundSprite.setAnimation(3, 0, 0);
							groundSprite.start();
							stateChanged = true;
						}

						if ((gameWorld.stage == 47 && gameWorld.stepIndex == 3)) {
							groundSprite.finish();
							groundSprite.setAnimation(2, 0, 0);
							groundSprite.start();
							stateChanged = true;
						}

						if ((gameWorld.stage == 48 && gameWorld.stepIndex == 3)) {
							groundSprite.finish();
							groundSprite.setAnimation(1, 0, 0);
							groundSprite.start();
							stateChanged = true;
						}

						if ((gameWorld.stage == 45 && gameWorld.stepIndex == 3)) {
							groundSprite.finish();
							groundSprite.setAnimation(4, 0, 0);
							groundSprite.start();
							stateChanged = true;
						}

						if ((gameWorld.stage == 7 && gameWorld.stepIndex == 3)) {
							groundSprite.finish();
							int n = randomInt(0, 3);
							groundSprite.setAnimation(5 + n, 0, 0);
							groundSprite.start();
							stateChanged = true;
						}
					} else {
						// The next animation is chosen only after the current one finishes. If no
						// listed stage applies, it returns to idle animation 0 and clears
						// stateChanged.
						if (groundSprite.finished) {
							if ((gameWorld.stage == 46 && gameWorld.stepIndex == 3)) {
								groundSprite.finish();
								groundSprite.setAnimation(3, 0, 0);
								groundSprite.start();
								stateChanged = true;
							} else if ((gameWorld.stage == 47 && gameWorld.stepIndex == 3)) {
								groundSprite.finish();
								groundSprite.setAnimation(2, 0, 0);
								groundSprite.start();
								stateChanged = true;
							} else if ((gameWorld.stage == 48 && gameWorld.stepIndex == 3)) {
								groundSprite.finish();
								groundSprite.setAnimation(1, 0, 0);
								groundSprite.start();
								stateChanged = true;
							} else if ((gameWorld.stage == 45 && gameWorld.stepIndex == 3)) {
								groundSprite.finish();
								groundSprite.setAnimation(4, 0, 0);
								groundSprite.start();
								stateChanged = true;
							} else if ((gameWorld.stage == 7 && gameWorld.stepIndex == 3)) {
								groundSprite.finish();
								// pick an animation other than the one shown
								int n;
								// Rerolls until the pick differs from the glyph now shown. With
								// four choices the loop ends almost at once.
								do {
									n = randomInt(0, 3);
								} while (5 + n == groundSprite.layout.getGlyph());
								groundSprite.setAnimation(5 + n, 0, 0);
								groundSprite.start();
								stateChanged = true;
							} else {
								groundSprite.finish();
								groundSprite.setAnimation(0, 0, 0);
								groundSprite.start();
								stateChanged = false;
							}
						}
					}
				}

				scratchIndex = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);


				backGraphics = backBuffer.getGraphics();

				// Daytime is hours 6 to 17. Crossing into it reloads the plain sky and arms the
				// random event when the option is on. Crossing out loads a colour-filtered sky,
				// here with ColorFilter(3, 192) instead of the (3, 100) used at load.
				if (isNight && (scratchIndex >= 6 && scratchIndex < 18)) {
					isNight = false;
					skyLayer = createLayer(3078, 3072);
					skyLayer.getData().paint(backGraphics, 0, 0, 0, 0);

					if (eventsEnabled) {
						pendingEvent = true;
					}
				} else if (!isNight && (scratchIndex < 6 || scratchIndex >= 18)) {
					isNight = true;
					skyLayer = createLayerFromSource(3078, 3072,
							new ColorFilter(3, 192));
					skyLayer.getData().paint(backGraphics, 0, 0, 0, 0);
				}

				gameWorld.update(frameTime);

				// When the world reports its action finished, cursor input comes back and the
				// world state is captured as the bytes writeSave will store.
				if (gameWorld.stateDone) {
					animating = false;
					saveData = gameWorld.serialize();
				}

				if (gameWorld.stage == 21 && gameWorld.stepIndex == 4) {
					animating = false;
				}

				if (!animating) {
					// Right (action 5, 22 or 33) wraps 0 to 6. On submenus, index 0 is skipped.
					// Example: page 2 at index 6 becomes 7 % 7 = 0, then 1.
					if (isKeyDown((byte) RIGHT) || isKeyDown((byte) 22) || isKeyDown((byte) 33)) {
						++cursorIndex;
						cursorIndex %= 7;
						if (cursorPage > 0 && cursorIndex == 0) {
							++cursorIndex;
						}

					}
					// Left mirrors right. On a submenu, going below 1 wraps to 6; on the top page,
					// going below 0 wraps to 6.
					if (isKeyDown((byte) LEFT) || isKeyDown((byte) 20) || isKeyDown((byte) 32)) {
						--cursorIndex;
						if (cursorPage > 0 && cursorIndex < 1) {
							cursorIndex = 6;
						} else if (cursorPage == 0 && cursorIndex < 0) {
							cursorIndex = 6;
						}
					}

					// Confirm (action 8 or 34) runs the item under the cursor through
					// activateMenuItem.
					if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34)) {
						activateMenuItem();
					}
				}

				break;


			// Enters the main menu through an opening transition over the menu sprites into state
			// 5. The cursor starts on index 1 when a save exists and on 0 otherwise.
			case 15:
				MenuScreen.font = font;

				activeSprites = sprites;
				transitionImage = null;
				state = 20;

				nextState = 5;

				fadeX = 0;
				fadeY = 0;

				if (hasSave) {
					cursorIndex = 1;
					lastMenuIndex = 1;
				} else {
					cursorIndex = 0;
					lastMenuIndex = 0;
				}

				break;


			// Leaves the main menu: frees the menu backdrop, sprites and menu strings. It goes to
			// the game loader when continue or new game was chosen, and to the mode-select loader
			// otherwise.
			case 16:
				scriptPhase = 0;

				backgroundLayer = null;
				clearSprites(sprites);
				// free menu strings
				stringTables[1] = null;


				progress = 0;

				if ((continueRequested) || (newGameRequested)) {
					state = 25;
				} else {
					state = 55;
				}
				break;

			case 25:
				switch (subStep) {
					case 0:
						progress = 10;
						++subStep;
						break;


					case 1:
						progress = 20;

						// Loads every in-game sound slot before play starts. state 36 later
						// unloads them all with -1.
						soundBank.load(soundJump, 8192, 2, 1);
						soundBank.load(soundStep, 8193, 1, 1);
						soundBank.load(soundHit, 9218, 1, 1);
						soundBank.load(soundWalk, 7169, 6, 1);
						soundBank.load(soundCoin, 8194, 1, 1);
						soundBank.load(soundAlert, 9216, 1, 1);
						soundBank.load(soundDone, 9217, 1, 1);
						soundBank.load(soundBell, 7168, 5, 1);
						soundBank.load(soundFanfare, 10241, 1, 1);
						soundBank.load(soundOver, 7170, 1, 1);

						soundBank.setChannelVolume(0, 70);

						++subStep;
						break;

					case 2:
						progress = 30;

						// The calendar is read once here for the starting sky. A new game always
						// starts with the day sky, whatever the hour.
						calendar = Calendar.getInstance();
						int hour = calendar.get(Calendar.HOUR_OF_DAY);


						backGraphics = backBuffer.getGraphics();

						if ((hour >= 6 && hour < 18) || newGameRequested) {
							isNight = false;
							skyLayer = createLayer(3078, 3072);
							skyLayer.getData().paint(backGraphics, 0, 0, 0, 0);
						} else {
							isNight = true;
							skyLayer = createLayerFromSource(3078, 3072, new ColorFilter(3, 100));
							skyLayer.getData().paint(backGraphics, 0, 0, 0, 0);
						}


						++subStep;
						break;


					case 3:
						progress = 50;
						cursorLayer = createLayer(3080, 3075);
						++subStep;
						break;

					case 4:
						progress = 60;
						// Mode 0, or any new game, uses the default game sprite. Otherwise the
						// sprite is built from resource 3088 after decrypt.
						if (modeIndex == 0 || newGameRequested) {
							gameLayer = createLayer(3079, 3073);
						} else {
							// A local array that shadows the saveData field, so the game save
							// itself is left untouched.
							byte[] saveData = ImageLoader.getBytes(3088);
							decrypt(saveData);
							gameLayer = createLayerFromBytes(3079, 3074,
									saveData);
							saveData = null;
						}

						++subStep;
						break;


					case 5:
						progress = 70;
						hudLayer = createLayer(3081, 3076);
						++subStep;
						break;

					case 6:
						progress = 80;
						groundLayer = createLayer(3082, 3077);

						stringTables[0] = ImageLoader.openStringPool(titleTextId);

						// cleanup
						ImageLoader.resetStore();

						++subStep;
						break;

					case 7:
						progress = 90;

						gameWorld = new VirtualPet(gameLayer, 1, modeIndex, 0, 0, this);
						// New game resets the cursor and makes a fresh world. Continue loads
						// saveData and clears its flag. With neither flag set, the player arrived
						// from mode select (states 55 to 57), so a fresh world is made and its
						// bytes are kept at once as saveData.
						if (newGameRequested) {
							resetCursor();
							gameWorld.initNew();
						} else if (continueRequested) {
							gameWorld.load(saveData);
							continueRequested = false;
						} else {
							resetCursor();
							gameWorld.initNew();
							saveData = gameWorld.serialize();
						}


						++subStep;
						break;


					case 8:
						progress = 95;
						groundSprite = new TextScroller(0, groundLayer, 0, 0, 0, 0);

						++subStep;
						break;

					case 9:
						progress = 99;
						++subStep;
						break;

					case 10:
						progress = 100;
						// Flag -3 tells the first drawn game frame to start groundSprite. A new
						// game opens into the scripted demo (42), anything else opens into normal
						// play (13).
						gameWorld.flag = -3;
						transitionImage = backBuffer;
						state = 20;

						if (newGameRequested) {
							subStep = 0;
							nextState = 42;
						} else {
							nextState = 13;
						}
						subStep = 0;
						break;
				}
				break;


			case 42:
				gameWorld.prepareFrame();
				gameWorld.updateDemo(frameTime);


				// Actions 21, 8 or 34 skip the rest of the demo at any point.
				if (isKeyDown((byte) 21) || isKeyDown((byte) FIRE) || isKeyDown((byte) 34)) {
					subStep = 2;
				}

				if (subStep == 0) {
					// First frame: loads the captions, rewinds the script interpreter and shows
					// the first caption.
					ticker = new String[16];

					MenuScreen.font = font;

					for (scratchIndex = 0; scratchIndex < 16; ++scratchIndex) {
						ticker[scratchIndex] = stringTables[0].getString(82 + scratchIndex);
					}

					tickerIndex = 0;

					scriptPos = 0;
					scriptBusy = false;

					++subStep;

					gameWorld.message = ticker[tickerIndex];
				} else if (subStep == 1) {
					boolean exit = false;
					// The script ends once scriptPos has passed the last byte and nothing is still
					// waiting or running.
					if (scriptPos > (script.length - 1) && !scriptBusy) {
						++subStep;
						break;
					}
					// A new opcode is read only when the previous one is no longer busy. Otherwise
					// the busy opcode is checked again this frame.
					if (!scriptBusy) {
						scriptOp = script[scriptPos++];
						if (scriptOp != OP_NOP) {
							scriptLoop = false;
						} else {
							scriptLoop = true;
						}
					} else {
						scriptLoop = false;
					}
					while (!exit) {
						if (scriptLoop && !scriptBusy) {
							scriptOp = script[scriptPos++];
						}

						switch (scriptOp) {
							case OP_END:
								exit = true;
								break;

							case OP_NOP:
								exit = false;
								break;


							// The argument counts tenths of a second: OP_WAIT, 10 sets timer to
							// 1000 and holds the script until totalTime has moved 1000 ms past the
							// mark.
							case OP_WAIT:
								if (!scriptBusy) {
									scriptBusy = true;
									scriptWaiting = true;

									// set timer
									exit = true;
									timer = script[scriptPos++] * 100;
									lastTimerMark = totalTime;
								} else {
									// wait for timer
									if (totalTime - lastTimerMark >= timer) {
										timer = 0;
										lastTimerMark = totalTime;
										scriptBusy = false;
										scriptWaiting = false;

										scriptLoop = false;
									}
								}
								break;

							case OP_RIGHT:
								++cursorIndex;
								cursorIndex %= 7;
								if (cursorPage > 0 && cursorIndex == 0) {
									cursorIndex = 1;
								}
								break;

							case OP_LEFT:
								--cursorIndex;
								if (cursorPage > 0 && cursorIndex < 1) {
									cursorIndex = 6;
								} else if (cursorPage == 0 && cursorIndex < 0) {
									cursorIndex = 6;
								}
								break;

							// Sets the world stage from the next byte, then holds the script until
							// gameWorld.finished becomes true.
							case OP_SELECT:
								if (!scriptBusy) {
									gameWorld.setStage(script[scriptPos++]);
									scriptBusy = true;
								} else {
									if (gameWorld.finished) {
										scriptBusy = false;
									}
								}
								break;

							// Advancing past the last caption keeps showing the last one.
							case OP_NEXT:
								++tickerIndex;
								if (tickerIndex >= ticker.length) {
									tickerIndex = (short) (ticker.length - 1);
								}

								gameWorld.message = ticker[tickerIndex];
								break;

							// Runs the cursor's current item exactly as a confirm key press would,
							// after any OP_LEFT or OP_RIGHT moves.
							case OP_ACTION:
								activateMenuItem();
								break;
						}

						if (!scriptLoop) {
							exit = true;
						}
					}

				} else if (subStep == 2 || anyKeyPressed()) {
					pendingMode = 1;
					state = 19;
					nextState = 36;

					animOffset = 0;
					savedCounter = 0;
					timer = 0;
					subStep = 0;
				}
				break;

			case 48: {
				// Stats screen. It pauses play, paints HUD frame 0 into the back buffer with the
				// day count and six labels, adds a mood sprite, and opens into state 51, where the
				// bars fill.
				gameWorld.pause();
				groundSprite.finish();

				backGraphics = backBuffer.getGraphics();
				hudLayer.getData().paint(backGraphics, 0, 0, 0, 0);

				// Anchor data comes as five ints per cell. Cell 0 gives the position of the day
				// count, and cells 6 onwards give the label positions.
				int[] anchor = new int[hudLayer.getData().getCellCount(0) * 5];
				hudLayer.getData().getCells(0, 0, anchor);

				int x = anchor[0];
				int y = anchor[1];

				// Whole days since gameWorld.birthTime, with the rest dropped. Example: 172,800,000 ms
				// divided by 86,400,000 shows "2 days".
				MenuScreen.drawPlainText(Long.toString((System.currentTimeMillis() - gameWorld.birthTime)
						/ (1000L * 60 * 60 * 24)) + " days", x, y, false, backGraphics);

				// The same 20 threshold decides the red bar colour in drawStatBars.
				if (gameWorld.happiness >= 20) {
					addSprite(sprites, new TextScroller(0, gameLayer, 70, 0, 0, 0));
				} else {
					addSprite(sprites, new TextScroller(0, gameLayer, 71, 0, 0, 0));
				}

				// label positions start at cell 6, five values per cell
				int index = 30;

				font.drawString(backGraphics, stringTables[0].getString(106), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);
				index += 5;
				font.drawString(backGraphics, stringTables[0].getString(107), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);
				index += 5;
				font.drawString(backGraphics, stringTables[0].getString(108), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);
				index += 5;
				font.drawString(backGraphics, stringTables[0].getString(109), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);
				index += 5;
				font.drawString(backGraphics, stringTables[0].getString(110), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);
				index += 5;
				font.drawString(backGraphics, stringTables[0].getString(111), anchor[index], anchor[index + 1], Graphics.LEFT
						| Graphics.TOP);

				activeSprites = sprites;
				transitionImage = backBuffer;

				state = 20;
				nextState = 51;
				break;
			}

			case 52: {
				// Name-entry screen. It bakes the current game view, HUD frame 2 and two button
				// captions into the back buffer, pauses play, and moves to state 53, where the
				// intro sprite plays.
				backGraphics = backBuffer.getGraphics();
				skyLayer.getData().paint(backGraphics, 0, 0, 0, 0);

				drawCursor(backGraphics);
				drawMenuLabel(backGraphics);
				gameWorld.paint(backGraphics);

				hudLayer.getData().paint(backGraphics, 2, 0, 0, 0);

				int[] leftArea = new int[5];
				int[] rightArea = new int[5];
				// Cells 0 and 1 of HUD frame 2 give the left and right button areas. Each caption
				// is centred at x + width / 2.
				hudLayer.getData().collectCells(2, 0, leftArea, 0);
				hudLayer.getData().collectCells(2, 0, rightArea, 1);

				font.drawString(backGraphics, stringTables[0].getString(102), leftArea[0] + (leftArea[2] >> 1), leftArea[1], Graphics.HCENTER);
				font.drawString(backGraphics, stringTables[0].getString(103), rightArea[0] + (rightArea[2] >> 1), rightArea[1], Graphics.HCENTER);

				if ("KEYBOARD".equals("TOUCHSCREEN")) {
					SubscriberRegistry.unregister((byte) 0);
					SubscriberRegistry.register(TouchRegion.clickable((byte) 27, leftArea[0], leftArea[1], leftArea[2], leftArea[3]));
					SubscriberRegistry.register(TouchRegion.clickable((byte) 29, rightArea[0], rightArea[1], rightArea[2], rightArea[3]));
				}

				gameWorld.pause();
				groundSprite.finish();

				addSprite(sprites, new TextScroller(0, hudLayer, 1, 0, 0, 0));
				startSprites(sprites);

				state = 53;
				break;
			}

			case 55:
				// Mode-select loader. It loads the two menu sounds and the menu layer, adds five
				// sprites, resets modeIndex to 0, and opens into state 56.
				switch (subStep) {
					case 0:
						progress = 10;
						++subStep;
						break;

					case 1:
						progress = 10;
						++subStep;
						break;

					case 2:
						progress = 20;

						soundBank.load(soundMenuOpen, 6148, 1, 1);
						soundBank.load(soundMenuClose, 6147, 1, 1);

						++subStep;
						break;


					case 3:
						progress = 30;
						menuLayer = createLayer(6145, 6144);
						++subStep;
						break;

					case 4:
						progress = 40;
						++subStep;
						break;

					case 5:
						progress = 60;
						++subStep;
						break;

					case 6:
						progress = 80;
						++subStep;
						break;

					case 7:
						progress = 90;
						// cleanup
						ImageLoader.resetStore();

						++subStep;
						break;

					case 8:
						progress = 99;
						timer = 0;

						addSprite(sprites, new TextScroller(0, menuLayer, 0, 0, 0, 0));
						addSprite(sprites, new TextScroller(0, menuLayer, 2, 0, 0, 2));
						addSprite(sprites, new TextScroller(0, menuLayer, 10, 0, 0, 3));
						addSprite(sprites, new TextScroller(0, menuLayer, 6, 0, 0, 3));
						addSprite(sprites, new TextScroller(0, menuLayer, 1, 0, 0, 2));

						modeIndex = 0;

						++subStep;
						break;

					case 9:
						activeSprites = sprites;

						state = 20;
						nextState = 56;

						progress = 100;
						subStep = 0;
						break;
				}
				break;


			case 62:
				// Opens a dialog from sceneTable row 3: four text lines and two choices. The
				// choices carry the values 59 and 60, the same numbers as the states that delete
				// the save and that return to the menu.
				stopSprites(sprites);

				MenuScreen.font = font;

				MenuScreen.backgroundColor = 0x004477aa;
				MenuScreen.borderColor = 0x00002244;
				MenuScreen.innerBorderColor = 0x00003366;

				buildDialog(3);

				MenuScreen.setup(3, centerX, centerY, screenWidth + 20, 0, true, 4,
						dialogLabels, dialogOptions, dialogKinds, dialogValues, dialogLimits, 16, null, dialogTitle, true, true, false,
						font, font, 1);

				clearDialog();

				state = 61;
				break;


			case 63:
				// The first frame builds the language dialog; later frames only poll it. Once it
				// closes, the chosen index selects the string table ids and start-up loading
				// begins, ending at the splash state 2.
				if (subStep == 0) {
					++subStep;

					MenuScreen.font = GlyphFont.create(5, 0x00ffffff);

					MenuScreen.backgroundColor = 0x004477aa;
					MenuScreen.borderColor = 0x00002244;
					MenuScreen.innerBorderColor = 0x00003366;
					MenuScreen.highlightColor = 0x00003366;

					buildDialog(6);

					MenuScreen.setup(6, centerX, centerY, screenWidth + 20, 0, true, 4,
							dialogLabels, dialogOptions, dialogKinds, dialogValues, dialogLimits, 16, null, dialogTitle, true, true, false,
							font, font, 1);

					clearDialog();
					break;
				}

				MenuScreen.updateInput();

				if (MenuScreen.closing) {
					subStep = 0;
					// selectedIndex is used directly as language. Only 0 and 1 set string ids; any
					// other value leaves them unchanged.
					language = MenuScreen.selectedIndex;

					switch (language) {
						case 0:
							titleTextId = 3089;
							menuTextId = 5125;
							hintTextId = 4103;
							break;

						case 1:
							titleTextId = 3090;
							menuTextId = 5126;
							hintTextId = 4104;
							break;
					}

					state = 1;
					nextState = 2;
				}
				break;

		}
	}


	/*==================================================
	 paint
	 ==================================================*/
	public void paintScreen(Graphics g) {
		// Runs once per frame after update. Some states only draw here, while others also change
		// state, so a state set in update is usually drawn in the same frame.
		if (paused) {
			return;
		}

		switch (state) {

			case 0:
				// Clears the screen once, then hands over to the language dialog with its sub-step
				// reset.
				g.setColor(0xff000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				state = 63;
				nextState = 63;
				subStep = 0;
				break;


			case 1:
			case 4:
			case 10:
			case 25:
			case 37:
			case 55:
				// The shared loading screen. Refreshing the mark every frame makes later timers
				// start when loading ends. Once update reaches 100, progress is reset for the next
				// loader and nextState is entered.
				lastTimerMark = totalTime;
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawProgress(g, centerY, centerX);

				if (progress >= 100) {
					progress = 0;

					state = nextState;
				}
				break;


			case 2:
				g.setColor(0xff000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// The splash rectangle is the image bounds plus a 2-pixel margin on every side.
				barLeft = (screenWidth / 2) - (splashImage.getWidth() / 2) - 2;
				barTop = (screenHeight / 2) - (splashImage.getHeight() / 2) - 2;
				barWidth = splashImage.getWidth() + 4;
				barHeight = splashImage.getHeight() + 4;

				// After 4.8 s of splash, the first dialog is built from sceneTable row 2's
				// neighbour, row 0, and the splash image is released. Row 0's two choices carry 6
				// and 7, the states that start with sound on or off.
				if (totalTime - lastTimerMark > 1000 * 4 + 800) {
					MenuScreen.font = font;

					MenuScreen.selectionBarColor = 0x00003366;

					MenuScreen.backgroundColor = 0x004477aa;
					MenuScreen.borderColor = 0x00002244;
					MenuScreen.innerBorderColor = 0x00003366;
					MenuScreen.highlightColor = 0x00225588;

					buildDialog(0);

					MenuScreen.setup(0, centerX, centerY, screenWidth + 20, 0, true, 4, dialogLabels,
							dialogOptions, dialogKinds, dialogValues, dialogLimits, 16, null, dialogTitle, true, true, false,
							font, font, 1);

					clearDialog();

					state = 3;

					// free image
					splashImage = null;

					System.gc();
					break;
				}

				// Nothing is drawn during the first second. After it, the image is revealed over
				// the next second.
				if (totalTime - lastTimerMark > 1000) {
					g.drawImage(splashImage, (screenWidth / 2) - (splashImage.getWidth() / 2), (screenHeight / 2) - (splashImage
							.getHeight() / 2), Graphics.LEFT
							| Graphics.TOP);

					// uncover the image line by line
					g.setColor(0x00000000);
					// Pixels uncovered so far. Example: 500 ms into the reveal with barWidth 104
					// gives 52. Even rows stay covered from the left edge and odd rows from the
					// right, so the image opens from both sides.
					int progress = (int) (((totalTime - lastTimerMark) - 1000) * barWidth / 1000);

					for (int y = 0; y < barHeight; y += 2) {
						g
								.drawLine(barLeft, barTop + y, barLeft + (barWidth - progress), barTop
										+ y);
					}

					for (scratchIndex = 1; scratchIndex < barHeight + 1; scratchIndex += 2) {
						g.drawLine(barLeft + progress, barTop + scratchIndex, barLeft + barWidth,
								barTop + scratchIndex);
					}
				}
				break;


			case 3:
				// Dialog over a black screen. Black is repainted whenever MenuScreen asks for a
				// redraw or render returns true.
				MenuScreen.updateInput();

				if (MenuScreen.drawsBackground) {
					g.setColor(0xff000000);
					g.fillRect(0, 0, screenWidth, screenHeight);

					MenuScreen.needsRedraw = true;
				}


				if (MenuScreen.render(g)) {
					g.setColor(0xff000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;


			case 5:
				if (subStep == 0) {
					startSprites(sprites);
					++subStep;
				} else if (subStep == 1) {
					// The select sound plays once, when sprite 2 first finishes; timer guards
					// against playing it again.
					if (sprites[2].finished && timer == 0) {
						soundBank.playChannel(0, soundMenuSelect);
						++timer;
					}

					// The cursor wraps over 0 to 5 and jumps over index 1 when there is no save.
					// Example: with no save, moving down from 0 lands on 2.
					if (isKeyHit((byte) RIGHT) || isKeyHit((byte) 33)) {
						++cursorIndex;
						// skip "continue" when there is no saved game
						if (!hasSave && cursorIndex == 1) {
							++cursorIndex;
						}

						if (cursorIndex > 5) {
							cursorIndex = 0;
						}
					}
					if (isKeyHit((byte) LEFT) || isKeyHit((byte) 32)) {
						--cursorIndex;
						if (!hasSave && cursorIndex == 1) {
							--cursorIndex;
						}

						if (cursorIndex < 0) {
							cursorIndex = 5;
						}
					}

					// Index 0 clears both flags, 1 asks to continue and 2 asks for a new game; all
					// three go through state 8. Index 3 opens options, 4 opens the row 2 dialog,
					// and 5 saves and exits.
					if (!skipInput && (isKeyHit((byte) FIRE) || isKeyHit((byte) 21) || isKeyHit((byte) 34))) {
						if (cursorIndex == 0) {
							subStep = 0;
							continueRequested = false;
							newGameRequested = false;
							state = 8;
						} else if (cursorIndex == 1) {
							subStep = 0;
							timer = 0;
							continueRequested = true;
							newGameRequested = false;
							state = 8;
						} else if (cursorIndex == 2) {
							subStep = 0;
							timer = 0;
							continueRequested = false;
							newGameRequested = true;
							state = 8;
						} else if (cursorIndex == 3) {
							state = 11;
						} else if (cursorIndex == 4) {
							state = 9;
						} else if (cursorIndex == 5) {
							subStep = 0;
							timer = 0;
							state = 12;
						}
					}

					allDone = updateSprites(sprites);
					paintSprites(sprites, g);

					smallFont.drawString(g, menuItems[cursorIndex], menuX, menuY, Graphics.HCENTER);


					// The confirm check above is skipped only on the first frame after a dialog
					// closes.
					skipInput = false;
				}

				break;


			case 8:
				// Starting without continue while a save exists asks first through the row 3
				// dialog. Every other case closes the menu into state 16.
				if (!(continueRequested) && hasSave && !newGameRequested) {
					state = 62;
				} else {
					timer = 0;

					nextState = 16;
					state = 19;
				}
				break;


			case 12:
				// Writes any save bytes still held before requesting exit.
				writeSave();
				requestExit(3);
				break;


			case 13:
			case 42:
				// Flag -3 starts the animation on the first frame. A flag of 0 or more repaints
				// that sky frame into the back buffer. Flags of 4 and up then become -2, which
				// hides groundSprite; lower flags become -1, which shows it.
				if (gameWorld.flag == -3) {
					groundSprite.start();
					gameWorld.flag = -1;
				} else if (gameWorld.flag >= 0) {
					Graphics g1 = backBuffer.getGraphics();
					skyLayer.getData().paint(g1, gameWorld.flag, 0, 0, 0);

					if (gameWorld.flag >= 4) {
						gameWorld.flag = -2;
					} else {
						gameWorld.flag = -1;
					}
				}

				// Draw order: back buffer, animation, cursor strip, cursor label, then the world
				// on top.
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				if (gameWorld.flag == -1) {
					groundSprite.advance(frameTime);
					groundSprite.draw(g);
				}

				// draw control cursor
				drawCursor(g);

				// draw cursor name
				drawMenuLabel(g);


				gameWorld.paint(g);
				break;


			case 19:
			case 20:
				// Bar transition. State 19 grows black bands from each band's centre until the
				// screen is covered. State 20 uses the same growth to shrink them, revealing
				// transitionImage, activeSprites and game overlays.
				switch (stepPhase) {
					case 0:
						stepHeights = new byte[stepCount];
						++stepPhase;

						timer = 0;
						break;

					case 1:
						// Band height is screenHeight / stepCount rounded up: 208 / 8 gives
						// exactly 26, while a 210-pixel screen would give 27.
						barHeight = (screenHeight / stepCount) * stepCount < screenHeight ? ((screenHeight / stepCount) + 1)
								: (screenHeight / stepCount);
						// Bands 0 to timer grow by barHeight / stepCount each frame (26 / 8 = 3),
						// capped at barHeight. Every stepDelay ms one more band starts. The phase
						// ends when the last band is full.
						for (int n = 0; n <= timer; ++n) {
							stepHeights[n] += barHeight / stepCount;
							if (stepHeights[n] >= barHeight) {
								stepHeights[n] = (byte) barHeight;
							}
						}

						if (totalTime - lastTimerMark >= stepDelay) {
							lastTimerMark = totalTime;
							if (timer < stepHeights.length - 1) {
								++timer;
							}

							if (stepHeights[stepHeights.length - 1] >= barHeight) {
								++stepPhase;
								timer = 0;
							}
						}

						if (state == 20) {
							if (transitionImage != null) {
								if (screenHeight > transitionImage.getHeight()
										|| screenWidth > transitionImage.getWidth()) {
									// fill background
									g.setColor(0xffffffff);
									g.fillRect(0, 0, screenWidth, centerY);
									g.setColor(0x00000000);
									g.fillRect(0, centerY, screenWidth, centerY);

									g.setColor(0xff000000);
									g.fillRect(0, 0, screenWidth, screenHeight);
								}

								g.drawImage(transitionImage, imageX, imageY, Graphics.LEFT
										| Graphics.TOP);
							}

							if (activeSprites != null) {
								paintSprites(activeSprites, g);
							}

							// When opening into play or the demo, the cursor, label and world are
							// drawn as well, so the revealed view matches the next state.
							if (nextState == 13 || nextState == 42) {

								// draw control cursor
								drawCursor(g);

								// draw cursor name
								drawMenuLabel(g);

								gameWorld.paint(g);
							}

						}

						g.setColor(barColor);
						for (scratchIndex = 0; scratchIndex < stepCount; ++scratchIndex) {
							// With h the band's height, state 19 fills h pixels centred in the
							// band, and state 20 fills barHeight - h. Example with barHeight 26
							// and h 6: state 19 fills from band top + 10 for 6 pixels; state 20
							// fills from band top + 3 for 20 pixels.
							if (state == 19) {
								g.fillRect(0, scratchIndex * barHeight + (barHeight / 2) - (stepHeights[scratchIndex] / 2),
										screenWidth, stepHeights[scratchIndex]);
							} else {
								g.fillRect(0, scratchIndex * barHeight + (barHeight / 2)
										- ((barHeight / 2) - (stepHeights[scratchIndex] / 2)), screenWidth, barHeight
										- stepHeights[scratchIndex]);
							}
						}

						break;

					case 2:
						// A closing transition ends on a black screen. Both kinds then drop their
						// temporary data and enter nextState.
						if (state == 19) {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}

						activeSprites = null;

						stepPhase = 0;
						timer = 0;
						stepHeights = null;

						state = nextState;


						imageX = 0;
						imageY = 0;
						transitionImage = null;

						System.gc();
						break;
				}
				break;

			case 21:
				// Runs a dialog over the back buffer and menu sprites. When render returns true,
				// the menu resumes and the closing key press is ignored.
				MenuScreen.updateInput();

				if (MenuScreen.drawsBackground) {

					g.drawImage(backBuffer, fadeX, fadeY, Graphics.LEFT | Graphics.TOP);
					paintSprites(sprites, g);

					MenuScreen.needsRedraw = true;
				}

				if (MenuScreen.render(g)) {
					pendingLoad = false;

					state = 5;
					skipInput = true;
					startSprites(sprites);
				}
				break;

			case 36:
				// Tears down the game: frees layers, world and sprites, saves unless this was the
				// new-game demo, and unloads every sound slot (-1). It then reruns the menu loader
				// into the main menu.
				clearSprites(sprites);
				SubscriberRegistry.unregister((byte) 0);

				gameLayer = null;

				gameWorld = null;

				skyLayer = null;

				hudLayer = null;

				groundLayer = null;
				groundSprite = null;
				cursorLayer = null;

				if (!newGameRequested) {
					writeSave();
				}

				// free in-game strings
				stringTables[0] = null;

				// release all sounds
				soundBank.unload(-1);

				state = 4;
				nextState = 15;
				break;


			case 39:
				state = 4;
				nextState = 15;
				break;


			case 49:
				// Stats fully shown with sprites running. Any key closes the screen, ending in
				// state 50.
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				drawStatBars(g, 100);

				updateSprites(sprites);
				paintSprites(sprites, g);

				if (anyKeyPressed()) {
					state = 19;
					nextState = 50;

					stopSprites(sprites);
				}
				break;


			case 50: {
				// Repaints the plain sky into the back buffer, wiping the stats overlay, then
				// opens into play with needsReset set so the world resumes.
				Graphics g1 = backBuffer.getGraphics();
				skyLayer.getData().paint(g1, 0, 0, 0, 0);

				clearSprites(sprites);
				transitionImage = backBuffer;

				state = 20;
				nextState = 13;

				needsReset = true;
				break;
			}


			case 51:
				// Bars grow 5 percent per frame, so they fill in 20 frames. The sound plays on the
				// first frame only.
				if (timer == 0) {
					soundBank.playChannel(0, soundOver);
				}

				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				timer += 5;
				drawStatBars(g, timer);


				paintSprites(sprites, g);

				if (timer >= 100) {
					startSprites(sprites);

					drawStatBars(g, 100);
					state = 49;
					timer = 0;
				}
				break;


			case 53:
				// Sub-step 0 waits for the intro sprites. It then places the caret at the left of
				// the entry cell, vertically centred, and clears all multi-tap state.
				if (subStep == 0) {
					allDone = updateSprites(sprites);
					g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					paintSprites(sprites, g);

					if (allDone) {
						++subStep;
						stopSprites(sprites);

						int[] anchor = new int[5];
						hudLayer.getData().getCells(1, 0, anchor);

						nameBuffer.delete(0, nameBuffer.length());

						textX = (short) (anchor[0]);
						textY = (short) (anchor[1] + (anchor[3] / 2));
						textY -= MenuScreen.font.getHeight() / 2;

						textX += ((MenuScreen.measureWidth(nameBuffer.toString(), false)));

						pendingKey = -1;
						lastKey = 0;

						charPending = false;
						charIndex = 0;
						lastTimerMark = totalTime;
						currentChar = 0;
						confirmed = false;

					}
				} else {
					if (subStep == 1) {
						int[] anchor = new int[5];
						hudLayer.getData().getCells(1, 0, anchor);

						if (charPending) {
							// A pending character is committed after 2 s without another press, at
							// once for a space, or when a different key is pressed. The caret then
							// moves past the text plus one space width.
							if ((totalTime - lastTimerMark) > 2000 || currentChar == ' '
									|| (anyKeyPressed() && pendingKey != lastKey && pendingKey != -1)) {
								// append character to buffer

								nameBuffer.append(currentChar);
								textX = (short) (anchor[0] + MenuScreen.measureWidth(
										nameBuffer.toString() + ' ', false));

								charPending = false;
								pendingKey = -1;

								charIndex = 1;
								lastTimerMark = totalTime;
								currentChar = 0;
							} else {
								// Pressing the same key again cycles its characters and restarts
								// the 2-second timeout. Example for key '2': A, B, C, a, b, c,
								// then 7 % 7 = 0, skipped to 1, back to A. Row 0 (key '0') never
								// cycles because n must be above 0.
								if (lastKey == pendingKey) {
									// same key again: cycle through its characters
									lastTimerMark = totalTime;

									int n = indexOfKey(lastKey);
									if (n > 0) {
										++charIndex;
										charIndex %= keyCharCounts[n];
										if (charIndex == 0) {
											++charIndex;
										}
										currentChar = keyChars[n][charIndex];
									}
									lastKey = 0;
								}
							}
						} else {
							if (anyKeyPressed()) {
								// Actions 4, 2 or 32 delete the last committed character. Any
								// other key in keyCodes starts a new pending character, but only
								// while the text is no wider than the entry cell (anchor[2]).
								if (isKeyDown((byte) 4) || isKeyDown((byte) LEFT)
										|| isKeyDown((byte) 32)) {
									if (nameBuffer.length() > 0) {
										// remove last character
										nameBuffer.deleteCharAt(nameBuffer.length() - 1);

										textX = (short) (anchor[0] + MenuScreen.measureWidth(
												nameBuffer.toString() + ' ', false));


										charPending = false;
										pendingKey = -1;

										charIndex = 1;
										lastTimerMark = totalTime;
									}
									lastKey = 0;
								} else {
									int n = indexOfKey(lastKey);
									if (n != -1
											&& (MenuScreen.measureWidth(nameBuffer.toString(), false) <= anchor[2])) {
										pendingKey = lastKey;
										charIndex = 1;
										currentChar = keyChars[n][charIndex];

										charPending = true;
										lastTimerMark = totalTime;
										lastKey = 0;
									}
								}
							}
						}

						g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

						paintSprites(sprites, g);


						MenuScreen.drawPlainText(nameBuffer.toString() + currentChar, anchor[0], textY, false, g);

						++timer;

						g.setColor(0xffffffff);
						// The caret shows for 5 of every 10 frames and is hidden while a character
						// is pending.
						if ((timer % 10) < 5 && !charPending) {
							g.fillRect(textX, textY, 2 , MenuScreen.font.getHeight());
						}

						// leave name input
						if (isKeyDown((byte) 27) || isKeyDown((byte) 29)) {
							confirmed = false;
							if (isKeyDown((byte) 27)) {
								confirmed = true;
							}

							++subStep;
							sprites[0].setAnimation(3, 0, 0);
							startSprites(sprites);
						}

					} else {
						// Keys are cleared each frame while the closing animation runs. When it
						// finishes, state 54 returns to play.
						if (subStep == 2) {
							clearKeys();
							allDone = updateSprites(sprites);

							g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
							paintSprites(sprites, g);

							if (allDone) {
								subStep = 0;
								state = 54;
							}
						}
					}
				}
				break;

			case 54: {
				// Restores the plain sky, draws one game frame and resumes play. A confirmed name
				// entry sends the world state 15.
				Graphics g1 = backBuffer.getGraphics();
				skyLayer.getData().paint(g1, 0, 0, 0, 0);

				clearSprites(sprites);

				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				// draw control cursor
				drawCursor(g);

				// draw cursor name
				drawMenuLabel(g);


				gameWorld.paint(g);

				animating = false;
				state = 13;
				gameWorld.resume();
				groundSprite.start();

				if (confirmed) {
					gameWorld.changeState(15);
				}

				break;
			}


			case 56:
				// Mode select. Right switches to mode 1 and left to mode 0, each with matching
				// sprite animations. Confirm, or pressing toward the side already selected (code
				// -2 for mode 1, -1 for mode 0), accepts the choice.
				if (subStep == 0) {
					progress = 0;
					++subStep;
					startSprites(sprites);
				} else {
					if (subStep == 1) {
						if (isKeyHit((byte) FIRE) || isKeyHit((byte) 34)) {
							soundBank.playChannel(0, soundMenuOpen);
							++subStep;
						}

						if (isKeyHit((byte) RIGHT) || isKeyHit((byte) -2) || isKeyHit((byte) 33)) {
							if (modeIndex == 0) {
								soundBank.playChannel(0, soundMenuClose);
								sprites[1].finish();
								sprites[1].setAnimation(5, 0, 0);
								sprites[1].start();

								sprites[3].finish();
								sprites[3].setAnimation(9, 0, 0);
								sprites[3].start();

								sprites[2].finish();
								sprites[2].setAnimation(11, 0, 0);
								sprites[2].start();

								modeIndex = 1;
							} else if (isKeyHit((byte) -2)) {
								soundBank.playChannel(0, soundMenuOpen);
								++subStep;
							}
						}

						if (isKeyHit((byte) LEFT) || isKeyHit((byte) -1) || isKeyHit((byte) 32)) {
							if (modeIndex == 1) {
								soundBank.playChannel(0, soundMenuClose);
								sprites[1].finish();
								sprites[1].setAnimation(4, 0, 0);
								sprites[1].start();

								sprites[3].finish();
								sprites[3].setAnimation(8, 0, 0);
								sprites[3].start();

								sprites[2].finish();
								sprites[2].setAnimation(10, 0, 0);
								sprites[2].start();

								modeIndex = 0;
							} else if (isKeyHit((byte) -1)) {
								soundBank.playChannel(0, soundMenuOpen);
								++subStep;
							}
						}

						updateSprites(sprites);
						paintSprites(sprites, g);
					} else {
						if (subStep == 2) {
							// Plays the exit animation for the chosen mode, stops sprite 2 and
							// drops sprite 3. Sub-step 3 then waits for sprite 1 to finish before
							// moving to state 57.
							if (modeIndex == 0) {
								sprites[1].finish();
								sprites[1].setAnimation(12, 0, 0);
								sprites[1].start();
							} else {
								sprites[1].finish();
								sprites[1].setAnimation(13, 0, 0);
								sprites[1].start();
							}

							sprites[2].finish();

							sprites[3] = null;

							++subStep;
						} else {
							if (subStep == 3) {
								if (sprites[1].finished) {
									state = 57;

									stopSprites(sprites);
									subStep = 0;
									timer = 0;
								}

								updateSprites(sprites);
								paintSprites(sprites, g);
							}
						}
					}
				}
				break;


			case 57:
				// Frees the mode-select assets and closes into the game loader. Neither menu flag
				// is set, so a fresh world is built there.
				clearSprites(sprites);

				// free header data
				headerLayer = null;
				menuLayer = null;

				soundBank.unload(soundMenuClose);
				soundBank.unload(soundMenuOpen);

				state = 19;
				nextState = 25;
				break;


			case 59:
				// Deletes the save, which also clears hasSave and saveData, then closes into state
				// 16. That leads to mode select because neither flag is set.
				timer = 0;

				// clear save data
				deleteSave();
				nextState = 16;
				state = 19;
				break;


			case 60:
				pendingLoad = false;

				state = 5;
				startSprites(sprites);
				break;


			case 61:
				// Keeps the dialog opened by state 62 on screen; this branch itself never changes
				// state.
				MenuScreen.updateInput();
				MenuScreen.render(g);
				break;

			case 63:
				// Draws only after update has built the language dialog in sub-step 0.
				if (subStep > 0) {
					MenuScreen.render(g);
				}
				break;

		}
	}

	/**
	 * Linear search of keyCodes. Returns the row for keyChars, for example 50 gives 2, or -1 for
	 * any other key code.
	 */
	public int indexOfKey(int keyCode) {
		int index = -1;
		for (int i = 0; i < keyCodes.length; ++i) {
			if (keyCode == keyCodes[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * While blinking, each 8-frame cycle shows the page's base frame (frame 28 on the top page)
	 * for four frames, then the selected frame. Example: page 2, index 3 alternates frames 14 and
	 * 17. This uses the shared timer field.
	 */
	private void drawCursor(Graphics g) {
		if (animating && blinkCount == 0) {
			blinkCount = blinkFrames;
		}

		if (blinkCount > 0) {
			timer++;
			timer %= 8;

			if (timer <= 3) {
				if (cursorPage == 0) {
					cursorLayer.getData().paint(g, 4 * 7, 0, 0, 0);
				} else {
					cursorLayer.getData().paint(g, cursorPage * 7, 0, 0, 0);
				}
			} else {
				cursorLayer.getData().paint(g, (cursorPage * 7) + cursorIndex, 0, 0, 0);
			}

			if (timer == 0) {
				--blinkCount;
				if (blinkCount < 0) {
					blinkCount = 0;
				}
			}
		} else {
			cursorLayer.getData().paint(g, (cursorPage * 7) + cursorIndex, 0, 0, 0);
		}
	}

	/**
	 * Label string index is 5 + page * 7 + index; for example page 2, index 4 shows string 23. On
	 * top-page index 4, stages 20 and 21 at step 4 show string 34 instead, matching the other
	 * action activateMenuItem takes there.
	 */
	private void drawMenuLabel(Graphics g) {
		int[] coords = new int[5];
		cursorLayer.getData().getCells(0, 0, coords);

		if (cursorPage == 0 && cursorIndex == 4
				&& (gameWorld.stage == 20
					|| gameWorld.stage == 21)
				&& gameWorld.stepIndex == 4) {
			MenuScreen.drawText(stringTables[0].getString(34), centerX, coords[1], g,
					Graphics.HCENTER, -1);
		} else {
			MenuScreen.drawText(stringTables[0].getString(5 + ((cursorPage * 7) + (cursorIndex))),
					centerX, coords[1], g, Graphics.HCENTER, -1);
		}
	}

	/**
	 * Top page: indices 0 to 2 open submenus 1 to 3 and remember the index; 3 opens name entry; 4
	 * starts world state 14, or 16 with sound stopped in stages 20 and 21; 5 shows stats; 6 quits
	 * to the menu with the cursor on continue. On submenus, 1 goes back, 2 to 5 start world
	 * actions, and 6 shows stats.
	 */
	private void activateMenuItem() {
		switch (cursorPage) {
			case 0:
				if (cursorIndex == 0) {
					lastMenuIndex = 0;
					cursorPage = 1;
					cursorIndex = 0;
				} else if (cursorIndex == 1) {
					lastMenuIndex = 1;
					cursorPage = 2;
					cursorIndex = 0;
				} else if (cursorIndex == 2) {
					lastMenuIndex = 2;
					cursorPage = 3;
					cursorIndex = 0;
				} else if (cursorIndex == 3) {
					lastMenuIndex = 3;
					state = 52;
				} else if (cursorIndex == 4) {
					if (gameWorld.stage != 20
							&& gameWorld.stage != 21) {
						gameWorld.changeState(14);
						animating = true;
					} else {
						gameWorld.changeState(16);
						soundBank.stopChannel(0);
						animating = true;
					}
				} else if (cursorIndex == 5) {
					lastMenuIndex = 5;
					state = 19;
					nextState = 48;
				} else if (cursorIndex == 6) {
					state = 19;
					hasSave = true;
					cursorIndex = 1;
					nextState = 36;
				}
				break;

			case 1:
				if (cursorIndex == 1) { // back
					cursorPage = 0;
					cursorIndex = lastMenuIndex;
				} else if (cursorIndex == 2) {
					animating = true;
					gameWorld.changeState(11);
				} else if (cursorIndex == 3) {
					animating = true;

					gameWorld.changeState(10);
				} else if (cursorIndex == 4) {
					animating = true;

					gameWorld.changeState(12);
				} else if (cursorIndex == 5) {
					animating = true;

					gameWorld.changeState(13);
				} else if (cursorIndex == 6) {
					lastMenuIndex = 5;
					state = 19;
					nextState = 48;
				}
				break;

			case 2:
				if (cursorIndex == 1) { // back
					cursorPage = 0;
					cursorIndex = lastMenuIndex;
				} else if (cursorIndex == 2) {
					animating = true;
					gameWorld.changeState(2);
				} else if (cursorIndex == 3) {
					animating = true;
					gameWorld.changeState(3);
				} else if (cursorIndex == 4) {
					animating = true;
					gameWorld.changeState(4);
				} else if (cursorIndex == 5) {
					animating = true;
					gameWorld.changeState(5);
				} else if (cursorIndex == 6) {
					lastMenuIndex = 5;
					state = 19;
					nextState = 48;
				}
				break;

			case 3:
				if (cursorIndex == 1) { // back
					cursorPage = 0;
					cursorIndex = lastMenuIndex;
				} else if (cursorIndex == 2) {
					animating = true;
					gameWorld.changeState(6);
				} else if (cursorIndex == 3) {
					animating = true;
					gameWorld.changeState(8);
				} else if (cursorIndex == 4) {
					animating = true;
					gameWorld.changeState(7);
				} else if (cursorIndex == 5) {
					animating = true;
					gameWorld.changeState(9);
				}

				if (cursorIndex == 6) {
					lastMenuIndex = 5;
					state = 19;
					nextState = 48;
				}
				break;
		}
	}

	/**
	 * Draws five bars for health, cleanliness, happiness, fame and energy in anchor cells 1 to 5,
	 * each inset by one pixel. The width is scaled by the value percent, then by the progress
	 * percent. Example: cell width 62, value 50 and progress 35 give 60 * 50 / 100 = 30, then 30 *
	 * 35 / 100 = 10.
	 */
	private void drawStatBars(Graphics g, int progress) {
		int[] value;

		value = new int[] { gameWorld.health, gameWorld.cleanliness, gameWorld.happiness,
				gameWorld.fame, gameWorld.energy };

		int[] anchor = new int[(5) * hudLayer.getData().getCellCount(0)];
		hudLayer.getData().getCells(0, 0, anchor);

		int x, y, w, h;
		for (int i = 0; i < 5; ++i) {
			// bar of stat i is cell i + 1, five values per cell
			x = anchor[5 + 5 * i + 0] + 1;
			y = anchor[5 + 5 * i + 1] + 1;
			h = anchor[5 + 5 * i + 3] - 2;
			w = (anchor[5 + 5 * i + 2] - 2) * value[i] / 100 * progress / 100;

			int startX = x;
			int color = 0;
			int gradient = 0;

			// Values under 20 use red, others green. Each later segment subtracts the gradient
			// once more, so the bar darkens to the right.
			if (value[i] < 20) {
				color = 0xFFEE0000;
				gradient = 0x00110000;
			} else {
				color = 0xFF00DD00;
				gradient = 0x00001100;
			}

			g.setColor(color);
			// Segments take 10, 15, 15, 20 and 20 percent of w, and the last fills what remains.
			// Example: w 30 gives 3, 4, 4, 6, 6 and then 7.
			g.fillRect(startX, y, (w * 10 / 100), h);

			startX = startX + (w * 10 / 100);
			color = color - gradient;
			g.setColor(color);
			g.fillRect(startX, y, (w * 15 / 100), h);

			startX = startX + (w * 15 / 100);
			color = color - gradient;
			g.setColor(color);
			g.fillRect(startX, y, (w * 15 / 100), h);

			startX = startX + (w * 15 / 100);
			color = color - gradient;
			g.setColor(color);
			g.fillRect(startX, y, (w * 20 / 100), h);

			startX = startX + (w * 20 / 100);
			color = color - gradient;
			g.setColor(color);
			g.fillRect(startX, y, (w * 20 / 100), h);

			startX = startX + (w * 20 / 100);
			color = color - gradient;
			g.setColor(color);
			g.fillRect(startX, y, (x + w) - startX, h);
		}
	}

	/**
	 * Shifting right without sign makes the value non-negative, and the modulus keeps it within
	 * the range size. Both ends are included: randomInt(0, 3) gives 0 to 3, and randomInt(1, 30)
	 * gives 1 to 30.
	 */
	private int randomInt(int min, int max) {
		return (((random.nextInt() >>> 1) % ((max + 1) - min)) + min);
	}

	private void drawProgress(Graphics g, int y, int w) {
		// The factors of 1000 cancel, so the fill is w * progress / 100. Called with w = centerX =
		// 88, progress 50 fills 44 pixels, drawn as every other column inside an outline 4 pixels
		// wider.
		int pWidth = (w * progress * 1000) / (100 * 1000);

		g.setColor(0xffffffff);

		barWidth = w + 4;
		barHeight = 8;
		barLeft = (centerX - (w / 2)) - 2;
		barTop = (y - (barHeight / 2)) - 2;

		g.setColor(0xffffffff);
		g.drawRect(barLeft, barTop, barWidth, barHeight);

		barWidth = pWidth;
		barHeight = 4;
		barLeft = centerX - (w / 2);
		barTop = (y - (barHeight / 2)) - 2;

		for (int n = 0; n <= pWidth; ++n) {
			if (n % 2 == 0) {
				g.setColor(progressColor);
				g.drawLine(barLeft + n, barTop, barLeft + n, barTop + barHeight);
			}
		}
	}


	/**
	 * Called right after MenuScreen.setup has received the arrays, so the next buildDialog starts
	 * from nothing.
	 */
	private void clearDialog() {
		dialogTitle = null;
		dialogLabels = null;
		dialogKinds = null;
		dialogOptions = null;
		dialogValues = null;
		dialogLimits = null;
	}

	/**
	 * Row layout: string slot, title index (-1 for none), item count, then the items. Row 4 walks
	 * as: list item 7 with 2 options (14, 15) and value 2; list item 8 with options 14, 15 and
	 * value 12; then choice 13 with value -1. Scene 6 instead lists the language names as choices.
	 */
	private void buildDialog(int sceneId) {
		if (sceneId == 6) {
			dialogTitle = null;
			dialogLabels = languageNames;
			dialogKinds = new byte[languageCount];
			dialogOptions = new String[languageCount][];
			dialogValues = new byte[languageCount];
			dialogLimits = new byte[languageCount];

			for (int i = 0; i < languageCount; ++i) {
				dialogKinds[i] = 1;
				dialogLimits[i] = 0;
				dialogValues[i] = 0;
			}

			return;
		}

		dialogLabels = new String[sceneTable[sceneId][2]];
		dialogKinds = new byte[sceneTable[sceneId][2]];
		dialogOptions = new String[sceneTable[sceneId][2]][];
		dialogValues = new byte[sceneTable[sceneId][2]];
		dialogLimits = new byte[sceneTable[sceneId][2]];

		int x;
		int flags;

		dialogTitle = null;
		int slotColumn = 0;
		int column = 3;

		if (sceneTable[sceneId][1] >= 0) {
			dialogTitle = stringTables[sceneTable[sceneId][slotColumn]].getString(sceneTable[sceneId][1]);
		}

		for (x = 0; x < sceneTable[sceneId][2]; ++x) {
			flags = sceneTable[sceneId][column];
			if ((flags & listFlag) != 0) { // list with options
				dialogLabels[x] = stringTables[sceneTable[sceneId][slotColumn]].getString(flags & ~listFlag);
				dialogKinds[x] = 2;
				++column;

				dialogOptions[x] = new String[sceneTable[sceneId][column]];
				dialogValues[x] = 0;

				++column;
				for (int y = 0; y < dialogOptions[x].length; ++y) {
					if ((sceneTable[sceneId][column + y] & emptyFlag) != 0) {
						dialogOptions[x][y] = null;
					} else {
						dialogOptions[x][y] = stringTables[sceneTable[sceneId][slotColumn]].getString(
								sceneTable[sceneId][column + y]);
					}
				}
				column += dialogOptions[x].length;

				dialogLimits[x] = (byte) sceneTable[sceneId][column];
			} else if ((flags & choiceFlag) != 0) { // choice
				dialogLabels[x] = stringTables[sceneTable[sceneId][slotColumn]].getString(flags & ~choiceFlag);
				dialogKinds[x] = 1;
				++column;

				dialogLimits[x] = (byte) sceneTable[sceneId][column];
			} else { // flat text
				dialogLabels[x] = stringTables[sceneTable[sceneId][slotColumn]].getString(flags);
			}

			++column;
		}
	}

	/**
	 * Returns false without touching storage when there are no bytes; otherwise reports what
	 * saveRecord returns for record 0.
	 */
	public boolean writeSave() {
		if (saveData != null) {
			return saveRecord(0, saveData);
		}

		return false;
	}

	/**
	 * Replaces saveData with record 0. Returns false when loadRecord gives null.
	 */
	public boolean readSave() {
		saveData = loadRecord(0);

		if (saveData == null) {
			return false;
		}

		return true;
	}

	/**
	 * Also clears saveData and hasSave, so the menu skips continue and nothing old is written
	 * back.
	 */
	public void deleteSave() {
		deleteRecord(0);
		saveData = null;
		hasSave = false;
	}

	/**
	 * Puts the cursor on the first item of the top page and arms the random event when the option
	 * is on.
	 */
	private void resetCursor() {
		cursorIndex = 0;
		cursorPage = 0;
		if (eventsEnabled) {
			pendingEvent = true;
		}
	}

	/**
	 * Stores the sprite in the first empty slot and returns its index. When all slots are full it
	 * returns -1 and the sprite is not kept.
	 */
	private int addSprite(TextScroller[] sprites, TextScroller sprite) {
		int index = 0;
		do {
			if (sprites[index] == null) {
				sprites[index] = sprite;
				return index;
			} else {
				++index;
			}
		} while (index < sprites.length);

		return -1;
	}

	private void clearSprites(TextScroller[] sprites) {
		for (int n = 0; n < sprites.length; ++n) {
			sprites[n] = null;
		}

		System.gc();
	}

	/**
	 * Nine passes, one per mode from -4 to 4. Within a pass, sprites are drawn in slot order, so
	 * lower modes and lower slots end up underneath.
	 */
	private void paintSprites(TextScroller[] sprites, Graphics g) {
		for (int n = minSpriteLayer; n <= maxSpriteLayer; ++n) {
			for (int i = 0; i < sprites.length; ++i) {
				if (sprites[i] != null && sprites[i].mode == n) {
					sprites[i].draw(g);
				}
			}
		}
	}

	/**
	 * Advances every sprite by frameTime. Returns true only when every non-null sprite is
	 * finished, which includes the case of an empty pool.
	 */
	private boolean updateSprites(TextScroller[] sprites) {
		boolean done = true;
		for (int n = 0; n < sprites.length; ++n) {
			if (sprites[n] != null) {
				sprites[n].advance(frameTime);

				if (!sprites[n].finished) {
					done = false;
				}
			}
		}

		return done;
	}

	private void startSprites(TextScroller[] sprites) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] != null) {
				sprites[i].start();
			}
		}
	}

	private void stopSprites(TextScroller[] sprites) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] != null) {
				sprites[i].finish();
			}
		}
	}


	/**
	 * Loads the sprite, fetches the anchor entry, gives the entry the sprite's frames and attaches
	 * it. The two variants below differ only in how the sprite itself is loaded.
	 */
	public Screen createLayer(int layerResourceId, int layerAnchorsId) {
		Screen layer = null;
		FontData entry = null;

		layer = ImageLoader.loadSprite(layerResourceId);

		entry = ImageLoader.getEntry(layerAnchorsId);
		entry.setFrames(layer.getFrames());

		layer.setData(entry);

		return layer;
	}

	public Screen createLayerFromBytes(int layerResourceId, int layerAnchorsId, byte[] layerBytes) {
		Screen layer = null;
		FontData entry = null;

		layer = ImageLoader.loadSpriteData(layerResourceId, layerBytes);

		entry = ImageLoader.getEntry(layerAnchorsId);
		entry.setFrames(layer.getFrames());

		layer.setData(entry);

		return layer;
	}

	public Screen createLayerFromSource(int layerResourceId, int layerAnchorsId, ColorMapper colorMapper) {
		Screen layer = null;
		FontData entry = null;

		layer = ImageLoader.loadSpritePalette(layerResourceId, colorMapper);

		entry = ImageLoader.getEntry(layerAnchorsId);
		entry.setFrames(layer.getFrames());

		layer.setData(entry);

		return layer;
	}


	public void keyPressed(int keyCode) {
		// The raw code is recorded after the base class handles the press; name entry reads it for
		// multi-tap.
		super.keyPressed(keyCode);

		lastKey = keyCode;
	}


	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);

		// Clearing on release means a held key counts as a single press in name entry.
		lastKey = 0;
	}

}
