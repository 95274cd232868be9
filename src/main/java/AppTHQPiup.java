/*
 * Holds the MIDlet's state in static fields and provides helpers for drawing into nested screen
 * regions, queuing packed events and switching sound channels. Drawing works through a stack in
 * regionStack. beginFrame stores the display size and resets the offsets, pushTransform saves a
 * region and translates and clips the Graphics to it, and popTransform restores the enclosing
 * region, so pushes and pops must pair up within a frame. drawPackedSprite and drawSpriteAt push
 * regions, given either as a long holding four 16-bit fields built by packRect or as separate
 * ints. Sound and animation requests are packed by encodeEvent into ints in a 16-slot commandQueue,
 * and removeEvents clears matching slots in place.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclass of MIDlet that also implements Runnable. Almost all of its state is static, so the
 * static helpers and the MIDlet instance share one copy, and exitApp reaches the lifecycle methods
 * through the static instance field.
 */
public class AppTHQPiup extends MIDlet implements Runnable {
    private static boolean sceneReady;
    // Time budget in milliseconds for one loading slice
    /** Target frame time in ms */
    static int frameRate = 60;
    private static GameCanvas canvas;
    private static Display display;
     /**
      * Must be set before exitApp runs, because exitApp calls destroyApp and notifyDestroyed
      * through it.
      */
     /**
     * Used to open resources by absolute path and to read application properties, so it must be
     * set before any loader runs.
     */
     /**
     * Read in state 3 to call the image and splash methods; it must be set before that state is
     * drawn.
     */
     static AppTHQPiup instance;
    /** Synchronizes key events */
    /**
     * The outer synchronized block in paintScreen holds this lock for the whole paint. The nested
     * synchronized block on the same object re-enters it without blocking, because Java monitors
     * are reentrant.
     */
    private static Object lock = new Object();
    private static byte [] audioData;
    /**
     * Time from frameClock that drawSplash measures its 2500-unit window from; a value of 0 makes
     * drawSplash skip drawing.
     */
    private static int lastTick;
    /**
     * Drawing helpers read this instead of a parameter. Both branches of paintScreen that draw
     * through it set it to the paint Graphics and restore the old value afterwards.
     */
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Running x offset: each pushTransform adds its dx and popTransform removes it.
     * drawPackedSprite subtracts it from a packed x so the rectangle lands relative to the current
     * region.
     */
    private static int regionOffsetX;
    /**
     * Running y offset, handled the same way as regionOffsetX but with dy and packed y values.
     */
    private static int regionOffsetY;
    /**
     * Stack for region nesting. beginFrame puts the base width and height at slots 0 and 1, and
     * each pushTransform appends six ints (x, y, dx, dy, w, h), so 72 slots allow at most 11
     * nested pushes before indexing past the end.
     */
    /**
     * drawLines treats the last six slots below cursorIndex as the current clip record, taking x
     * and y from the first two and width and height from the last two; with fewer than six slots
     * in use it falls back to the full screen.
     */
    private static int[] regionStack = new int[72];
    /**
     * Next free slot of regionStack: 2 after beginFrame, and 2 plus six times the depth while
     * regions are pushed.
     */
    private static int cursorIndex;
    /**
     * Per-sprite data blocks, indexed like sprites; entries that share a source hold the same
     * array reference, so each block is read only once.
     */
    /**
	 * One slot for each object index 0 to 18; loadResources clears every slot that canUseChannel
	 * rejects.
	 */
    protected static final Object[] loadedObjects = new Object[19];
    /**
     * Body ids 10 and up are enemy bodies; the enemy loop maps enemy n to body n + 10 and to
     * bodyKinds entry n + 4.
     */
    private static Sprite[] sprites = new Sprite[19];
    /**
     * Every loop over this array runs once and reads index 0, so all playback goes through this
     * single player.
     */
    /**
     * A single Effect slot, so the polling loop in paintScreen runs exactly once per logic frame.
     */
    private static Effect[] channels = new Effect[1];
    /**
     * channelEnabled, channelLevel, savedLevel, activeFlags and channelOwner are all indexed by
     * channel 0 to 2, which is the event group minus one.
     */
    /**
     * Per-channel on/off flags; the shown commands read and toggle only index 1, through
     * setChannelActive.
     */
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean audioLoaded;
    private static boolean audioReady;
    /**
     * Per-channel levels; setSoundState only touches index 1, and savedLevel keeps the level
     * requested when that channel is switched on from 0.
     */
    /**
     * Slot 1 is the sound level that saveRecord writes into the progress record.
     */
    /**
     * Per-channel level; case 67 cycles index 1 through 0..4 and passes the new value to
     * setSoundState.
     */
    /**
	 * Index 1 is the value shown by spinner rows in drawFooter, where the left arrow needs it
	 * above 0 and the right arrow below 4, so arrows keep it within 0..4; it starts at 3.
	 */
    private static int[] channelLevel = {0, 3, 0};
    private static int[] savedLevel = {0, 3, 0};
    /**
     * All three flags are cleared at the end of every logic frame, inside the inner lock.
     */
    private static boolean[] activeFlags = new boolean[3];
    /**
     * A value of -1 means the channel has no owner; resetSounds sets index 1 back to this.
     */
    /**
     * Kind currently playing on channel 1 or 2, or -1 when none; channel 0 is never given an
     * owner.
     */
    private static int[] channelOwner = {-1, -1, -1};
    /**
	 * Holds 0xFD string slots.
	 */
    /**
     * Fixed at 253 entries, which is the bound restart clears.
     */
    private static  String [] stringTable = new String[253];
    /**
     * Byte position of each string's length field in the string resource; 0 means the string has
     * no record there.
     */
    private static final int[] recordIds = new int[253];
    /**
     * Report text left by runCheck; null means no report, and a non-null value makes the next
     * runCheck call clear it.
     */
    /**
     * null draws no overlay, a zero-length string fills the top half of the screen with 65280, and
     * any other text is drawn in red over the background rect. The overlay is painted after
     * everything else in paintScreen.
     */
    static String checkResult;
    /**
     * 129 entries: slot 0 keeps its default of 0, and the static initializer fills slots 1 to 128.
     */
    private static int[] sineTable = new int[129];
    /**
	 * Stays open across loading slices; the image phase closes and nulls it when done, so the
	 * audio phase can open /audio in its place.
	 */
    private static DataInputStream dataStream;
    private static int loadContext;
    private static int savedLoadContext;
    /**
     * Shared entry cursor for loadAudioStep and the string loader; it reaches 253 or
     * loadedObjects.length when a pass is finished.
     */
    /**
	 * Cursor through the image list while images load; the audio phase resets it to 0 when it
	 * opens its own stream.
	 */
    private static int loadCursor;
    /**
     * Number of bytes already consumed from dataStream; every skip is computed as target offset
     * minus this value.
     */
    private static int streamPos;
    private static int[] indexTable;
    private static boolean paused;
    private static boolean imagesLoaded;
    private static boolean audioLoaded2;
    private static boolean outfitsLoaded;
    private static long lastLoadTime;
    private static boolean gameEnded;
    private static short[][] glyphRanges;
    private static byte[][] mapData;
    private static byte[][] audioChunks;
    private static byte[][] audioExtras;
    private static Image[] images;
    private static byte[] kerningData;
    private static int frameCounter;
    private static boolean dirty2;
    private static byte[] decodeBuffer;
    private static int frameCount;
    private static int frameIndex;
    private static boolean hasDecodedImage;
    private static byte[][] frameData;
    private static short[][] charWidths;
    private static byte[][] frameDataCache;
    private static short[][] kerningRanges;
    private static byte[][] kerningValues;
    private static short[][] extraRanges;
    /**
	 * Scratch copy of String text for drawChars; it only grows, to at least 1000 chars.
	 */
    private static char[] charBuffer;
    /**
     * When non-null, drawn as a full-screen overlay over a 6710886 fill, using font pageIndex and
     * a vertical offset derived from cameraX.
     */
    private static String titleText;
    /** Game action bits: held, pressed since last poll, released while still pending */
    /**
     * Used as a bit mask: at the end of each logic frame, the bits set in releasedMask are
     * removed from it.
     */
    private static long heldMask;
    private static long lastTickMillis;
    private static long frameStartMillis;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static int columnWidth;
    private static int columnOffset;
    /**
     * cachedBlobs, blobStrides and menuData are indexed together by readPackedValue: data bytes, a
     * row stride, and per-depth byte widths.
     */
    private static byte[][] cachedBlobs;
    private static byte[][] menuData;
    private static short[] frameDurations;
    private static byte[] blobFlags;
    private static int[] decodedPixels = new int[83160];
    private static int[] optionY;
    private static int cursorX2;
    private static int fontGroupCount;
    /** Current locale */
    private static String currentLabel;
    private static int languageIndex;
    /** Installed language codes (comma separated string) */
    private static String languageList = "en,de";
    private static boolean hasSave;
    private static int activeSlot;
    private static int bestTime;
    private static int bonus;
    private static int clipHeight;
    /**
     * layoutLines writes all 20 slots here: one character count per line, then -1 for each unused
     * slot, which is where drawTextBox stops.
     */
    private static short[] lineLengths = new short[20];
    private static char alignMode;
    private static int level;
    private static int coins;
    private static int mode;
    private static int difficultySetting;
    private static int combo;
    private static int bonusCounter;
    private static int hint;
    /**
     * Built-in texts, one field per installed language (en, de) in the order of
     * localizedText: 0 the pause notice, 1 the sound question, 2 the language list title, 3 to 16 the labels of item
     * ids 43 to 56 (getOptionText).
     */
    private static  String [] labels = {
            "Game paused,Spiel angehalten",
            "Enable sound?,Ton einschalten?",
            "Language,Sprache",
            "Yes,Ja",
            "No,Nein",
            "Continue,Weiter",
            "OK,OK",
            "Back,Zur\u00fcck",
            "Select,W\u00e4hlen",
            "Exit,Beenden",
            "Menu,Men\u00fc",
            "Next,Weiter",
            "Skip,\u00dcberspringen",
            "Resume,Fortsetzen",
            "Loading,Laden",
            "Please wait,Bitte warten",
            "Sound,Ton"
    };
    private static int firstVisible;
    private static int lastSelected;
    private static int menuIndex;
    private static boolean lastInputOk;
    private static int menuCursor;
    private static int cursor;
    /**
     * Declared volatile, so a write made on one thread (the class is Runnable) is seen by other
     * threads without locking.
     */
    /**
     * Holds 1 while running and 2 while paused; suspendGame and resumeGame only act on those
     * values. Being volatile, a write made on one thread is seen by the others.
     */
    private static volatile int appState = 0;
    private static boolean exiting;
    private static volatile boolean loaded;
   /**
    * One row per menu: bit b of byte m marks item m * 8 + b as a candidate, and only the first
    * seven bytes are scanned, giving 56 items.
    */
    private static byte[][] conditionMasks = new byte[90][7];
    /**
     * -1 means nothing is queued; handleAction resets it on entry, so a value set by a command it
     * runs survives until the next processPendingAction.
     */
    private static int pendingAction = -1;
    /**
     * Action per softkey slot, where -128 marks an empty slot.
     */
    /**
    * Items whose table 1 slot value is not 2 are stored at that slot index; -128 marks an empty
    * slot.
    */
    private static int[] itemSlots = new int[6];
    /**
     * Maps each option position of a generic screen to the id passed to getOptionText; it needs at
     * least optionCount entries.
     */
    /**
    * Items whose slot value is 2, in the order added; only the first listItemCount entries are
    * valid.
    */
    private static int[] listItems = new int[16];
    private static int startTick;
    private static int elapsedTicks;
    private static int finishTick;
    private static boolean raceStarted;
    private static boolean raceFinished;
    private static boolean racePaused;
    private static int itemWidth;
    private static int itemHeight;
    private static boolean itemVisible;
    private static boolean itemTaken;
    private static boolean itemBlink;
    private static boolean itemActive = false;
    /**
     * Parent link per menu number, with 0 meaning no link; selectItem and the -4 target use it as
     * a back stack.
     */
    private static int[] parentMenus = new int[90];
    private static String messageText;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageColor;
    /**
     * Holds six heights per shape, one per sub-column, indexed (shape - 2) * 6 + subColumn and
     * measured in sixths of a tile. A height of 0 leaves that sub-column without a solid top.
     */
    private static byte[] slopeProfiles = {3, 4, 5, 6, 6, 6, 0, 0, 0, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 0, 3, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 6, 6, 6, 0, 0, 0, 2, 4, 6, 6, 6, 6, 6, 6, 6, 0, 2, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 3, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 3, 1, 2, 3, 3, 2, 1, 5, 4, 3, 2, 1, 0, 6, 4, 2, 0, 0, 0, 6, 6, 6, 0, 0, 0, 6, 6, 6, 4, 2, 0, 6, 6, 6, 0, 0, 0};
    private static int[][] trackSegments;
    private static int segmentCount;
    private static int segmentIndex;
    private static int segmentOffset;
    private static int[] spawnTime = new int[90];
    private static int[] entityState = new int[90];
    private static int[] entityTargetX;
    private static int[] entityTargetY;
    private static int[] entityTimer;
    private static int sortCount;
    private static int drawOrderCount;
    /**
    * Live entity indices ordered by entityX; sortPositions is the inverse map from entity index to
    * position here.
    */
    /**
     * The culling scan in renderScene relies on sortedEntities listing entity indices by ascending
     * entityX; activeList receives the indices found visible, and activeCount holds its length.
     */
    private static int[] sortedEntities = new int[90];
    private static int[] sortPositions = new int[90];
    private static int[] activeList = new int[90];
    private static int comboCount;
    private static int activeCount;
    private static int playerCount;
    private static int[] paletteRows = {135296, 304262, 135299, 202946, 33826, 67719, 32931, 37895, 33025, 32807, 43171, 41094};
    private static int barWidth;
    private static int[] cellEdgeA = {6402795, 10403839, 3952252, 45797, 16187136, 14000128, 3952252, 5876986, 5876986, 16760110, 3952252, 43263};
    private static int[] cellEdgeB = {16754513, 16760110, 9884927, 16514948, 8650703, 16774003, 9884927, 16737637, 6684600, 16777215, 9884927, 16777215};
    private static int[] bodyMass = new int[15];
    private static int[] carAccel = new int[15];
    private static int[] carLastX = new int[15];
    private static int[] carLastY = new int[15];
    private static int[] velY = new int[15];
    private static int[] bodySpin = new int[15];
    /**
     * Rest lengths of up to nine springs; a zero length switches that spring off.
     */
    private static int[] linkLength = new int[9];
    private static int[] jointStrength = new int[9];
    private static int[] jointBodyA = new int[9];
    private static int[] jointBodyB = new int[9];
    private static int[] boxOffsetX = new int[9];
    private static int[] boxOffsetY = new int[9];
    private static int[] boxOffsetX2 = new int[9];
    private static int[] boxOffsetY2 = new int[9];
    private static int mapWidth;
    private static int mapHeight;
    private static int spriteCount;
    private static int lastViewX;
    private static int animFrame;
    /**
     * One int per map cell, indexed by y * mapWidth + x. prepareAssets ORs the four upper layers
     * into it, and drawTile reads it as four 8-bit fields, two per pass.
     */
    private static int[] tileBits = new int[4096];
    private static byte[] objectTypes = new byte[96];
    private static short[] objectX = new short[96];
    private static short[] objectY = new short[96];
    private static short[] nameTable;
    private static short[] codeTable;
    private static boolean loaded2;
    private static boolean dirty3;
    private static Image tileCacheImage;
    private static Graphics overlayGraphics;
    private static int viewX;
    private static int viewY;
    private static int focusX;
    private static int focusY;
    private static int firstVisible2;
    private static int lastCol;
    private static int lastScrollX;
    private static int scrollPosX;
    private static int scrollPosY;
    private static int viewW;
    private static int viewH;
    private static long viewRect;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static int listX;
    private static int listY;
    private static int listPad;
    private static int scoreWidth = 108;
    private static int timerWidth = 72;
    private static int panelLeft;
    private static int panelTop;
    private static int panelPad;
    private static int cacheCols;
    private static int cellRows;
    private static boolean[] cellVisited;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int dragThreshold;
    private static int dragLimit;
    private static boolean demoMode;
    private static String statusText;
    private static boolean firstRun;
    private static boolean busyA;
    private static boolean busyB;
    private static boolean busyC;
    private static boolean bossAlive;
    private static int rescueIndex;
    private static int[] tileCounts;
    private static byte[] spriteBuf;
    private static int eventReadPos;
    private static int eventWritePos;
    /**
     * Twelve bytes, read and written in the same order at the end of the "gd" record.
     */
    /**
     * Per-level counts for 12 levels. buildStatsText sums them, getStatsLabel reads one, and
     * initStatBuffer zeroes them.
     */
    private static byte[] levelCollected;
    private static int checkCount;
    private static int checkLimit;
    private static boolean newRecord;
    /**
     * timerText and colChars are 8-glyph digit buffers. They are reset with fillChars using
     * digitChars[0] before digits are added.
     */
    private static char[] timerText;
    private static byte[] idleFrames = {0, 1, 2, 3, 4, 5};
    private static byte[] damageFrames = {13, 14, 15, 16};
    private static byte[] attackFrames = {6, 7};
    private static byte[] walkFrames = {7, 8};
    private static byte[] deathFrames = {9, 10, 11, 12};
    private static byte[] hitFrames = {1, 2, 4, 5};
    private static int selectionCount;
    private static int[] selectionSlots;
    private static boolean[] slotUnlocked;
    private static boolean[] slotCompleted;
    private static boolean[] slotNew;
    private static boolean selectionChanged;
    private static int unlockedCount;
    private static byte[] unlockOrder;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudOffset;
    private static int hudSpacing;
    private static boolean hudVisible;
    private static boolean hudDirty;
    private static boolean hudInitialized = false;
    /**
     * clampLimit only ever lowers progress[0]. resetState sets progress[1] to -1, so setLimit's
     * grow-only rule accepts any first value of 0 or more.
     */
    private static byte[] progress;
    private static byte flagMask;
    private static int bufferCounter;
    private static int bonusCount;
    private static int bonusStep;
    private static int bestCounter;
    /**
     * Eight characters each, with position 7 the lowest. drawScoreBox shows positions 0 to 5 and
     * reads position 6 only for the rolling effect.
     */
    private static char[] altHintChars;
    /**
     * Above 600000, state 20 shows the fixed string 205 instead of the counting display. Between 1
     * and 600000 it drives the countdown that ends at zero.
     */
    private static int scoreValue;
    private static char[] colChars;
    private static int scoreBonus;
    private static boolean pendingFlag;
    private static int targetSpeed;
    private static int timeLimit;
    private static int sinceCrashTicks;
    private static boolean expertMode;
    private static boolean dirty;
    private static int anchorIndex;
    private static int anchorX;
    private static int anchorY;
    /**
     * Drained by 16 per drawn frame in expert mode of state 20, adding 7500 score each time.
     */
    private static int bonusPoints;
    private static int fillTarget;
    private static int lastHitTime;
    private static boolean fastMode;
    private static int rowIndex;
    private static int[] tileStepsA;
    private static int[] tileStepsB;
    private static int slotTop;
    private static int bounds1;
    private static int bounds2;
    private static int bounds3;
    private static int bounds4;
    private static boolean facingRight;
    private static boolean crashed;
    private static int targetDX;
    private static int targetDY;
    private static boolean bonusPending;
    private static boolean bonusShown;
    private static boolean bonusTaken;
    private static int bonusTimer;
    private static Clock activeClock;
    private static boolean clockRunning;
    private static int cellRowIdx;
    private static int cellRowMax;
    private static int cellColIdx;
    private static int cellColMax;
    private static int[] spAnimStartTime = new int[9];
    private static byte[] spOld = new byte[9];
    /**
   * Current animation state per sprite slot (0 to 3); spOld holds the state from the previous call
   * so changes can be detected.
   */
    /**
     * One animation state per slot; sprite i uses slot i + 4.
     */
    private static byte[] spState = new byte[9];
    private static int[] spAnimIdx = new int[9];
    private static byte[] spNumTimesCountedOnLastFrame = new byte[9];
    private static boolean[] turning = new boolean[2];
    private static boolean[] fall = new boolean[2];
    private static boolean[] rearLights = new boolean[2];
    private static boolean[] spLFD = new boolean[2];
    private static byte[] spSlowRunFrames = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 2, 1};
    private static byte[] sElev_anim = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 2, 1};
    private static byte[] spFastRunFrameTicks = {5, 10, 15, 20, 25, 30, 35, 40, 45, 65, 70, 75, 80};
    private static byte[] spRunFrames = {12, 13, 14, 15, 16};
    private static byte[] spTurningFrames = {27, 28, 11, 10};
    private static byte[] spFallingFrames = {6, 7};
    private static byte[] spCrashFrames = {8, 9};
    private static byte[] spRearLightFrames = {5};
    private static byte[] spStandingFrames = {0, 1};
    private static byte[] spLookLR = {2, 1};
    private static byte[] spCheerFrames = {3, 4, 3};
    private static byte[] spChaseFrames = {5, 6, 7, 8, 9};
    private static byte[] spNav2Org = {0};
    private static byte[] spCheerRFrames = {4, 5, 4, 5, 4, 5, 4, 5};
    private static byte[] spCheerAirborne = {2, 3, 4, 3, 4, 3, 4, 3, 4, 2};
    private static byte[] spCheerLiftFrameTicks = {4, 6, 8, 10, 12, 14, 16, 18, 20, 24};
    private static byte[] spCheerAirborne2 = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static byte[] spCheerLiftFrameTicks2 = {2, 4, 6, 8, 10, 12, 38, 40, 42, 44, 46, 48};
    private static boolean clearHits;
    private static boolean blinkOn;
    private static boolean flashState;
    /**
	 * Selection seen on the previous drawFooter call; compared with getSetting to detect a
	 * change.
	 */
    private static int selectedIndex;
    /**
	 * Screen id for which topIndex was last laid out; a different currentIndex resets the list to
	 * the top.
	 */
    private static int lastScreen = -1;
    /**
	 * First visible row of the scroll list and, below, how many rows fit from it.
	 */
    private static int topIndex;
    private static int visibleCount;
    /**
	 * Set when the selection moves; while set, layout keeps adding rows past the column's capacity
	 * until the selected row is included. Nothing here clears it.
	 */
    private static boolean scrollDirty;
    private static String gameUrl;
    private static String gameLinkName;
    private static boolean linkAvailable;
    private static boolean linkOpened;
    private static String emptyLabel;
    private static String freeLinkUrl;
    private static Image splashImage;
    private static int bitmaskA;
    private static int bitmaskB;

    static {
        // acc and valueA form a pair that is updated together each step. valueA starts at 1 << 24,
        // which is 1.0 in the 24-bit fixed point implied by the >> 24 shifts, and acc starts at 0.
        long acc = 0;
        long valueA = 16777216;
        long coefA = 1263;
        long coefB = 205882;
        // Incremental rotation in fixed point fills the table from index 1
        for (int i = 0; i < 128; i++) {
            // temp keeps valueA from before this step, so the acc update below uses the old value
            // rather than the one just changed.
            long temp = valueA;
            valueA -= (coefA * valueA >> 24) + (coefB * acc >> 24);
            acc += (coefB * temp >> 24) - (coefA * acc >> 24);
            // acc >> 8 keeps 16 fractional bits instead of 24 before narrowing to int, and writing
            // at i + 1 leaves slot 0 at 0.
            sineTable[i + 1] = (int) (acc >> 8);
        }
    }




    /**
     * Reacts to two commands: "la" sets languageIndex to -1 and "gd" calls resetState. Any other string
     * is ignored, and a null command throws a NullPointerException at the first equals call.
     */
    private static void handleCommand(String command) {
        if (command.equals("la")) {
            languageIndex = -1;
            return;
        }
        if (command.equals("gd")) {
            resetState();
        }
    }


    /**
     * Runs the MIDlet's own cleanup through destroyApp(true) first and only then calls
     * notifyDestroyed, which tells the application manager that the MIDlet is destroyed.
     * notifyDestroyed does not call destroyApp itself, so dropping the first call would skip that
     * cleanup.
     */
    private static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }//exitApp()


    /**
     * Unpacks a rectangle built by packRect and makes its corner relative to the current region by
     * subtracting regionOffsetX from x and regionOffsetY from y. It then pushes the region with the extra
     * offset applied only to the translation, not to the dx and dy added to regionOffsetX and regionOffsetY.
     * For example, packRect(30, 40, 16, 8) with regionOffsetX 10, regionOffsetY 5 and offsets (2, 3)
     * translates by (22, 38), clips to 16 by 8, and adds 20 and 35 to regionOffsetX and regionOffsetY. Each
     * call needs a matching popTransform.
     */
    static final void drawPackedSprite(long packed, int offsetX, int offsetY) {
        int height = (int) packed & 0xFFFF;
        int width = (int) (packed >> 16) & 0xFFFF;
        int y = ((int) (packed >> 32) & 0xFFFF)- regionOffsetY;
        int x = ((int) (packed >> 48) & 0xFFFF) - regionOffsetX;

        pushTransform(x+ offsetX, y+ offsetY ,  width, height, x, y );
    }

    /**
     * Pushes a region whose translation and camera offset are both (x, y); each call needs a
     * matching popTransform.
     */
    private static void drawSpriteAt( int x, int y, int width, int height){
        pushTransform(x, y, width, height, x, y);
    }

    /**
     * Undoes the latest pushTransform. It skips the saved w and h, reads dy, dx, y and x back in
     * reverse order, then takes the enclosing size from the two slots just below, which belong to
     * the previous push or to beginFrame's base entry. With a base of 240 by 320 and one push of
     * (10, 20, 50, 60, 10, 20), cursorIndex goes from 8 to 2, the origin moves back by (10, 20)
     * and the clip becomes 240 by 320 again. Calling it with nothing pushed reads before index 0
     * and throws.
     */
    static final void popTransform() {
        cursorIndex -= 2;
        int dyCam = regionStack[--cursorIndex ];
        int dxCam = regionStack[--cursorIndex ];
        int yOff = regionStack[--cursorIndex ];
        int xOff = regionStack[--cursorIndex ];
        int h = screenHeight = regionStack[ cursorIndex - 1];
        int w = screenWidth = regionStack[ cursorIndex - 2];


        // The translation is reversed before the clip is set, so the clip's 0,0 corner falls on
        // the enclosing region's origin.
        screenGraphics.translate(-xOff, -yOff);
        setClip(screenGraphics, 0, 0, w , h);
        regionOffsetX -= dxCam;
        regionOffsetY -= dyCam;
    }

    /**
     * Sets the colour and fills the whole current region at the translated origin, using
     * screenWidth and screenHeight, which hold the innermost pushed size.
     */
    private static void fillRegion(int color) {
        Graphics gfx = screenGraphics;
        gfx.setColor(color);
        fillBox(screenGraphics, 0, 0, screenWidth , screenHeight);
    }

    /**
     * Draws text at the centre of the current region by passing half of screenWidth and half of
     * screenHeight to drawString, with 3 as the last argument, and returns drawString's
     * result. Null text draws nothing and returns 0.
     */
    private static int drawCenteredText(int id, String text, int extra) {
        if (text == null) return 0;

        return drawString(id, text, screenWidth >> 1, screenHeight >> 1, 3);
    }


    /**
     * Packs four values into one long: x in bits 48 to 63, y in 32 to 47, w in 16 to 31 and h in 0
     * to 15. drawPackedSprite and the unpack helpers read this layout. Every field should be
     * non-negative and fit in 16 bits, and w should also be below 32768, because w and h are
     * joined as an int and a negative int would sign-extend into the upper words. For example,
     * packRect(3, 4, 5, 6) is 0x0003000400050006.
     */
    private static long packRect(int x, int y, int w, int h) {
        return ((long) x << 48) | ((long) y << 32) | (w << 16) | h;
    }




    /**
     * Returns bits 32 to 47, the y field in packRect's layout.
     */
    private static int unpackHighWord(long packed) {
        return ((int) (packed >> 32)) & 0xFFFF;
    }

    /**
     * Returns bits 16 to 31, the w field in packRect's layout.
     */
    static final int rectWidth(long packed) {
        return ((int) (packed >> 16)) & 0xFFFF;
    }

    /**
     * Returns bits 0 to 15, the h field in packRect's layout.
     */
    static final int unpackLowWord(long packed) {
        return ((int) packed) & 0xFFFF;
    }

    /**
     * Starts a frame's region stack. It stores the Graphics, zeroes both camera offsets, records
     * the display size from Config as the base entry and clips to the full display. It must run
     * before any push or pop in the frame, because popTransform reads the base size from slots 0
     * and 1.
     */
    private static void beginFrame(Graphics screen) {
        screenGraphics = screen;
        cursorIndex = 0;
        regionOffsetX = 0;
        regionOffsetY = 0;
        screenWidth = regionStack[cursorIndex++] = Config.displayWidth;
        screenHeight = regionStack[cursorIndex++] = Config.displayHeight;
        setClip(screenGraphics, 0, 0, Config.displayWidth, Config.displayHeight);
    }

    /**
     * While frameClock.now() is at most 2500 past lastTick, paints a white screen with a black
     * status line showing whether audioData is non-null, and marks the display dirty. Once that
     * window has passed, it sets lastTick to 0 so later calls skip the check. With lastTick at
     * 1000, a now of 3000 draws the screen and a now of 4000 clears lastTick.
     */
    private static void drawSplash() {


        if (lastTick > 0) {
            if (lastTick >= frameClock.now() + (-2500)) {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, Config.displayWidth, Config.displayHeight);
                screenGraphics.setColor(0);
                // Uses the full display size from Config, not the current region's screenWidth and
                // screenHeight.
                screenGraphics.drawString("TST " + (audioData != null), Config.displayWidth / 2, Config.displayHeight / 2, Graphics.HCENTER | Graphics.TOP);
                markDirty(true);
            } else {
                lastTick = 0;
            }
        }

        // screenGraphics is always cleared on exit, so any later drawing through the region
        // helpers needs a fresh beginFrame.
        screenGraphics = null;
    }

    // Saves position, offset and size on the stack, then translates and clips to the new area
    private static final void pushTransform(int x, int y, int w, int h, int dx, int dy) {

        // Values are stored in the order x, y, dx, dy, w, h, the layout that popTransform reads
        // back from the top down.
        regionStack[cursorIndex ++] = x;
        regionStack[cursorIndex ++] = y;
        regionStack[cursorIndex ++] = dx;
        regionStack[cursorIndex ++] = dy;
        regionStack[cursorIndex ++] = w;

        // screenWidth and screenHeight track the innermost region, so fillRegion and
        // drawCenteredText work inside it.
        screenWidth = w;
        regionStack[cursorIndex ++] = h;
        screenHeight = h;

        screenGraphics.translate(x, y);
        applyClipRect(screenGraphics, 0, 0, w, h);
        // regionOffsetX and regionOffsetY receive dx and dy, which can differ from the translation x and y, as
        // drawPackedSprite's offsets show.
        regionOffsetX += dx;
        regionOffsetY += dy;
    }




    /**
     * Queues a kind 2 event for the sprite only when sprites[index] exists and its getChannel()
     * returns 1. index must be 0 to 18 for the sprites array, and that range also fits the 6-bit
     * arg1 field.
     */
    private static void updateAnimation(int index, int unusedA, int unusedB ) {

        if (sprites[index] != null && sprites[index].getChannel() == 1) {

            queueEvent(2, index, 100, 1000);

        }



    }//updateAnimation()


    /**
     * Queues a kind 5 event with arg1 set to 63, the largest value the 6-bit arg1 field holds,
     * arg2 set to 0 and arg3 set to 1000.
     */
    private static void playSound(int id) {

        queueEvent(5, 63, 0, 1000);



    }//playSound()


    /**
     * Queues a kind 7 event with arg1 set to 63 and zero in the other two fields.
     */
    private static void stopSound() {



        queueEvent(7, 63, 0, 0);


    }//stopSound()


    /**
     * Changes channel 1's level, returning at once if the level is unchanged. Going from nonzero
     * to 0 deactivates the channel and stores 0. Going from 0 to nonzero records the level in
     * savedLevel, activates the channel and returns without writing channelLevel. A change between
     * two nonzero levels sets activeFlags[1] and stores the new level, so going from 3 to 5 sets
     * activeFlags[1] and leaves channelLevel[1] at 5.
     */
    private static void setSoundState(int state) {
        int channel;
        int old;
        int value ;
        channel = 1;
        if ((value = state) == (old = channelLevel[channel])) {
            return;
        }

        if (value == 0 && old != 0) {
            setChannelActive(false, 1);
        } else if (value != 0 && old == 0) {
            savedLevel[channel] = value;
            setChannelActive(true, 1);
            return;
        } else {
            activeFlags[channel] =  true;
        }

        channelLevel[channel] = value;
    }//setSoundState()


    /**
     * Returns true when any of the three channelEnabled entries is set. With the initial values,
     * where index 1 is true, it returns true until that flag is cleared.
     */
    private static boolean isAnyChannelEnabled() {

        return channelEnabled[1] || channelEnabled[2] || channelEnabled[0];

    }//isAnyChannelEnabled()


    /**
     * Reports channelEnabled[1] only.
     */
    static final boolean isLeftHeld() {

        return channelEnabled[1];
    }//isLeftHeld()




    /**
     * Encodes the four values and appends the result. When all 16 slots are in use, the event is
     * dropped with no signal to the caller.
     */
    private static final void queueEvent(int kind, int arg1, int arg2, int arg3) {

        int event = encodeEvent(kind, arg1, arg2, arg3);

        if (commandCount < commandQueue.length) {
            commandQueue[commandCount++] = event;
        }
    }//queueEvent()

    /**
     * Places kind in bits 28 to 31, arg1 in 22 to 27, arg2 in 15 to 21 and arg3 in 0 to 14, with
     * no masking. Each value must therefore fit its field (arg1 up to 63, arg2 up to 127, arg3 up
     * to 32767) or it spills into the next field. For example, encodeEvent(2, 5, 100, 1000) is
     * 536870912 + 20971520 + 3276800 + 1000 = 561120232.
     */
    private static final int encodeEvent(int kind, int arg1, int arg2, int arg3) {
        return kind << 28 | arg1 << 22 | arg2 << 15 | arg3;
    }//encodeEvent()

    /**
     * Writes 0 into each of the first count slots whose kind and arg1 match, with -1 acting as a
     * wildcard for either; arg2 and arg3 are not compared. Slots are zeroed in place, so
     * commandCount and the order of the remaining events are unchanged, and count must not exceed
     * 16. The kinds queued here (2, 5 and 7) keep the sign bit clear, so the signed shift by 28
     * yields the kind itself.
     */
    private static final void removeEvents(int count, int kind, int arg) {
        for (int idx = 0; idx < count; idx++) {
            if (((kind == -1) || ((commandQueue[idx] & 0xF0000000) >> 28 == kind)) && ((arg == -1) || ((commandQueue[idx] & 0xFC00000) >> 22 == arg))) {
                commandQueue[idx] = 0;
            }
        }
    }


    /**
     * Resets channels[0] with 0 when it exists and isActive(true) returns true. It then sets
     * channelOwner[1] to -1 whether or not a reset happened.
     */
    private static final void resetSounds() {
        for (int i = 0; i < 1; i++) {
            if (channels[0] != null && channels[0].isActive(true)) {
                channels[0].reset(0);
            }
        }

        channelOwner[1] = -1;
    }

    /*
     * Plays packed sound events on a single effect player, streams per-language strings and data
     * blocks out of packed resources, and checks that each string fits its layout limits. Audio events
     * pack group, kind, lane and value into one int; tryAssignUnit decodes them to start, update or
     * pre-empt playback, releaseSlot stops it, and setChannelActive mutes or restores a channel. The
     * loaders share one forward-only stream: loadCursor is the entry cursor and streamPos the byte
     * position, so block loading and string loading must not run at the same time. runCheck loads
     * every string, scans a check resource and builds a text report in checkResult, then reloads the
     * strings for the current language.
     */

    private static int buttonMask;
    /**
     * Pending events in the same packed layout that tryAssignUnit decodes; only the first
     * commandCount entries are scanned.
     */
    /**
     * Fixed-capacity queue of encoded events; queueEvent drops new events once commandCount reaches
     * 16.
     */
    /**
     * Each entry is a packed int: bits 28-31 give the type and bits 22-27 the argument. Live
     * entries sit at indices 0..commandCount-1, and an entry of 0 marks a handled slot that gets
     * compacted away. The type is read with a signed shift, so any entry with bit 31 set gives a
     * negative type and lands in default.
     */
    private static final int[] commandQueue = new int[16];
    /**
     * Number of live entries at the front of commandQueue. Each logic frame recounts it while
     * closing gaps.
     */
    private static int commandCount;
    /**
	 * Shared scratch buffer filled by readResource, readChunk and the image loader; pixelData can
	 * point to it, so any other read into it overwrites pixels kept for reuse within a group.
	 */
    /**
     * Scratch buffer used by both loadRecord and saveRecord; it must be large enough for the longest
     * "gd" record, which is 38 bytes plus the length of progress.
     */
    private static byte[] dataBlob;
    static { dataBlob = new byte[83160]; }
    /**
	 * Per-font descriptor bytes copied from the blob; byte 0 selects the font type (0 system, 1
	 * glyph-frame), and the other bytes are read by offset in the methods below.
	 */
    private static byte[][] animFrames;
    static { animFrames = new byte[8][]; }
    private static int pageIndex;
    static { pageIndex = -1; }
    private static int cameraX;
    private static int cameraY;
    static { cameraY = -1; }
    private static int tickBase;

    // packed: group (bits 28-31) | kind (22-27) | lane (15-21) | value (0-14)
    private static final boolean tryAssignUnit(int packed) {
        // Example: (2 << 28) | (5 << 22) | (3 << 15) | 100 gives group 2, kind 5, lane 3, value
        // 100 and channel index i = 1.
        int kind = (packed & 0xFC00000) >> 22;
        int lane = (packed & 0x3F8000) >> 15;
        int value = (packed & 0x7FFF);
        int group = (packed & 0xF0000000) >> 28;
        // Channel index for the enable, level and owner arrays, which are only read with it when
        // group is 1 to 3.
        int i = group - 1;

        // A kind with no sprite counts as handled, so the caller gets true and nothing plays.
        if (sprites[kind] == null) {
            return true;
        }

        if (group == 1) {
            if (audioReady) {
                return true;
            }
        } else {
            // When this kind already owns channel 1 or 2, the running sound is updated in place
            // instead of being restarted.
            if (kind == channelOwner[1] || kind == channelOwner[2]) {
                if (audioReady) {
                    return false;
                }
                Effect animation = findPlayer(kind);
                if (animation != null) {
                    animation.update(value, lane);
                    return true;
                }
                return false;
            } else {
                for (int k = 0; k < 1; k++) {
                    // findPlayer tests the same conditions as this line, so here it returns
                    // channels[0] and the update cannot hit null.
                    if (channels[0] != null && channels[0].isActive(true) && channels[0].getSprite().getId() == kind) {
                        Effect animation = findPlayer(kind);
                        animation.update(value, lane);
                        channelOwner[i] = kind;
                        return true;
                    }
                }
            }
        }

        // New playback needs audio not to be ready, the channel enabled and its level above zero;
        // otherwise control drops to the last return.
        if (!audioReady && channelEnabled[i] && channelLevel[i] != 0) {
            Effect slot = null;
            Effect channel = null;

            // A sound owning channel 1 or 2 with a higher priority than the new sprite keeps
            // playing; the new event is dropped but still reported as handled.
            if (i != 0 && channelOwner[i] != -1
                    && findPlayer(channelOwner[i]) != null
                    && findPlayer(channelOwner[i]).getPriority() > sprites[kind].getPriority()) {
                return true;
            }

            // An idle player is reused. When it already holds this sprite it is started at once;
            // otherwise it is kept as the slot that gets the new sprite.
            for (int k = 0; k < 1; k++) {
                if ((channel = channels[0]) != null && !channel.isActive(true)) {
                    if (channel.getSprite() == sprites[kind]) {
                        if (channel.start(value, lane)) {
                            if (i != 0) {
                                channelOwner[i] = kind;
                            }

                            return true;
                        }
                        return false;
                    }
                    slot = channel;
                }
            }

            // With no idle player, the running sound may be displaced according to its channel and
            // priority.
            if (slot == null) {
                Sprite newItem = sprites[kind];
                int currentPriority = newItem.getPriority();
                int currentType = newItem.getChannel();
                boolean canDisplace = false;
                int bestPriority = Integer.MAX_VALUE;

                for (int k = 0; k < 1; k++) {
                    if (channels[0] != null && channels[0].isActive(true)) {
                        int runningPriority = channels[0].getPriority();
                        int runningType = channels[0].getSprite().getChannel();
                        // A running channel-0 sound gives way to one of equal or higher priority.
                        // A running sound on another channel gives way to a channel-0 sound only
                        // at strictly higher priority, and to a non-zero channel sound at equal or
                        // higher. Example: running channel 1 at priority 5 is not displaced by
                        // channel 0 at 5, but is displaced by channel 2 at 5. bestPriority is
                        // never lowered, so its terms never reject.
                        if (runningType == 0 && runningPriority <= currentPriority && runningPriority <= bestPriority
                                || runningType != 0 && currentType == 0
                                && runningPriority < currentPriority && runningPriority < bestPriority
                                || runningType != 0 && currentType != 0
                                && runningPriority <= currentPriority && runningPriority < bestPriority) {
                            canDisplace = true;
                        }
                    }
                }

                // Captures the displaced sound's state before the stop event clears it; group
                // runningType + 4 makes releaseSlot stop exactly that channel.
                if (canDisplace) {
                    boolean looping = channels[0].getSprite().isLooping();
                    int previousKind = channels[0].getSprite().getId();
                    int runningType = channels[0].getSprite().getChannel();
                    int position = channels[0].getVolume();
                    releaseSlot(encodeEvent(runningType + 4, previousKind, 0, 0));
                    // A looping sound pushed off by a sound on another channel is queued to
                    // restart at its saved position, as a start event with group runningType + 1.
                    if (looping && runningType != currentType) {
                        boolean shouldRequeue = true;

                        // Skips the restart if the queue already holds a group-7 event, a stop for
                        // that channel and kind, or a start for the same kind, so duplicates never
                        // pile up.
                        for (int k = 0; k < commandCount; k++) {
                            int runningGroup = (commandQueue[k] & 0xF0000000) >> 28;
                            int eventKind = (commandQueue[k] & 0xFC00000) >> 22;
                            // A kind of 63 stands for every kind, as in the dispatch loop.
                            eventKind = eventKind == 63 ? -1 : eventKind;
                            if (runningGroup == 7
                                    || runningGroup == runningType + 4
                                    && (eventKind == -1 || eventKind == previousKind)
                                    || runningGroup == runningType + 1 && eventKind == previousKind) {
                                shouldRequeue = false;
                                break;
                            }
                        }

                        if (shouldRequeue) {
                            queueEvent(runningType + 1, previousKind, position, 0);
                        }
                    }
                    slot = channels[0];
                }
            }

            // Only channels 1 and 2 record an owner, and only after start succeeds.
            if (slot != null) {
                slot.setSprite(sprites[kind]);
                if (slot.start(value, lane)) {
                    if (i != 0) {
                        channelOwner[i] = kind;
                    }
                } else {
                    return false;
                }
                return true;
            }
            return false;
        }

        // Reached when playback is blocked; only a looping sprite reports false.
        return !sprites[kind].isLooping();
    }

    /**
     * Groups 4 to 6 map to channels 0 to 2, kind 63 matches any sprite on the channel, and value
     * is passed to stop. Ownership of channels 1 and 2 is cleared even when nothing was stopped.
     */
    private static final void releaseSlot(int packed) {
        int kind = (packed & 0xFC00000) >> 22;
        int value = (packed & 0x7FFF);
        int group = (packed & 0xF0000000) >> 28;
        int channel = group - 4;

        for (int i = 0; i < 1; i++) {
            if (channels[0] != null
                    && channels[0].isActive(true)
                    && channels[0].getSprite().getChannel() == channel
                    && (kind == 63 || channels[0].getSprite().getId() == kind)) {
                channels[0].stop(value);
            }
        }

        if (channel != 0) {
            channelOwner[channel] = -1;
        }
    }

    static boolean isSlotActive(int slot) {
        return activeFlags[slot];
    }

    /**
     * Runs at most once: audioLoaded is set even when parsing throws, and players are only created
     * when the whole table parses.
     */
    private static void loadAudioTable() {
        if (!audioLoaded) {
            DataInputStream is = null;
            int count = 0;

            try {
                is = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                // The header is three skipped bytes and an entry count; pos tracks the absolute
                // byte offset so that offsets stored in sprites can be used later by readBlock.
                is.skipBytes(3);

                int entryCount = is.readUnsignedByte();
                int pos = 4;

                for (int i = 0; i < entryCount; i++) {
                    pos++;

                    // Each entry starts with a presence flag; absent entries take one byte and
                    // leave sprites[i] null.
                    if (is.readBoolean()) {
                        boolean allowMidi = is.readBoolean();
                        int priority = is.readUnsignedByte();
                        int loop = is.readUnsignedByte();
                        int volume = is.readUnsignedByte();
                        boolean collision = is.readBoolean();
                        byte extractOffs = is.readByte();
                        // Six field bytes follow the flag, so pos now points at this entry's
                        // 4-byte length prefix, which readBlock reads.
                        pos += 6;

                        int extractFile = extractOffs;

                        if (extractOffs == -1) {
                            extractFile = i; // identity
                        }

                        int offset = pos;

                        // An entry that names another entry reuses that entry's offset, so the
                        // named entry must come earlier in the table and be present.
                        if (extractFile != i) {
                            offset = sprites[extractFile].getOffset();
                        }

                        sprites[i] = new Sprite(
                                i,
                                priority,
                                loop,
                                volume,
                                allowMidi,
                                collision,
                                extractFile,
                                offset);

                        // Only entries that own their data carry a length int and payload inline;
                        // these are skipped to reach the next entry.
                        if (extractOffs == -1) {
                            count = is.readInt();
                            is.skipBytes(count);
                            pos += 4 + count;
                        }
                    }
                }

                is.close();

                for (int i = 0; i < 1; i++) {
                    channels[i] = new Effect();
                }
            } catch (Exception e) {
            }

            audioLoaded = true;
        }

    }

    /**
     * The stream only moves forward, so blocks must be requested in non-decreasing offset order.
     * Any failure, including a short read, returns null. Afterwards streamPos points just past
     * the payload: offset + 4 + length.
     */
    private static final byte[] readBlock(Sprite sprite) {
        try {
            dataStream.skipBytes(sprite.getOffset() - streamPos);
            byte[] data = new byte[dataStream.readInt()];
            readBytes(dataStream, data, 0, data.length);
            streamPos = sprite.getOffset() + 4 + data.length;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A later slot can take slot `type`'s block when it is still unloaded and its sprite's source
     * id equals type.
     */
    private static final boolean matchesType(int type, int slot) {
        return loadedObjects[slot] == null && sprites[slot] != null && sprites[slot].getSourceId() == type;
    }

    /**
     * Handles one entry per call and returns true once every entry is done, closing the stream, so
     * it is meant to be called repeatedly until it returns true.
     */
    private static boolean loadAudioStep() {
        if (loadCursor < loadedObjects.length) {
            boolean needsSound = canUseChannel(loadCursor);
            boolean needsLoad = loadedObjects[loadCursor] == null && needsSound;
            boolean isShared = false;

            for (int j = loadCursor + 1; j < loadedObjects.length; j++) {
                if (matchesType(loadCursor, j)) {
                    isShared = true;
                    break;
                }
            }
            if (needsLoad || isShared) {
                // One read serves both uses. Example: entry 2 is enabled and unloaded, and entry 5
                // has source id 2, so one block is stored in both. If entry 2 is disabled but
                // shared and still unloaded, the block is read and given only to entry 5.
                Object sound = (!needsLoad && (!isShared || loadedObjects[loadCursor] != null)) ? loadedObjects[loadCursor] : readBlock(sprites[loadCursor]);
                if (needsLoad) {
                    loadedObjects[loadCursor] = sound;
                }
                if (isShared) {
                    for (int j = loadCursor + 1; j < loadedObjects.length; j++) {
                        if (matchesType(loadCursor, j)) {
                            loadedObjects[j] = sound;
                        }
                    }
                }
            }
            // Only entries enabled for the current language count toward progress.
            if (needsSound) {
                loadProgress[1]++;
            }
            loadCursor++;
        }
        if (loadCursor == loadedObjects.length) {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {
                }

                dataStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Restarts the owner of channel 1 or 2: every sound on the channel is stopped (kind 63), then
     * a looping owner is queued to resume at its position. Example for channel 2: a stop with
     * group 6, then a start with group 3.
     */
    static final void resetChannel(int channel) {
        if (channel == 1 || channel == 2) {
            int kind = channelOwner[channel];

            if (kind != -1) {
                Sprite item = sprites[kind];
                if (item != null) {
                    Effect animation = findPlayer(kind);
                    if (animation != null) {
                        int position = animation.getVolume();
                        queueEvent(channel + 4, 63, 0, 0);
                        if (item.isLooping()) {
                            queueEvent(channel + 1, kind, position, 0);
                        }

                    }
                }
            }
        }
    }

    private static boolean canUseChannel(int type) {
        // True when the sprite exists and the value from readPackedValue(7, type, 0) has the flag
        // for the current loadContext.
        return sprites[type] != null && hasFlag(readPackedValue(7, type, 0), loadContext);
    }

    /**
     * Returns the player only while it is active and holds this kind; otherwise null, so callers
     * must check.
     */
    private static final Effect findPlayer(int kind) {
        for (int i = 0; i < 1; i++) {
            Effect animation = channels[0];

            if (animation != null
                    && animation.getSprite() != null
                    && animation.getSprite().getId() == kind
                    && animation.isActive(true)) {
                return animation;
            }
        }

        return null;
    }

    /**
     * Does nothing unless the state changes. Channel 0 is muted by queueing a stop for all of its
     * sounds, while channels 1 and 2 pause and later resume the player and update activeFlags.
     */
    private static final void setChannelActive(boolean active, int channel) {
        if (active != channelEnabled[channel]) {
            channelEnabled[channel] = active;

            if (active) {
                // restore
                if (savedLevel[channel] != 0) {
                    // A saved level of zero would leave the channel silent, so the default is used
                    // instead.
                    channelLevel[channel] = savedLevel[channel];
                } else {
                    channelLevel[channel] = 3; // default level
                }

                if (channel != 0) {
                    for (int i = 0; i < 1; i++) {
                        if (channels[0] != null
                                && channels[0].getSprite() != null
                                && channels[0].getSprite().getChannel() == channel) {
                            channels[0].resume();
                            activeFlags[channel] = true;
                        }
                    }
                }

            } else {
                // remember && mute
                savedLevel[channel] = channelLevel[channel];
                channelLevel[channel] = 0;

                if (channel == 0) {
                    queueEvent(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 1; i++) {
                        if (channels[0] != null
                                && channels[0].getSprite() != null
                                && channels[0].getSprite().getChannel() == channel) {
                            channels[0].pause(false);
                            activeFlags[channel] = false;
                        }
                    }
                }
            }
        }
    }

    static final int getChannelLevel(int channel) {
        return channelLevel[channel];
    }

    /**
     * Negative indexes give null; indexes must stay below 253.
     */
    private static String getString(int index) {
        if (index < 0) return null;
        return stringTable[index];
    }

    private static String getOptionText(int id) {
        // Example: id 43 maps to localizedText(3), and id 0 maps to stringTable[5].
        if (id >= 43) {
            return localizedText(id + 3 - 43);
        }
        return stringTable[id + 5];
    }

    private static void readStringOffsets() {
        DataInputStream dis = null;

        try {
            // The resource path is built from currentLabel, so that must be set first.
            dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/piup").append(currentLabel).toString()));
            // Layout: three header bytes, a record count, then records of an index short, a length
            // short and payload; recordIds keeps the offset of each record's length short, so the
            // first possible value is 7 and 0 can mean missing.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();

            int recordCount = dis.readUnsignedShort();
            int pos = 5;

            for (int i = 0; i < recordCount; i++) {
                int index = dis.readUnsignedShort();
                pos += 2;
                recordIds[index] = pos;

                int len = dis.readUnsignedShort();
                dis.skipBytes(len);
                pos += 2 + len;
            }

            // Read errors are swallowed, leaving the offsets recorded so far.
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Strings not flagged for the current language are dropped from the table. The count covers
     * flagged strings that have a record but are not loaded yet.
     */
    private static int countMissingStrings() {
        int count = 0;
        for (int i = 0; i < 253; i++) {
            if (hasFlag(readPackedValue(5, i, 0), loadContext)) {
                if (stringTable[i] == null && recordIds[i] != 0) {
                    count++;
                }
            } else {
                stringTable[i] = null;
            }
        }
        return count;
    }

    /**
     * Positions the cursor on the first string wanted for the current language; an already open
     * stream is left untouched.
     */
    private static void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/piup").append(currentLabel).toString()));
            streamPos = 0;
            loadCursor = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one new string per call and skips ones already loaded. It returns true after
     * passing index 253 and closing the stream.
     */
    private static boolean readNextString() {
        boolean done = false;

        while (loadCursor < 253 && !done) {
            try {
                dataStream.skipBytes(recordIds[loadCursor] - streamPos);
                int len = dataStream.readUnsignedShort();

                if (stringTable[loadCursor] == null) {
                    // streamPos below assumes readUTF consumed exactly len bytes, so the stored
                    // length must cover the whole UTF record including its own prefix.
                    stringTable[loadCursor] = dataStream.readUTF();
                    loadProgress[1]++;
                    done = true;
                } else {
                    dataStream.skipBytes(len);
                }

                streamPos = recordIds[loadCursor] + 2 + len;
                advanceIndex();
            } catch (Exception ioe) {
            }
        }

        if (loadCursor == 253) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }

    }

    /**
     * A second call dismisses the previous report. Otherwise every string is loaded with loadContext
     * -1, the check resource is scanned, and the strings for the saved language are reloaded.
     */
    static final void runCheck() {
        DataInputStream is;
        int ix;
        String string;
        int err;
        boolean isBounded;
        boolean useTruncate;
        int f1;
        int f2;
        int layoutId;
        int widthLimit;
        int heightLimit;
        long limits;
        byte count;
        byte checkMode;
        short stringId;

        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
            return;
        }

        savedLoadContext = loadContext;

        loadContext = -1;
        countMissingStrings();
        openStringStream();

        while (!readNextString()) {
        }

        StringBuffer res = new StringBuffer();
        StringBuffer b = new StringBuffer();

        try {
            // Records are a string id short (-1 ends the list), an entry count, and per entry a
            // mode byte, a layout byte and a font byte, plus a second font byte when mode is
            // non-zero; with mode 0 f2 equals f1.
            for (is = new DataInputStream(instance.getClass().getResourceAsStream("/$check")), stringId = is.readShort(); stringId != -1; stringId = is.readShort()) {
                count = is.readByte();
                b.setLength(0);

                for (int i = 0; i < count; i++) {
                    checkMode = is.readByte();
                    layoutId = is.readUnsignedByte();
                    f1 = f2 = is.readByte();

                    if (checkMode != 0) {
                        f2 = is.readByte();
                    }

                    string = getString(stringId);

                    if (string != null) {
                        switch (layoutId) {
                            case 65:
                                limits = LayoutConfig.slot70;
                                break;
                            case 67:
                                limits = LayoutConfig.slot52;
                                break;
                            case 78:
                                limits = LayoutConfig.slot10;
                                break;
                            case 84:
                                limits = LayoutConfig.slot85;
                                break;
                            case 50:
                                limits = LayoutConfig.popupLabelRect;
                                break;
                            case 69:
                                limits = LayoutConfig.entryTextRect;
                                break;
                            case 104:
                                limits = LayoutConfig.slot105;
                                break;
                            case 108:
                                limits = LayoutConfig.noticeRect;
                                break;
                            case 2:
                                limits = LayoutConfig.titleRect;
                                break;
                            case 68:
                                limits = LayoutConfig.pageCounterRect;
                                break;
                            case 76:
                                limits = LayoutConfig.longTextRect;
                                break;
                            case 49:
                                limits = LayoutConfig.popupItemRect;
                                break;
                            case 60:
                                limits = LayoutConfig.slot30;
                                break;
                            default:
                                limits = -1;
                                break;
                        }

                        // Unknown layout bytes give -1, which makes both fields 65535. The low
                        // field is compared with layoutLines and font heights, the high field
                        // with textWidth and checkTextFit.
                        heightLimit = (int) limits & 0xFFFF;
                        widthLimit = (int) (limits >> 16) & 0xFFFF;
                        isBounded = (checkMode != 0);
                        useTruncate = (checkMode == 2);

                        // Each failing test sets err and breaks out of the block, so err = 0 is
                        // reached only when every test passes.
                        checked:
                        {
                            if (isBounded) {
                                if (!useTruncate) {
                                    if (layoutLines(widthLimit, heightLimit, string, f2, f1) > heightLimit) {
                                        err = 5;
                                        break checked;
                                    }
                                } else {
                                    // In mode 2 the height test uses font f2 only when the string
                                    // contains "{h}".
                                    ix = string.indexOf("{h}");

                                    if (getFontHeight(ix < 0 ? f1 : f2) > heightLimit && heightLimit > 0) {
                                        err = 5;
                                        break checked;
                                    }
                                }

                                // Arguments are passed as (f2, f1) to parameters named (f1, f2),
                                // so checkTextFit's f1 is this entry's second font.
                                err = checkTextFit(string, widthLimit, f2, f1, useTruncate);

                                if (err != 0) {
                                    break checked;
                                }
                            } else if (animFrames[f1][0] == 1 && hasMissingGlyph(string, 0, string.length(), f1)) {
                                err = 2;
                                break checked;
                            } else if (textWidth(f1, string) > widthLimit && widthLimit > 0) {
                                err = 4;
                                break checked;
                            } else if (getFontHeight(f1) > heightLimit && heightLimit > 0) {
                                err = 5;
                                break checked;
                            }

                            err = 0; // standard case
                        }

                        // Entries that pass add nothing. Failures build the report as
                        // "id=entry:err,..." joined by "; ", for example "12=0:5,2:3".
                        if (err != 0) {
                            if (b.length() != 0) {
                                b.append(",");
                            }

                            b.append(i);
                            b.append(":");
                            b.append(err);
                        }

                    }
                }

                if (b.length() != 0) {
                    if (res.length() != 0) {
                        res.append("; ");
                    }

                    res.append(stringId);
                    res.append("=");
                    res.append(b);
                }
            }

            is.close();

            System.gc();

            try {
                Thread.sleep(50L);
            } catch (Exception tie) {
            }
        } catch (Exception e1) {
        }

        // Runs even after a failed scan, so the language and its strings are always restored and
        // any partial report is kept.
        loadContext = savedLoadContext;
        countMissingStrings();
        openStringStream();

        while (!readNextString()) {
        }

        checkResult = res.toString();
    }

    /**
     * Stops at 253 or at the next string that is flagged for the current language and has a
     * record.
     */
    private static void advanceIndex() {
        loadCursor++;
        while (loadCursor < 253 && (!hasFlag(readPackedValue(5, loadCursor, 0), loadContext) || recordIds[loadCursor] == 0)) {
            loadCursor++;
        }
    }

    /**
     * Returns 0 when the string fits, 2 for a missing glyph, 3 for a bad break, or 6 for too many
     * lines (over 20, or over 131 when useWork is set). An empty string returns 0.
     */
    private static final int checkTextFit(String str, int maxLines, int f1, int f2, boolean useWork) {
        int len = str.length(),
                i = 0,
                offset = -1,
                lineWidth, count;

        if (len <= 0) {
            return 0;
        } else for (count = 0; i < len && (lineWidth = measureLineLength(offset = selectFont(offset, str, i, f1, f2), maxLines, str, i)) != 0; ) {
            count++;

            if (animFrames[offset][0] == 1 && hasMissingGlyph(str, i, lineWidth, offset)) {
                return 2;
            }

            if ((i += lineWidth) >= len) {
                break;
            } else {
                // a line may only end after a space, hyphen, soft hyphen, zero-width space or '|'
                char delim = str.charAt(i - 1);
                // Example: "ab cd" broken after 3 characters ends on ' ' and passes; broken after
                // 2 it ends on 'b' and returns 3.
                if (delim != ' ' && delim != '-' && delim != '\u00ad' && delim != '\u200B' && delim != '|') {
                    return 3;
                }
            }
        }

        if (!useWork && count > 20 || useWork && count > 131) {
            return 6;
        }

        return 0;
    }

    private static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int clamp(int i, int a, int b) {
        return i < a ? a : (i > b ? b : i);
    }

    private static int getCosine(int i, int factor) {
        return getSine(i + 128, factor);
    }

    // quarter-wave table lookup, 512 steps per full turn, 16.16 fixed point
    private static int getSine(int phi, int factor) {
        // 129 table entries cover a quarter turn, and index >> 7 picks the quadrant. Example: phi
        // 200 reads sineTable[56]; phi 300 reads -sineTable[44].
        int index = phi & 511;
        long value = 0L;

        switch (index >> 7) {
            case 0:
                value = sineTable[index];
                break;
            case 1:
                value = (long) sineTable[256 - index];
                break;
            case 2:
                value = (long) (-sineTable[index - 256]);
                break;
            case 3:
                value = (long) (-sineTable[512 - index]);
                break;
        }

        return (int) (value * (long) factor >> 16);
    }

    private static int randomBelow(int i) {
        // i must be non-zero, since modulo by zero throws ArithmeticException.
        return (abs(Clock.nextInt()) % i);
    }

    // replaces each "{n}" whose number equals index with str
    private static void replaceArgument(StringBuffer s, int index, String str) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {

                int j = 0;
                int k = i + 1;

                // At most three characters after '{' are examined, so only zero to two digits
                // followed by '}' can match: "{12}" matches index 12, "{}" matches index 0, and
                // "{123}" is left unchanged.
                while (k < i + 4 && k < s.length()) {
                    int digit = s.charAt(k) - '0';

                    if (digit < 0 || digit >= 10) {
                        // 'M' == '}' - '0'
                        if (digit == 'M' && j == index) {
                            k++;
                            s.delete(i, k);
                            s.insert(i, str);
                            // Moves i past the inserted text, so braces inside str are never
                            // replaced.
                            i += str.length() - 1;
                        }
                        break;
                    }

                    j = j * 10 + digit;
                    k++;
                }
            }
        }
    }

    private static String getCsvField(String text, int fieldIndex, char delimeter) {
        int length = text.length();
        int pos = 0;

        for (pos = 0; pos <= length - 1; pos++) {
            // Fields are split on ',' (character 44) only. Example: "a,bb,c" with fieldIndex 1 returns
            // "bb"; a fieldIndex past the last field, or an empty trailing field after a final comma,
            // returns null.
            int n = text.indexOf(44, pos);
            n = (n == -1) ? length : n;

            if (fieldIndex == 0) {
                return text.substring(pos, n);
            } else {
                pos = n;
                fieldIndex--;
            }
        }
        return null;
    }

    private static int countBits(int i) {
        int count = 0;
        while (i != 0) {
            // Clears the lowest set bit on each pass, so 12 (binary 1100) gives 2; negative inputs
            // end after at most 32 passes.
            i &= i - 1;
            count++;
        }
        return count;
    }

    // reads an application property and decodes its "\\uXXXX" sequences
    private static String readAppProperty(String key) {
        String value;

        if ((value = instance.getAppProperty(key)) != null) {
            String src = value;
            StringBuffer buffer;
            buffer = new StringBuffer();
            String pattern = "\\u";

            int len;
            int pos;
            int last = -2;

            if (src != null) {
                for (pos = src.indexOf(pattern), len = src.length(); pos >= 0 && pos < len; pos = src.indexOf(pattern, (pos + 1))) {
                    if (pos > 0) {
                        buffer.append(src.substring((last >= 0 ? last + 6 : 0), pos));
                    }

                    buffer.append(String.valueOf((char) (Integer.parseInt(src.substring(pos + 2, pos + 6).trim(), 16))));
                    last = pos;
                }

                if (last >= 0) {
                    buffer.append(src.substring(last + 6));
                } else if (last == -2) {
                    buffer.append(src);
                }
            }

            value = buffer.toString();
        }

        return value;
    }

    private static int getDirectionX(int direction) {
        // Bit 0x2 gives +1 and bit 0x8 gives -1, and both together cancel; for example, direction
        // 0x6 gives x = 1 and y = 1.
        return (((direction & 0x2) >> 1) - ((direction & 0x8) >> 3));
    }

    private static int getDirectionY(int direction) {
        // Bit 0x4 gives +1 and bit 0x1 gives -1.
        return (((direction & 0x4) >> 2) - (direction & 0x1));
    }

    /*
     * Loads and draws the resources of a MIDlet game in time-sliced steps. loadResources is called
     * repeatedly: the first call reads database entries from /db or /dbgame, and later calls work out
     * which images and objects the current context needs, then decode images, audio, data and extra
     * state a slice at a time. loadOutfits parses /outfits into outfit records that link animation
     * keys and frame lists to image indices and palettes, and drawOutfit uses these records to draw
     * animated sprites. All state is static, including one reusable dataBlob buffer and one dataStream
     * that the image and audio phases take turns using. loadOutfits must run before loadResources or
     * drawOutfit, because both index the arrays it allocates.
     */


	private static int[] optionValues={0,3,0};
	private static int[] defaultOptionValues={0,3,0};
	static String currentText;
	// Loading progress: [0] total steps, [1] finished steps
	/**
     * Index 1 is bumped once for each data block or string loaded, so callers can track progress.
     */
	/**
     * Loading progress as two counters: index 0 holds the total and index 1 the amount done, as
     * read by drawProgressBar.
     */
	/**
     * Element 1 counts processed load steps, one for each bit cleared from pendingLoadSteps.
     */
	private static int[] loadProgress;
	static { loadProgress = new int[2]; }
	/**
	 * Copy of the extras from the last recomputation, compared element by element to detect a
	 * change.
	 */
	private static int[] loadExtras;

	private static boolean dataLoaded;
	private static boolean extraLoaded;
	private static boolean loadStarted;
	private static boolean reloadRequested;

	private static short[][] outfits;
	private static byte[][] imageInfo;
	private static byte[][] palettes;
	private static byte[][] paletteAlpha;
	/**
	 * Per-image mark: 1 when an outfit used by the current context references the image, otherwise
	 * 0.
	 */
	private static byte[] imageNeeded;
	private static int imageCount;

	/**
	 * True while no image of the current pixel group has read that group's pixel block, so the
	 * block must be skipped at the next group boundary.
	 */
	private static boolean groupUnread;
	private static byte[] pixelData;
	private static int pixelWidth;
	private static int pixelHeight;
	private static boolean pixelDataValid;

	private static short[][] valueTables;

	private static byte[][] textStyles;
	private static Font[] fonts;
	static { fonts = new Font[8]; }

	private static int counter;
	private static int menuDbCount;
	private static int gameDbCount;
	private static byte[][] dbEntries;
	private static byte[] dbEntryFlags;
	private static int gameState;
	private static byte[] saveData;
	private static int bufferSize;
	/**
     * Bit mask of load steps still to run. Each call to loadGameDataStep clears and runs only the
     * lowest set bit.
     */
	private static int pendingLoadSteps;
	private static int pendingResource;

	/**
	 * Fills dataBlob with a single read call and returns its count; exceptions are swallowed, so a
	 * resource that cannot be opened gives 0.
	 */
	private static int readResource(final String path) {
		int length=0;
		try {
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream(path));
			length=stream.read(dataBlob);
			stream.close();
		} catch(final Exception e) {
		}
		return length;
	}

	// Reads the chunk with the given index from a file of length-prefixed chunks into dataBlob
	private static int readChunk(final String path, final int index, final boolean unusedFlag) {
		// Each chunk is an unsigned-short length followed by that many bytes, and a zero length
		// ends the list. For index 2, chunks 0 and 1 are skipped and chunk 2 is read. Asking past
		// the end returns 0.
		int length=0;
		try {
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream(path));
			length=stream.readUnsignedShort();
			int chunk=0;
			while(length>0) {
				if(chunk==index) {
					stream.readFully(dataBlob, 0, length);
					break;
				}
				stream.skipBytes(length);
				length=stream.readUnsignedShort();
				chunk++;
			}
			stream.close();
			return length;
		} catch(final Exception e) {
		}
		return length;
	}

	private static int readBytes(final DataInputStream stream, final byte[] data, final int offset, final int length) throws IOException {
		stream.readFully(data, offset, length);
		return length;
	}

	private static boolean hasFlag(final int index, final int mask) {
		// With mask 0 this is always false, so loadResources in context 0 keeps only entries whose flag
		// byte is 0.
		if((readPackedValue(8, index, 0)&mask)!=0) {
			return true;
		}
		return false;
	}

	// Runs one slice of resource loading; returns true once everything for the context is loaded
	private static final boolean loadResources(final int context, final int[] extras, final boolean unusedFlag, final boolean unusedFlag2) {
		// While channel 0 reports busy through isBusy(true), nothing loads and the progress shows
		// 0 of 1.
		boolean blocked=false;
		for(int i=0; i<1; i++) {
			if(channels[0]!=null && channels[0].isBusy(true)) {
				blocked=true;
				break;
			}
		}
		if(blocked) {
			loadProgress[0]=1;
			loadProgress[1]=0;
			return false;
		}
		final long now=Clock.now();
		// The first call only loads database entries and sets up the extra-load count; it returns
		// false, and the real work starts on the next call.
		if(!loadStarted) {
			lastLoadTime=now;
			final int count=context==0 ? menuDbCount : gameDbCount;
			final int base=context==0 ? 0 : menuDbCount;
			final String path=context==0 ? "/db" : "/dbgame";
			boolean fileRead=false;
			// Offset 4 skips the file header; the file is read only once a wanted entry turns out
			// to be missing, and then the offset catches up past the i earlier entries before
			// entry i is copied.
			int offset=4;
			for(int i=0; i<count; i++) {
				final boolean wanted=dbEntryFlags[base+i]==0 || hasFlag(dbEntryFlags[base+i], context);
				if(dbEntries[base+i]==null && wanted) {
					if(!fileRead) {
						readResource(path);
						fileRead=true;
						for(int j=0; j<i; j++) {
							offset+=getUnsignedShort(dataBlob, offset)+2;
						}
					}
					final int length=getUnsignedShort(dataBlob, offset);
					final byte[] entry=new byte[length];
					System.arraycopy(dataBlob, offset+2, entry, 0, length);
					dbEntries[base+i]=entry;
				} else if(!wanted) {
					dbEntries[base+i]=null;
				}
				// After the first read, every entry is stepped over, so offset always points to
				// entry i+1 when the next iteration starts.
				if(fileRead) {
					offset+=getUnsignedShort(dataBlob, offset)+2;
				}
			}
			unpackTables();
			int flagLoads=0;
			// Only the low 24 bits are pending requests; bit 0x1000000 is always unlocked and
			// counted.
			final int pending=pendingResource&0xffffff;
			if(pending!=0) {
				pendingLoadSteps|=pending;
				flagLoads=countBits(pending);
			}
			final int baseFlag=0x1000000;
			pendingLoadSteps|=baseFlag;
			final int total=flagLoads+countBits(baseFlag);
			extraLoaded=total==0;
			if(!extraLoaded) {
				loadProgress[0]=total;
				loadProgress[1]=0;
			} else {
				loadProgress[0]=1;
				loadProgress[1]=0;
			}
			loadStarted=true;
			return false;
		}
		if(!reloadRequested && context==loadContext) {
			boolean changed;
			if(loadExtras==null && extras==null) {
				changed=false;
			} else {
				changed=true;
				if(loadExtras!=null && extras!=null && loadExtras.length==extras.length) {
					changed=false;
					for(int i=loadExtras.length-1; i>=0; i--) {
						if(loadExtras[i]!=extras[i]) {
							changed=true;
							break;
						}
					}
				}
			}
			// Unchanged context and extras: continue the current plan instead of recomputing it.
			if(!changed) {
				if(dataLoaded && imagesLoaded && audioLoaded && extraLoaded) {
					// Even when everything is already loaded, the result stays false until at
					// least 1000 ms have passed since loading started.
					if(now-lastLoadTime<1000L) {
						return false;
					}
					loadStarted=false;
					return true;
				}
				final int timeBudget=frameRate;
				boolean working;
				// Phases run in a fixed order, images then audio then data then extra, and the
				// loop always runs at least once. It keeps going until all phases are done or
				// frameRate milliseconds have passed since this call began.
				do {
					if(!imagesLoaded) {
						imagesLoaded=loadImages();
						working=true;
					} else if(!audioLoaded) {
						if(dataStream==null) {
							dataStream=new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
							streamPos=0;
							loadCursor=0;
						}
						audioLoaded=loadAudioStep();
						working=true;
					} else if(!dataLoaded) {
						openStringStream();
						dataLoaded=readNextString();
						working=true;
					} else if(!extraLoaded) {
						extraLoaded=instance.loadGameDataStep();
						working=true;
					} else {
						working=false;
					}
				} while(working && Clock.now()-now<timeBudget);
				return false;
			}
		}
		// A new context, changed extras or an explicit reload request recomputes what must be
		// loaded; progress is then rebuilt as the remaining extra count plus missing images,
		// needed objects and pending data.
		reloadRequested=false;
		loadContext=context;
		if(extras!=null) {
			if(loadExtras==null || loadExtras.length!=extras.length) {
				loadExtras=new int[extras.length];
			}
			System.arraycopy(extras, 0, loadExtras, 0, extras.length);
		} else {
			loadExtras=null;
		}
		int pendingExtra;
		if(extraLoaded) {
			pendingExtra=0;
		} else {
			pendingExtra=loadProgress[0];
		}
		int missingImages=0;
		for(int i=0; i<imageCount; i++) {
			imageNeeded[i]=0;
		}
		// Mark every image used by an outfit of the current context or its extras
		for(int i=0; i<78; i++) {
			boolean used;
			if(outfits[i]!=null) {
				if(!hasFlag(readPackedValue(6, i, 0), loadContext)) {
					used=false;
					if(loadExtras!=null) {
						for(int j=loadExtras.length-1; j>=0; j--) {
							if(loadExtras[j]==i) {
								used=true;
								break;
							}
						}
					}
				} else {
					used=true;
				}
			} else {
				used=false;
			}
			if(used) {
				final int frames=getFrameCount(i);
				final short[] outfit=outfits[i];
				for(int j=0; j<frames; j++) {
					imageNeeded[getFrameImage(outfit, j)]=1;
				}
			}
		}
		// Images that are no longer needed are released here; needed images already in memory are
		// kept and not counted again.
		for(int i=0; i<imageCount; i++) {
			if(imageNeeded[i]==0) {
				images[i]=null;
			} else if(images[i]==null) {
				missingImages++;
			}
		}
		// The image scan restarts from index 0 with the first group treated as unread.
		loadCursor=0;
		groupUnread=true;
		// A stream left open by an unfinished phase is dropped, so every phase reads from its start.
		dataStream=null;
		pixelDataValid=false;
		imagesLoaded=missingImages==0;
		int objectCount=0;
		for(int i=0; i<loadedObjects.length; i++) {
			final boolean needed=canUseChannel(i);
			if(needed) {
				objectCount++;
			}
			if(!needed) {
				loadedObjects[i]=null;
				for(int j=0; j<1; j++) {
					// A channel still playing an object that was just released is stopped and
					// detached.
					if(channels[j]!=null && channels[j].getSprite()!=null && channels[j].getSprite().getId()==i) {
						channels[j].stop();
						channels[j].source=null;
					}
				}
			}
		}
		audioLoaded=objectCount==0;
		final int dataCount=countMissingStrings();
		dataLoaded=dataCount==0;
		loadProgress[0]=pendingExtra+missingImages+objectCount+dataCount;
		return false;
	}

	private static void drawSprite(final Graphics graphics, final int outfit, final int x, final int y) {
		drawOutfit(graphics, outfit, x, y, 0);
	}

	private static int getPartWidth(final int outfit) {
		// Header short 5 is the frame width, read as unsigned.
		return outfits[outfit][5]&0xffff;
	}

	private static int getPartHeight(final int outfit) {
		return outfits[outfit][6]&0xffff;
	}

	private static Image getOutfitFrameImage(final int outfit, final int frame) {
		final int image=getFrameImage(outfits[outfit], frame);
		return images[image];
	}

	private static void loadOutfits() {
		try {
			// Fixed at 78 slots to match the loop in loadResources; slots past the file's outfit count
			// stay null.
			outfits=new short[78][];
			final DataInputStream stream=new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			imageCount=stream.readUnsignedShort();
			imageInfo=new byte[imageCount][];
			imageNeeded=new byte[imageCount];
			images=new Image[imageCount];
			for(int i=0; i<imageCount; i++) {
				final byte[] info=new byte[5];
				// Only bytes 2 to 4 come from the file (mode, then a big-endian group number);
				// bytes 0 and 1 later receive the palette index from the header of an outfit that
				// uses the image.
				readBytes(stream, info, 2, 3);
				imageInfo[i]=info;
			}
			final int outfitCount=stream.readUnsignedShort();
			stream.readByte();
			for(int i=0; i<outfitCount; i++) {
				final byte[] header=new byte[14];
				readBytes(stream, header, 0, 14);
				final int keyCount=stream.readUnsignedShort();
				final byte[] keys=new byte[keyCount*4<<1];
				readBytes(stream, keys, 0, keyCount*4<<1);
				final int frames=stream.readUnsignedShort();
				final byte[] frameList=new byte[frames<<1];
				readBytes(stream, frameList, 0, frames<<1);
				// Layout: 7 header shorts, key count, 4 shorts per key, frame count, frame image indices
				final short[] outfit=new short[8+keyCount*4+1+frames];
				outfits[i]=outfit;
				for(int j=0; j<7; j++) {
					outfit[j]=readShort(header, j<<1);
				}
				outfit[7]=(short)keyCount;
				for(int j=0; j<keyCount*4; j++) {
					outfit[j+8]=readShort(keys, j<<1);
				}
				outfit[8+keyCount*4]=(short)frames;
				for(int j=0; j<frames; j++) {
					outfit[8+keyCount*4+1+j]=readShort(frameList, j<<1);
				}
				final int count=getFrameCount(i);
				for(int j=0; j<count; j++) {
					final int image=getFrameImage(outfit, j);
					imageInfo[image][0]=header[0];
					imageInfo[image][1]=header[1];
				}
			}
			final int paletteCount=stream.readUnsignedShort();
			palettes=new byte[paletteCount][];
			paletteAlpha=new byte[paletteCount][];
			for(int i=0; i<paletteCount; i++) {
				// Each palette entry takes 3 bytes; the alpha table is optional, and its slot
				// stays null when its length is 0.
				final int size=stream.readUnsignedShort()*3;
				final byte[] colors=new byte[size];
				readBytes(stream, colors, 0, size);
				palettes[i]=colors;
				final int alphaSize=stream.readUnsignedShort();
				if(alphaSize>0) {
					final byte[] alpha=new byte[alphaSize];
					readBytes(stream, alpha, 0, alphaSize);
					paletteAlpha[i]=alpha;
				}
			}
			stream.close();
			return;
		} catch(final Exception e) {
			return;
		}
	}

	private static boolean loadImages() {
		// Unneeded indices are stepped over quickly, but the loop stops after the first image it
		// actually decodes, so each call costs at most one decode.
		for(boolean loaded=false; loadCursor<imageCount && !loaded; loaded=loadNextImage()) {
		}
		if(loadCursor==imageCount) {
			try {
				dataStream.close();
			} catch(final Exception e) {
			}
			dataStream=null;
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded=false;
		try {
			if(dataStream==null) {
				dataStream=new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				dataStream.skipBytes(5);
			}
			final int group=getImageGroup(loadCursor);
			// Images in the same group share one pixel block (width, height, then width*height
			// bytes). At a group boundary, the previous block is skipped unless some image already
			// read it, which keeps the stream aligned with the next block.
			if(loadCursor!=0 && group!=getImageGroup(loadCursor-1)) {
				pixelDataValid=false;
				if(groupUnread) {
					// Skip the pixel data of a group that was not needed
					pixelWidth=dataStream.readUnsignedShort();
					pixelHeight=dataStream.readUnsignedShort();
					final int size=pixelWidth*pixelHeight;
					dataStream.skipBytes(size);
				}
				groupUnread=true;
			}
			final boolean reuse=hasLoadedInGroup(group, loadCursor);
			if(imageNeeded[loadCursor]==1 && images[loadCursor]==null) {
				groupUnread=false;
				final byte[] info=imageInfo[loadCursor];
				final int palette=(info[0]&0xff)<<8|info[1]&0xff;
				final int mode=info[2]&0xff;
				// An image whose group already has a loaded predecessor reuses the pixels in
				// pixelData instead of reading the block again.
				if(!reuse) {
					pixelWidth=dataStream.readUnsignedShort();
					pixelHeight=dataStream.readUnsignedShort();
					pixelDataValid=true;
					pixelData=dataBlob;
					readBytes(dataStream, pixelData, 0, pixelWidth*pixelHeight);
				}
				final boolean rotated=decodeImage(decodedPixels, pixelData, pixelWidth, pixelHeight, palettes[palette], paletteAlpha[palette], mode);
				// When decodeImage reports a rotation, width and height are swapped for the RGB
				// image.
				final Image image=Image.createRGBImage(decodedPixels, rotated ? pixelHeight : pixelWidth, rotated ? pixelWidth : pixelHeight, true);
				loadProgress[1]++;
				images[loadCursor]=image;
				loaded=true;
			}
		} catch(final Exception e) {
		}
		// The cursor always advances, even when decoding throws, so one bad image cannot stall
		// loading.
		loadCursor++;
		return loaded;
	}

	private static boolean hasLoadedInGroup(final int group, final int index) {
		// Walks back through consecutive images of the same group. Example: images 4, 5 and 6
		// share a group, and only 4 is loaded; asking for 6 checks 5, then 4, and returns true.
		if(pixelDataValid && index>0 && group==getImageGroup(index-1)) {
			if(images[index-1]!=null) {
				return true;
			}
			return hasLoadedInGroup(group, index-1);
		}
		return false;
	}

	private static int getImageGroup(final int index) {
		final byte[] info=imageInfo[index];
		return(info[3]&0xff)<<8|info[4]&0xff;
	}

	private static int getFrameCount(final int outfit) {
		return outfits[outfit][8+((outfits[outfit][7]&0xffff)<<2)];
	}

	private static final int getFrameImage(final short[] outfit, final int frame) {
		final int listStart=8+((outfit[7]&0xffff)<<2);
		// The frame number wraps modulo the frame count, so frame 5 of a 3-frame outfit picks
		// entry 2; the count must not be 0.
		return outfit[listStart+1+frame%outfit[listStart]];
	}

	private static void drawOutfit(final Graphics graphics, final int outfit, final int x, final int y, final int time) {
		final short[] data=outfits[outfit];
		int drawX=x+data[3];
		int drawY=y+data[4];
		final int frameWidth=data[5]&0xffff;
		final int frameHeight=data[6]&0xffff;
		final short anchor=data[1];
		final int keyCount=data[7]&0xffff;
		final short speed=data[2];
		// Bit 0x80 scales the low 7 bits by 10, so 0x85 gives 50 time units per key and 0x05 gives
		// 5.
		final int frameTime=(speed&0x80)!=0 ? (speed&0x7f)*10 : speed&0x7f;
		int frame=time;
		short transform=0;
		if(keyCount>0) {
			// Each key is 4 shorts: frame, transform, x offset, y offset. Example: time 120, frame
			// time 50 and 3 keys select key 120/50%3 = 2, at index 16.
			final int key=8+(time/frameTime%keyCount<<2);
			transform=data[key+1];
			drawX+=data[key+2];
			drawY+=data[key+3];
			frame=data[key+0]&0xffff;
		}
		// A single image larger than one frame is drawn as a sprite sheet
		boolean sheet=true;
		Image image=null;
		// The frame list length is the array length minus 8+4*keys+1, so only outfits with at most
		// four frame entries can be drawn as a sheet, and the sheet is always frame entry 0.
		if(data.length>(keyCount<<2)+13) {
			sheet=false;
		} else {
			image=images[getFrameImage(data, 0)];
			final int width=image.getWidth();
			final int height=image.getHeight();
			if(frameWidth==0 || frameHeight==0 || width<=frameWidth && height<=frameHeight || height<=frameWidth && width<=frameHeight) {
				sheet=false;
			}
		}
		if(sheet) {
			// The anchor is turned into a top-left position, because the region is drawn with
			// TOP|LEFT.
			if((anchor&Graphics.RIGHT)>0) {
				drawX-=frameWidth;
			} else if((anchor&Graphics.HCENTER)>0) {
				drawX-=frameWidth>>1;
			}
			if((anchor&Graphics.BOTTOM)>0) {
				drawY-=frameHeight;
			} else if((anchor&Graphics.VCENTER)>0) {
				drawY-=frameHeight>>1;
			}
			final int width=image.getWidth();
			// At least one column. Example: a 96-pixel-wide sheet with 32-pixel frames has 3
			// columns, so frame 4 is taken from x=32, one frame height down.
			final int columns=(frameWidth>width ? frameWidth : width)/frameWidth;
			drawImageRegion(graphics, image, frame%columns*frameWidth, frame/columns*frameHeight, frameWidth, frameHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		final Image frameImage=images[getFrameImage(data, frame)];
		if(transform==0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawImageRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, drawX, drawY, anchor);
	}

	private static void initTextStyle(final int index, final int color) {
		// Bytes 2 to 4 hold the red, green and blue parts of color; the other bytes are zero, and
		// the font is the default system, plain, medium font.
		final byte[] style=new byte[7];
		style[0]=0;
		style[1]=0;
		style[2]=(byte)(color>>16);
		style[3]=(byte)(color>>8);
		style[4]=(byte)color;
		style[5]=0;
		style[6]=0;
		textStyles[index]=style;
		fonts[index]=Font.getFont(0, 0, 0);
	}

	private static int drawString(final int style, final String text, final int x, final int y, final int anchor) {
		// Draws the whole text on the screen's Graphics and returns whatever drawText
		// returns.
		return drawText(style, screenGraphics, text, 0, text.length(), x, y, anchor);
	}

    /*
     * Renders and measures text in two kinds of font: type 0 wraps a MIDP system Font, and type 1
     * draws each character as a frame chosen from per-font glyph tables. loadFonts fills those tables
     * and the animFrames descriptors from dataBlob, and it must run first, because every draw and
     * measure path indexes them by font. Each table pairs a short[27] of up to eight character ranges
     * with a byte array; findRange and lookupGlyphWidth search it, and glyphAdvance, glyphSpacing and
     * layoutWidth turn entries into pixel widths that drawText uses for anchoring. Smaller helpers
     * list a font's drawable characters and read key and timing state.
     */

	private static int levelIndex;
	/**
	 * 64 bytes, one bit per key code from -255 to 255 (see isKeyHeld).
	 */
	/**
     * One bit per key code after masking with 0x1FF, so each of these three arrays needs at least
     * 64 bytes.
     */
	/**
     * keyBitmap, keyPressMap and keyHoldMap each have 64 bytes, indexed 0..63 by the clearing loop
     * at the end of a logic frame.
     */
	private static byte[] keyBitmap;
	static { keyBitmap = new byte[64]; }
	private static Thread[] workerThreads;
	static { workerThreads = new Thread[5]; }
	/**
     * Time source that drawSplash compares lastTick against.
     */
	/**
     * Gives millisecond timestamps for the last press, the last release and the audio toggle.
     */
	/**
     * Ticked once per logic frame. Its getTime() feeds lastPaintTime, the splash timers of state 3 and
     * menuCursor comparisons.
     */
	/**
     * Time base for menu timing and the game; it is paused and restarted with the game, and it is
     * the parent of activeClock.
     */
	private static final Clock frameClock;
	static { frameClock = new Clock(null); }
	/**
     * Every digit array stores entries of this table, and the arithmetic takes digit -
     * digitChars[0] as the numeric value, so the ten characters must be consecutive.
     */
	private static char[] digitChars;
	static { digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<'}; }
	private static int auxCount;
	/**
	 * Draws length characters starting at offset and returns the width drawn, so callers can
	 * advance x; text may be a String or a char[]. The font type decides the path, and any other
	 * type draws nothing and returns 0.
	 */
	private static int drawText(int fontIndex, Graphics g, Object text,
								int offset, int length, int x, int y, int anchor) {
		Font f;
		if (animFrames[fontIndex][0] == 0) {
			if (length == 0) return 0;
			byte[] af = animFrames[fontIndex];
			// Type 0 takes its colour as RGB from descriptor bytes 2, 3 and 4.
			g.setColor((af[2] & 0xff) << 16 | (af[3] & 0xff) << 8
					| (af[4] & 0xff));
			g.setFont(f = fonts[fontIndex]);
			// Graphics.drawChar and drawChars do not accept VCENTER, so it is swapped for TOP and
			// y is raised by half the font height.
			if ((anchor & 2) != 0) {
				anchor ^= 2;
				anchor |= 0x10;
				y -= getFontHeight(fontIndex) / 2;
			}
			y += af[6];
			boolean isString = text instanceof String;
			byte b;
			// With nonzero extra spacing each char is drawn alone and followed by b pixels; the
			// last gap is taken off the result, so 3 chars of width 5 with b=2 return 15+6-2=19.
			if ((b = af[5]) != 0) {
				int startX = x;
				int i = 0;
				while (i < length) {
					char ch = isString ? ((String) text).charAt(offset + i)
							: ((char[]) text)[offset + i];
					g.drawChar(ch, x, y, anchor);
					x += f.charWidth(ch);
					x += b;
					i++;
				}
				return x - startX - b;
			} else if (isString) {
				String s = (String) text;
				if (charBuffer == null || charBuffer.length < s.length())
					charBuffer = new char[max(1000, s.length())];
				// The whole string is copied, so offset indexes charBuffer the same way it indexed
				// s.
				s.getChars(0, s.length(), charBuffer, 0);
				g.drawChars(charBuffer, offset, length, x, y, anchor);
				return f.substringWidth(s, offset, length);
			} else {
				g.drawChars((char[]) text, offset, length, x, y, anchor);
				return f.charsWidth((char[]) text, offset, length);
			}
		} else if (animFrames[fontIndex][0] == 1) {
			if (length == 0) return 0;
			byte[] af = animFrames[fontIndex];
			boolean isString = text instanceof String;
			y += af[3];
			int ascent = getAscent(af);
			int advanceWidth = getAdvanceWidth(af);
			boolean kerning = af[9] != 0;
			int lineHeight = getLineHeight(fontIndex);
			int pw = getPartWidth(ascent);
			byte b = af[6];
			// Anchors are applied by hand using the measured width: RIGHT shifts left by the full
			// width, HCENTER by half, and BOTTOM, VCENTER and BASELINE adjust y against the line
			// height.
			if ((anchor & 8) > 0)
				x -= layoutWidth(fontIndex, text, offset, length, pw);
			else if ((anchor & 1) > 0)
				x -= layoutWidth(fontIndex, text, offset, length, pw) >> 1;
			if ((anchor & 0x20) > 0)
				y -= lineHeight;
			else if ((anchor & 2) > 0)
				y -= lineHeight >> 1;
			else if ((anchor & 0x40) > 0) y -= lineHeight - af[4];
			int startX = x;
			int advanceAmount = 0;
			int fontIdx = af[13];
			short[] rangeTable = charWidths[fontIdx];
			byte[] data = frameData[fontIdx];
			int i = offset;
			int end = length + offset;
			while (i < end) {
				// advanceAmount holds the previous character's glyphSpacing, so each glyph is
				// placed after the spacing of the one before it; it is 0 for the first glyph.
				int newX = x + advanceAmount;
				char ch = isString ? ((String) text).charAt(i)
						: ((char[]) text)[i];
				int frameIdx = lookupGlyphWidth(data, rangeTable, ch);
				advanceAmount = glyphSpacing(af, rangeTable, ch, pw);

				switch (frameIdx) {
					case -2:
						// missing glyph: draw a red box in its place
						g.setColor(0xff0000);
						fillBox(g, newX, y, pw, lineHeight);
						break;
					case -1:
						// A char with no frame draws nothing, but if it is the last one its
						// spacing is still added to the returned width.
						if (i == end - 1) newX += advanceAmount;
						break;
					default:
						drawOutfitFrame(g, ascent, newX, y, frameIdx);

						if (kerning) {
							int kIdx = findRange(kerningRanges[fontIdx], ch);
							// The second table is read only when the char lies in one of its
							// ranges; its byte is a frame drawn over the glyph, b pixels lower.
							byte kerningVal = kIdx >= 0 ? frameDataCache[fontIdx][kerningRanges[fontIdx][kIdx * 3 + 2]
									+ ch - kerningRanges[fontIdx][kIdx * 3]]
									: (byte) -1;
							if (kerningVal != -1) drawOutfitFrame(g,
									advanceWidth, newX, y + b, kerningVal);
						}
						break;
				}

				x = newX + glyphAdvance(fontIndex, af, rangeTable, ch, pw);
				// Descriptor byte 14 is taken off between glyphs but not after the last, which
				// layoutWidth mirrors.
				if (i < end - 1) x -= af[14];
				i++;
			}
			return x - startX;
		}
		return 0;
	}

	private static int charWidth(int fontIndex, char ch) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0)
			return fonts[fontIndex].charWidth(ch);
		else if (fontType == 1) {
			byte[] af = animFrames[fontIndex];
			short[] widthTable = charWidths[af[13]];
			int pw = getPartWidth(getAscent(af));
			return glyphAdvance(fontIndex, af, widthTable, ch, pw);
		}
		return 0;
	}

	private static int textWidth(int fontIndex, Object text) {
		// Measures the whole String or char[] through measureText.
		return text instanceof String ? measureText(fontIndex, text, 0,
				((String) text).length()) : measureText(
				fontIndex, text, 0, ((char[]) text).length);
	}

	private static int measureText(int fontIndex, Object text, int offset,
								   int length) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0) {
			// For type 0, leading {...} tags are skipped and one trailing space is dropped before
			// measuring, and the extra per-char spacing counts only between characters.
			if (length == 0) return 0;
			boolean isString = text instanceof String;
			int i = offset;
			int end = length + offset;
			// skip leading {...} tags
			boolean isTag = (isString ? ((String) text).charAt(i)
					: ((char[]) text)[i]) == '{';
			while (i < end && isTag) {
				i++;
				isTag = (isString ? ((String) text).charAt(i)
						: ((char[]) text)[i]) != '}';
				if (!isTag && ++i < end) {
					isTag = (isString ? ((String) text).charAt(i)
							: ((char[]) text)[i]) == '{';
				}
			}
			length = end - i;
			char ch = isString ? ((String) text).charAt(i + length - 1)
					: ((char[]) text)[i + length - 1];
			if (ch == ' ') length--;
			byte pixelSpacing = animFrames[fontIndex][5];
			int width = text instanceof String ? fonts[fontIndex]
					.substringWidth((String) text, i, length) : fonts[fontIndex]
					.charsWidth((char[]) text, i, length);
			return width + pixelSpacing * (length - 1);
		} else if (fontType == 1) {
			byte[] af = animFrames[fontIndex];
			int pw = getPartWidth(getAscent(af));
			return layoutWidth(fontIndex, text, offset, length, pw);
		}
		return 0;
	}

	static final int getFontHeight(int fontIndex) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0)
			return fonts[fontIndex].getHeight();
		else if (fontType == 1) return getLineHeight(fontIndex);
		return 0;
	}

	/**
	 * Returns true when any character, other than the tag and break characters {, }, |, soft
	 * hyphen and zero-width space, maps to the -2 entry that drawText fills with a red box.
	 */
	private static boolean hasMissingGlyph(String text, int i, int length,
										   int fontIdx) {
		byte[] af = animFrames[fontIdx];
		short[] rangeTable = charWidths[af[13]];
		byte[] dataTable = frameData[af[13]];
		for (int j = i; j < i + length; j++) {
			char ch;
			if ((ch = text.charAt(j)) != '{' && ch != '}' && ch != '|'
					&& ch != '\u00ad' && ch != '\u200b') {
				int w = lookupGlyphWidth(dataTable, rangeTable, ch);
				if (w == -2) return true;
			}
		}
		return false;
	}

	// Reads a table of character ranges and their per-character bytes
	// from the data blob; returns the offset after the table.
	private static final int loadGlyphTable(int fontIndex, byte[][] dataArray,
											short[][] widthArray, int offset) {
		// Blob layout: a short total of data bytes, a range-count byte, then for each range a
		// start short, an end short and one byte per character. A total of 0 leaves both arrays
		// null for this font.
		int totalGlyphWidth = readShort(dataBlob, offset);
		offset += 2;
		if (totalGlyphWidth > 0) {
			short[] widthData;
			// 27 slots fit eight triples of start, end and data offset, plus the three summary
			// slots. For example, ranges A..C and a..b give 65,67,0 and 97,98,3, with 5 data
			// bytes.
			widthArray[fontIndex] = widthData = new short[27];
			dataArray[fontIndex] = new byte[totalGlyphWidth];

			int rangeCount = 0;
			int dataIndex = 0;

			rangeCount = dataBlob[offset++];
			for (int i = 0; i < rangeCount; i++) {
				int startChar = readShort(dataBlob, offset);
				offset += 2;
				int endChar = readShort(dataBlob, offset);
				offset += 2;
				int numChars = endChar - startChar + 1;
				System.arraycopy(dataBlob, offset, dataArray[fontIndex],
						dataIndex, numChars);
				offset += numChars;
				widthData[i * 3] = (short) startChar;
				widthData[i * 3 + 1] = (short) endChar;
				widthData[i * 3 + 2] = (short) dataIndex;
				dataIndex += numChars;
			}
			// slot 24: range count, 25/26: lowest and highest character
			widthData[24] = (short) rangeCount;
			widthData[25] = widthData[0];
			// Slot 26 is the end of the last range, so this span assumes ranges are stored in
			// ascending order.
			widthData[26] = widthData[3 * (rangeCount - 1) + 1];
		}
		return offset;
	}

	private static void loadFonts() {
		int j, bi = 0;
		short tableCount;
		readResource("/fnt");
		// A 3-byte header is skipped before the glyph-table count.
		bi += 3;
		tableCount = dataBlob[bi++];
		charWidths = new short[tableCount][];
		frameData = new byte[tableCount][];
		kerningRanges = new short[tableCount][];
		frameDataCache = new byte[tableCount][];
		for (int i = 0; i < tableCount; i++) {
			int fontIndex = j = i;
			bi += 2;
			bi = loadGlyphTable(j, frameData, charWidths, bi);
			bi = loadGlyphTable(fontIndex, frameDataCache, kerningRanges, bi);
			// Override entries are grouped fontGroupCount ways, and only the group whose index equals
			// languageIndex is applied; each of its 4-byte entries holds a big-endian char and one byte
			// for each of the two tables.
			for (int k = 0; k < fontGroupCount; k++) {
				byte kc = dataBlob[bi++];
				for (int m = 0; m < kc; m++) {
					if (k == languageIndex) {
						char ch = (char) (dataBlob[bi] << 8 | dataBlob[bi + 1]
								& 0xff);
						bi += 2;
						byte w1 = dataBlob[bi++];
						byte w2 = dataBlob[bi++];
						int rangeOffset = charWidths[fontIndex][(j = findRange(
								charWidths[fontIndex], ch)) * 3 + 2];
						frameData[fontIndex][rangeOffset + ch
								- charWidths[fontIndex][j * 3]] = w1;
						rangeOffset = kerningRanges[fontIndex][(j = findRange(
								kerningRanges[fontIndex], ch)) * 3 + 2];
						frameDataCache[fontIndex][rangeOffset + ch
								- kerningRanges[fontIndex][j * 3]] = w2;
					} else {
						// Entries of other groups are skipped rather than applied.
						bi += 4;
					}
				}
			}
		}
		tableCount = dataBlob[bi++];
		extraRanges = new short[tableCount][];
		kerningValues = new byte[tableCount][];
		for (int i = 0; i < tableCount; i++) {
			int fontIndex = j = i;
			bi += 2;
			int size = readShort(dataBlob, bi);
			bi += 2;
			// animFrames must already have a slot for every descriptor, since this writes into it
			// without allocating the outer array.
			animFrames[i] = new byte[size];
			System.arraycopy(dataBlob, bi, animFrames[i], 0, size);
			bi += size;
			// Only type-1 fonts with byte 12 equal to 1 carry a third table, which glyphAdvance
			// uses for extra width.
			if (animFrames[i][0] == 1 && animFrames[i][12] == 1) {
				bi = loadGlyphTable(fontIndex, kerningValues, extraRanges, bi);
			}
		}
		for (int i = 0; i < 8; i++) {
			if (animFrames[i][0] == 0) {
				byte style = animFrames[i][1];
				// The style byte packs the MIDP Font face (0x60), style (bits 0-2) and size (0x18)
				// fields.
				fonts[i] = Font.getFont(style & 0x60,
						style & 7, style & 24);
			}
		}
	}

	private static final int getAdvanceWidth(byte[] af) {
		// Little-endian 16-bit value from bytes 10-11, the frame set passed to drawOutfitFrame for
		// second-table overlays.
		return (af[10] & 0xff) | ((af[11] & 0xff) << 8);
	}

	private static final int getAscent(byte[] af) {
		// Little-endian 16-bit value from bytes 7-8, used for part sizes and as the glyph frame
		// set.
		return (af[7] & 0xff) | ((af[8] & 0xff) << 8);
	}

	/**
	 * Linear scan of the triples: j steps onto each range's end and then jumps to the next start.
	 * It returns the range index or -1.
	 */
	private static int findRange(short[] widthTable, char ch) {
		short s = widthTable[24];
		int j = 0;
		for (int i = 0; i < s; i++) {
			if (ch >= widthTable[j++] && ch <= widthTable[j]) return i;
			else
				j += 2;
		}
		return -1;
	}

	private static final int lookupGlyphWidth(byte[] dataTable,
											  short[] widthTable, char ch) {
		int i = findRange(widthTable, ch);
		// The index is the range's data offset plus the char's distance from the range start; with
		// the A..C and a..b example, 'b' reads byte 3+1=4.
		if (i >= 0) return dataTable[widthTable[i * 3 + 2] + ch
				- widthTable[i * 3]];
		// -1 means no range holds ch, while a stored -2 marks a missing glyph.
		return -1;
	}

	private static final int glyphAdvance(int fontIdx, byte[] af,
										  short[] widthTable, char ch, int advance) {
		// Characters outside the font's lowest-to-highest span get 0, leaving glyphSpacing to
		// supply their width.
		if (ch < widthTable[25] || ch > widthTable[26]) return 0;
		else {
			if (af[12] != 0) {
				short[] ranges;
				int extraIdx = findRange((ranges = extraRanges[fontIdx]), ch);
				if (extraIdx >= 0) {
					byte extraWidth = kerningValues[fontIdx][ranges[extraIdx * 3 + 2]
							+ ch - ranges[extraIdx * 3]];
					// For example, base 10, extra byte 7 and descriptor byte 1 equal to 5 give 12.
					return advance + extraWidth - af[1];
				}
				return advance;
			}
			return advance;
		}
	}

	private static final int glyphSpacing(byte[] af, short[] widthTable,
										  char ch, int advance) {
		if (ch >= widthTable[25] && ch <= widthTable[26]) return af[1]
				- advance;
		else {
			// Outside the span, byte 2 gives a fixed width when it is non-negative; otherwise the
			// part width is used.
			if (af[2] < 0) return advance;
			return af[2];
		}
	}

	/**
	 * Walks the text backwards, skipping '|' and jumping from '}' back to its '{', and adds
	 * glyphAdvance plus glyphSpacing for each counted char.
	 */
	private static final int layoutWidth(int fontIndex, Object text,
										 int offset, int length, int partWidth) {
		if (length == 0) return 0;
		int totalWidth = 0;
		String sText = null;
		char[] cText = null;
		if (text instanceof String) sText = (String) text;
		else
			cText = (char[]) text;
		int startX = 0;
		int cutOff;
		if ((cutOff = animFrames[fontIndex][14]) != 0) startX = cutOff;
		byte[] af = animFrames[fontIndex];
		int wordStart = -1;
		int fontIdx = af[13];
		short[] widthTable = charWidths[fontIdx];
		// walk backwards, skipping {...} tags
		for (int i = length - 1; i >= 0; i--) {
			char ch;
			if ((ch = sText != null ? sText.charAt(offset + i)
					: cText[offset + i]) != '|') {
				if (ch == '}') {
					do {
						i--;
					} while ((ch = sText != null ? sText
							.charAt(offset + i)
							: cText[offset + i]) != '{'
							&& i >= 0);
					continue;
				} else if (ch != '\u00ad' && ch != '\u200b') {
					if (wordStart == -1) wordStart = i;
				} else
					i--;
				totalWidth += glyphAdvance(fontIndex, af, widthTable, ch,
						partWidth);
				if (i <= wordStart) {
					totalWidth += glyphSpacing(af, widthTable, ch, partWidth);
					// The overlap is taken off once per char and added back once after the loop,
					// so n glyphs lose n-1 overlaps: three chars of 8 with overlap 2 give
					// 24-6+2=20.
					totalWidth -= startX;
				}
			}
		}
		totalWidth += startX;
		return totalWidth;
	}

	private static final int getLineHeight(int fontIndex) {
		byte[] af = animFrames[fontIndex];
		// A system font (type 0) has no frame parts; its line is the font's own height.
		if (af[0] == 0) return fonts[fontIndex].getHeight();
		int ch = getPartHeight(getAscent(af));
		// Frame part height plus the top offset in byte 3 and the bottom padding in byte 4.
		return ch + af[3] + af[4];
	}

	/**
	 * Steps pageIndex through the eight fonts; past the last it resets to -1, clears titleText and
	 * calls markDirty(true).
	 */
	private static void nextFont() {
		pageIndex++;
		cameraX = 0;
		if (pageIndex >= 8) {
			pageIndex = -1;
			titleText = null;
			markDirty(true);
			return;
		}
		// Only type-1 fonts whose two frame resources both load are shown; any other font recurses
		// straight to the next one, at most eight times.
		if (animFrames[pageIndex][0] == 1 && getOutfitFrameImage(
				getAscent(animFrames[pageIndex]), 0) != null
				&& getOutfitFrameImage(getAdvanceWidth(animFrames[pageIndex]),
				0) != null) {
			int fontIdx = animFrames[pageIndex][13];
			short[] rangeTable = charWidths[fontIdx];
			byte[] widthTable = frameData[fontIdx];
			StringBuffer sb = new StringBuffer();
			// collect every character the font can draw
			for (int i = 0; i < rangeTable[24]; i++) {
				for (int j = rangeTable[i * 3]; j <= rangeTable[i * 3 + 1]; j++) {
					int w;
					if ((w = lookupGlyphWidth(widthTable, rangeTable,
							(char) j)) != -1 && w != -2) sb.append((char) j);
				}
			}

			titleText = sb.toString();
		} else
			nextFont();
	}

	final static int readKeys() {
		// Returns one bit, checking key one, then fire, key two and key five, so a higher-priority
		// key hides the rest.
		if (isUpKeyHeld(false)) return /* bit0 (0x1) */1;
		else if (isDownKeyHeld(false)) return /* bit2 (0x4) */4;
		else if (isLeftKeyHeld(false)) return /* bit3 (0x8) */8;
		else if (isRightKeyHeld(false)) return /* bit1 (0x2) */2;
		else return 0;
	}

	private static boolean isKeyHeld(int i) {
		if (i >= -255 && i <= 255) {
			// Masking with 511 maps negative codes into the upper half of the 512 bits; for
			// example, code 53 reads byte 6, bit 5, and code -1 reads byte 63, bit 7.
			final int idx = (i & 511) >> 3;
			final int mask = 1 << (i & 7);
			return (keyBitmap[idx] & mask) != 0;
		} else return false;
	}

	private static boolean isLongBitSet(int index) {
		long mask = 1L << index;
		return (heldMask & mask) != 0;
	}

	private static void clearBits() {
		for (int i = 64; --i >= 0;)
			keyBitmap[i] = 0;
	}

	final static int getElapsedTicks() {
		return lastPressTime;
	}

	final static int getAdjustedTime(int code, int ms) {
		int base = frameClock.getTime();
		int d = lastPressTime;
		int d2 = lastReleaseTime;
		// Returns lastPressTime negated only when code matches it and either it is below lastReleaseTime or
		// frameClock is fewer than 800 time units past it.
		if (code == d && (d < d2 || base - d < 800)) return -d;
		return d;
	}

    /*
     * Turns keypad events into game input, runs debug keypad codes, stores settings and progress in
     * record stores, and holds fixed-point, packed-table and indexed-image helpers for the game. Key
     * presses and releases arrive on the event thread and are handled under one shared lock. They
     * update per-key bitsets and the game-action masks, and may trigger pause, menu or debug commands.
     * The state "la" saves only the language index and "gd" saves the progress block; both use one
     * scratch buffer and a single record per store, and a failed load falls back to handleCommand. A
     * loop on a separate thread repaints the canvas at a fixed target frame time.
     */
    /**
     * Everything is static, so all input, save and timing state is shared by every caller; only
     * restart and the MIDlet itself need an instance.
     */

    private static boolean inMenu;
    private static int animPhase;
    /** Debug code typed on the keypad */
    private static int debugCode;
    /**
     * A bit set by a press is read as pressed until polled; if the key is released first,
     * releasedMask lets the release be applied after that poll.
     */
    private static long pressedMask;
    private static long releasedMask;
    private static byte[] keyPressMap;
    static { keyPressMap = new byte[64]; }
    private static byte[] keyHoldMap;
    static { keyHoldMap = new byte[64]; }
    private static short[] blobStrides;
    private static int     languageCount = countListItems(languageList);
    private static boolean dragStartY;
    /**
     * Cursor position per menu, indexed by menu number, so each menu keeps its own cursor when it
     * is left and re-entered.
     */
    private static int[] actionCodes;
    static { actionCodes = new int[90]; }
    /**
     * Screen index that selects the packed descriptor, the built-in text and the option source
     * used by the selection methods.
     */
    /**
     * Selects both the drawing case in paintScreen and the row passed to readPackedValue for
     * per-state opcodes and flags.
     */
    /**
	 * Screen id used by drawFooter and paintItem to pick per-screen behaviour (15, 49 and 56
	 * are special-cased) and to index actionCodes.
	 */
    private static int currentIndex;
    private static int listItemCount;
    private static int fadeMax;
    /**
     * onceOpcodeRun and stateThreadStarted are one-shot guards. Each lets its per-state action run once and then
     * stays true; the shown code never clears them.
     */
    private static boolean onceOpcodeRun;
    private static long lastEventTime;
    private static boolean[] flagTable;
    private static boolean autoMode;
    private static boolean altLabels;
    private static int counterF;
    private static int counterH;
    private static int unlockedLevel;
    private static int bonusLimit;
    private static boolean cheatsEnabled;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;


    /**
     * Runs on the event thread under lock. It updates the key bitsets, handles pause and soft
     * keys, then game actions, debug codes, menu cursor stepping and finally handleAction. Each
     * step may consume the key and return early.
     */
    static final void applyKeyEvent(int key)
    {
        synchronized (lock)
        {
            if(key == 0)
                return;

            // Remember last time we received an event
            lastPressTime = frameClock.millis();

            // Mark key state
            if(key >= -255 && key <= 255)
            {
                // Isolate key mapped in our bitsets
                int keyBit   = key & 0x01FF;
                // Negative codes wrap into the upper half: key -1 gives 0x1FF = 511, so idx 63 and
                // mask 1<<7.
                int idx  = keyBit>>3;
                int mask = 1<<(keyBit&7);
                // A press sets the pressed and down bits and clears any pending hold bit left by
                // an earlier quick release.
                keyPressMap[idx] |= mask;
                keyBitmap[idx]   |= mask;
                keyHoldMap[idx]  &= ~mask;
            }

            // While paused every key is consumed; the left soft key resumes the game
            boolean pauseConsumed;
            // While paused, every key stops here so no game action leaks through; only -6 resumes.
            if(isPaused())
            {
                if(key == -6) resumeGame(false);
                pauseConsumed = true;
            }
            else
            if(key == -6) {pauseConsumed = tryAction(0) || tryAction(5); }
            else
            if(key == -7) {pauseConsumed = tryAction(1) || tryAction(3); }
            else
            if(key == 0 ) pauseConsumed = tryAction(3);
            else
                pauseConsumed = false;

            // Check special key action
            if(pauseConsumed)
                return;

            // Check standard game actions regardless of MIDlet implementation
            int action = getGameAction(key);
            // getGameAction also maps key 0 to FIRE; clearing it here means FIRE comes only from
            // isGameActionFire.
            if(action == Canvas.FIRE) action = 0;

            // Is it the FIRE key?
            if(isGameActionFire(key)) action = Canvas.FIRE;

            if(action != 0)
            {
                // Setting pressed and held together and dropping a stale release keeps a fast
                // press-release-press from being lost.
                pressedMask  |= 1L<<action;
                heldMask     |= 1L<<action;
                releasedMask &= ~(1L<<action);
            }

            // Debug codes: '*' starts a code, digits are shifted in as hex nibbles, '#' runs it

            // '*' always resets the code to 0 so that digits can build a fresh value.
            if (key == Canvas.KEY_STAR)
                debugCode = 0;
            else
            if (key == Canvas.KEY_POUND)
            {
                // '#' with nothing typed just marks the code as finished.
                if (debugCode == 0) debugCode = -1;
                else
                {
                    int command = debugCode;
                    // The command switch runs only while cheatsEnabled is set, and flagQ is cleared before
                    // every attempt. The audio, font and camera codes further down run either way.
                    if (cheatsEnabled)
                    {
                        flagQ = false;
                        boolean cmdDirty = true;
                        int cmdSlot  = currentIndex;

                        switch(command)
                        {
                            case 0x2232:
                                for(int i = 0; i < 12; i++)
                                    levelCollected[i] = (byte) readPackedValue(10, i, 0);
                                break;

                            case 0x2234:
                                // The counter moves by the difference between a packed value and
                                // checkCount, so the result lands on the table value for the
                                // current coins.
                                advanceCounter(readPackedValue(10, coins, 0) - checkCount);
                                break;

                            case 0x2383:
                            case 0x6398:
                                clampLimit(0, unlockedLevel);
                                // With unlockedLevel 4, code 0x2383 jumps to 11 while 0x6398 steps
                                // to 5. Both are capped at 11, and coins is then set to match.
                                unlockedLevel = command == 0x2383 ? 11 : min(unlockedLevel + 1, 11);
                                setLimit(0, unlockedLevel);
                                expertMode = true;
                                coins = unlockedLevel;
                                break;

                            case 0x2667:
                                if(cmdSlot == 15)
                                {
                                    layoutRowTiles();
                                    expertMode = false;
                                    flagQ = true;
                                    pendingAction = 56;
                                }
                                break;

                            case 0x4673:
                                break;

                            case 0x6377:
                                setFlag(1);
                                for(int i = 0; i < 12; i++)
                                {
                                    setLimit(1, i);
                                }
                                markDirty(true);
                                checkSelection();
                                break;

                            case 0x6438:
                                if(expertMode)
                                {
                                    bonusPoints = 1600;
                                }
                                break;

                            case 0x6674:
                                prepareEvent();
                                queueEvent(71, 0);
                                break;

                            case 0x6736:
                            {
                                boolean cmdHandled;
                                switch(currentIndex)
                                {
                                    case 49:
                                        setLimit(mode, coins);
                                        checkSelection();
                                        markDirty(true);
                                        cmdHandled = true;
                                        break;

                                    case 56:
                                        setFlag(mode);
                                        checkSelection();
                                        markDirty(true);
                                        cmdHandled = true;
                                        break;

                                    default:
                                        cmdHandled = false;
                                        break;
                                }
                                if(!cmdHandled)
                                    cmdDirty = false;
                                break;
                            }

                            case 0x6837:
                            case 0x9466:
                                if(cmdSlot == 15)
                                {
                                    if(command == 0x9466)
                                        layoutRowTiles();
                                    pendingAction = 56;
                                }
                                break;

                            case 0x9083:
                                for(int i = 0; i < 10; i++) addDigitsCapped(6000, altHintChars);
                                break;

                            default:
                                cmdDirty = false;
                                break;
                        }
                        // Any command that reached a handled branch leaves cmdDirty true and sets
                        // flagR; unknown codes and an unhandled 0x6736 leave flagR unchanged.
                        flagR |= cmdDirty;
                    }

                    // 0x878 toggles audioData between a new 2048-byte buffer and null, stamping
                    // lastTick each time.
                    if(debugCode == 0x878)
                    {
                        if(audioData == null)
                        {
                            audioData = new byte[2048];
                        }
                        else
                        {
                            audioData = null;
                        }

                        lastTick = frameClock.now();
                        markDirty(true);
                    }
                    else
                    if(debugCode == 0x787 && currentLabel != null) runCheck();
                    else
                    if(debugCode == 0x368)                        nextFont();
                    else
                    if(debugCode == 0x3682)                       cameraX++;
                    else
                    if(debugCode == 0x3688)                       cameraX--;

                    // -1 stays negative under later shifts: -1<<4|8 is 0xFFFFFFF8. So digits typed
                    // after '#' without a new '*' can never form a positive code such as 0x878.
                    debugCode = -1;
                    // A code that queued an action (finish the level: 56) keeps it for
                    // processPendingAction; action 55 below would clear it.
                    if (pendingAction != -1) return;
                }
            }
            else
            // On numeric keys, append them to the code
            if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
            {
                // Each digit becomes one hex nibble: typing 8, 7, 8 after '*' gives 0x8, then
                // 0x87, then 0x878.
                debugCode <<= 4;
                debugCode |= key - Canvas.KEY_NUM0;
            }

            // Key bitsets, masks and debug codes are already recorded above; only navigation and
            // actions are blocked while input is locked.
            if(isInputLocked())
                return;

            // Menu navigation mode
            if(listItemCount != 0)
            {
                // A non-zero listItemCount means a vertical list is active, and actionCodes holds the
                // cursor for the current screen.
                int active  = actionCodes[currentIndex];
                int current = active;

                switch(currentIndex)
                {
                    case 23:
                    case 34:
                    case 37:
                    case 58:
                    case 62:
                        // Only these five screen indexes move a cursor; on any other screen
                        // current equals active and nothing happens.
                        current = stepCursor(actionCodes[currentIndex], listItemCount, true);
                        break;
                    default:
                        break;
                }

                // React if changed
                if(current != active)
                {
                    // A cursor move is reported as user input and consumes the key.
                    setUserInput(current);
                    return;
                }
            }

            // Fetch game action (return if handled)
            if(action != 0)
            {
                // FIRE and -8 first try menu actions 5 and 4, then fall back to handleAction with
                // the negated action code.
                if(action == Canvas.FIRE && tryMenuAction(5))
                    return;
                if(action == -8 && tryMenuAction(4))
                    return;
                if(handleAction(-action))
                    return;
            }

            // Any key not consumed above ends with action 55.
            handleAction(55);
        }
    }

    /**
     * Mirrors applyKeyEvent for releases under the same lock. It never clears a press that has not
     * yet been polled; it only marks it for a later release.
     */
    static final void releaseKeyEvent(int key)
    {
        synchronized (lock)
        {
            if(key == 0)
                return;

            // Remember last time a key was released
            lastReleaseTime = frameClock.millis();

            // Update key map to reflect current state
            if(key >= -255 && key <= 255)
            {
                // Isolate keys mapped in our bitsets
                int keyBit   = key & 0x01FF;
                int idx  = keyBit>>3;
                int mask = 1<<(keyBit&7);
                // If the press bit is still set, the key went down and up between polls, so the
                // hold bit records the release and the down bit stays set.
                if((keyPressMap[idx] & mask) != 0)
                    keyHoldMap[idx]  |= mask;
                else
                    keyBitmap [idx] &= ~mask;
            }

            // Check standard game actions regardless of MIDlet implementation
            int action = getGameAction(key);
            if(action == Canvas.FIRE) action = 0;

            // Is it the FIRE key?
            if(isGameActionFire(key)) action = Canvas.FIRE;

            // A press not yet polled is released later, otherwise clear it now
            if(action != 0)
                if((pressedMask & (1L<<action)) != 0)
                    releasedMask |= 1L<<action;
                else
                    heldMask &= ~(1L<<action);

            return;
        }
    }

    /**
     * Reads a vertical direction from the polled input and moves val inside 0 to range-1, wrapping
     * at both ends. With range 5 and val 4, a step of +1 gives 5, which is above 4, so val becomes
     * 0.
     */
    private static int stepCursor(int val, int range, boolean loop)
    {
        // Fetch dir (and consume event)
        int dir = getDirectionY(readKeys());
        if(dir != 0)
        {
            val += dir;

            // Always wraps around, whatever loop says
            range--;
            if(val < 0) val = range;
            if(val > range) val = 0;

            // Clearing all held actions after a move means one press moves the cursor once, not
            // once per event while held.
            heldMask = 0;
            clearBits();
        }

        return val;
    }

    /**
     * Maps raw key codes to Canvas game actions by fixed values, without asking the device canvas.
     * Unknown keys give 0, which callers treat as no action.
     */
    private static int getGameAction(int key)
    {
        // Key 0 maps to FIRE, but both callers reset FIRE to 0 before checking isGameActionFire.
        if (key == 0 ) return Canvas.FIRE;
        // The soft keys -6 and -7 carry no game action; applyKeyEvent handles them separately.
        if(key == -6)
        {
            return 0;
        }
        else
        if(key == -7)
        {
            return 0;
        }
        else
        if(key == Canvas.KEY_NUM7)
            return Canvas.GAME_A;
        else
        if(key == Canvas.KEY_NUM9)
            return Canvas.GAME_B;
        else
        if(key == Canvas.KEY_NUM1)
            return Canvas.GAME_C;
        else
        if(key == Canvas.KEY_NUM3)
            return Canvas.GAME_D;
        else
        // Manually handle basic game keys
        if (key == -5) {
            return Canvas.FIRE;
        } else if (key == -1) {
            return Canvas.UP;
        } else if (key == -2) {
            return Canvas.DOWN;
        } else if (key == -3) {
            return Canvas.LEFT;
        } else if (key == -4) {
            return Canvas.RIGHT;
        }
        else
        return 0;
    }

    /**
     * Loads the record for "la" or "gd" into dataBlob and unpacks it field by field in the exact
     * order saveRecord writes. A missing store, an empty store or any exception hands the state
     * name to handleCommand.
     */
    private static void loadRecord(String state) {
        String id = "piup" + state;
        try {
            // Opening with create=false throws when the store does not exist, so the catch block
            // also covers that case.
            RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(id, false);
            // store missing
            if (store == null) {
                handleCommand(state);
                return;
            }

            // no records exist in this store
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                handleCommand(state);
                return;
            }

            // only support one record
            store.getRecord(1, dataBlob, 0);
            int offset = 0;
            byte[] buff = dataBlob;

            if (state.equals("la")) {
                // The language record is a single signed byte.
                languageIndex = buff[offset++];
            } else if (state.equals("gd")) {
                flagS            = readBoolean(buff, offset++);
                autoMode         = readBoolean(buff, offset++);
                altLabels        = readBoolean(buff, offset++);
                flagR            = readBoolean(buff, offset++);
                expertMode       = readBoolean(buff, offset++);
                fastMode         = readBoolean(buff, offset++);
                unlockedLevel    = buff[offset++];
                coins            = buff[offset++];

                // The length of progress sets how many bytes are consumed here, so it must be
                // the same at save and load.
                for(int i = 0; i < progress.length; i++) progress[i] = buff[offset++];
                flagMask         = buff[offset++];

                // Four big-endian ints, 16 bytes, follow the flag byte.
                counterF         = readInt(buff, offset); offset+=4;
                bestCounter      = readInt(buff, offset); offset+=4;
                bonusCount       = readInt(buff, offset); offset+=4;
                counterH         = readInt(buff, offset); offset+=4;
                resetScoreDigits();
                addScore(bestCounter * 100);

                boolean keyPressed = isAnyChannelEnabled();
                byte soundLevel = buff[offset++];

                // If busyC is set and a key is held, a stored sound level of 0 becomes 3, so sound
                // is switched on.
                if (busyC && keyPressed && soundLevel == 0) soundLevel = 3;

                setSoundState(soundLevel);
                setChannelActive((keyPressed && (soundLevel > 0)), 1);

                for(int i = 0; i < 12; i++) levelCollected[i]       = buff[offset++];
                busyC = false;
            }

            // Reached only on success; a failure path goes straight to the catch block.
            store.closeRecordStore();
        } catch (Exception e) {
            handleCommand(state);
        }
    }

    /**
     * Packs the language byte or the progress block into dataBlob, then writes it as record 1,
     * adding the record if the store is empty. Any exception is swallowed, so a failed save leaves
     * the previous record unchanged and gives no signal.
     */
    private static void saveRecord(String state) {
        try {
            int size = 0;
            byte[] buff = dataBlob;

            int offset = 0;

            if (state.equals("la")) {
                buff[offset++] = (byte) languageIndex;
                size = offset;
            } else if (state.equals("gd")) {
                offset = writeBoolean(buff, offset, flagS);
                offset = writeBoolean(buff, offset, autoMode);
                offset = writeBoolean(buff, offset, altLabels);
                offset = writeBoolean(buff, offset, flagR);
                offset = writeBoolean(buff, offset, expertMode);
                offset = writeBoolean(buff, offset, fastMode);
                offset = writeByte(buff, offset, unlockedLevel);
                offset = writeByte(buff, offset, coins);

                for(int i = 0; i < progress.length; i++) offset = writeByte(buff, offset, progress[i]);
                offset = writeByte(buff, offset, flagMask);

                offset = writeInt(buff, offset, counterF);
                offset = writeInt(buff, offset, bestCounter);
                offset = writeInt(buff, offset, bonusCount);
                offset = writeInt(buff, offset, counterH);
                // The sound level saved here is the slot loadRecord passes to setSoundState.
                offset = writeByte(buff, offset, (byte) channelLevel[1]);
                for(int i = 0; i < 12; i++) offset = writeByte(buff, offset, levelCollected[i]);
                size = offset;
                busyB = false;
            }

            // create=true means a first save makes the store.
            RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(
               "piup" + state, true);

            // Keeps exactly one record, so loadRecord can always read record id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(dataBlob, 0, size);
            } else {
                store.setRecord(1, dataBlob, 0, size);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean readBoolean(byte[] buff, int offset) {
        return buff[offset] != 0;
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x2C give 300. Only the first byte keeps its sign.
     */
    private static int readInt(byte[] buff, int offset) {
        return  (buff[offset] << 24) |
                ((buff[offset + 1] & 0x0ff) << 16) |
                ((buff[offset + 2] & 0x0ff) << 8) |
                (buff[offset + 3] & 0x0ff);
    }

    /**
     * Sign comes from the high byte: 0xFF 0xFE gives -2.
     */
    private static short readShort(byte[] buff, int offset) {
        return (short) ((buff[offset] << 8) |
                (buff[offset + 1] & 0x0ff));
    }

    /**
     * Both bytes are masked: 0xFF 0xFE gives 65534.
     */
    private static int getUnsignedShort(byte[] buff, int offset) {
        return ((buff[offset] & 0x0ff) << 8) |
                (buff[offset + 1] & 0x0ff);
    }

    private static int writeBoolean(byte[] buff, int offset, boolean value) {
        buff[offset++] = value ? (byte) 1 : (byte) 0;
        return offset;
    }

    private static int writeByte(byte[] buff, int offset, int value) {
        buff[offset++] = (byte) value;
        return offset;
    }

    /**
     * Writes the inverse of readInt, high byte first, and returns the offset 4 bytes on.
     */
    private static int writeInt(byte[] buff, int offset, int value) {
        buff[offset++] = (byte) (value >> 24);
        buff[offset++] = (byte) (value >> 16);
        buff[offset++] = (byte) (value >> 8);
        buff[offset++] = (byte) value;
        return offset;
    }

    /** Read a variable byte-size big-endian value from a packed table */
    private static int readPackedValue(int tableId, int entryIndex, int depth)
    {
        // def[d] is the byte width of one entry at depth d; stride is the size of one block of the
        // outer dimension.
        byte[]  pblob   = cachedBlobs[tableId];
        int stride  = blobStrides[tableId] & 0xFFFF;
        byte[]  def     = menuData    [tableId];
        int boff    = 0;
        // Each earlier depth skips stride times its width. With depth 0 and def[0] = 2, entryIndex 3
        // starts at byte 6 and reads bytes 6 and 7.
        for(int i = 0; i < depth; i++)    boff += stride * def[i];
        boff += entryIndex * def[depth];
        int value = 0;
        // A two-byte entry 0xFF 0x10 reads as (-1<<8)|0x10 = -240, so wide values stay signed.
        for(int i = 0; i < def[depth]; i++)
        {
            // only the first byte keeps its sign
            int part = pblob[boff + i];
            if(i > 0) part &= 0xff;
            value = (value << 8) | part;
        }
        return value;
    }

    // 20.12 fixed point helpers
    private static int multiplyFixed(int lhs, int rhs){    return (int)((((long)lhs) * rhs) >> 12);}
    /**
     * The dividend is shifted up by 12 before dividing, so 3.0 (12288) divided by 2.0 (8192) gives
     * 6144, which is 1.5. A zero divisor throws ArithmeticException.
     */
    private static int divideFixed(int lhs, int rhs) {  return  (int) ((((long)lhs) << 12) /  rhs);  }

    /**
     * Bit-by-bit integer square root in 20.12. The input is shifted up by 12 so the root comes out
     * with 12 fractional bits: x = 4096 (1.0) gives 4096, and x = 16384 (4.0) gives 8192 (2.0).
     */
    private static int sqrtFixed(int x) {
        long xl = ((long)x) << 12;
        long a = 0L;
        // bitwise sqrt
        for(long bit = 4398046511104L; bit != 0L; bit >>= 2)
        {
            // The trial bit starts at 2^42, the highest even power that covers a shifted 32-bit
            // input, and moves down two bits per step.
            long b = a + bit;
            a >>= 1;
            if(b <= xl) { xl -= b; a += bit; }
        }
        return (int) a;
    }

    /**
     * An odd cubic polynomial in fixed point: x cubed is built with two 12-bit rescales, then each
     * term is scaled by its constant and the difference is shifted down again.
     */
    private static int sinFixed(int x) {
        int x3 = x * (x * x >> 12) >> 12;
        return -((65519 * x3 >> 12) - (x * 327664 >> 12)) >> 12;
    }

    /**
     * A missing or unreadable resource gives null instead of an exception, so callers must check
     * the result.
     */
    private static Image loadImage(String name)
    {
        try    {        return Image.createImage(name);    } catch(Exception e){        return null;    }
    }

    /**
     * Passes straight to drawRegion; d is the transform and a is the anchor.
     */
    private static void drawImageRegion(Graphics gr,Image img, int x1,int y1, int w, int h,int d, int tx, int ty, int a){            gr.drawRegion(img, x1,y1,w,h, d,tx,ty,a);}

    /**
        Converts indexed pixels to ARGB, applying rotation (flags & 3) and flips (flags & 4, flags & 8).
        Returns true when width and height were swapped.
    */
    private static final boolean decodeImage( int[] rgb, final byte src[],  final int w, final int h, final byte[] palette, final byte alpha[], int flags)    {
        // Indices below this limit take their alpha from the table, index 0 is transparent, others opaque
        final int alphaColor32 = alpha != null ? (((alpha[0] & 0xff) << 24) | ((alpha[1] & 0xff) << 16) | ((alpha[2] & 0xff) << 8) | (alpha[3] & 0xff)) : 0;

        // Rotations 1 and 3 turn the image a quarter, so width and height trade places in the
        // output.
        final boolean swapDims = (flags & 3) == 1 || (flags & 3) == 3;

        final int dstW = swapDims ? h: w,

                    dstH = swapDims ? w: h;

        byte newSrc[];

        // flags 0 decodes src in place with no copy.
        if(flags == 0) newSrc = src;
        else
        {
            // Transform mode
            newSrc = new byte[w * h];

            // Rotation is done first into newSrc, then the flips below act on the rotated dstW by
            // dstH grid.
            switch(flags & 0x03)
            {
                // Source pixel (row, col) goes to output row dstH-col-1, column row. For a 2x3
                // source (w 2, h 3), dstW is 3 and dstH is 2.
                case 1:
                    for(int oldX = 0; oldX < h; oldX ++)
                        for(int oldY = 0; oldY < w; oldY ++)
                            newSrc[(dstH - oldY - 1) * dstW + oldX] = src[oldX * w + oldY];
                    break;
                // A half turn keeps the size and reverses both axes.
                case 2:
                    for(int oldX = 0; oldX < h; oldX ++)
                        for(int oldY = 0; oldY < w; oldY ++)
                            newSrc[(h - oldX - 1) * w + (w - oldY - 1)] = src[oldX * w + oldY];
                    break;
                // The opposite quarter turn: source row becomes output column dstW-row-1.
                case 3:
                    for(int oldX = 0; oldX < h; oldX ++)
                    for(int oldY = 0; oldY < w; oldY ++)
                        newSrc[oldY * dstW + (dstW - oldX - 1)] = src[oldX * w + oldY];
                    break;
                default:
                    System.arraycopy(src, 0, newSrc, 0, w * h);
            }

            // Apply flips
            if((flags & 8) != 0)
            for(int x= 0; x < dstW ;x++)
                for(int y = 0, y2 = dstH - 1; y < (dstH >> 1) ;y++, y2--)
                {
                    // Bit 8 flips vertically by swapping rows y and y2 up to the middle; an odd
                    // middle row stays in place.
                    int pos1  = y * dstW + x;
                    int pos2  = y2* dstW + x;
                    byte aux     = newSrc[pos1];
                    newSrc[pos1] = newSrc[pos2];
                    newSrc[pos2] = aux;
                }

            if((flags & 4) != 0)
            for(int x= 0, x2 = dstW - 1; x < (dstW >> 1) ;x++, x2--)
                for(int y = 0; y < dstH ;y++)
                {
                    // Bit 4 flips horizontally in the same way, by swapping columns.
                    int pos1  = y * dstW + x;
                    int pos2  = y * dstW + x2;
                    byte aux     = newSrc[pos1];
                    newSrc[pos1] = newSrc[pos2];
                    newSrc[pos2] = aux;
                }
        }

        // Read and apply palette
        for(int y = 0; y < dstH; y++)
            for(int x = 0; x < dstW ;x++)
            {
                int pos      = y * dstW + x;
                // Masked so palette indexes run 0 to 255; each index reads three RGB bytes at
                // index*3.
                int index    = newSrc[pos] & 255;
                int palPos   = index * 3;

                // When alpha is null the threshold is 0, so index 0 is fully transparent and every
                // other index is opaque. Otherwise indexes below the threshold read their alpha
                // from alpha[index+8].
                rgb[pos] = (
                            (index < alphaColor32 ? ((alpha[index + 8] & 255) << 24): index == 0 ? 0 : 0xFF000000 )
                            | (palette[palPos + 0] & 255) << 16
                            | (palette[palPos + 1] & 255) << 8
                            | (palette[palPos + 2] & 255));
            }
        // Tells the caller to swap width and height when it builds the image from rgb.
        return swapDims;
    }

    /**
     * Passes straight through to Graphics.fillTriangle.
     */
    private static void fillTriangle(Graphics gr, int x1, int y1,          int x2,  int y2,        int x3, int y3)
    {
        gr.fillTriangle(x1, y1, x2, y2, x3,y3);
    }

    /**
     * Repaints, then sleeps for the rest of the frame, until isNotCurrentThread(1) reports that
     * this thread should stop.
     */
    private static void runGameLoop()
    {
        // The loop checks whether to stop once per frame, before each repaint.
        while(!isNotCurrentThread(1))
        {
            long start = Clock.now();

            canvas.repaint();

            long end         = Clock.now();
            int frameElapsed = (int)(end - start);

            // Adapt speed to hardware
            int sleepTime = max(10, AppTHQPiup.frameRate - frameElapsed);
            // In MIDP, repaint only queues a paint, so the time measured covers the request. With
            // frameRate 60 and 15 ms spent, the sleep is 45 ms, and never less than 10 ms.
            try{Thread.sleep(sleepTime); }catch(Exception e){}
        }
    }

    /**
     * Screen index 31 counts as the end screen.
     */
    private static boolean isLanguageList()                  {   return currentIndex == 31;                                               }

    /**
     * Switches to language index, saves it to the "la" store, and reloads fonts and string offsets
     * only if a language was already active.
     */
    private void restart(int index)
    {
        // Read before setLanguage runs, since that call may set currentLabel.
        boolean noLanguageYet = currentLabel == null;
        setLanguage(index);
        saveRecord("la");
        // Reload texts only when a language was already active
        if(!noLanguageYet)
        {
            // On the first selection (currentLabel null) this reload is skipped; otherwise all 253
            // string slots are emptied after it.
            loadFonts();
            readStringOffsets();
            for(int i = 0 ;i < 253; i++) stringTable[i] = null;
            System.gc();
        }
    }

    /**
     * Each labels entry holds one comma-separated text per language in "en,de,es,fr,it" order.
     * With currentLabel "fr", locale is 3 and the fourth field is returned.
     */
    private static String localizedText(int index)
    {
        // by default use the first language (english)
        int locale = currentLabel == null ? 0: indexOfItem("en,de,es,fr,it", currentLabel);
        return getCsvField(labels[index], locale, ',');
    }

    /** Get the localized names of all installed languages */
    private static String[] getLanguageNames()
    {
        // One name per installed code in languageList. A code "de" maps to index 1 and so to
        // "Deutsch".
        String[] result = new String[languageCount];
        for(int i = 0; i < languageCount; i++)
            result[i] = getCsvField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfItem("en,de,es,fr,it", getCsvField(languageList, i, ',')), ',');
        return result;
    }

    /** Index of a given item in a comma separated list, -1 if missing. Case sensitive */
    private static int indexOfItem(String list, String item)
    {
        // countListItems gives the number of items, so each field is compared exactly once.
        int total = countListItems(list);
        for(int i = 0; i < total; i++)
        {
            String itemCur = getCsvField(list, i, ',');
            if(itemCur.equals(item)) return i;
        }
        return -1;
    }

    /**
     * Counts every indexOf result that is not 0, including the final -1. So "en,de,es,fr,it" gives
     * 4 commas plus 1, which is 5 items.
     */
    private static int countListItems(String str)
    {
        int count = 0, start = -1;
        // A comma at position 0 is not counted; the search then resumes from the next character.
        do if((start = str.indexOf(",", start + 1)) != 0) count++;
        while(start != -1);
        return count;
    }

    /*
     * Runs the application as a MIDlet, keeping all its state in static fields so the helpers below
     * share it without passing objects around. At startup the device locale can be matched against a
     * comma-separated language list. Menu screens are driven by a packed per-screen descriptor that
     * picks a MenuItem template and its text. Text is drawn with inline tags: '|' starts a paragraph,
     * "{h}" picks the header font, "{l}", "{c}" and "{i}" set alignment, "{t}" jumps to a tab stop and
     * "{r}" right-aligns the rest of a line. layoutLines fills the shared lineLengths array,
     * drawTextBox then draws those lines, and updateAlignment sets the shared lineAlignment that both
     * measurement and drawing read.
     */
    /**
     * All state is static, so the helper methods work without an instance.
     */

    private static int nextAppState;
    private static int stateTimer;
    private static boolean[] optionFlags = {false, true, false};
    private static int[] auxValues;
    private static boolean initialized;
    private static byte[][] byteTables;
    private static short[][] glyphTables;
    private static Font[] systemFonts;
    private static int auxCounter;
    private static int auxIndex;
    private static int auxOffset;
    private static long startTime;
    private static long lastTime;
    private static byte[] resourceData;
    private static short[] shortValues;
    /**
     * Comma-separated language codes, read entry by entry through getCsvField; languageCount is
     * the number of entries.
     */

    /**
     * A single saved clip rectangle, so a second saveClip overwrites the first instead of nesting.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Holds '\0', 'l', 'c' or 'i' as set by updateAlignment; measureLineLength reads it for the
     * indent and drawTextLine for the anchor, so it must be refreshed before each line.
     */
    private static char lineAlignment;
    /**
     * measureLineLength only ever raises this value, to the widest line width seen at a break
     * point or at the end of a fitting line.
     */
    private static int maxLineWidth;
    private static int difficultySelection;
    private static int languageSelection;
    private static int infoPage;
    private static String[] textLines;
    private static boolean menuDirty;
    private static MenuItem currentMenuItem;
    /**
     * Shared scratch buffer, refilled by setTextBuffer before each composed text, so its
     * contents only last until the next composition.
     */
    /**
     * Shared scratch buffer reused by several screens (cases 9, 56 and 86). Each use rebuilds its
     * contents, so no text survives between screens.
     */
    /**
	 * Shared scratch buffer: buildStatusText and drawFooter both overwrite it, so a String
	 * taken from it must be copied out with toString before the next use.
	 */
    private static StringBuffer textBuffer;
    static { textBuffer = new StringBuffer(1000); }
    private static boolean showExtraNote;
    private static String pendingText;
    private static int collectedCount;
    private static boolean levelWon;
    private static int highlightIndex;
    private static boolean successFlag;
    private static boolean[] unlockFlags;

    // Selects the language matching the device locale, if it is one of the supported codes.
    private static void detectLanguage() {
        String deviceLanguage;
        // getDeviceLanguage yields null when the locale is missing or not in its list; in that
        // case the loop is skipped.
        if ((deviceLanguage = getDeviceLanguage()) != null) {
            for (int index = 0; index < languageCount; index++) {
                // The comparison is exact, so only a full entry of languageList selects a
                // language.
                if (getCsvField(languageList, index, ',').equals(deviceLanguage)) {
                    setLanguage(index);
                    return;
                }
            }
        }
        // -1 marks that no language was matched; currentLabel keeps whatever value it had before.
        languageIndex = -1;
    }

    private static String getDeviceLanguage() {
        String locale = null;
        try {
            // Reading the property may throw on some devices; the exception is swallowed and
            // locale stays null, giving the null result.
            locale = System.getProperty("microedition.locale");
        } catch (Exception e1) {}
        if (locale != null && !locale.equals("")) {
            int separator;
            // The region suffix is cut at the first '-' or, failing that, the first '_': for
            // example "fr_CA" has no '-', '_' is at 2, and substring(0, 2) gives "fr".
            if ((separator = locale.indexOf('-')) == -1) {
                separator = locale.indexOf('_');
            }
            if (separator != -1) {
                locale = locale.substring(0, separator);
            }
            // This is a substring search of the list, so it only screens out clearly unsupported
            // codes; detectLanguage's exact match against languageList makes the final choice.
            if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
                if (locale.equals("ml")) {
                    locale = "en";
                }
                return locale;
            }
        }
        return null;
    }

    // Wraps around at both ends of the language list.
    private static void setLanguage(int index) {
        // Any negative index becomes the last language and any index past the end becomes the
        // first: with languageCount 5, -1 gives 4 and 5 gives 0.
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        AppTHQPiup.languageIndex = index;
        // Caches the code string so later lookups need not split languageList again.
        currentLabel = getCsvField(languageList, AppTHQPiup.languageIndex, ',');
    }

    /**
     * Captures the current clip so that restoreClip can put it back after temporary clipping; only
     * one rectangle is kept.
     */
    private static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void applyClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void fillBox(Graphics graphics, int x, int y, int width, int height) {
        // Non-positive sizes draw nothing at all.
        if (width > 0 && height > 0) {
            graphics.fillRect(x, y, width, height);
            return;
        }
    }

    private static void fillCircle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    private static void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    private static void drawVLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    /**
     * Turns two weights into a 0..256 fraction toward colorB: weights 1 and 3 give 768 / 4 = 192,
     * i.e. 75% colorB. Weights that sum to zero throw ArithmeticException.
     */
    private static int blendWeighted(int colorA, int weightA, int colorB, int weightB) {
        return blendColor(colorA, colorB, (weightB << 8) / (weightA + weightB));
    }

    // Blends two RGB colors; weight runs from 0 (from) to 256 (to).
    private static int blendColor(int from, int to, int weight) {
        // Red and blue are interpolated together under mask 0xff00ff, and green on its own under
        // 0xff00; the masks drop any fraction that spills into a neighbouring channel as well as
        // the alpha byte. With from 0xFF0000, to 0 and weight 128, red gives 0xFF0000 - 0x7F8000 =
        // 0x7F8000, masked to 0x7F0000.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * weight >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * weight >> 8) & 0xff00;
    }

    // The low byte of the screen descriptor marks a menu item screen; the next byte picks the template.
    static final MenuItem getCurrentMenuItem() {
        int descriptor;
        // Descriptor layout: the low byte is the screen type (1 means a menu item screen), the
        // second byte is the template slot and the third byte is the text id used by
        // refreshMenuText. Every other screen type yields null.
        if (((descriptor = readPackedValue(0, currentIndex, 2)) & 0xff) != 1) {
            // The difficulty and language lists are drawn as a prompt box holding the current
            // option's label (showPrompt), so they keep a template too.
            if (currentIndex == 73 || currentIndex == 81) {
                return menuItems[descriptor >> 8 & 0xff];
            }
            return null;
        }
        return menuItems[descriptor >> 8 & 0xff];
    }

    /**
     * Callers must make sure the current screen is a menu item screen, because the item returned
     * by getCurrentMenuItem is dereferenced at the end without a null check.
     */
    static final void refreshMenuText() {
        MenuItem menuItem = getCurrentMenuItem();
        currentMenuItem = menuItem;
        // For a descriptor 0x030201 the type is 1, the template is 2 and the text id is 3, which
        // selects string 3 + 228 = 231; a text id of 0 falls back to the per-screen switch.
        int textId = readPackedValue(0, currentIndex, 2) >> 16 & 0xff;
        String text;
        if (textId == 0) {
            switch (currentIndex) {
                case 5:
                    text = buildStatusText();
                    break;
                case 8:
                    text = getString(201);
                    break;
                case 14:
                    text = getString(successFlag ? 212 : 213);
                    break;
                case 17:
                    text = buildStatsText();
                    break;
                case 18:
                    text = buildStatsText();
                    break;
                case 19:
                    text = getString(197);
                    break;
                case 25:
                    text = getString(53);
                    break;
                case 26:
                    text = getString(4);
                    break;
                case 27:
                    text = getString(65);
                    break;
                case 28:
                    text = getString(52);
                    break;
                case 29:
                    text = getString(53);
                    break;
                case 30:
                    text = getString(4);
                    break;
                case 52:
                    text = getString(193);
                    break;
                case 53:
                    text = getString(63);
                    break;
                case 54:
                    text = getString(65);
                    break;
                case 57:
                    text = getString(60);
                    break;
                case 64:
                    {
                        // Starts from the summary text, appends string 211 and fills its
                        // placeholder 0 with string 43 or 42 depending on levelWon.
                        setTextBuffer(buildStatusText());
                        textBuffer.append(getString(211));
                        replaceArgument(textBuffer, 0, getString(levelWon ? 43 : 42));
                        text = textBuffer.toString();
                        break;
                    }
                case 67:
                    {
                        // The target count comes from packed table 10 for the current level; the
                        // extra strings are appended only when every item was collected and when a
                        // new record was set.
                        int target = readPackedValue(10, levelIndex, 0);
                        setTextBuffer(getString(206));
                        replaceArgument(textBuffer, 0, "" + counterValue);
                        replaceArgument(textBuffer, 1, "" + target);
                        if (counterValue == target) {
                            textBuffer.append(getString(207));
                        }
                        if (newRecord) {
                            textBuffer.append(getString(208));
                        }
                        text = textBuffer.toString();
                        break;
                    }
                case 71:
                    text = getString(51);
                    break;
                case 73:
                case 81:
                    text = getOptionLabel(getSetting());
                    break;
                case 74:
                    {
                        // difficultySelection runs from 0 to 3 (getOptionCount returns 4 for that
                        // screen), so this picks strings 71 to 74, with string 55 appended when
                        // showExtraNote is set.
                        int textIndex = 71 + difficultySelection;
                        if (showExtraNote) {
                            setTextBuffer(getString(textIndex));
                            textBuffer.append(getString(55));
                            text = textBuffer.toString();
                            break;
                        }
                        text = getString(textIndex);
                        break;
                    }
                case 76:
                    text = getString(-1);
                    break;
                case 78:
                    text = getString(193);
                    break;
                case 79:
                    text = getString(63);
                    break;
                case 80:
                    text = getString(65);
                    break;
                case 86:
                    // Page 0 is built from the application properties; page n from 1 upwards shows
                    // string 47 + n, so page 1 shows string 48.
                    switch (aboutPage) {
                        case 0:
                            {
                                String version;
                                // A null property is shown as "Not available" so that the
                                // placeholder is still filled.
                                if ((version = readAppProperty("MIDlet-Version")) == null) {
                                    version = "Not available";
                                }
                                String name;
                                if ((name = readAppProperty("MIDlet-Name")) == null) {
                                    name = "Not available";
                                }
                                StringBuffer buffer;
                                replaceArgument(buffer = new StringBuffer(getString(3)), 0, version);
                                replaceArgument(buffer, 1, name);
                                text = buffer.toString();
                                break;
                            }
                        default:
                            text = getString(48 + aboutPage - 1);
                            break;
                    }
                    break;
                default:
                    // Screens not listed here get null text.
                    text = null;
                    break;
            }
        } else {
            text = getString(textId + 228);
        }
        menuItem.setText(text);
    }

    /**
     * Initializes the item and stores it in the slot that the second descriptor byte refers to in
     * getCurrentMenuItem.
     */
    private static void registerTemplate(MenuItem item, int slot, long style, int bodyFont, int headerFont, int padding) {
        item.init(style, bodyFont, headerFont, padding);
        menuItems[slot] = item;
    }

    /**
     * Convenience overload that turns on soft-break handling.
     */
    private static void drawTextBox(Graphics graphics, int x, int y, int width, int height, String text, int headerFont,
            int bodyFont, int anchor) {
        drawTextBox(graphics, x, y, width, height, text, headerFont, bodyFont, anchor, true);
    }

    private static void drawTextBox(Graphics graphics, int x, int y, int width, int height, String text, int headerFont,
            int bodyFont, int anchor, boolean handleSoftBreaks) {
        boolean softBreaks = false;
        if (handleSoftBreaks) {
            softBreaks = hasSoftBreaks(text);
        }
        // Fills lineLengths for this text; the returned height is needed first so the block can be
        // anchored vertically.
        int textHeight = layoutLines(width, height, text, headerFont, bodyFont);
        int start = 0;
        int font = -1;
        short length;
        // Stops after 20 lines or at the first -1 slot that layoutLines wrote.
        for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
            int lineHeight = getLineHeight(font = selectFont(font, text, start, headerFont, bodyFont));
            if (line == 0) {
                // Graphics.VCENTER: y moves down by half the free space (height 100 and textHeight
                // 40 give y += 30), and the anchor switches to TOP because y is now the block's
                // top.
                if ((anchor & 2) != 0) {
                    y += height - textHeight >> 1;
                    anchor = (anchor & ~2) | 0x10;
                } else if ((anchor & 0x20) != 0) {
                    // Graphics.BOTTOM: y is placed so the last line ends at the bottom of the box,
                    // and again TOP is used from then on.
                    y = y + height - textHeight;
                    anchor = (anchor & ~0x20) | 0x10;
                }
            }
            drawTextLine(graphics, font, text, start, length, -1, x, y, anchor, softBreaks, width);
            y += lineHeight;
            start += length;
        }
    }

    // Splits the text into at most 20 lines; returns the total height, or height + 1 if it does not fit.
    private static int layoutLines(int width, int height, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int start = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        // The last line may push totalHeight past height, since the check happens before each line
        // is added: with height 50 and 20-pixel lines, three lines are laid out and 60 is
        // returned.
        while (line < 20 && start < length && totalHeight < height) {
            int lineHeight = getLineHeight(font = selectFont(font, text, start, headerFont, bodyFont));
            lineLengths[line] = (short) measureLineLength(font, width, text, start);
            totalHeight += lineHeight;
            start += lineLengths[line];
            line++;
        }
        // Once 20 lines are used the array is already full, so no -1 slot is written and height +
        // 1 signals overflow.
        if (line >= 20) {
            return height + 1;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return totalHeight;
    }

    // Returns how many characters from start fit on one line, breaking at spaces, hyphens and soft breaks.
    static final int measureLineLength(int font, int width, String text, int start) {
        int length;
        // Empty text or a start at or past the end yields 0 characters.
        if ((length = text.length()) >= 1 && start < length) {
            int breakPos = -1;
            int forcedBreak = 0;
            int pos = start;
            int kerning = 0;
            // Looks back from two characters before start, so a negative position (start 0 or 1)
            // leaves no alignment.
            updateAlignment(text, start - 2);
            // An indented line starts one tab stop in: on a 240-pixel screen that is 24.
            int lineWidth = 'i' == lineAlignment ? Config.displayWidth / 10 : 0;
            while (forcedBreak == 0 && lineWidth < width && pos < length) {
                char ch;
                // Tag contents take no width; "{t}" moves to the next multiple of screenWidth / 10
                // and always advances, so with stops of 24 a width of 30 becomes 48 and a width of
                // 48 becomes 72.
                if ((ch = text.charAt(pos)) == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            int tabWidth = Config.displayWidth / 10;
                            lineWidth = (lineWidth / tabWidth + 1) * tabWidth;
                        }
                    }
                    continue;
                }
                int previousWidth = lineWidth + kerning;
                int kern;
                byte fontType;
                // Only bitmap fonts with type byte 1 have kerning; the kerning found for one
                // character is added before the next character's width.
                if ((fontType = animFrames[font][0]) != 0 && fontType == 1) {
                    byte[] bitmapFont = animFrames[font];
                    kern = glyphSpacing(bitmapFont, charWidths[bitmapFont[13]], ch, getPartWidth(getAscent(bitmapFont)));
                } else {
                    kern = 0;
                }
                kerning = kern;
                lineWidth = previousWidth + charWidth(font, ch);
                if (ch != ' ' && ch != '\t') {
                    // A hyphen joined to a word becomes a break point after itself, so
                    // "well-known" can split as "well-" and "known"; a hyphen after a space or a
                    // tag is not a break point.
                    if (pos > 0 && ch == '-' && lineWidth < width) {
                        char before;
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}') {
                            breakPos = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // '|' ends the line and stays in it, to be trimmed when drawn; any other
                    // character is taken only while the line still fits, which leaves pos at the
                    // first character that overflowed.
                    if (ch != '\u00ad' && ch != '\u200b' || lineWidth >= width) {
                        if (ch == '|') {
                            forcedBreak = 1;
                            pos++;
                            continue;
                        }
                        if (0 < lineWidth && lineWidth < width) {
                            pos++;
                        }
                        continue;
                    }
                    // A soft hyphen or zero-width space that fits is a break point whose width is
                    // taken off again, since it is only drawn at a line end.
                    breakPos = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    pos++;
                    lineWidth -= charWidth(font, ch) + kerning;
                    continue;
                }
                // A space is a break point unless it joins two digits (keeping "5 000" together)
                // or comes before ':', '?' or '!' (keeping that mark with its word); a final space
                // is always a break point.
                if (pos < length - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char before;
                        if (pos > 0 && ((before = text.charAt(pos - 1)) < '0' || before > '9')) {
                            breakPos = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                pos++;
            }
            trailing: {
                if (forcedBreak == 0 && pos < length) {
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                        while (true) {
                            if (ch != ' ' && ch != '\t' || pos >= length) {
                                break trailing;
                            }
                            ch = text.charAt(pos);
                            pos++;
                        }
                    }
                    // Without a forced break the line is cut just after the last break point; when
                    // none was found the text is cut wherever the width ran out. For "hello world"
                    // where only "hello wo" fits, breakPos is 5 and the line is "hello ".
                    if (breakPos > -1) {
                        pos = breakPos + 1;
                    }
                }
            }
            if (lineWidth < width && lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            // The count includes trailing spaces and any '|', which drawTextLine trims before
            // drawing.
            return pos - start;
        }
        return 0;
    }

    static final void drawLines(Graphics graphics, int x, int y, String text, int start, short[] lengths,
            int visibleLength, int firstLine, int lineCount, int headerFont, int bodyFont, int anchor,
            boolean softBreaks) {
        int pos = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short length = lengths[firstLine + line];
            // Alignment is looked up from two characters before this line's end, so a tag earlier
            // in the same line or paragraph applies.
            updateAlignment(text, pos + length - 2);
            font = selectFont(font, text, pos, headerFont, bodyFont);
            int top;
            // The width comes through packRect and rectWidth from the top clip record, or from the
            // screen size when fewer than six clip slots are in use.
            drawTextLine(graphics, font, text, pos, length, visibleLength, x, y, anchor, softBreaks,
                    rectWidth((top = cursorIndex) < 6 ? packRect(0, 0, Config.displayWidth, Config.displayHeight)
                            : packRect(regionStack[top - 6], regionStack[top - 5], regionStack[top - 2], regionStack[top - 1])));
            y += getLineHeight(font);
            pos += length;
        }
    }

    // A line starting with "{h}" right after a '|' or at the text start uses the header font.
    static final int selectFont(int previousFont, String text, int start, int headerFont, int bodyFont) {
        // Only a paragraph whose first characters are "{h}" uses the header font, and every line
        // of that paragraph keeps it.
        int length = text.length();
        if (previousFont < 0) {
            // With no previous font this walks back to the start of the paragraph, tracking the
            // two characters ahead of pos, and decides by whether "{h}" opens it; text closer than
            // three characters to the end uses the body font.
            if (length - start > 2) {
                char next = text.charAt(start + 1);
                char afterNext = text.charAt(start + 2);
                for (int pos = start; pos >= 0; pos--) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '{' && next == 'h' && afterNext == '}'
                            && (pos == 0 || text.charAt(pos - 1) == '|')) {
                        return headerFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        // Later lines change font only at a paragraph start, i.e. right after a '|'.
        if (start > 0 && text.charAt(start - 1) != '|') {
            return previousFont;
        }
        if (length - start > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h'
                && text.charAt(start + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    static final int findTag(String text, char tag, int from, int to) {
        // Only tags that start before to - 2 count, so a tag must fit entirely in the range; after
        // a '{' that does not match, the search resumes three characters later.
        for (int open = text.indexOf('{', from); open >= from && open < to - 2; open = text.indexOf('{', open + 3)) {
            if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    static final boolean hasSoftBreaks(String text) {
        if (text.indexOf('\u00ad') < 0 && text.indexOf('\u200b') < 0) {
            return false;
        }
        return true;
    }

    private static final void drawTextLine(Graphics graphics, int font, String text, int start, int length,
            int visibleLength, int x, int y, int anchor, boolean softBreaks, int width) {
        int trimmedLength;
        char ch;
        // The trimmed length, without trailing spaces, tabs and '|', is used to measure the line
        // for centering.
        for (trimmedLength = length; trimmedLength > 0
                && ((ch = text.charAt(start + trimmedLength - 1)) == ' ' || ch == '\t' || ch == '|'); trimmedLength--) {}
        // A non-negative visibleLength replaces the line length, so only that many characters are
        // drawn.
        if (visibleLength >= 0) {
            length = visibleLength;
        }
        char last;
        for (; length > 0 && ((last = text.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
        if (softBreaks) {
            // Soft hyphens and zero-width spaces show only at the end of a line.
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < length; index++) {
                char current;
                if ((current = text.charAt(start + index)) != '\u00ad' && current != '\u200b') {
                    buffer.append(current);
                } else if (index == length - 1) {
                    if (current == '\u00ad') {
                        buffer.append('-');
                    } else {
                        buffer.append(' ');
                    }
                }
            }
            text = buffer.toString();
            start = 0;
            trimmedLength = length = text.length();
        }
        int end = start + length;
        int rightTag;
        // When "{r}" is present, this pass draws only up to and including the tag, and the
        // recursive call below draws the rest.
        if ((rightTag = findTag(text, 'r', start, end)) >= start) {
            end = rightTag + 3;
        }
        // "{c}" sets HCENTER and clears LEFT and RIGHT; "{l}" and "{i}" set LEFT and clear HCENTER
        // and RIGHT.
        if (AppTHQPiup.lineAlignment != '\0') {
            if (AppTHQPiup.lineAlignment == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (AppTHQPiup.lineAlignment == 'i') {
                    int indentTag = text.indexOf("{i}", start);
                    // x is indented by a tenth of the screen width unless a "{i}" tag lies
                    // strictly inside this line and is not directly preceded by a closing brace.
                    int tagInLine = start < indentTag && indentTag < start + length
                            ? text.charAt(indentTag - 1) != '}' ? 1 : 0
                            : 0;
                    if (tagInLine == 0) {
                        x += Config.displayWidth / 10;
                    }
                }
            }
        }
        // Centering moves x by half the free space (width 200 and text width 120 give x += 40) and
        // then draws from that left edge; with RIGHT, x moves to the right edge.
        if ((anchor & 1) != 0) {
            x += width - measureText(font, text, start, trimmedLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // drawText returns its advance, so x follows the text between tags; tag contents are
        // skipped and "{t}" snaps x to the next tab stop. A missing or out-of-line '}' ends the
        // drawing at end.
        for (int open = text.indexOf('{', pos); open >= 0 && open < end; open = text.indexOf('{', pos)) {
            x += drawText(font, graphics, text, pos, open - pos, x, y, anchor);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                int tabWidth = Config.displayWidth / 10;
                x = (x / tabWidth + 1) * tabWidth;
            }
            pos++;
        }
        drawText(font, graphics, text, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // Text after a "{r}" tag is drawn right-aligned.
            char savedAlignment = AppTHQPiup.lineAlignment;
            AppTHQPiup.lineAlignment = '\0';
            drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y, 24, softBreaks, width);
            AppTHQPiup.lineAlignment = savedAlignment;
        }
    }

    // Finds the last "{l}", "{c}" or "{i}" tag before the position within the current paragraph.
    private static final void updateAlignment(String text, int from) {
        // Scans backwards: a '|' ends the paragraph and leaves no alignment, so in "{c}Title|body"
        // the body text is not centered.
        for (int pos = from; pos >= 0; pos--) {
            char ch;
            if ((ch = text.charAt(pos)) == '|') {
                lineAlignment = '\0';
                return;
            }
            char tag;
            if (ch == '}' && pos > 1 && text.charAt(pos - 2) == '{'
                    && ((tag = text.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lineAlignment = tag;
                return;
            }
        }
        lineAlignment = '\0';
    }

    private static MenuItem createMenuItem() {
        return new MenuItem(0);
    }

    private static MenuItem createFixedWidthItem() {
        MenuItem item;
        (item = new MenuItem(0)).fixedWidth = true;
        return item;
    }

    /**
     * Fills template slots 0 to 4; this must run before any menu screen is shown, since
     * getCurrentMenuItem reads these slots.
     */
    static void initMenuTemplates() {
        registerTemplate(createMenuItem(), 0, MenuStyles.PLAIN_STYLE, 7, 1, 10);
        registerTemplate(createMenuItem(), 1, MenuStyles.PLAIN_ALT_STYLE, 7, 1, 10);
        registerTemplate(createFixedWidthItem(), 2, MenuStyles.FIXED_STYLE, 7, 1, 10);
        registerTemplate(new MenuItem(Graphics.VCENTER), 3, MenuStyles.MODE_TWO_STYLE, 7, 1, 10);
        registerTemplate(createFixedWidthItem(), 4, MenuStyles.FIXED_ALT_STYLE, 7, 1, 10);
    }

    /**
     * Four screens keep their selection in dedicated fields; all others store it in actionCodes at
     * the screen index.
     */
    private static int getSetting() {
        switch (currentIndex) {
            case 49:
                return coins;
            case 56:
                return mode;
            case 73:
                return difficultySelection;
            case 81:
                return languageSelection;
            default:
                return actionCodes[currentIndex];
        }
    }

    private static void setSelection(int value) {
        // The old value is read before storing so that onSelectionChanged fires only when the
        // value actually changes.
        int previous = getSetting();
        switch (currentIndex) {
            case 49:
                coins = value;
                break;
            case 56:
                mode = value;
                break;
            case 73:
                difficultySelection = value;
                break;
            case 81:
                languageSelection = value;
                break;
            default:
                setUserInput(value);
                break;
        }
        if (value != previous) {
            onSelectionChanged();
        }
    }

    private static int getOptionCount() {
        switch (currentIndex) {
            case 49:
                // In mode 0 the options run up to and including the first flagged level (a flag at
                // level 3 gives 4 options); in mode 1 they run up to the first unflagged level
                // (levels 0 to 4 flagged gives 5). Without such a level, or for other modes, all
                // 12 are offered.
                for (int level = 0; level < 12; level++) {
                    if (mode == 0 && isLevelFlagSet(mode, level)) {
                        return level + 1;
                    }
                    if (mode == 1 && !isLevelFlagSet(mode, level)) {
                        return level;
                    }
                }
                return 12;
            case 56:
                return 2;
            case 73:
                return 4;
            case 81:
                return languageCount;
            default:
                return listItemCount;
        }
    }

    /**
     * Labels come from string ranges with a fixed offset per screen, so option 0 on screen 49 is
     * string 151; generic screens map the option through listItems.
     */
    private static String getOptionLabel(int option) {
        switch (currentIndex) {
            case 49:
                return getString(option + 151);
            case 56:
                return getString(option + 56);
            case 73:
                return getString(option + 67);
            case 81:
                return getLanguageNames()[option];
            default:
                return getOptionText(listItems[option]);
        }
    }

    /*
     * MIDlet whose pause callback and pauseLocked both run suspendGame while holding one static lock,
     * so neither overlaps the other, and touchLock blocks until that lock is free.
     */


	private void deleteImage() {

		// Each menuIndex from 0 to 3 clears splashImage; any other value leaves it set.
		switch (menuIndex) {
			case 0 :
				splashImage = null;

				break;
			case 1 :
				splashImage = null;

				break;
			case 2 :
				splashImage = null;

				break;
			case 3 :
				splashImage = null;

				break;
		}
	}

	protected void pauseApp() {

		synchronized (lock) {
			this.suspendGame();
		}
	}

	// Waits until no other thread holds the lock.
	static final void touchLock() {

		synchronized (lock) {}
	}

	static final void pauseLocked() {

		synchronized (lock) {
			suspendGame();
		}
	}

    /*
     * The paint path of a MIDlet game. All state lives in static fields, and paintScreen does all its
     * work under one static lock. When isPaused() is true it draws only a fixed text with a command
     * bar. Otherwise it runs one logic frame and then draws. The logic frame drains a packed command
     * queue, polls a single Effect channel, ticks the frame clock, runs opcodes read from a packed
     * table row chosen by currentIndex, and clears the per-frame key bits. The draw step picks a
     * screen by currentIndex between beginFrame and drawSplash. Overlays for titleText and checkResult
     * are painted last, on top of either branch.
     */
    /**
     * Every member shown is static, so all calls share one set of game state. instance is used where
     * an object method is needed, such as deleteImage and loadSplash in state 3.
     */

    private static final MenuItem[] menuItems;
    static { menuItems = new MenuItem[5]; }
    /**
     * Once lastPaintTime, the clock time stored at the previous paint, reaches this value, each logic
     * frame calls handleAction(54).
     */
    private static int endTick;
    static { endTick = Integer.MAX_VALUE; }
    private static int lastPaintTime;
    private static boolean fullRedrawPass;
    private static MenuItem currentMenu;
    private static int cursorX;
    private static int cursorY;
    private static boolean stateThreadStarted;
    /**
     * Set to true after each completed draw. The one-shot opcode and startThread calls therefore
     * wait until at least one frame has been drawn.
     */
    private static boolean frameDrawn;
    private static int itemX;
    static { itemX = -128; }
    private static int itemY;
    private static int aboutShown;
    private static int[][] animTable;
    private static int rowStride;
    private static int bandStride;
    private static int columnStride;
    /**
     * One byte per cell, filled from level layer 0. drawMarker raises entries below 30 to 0x7F.
     */
    /**
     * Stored row-major at index row * mapWidth + col. The level build overwrites marker tiles and
     * end pieces in place.
     */
    private static byte[] tileMap;
    static { tileMap = new byte[4096]; }
    private static boolean[] attackPending;
    private static boolean[] hitPending;
    private static boolean maxed;
    private static int textOffset;
    private static int bonusStage;

    /**
     * Called with the target Graphics and its size. w and h bound the clip for the draw step and
     * the size of the overlays. The logic work runs only when the game is not paused, so while
     * paused the game state does not advance.
     */
    static final void paintScreen(Graphics g, int w, int h)
    {
        synchronized ((lock))
        {
            if(isPaused())
            {
                beginFrame(g);
                // Helpers draw through screenGraphics, so it is pointed at g for this notice and
                // restored at the end. That keeps a later paint from using a stale Graphics.
                Graphics old = screenGraphics;
                screenGraphics = g;
                // The clip is opened to the full canvas before drawing, so an earlier restricted
                // clip cannot hide the notice.
                drawSpriteAt(0, 0, Config.displayWidth, Config.displayHeight);
                fillRegion(0xffffff);
                int f = fontStyle(true, true);
                String keyLabel = localizedText(5);
                drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, localizedText(0), f, f, 3);
                drawCommandBar(true, keyLabel, null, true, true);
                popTransform();
                screenGraphics = old;
                drawSplash();
            } else
            {
                if(!isPaused())
                {
                    // Everything from here to the key clearing is the logic step; it runs once per
                    // paint that is not paused.
                    int i;
                    synchronized ((lock))
                    {
                        // Counts logic frames; it is never reset here.
                        cursor++;
                        if(commandCount != 0)
                        {
                            // Bits 28-31 hold the command type, bits 22-27 its argument (63 means none)
                            for(i = commandCount - 1; i >= 0; i--)
                            {
                                // Example: an entry 0x2FC00000 masks to 0x0FC00000, which shifted
                                // right by 22 gives 63. Its type is (0x20000000 >> 28) = 2.
                                int argument = (commandQueue[i] & 0xfc00000) >> 22;
                                if(argument == 63)
                                {
                                    // An argument of 63 is passed on as -1.
                                    argument = -1;
                                }
                                // This first pass runs newest first. Each entry hands its own
                                // index to removeEvents: type 2 with its argument, type 5 first
                                // with -1 for type 2 and then with its argument for type 5, and
                                // type 7 with -1 for both.
                                switch((commandQueue[i] & 0xf0000000) >> 28)
                                {
                                case 2:
                                    removeEvents(i, 2, argument);
                                    break;

                                case 5:
                                    removeEvents(i, 2, -1);
                                    removeEvents(i, 5, argument);
                                    break;

                                case 7:
                                    removeEvents(i, -1, -1);
                                    break;

                                default:
                                    break;
                                }
                            }

                            int sz = commandCount;
                            // The second pass dispatches in queue order. A type 2 entry is cleared
                            // only when tryAssignUnit returns true, so a refused one stays queued
                            // and is retried next frame. Types 5 and 7 are always cleared.
                            for(i = 0; i < sz; i++)
                            {
                                switch((commandQueue[i] & 0xf0000000) >> 28)
                                {
                                case 2:
                                    if(tryAssignUnit(commandQueue[i]))
                                    {
                                        commandQueue[i] = 0;
                                    }
                                    break;

                                case 5:
                                    releaseSlot(commandQueue[i]);
                                    commandQueue[i] = 0;
                                    break;

                                case 7:
                                    resetSounds();
                                    commandQueue[i] = 0;
                                    break;

                                default:
                                    break;
                                }
                            }

                            // Drop handled commands and close the gaps
                            int remain = commandCount;
                            // remain bounds the shrinking live region while commandCount is
                            // recounted from zero. Example: [A,0,B] with remain 3: A counts 1, the
                            // 0 is removed to give [A,B,0] with remain 2, then B counts 2 and the
                            // loop stops with commandCount 2.
                            commandCount = 0;
                            i = 0;
                            do
                            {
                                if(i >= remain)
                                {
                                    break;
                                }
                                // A 0 entry is removed whether it was cleared in this frame or was
                                // already empty.
                                if(commandQueue[i] == 0)
                                {
                                    for(int j = i + 1; j < remain; j++)
                                    {
                                        commandQueue[j - 1] = commandQueue[j];
                                    }

                                    // Zeroing the vacated last slot keeps everything past the live
                                    // region at 0.
                                    commandQueue[remain - 1] = 0;
                                    remain--;
                                    // Steps back so the entry just shifted into index i is checked
                                    // on the next pass.
                                    i--;
                                } else
                                {
                                    commandCount++;
                                }
                                i++;
                            } while(true);
                        }
                        for(i = 0; i < 1; i++)
                        {
                            Effect sound = channels[i];
                            // When the effect's source has ended, releaseSlot and tryAssignUnit
                            // are called directly, not queued. They get encodeEvent values built
                            // from the source's channel offset by 4 and by 1 and its end; the
                            // second also carries the current volume.
                            if(sound != null && sound.source != null && sound.isPlaying() && sound.source.hasEnded())
                            {
                                int channel = sound.source.getChannel();
                                int end = sound.source.getEnd();
                                int volume = sound.getVolume();
                                releaseSlot(encodeEvent(channel + 4, end, 0, 0));
                                tryAssignUnit(encodeEvent(channel + 1, end, volume, 0));
                            }
                            // A finished clip with duration -1 calls suspendGame and breaks. With
                            // one channel, the break only skips the restart check below.
                            if(sound != null && sound.getClip() != null && sound.hasDeviceEvent(false) && sound.getDuration() == Player.TIME_UNKNOWN)
                            {
                                suspendGame();
                                break;
                            }
                            if(sound != null && sound.hasDeviceEvent(true))
                            {
                                sound.restart();
                            }
                        }

                        for(i = 0; i < 3; i++)
                        {
                            activeFlags[i] = false;
                        }

                    }
                    // Ticked after the queue work and outside the inner block, but still under the
                    // outer lock.
                    frameClock.tick();
                    // lastPaintTime still holds the time stored at the end of the previous logic step.
                    if(lastPaintTime >= endTick)
                    {
                        handleAction(54);
                    }
                    // The low byte of column 0 is run as an opcode every frame; the high byte is
                    // run once. Example: 0x05000012 runs opcode 0x12 each frame and opcode 5 once.
                    // The unsigned shift keeps the high byte in 0..255.
                    i = readPackedValue(0, currentIndex, 0);
                    runCommand(i & 0xff);
                    if(frameDrawn)
                    {
                        if(!onceOpcodeRun)
                        {
                            onceOpcodeRun = true;
                            runCommand(i >>> 24);
                        }
                        if(!stateThreadStarted)
                        {
                            stateThreadStarted = true;
                            // Bits 8-15 of column 1 choose the thread to start; 255 means start
                            // none.
                            int thread = (readPackedValue(0, currentIndex, 1) >> 8) & 0xff;
                            if(thread != 255)
                            {
                                startThread(thread);
                            }
                        }
                    }
                    if(currentMenu != null)
                    {
                        // The menu updates before updateSelection, so updateSelection sees the menu's new
                        // state in the same frame.
                        currentMenu.update();
                        updateSelection();
                    }
                    // Per-frame key bits are cleared after all logic has run, so every step above
                    // saw the same input.
                    heldMask &= ~releasedMask;
                    releasedMask = 0L;
                    pressedMask = 0L;
                    // Counts 63 down to 0. Held bits are removed from keyBitmap before keyHoldMap
                    // is zeroed; reversing the two steps would leave those bits set.
                    for(i = 64; --i >= 0;)
                    {
                        keyBitmap[i] &= ~keyHoldMap[i];
                        keyHoldMap[i] = 0;
                        keyPressMap[i] = 0;
                    }
                }
                // The clip is reset to the full target each paint, so a clip left by a previous
                // screen does not carry over.
                setClip(g, 0, 0, w, h);
                // Stored here so the endTick test in the next logic frame compares against this
                // frame's time.
                lastPaintTime = frameClock.getTime();
                // Bits 0-7 of column 1 nonzero make this state redraw every frame. Otherwise it
                // redraws only when repaintNeeded requests it or isPaused() is true.
                boolean redrawEveryFrame = (readPackedValue(0, currentIndex, 1) & 0xff) != 0;
                if(redrawEveryFrame || repaintNeeded || isPaused())
                {
                    // repaintNeeded is consumed by this draw. fullRedrawPass takes fullRepaint's value only
                    // for the duration of the draw, and fullRepaint is cleared for the next request.
                    repaintNeeded = false;
                    fullRedrawPass = fullRepaint;
                    fullRepaint = false;
                    beginFrame(g);
                    // Any index without a case, including 0, draws nothing between beginFrame and
                    // drawSplash.
                    switch(currentIndex)
                    {
                    default:
                        break;

                    case 1:
                    case 2:
                        renderFrame();
                        break;

                    case 3:
                    {
                        AppTHQPiup a = instance;
                        boolean splashDone;
                        // Steps 0-2 each wait 2000 clock units from menuCursor with the third
                        // argument true. Step 3 passes false.
                        switch(menuIndex)
                        {
                        case 0:
                            splashDone = drawSplash(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        default:
                            splashDone = false;
                            break;

                        case 1:
                            splashDone = drawSplash(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        case 2:
                            splashDone = drawSplash(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        case 3:
                            splashDone = drawSplash(2000, frameClock.getTime() - menuCursor, false);
                            break;
                        }
                        if(splashDone)
                        {
                            // Steps 0-2 release the current image, advance and load the next
                            // splash. At step 3, lastInputOk makes checkSelection run only once
                            // however many frames follow.
                            if(menuIndex < 3)
                            {
                                a.deleteImage();
                                menuIndex++;
                                markDirty(true);
                                a.loadSplash();
                            } else
                            if(!lastInputOk)
                            {
                                lastInputOk = true;
                                checkSelection();
                            }
                        }
                        break;
                    }

                    case 4:
                        if(needsFullRedraw())
                        {
                            drawScreen(0, false);
                        }
                        break;

                    case 5:
                        showTitledMessage("", 3, false);
                        break;

                    case 6:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 7:
                        showTitledMessage(null, 4, true);
                        break;

                    case 8:
                        drawScreen(5, false);
                        paintMainMenu();
                        paintTexts();
                        break;

                    case 9:
                    {
                        // bucketOf gives one value that drives both the marker drawing and the
                        // label string id, 217 plus the bucket.
                        int bucket = bucketOf(bonusCount);
                        drawScreen(5, false);
                        drawPackedSprite(LayoutConfig.frameRect, 0, 0);
                        drawFrameBorder(true);
                        drawWheelMarkers(LayoutConfig.panelWidth >> 1, LayoutConfig.panelHeight - 40, bucket);
                        setTextBuffer(getString(202));
                        // Placeholder 0 is the count, 1 is the bucket's label, and 2 is string 203
                        // only when bonusCount equals counterH, otherwise empty.
                        replaceArgument(textBuffer, 0, String.valueOf(bonusCount));
                        replaceArgument(textBuffer, 1, getString(bucket + 217));
                        replaceArgument(textBuffer, 2, bonusCount == counterH ? getString(203) : "");
                        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight - 40, textBuffer.toString(), 1, 1, 3, false);
                        popTransform();
                        paintTexts();
                        break;
                    }

                    case 10:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 11:
                        showTitledMessage(null, 4, true);
                        break;

                    case 12:
                        showTitledMessage(getString(87), 5, false);
                        break;

                    case 13:
                        showTitledMessage(getString((fastMode ? 139 : 151) + (mode == 0 ? textOffset : coins)), 3, false);
                        break;

                    case 14:
                        showTitledMessage(getString((fastMode ? 139 : 151) + (mode == 0 ? textOffset : coins)), 3, false);
                        break;

                    case 15:
                        fillRegion(0);
                        renderScene(true);
                        paintTexts();
                        break;

                    case 16:
                        drawIconFrame(LayoutConfig.infoFrameRect, true, 16710621);
                        break;

                    case 17:
                        showMessageScreen(null, 3);
                        break;

                    case 18:
                        showMessageScreen(getString(198), 3);
                        break;

                    case 19:
                        showMessageScreen(getString(89), 3);
                        break;

                    case 20:
                        if(needsFullRedraw())
                        {
                            drawScreen(3, false);
                        }
                        if(scoreValue > 600000)
                        {
                            // The text is drawn on one line when its width plus 18 fits the
                            // screen; otherwise it is wrapped inside longTextRect.
                            if(textWidth(0, getString(205)) + 18 < screenWidth)
                            {
                                drawCenteredText(0, getString(205), 3);
                            } else
                            {
                                drawPackedSprite(LayoutConfig.longTextRect, 0, 0);
                                drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, getString(205), 0, 0, 3, false);
                                popTransform();
                            }
                        } else
                        {
                            paintProgress();
                            drawString(0, getString(215), screenWidth >> 1, (viewH >> 1) - 2, 33);
                            drawScoreBox(viewH >> 1, colChars, false, false);
                            if(expertMode)
                            {
                                // Each drawn frame takes 16 and adds 7500. Example: 40 goes to 24,
                                // 8 and then -8, which is clamped to 0. That takes three frames
                                // and 22500 points, after which checkSelection runs once and
                                // colChars is refilled with bestCounter*100.
                                if(bonusPoints > 0)
                                {
                                    bonusPoints -= 16;
                                    addScore(7500);
                                    if(bonusPoints <= 0)
                                    {
                                        bonusPoints = 0;
                                        checkSelection();
                                        fillChars(colChars, 8, digitChars[0]);
                                        addDigits(bestCounter * 100, colChars);
                                    }
                                }
                            } else
                            if(scoreValue > 0)
                            {
                                // Both digit buffers count down each drawn frame. The end check
                                // below reads scoreValue after these two calls.
                                addDigitsCapped(-2000, altHintChars);
                                addDigits(-6000, colChars);
                                if(scoreValue <= 0)
                                {
                                    scoreValue = 0;
                                    fillChars(altHintChars, 8, digitChars[0]);
                                    checkSelection();
                                    fillChars(colChars, 8, digitChars[0]);
                                    addDigits(bestCounter * 100, colChars);
                                }
                            }
                        }
                        paintTexts();
                        break;

                    case 21:
                    {
                        if(needsFullRedraw())
                        {
                            drawScreen(3, false);
                        }
                        // Converts remaining time to a percentage of 4000, capped at 100 or forced
                        // to 100 when maxed. Example: 1000 gives 25, and with bestCounter 80, next
                        // is (75*80)/100 = 60. colChars then shows 6000 and timerText shows
                        // (bonusCount-60)*100.
                        int elapsedPercent = ((getStateTime() * 100) / 4000);
                        if(elapsedPercent > 100 || maxed)
                        {
                            elapsedPercent = 100;
                        }
                        // Both buffers are zero-filled each frame because addDigits adds to what
                        // the buffer already holds.
                        fillChars(colChars, 8, digitChars[0]);
                        fillChars(timerText, 8, digitChars[0]);
                        int next = ((100 - elapsedPercent) * bestCounter) / 100;
                        addDigits(next * 100, colChars);
                        addDigits((bonusCount - next) * 100, timerText);
                        drawString(0, getString(215), screenWidth >> 1, dragThreshold - 2, 33);
                        drawScoreBox(dragThreshold, colChars, false, false);
                        drawString(0, getString(216), screenWidth >> 1, dragLimit - 2, 33);
                        drawScoreBox(dragLimit, timerText, false, false);
                        paintTexts();
                        break;
                    }

                    case 22:
                    {
                        drawScreen(3, false);
                        paintTexts();
                        drawPackedSprite(LayoutConfig.frameRect, 0, 0);
                        drawFrameBorder(true);
                        popTransform();
                        drawString(1, getString(200), LayoutConfig.panelX + (LayoutConfig.panelWidth >> 1), LayoutConfig.panelY + 6, 17);
                        int bucket = bucketOf(bonusCount);
                        // The marker row sits 12 below a line at panelY+20 plus one font height.
                        // The wrapped text starts 24 below panelY+40 plus one font height, and its
                        // height is whatever remains of the panel.
                        drawWheelMarkers(LayoutConfig.panelX + (LayoutConfig.panelWidth >> 1), (LayoutConfig.panelY + 20 + getFontHeight(1)) + 12, bucket);
                        int y0 = (LayoutConfig.panelY + 40 + getFontHeight(1)) + 24;
                        drawTextBox(screenGraphics, LayoutConfig.panelX, y0, LayoutConfig.panelWidth, LayoutConfig.panelHeight - (y0 - LayoutConfig.panelY), getString(bucket + 217), 1, 1, 17, false);
                        break;
                    }

                    case 23:
                        // Demo mode draws the same list with message 50 above it.
                        if(demoMode)
                        {
                            drawScreen(2, false);
                            drawTitle(getString(50), 2);
                            drawFooter(0, 0);
                            paintTexts();
                            break;
                        }
                        drawScreen(2, false);
                        drawFooter(0, 0);
                        paintTexts();
                        break;

                    case 24:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 25:
                        showMessageById(31, 0);
                        break;

                    case 26:
                        showMessageById(31, 0);
                        break;

                    case 27:
                        showMessageById(31, 0);
                        break;

                    case 28:
                        showMessageById(50, 3);
                        break;

                    case 29:
                        showMessageById(31, 3);
                        break;

                    case 30:
                        showMessageById(31, 3);
                        break;

                    case 31:
                        // Redraw only when active or when the selection has moved
                        if(!needsFullRedraw() && (isLanguageList() ? languageIndex : getSetting()) == lastSelected)
                        {
                            break;
                        }
                        drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
                        fillRegion(0xffffff);
                        popTransform();
                        drawList(false);
                        showDialog();
                        break;

                    case 32:
                    {
                        renderFrame();
                        int progress = hint;
                        drawPackedSprite(LayoutConfig.progressRect, 0, 0);
                        drawLogo(false, false);
                        saveClip(screenGraphics);
                        // The clip width reveals the logo in eighths. Example with logoWidth 160:
                        // progress 0 gives (160+0)/8 = 20, progress 3 gives (160+480)/8 = 80, and
                        // progress 7 gives (160+1120)/8 = 160, the full width. The plain logo is
                        // drawn first, so the revealed part sits on top.
                        setClip(screenGraphics, 0, 0, (LayoutConfig.logoWidth + LayoutConfig.logoWidth * 7 * progress / 7) / 8, LayoutConfig.logoHeight);
                        drawLogo(true, false);
                        // The saved clip is restored before popTransform, so the following drawing
                        // is not cut to the progress width.
                        restoreClip(screenGraphics);
                        popTransform();
                        break;
                    }

                    case 33:
                        drawIconFrame(LayoutConfig.panelFrameRect, true, 16245638);
                        break;

                    case 34:
                        showPrompt(getString(75), 3);
                        break;

                    case 35:
                        showTitledMessage(getString(44), 3, true);
                        break;

                    case 36:
                        showTitledMessage(getString(45), 3, true);
                        break;

                    case 37:
                        showPrompt(getString(34), 2);
                        break;

                    case 38:
                        showTitledMessage(getString(34), 2, true);
                        break;

                    case 39:
                        drawProgressBar(getString(80), getString(78), 2);
                        break;

                    case 40:
                        showTitledMessage(null, 4, true);
                        break;

                    case 41:
                        showTitledMessage(null, 2, true);
                        break;

                    case 42:
                        fillRegion(0xffffff);
                        break;

                    case 43:
                        if(needsFullRedraw())
                        {
                            drawScreen(4, false);
                            drawPackedSprite(LayoutConfig.noticeRect, 0, 0);
                            drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, getString(196), 1, 7, 3, true);
                            popTransform();
                        }
                        break;

                    case 44:
                    {
                        Graphics gr = screenGraphics;
                        // The whole outfit preview, its caption and the dialog are drawn only
                        // while needsFullRedraw() is true. Each drawPackedSprite is paired with a
                        // popTransform.
                        if(needsFullRedraw())
                        {
                            drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
                            fillRegion(0xffffff);
                            drawPackedSprite(LayoutConfig.outfitRect, 0, 0);
                            drawSprite(gr, 77, screenWidth / 2, screenHeight / 2);
                            popTransform();
                            drawPackedSprite(LayoutConfig.captionRect, 0, 0);
                            int style = fontStyle(true, false);
                            drawTextBox(gr, 0, 0, screenWidth, screenHeight, localizedText(1), style, style, 17);
                            popTransform();
                            showDialog();
                            popTransform();
                        }
                        break;
                    }

                    case 45:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 46:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 47:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 48:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 49:
                        if(isSelectionChanged())
                        {
                            setStatusText(getStatsLabel());
                        }
                        showMenu(getFactionName(), 2, false);
                        break;

                    case 50:
                        showHelp();
                        break;

                    case 51:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 52:
                        showTitledMessage(getString(35), 0, true);
                        break;

                    case 53:
                        showTitledMessage(getString(35), 0, true);
                        break;

                    case 54:
                        showTitledMessage(getString(35), 0, true);
                        break;

                    case 55:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 56:
                    {
                        boolean editing = mode == 0;
                        // Blinks between the entry text and the markers
                        boolean showMarker = editing && counterH > 0 && (getStateTime() >> 6) % 50 > 25;
                        if(isSelectionChanged())
                        {
                            setStatusText(getString(editing ? 58 : 59));
                        }
                        String s1;
                        if(editing)
                        {
                            if(showMarker)
                            {
                                s1 = "";
                            } else
                            {
                                setTextBuffer(getString(214));
                                // A "|" (a line break) in portrait, where screenWidth is below
                                // screenHeight, and a space otherwise.
                                if(LayoutConfig.screenWidth < LayoutConfig.screenHeight)
                                {
                                    textBuffer.append("|");
                                } else
                                {
                                    textBuffer.append(" ");
                                }
                                textBuffer.append(counterH);
                                s1 = textBuffer.toString();
                            }
                        } else
                        {
                            s1 = buildStatsText();
                        }
                        showMenu(s1, 2, true);
                        if(showMarker)
                        {
                            drawWheelMarkers(LayoutConfig.markerX + (LayoutConfig.markerWidth >> 1), LayoutConfig.markerY + 6 + 20, bucketOf(counterH));
                        }
                        break;
                    }

                    case 57:
                        showTitledMessage(getString(57), 2, true);
                        break;

                    case 58:
                        if(isSelectionChanged())
                        {
                            // String 209 is used when this state's actionCodes entry is nonzero,
                            // and 210 when it is zero.
                            setStatusText(buildCounterText(actionCodes[currentIndex] != 0 ? 209 : 210, bonusCount));
                        }
                        showMenu(getFactionName(), 2, true);
                        break;

                    case 59:
                        showTitledMessage(getString(30), 2, true);
                        break;

                    case 60:
                        drawProgressBar(null, getString(77), 2);
                        break;

                    case 61:
                        showTitledMessage(null, 2, true);
                        break;

                    case 62:
                        if(isSelectionChanged())
                        {
                            // Status strings begin at 61 and are offset by the current setting.
                            setStatusText(getString(61 + getSetting()));
                        }
                        showMenu(getString(88), 2, true);
                        break;

                    case 63:
                        showTitledMessage(getString(56), 2, false);
                        break;

                    case 64:
                        showTitledMessage("", 2, false);
                        break;

                    case 65:
                        showHelp();
                        break;

                    case 66:
                        showTitledMessage(null, 4, true);
                        break;

                    case 67:
                        showTitledMessage(null, 3, true);
                        break;

                    case 68:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 69:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 70:
                        // The alternate icon rect is used only in mode 1 with dirty set.
                        drawIconFrame(mode == 1 && dirty ? LayoutConfig.pauseFrameRect : LayoutConfig.infoFrameRect, true, 16710621);
                        break;

                    case 71:
                        showMessageById(50, 2);
                        break;

                    case 72:
                        renderFrame();
                        break;

                    case 73:
                    {
                        // Color style 2 in bonus stage 0 and 3 in any other stage. State 74 uses
                        // the same rule.
                        showPrompt(getString(37), bonusStage == 0 ? 2 : 3);
                        break;
                    }

                    case 74:
                    {
                        showTitledMessage(getString(82), bonusStage == 0 ? 2 : 3, false);
                        break;
                    }

                    case 75:
                        drawScreen(4, false);
                        break;

                    case 76:
                        showTitledMessage(null, 2, true);
                        break;

                    case 77:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 78:
                        showTitledMessage(emptyLabel, 0, true);
                        break;

                    case 79:
                        showTitledMessage(emptyLabel, 0, true);
                        break;

                    case 80:
                        showTitledMessage(emptyLabel, 0, true);
                        break;

                    case 81:
                        showPrompt(getString(40), 2);
                        break;

                    case 82:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 83:
                        drawProgressBar(null, getString(76), 4);
                        break;

                    case 84:
                        // States 84 and 85 draw their prompt only while the play clock is paused
                        // (command 12); the system pause draws its own notice above.
                        if(activeClockState == 2)
                        {
                            showPrompt(getString(34), 2);
                        }
                        break;

                    case 85:
                        if(activeClockState == 2)
                        {
                            showPrompt(getString(75), 3);
                        }
                        break;

                    case 86:
                    {
                        String title = getString(83);
                        // aboutPage is both the page number and the string id of the page text.
                        // Example: aboutPage 1 shows text 1 with the counter "2" of "3", and
                        // both arrows are shown.
                        String s = getString(aboutPage);
                        int page = aboutPage;
                        int pageCount = 3;
                        drawScreen(2, false);
                        paintEntry(LayoutConfig.frameRect, LayoutConfig.entryBackRect, LayoutConfig.mainMenuForwardArrowRect, false, false);
                        if(pageCount > 1)
                        {
                            textBuffer.setLength(0);
                            textBuffer.append(getString(190));
                            replaceArgument(textBuffer, 0, (new StringBuffer()).append("").append(page + 1).toString());
                            replaceArgument(textBuffer, 1, (new StringBuffer()).append("").append(pageCount).toString());
                            drawPackedSprite(LayoutConfig.pageCounterRect, 0, 0);
                            drawCenteredText(7, textBuffer.toString(), 3);
                            popTransform();
                        }
                        drawPackedSprite(LayoutConfig.entryTextRect, 0, 0);
                        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, s, 1, 1, 3, true);
                        popTransform();
                        // The left arrow appears from page 1 on, and the right arrow up to page
                        // pageCount-2.
                        if(page > 0)
                        {
                            drawPackedSprite(LayoutConfig.leftArrowRect, 0, 0);
                            showSoftKey(false, 8);
                            popTransform();
                        }
                        if(page < pageCount - 1)
                        {
                            drawPackedSprite(LayoutConfig.rightArrowRect, 0, 0);
                            showSoftKey(false, 2);
                            popTransform();
                        }
                        drawTitle(title, 2);
                        paintTexts();
                        break;
                    }

                    case 87:
                        drawProgressBar(getString(34), getString(77), 2);
                        break;

                    case 88:
                        showTitledMessage(null, 4, true);
                        break;

                    case 89:
                        showTitledMessage(null, 4, true);
                        break;
                    }
                    drawSplash();
                    // fullRedrawPass reflects fullRepaint only while the screen was being drawn.
                    fullRedrawPass = false;
                    frameDrawn = true;
                }
                // Runs after every paint that is not paused, whether or not this frame was drawn.
                processPendingAction();
            }
            if(titleText != null)
            {
                g.setColor(6710886);
                fillBox(g, 0, 0, w, h);
                // The overlay is 20 lines of the pageIndex font tall. Its y is -cameraX times
                // displayHeight halved; example: cameraX 1 with displayHeight 320 gives -160.
                int overlayHeight = 20 * getFontHeight(pageIndex);
                drawTextBox(g, 0, (-cameraX * Config.displayHeight) / 2, w, overlayHeight, titleText, pageIndex, pageIndex, 6);
            }
            if(checkResult != null)
            {
                if(checkResult.length() > 0)
                {
                    // The overlay draws through screenGraphics, so it is pointed at g and restored
                    // afterwards, as in the branch for isPaused().
                    Graphics old = screenGraphics;
                    screenGraphics = g;
                    drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
                    fillRegion(0xff0000);
                    int f = fontStyle(true, true);
                    drawTextBox(g, 0, 0, screenWidth, screenHeight, checkResult, f, f, 20);
                    popTransform();
                    screenGraphics = old;
                } else
                {
                    // A zero-length result fills only the upper half of the target with 65280.
                    g.setColor(65280);
                    fillBox(g, 0, 0, w, h >> 1);
                }
            }
        }
    }

    /*
     * Runs the MIDlet's menu and game flow from shared static state. Menus are driven by tables: each
     * readPackedValue row packs condition, command and target bytes, which handleAction, selectItem and
     * handleTarget unpack. runCommand carries out the numbered commands, which change menus, softkeys,
     * scores, timers and run the per-tick game logic. Commands that need a follow-up action store it
     * in pendingAction rather than calling it directly, and processPendingAction dispatches it later.
     * suspendGame and resumeGame move appState between 1 and 2, stopping or restarting frameClock, the
     * single effect channel and thread 1 together. Repaint requests build up through markDirty.
     */

    private static int clipX;
    private static int clipY;
    private static int[] stateValues = new int[72];
    private static int[] itemPositions;
    private static int menuSoftkeys;
    private static int[] itemOffsets;
    private static boolean inputLocked;
    private static boolean paintBusy;
    private static boolean progressReset;
    private static boolean listWrapped;
    private static int listTop;
    private static int listVisible;
    private static boolean threadsCleared;
    private static byte[][] imageData;
    private static short[][] menuTables;
    private static byte[][] stringData;
    private static byte[] recordData;
    private static byte[] optionData;
    private static byte[] scoreData;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int textWidth;
    private static int textHeight;
    private static byte[][] tileData;
    private static byte[][] spriteFrames;
    private static int[] spriteX;
    private static int[] spriteY;
    private static boolean textDirty;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static char separator;
    private static int currentLevel;
    private static int levelStartX;
    private static int levelStartY;
    /** The page of the about screen 86, 0 to 2: command 32 opens it on page 0, command 69 turns it. */
    private static int aboutPage;
    private static int livesLeft;
    private static int levelTicks;
    private static boolean cursorMoved;
    private static int frameDelay;
    static { frameDelay = 60; }
    private static byte[][] menuScripts;
    /**
     * menuStartTime and menuEndTime bound the current menu's timed window; getStateTime measures
     * from the start and caps at the end.
     */
    private static int menuStartTime;
    private static int menuEndTime;
    private static int menuTimeout;
    private static boolean repaintNeeded;
    /**
     * Stays true once any caller asks for a full repaint; a later partial request never clears it.
     */
    private static boolean fullRepaint;
    private static int listSize;
    private static int listSelection;
    /**
     * Makes sure a menu's exit command runs once, even if selectItem is entered again before the
     * switch finishes.
     */
    private static boolean exitCommandDone;
    private static boolean menuScrolled;
    private static boolean menuLaidOut;
    private static boolean switchingMenu;
    private static int deathLine;
    private static int tileSize;
    private static int stepCounter;
    /**
     * Bit 1 means resting on or just above a span, bit 4 means overlapping a span, bit 8 means
     * blocked sideways; bits 1 and 8 are recomputed every tick.
     */
    /**
   * Per-vehicle bit set: value 1 gates the running, turning and lights animations, value 2 is set
   * by checkTile, and value 4 enables arrow-tile pushes.
   */
    private static byte[] carFlags;
    static { carFlags = new byte[15]; }
    private static int[] posY;
    static { posY = new int[15]; }
    private static short[] tileFlags;
    private static Graphics graphics;
    private static long lastFrameTime;
    private static String demoUrl;
    private static boolean firstLaunch;
    private static boolean optionsChanged;
    private static boolean demoLimited;
    private static int demoTimeLimit;
    private static int demoStage;
    private static int demoStageCount;
    private static int levelScore;
    private static char[] scoreChars;
    private static boolean[] levelFlags;
    private static int visibleMinX;
    private static int visibleMinY;
    private static int visibleMaxX;
    private static int visibleMaxY;
    private static boolean hardMode;
    private static boolean hardModeSelected;
    private static boolean resultsShown;
    private static int totalScore;
    private static int highScore;
    private static int levelBonus;
    private static int elapsedTime;
    private static char[] bonusChars;
    private static boolean timerRunning;
    private static boolean bonusLevel;
    private static boolean levelActive;
    private static int levelsUnlocked;
    private static int goalX;
    private static int goalY;
    private static int remainingBonus;
    private static boolean goalByPlayer;
    private static int activeClockState;
    private static int playTime;
    private static boolean menuScreen;
    private static boolean[] messageFlags;
    private static String infoUrl;

    private static boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Only acts while paused. Clears held keys first so a key held across the pause does not fire
     * on return, then restarts the clock before thread 1 and resumes the effect channel.
     */
    private static void resumeGame(boolean win) {
        heldMask = 0L;
        clearBits();
        if (appState == 2) {
            appState = 1;
            frameClock.start();
            startThread(1);
            audioReady = false;
            for (int i = 0; i < 1; i++) {
                if (channels[0] != null) {
                    channels[0].resume();
                }
            }
            markDirty(true);
            canvas.repaint();
        }
    }

    /**
     * Does nothing while exiting or when not running. Flips the state first, drops held keys,
     * pauses the channel, then pauses the clock and clears thread 1, so no further game time
     * builds up while paused.
     */
    private static void suspendGame() {
        if (exiting) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            heldMask = 0L;
            clearBits();
            audioReady = true;
            for (int i = 0; i < 1; i++) {
                if (channels[0] != null) {
                    channels[0].pause(true);
                }
            }
            markDirty(true);
            frameClock.pause();
            clearThread(1);
            canvas.repaint();
        }
    }

    static final int getTicks() {
        return frameClock.getTime();
    }

    /**
     * Time spent in the current menu, capped at its window; for example, start 1000, end 1500 and
     * clock 2000 give min(1000, 500) = 500.
     */
    private static int getStateTime() {
        return min(frameClock.getTime() - menuStartTime, menuEndTime - menuStartTime);
    }

    // -128 marks an empty softkey slot
    private static String getPrimaryName() {
        int action;
        // The primary slot 0 falls back to slot 5; if both are empty the caller gets null and
        // shows no label.
        if ((action = itemSlots[0]) == -128) {
            action = itemSlots[5];
        }
        if (action == -128) {
            return null;
        }
        return getLabel(action);
    }

    private static String getSecondaryName() {
        int action;
        // Same fallback as the left key, with slot 1 backed by slot 3.
        if ((action = itemSlots[1]) == -128) {
            action = itemSlots[3];
        }
        if (action == -128) {
            return null;
        }
        return getLabel(action);
    }

    /**
     * Returns false, without dispatching, when the slot holds the -128 marker.
     */
    private static boolean tryAction(int slot) {
        int action;
        if ((action = itemSlots[slot]) == -128) {
            return false;
        }
        handleAction(action);
        return true;
    }

    private static void setUserInput(int cursor) {
        // Stores the cursor for whichever menu is current, then asks for a partial repaint.
        actionCodes[currentIndex] = cursor;
        markDirty(false);
    }

    private static int getListItem(int index) {
        // An index at or past itemCount yields the empty marker -128 rather than reading
        // listItems.
        if (listItemCount <= index) {
            return -128;
        }
        return listItems[index];
    }

    static final void markDirty(boolean full) {
        // fullRepaint uses OR, so an earlier full request is kept.
        repaintNeeded = true;
        fullRepaint = full || fullRepaint;
    }

    static final boolean needsFullRedraw() {
        // True when fullRedrawPass is set or the game is paused.
        if (!fullRedrawPass && !isPaused()) {
            return false;
        }
        return true;
    }

    /**
     * Switches from the current menu to target. back=true drops the current menu's parent link.
     * Otherwise the target is either recorded as a child of the current menu or, if it already has
     * a parent, the chain is unwound to it. The old menu's exit commands run before currentIndex
     * changes, then the new menu's entry command, layout and timing are set up.
     */
    private static final void selectItem(int target, boolean back) {
        int previous = currentIndex;
        if (!back) {
            if (parentMenus[target] != 0) {
                // unwind the menu chain back to the target
                int next;
                // Example: previous 30 with parent 20, whose parent is 10 = target; the loop
                // clears the links of 30 and 20 and stops at 10, which keeps its own parent.
                for (int menu = previous; menu != target && menu != 0; menu = next) {
                    next = parentMenus[menu];
                    parentMenus[menu] = 0;
                }
            } else {
                // First visit: remember where we came from, so -4 can return there.
                parentMenus[target] = previous;
            }
        } else {
            parentMenus[previous] = 0;
        }
        // Raised for the whole switch and lowered only after the new menu is fully set up.
        switchingMenu = true;
        // Column 0 of the current menu's row: bits 24..31 hold the exit command, bits 16..23 the
        // entry command and bits 8..15 a command run on every leave.
        int entry = readPackedValue(0, currentIndex, 0);
        if (!exitCommandDone) {
            // Unsigned shift, so the top byte reads as 0..255.
            runCommand(entry >>> 24);
            exitCommandDone = true;
        }
        // Runs on every leave, even when the exit command above was skipped.
        runCommand(entry >> 8 & 0xff);
        if (currentMenu != null) {
            MenuItem.dismissAll();
        }
        // Clears the old menu's list, scroll and popup state before currentIndex moves, so the new
        // menu's commands start from zero.
        currentMenu = null;
        listSize = 0;
        listSelection = 0;
        clearMenuState();
        scrollOffset = 0;
        scrollTarget = 0;
        currentIndex = target;
        startMenu();
        // A full repaint only when the menu actually changed.
        markDirty(previous != target);
    }

    /**
     * The second half of a menu switch, once currentIndex names the new menu: its entry command,
     * menu type and items, then the clock and the timeout. Ends the switch.
     */
    private static void startMenu() {
        exitCommandDone = false;
        menuLaidOut = false;
        menuScrolled = false;
        // Entry command for the new menu, read from its own row now that currentIndex points to
        // it.
        runCommand(readPackedValue(0, currentIndex, 0) >> 16 & 0xff);
        int menuType;
        // The low byte of column 2 sets the menu type: 1 sets up a scroller, 2 loads a list and
        // its stored choice.
        if ((menuType = readPackedValue(0, currentIndex, 2) & 0xff) == 1) {
            prepareScroller();
        } else if (menuType == 2) {
            listSize = getOptionCount();
            // Clamps a stored choice that is past the list's end; with 3 items and a stored choice
            // of 5, the selection becomes 2 and is written back through setSelection.
            if ((listSelection = getSetting()) >= listSize) {
                setSelection(listSelection = listSize - 1);
            }
            updateDisplay();
        }
        layoutMenu();
        // The clock is reset before menuStartTime is read, so getStateTime starts near zero for
        // each menu.
        frameClock.reset();
        menuStartTime = frameClock.getTime();
        // The timeout is only set when action 54's condition holds; otherwise menuEndTime keeps
        // its previous value.
        if (checkCondition(itemCondition(54) & 0xff)) {
            int duration;
            // The upper 16 bits of column 1 give the duration; for example 2000 with start 500
            // gives end 2500, and 0 means no limit.
            if ((duration = readPackedValue(0, currentIndex, 1) >>> 16) > 0) {
                menuEndTime = menuStartTime + duration;
            } else {
                menuEndTime = Integer.MAX_VALUE;
            }
        }
        endTick = menuEndTime;
        switchingMenu = false;
    }

    /**
     * Same as tryAction but also clears key bits after dispatch, so the press is not seen
     * again.
     */
    private static final boolean tryMenuAction(int slot) {
        if (itemSlots[slot] != -128) {
            tryAction(slot);
            clearBits();
            return true;
        }
        return false;
    }

    private static boolean processPendingAction() {
        // Dispatches the queued action, if any; handleAction clears the queue before running it.
        if (pendingAction != -1) {
            return handleAction(pendingAction);
        }
        return false;
    }

    /**
     * Dispatches an action in the current menu. Returns true when a popup was closed or a target
     * was handled, and false when the condition fails or the command switched menus.
     */
    private static boolean handleAction(int action) {
        pendingAction = -1;
        // In menus 49, 56, 73 and 81 the list selection goes through stepCursor, and setSelection
        // runs only when the value changes.
        if (listSize > 0) {
            int oldSelection = listSelection;
            switch (currentIndex) {
                case 49:
                case 56:
                case 73:
                case 81:
                    listSelection = stepCursor(listSelection, listSize, true);
                    break;
                default:
                    break;
            }
            if (listSelection != oldSelection) {
                markDirty(false);
                setSelection(listSelection);
            }
        }
        // An action that matches the open popup's own action just closes it and skips the action
        // table.
        if (currentMenu != null && currentMenu.getAction() == action) {
            currentMenu.close();
            onMenuClosed();
            return true;
        }
        int previous = currentIndex;
        int entry;
        // Packed entry: low byte is the condition, bits 8..15 the command, bits 16 and up the
        // target; the signed shift keeps negative targets such as -1..-4.
        if (!checkCondition((entry = itemCondition(action)) & 0xff)) {
            return false;
        }
        runCommand(entry >> 8 & 0xff);
        // The target is followed only if the command left the menu unchanged, so a command that
        // switched menus is not followed by a second move.
        if (previous == currentIndex) {
            return handleTarget(entry >> 16);
        }
        return false;
    }

    /**
     * Runs one numbered command; 0, unknown numbers and 22 do nothing. Many cases only set flags
     * or softkeys, while 15 settles a finished level and 23 is the game tick.
     */
    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                exiting = true;
                return;
            case 2:
                exiting = false;
                return;
            case 3:
                instance.requestQuit();
                return;
            case 4:
                instance.requestExternal();
                return;
            case 5:
                // On success, queues action 61 rather than running it now.
                if (loadResources(2, null, true, false)) {
                    pendingAction = 61;
                }
                return;
            case 6:
                bonusLevel = false;
                return;
            case 7:
                bonusLevel = true;
                return;
            case 8:
                stepCounter = 0;
                initStatBuffer();
                return;
            case 9:
                loadResourceGroups(41016, 1);
                return;
            case 10:
                stepCounter++;
                return;
            // Starts the play timer from zero; the clock is created once as a child of frameClock
            // and reused on later starts.
            case 11:
                playTime = 0;
                activeClockState = 1;
                if (activeClock == null) {
                    activeClock = new Clock(frameClock);
                }
                activeClock.start();
                startLevel();
                return;
            case 12:
                // Cases 12 and 13 pause and resume the play clock; 13 also drops held keys so the
                // resume press does not act in the game.
                activeClock.pause();
                activeClockState = 2;
                return;
            case 13:
                activeClock.start();
                activeClockState = 1;
                startLevel();
                heldMask = 0L;
                clearBits();
                return;
            case 14:
                // Stops the clock only if it was running or paused, so a repeated stop does
                // nothing.
                if (activeClockState != 0) {
                    activeClock.stop();
                    activeClockState = 0;
                }
                return;
            case 15:
                {
                    // Finishes a level and stops the display timer. It does nothing unless
                    // levelActive; mode 0 updates progress and score, and other modes record a
                    // best score.
                    timerRunning = false;
                    if (levelActive) {
                        int level = currentLevel;
                        if (mode == 0) {
                            if (!bonusLevel) {
                                // Levels 0..10 unlock the next one and set currentLevel to the new
                                // unlock count; finishing level 11 sets currentLevel to 12, which
                                // the high-score check below tests.
                                if (level + 1 < 12) {
                                    setLimit(0, level + 1);
                                    unlockedLevel++;
                                    markProgress(0, level);
                                    currentLevel = unlockedLevel;
                                } else {
                                    currentLevel = 12;
                                }
                                // Finishing the first level also calls setFlag(1).
                                if (level == 0) {
                                    setFlag(1);
                                }
                                setLimit(1, level);
                                int bonusBase = 0;
                                // The base is 20000 in normal mode ((20000*4)>>2) or 40000 in hard
                                // mode; elapsedTime 100000 gives 20000 - 3000 = 17000. Past 600000
                                // the bonus is 0.
                                if (elapsedTime <= 600000) {
                                    bestCounter = (bonusBase = 20000 * (hardMode ? 8 : 4) >> 2) - elapsedTime * 30 / 1000;
                                    bonusCount += bestCounter;
                                } else {
                                    bestCounter = 0;
                                }
                                if (currentLevel == 12 && counterH < bonusCount) {
                                    counterH = bonusCount;
                                }
                                // Blanks the 8 bonus characters, then writes bonusBase * 100 into
                                // them.
                                fillChars(colChars, 8, digitChars[0]);
                                addDigits(bonusBase * 100, colChars);
                                break;
                            }
                            // Bonus-level branch: a flat 2500, then 75 per 16 units of bonusCount;
                            // bonusCount 160 gives 2500 + 750 = 3250.
                            resetScoreDigits();
                            bestCounter = 2500;
                            addScore(2500 * 100);
                            bestCounter += 75 * (bonusPoints >> 4);
                            bonusCount += bestCounter;
                            break;
                        }
                        // In other modes the level's best is kept per slot; newRecord shows whether
                        // this run beat it.
                        if (counterValue > levelCollected[level]) {
                            // Stored as a byte, so the saved best holds only the low 8 bits of
                            // levelScore.
                            levelCollected[level] = (byte) counterValue;
                            newRecord = true;
                            break;
                        }
                        newRecord = false;
                    }
                    return;
                }
            case 16:
                // The demo stays limited until the stage reaches demoStageCount - 1; with a count
                // of 3, the first call leaves stage 1 limited and the second reaches 2 and lifts
                // the limit.
                if (++demoStage >= demoStageCount - 1) {
                    demoLimited = false;
                    break;
                }
                demoLimited = true;
                markDirty(true);
                return;
            case 17:
                markDirty(true);
                return;
            case 18:
                vibrate(1000);
                return;
            case 19:
                timerRunning = false;
                return;
            case 20:
                timerRunning = true;
                updateDisplay();
                return;
            case 21:
                fillChars(colChars, 8, digitChars[0]);
                fillChars(altHintChars, 8, digitChars[0]);
                addScore(bestCounter * 100);
                bonusPoints = 0;
                elapsedTime = 0;
                updateDisplay();
                return;
            case 22:
                return;
            case 23:
                {
                    // one game tick
                    playTime += 60;
                    // The game time that prepareEvent, canFireNow, the play animations and the
                    // timed effects read.
                    currentTime = playTime;
                    int timedOut;
                    // In a limited demo, once playTime passes demoTimeLimit action 57 is queued
                    // and the rest of the tick is skipped.
                    if (demoLimited && playTime > demoTimeLimit) {
                        pendingAction = 57;
                        timedOut = 1;
                    } else {
                        timedOut = 0;
                    }
                    if (timedOut == 0) {
                        // A bonus level in mode 0 drains bonusPoints by 8 (10 in hard mode) on odd
                        // frames and holds carAccel[1] at -819200 while any remains.
                        if (mode == 0 && bonusLevel) {
                            if (bonusPoints > 0) {
                                if ((animPhase & 1) == 1) {
                                    bonusPoints -= hardMode ? 10 : 8;
                                }
                                if (carAccel[1] != -819200) {
                                    carAccel[1] = -819200;
                                }
                            } else {
                                // Once the bonus is gone, an upward velocity halves each tick and
                                // an effect spawns at entity 1 on every 16th tick, when the low
                                // four bits of animPhase are all set.
                                if (carAccel[1] < 0) {
                                    carAccel[1] = carAccel[1] >> 1;
                                    if ((animPhase & 0xf) == 15) {
                                        spawnEffect(posX[1], posY[1]);
                                    }
                                }
                                // Bit 0 of entity 0's flags costs a life here, and in the normal
                                // branch only once remainingBonus is 0 or less.
                                if ((carFlags[0] & 1) == 1) {
                                    loseLife();
                                }
                            }
                        } else {
                            if (mode == 0) {
                                // The clock on screen moves 60 per tick in mode 0 only, matching
                                // the playTime step above.
                                addDigitsCapped(60, altHintChars);
                            }
                            if (remainingBonus <= 0 && (carFlags[0] & 1) == 1) {
                                loseLife();
                            }
                        }
                        animPhase++;
                        // The world is stepped twice per game tick.
                        stepWorld();
                        stepWorld();
                        // walk the visible tiles, right to left within each row
                        int startX = visibleMaxX * 49152;
                        // After a row, tile has moved back by (maxX - minX + 1); adding rowSkip
                        // lands on the next row's maxX. For mapWidth 20, minX 3 and maxX 7, tile
                        // 27 moves to 22 and then to 47, which is row 2, column 7.
                        int rowSkip = mapWidth + (visibleMaxX - visibleMinX) + 1;
                        int px = startX;
                        int py = visibleMinY * 49152;
                        int tile = visibleMinY * mapWidth + visibleMaxX;
                        int row = visibleMinY;
                        while (row <= visibleMaxY) {
                            int col = visibleMaxX;
                            while (col >= visibleMinX) {
                                if (isTileVisible(col, row)) {
                                    byte tileType;
                                    // Tile types 32..43 and 91..102 may emit a particle, each
                                    // after its own random roll; the last argument is the base of
                                    // that type range.
                                    if ((tileType = tileMap[tile]) >= 32 && tileType <= 43 && randomBelow(20) == 0) {
                                        spawnParticle(px, py, tileType, 32);
                                    } else if (tileType >= 91 && tileType <= 102 && randomBelow(5) == 0) {
                                        spawnParticle(px, py, tileType, 91);
                                    }
                                }
                                col--;
                                px -= 49152;
                                tile--;
                            }
                            tile += rowSkip;
                            px = startX;
                            row++;
                            py += 49152;
                        }
                        // Reaching deathLine costs a life regardless of the branch above.
                        if (posY[0] >= deathLine) {
                            loseLife();
                        }
                        // Unless goalByPlayer is set, entities 2 and 3 trigger the goal within
                        // 98304 on both axes (two tile steps); otherwise entity 0 must be within
                        // 196608 (four steps).
                        if (!goalByPlayer) {
                            if (abs(posX[3] - goalX) <= 98304 && abs(posY[3] - goalY) <= 98304
                                    || abs(posX[2] - goalX) <= 98304 && abs(posY[2] - goalY) <= 98304) {
                                reachGoal();
                                pendingAction = 56;
                            }
                        } else if (abs(posX[0] - goalX) <= 196608 && abs(posY[0] - goalY) <= 196608) {
                            reachGoal();
                            pendingAction = 56;
                        }
                        // The view is updated last, after all movement and goal checks.
                        updateViewTarget();
                    }
                    return;
                }
            case 24:
                openUrl(demoUrl);
                return;
            case 25:
                loadResourceGroups(4105, 0);
                return;
            case 26:
                instance.openItem(selectedIndex);
                return;
            case 27:
                {
                    int delta;
                    // A vertical key moves selectedIndex by the returned step and consumes the
                    // key, so holding it does not repeat on later ticks.
                    if ((delta = getDirectionY(readKeys())) != 0) {
                        moveToItem(selectedIndex + delta);
                        clearBits();
                        heldMask = 0L;
                        markDirty(true);
                    }
                    return;
                }
            case 28:
                startThread(0);
                return;
            case 29:
                // Once loaded, and at least 200 into this menu, queues action 59.
                if (loaded && getStateTime() >= 200) {
                    pendingAction = 59;
                }
                return;
            case 30:
                menuScreen = false;
                // refreshScreen runs only when loadResourceGroups reports true.
                if (loadResourceGroups(menuSoftkeys, 64)) {
                    refreshScreen();
                }
                return;
            case 31:
                refreshScreen();
                return;
            case 32:
                aboutPage = 0;
                return;
            case 33:
                setChannelActive(true, 1);
                return;
            case 34:
                setChannelActive(false, 1);
                return;
            case 35:
                vibrate(1000);
                return;
            case 36:
                {
                    // Demo mode adds bits 0x10001 to the softkey set.
                    int flags = 32824;
                    if (demoMode) {
                        flags |= 0x10001;
                    }
                    loadResourceGroups(flags, 2);
                    return;
                }
            case 37:
                if (loadResourceGroups(4, 0)) {
                    // Asks for garbage collection only when the softkey change reports true.
                    System.gc();
                }
                return;
            case 38:
                if (loadResourceGroups(4, 0)) {
                    System.gc();
                }
                return;
            case 39:
                {
                    menuScreen = true;
                    int flags = 32888;
                    if (demoMode) {
                        flags |= 0x10001;
                    }
                    loadResourceGroups(flags, 1);
                    return;
                }
            case 40:
                refreshScreen();
                setStatusText(getMessageText());
                return;
            case 41:
                menuScreen = true;
                loadResourceGroups(0x88 | getBackFlags() | getMenuFlags() | 0x20 | 0x1000, 56 | 128);
                return;
            case 42:
                openUrl(gameLinkUrl);
                return;
            case 43:
                resetGame();
                currentLevel = 0;
                // List choice 1 selects hard mode and sets both the current and selected flags.
                hardModeSelected = hardMode = getSetting() == 1;
                return;
            case 44:
                currentLevel = unlockedLevel;
                return;
            case 45:
                setStatusText(getString(mode == 0 ? 58 : 59));
                return;
            case 46:
                setStatusText(getString(61 + getSetting()));
                return;
            case 47:
                resetGame();
                return;
            case 48:
                menuScreen = true;
                loadResourceGroups(0x88 | getBackFlags() | getMenuFlags() | 0x20 | 0x1000, 57 | 128);
                return;
            case 49:
                loadResourceGroups(32888, 0);
                return;
            case 50:
                // The cursor of the current menu picks between strings 210 (cursor 0) and 209,
                // formatted with totalScore.
                setStatusText(buildCounterText(actionCodes[currentIndex] == 0 ? 210 : 209, bonusCount));
                return;
            case 51:
                resultsShown = false;
                return;
            case 52:
                resultsShown = true;
                resetGame();
                return;
            case 53:
                refreshScreen();
                return;
            case 54:
                mode = 0;
                // Resets the game only on the first entry after startup, then clears firstLaunch.
                if (firstLaunch) {
                    resetGame();
                    firstLaunch = false;
                }
                return;
            case 55:
                resetGame();
                return;
            case 56:
                confirmSelection();
                return;
            case 57:
                loadResourceGroups(2057, 512);
                return;
            case 58:
                loadResourceGroups(32824, 1024);
                return;
            case 59:
                {
                    initialized = true;
                    loadSettings();
                    String cheats;
                    // A missing property means false; otherwise the trimmed value must equal
                    // "TRUE" exactly, which is case-sensitive.
                    cheatsEnabled = (cheats = readAppProperty("Enable-Cheats")) != null && "TRUE".equals(cheats.trim());
                    String demo;
                    demoMode = (demo = readAppProperty("Demo-Mode")) != null && "TRUE".equals(demo.trim());
                    demoUrl = readAppProperty("Demo-Mode-Game-Url");
                    // The demo's trial: a minute of play (playTime, ms) after each level start.
                    // Command 16 lifts it once demoStage reaches demoStageCount - 1, so the demo's
                    // count is out of reach and every stage stays limited; the full game keeps 0.
                    if (demoMode) {
                        demoTimeLimit = 60000;
                        demoStageCount = Integer.MAX_VALUE;
                    }
                    firstLaunch = true;
                    loadRecords();
                    loadOptions();
                    // Settings, records and options load first, then the save buffer, level state
                    // and game are set up, and the unlock count starts at 0.
                    progress = new byte[2];
                    resetScoreDigits();
                    initGame();
                    unlockedLevel = 0;
                    return;
                }
            case 60:
                openUrl(demoUrl);
                return;
            case 61:
                loadResourceGroups(2073, 0);
                return;
            case 62:
                loadResourceGroups(menuSoftkeys, 128);
                return;
            case 63:
                loadResourceGroups(menuSoftkeys, 0);
                return;
            case 64:
                resetState();
                // A new game's progress, as start-up command 59 leaves it, saved at once.
                unlockedLevel = 0;
                counterH = 0;
                progressReset = true;
                saveRecord("gd");
                return;
            case 65:
                setSelection(selectedIndex);
                return;
            case 66:
                refreshScreen();
                return;
            case 67:
                {
                    if (tickAnimation()) {
                        updateDisplay();
                    }
                    int delta;
                    if ((delta = getDirectionX(readKeys())) != 0) {
                        int itemAction;
                        if ((itemAction = getListItem(actionCodes[currentIndex])) == 21) {
                            int level;
                            // Cycles the level through 0..4 in both directions: 4 + 1 wraps to 0
                            // and 0 - 1 wraps to 4.
                            if ((level = channelLevel[1] + delta) >= 5) {
                                level = 0;
                            }
                            if (level < 0) {
                                level = 4;
                            }
                            setSoundState(level);
                            optionsChanged = true;
                            pendingAction = 62;
                            heldMask = 0L;
                            markDirty(true);
                        }
                    }
                    return;
                }
            case 68:
                {
                    int itemAction;
                    // Fire on an options item: 22 toggles channel 1, 21 confirms, 23 only marks
                    // options changed; any other item does nothing.
                    if ((itemAction = getListItem(actionCodes[currentIndex])) == 22) {
                        optionsChanged = true;
                        setChannelActive(!channelEnabled[1], 1);
                        markDirty(false);
                        break;
                    }
                    if (itemAction == 21) {
                        confirmSelection();
                        break;
                    }
                    if (itemAction == 23) {
                        optionsChanged = true;
                        markDirty(false);
                    }
                    return;
                }
            case 69:
                {
                    // Ignores input for the first 150 of the menu, then cycles aboutPage
                    // through 0..2 and queues action 63 after each change.
                    if (getStateTime() >= 150) {
                        int delta;
                        if ((delta = getDirectionX(readKeys())) == -1) {
                            if (--aboutPage < 0) {
                                aboutPage = 2;
                            }
                            pendingAction = 63;
                            break;
                        }
                        if (delta == 1) {
                            if (++aboutPage >= 3) {
                                aboutPage = 0;
                            }
                            pendingAction = 63;
                        }
                    }
                    return;
                }
            case 70:
                loadResourceGroups(menuSoftkeys, 1);
                break;
            default:
                break;
        }
    }

    // 0: nothing, -1: main menu, -2: current item's action, -3: handled,
    // -4: back to the parent menu, 90 and up: conditional script
    private static final boolean handleTarget(int target) {
        // Target 0 leaves the action unhandled; -3 counts as handled without doing anything.
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            // Re-dispatches the action of the item under the current cursor, as if it had been
            // chosen directly.
            handleAction(listItems[actionCodes[currentIndex]]);
        } else if (target == -1) {
            // Jumps straight to menu 0 without selectItem, so no exit commands run and no parent
            // links are changed.
            currentIndex = 0;
            clearMenuState();
            restartMenus();
        } else if (target == -4) {
            // Goes back to the recorded parent; back=true drops the current menu's link.
            selectItem(parentMenus[currentIndex], true);
        } else {
            if (target >= 90) {
                // The script number gives a starting row in table 2, then rows of table 3 are
                // tried in order from there until a condition holds.
                int index = readPackedValue(2, target - 90, 0);
                while (true) {
                    int entry;
                    if (checkCondition((entry = readPackedValue(3, index, 0)) & 0xff)) {
                        runCommand(entry >> 8 & 0xff);
                        // The unsigned shift reads the target as 0..65535, so script rows cannot
                        // use the negative codes; the chosen row's command and target run, and the
                        // script returns true.
                        handleTarget(entry >>> 16);
                        return true;
                    }
                    index++;
                }
            }
            // Any other positive target is a menu number to open as a child of the current menu.
            selectItem(target, false);
        }
        return true;
    }

    /*
     * Runs a mobile game's data-driven menus, entity pool, simple rigid-body physics and scrolling
     * tile map, with all state held in static fields. Menu items appear or vanish by condition codes
     * looked up in numbered short tables: a per-menu bitmask names candidate items, checkCondition
     * decides visibility, and checkSelection, rebuildItems and updateSelection keep the item lists and
     * selection in step. Entities live in fixed-size parallel arrays with a free-slot hint and a draw
     * order kept sorted by x. Tiles for layer 0 are painted into a wrap-around cache image, redrawing
     * only new or dirty cells, while other layers and decorations go straight to the screen.
     */
    /**
     * Every field and method is static, so the running instance is kept only for calls that need the
     * MIDlet object itself, such as platformRequest.
     */

   private static int displayLeft;
   private static int displayTop;
   private static int displayFlags;
   private static int loadStep;
   private static short[][] tableData;
   private static short[][] tableOffsets;
   private static int bestScore;
   private static int livesCount;
   private static int timerValue;
   private static int[] intBuffer;
   private static int itemCount;
   private static int savedSelection;
   private static boolean optionEnabled;
   private static int targetX;
   private static int targetY;
   private static int stageIndex;
   private static boolean assetsLoaded;
   private static volatile boolean resourcesReady;
   private static boolean vibrationEnabled;
   private static boolean musicEnabled;
   private static boolean menuVisible;
   private static boolean menuLocked;
   private static int selectedItem;
   private static int[] modeFlags;
   private static String externalUrl;
   private static int[][] commandBuffers;
   /**
    * A value of -1 marks a free slot; spawnObject searches 90 slots.
    */
   /**
     * One slot per entity, 90 in all; -1 marks an empty slot, which the update loop skips.
     */
   /**
     * Parallel per-entity arrays share one index: entityTypes holds the kind, with -1 marking an
     * entry skipped when drawn, entityScreenX/Y hold drawing positions, and entityX/Y hold the
     * positions used for culling.
     */
   /**
     * Must already hold at least 90 entries: the level build fills the first 90 with -1 but never
     * allocates this array.
     */
   private static byte[] entityTypes;
   static { entityTypes = new byte[90]; }
   private static int[] entityX;
   static { entityX = new int[90]; }
   private static int[] entityY;
   static { entityY = new int[90]; }
   private static int[] entityVelX;
   static { entityVelX = new int[90]; }
   private static int[] entityVelY;
   static { entityVelY = new int[90]; }
   private static int[] entityParam;
   static { entityParam = new int[90]; }
   private static int[] particleSeedX = new int[90];
   private static int[] particleSeedY = new int[90];
   /**
    * Lower bound for the free-slot search: spawnObject moves it past the slot it takes and
    * removeEntity lowers it to the slot it frees.
    */
   private static int firstFreeEntity;
   /**
    * Counts live entities of type 33, which spawnObject refuses once it reaches 45.
    */
   private static int particleCount;
   /**
    * Shared by nextRandom and advanceRandom; the draw helpers reseed it from entity data so each
    * entity draws the same pattern every frame.
    */
   /**
     * Reseeded from entity data before each nextRandom call chain, so the same entity on the same
     * tick always draws the same numbers.
     */
   private static int randomSeed;
   private static int objectCount;
   private static int cachedTileX;
   private static int cachedTileY;
   /**
    * While set, the next layer 0 drawMap pass repaints every visible tile, not just dirty ones.
    */
   private static boolean cacheInvalid;
   private static boolean cacheEmpty;
   private static Graphics tileCacheGraphics;
   /**
    * Index window of decorations drawn last frame, used as the starting point of the next
    * decoration walk; -1 means no window yet.
    */
   private static int decorFirst;
   private static int decorLast;
   private static int lastDecorScrollX;
   /**
    * One flag per cache cell, indexed as row % cellRows * cacheCols + col % cacheCols.
    */
   /**
     * One flag per tile of the visible grid, sized cacheCols * cellRows by initLayout.
     */
   private static boolean[] tileDirty;
   private static boolean tutorialDone;
   private static String saveName;
   private static boolean hasContinue;
   private static boolean hasHelp;
   private static int currentPage;
   private static int pageCount;
   private static int score;
   private static int targetScore;
   private static boolean gameStarted;
   private static boolean inGame;
   private static boolean tutorialAvailable;
   private static boolean bonusUnlocked;

   // Values above 127 invert the result of the condition in the low seven bits.
   private static final boolean checkCondition(int condition) {
      boolean result = true;
      // Only the low seven bits pick the case; codes with no case, including 0, leave result at
      // true.
      switch(condition & 127) {
         case 1:
            result = false;
            break;
         case 2:
            result = hasContinue;
            break;
         case 3:
            result = true;
            break;
         case 4:
            result = resourcesReady && assetsLoaded;
            break;
         case 5:
            result = mode == 0;
            break;
         case 6:
            result = mode == 0 && gameStarted;
            break;
         case 7: {
            boolean reached;
            // Reached only when score meets targetScore and each of the 12 levelCollected is at
            // least column 0 of its row in table 10, cast to a byte.
            if(score >= targetScore) {
               int index = 0;

               while(true) {
                  if(index >= 12) {
                     reached = true;
                     break;
                  }

                  if(levelCollected[index] < (byte)readPackedValue(10, index, 0)) {
                     reached = false;
                     break;
                  }

                  ++index;
               }
            } else {
               reached = false;
            }

            result = reached;
            break;
         }
         case 8:
            result = inGame;
            break;
         case 9:
            result = currentPage < pageCount;
            break;
         case 10:
            result = inGame && hasSavedGame();
            break;
         case 11:
            result = inGame && !hasSavedGame();
            break;
         case 12:
            result = optionEnabled;
            break;
         case 13:
            result = true;
            break;
         case 14:
            result = hasHelp;
            break;
         case 15:
            result = true;
            break;
         case 16:
            result = isWithinLimit(mode, currentLevel);
            break;
         case 17:
            result = hasFlag(mode);
            break;
         case 18:
            result = mode == 0 && bonusCount > 0;
            break;
         case 19:
            result = mode == 0 && bonusCount == 0;
            break;
         case 20:
            result = mode != 0 || gameStarted;
            break;
         case 21:
            result = mode == 1 && inGame;
            break;
         case 22:
            result = demoMode;
            break;
         case 23:
            result = tutorialDone;
            break;
         case 24: {
            result = currentLevel == 12;
            break;
         }
         case 25:
            result = true;
            break;
         case 26:
            result = tutorialAvailable && !tutorialDone;
            break;
         case 27:
            result = true;
            break;
         case 28:
            result = bonusUnlocked;
            break;
         case 29:
            result = itemCount > 1;
            break;
         case 30: {
            result = getSetting() != savedSelection;
            break;
         }
         case 31: {
            result = actionCodes[currentIndex] == 0;
            break;
         }
         default:
            break;
      }

      // Example: condition 133 is case 5 inverted, so it is true when mode is not 0.
      if(condition > 127) {
         return !result;
      }

      return result;
   }

   /**
    * Syncs selectedItem with the active menu: the items in slots 0 and 5 are removed and the new
    * selection is added; with no selection (-128) the whole list is rebuilt, and because
    * selectedItem is already -128, the updateSelection call at the end of that rebuild finds no
    * change while the menu still reports -128.
    */
   private static void updateSelection() {
      if(currentMenu != null) {
         int selection = currentMenu.getSelection();
         if(selectedItem != selection) {
            removeItem(itemSlots[0]);
            removeItem(itemSlots[5]);
            if(selection != -128) {
               selectedItem = selection;
               addItem(selection);
            } else {
               selectedItem = -128;
               checkSelection();
            }

            markDirty(true);
         }
      }
   }

   // Rebuilds the menu when an item's visibility no longer matches its condition.
   static final void checkSelection() {
      // While menuLocked is set, the visible item set stays frozen.
      if(!menuLocked) {
         byte[] mask = conditionMasks[currentIndex];
         int maskIndex = 0;
         boolean changed;

         search:
         while(true) {
            if(maskIndex >= 7) {
               changed = false;
               break;
            }

            byte bits = mask[maskIndex];
            int item = maskIndex << 3;

            for(int bit = 0; bit < 8; ++bit) {
               if((bits & 1 << bit) != 0) {
                  boolean visible = checkCondition(itemCondition(item) & 255);
                  // A change is either a visible item missing from the lists or a hidden one still
                  // present; the first one found ends the scan.
                  if(visible && !containsItem(item) || !visible && containsItem(item)) {
                     changed = true;
                     break search;
                  }
               }

               ++item;
            }

            ++maskIndex;
         }

         if(!changed) {
            return;
         }

         // Any single mismatch causes a full rebuild, not an incremental update.
         clearMenuState();
         rebuildItems();
         markDirty(true);
      }
   }

   private static final int itemCondition(int item) {
      // The lookup key packs the menu in the low 16 bits and the item above them, e.g. menu 3 item
      // 10 gives 0xA0003; rows of table 4 are scanned in order and the first match wins.
      int key = currentIndex | item << 16;
      int rows = blobStrides[4] & '\uffff';
      int row = 0;

      int found;
      while(true) {
         if(row >= rows) {
            found = -1;
            break;
         }

         if(readPackedValue(4, row, 0) == key) {
            found = row;
            break;
         }

         ++row;
      }

      if(found == -1) {
         // With no matching row the code is 0, which checkCondition treats as always visible.
         return 0;
      }

      return readPackedValue(4, found, 1);
   }

   // The first pass adds list items, the second the items with fixed slots.
   private static final void rebuildItems() {
      // Two passes over the same candidates: list items (slot value 2) first, then fixed-slot
      // items, each added only if its condition holds.
      boolean listPass = true;

      while(true) {
         byte[] mask = conditionMasks[currentIndex];

         for(int maskIndex = 0; maskIndex < 7; ++maskIndex) {
            byte bits = mask[maskIndex];
            int item = maskIndex << 3;

            for(int bit = 0; bit < 8; ++bit) {
               if((bits & 1 << bit) != 0) {
                  boolean isListItem = readPackedValue(1, item, 0) == 2;
                  if((listPass && isListItem || !listPass && !isListItem) && checkCondition(itemCondition(item) & 255)) {
                     addItem(item);
                  }
               }

               ++item;
            }
         }

         if(!listPass) {
            // Resetting selectedItem forces updateSelection to treat the menu's current selection
            // as new and place it in its slots.
            selectedItem = -128;
            updateSelection();
            return;
         }

         int cursor;
         // Clamps a cursor left beyond the shortened list, e.g. cursor 5 with 3 list items becomes
         // 2; with no list items a positive cursor becomes -1.
         if((cursor = actionCodes[currentIndex]) > 0 && cursor > listItemCount - 1) {
            actionCodes[currentIndex] = listItemCount - 1;
         }

         listPass = false;
      }
   }

   /**
    * Column 0 of table 1 decides the slot; this performs no duplicate check, so callers check
    * containsItem first when that matters.
    */
   private static void addItem(int item) {
      int slot;
      if((slot = readPackedValue(1, item, 0)) == 2) {
         listItems[listItemCount++] = item;
         return;
      }

      itemSlots[slot] = item;
   }

   private static void removeItem(int item) {
      // -128 is the empty-slot marker, so updateSelection may pass empty slots here directly.
      if(item == -128) {
         return;
      }

      int slot;
      if((slot = readPackedValue(1, item, 0)) == 2) {
         for(int index = 0; index < listItemCount; ++index) {
            if(listItems[index] == item) {
               // Only the first occurrence is removed; later entries shift down by one.
               System.arraycopy(listItems, index + 1, listItems, index, listItems.length - (index + 1));
               --listItemCount;
               return;
            }
         }

         return;
      }

      itemSlots[slot] = -128;
   }

   /**
    * A fixed-slot item counts as present only if its own slot currently holds it.
    */
   private static final boolean containsItem(int item) {
      int slot;
      if((slot = readPackedValue(1, item, 0)) == 2) {
         for(int index = 0; index < listItemCount; ++index) {
            if(listItems[index] == item) {
               return true;
            }
         }
      } else if(itemSlots[slot] == item) {
         return true;
      }

      return false;
   }

   private static final void clearMenuState() {
      listItemCount = 0;

      for(int index = 0; index < itemSlots.length; ++index) {
         itemSlots[index] = -128;
      }
   }

   /**
    * Any exception from platformRequest is swallowed and its return value ignored; with no URL
    * nothing happens.
    */
   private static void openExternalUrl() {
      if(externalUrl != null) {
         try {
            instance.platformRequest(externalUrl);
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * Example: 36 pixels gives 49152 units and 1 pixel gives 1365; the product stays within int
    * range only up to about 43690 pixels.
    */
   private static int scaleToUnits(int pixels) {
      return pixels * 49152 / 36;
   }

   /**
    * Inverse of scaleToUnits with truncation toward zero: 49152 gives 36 and 1365 gives 0.
    */
   private static int scaleDown(int units) {
      return units * 36 / 49152;
   }

   private static void fillChars(char[] chars, int size, char fill) {
      for(int index = 0; index < size; ++index) {
         chars[index] = fill;
      }
   }

   /**
    * Returns the next index so sequential writes can be chained, e.g. i = addSpan(b, i, v1);
    * i = addSpan(b, i, v2).
    */
   private static int addSpan(int buffer, int index, int value) {
      objectTable[buffer][index++] = value;
      return index;
   }

   private static int spawnObject(byte type, int x, int y, int param, int offsetX, int offsetY, int speedX, int speedY) {
      // Type 33 is capped at 45 live entries; any type gets -1 when all 90 slots are taken.
      if(type == 33 && particleCount >= 45) {
         return -1;
      }

      int index = -1;

      // Slots below firstFreeEntity are taken to be occupied, which removeEntity keeps true by
      // lowering the hint when it frees a slot.
      for(int slot = firstFreeEntity; slot < 90; ++slot) {
         if(entityTypes[slot] == -1) {
            index = slot;
            firstFreeEntity = slot + 1;
            break;
         }
      }

      if(index == -1) {
         return -1;
      }

      entityTypes[index] = type;
      entityX[index] = x;
      entityY[index] = y;
      // Tile coordinates follow from position, e.g. x 98304 gives tile column 72.
      entityScreenX[index] = scaleDown(x);
      entityScreenY[index] = scaleDown(y);
      entityVelX[index] = 0;
      entityVelY[index] = 0;
      entityParam[index] = param;
      entityFrame[index] = 0;
      entityState[index] = 0;
      particleSeedX[index] = abs(speedX);
      particleSeedY[index] = abs(speedY);
      // entityLifetime reads the type and mode just stored, so the timer is -1 for types with no
      // lifetime and currentTime otherwise.
      spawnTime[index] = entityLifetime(index) == -1 ? -1 : currentTime;
      // The new entity is appended at the end of the draw order and resortEntity slides it left to
      // its x position.
      sortedEntities[drawOrderCount] = index;
      sortPositions[index] = drawOrderCount;
      ++drawOrderCount;
      resortEntity(index);
      if(type == 33) {
         ++particleCount;
      }

      return index;
   }

   /**
    * Only the type, counters and draw order are updated; the other per-entity arrays keep stale
    * values until spawnObject overwrites them.
    */
   private static void removeEntity(int index) {
      if(index < firstFreeEntity) {
         firstFreeEntity = index;
      }

      if(entityTypes[index] == 33) {
         --particleCount;
      }

      entityTypes[index] = -1;
      --drawOrderCount;

      int position;
      // Closes the gap in the draw order and rewrites sortPositions for each entry that shifts
      // down.
      for(position = sortPositions[index]; position < drawOrderCount; ++position) {
         sortedEntities[position] = sortedEntities[position + 1];
         sortPositions[sortedEntities[position]] = position;
      }

      sortedEntities[position] = -1;
   }

   private static boolean isSpecialType(int type) {
      if(type >= 32) {
         return true;
      }

      return false;
   }

   // Keeps the draw order sorted by x after the entity moved.
   private static void resortEntity(int entity) {
      // A single insertion step: the entity moves left while its x is smaller than its left
      // neighbour's, and only if it did not move does it try moving right; equal x never moves, so
      // ties keep their order. Example: xs 10, 20, 30 with the middle one changed to 35 shifts the
      // 30 left and ends at position 2.
      int start;
      int position = start = sortPositions[entity];
      int key = entityX[sortedEntities[start]];
      int moving = sortedEntities[start];

      for(; position > 0 && key < entityX[sortedEntities[position - 1]]; --position) {
         sortedEntities[position] = sortedEntities[position - 1];
         sortPositions[sortedEntities[position]] = position;
      }

      if(position != start) {
         sortedEntities[position] = moving;
         sortPositions[moving] = position;
         return;
      }

      for(; position < drawOrderCount - 1 && key > entityX[sortedEntities[position + 1]]; ++position) {
         sortedEntities[position] = sortedEntities[position + 1];
         sortPositions[sortedEntities[position]] = position;
      }

      if(position != start) {
         sortedEntities[position] = moving;
         sortPositions[moving] = position;
      }
   }

   private static boolean collides(int body, int entity) {
      // An axis-aligned box test with strict bounds: the x reach is the body radius plus 49152,
      // and y uses 73728 instead for type 2, e.g. radius 10000 gives a y reach of 83728.
      int rangeX = carRadius[body] + 49152;
      int rangeY = carRadius[body] + (entityTypes[entity] == 2 ? 73728 : 49152);
      if(abs(posX[body] - entityX[entity]) < rangeX && abs(posY[body] - entityY[entity]) < rangeY) {
         return true;
      }

      return false;
   }

   private static void spawnEffect(int x, int y) {
      // Type 32 uses the clock tick as its param and, by entityLifetime, a lifetime of 1800.
      spawnObject((byte)32, x, y, frameClock.getTime(), 0, 0, 0, 0);
   }

   private static int nextRandom() {
      // The seed only takes the add-and-xor step; the multiply-and-add scrambles the returned
      // value, which is masked to a non-negative 31-bit int.
      return (randomSeed = randomSeed + 138805 ^ 0x36728ae2) * 612124363 + 11 & 0x7fffffff;
   }

   private static void advanceRandom() {
      // Takes the same seed step as nextRandom without producing a value.
      randomSeed = randomSeed + 138805 ^ 0x36728ae2;
   }

   /**
    * Type 32 lives 1800, type 33 lives 500 in mode 1 and 2500 otherwise, type 35 lives 500, and
    * every other type returns -1.
    */
   private static int entityLifetime(int entity) {
      if(isSpecialType(entityTypes[entity])) {
         switch(entityTypes[entity]) {
            case 32:
               return 1800;
            case 33:
               if(entityState[entity] == 1) {
                  return 500;
               }

               return 2500;
            case 35:
               return 500;
            default:
               break;
         }
      }

      return -1;
   }

   private static void drawOrbitingSprites(int seed, int x, int y, boolean large) {
      Graphics screen = screenGraphics;
      // Reseeding from the seed and position makes the random offsets the same every frame, so
      // only frameCounter moves the particles.
      randomSeed = seed + (y << 1) + (x << 1);

      // Layers 3 down to 1, each using three random numbers; the layer lifts the sprite by layer *
      // 36 / 3, i.e. 36, 24 and 12 pixels.
      for(int layer = 3; layer > 0; --layer) {
         int angle = nextRandom() & 255;
         int baseX = x + getCosine(angle + (frameCounter << 3), 18);
         int drawY = y + (getSine(angle + (frameCounter << 3), 18) - layer * 36 / 3);
         int drawX = baseX + getCosine((nextRandom() & 255) + (frameCounter << 2), 36);
         int frame = (frameCounter / 4 + (nextRandom() >> 3 & 7)) % 4;
         // The large form uses sheet 11 with four frames per layer (frames 4 to 15); the small
         // form uses frames 0 to 3 of sheet 17.
         if(large) {
            drawOutfitFrame(screen, 11, drawX, drawY, frame + (layer << 2));
         } else {
            drawOutfitFrame(screen, 17, drawX, drawY, frame);
         }
      }
   }

   private static void drawEntityFacing(int entity, int x, int y, boolean alternate) {
      boolean useAlternate = alternate;
      Graphics screen = screenGraphics;
      // Seeding from the entity index gives each creature a fixed variant from 0 to 2, which
      // cannot be negative because nextRandom masks off the sign.
      randomSeed = entity * 948914;
      int variant = (nextRandom() >> 3) % 3;
      int sheet = useAlternate ? 15 : 12;
      int param = entityParam[entity];
      int data = entityFrame[entity];
      int frame = 0;
      if(param == 0) {
         if(!useAlternate) {
            // Example: frameCounter 10, random bits 3, data 1 and variant 2 give (2 + 3) % 2 + 4 +
            // 16 = 21.
            frame = (frameCounter / 5 + (nextRandom() & 7)) % 2 + (data << 2) + (variant << 3);
         } else {
            // keeps the random sequence in step with the other branch
            advanceRandom();
            advanceRandom();
         }
      } else {
         // Shift binds looser than addition, so this is (frameCounter + random) >> 1 & 1, which is
         // 0 or 1.
         frame = frameCounter + nextRandom() >> 1 & 1;
         if(!useAlternate) {
            frame += 2 + (data << 2) + (variant << 3);
         } else {
            ++frame;
         }
      }

      drawOutfitFrame(screen, sheet, x, y, frame);
   }

   // Entity data packs the lift in the low 12 bits and the frame above them.
   private static void drawEntityToggled(int entity, int x, int y, boolean raised) {
      Graphics screen = screenGraphics;
      // Raised pickups use sheet 14 and twice the lift; e.g. data 0x3010 gives lift 16 and frame
      // 3, drawn 32 pixels higher when raised.
      int sheet = raised ? 14 : 13;
      int data;
      int lift = (data = entityFrame[entity]) & 0xfff;
      int frame = data >> 12 & 0xff;
      if(raised) {
         lift <<= 1;
      }

      drawOutfitFrame(screen, sheet, x, y - lift, frame);
   }

   private static void addBody(int body, int mass, int radius, int x, int y, int kind) {
      bodyMass[body] = mass;
      carRadius[body] = radius;
      carAccel[body] = kind;
      carFlags[body] = 0;
      posX[body] = x;
      posY[body] = y;
      velX[body] = 0;
      velY[body] = 0;
      bodySpin[body] = 0;
   }

   private static void setJoint(int joint, int bodyA, int bodyB, int anchorAX, int anchorAY, int anchorBX, int anchorBY, int length, int strength) {
      jointBodyA[joint] = bodyA;
      jointBodyB[joint] = bodyB;
      boxOffsetX[joint] = anchorAX;
      boxOffsetY[joint] = anchorAY;
      boxOffsetX2[joint] = anchorBX;
      boxOffsetY2[joint] = anchorBY;
      linkLength[joint] = length;
      jointStrength[joint] = strength;
   }

   private static int angleToIndex(int angle) {
      // Integer scaling before the trig lookups, e.g. 100000 gives 1989; the product stays within
      // int range only for magnitudes up to about 102943.
      return angle * 20861 >> 20;
   }

   private static int getTrackX(int body, int localX, int localY) {
      int angle = angleToIndex(carAngle[body]);
      // The getCosine and getSine terms form a 2D rotation of the local offset by the body angle,
      // added to the body position.
      return posX[body] + getCosine(angle, localX) - getSine(angle, localY);
   }

   private static int getTrackY(int body, int localX, int localY) {
      int angle = angleToIndex(carAngle[body]);
      return posY[body] + getCosine(angle, localY) + getSine(angle, localX);
   }

   private static int pointVelX(int body, int y) {
      // Point velocity of a spinning body: the linear velocity plus the spin crossed with the
      // offset from the body centre.
      return velX[body] - multiplyFixed(y - posY[body], bodySpin[body]);
   }

   private static int pointVelY(int body, int x) {
      return velY[body] + multiplyFixed(x - posX[body], bodySpin[body]);
   }

   private static void accumulateTrack(int body, int impulseX, int impulseY, int pointX, int pointY) {
      // Velocity gains impulse << 8 divided by mass, e.g. impulse 512 on mass 256 adds 512; spin
      // gains the cross product of the lever arm and the impulse, also divided by mass alone. Long
      // arithmetic keeps the products from overflowing, and a mass of 0 throws
      // ArithmeticException.
      long mass = bodyMass[body];
      velX[body] += (int)(((long)impulseX << 8) / mass);
      velY[body] += (int)(((long)impulseY << 8) / mass);
      bodySpin[body] += (int)(((long)impulseX * (posY[body] - pointY) + (long)impulseY * (pointX - posX[body]) >> 8) / mass);
   }

   private static void prepareBuffer() {
      // The cache is square on the larger dimension and reused when its size already matches.
      int size = max(bufferWidth, bufferHeight);
      if(tileCacheImage != null && (tileCacheImage.getWidth() != size || tileCacheImage.getHeight() != size)) {
         tileCacheImage = null;
      }

      if(tileCacheImage == null) {
         tileCacheGraphics = (tileCacheImage = Image.createImage(size, size)).getGraphics();
      }

      // Any call marks the cache invalid, so the next layer 0 pass repaints every visible tile.
      cacheInvalid = true;
   }

   // Layer 0 redraws changed tiles into the cache image; other layers draw to the screen.
   private static void drawMap(int scrollX, int scrollY, int layer) {
      // Example: scrollX 100 starts at column 2, drawn at 72 - 100 = -28.
      int firstCol = scrollX / 36;
      int firstRow = scrollY / 36;
      int lastCol = firstCol + cacheCols - 1;
      int lastRow = firstRow + cellRows - 1;
      if(layer == 0 && lastRow > mapHeight) {
         lastRow = mapHeight - 1;
         firstRow = max(0, lastRow - cellRows);
      }

      if(layer != 0) {
         Graphics screen = screenGraphics;
         int drawY = firstRow * 36 - scrollY;
         int row = firstRow;

         while(row <= lastRow) {
            if(row >= 0) {
               int visibleHeight;
               // Drawing stops at the first row starting below viewHeight, and a row partly inside
               // is drawn whole.
               if((visibleHeight = clamp(viewH - drawY, 0, 36)) == 0) {
                  break;
               }

               int drawX = firstCol * 36 - scrollX;
               int col = firstCol;

               while(col <= lastCol) {
                  // Columns and rows past the map edge repeat the last tile; rows above the map
                  // are skipped.
                  drawTile(screen, min(col, mapWidth - 1), min(row, mapHeight - 1), drawX, drawY, layer);
                  ++col;
                  drawX += 36;
               }
            }

            ++row;
            drawY += 36;
         }

         if(layer == 2) {
            int viewY = scrollY;
            int viewX = scrollX;
            Graphics target = screen;
            int remaining = objectCount;
            int index = 0;
            // Decorations are walked in the scroll direction, starting from last frame's window so
            // off-screen ones need not be visited again.
            int backwards = viewX < lastDecorScrollX ? 1 : 0;
            int firstDrawn = -1;
            int lastDrawn = -1;
            int total = remaining;
            if(backwards == 0) {
               if(decorFirst != -1) {
                  index = decorFirst;
               }
            } else if(decorLast != -1) {
               index = decorLast;
            } else {
               index = total - 1;
            }

            int drewAny = 0;

            while(--remaining >= 0 && index >= 0 && index < total) {
               byte frame = objectTypes[index];
               short decorLeft = objectX[index];
               short decorTop = objectY[index];
               Image image;
               int width = (image = getOutfitFrameImage(47, frame)).getWidth();
               int height = image.getHeight();
               if(backwards == 0) {
                  ++index;
               } else {
                  --index;
               }

               // Forward, entries left of the view are skipped and the first one past the right
               // edge plus one tile ends the walk; backward, the roles swap.
               if(decorLeft + width < viewX) {
                  if(backwards == 0) {
                     continue;
                  }
               } else {
                  if(decorLeft <= viewX + screenWidth + 36) {
                     if(decorTop + height >= viewY && decorTop <= viewY + screenHeight + 36) {
                        if(firstDrawn == -1) {
                           // index has already been stepped, so the opposite step recovers the
                           // drawn entry's own index.
                           firstDrawn = index + (backwards != 0 ? 1 : -1);
                        }

                        drewAny = 1;
                        lastDrawn = index - 1;
                        drawOutfitFrame(target, 47, decorLeft - viewX, decorTop - viewY, frame);
                     }

                     continue;
                  }

                  if(backwards != 0) {
                     continue;
                  }
               }

               break;
            }

            // The drawn range becomes the start window for the next frame; if nothing was drawn,
            // the window spans the whole list.
            if(backwards != 0) {
               if(drewAny != 0) {
                  decorFirst = index + 1;
                  decorLast = firstDrawn;
               } else {
                  decorFirst = 0;
                  decorLast = total - 1;
               }
            } else if(drewAny != 0) {
               decorFirst = firstDrawn;
               decorLast = min(lastDrawn, total - 1);
            } else {
               decorFirst = 0;
               decorLast = total - 1;
            }

            lastDecorScrollX = viewX;
         }
      } else {
         int cacheLayer = layer;
         int endCol = lastCol;
         int endRow = lastRow;
         int startCol = firstCol;
         int startRow = firstRow;
         Graphics cacheGraphics = tileCacheGraphics;
         // The cache wraps like a ring buffer: a cell lands at (colPixel % bufferWidth, rowPixel %
         // bufferHeight), so with bufferWidth 252 column 8 lands at x 36.
         int rowPixel = startRow * 36;
         // Each cell sets its own clip, so the caller's clip is saved here and restored after the
         // loop.
         saveClip(cacheGraphics);
         int row = startRow;

         while(row <= endRow) {
            int cacheY = rowPixel % bufferHeight;
            // Rows above the map are filled with a solid colour instead of tiles.
            if(row < 0) {
               cacheGraphics.setColor(15951666);
               fillBox(cacheGraphics, 0, cacheY, bufferWidth, 36);
            } else {
               int dirtyRow = row % cellRows * cacheCols;
               int colPixel = startCol * 36;
               int col = startCol;

               while(col <= endCol) {
                  draw: {
                     // Tiles that isTileVisible rejects are filled black instead of drawn.
                     if(!isTileVisible(col, row)) {
                        setClip(cacheGraphics, colPixel % bufferWidth, cacheY, 36, 36);
                        cacheGraphics.setColor(0);
                        fillBox(cacheGraphics, colPixel % bufferWidth, cacheY, 36, 36);
                     } else {
                        if(!cacheInvalid) {
                           int tileRow = row;
                           int tileCol = col;
                           // tiles already in the cache are only redrawn when marked dirty
                           if((tileRow >= cachedTileY && tileCol >= cachedTileX && tileRow < cachedTileY + cellRows && tileCol < cachedTileX + cacheCols ? 0 : 1) == 0
                                 && !tileDirty[dirtyRow + col % cacheCols]) {
                              break draw;
                           }
                        }

                        int cacheX = colPixel % bufferWidth;
                        cacheEmpty = false;
                        // Clipping to the 36-by-36 cell keeps a tile from bleeding into its
                        // neighbours in the wrapped image.
                        setClip(cacheGraphics, cacheX, cacheY, 36, 36);
                        drawTile(cacheGraphics, col, row, cacheX, cacheY, cacheLayer);
                        // Once drawn, the cell stays untouched until marked dirty again or the
                        // cache is invalidated.
                        tileDirty[dirtyRow + col % cacheCols] = false;
                     }
                  }

                  ++col;
                  colPixel += 36;
               }
            }

            ++row;
            rowPixel += 36;
         }

         restoreClip(cacheGraphics);
      }

      if(layer == 0) {
         // The window just drawn is what the next layer 0 pass compares against to decide which
         // tiles are already cached.
         cachedTileX = firstCol;
         cachedTileY = firstRow;
      }

      // Cleared after every layer, not only layer 0.
      cacheInvalid = false;
   }

    /*
     * Runs the game as a single MIDlet whose state lives entirely in static fields, so every method
     * here reads and writes the same globals. prepareAssets decodes the level bytes into mapWidth,
     * mapHeight, tileMap, tileBits and the object and path tables, which drawTile and drawMarker
     * then read cell by cell. initLayout derives the view, buffer and HUD geometry from LayoutConfig,
     * and it ends by calling updateCameraBounds, which in turn runs updateViewTarget to move the
     * camera and recompute the visible tile range. Score and timer values are kept as arrays of digit
     * characters, updated with carry arithmetic and drawn by drawScoreBox. Entity positions and camera
     * targets use a scaled unit that scaleToUnits and scaleDown convert from and to pixels.
     */

    private static int state;
    private static int nextState;
    private static int stateTime;
    private static int menuCount;
    private static boolean[] channelActive = new boolean[3];
    private static int[] channelSound = {-1, -1, -1};
    private static byte[] levelData;
    private static boolean levelLoaded;
    private static short[][] shortTables;
    private static byte[] resourceBytes;
    private static short[][] packedTables;
    private static byte[][] resourceBlocks;
    private static char lastChar;
    private static int inputState;
    private static int inputPressed;
    private static int inputReleased;
    private static int pointerX;
    private static int pointerY;
    private static int loopCount;
    private static int sleepTime;
    private static int pauseTime;
    private static volatile int pendingKey;
    private static int previousIndex;
    private static boolean soundEnabled;
    private static boolean running;
    private static int[] menuOffsets;
    private static int worldHeight;
    private static int worldWidth;
    private static int cameraTicks;
    private static short[] pathX;
    private static short[] pathY;
    private static int scoreDigitX;
    private static int timerDigitX;
    private static boolean messageShown;
    private static boolean endPending;
    private static boolean eventsActive;
    private static int eventStartTime;
    private static int[] eventTexts = new int[8];
    private static byte[] eventParams = new byte[8];
    private static int eventReadIndex;
    private static int eventCount;
    private static int counterValue;
    private static int counterMax;
    private static boolean counterDone;
    private static boolean[] unlockedItems;
    private static int bonusState;
    private static int roundCounter;
    private static char[] scoreDigits;
    private static int hitsRemaining;
    private static int maxCameraX;
    private static int minCameraX;
    private static int minCameraY;
    private static int maxCameraY;
    private static boolean bonusActiveFlag;
    private static int currentTime;
    private static boolean levelStarted;
    private static boolean[] visitedTiles;

    /**
     * Draws one 36-pixel map cell at a screen position. Pass 0 paints a background gradient plus
     * the markers in the two high bytes of the cell's tileBits, and pass 1 paints the markers in
     * the two low bytes.
     */
    private static void drawTile(Graphics g, int tileX, int tileY, int screenX, int screenY, int pass) 
	{
		int idx = mapWidth * tileY + tileX;
		int item = tileBits[idx];

		int edgeL, edgeH;
		int count;

		if (pass == 0)
		{
			// The gradient ends are row fractions of the map height scaled to 0..256, taken from
			// the row above and from this row. With mapHeight 10 and tileY 5 they are 102 and 128,
			// and row 0 starts at 0.
			edgeL = tileY != 0 ? (((tileY - 1) << 8) / mapHeight) : 0;
			edgeH = ((tileY << 8) / mapHeight);
			// Both colours are interpolated between the two edge colours of the current rowIndex.
			fillGradient(g, screenX, screenY, 36, 36, blendColor(cellEdgeA[rowIndex], cellEdgeB[rowIndex], edgeL), blendColor(cellEdgeA[rowIndex], cellEdgeB[rowIndex], edgeH));
		}

		// A cell whose int is zero has no markers. Each stored byte is a marker type plus one, so
		// 0 means empty and count - 1 is passed on. Pass 0 reads bits 24..31 then 16..23, and pass
		// 1 reads bits 8..15 then 0..7.
		if (item != 0)
		{
			// each pass reads two of the four packed bytes
			if ((count = (item >> 32 - (pass == 0 ? 8 : 24)) & 0xff) > 0)
			{
				// The index is 61 + rowIndex, so rowIndex 0..11 takes the flat-colour path in
				// drawMarker and any other value falls back to sprite frames.
				drawMarker(g, screenX, screenY, 61 + rowIndex, count - 1, idx);
			}

			if ((count = (item >> 32 - (pass == 0 ? 16 : 32)) & 0xff) > 0)
			{
				drawMarker(g, screenX, screenY, 61 + rowIndex, count - 1, idx);
			}
		}
	}

	/**
	 * Draws a marker as a sprite frame through drawOutfitFrame when index lies outside 61..72 or
	 * markerType is 9 or more. Otherwise it draws a filled 36-pixel box whose colour comes from
	 * the Palette table chosen by markerType, indexed by rowIndex.
	 */
	private static void drawMarker(Graphics graphics, int x, int y, int index, int markerType, int tileIndex) 
    {
        if (index < 61 || index > 72 || markerType >= 9)
		{
			drawOutfitFrame(graphics, index, x, y, markerType);
		} 
		else 
		{
			switch (markerType) 
			{
				case 0:
					graphics.setColor(Palette.markerBase[rowIndex]);
					break;
				case 1:
					graphics.setColor(Palette.markerLight[rowIndex]);
					break;
				case 2:
					graphics.setColor(Palette.markerDark[rowIndex]);
					break;
				case 3:
					graphics.setColor(Palette.markerEdge[rowIndex]);
					break;
				case 4:
					graphics.setColor(Palette.markerShadow[rowIndex]);
					break;
				case 5:
					graphics.setColor(Palette.markerTrim[rowIndex]);
					break;
				case 6:
					graphics.setColor(2040612);
					break;
				case 7:
					graphics.setColor(Palette.markerGlow[rowIndex]);
					break;
				case 8:
					graphics.setColor(Palette.markerDetail[rowIndex]);
					break;
				// Negative marker types end up here and return without drawing or touching
				// tileMap.
				default:
					return;
			}

			// Drawing a coloured box raises the cell's tileMap entry to 0x7F when it is below
			// 30. Bytes are signed, so stored values of 128 or more read as negative and are
			// raised too.
			if (tileMap[tileIndex] < 30)
			{
				tileMap[tileIndex] = 0x7F;
			}

			fillBox(graphics, x, y, 36, 36);
		}
	}

    /**
     * True when the cell lies inside the loaded map; it relies on mapWidth and mapHeight set by
     * prepareAssets.
     */
    private static boolean isTileVisible(int x, int y) 
    {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
    }

	/**
	 * Recomputes all screen-dependent geometry and resets the scroll. scoreWidth and timerWidth
	 * must already be set because the digit positions use them, and so must worldWidth and
	 * worldHeight because updateCameraBounds runs at the end.
	 */
	private static void initLayout()
	{
		scrollPosY = scrollPosX = 0;
        viewW = LayoutConfig.screenWidth;
        viewH = LayoutConfig.screenHeight;
        // width in the upper half-word, height in the lower one
        viewRect = 0L | viewW << 16 | viewH;
        // Half the view size, converted with scaleToUnits, lets the camera code turn a centre target
        // into a top-left position in the same unit.
        halfViewHeight = scaleToUnits(viewH) >> 1;
        halfViewWidth = scaleToUnits(viewW) >> 1;
        listX = 20;
        listY = viewH - 40;
        listPad = LayoutConfig.landscape ? 108 : 54;
        // X of the rightmost score digit: the screen centre plus half the box width, minus one
        // 18-pixel digit. drawScoreBox steps left 18 pixels per digit from here.
        scoreDigitX = (LayoutConfig.screenWidth >> 1) + (scoreWidth >> 1) - 18;
        timerDigitX = (LayoutConfig.screenWidth >> 1) + (timerWidth >> 1) - 18;
        panelPad = 9;
        // Enough tiles to cover the view at any scroll offset: one extra when the size divides by
        // 36, two otherwise. A 240-pixel width gives 6 + 2 = 8 columns and a 288-pixel buffer.
        cacheCols = viewW / 36 + (viewW % 36 > 0 ? 2 : 1);
        cellRows = viewH / 36 + (viewH % 36 > 0 ? 2 : 1);
        tileDirty = new boolean[cacheCols * cellRows];
        bufferWidth = cacheCols * 36;
        bufferHeight = cellRows * 36;
        dragLimit = 0 + (viewH << 1) / 3;
        dragThreshold = 0 + viewH / 3;

        // For a few menu entries the status text is rebuilt, because its wording depends on mode,
        // a setting or current counts.
        switch (currentIndex) 
		{
			case 56:
				setStatusText(getString(mode == 0 ? 58 : 59));
				break;
			case 62:
				setStatusText(getString(61 + getSetting()));
				break;
			case 49:
				setStatusText(getStatsLabel());
				break;
			case 58:
				setStatusText(buildCounterText((actionCodes[currentIndex] == 0 ? 210 : 209), bonusCount));
				break;
		}

        updateCameraBounds();
		// The off-screen buffer is prepared only once tileCacheImage has been loaded.
		if (tileCacheImage != null)
		{
			prepareBuffer();
		}
	}

    /**
     * Resets the one shared textBuffer; a null text leaves it empty. Every text builder here
     * reuses this buffer, so each call overwrites the last one and only the String returned by
     * toString survives.
     */
    private static void setTextBuffer(String text) 
    {
        textBuffer.setLength(0);
        if (text != null) 
		{
            textBuffer.append(text);
        }

    }

    /**
     * Loads template key into the shared buffer and replaces argument 0 with value in decimal.
     */
    private static String buildCounterText(int key, int value) 
    {
        String valueText = String.valueOf(value);
        setTextBuffer(getString(key));
        replaceArgument(textBuffer, 0, valueText);
        return textBuffer.toString();
    }

    /**
     * Each held-check ORs isLongBitSet on a game action's bit with isKeyHeld on the number key
     * that stands for the same direction.
     */
    private static boolean isDownKeyHeld(boolean repeat) 
    {
        return isLongBitSet(Canvas.DOWN) || isKeyHeld(Canvas.KEY_NUM8);
    }

    private static boolean isUpKeyHeld(boolean repeat) 
    {
        return isLongBitSet(Canvas.UP) || isKeyHeld(Canvas.KEY_NUM2);
    }

    private static boolean isLeftKeyHeld(boolean repeat) 
    {
        return isLongBitSet(Canvas.LEFT) || isKeyHeld(Canvas.KEY_NUM4);
    }

    private static boolean isRightKeyHeld(boolean repeat) 
    {
        return isLongBitSet(Canvas.RIGHT) || isKeyHeld(Canvas.KEY_NUM6);
    }

    /**
     * True for the FIRE game action as returned by getGameAction, or for the raw key code KEY_NUM5.
     */
    private static boolean isGameActionFire(int keyCode) 
    {
        return getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5;
    }

    private static void playDefaultTone() 
    {
        updateAnimation(0, 100, 1000);
    }

    /**
     * Chooses variant 3 in mode 0 with expertMode set. Otherwise it chooses 1 or 2 by the parity
     * of coins, so coins 5 gives 2.
     */
    private static void startMusic() 
    {
        updateAnimation(mode == 0 && expertMode ? 3 : 1 + (coins & 1), 100, 1000);
    }

    /**
     * Stores the text and calls exitApp. messageShown is cleared afterwards, so it is false once
     * exitApp returns.
     */
    private static void setMessage(String text) 
    {
        messageText = text;
        exitApp();
        messageShown = false;
    }

    /**
     * Calls setChannelActive with 1 and a flag that is true only when no key is held, then calls
     * markDirty(false).
     */
    private static void pauseGame() 
    {
        paused = true;
        setChannelActive(!isAnyChannelEnabled(), 1);
        markDirty(false);
    }

    /**
     * Clears per-game state before resetSession and initStatBuffer run. progress must already hold
     * at least two entries.
     */
    private static void resetState() 
    {
        levelStarted = false;
        bonusActiveFlag = false;
        endPending = false;
        progress[0] = 0;
        progress[1] = -1;
        flagMask = 0;
        bonusState = 0;
        resetSession();
        roundCounter = 0;
        initStatBuffer();
    }

    /**
     * Starts the event queue at currentTime with no entries. queueEvent appends to it, and
     * getQueuedString reads the entry at eventReadIndex without advancing it.
     */
    private static void prepareEvent() 
    {
        eventsActive = true;
        eventStartTime = currentTime;
        eventReadIndex = 0;
        eventCount = 0;
    }

    /**
     * Appends at eventCount. The parameter is cut to a byte, so 200 is stored as -56.
     */
    private static void queueEvent(int textKey, int param) 
    {
        eventTexts[eventCount] = textKey;
        eventParams[eventCount] = (byte)param;
        ++eventCount;
    }

    private static String getQueuedString() 
    {
        return getString(eventTexts[eventReadIndex]);
    }

    /**
     * Allocates the 12-entry table and the 8-character counter only once, then zeroes the table on
     * every call. timerText keeps its old characters.
     */
    private static void initStatBuffer() 
    {
        if (levelCollected == null) 
        {
            levelCollected = new byte[12];
        }

        byte[] collected = levelCollected;

        for(int i = 0; i < 12; ++i) 
        {
            collected[i] = 0;
        }

        counterDone = false;
        if (timerText == null) 
        {
            timerText = new char[8];
        }

    }

    /**
     * Adds only while counterValue is below counterMax, so the last step can pass the maximum:
     * value 9, max 10 and amount 3 give 12. The tens go to timerText[1] and the units to
     * timerText[2].
     */
    private static void advanceCounter(int amount) 
    {
        if (counterValue < timeLimit)
        {
            counterValue += amount;
            timerText[1] = digitChars[counterValue / 10];
            timerText[2] = digitChars[counterValue % 10];
        }

    }

    /**
     * Totals the 12 values in packed table 10, column 0, cutting each to a signed byte before
     * adding it.
     */
    private static int sumChecksum() 
    {
        int sum = 0;

        for(int i = 0; i < 12; ++i) 
        {
            sum += (byte) readPackedValue(10, i, 0);
        }

        return sum;
    }

    /**
     * Fills template 165 with the collected total as argument 1, the table total as argument 2,
     * and a separator as argument 0. The separator is '|' when the screen is taller than wide and
     * a space otherwise.
     */
    private static String buildStatsText() 
    {
        int sum = 0;

        for(int i = 0; i < 12; ++i) 
        {
            sum += levelCollected[i];
        }

        setTextBuffer(getString(165));
        replaceArgument(textBuffer, 1, sum + "");
        replaceArgument(textBuffer, 2, sumChecksum() + "");
        if (LayoutConfig.screenWidth < LayoutConfig.screenHeight) 
        {
            replaceArgument(textBuffer, 0, "|");
        } 
        else 
        {
            replaceArgument(textBuffer, 0, " ");
        }

        return textBuffer.toString();
    }

    /**
     * The boxes overlap when both axis distances are within the summed radii. canFireNow is tested
     * last, so a hit is spent and the cooldown starts only on an overlap. first is then pushed
     * away from second at 65536 per axis, and a zero distance counts as negative.
     */
    private static void resolveCollision(int first, int second) 
    {
        int dx = posX[first] - posX[second];
        int dy = posY[first] - posY[second];
        int reach = carRadius[first] + carRadius[second];
        if (abs(dx) <= reach && abs(dy) <= reach && canFireNow()) 
		{
            velX[first] = dx > 0 ? 65536 : -65536;
            velY[first] = dy > 0 ? 65536 : -65536;
        }

    }

    /**
     * Adds an entity of type 33 near the point, offset by randomBelow(49151) on each axis; -1 from
     * spawnObject means no slot was taken. The direction index is direction - base + 1, so a
     * direction equal to base picks index 1, and each component is scaled by 5000.
     */
    private static void spawnParticle(int x, int y, int direction, int base) 
    {
        int slot;
        if ((slot = spawnObject((byte)33, x + randomBelow(49151), y + randomBelow(49151), 0, 0, 0, Clock.now(), Clock.now())) != -1) 
        {
            int dirIndex = direction - base + 1;
            entityVelX[slot] = 5000 * getDirectionX(dirIndex);
            entityVelY[slot] = 5000 * getDirectionY(dirIndex);
        }

    }

    private static String getFactionName() 
    {
        return getString(56 + mode);
    }

    /**
     * clampLimit for bounds 1..11 pulls progress[0] below the first bound it reaches; for example,
     * 5 becomes 0 at bound 1. setLimit(0, 0) then sets it to 0.
     */
    private static void resetSession() 
    {
        setFlag(0);
        bonusTimer = 0;
        expertMode = true;

        for(int i = 1; i < 12; ++i) 
        {
            clampLimit(0, i);
        }

        setLimit(0, 0);
        resetScoreDigits();
        bonusCount = 0;
        fastMode = true;
        coins = 0;
    }

    /**
     * progress holds signed bytes. Right after resetState slot 1 is -1, so any value of 0 or more
     * fails this check.
     */
    private static boolean isWithinLimit(int index, int value) 
    {
        return value <= progress[index];
    }

    private static void setLimit(int index, int value) 
    {
        // slot 1 only ever grows
        if (index != 1 || value > progress[index])
            progress[index] = (byte)value;
    }

    /**
     * Lowers progress[0] to value - 1 when it is at or above value; it never raises it.
     */
    private static void clampLimit(int index, int value) 
    {
        if (progress[0] >= value)
            progress[0] = (byte)(value - 1);
    }

    /**
     * flagBits is a byte, so bits 0 to 7 are usable. Setting bit 7 makes it negative, but the mask
     * test still works after sign extension.
     */
    private static boolean hasFlag(int bit) 
    {
        return (flagMask & 1 << bit) != 0;
    }

    private static void setFlag(int bit) 
    {
        flagMask |= 1 << bit;
    }

    /**
     * In expert mode, continuing needs bonusPoints to be zero; otherwise this returns true.
     */
    private static boolean canContinue() 
    {
        return expertMode ? bonusPoints == 0 : true;
    }

    /**
     * Draws either the score (positions 5 down to 0) or the timer (positions 5 down to 2, with
     * sprite frame 12 between positions 4 and 3), right to left in 18-pixel steps and clipped to a
     * 24-pixel strip. The timer is skipped once scoreValue passes 600000.
     */
    private static void drawScoreBox(int y, char[] digits, boolean timer, boolean rolling) 
    {
        if (!timer || scoreValue <= 600000) 
        {
            saveClip(screenGraphics);
            setClip(screenGraphics, 0, y, LayoutConfig.screenWidth, 24);
            int x = scoreDigitX - (timer ? 9 : 0);
            int rollOffset = 0;
            int position;
            int carry;
            // The roll starts only once position 6 exceeds 4 and spreads over the remaining values
            // as 24 * (d - 4) / 6 pixels, so 7 gives 12 and 9 gives 20.
            if (timer && rolling && digits[6] - digitChars[0] > 4) 
            {
                rollOffset = 24 * (digits[6] - digitChars[0] - 4) / 6;
                carry = 1;
            } 
            else 
            {
                carry = 0;
            }

            for (position = 5; position >= (timer ? 2 : 0); --position) 
            {
                int digitY = y;
                int digit = digits[position] - digitChars[0];
                
                if (timer && position == 3) 
				{
					drawOutfitFrame(screenGraphics, 36, x, y, 12);
                     
                    x -= 18;
                }

                // while carrying, the next digit rolls in from below
                if (carry != 0) 
				{
                    digitY = y - rollOffset;
                    int nextDigit = digit + 1;
                    if (nextDigit > 9) 
					{
						nextDigit = 0;
                     }

                    // A next digit other than 0 ends the carry, so the digits to its left stay
                    // still, while 9 rolling to 0 keeps it going. Tracing 0:59 with position 6 at
                    // 7: positions 5 and 4 roll to 0, position 3 rolls to 1, and position 2 stays.
                    if (nextDigit != 0) 
					{
						carry = 0;
					}
                    
					if (position == 4 && nextDigit == 6) 
                     {
                        nextDigit = 0;
                        carry = 1;
                     }
                    
					// The incoming digit sits 24 pixels below and shows inside the clip only as
					// far as the roll has lifted it.
					drawOutfitFrame(screenGraphics, 36, x, digitY + 24, nextDigit);
                }

				drawOutfitFrame(screenGraphics, 36, x, digitY, digit);
                x -= 18;
            }

            // The frame is drawn after the digits in one fixed colour, sized by timerWidth or
            // scoreWidth.
            screenGraphics.setColor(14323968);
            if (timer) 
			{
				drawRect(screenGraphics, timerDigitX - timerWidth + 9, y, timerWidth + 18, 23);
           } 
		   else 
			{
                drawRect(screenGraphics, scoreDigitX - scoreWidth + 18 - 1, y, scoreWidth, 23);
            }

            restoreClip(screenGraphics);
        }
    }

    /**
     * Allocates both 8-character arrays once and refills them with the zero digit on every call.
     */
    private static void resetScoreDigits() 
    {
        if (scoreDigits == null) 
        {
            scoreDigits = new char[8];
            altHintChars = new char[8];
        }

        fillChars(scoreDigits, 8, digitChars[0]);
        fillChars(altHintChars, 8, digitChars[0]);
        scoreBonus = 0;
        bestCounter = 0;
        scoreValue = 0;
    }

    /**
     * scoreBonus grows by the whole hundreds in the amount, so 250 adds 2, while the full amount
     * goes into scoreDigits.
     */
    private static void addScore(int amount) 
    {
        scoreBonus += amount / 100;
        addDigits(amount, scoreDigits);
    }

    /**
     * Adds a signed amount into the digit array from position 7 leftward, carrying or borrowing
     * one per position, and stops when nothing is left; a carry past position 0 is dropped. For
     * example, ...95 plus 7: 12 leaves 2 and carries 1, then 10 leaves 0 and carries 1, giving
     * ...102. A last digit of 1 minus 3 leaves 8, and -13 / 10 = -1 borrows from the next
     * position.
     */
    private static void addDigits(int amount, char[] digits) 
    {
        int addend;
        for(int position = 7; amount != 0 && position >= 0; --position) 
        {
            addend = amount % 10;
            int sum;
            if ((sum = digits[position] - digitChars[0] + addend) < 0) 
            {
                amount = (amount - 10) / 10;
                digits[position] = digitChars[sum + 10];
            } 
            else if (sum >= 10) 
            {
                amount = (amount + 10) / 10;
                digits[position] = digitChars[sum % 10];
            } 
	    else 
            {
                digits[position] = digitChars[sum];
                amount /= 10;
            }
        }
    }

    // position 4 counts in base 6 (tens of seconds)
    private static void addDigitsCapped(int amount, char[] digits) 
    {
		// Runs unless mode is 0 with fastMode off and the total already above 600000. scoreValue
		// keeps the raw total while the digits get amount / 10. For example, adding 10 when
		// positions 3..7 hold 0,5,9,9,9: positions 7, 6 and 5 wrap to 0, position 4 reaches 6 and
		// wraps to 0, and position 3 becomes 1.
		if (mode != 0 || fastMode || scoreValue <= 600000)
            {
            scoreValue += amount;
            amount /= 10;
            int position = 7;
            
			while(amount != 0 && position >= 0) 
            {
                int addend = amount % 10;
                int sum = digits[position] - digitChars[0] + addend;
                int base = 10;
                if (position == 4) 
                {
                    base = 6;
                }

                if (sum < 0) 
                {
                    amount = (amount - base) / base;
                    digits[position] = digitChars[base + sum];
                } 
				else if (sum >= base) 
                {
                    amount = (amount + base) / base;
                    digits[position] = digitChars[sum % base];
                } 
				else 
                {
                    digits[position] = digitChars[sum];
                    amount /= 10;
                }

                --position;
            }

            // Crossing 600000 starts the event queue with text 204. prepareEvent clears the queue
            // first, so repeated calls leave a single entry.
            if (scoreValue > 600000)
			{
                prepareEvent();
                queueEvent(204, 0);
            }

        }
    }

    /**
     * Splits value into 75000-wide bands clamped to 0..4, so 160000 gives 2 and 400000 gives 4.
     */
    private static int bucketOf(int value) 
    {
        return clamp(value / 75000, 0, 4);
    }

    /**
     * Uses coins as the level number, capped at 11, and fills template 163 with that level's
     * collected count and its value from packed table 10.
     */
    private static String getStatsLabel() 
    {
        int level = coins;
        if (coins >= 12) 
        {
            level = 11;
        }

        setTextBuffer(getString(163));
        replaceArgument(textBuffer, 0, levelCollected[level] + "");
        replaceArgument(textBuffer, 1, readPackedValue(10, level, 0) + "");
        return textBuffer.toString();
    }

    /**
     * Clears the map and object tables, then decodes levelData in order: width and height bytes,
     * five layers, an object list and, on the first load only, a path list. tileBits, tileMap
     * and the 96-slot object arrays must already be large enough.
     */
    private static void prepareAssets() 
    {
        if (tileBits != null) 
        {
            int length = tileBits.length;

            while(--length >= 0) 
            {
                tileBits[length] = 0;
            }
        }

        for(int i = 0; i < 96; ++i) 
        {
            objectTypes[i] = 0;
            // Unused slots keep type 0 and x at Short.MAX_VALUE.
            objectX[i] = Short.MAX_VALUE;
            objectY[i] = 0;
        }

		byte[] data = dataBlob;
        int pos = 0;
        mapWidth = data[pos++] & 0xff;
        mapHeight = data[pos++] & 0xff;
        int cellCount = mapWidth * mapHeight;
        int shift = 0;

        // five run-length encoded layers; layer 0 fills tileMap, the others are or-ed into tileBits
        for(int layer = 0; layer < 5; ++layer) 
        {
            int cell = 0;
            int bitIndex = 0;

            while(cell < cellCount) 
			{
                int value = (data[pos++] & 255) << shift;
                int run = 0;

                int b;
                do 
                {
                    b = data[pos++] & 255;
                    // The run length uses 7 bits per byte, most significant group first, while
                    // each byte's top bit is set: 0x81 0x05 gives 1 * 128 + 5 = 133.
                    run = run << 7 | b & 127;
                } 
                while((b & 128) != 0);

                for(int k = 0; k < run; ++k) 
				{
                    if (layer == 0) 
                    {
                        // Layer 0 runs with a shift of 0, so the value byte is stored unchanged.
                        tileMap[cell] = (byte) value;
                    } 
					else 
					{
                        tileBits[bitIndex >> 5] |= value;
                        bitIndex += 32;
                    }

                    ++cell;
                }
            }

            // The next layer's shift adds a 4-bit field of the constant, chosen by the layer
            // number, which moves later layers' values to the same or higher bits of each cell's
            // int.
            shift += 559232 >> (layer << 2) & 15;
        }

        int objIndex = 0;
        int remaining;
        // The object count is one byte; each entry is a type byte followed by two shorts read by
        // readShort.
        objectCount = remaining = data[pos++] & 255;
		
		while(--remaining >= 0) 
        {
            objectTypes[objIndex] = data[pos++];
            objectX[objIndex] = readShort(data, pos);
            pos += 2;
            objectY[objIndex] = readShort(data, pos);
            pos += 2;
            objIndex++;
        }

       // The path is read only while pathX is null, so later loads keep the first level's path.
       // Each point is two big-endian shorts.
       if (pathX == null) 
        {
            int count;
            pathX = new short[count = data[pos++] & 255];
            pathY = new short[count];
            
			for(int i = 0; i < count; ++i) 
			{
                pathX[i] = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
                pos += 2;
                pathY[i] = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
                pos += 2;
            }
        }
 
    }

    /**
     * Allows a hit only more than 4000 time units after the last one, and lastHitTime 0 means no
     * hit yet. With the last hit at 10000, currentTime 14000 is refused and 14001 passes. An
     * accepted hit spawns an effect at entity 1 while hits remain, decrements hitsRemaining, and
     * sets entity 1's animation to 39680 once the count reaches zero or below.
     */
    private static boolean canFireNow() 
    {
        if (lastHitTime != 0 && lastHitTime + 4000 >= currentTime) 
        {
            return false;
        } 
        else
		{
            if (hitsRemaining > 0) 
            {
                spawnEffect(posX[1], posY[1]);
            }

            --hitsRemaining;
            if (hitsRemaining <= 0) 
            {
                carAccel[1] = 39680;
            }

            lastHitTime = currentTime;
            return true;
        }
    }
    /**
     * Sets the limits for the camera centre in scaled units, half a view in from each world edge,
     * with worldWidth as the world width and worldHeight as its height.
     */
    private static void updateCameraBounds() {
        maxCameraX = worldWidth - scaleToUnits(viewW >> 1);
        minCameraX = scaleToUnits(viewW >> 1);
        maxCameraY = worldHeight - scaleToUnits(viewH >> 1);
        minCameraY = scaleToUnits(viewH >> 1);
        updateViewTarget();
	}
	/**
	 * Computes the camera target, eases the camera toward it, and updates the visible tile range.
	 * Outside fastMode it follows entity 2 with a velocity look-ahead; in fastMode it centres on
	 * entity 0.
	 */
	private static void updateViewTarget() {
        if (!fastMode) {
            // shorten the look-ahead when the player nears a screen edge
            int lookAhead = 1500;
            // The player's x is clamped to the screen so its distance from each edge can be
            // measured in pixels.
            int playerX = clamp(scaleDown(posX[0]), viewX, viewX + viewW);
            if (playerX > viewX + viewW - 72) {
                // Within 72 pixels of an edge, each pixel cuts the look-ahead by 50. With
                // viewWidth 240 and cameraX 0, a player at 180 gives 1500 - 50 * 12 = 900.
                lookAhead = 1500 - 50 * (playerX - viewX - viewW + 72);
            } else if (playerX < viewX + 72) {
                lookAhead = 1500 - 50 * (viewX - playerX + 72);
            }

            int facingOffset = 30000;
            
            if (!facingRight) 
			{
                facingOffset = -30000;
            }

            // Entity 2's velocity is scaled by lookAhead / 1024, so 1500 moves the target about
            // 1.46 times the velocity, and 30000 is added toward the facing side.
            int targetX = clamp(posX[2] + (lookAhead * velX[2] >> 10) + facingOffset, minCameraX, maxCameraX);
            
			// The vertical target averages the midpoint of entities 2 and 3 with entity 0's y
			// minus 49152, then clamps the result.
			int targetY = clamp((posY[2] + ((posY[3] - posY[2]) >> 1) + posY[0] - 49152) >> 1, minCameraY, maxCameraY);
			// Subtracting half the view turns the centre target into a top-left camera position.
			targetDX = targetX - halfViewWidth;
            targetDY = targetY - halfViewHeight;
            
        } else {
            targetDX = clamp(posX[0] + velX[0], minCameraX, maxCameraX) - halfViewWidth;
            // The vertical target is the midpoint of entities 0 and 1 plus entity 0's vertical
            // velocity.
            targetDY = clamp(((posY[0] + posY[1]) >> 1) + velY[0], minCameraY, maxCameraY) - halfViewHeight;
        }

        // While cameraTicks is 0 or 1 the camera jumps straight to the target. After that it
        // closes 40/128 of the horizontal gap and 30/128 of the vertical gap per call, so a gap of
        // 1280 shrinks by 400 and 300.
        if (cameraTicks <= 1) {
            focusX = targetDX;
            focusY = targetDY;
        } else {
            focusX -= (focusX - targetDX) * 40 >> 7;
            focusY -= (focusY - targetDY) * 30 >> 7;
        }

        viewX = scaleDown(focusX);
        viewY = scaleDown(focusY);
        // The first visible row and column come from the pixel camera, so cameraY 100 gives row 2;
        // computeRowIndex supplies the last ones.
        cellRowIdx = viewY / 36;
        cellRowMax = computeRowIndex(cellRowIdx, viewY, viewH);
        cellColIdx = viewX / 36;
        cellColMax = computeRowIndex(cellColIdx, viewX, viewW);
        // The game tick's particle scan walks the same visible tiles.
        visibleMinX = cellColIdx;
        visibleMaxX = cellColMax;
        visibleMinY = cellRowIdx;
        visibleMaxY = cellRowMax;
   }

    /*
     * Advances the world by one tick. It moves up to fifteen bodies held in parallel static arrays
     * indexed by body id, and clamps their speeds. It pushes them out of the level's column spans and
     * pulls linked bodies together with springs. It then turns the held keys into a bit mask. That
     * mask drives player bodies 2 and 3 and body 0, while enemy bodies from id 10 upward chase the
     * player, or in fastMode it only tunes bodies 0 and 1. Finally it steps up to 90 entity slots by
     * type, and stops early at entityUpdateLimit or when a pickup is taken.
     */

    private static int headerHeight;
    private static int footerHeight;
    /**
     * Indexed by column, then by up to eight span slots; each non-zero entry packs a top row in
     * its high 16 bits and a bottom row in its low 16 bits, and a zero entry ends the list for
     * that column.
     */
    /**
     * The level build allocates this table once as 1020 rows of 8 ints and zeroes every entry on
     * each build.
     */
    private static int[][] objectTable;
    /**
     * Set to six collision sub-columns per tile column, so a map 20 tiles wide gives 120.
     */
    private static int columnCount;
    private static int collisionRows;
    private static int[] entityFrame;
    static { entityFrame = new int[90]; }
    private static int[] lastSeenTick = new int[90];
    private static int[] entityScreenX;
    static { entityScreenX = new int[90]; }
    private static int[] entityScreenY;
    static { entityScreenY = new int[90]; }
    /**
     * Cap on how many live entity slots one tick processes before the update returns.
     */
    private static int entityUpdateLimit;
    /**
     * Body arrays indexed by body number; renderScene uses body 0 for the tilted outfit 41, body 1
     * for the carried stack and its lines, bodies 2 and 3 as positions that entities track, and
     * bodies from 10 onward for the animated sprites counted by activeSprites.
     */
    private static int[] carRadius;
    static { carRadius = new int[15]; }
    /**
   * Fixed-point positions; dividing by 49152 gives the map column or row.
   */
    private static int[] posX;
    static { posX = new int[15]; }
    private static int[] velX;
    static { velX = new int[15]; }
    private static int[] carAngle;
    static { carAngle = new int[15]; }
    private static int activeSprites;
    /**
     * bonusTimers, bonusCollected, bonusActive and bonusVisible are reallocated on every level
     * build to exactly bonusCount entries.
     */
    private static int[] bonusTimers;
    private static boolean[] bonusCollected;
    private static boolean[] bonusActive;
    private static boolean[] bonusVisible;
    private static int nextJumpTick;
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    private static int rideHeight;
    private static int boostTicks;
    private static int sinceJumpTicks;
    private static int energy;
    private static int carriedCount;
    private static boolean jumping;
    private static byte[] bodyKinds;

    /**
     * Runs once per tick and reads and writes nearly all of the static state above, so the order
     * of its phases matters: bodies move first, then springs, input, enemies, tiles and entities.
     */
    private static void stepWorld() {
        // move bodies and collide them with the column spans of the level
        for (int carId = 0; carId < 15; carId++) {
            // A zero bodyMass leaves a body frozen, with no movement, clamping or collision this
            // tick.
            if (bodyMass[carId] != 0) {
                // Velocities carry four extra fraction bits relative to positions: a velX of 68 <<
                // 10 = 69632 moves the body 4352 units per tick.
                int moveX = posX[carId] + (velX[carId] >> 4);
                int moveY = posY[carId] + (velY[carId] >> 4);
                // Gravity-like acceleration is applied after the trial position is taken, so it
                // affects the next tick's move.
                velY[carId] += carAccel[carId] >> 4;
                // fastMode allows less vertical speed but more horizontal speed: 81920 and 102400
                // instead of 122880 and 69632.
                if (fastMode) {
                    if (abs(velY[carId]) > 80 << 10) {
                        velY[carId] = velY[carId] > 0 ? 80 << 10 : -80 << 10;
                    }
                    if (abs(velX[carId]) > 100 << 10) {
                        velX[carId] = velX[carId] > 0 ? 100 << 10 : -(100 << 10);
                    }
                } else {
                    if (abs(velY[carId]) > 120 << 10) {
                        velY[carId] = velY[carId] > 0 ? 120 << 10 : -(120 << 10);
                    }
                    if (abs(velX[carId]) > 68 << 10) {
                        velX[carId] = velX[carId] > 0 ? 68 << 10 : -(68 << 10);
                    }
                }
                carAngle[carId] += bodySpin[carId] >> 4;
                int skidLen = carRadius[carId];
                // Only body 0 has its angle limited, to plus or minus 80 in the units angleToIndex
                // returns.
                if (carId == 0 && abs(angleToIndex(carAngle[carId])) > 80) {
                    carAngle[carId] = (carAngle[carId] > 0 ? 80 : -80) * 12868 >> 8;
                }
                carFlags[carId] &= ~1;
                carFlags[carId] &= ~8;
                // Columns are 8192 units wide, which matches col << 13 below; a body at x 20000
                // with radius 4096 covers columns 1 and 2.
                int colMin = max(0, (moveX - skidLen) / 8192);
                int colMax = min(columnCount, (moveX + skidLen) / 8192);
                int rowMin = max(0, (moveY - skidLen) / 8192);
                int rowMax = min(collisionRows, (moveY + skidLen) / 8192);
                // Above the collision grid the body gets an extra downward push of 0x4000 and
                // skips collision entirely. In fastMode the same push also applies in the upper
                // half of the world.
                if (rowMax < 0 || fastMode && moveY < worldHeight >> 1) {
                    velY[carId] += 0x4000;
                    if (rowMax < 0) continue;
                    if (rowMin < 0) {
                        rowMin = 0;
                    }
                }
                boolean cancelXMove = false;
                // Columns past 1019 are never tested, whatever columnCount says.
                for (int col = colMin; col < 1020 && col <= colMax; col++) {
                    for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
                        // each span packs its top row in the high half and its bottom row in the low half
                        int span = objectTable[col][rowIdx];
                        int spanTop = span >> 16;
                        int spanBottom = span & 0xffff;
                        // A span whose top sits exactly one row below the body's lowest row counts
                        // as ground contact even without overlap.
                        if (spanTop - 1 == rowMax) {
                            carFlags[carId] |= 1;
                        }
                        // The scan stops at the first empty slot or at the first span that starts
                        // below the body, so spans in a column must be stored top to bottom.
                        if (span == 0 || spanTop > rowMax) break;
                        // Example: span 0x00050009 gives top row 5 and bottom row 9, and it only
                        // counts when row 9 lies below the body's top row.
                        if (spanBottom > rowMin) {
                            carFlags[carId] |= 4;
                            int spanTopY = scaleToUnits(spanTop * 6);
                            int spanBottomY = scaleToUnits(spanBottom * 6);
                            // The body's top edge is above the span's top surface, so it is
                            // entering from above: it either lands on the span or is pushed out
                            // sideways.
                            if (moveY - skidLen < spanTopY) {
                                int step = spanTopY - (moveY - (velY[carId] >> 4));
                                int overLeft = (col << 13) - moveX;
                                int overRight = moveX - (col + 1 << 13);
                                // Landing wins when the vertical entry depth exceeds the larger
                                // side overlap minus half the radius; otherwise the body is pushed
                                // out through the nearer column edge.
                                if (step > max(overLeft, overRight) - (skidLen >> 1)) {
                                    moveY = spanTopY - skidLen;
                                    if (velY[carId] > 0) {
                                        velY[carId] = 0;
                                    }
                                } else if (abs(rowMax - spanTop) > 1 || carId != 3 && carId != 2) {
                                    if (overLeft > overRight) {
                                        moveX = (col << 13) - skidLen;
                                        if (velX[carId] > 0) {
                                            velX[carId] = 0;
                                        }
                                    } else {
                                        carFlags[carId] |= 8;
                                        moveX = (col + 1 << 13) + skidLen;
                                        if (velX[carId] < 0) {
                                            velX[carId] = 0;
                                        }
                                    }
                                }
                            } else if (moveY + skidLen > spanBottomY) {
                                int step = moveY - spanBottomY;
                                int overLeft = (col << 13) - moveX;
                                int overRight = moveX - (col + 1 << 13);
                                if (step > max(overLeft, overRight) - (skidLen >> 1)) {
                                    moveY = spanBottomY + skidLen;
                                    if (velY[carId] < 0) {
                                        velY[carId] = 0;
                                    }
                                } else if (overLeft > overRight) {
                                    moveX = (col << 13) - skidLen;
                                    if (velX[carId] > 0) {
                                        velX[carId] = 0;
                                    }
                                } else {
                                    moveX = (col + 1 << 13) + skidLen;
                                    if (velX[carId] < 0) {
                                        velX[carId] = 0;
                                    }
                                }
                            } else {
                                // The body lies wholly inside the span vertically. The first such
                                // span pushes it out horizontally against its direction of travel,
                                // and any later one that tick puts it back at its last remembered
                                // position.
                                if (cancelXMove) {
                                    moveX = carLastX[carId];
                                    moveY = carLastY[carId];
                                } else if (posX[carId] <= moveX) {
                                    moveX = (col << 13) - skidLen;
                                } else {
                                    moveX = (col + 1 << 13) + skidLen;
                                }
                                cancelXMove = true;
                                carFlags[carId] |= 8;
                                velX[carId] = 0;
                            }
                            // When the body straddles the span top it counts as grounded and loses
                            // 256 of horizontal speed per span per tick, never crossing zero.
                            if (moveY - skidLen < spanTopY && moveY + skidLen >= spanTopY) {
                                carFlags[carId] |= 1;
                                if (velX[carId] < 0) {
                                    velX[carId] = min(velX[carId] + 256, 0);
                                } else {
                                    velX[carId] = max(velX[carId] - 256, 0);
                                }
                            }
                        }
                    }
                }
                // The fallback position is only refreshed on ticks when the body moves sideways
                // and is not wedged inside a span.
                if (!cancelXMove && velX[carId] != 0) {
                    carLastX[carId] = posX[carId];
                    carLastY[carId] = posY[carId];
                }
                // A horizontal move that would put any part of the body outside 0 to worldWidth is
                // dropped and horizontal speed is zeroed; vertical movement is always accepted.
                if (moveX - skidLen > 0 && moveX + skidLen < worldWidth) {
                    posX[carId] = moveX;
                } else {
                    velX[carId] = 0;
                }
                posY[carId] = moveY;
            }
        }
        // springs between body anchor points
        for (int i = 0; i < 9; i++) {
            // Each spring joins an anchor point on body A to one on body B, and
            // getTrackX/getTrackY turn an anchor offset into a world point.
            if (linkLength[i] != 0) {
                int bodyA = jointBodyA[i];
                int bodyB = jointBodyB[i];
                int x1 = getTrackX(bodyA, boxOffsetX[i], boxOffsetY[i]);
                int y1 = getTrackY(bodyA, boxOffsetX[i], boxOffsetY[i]);
                int x2 = getTrackX(bodyB, boxOffsetX2[i], boxOffsetY2[i]);
                int y2 = getTrackY(bodyB, boxOffsetX2[i], boxOffsetY2[i]);
                int mx = x2 - x1;
                int my = y2 - y1;
                int forceX = 0;
                int forceY = 0;
                // The squared distance is computed in long and shifted down 12 bits before
                // sqrtFixed, which keeps the int argument from overflowing for far-apart anchors.
                int distance = sqrtFixed((int) ((long) mx * mx + (long) my * my >> 12));
                // Springs only pull when stretched past their rest length; a compressed spring
                // applies no force.
                if (distance > linkLength[i]) {
                    int strength = (int) ((long) (distance - linkLength[i]) * jointStrength[i]);
                    forceX += (int) ((long) mx * strength / distance);
                    forceY += (int) ((long) my * strength / distance);
                    // A relative-velocity term is added to the stretch force, and the total is
                    // applied equally and oppositely to both bodies at their anchor points.
                    forceX += pointVelX(bodyB, y2) - pointVelX(bodyA, y1) << 8;
                    forceY += pointVelY(bodyB, x2) - pointVelY(bodyA, x1) << 8;
                    accumulateTrack(bodyA, forceX, forceY, x1, y1);
                    accumulateTrack(bodyB, -forceX, -forceY, x2, y2);
                }
            }
        }
        // The grounded speed step below is 1 << 12 = 4096 per tick.
        // Key mask bits: 1 for fire (jump), 4 for boost, 8 for left, 2 for right.
        int keyMask = 0;
        if (isUpKeyHeld(true)) {
            keyMask = 1;
        }
        if (isDownKeyHeld(true)) {
            keyMask |= 4;
        }
        if (isLeftKeyHeld(true)) {
            keyMask |= 8;
        }
        if (isRightKeyHeld(true)) {
            keyMask |= 2;
        }
        if (!fastMode) {
            if ((keyMask & 2) != 0) {
                facingRight = true;
                // With neither body 2 nor body 3 grounded, right gives each 2304 of air push while
                // body 0 is nudged 768 the other way.
                if (((carFlags[2] | carFlags[3]) & 1) == 0) {
                    velX[2] += 36 << 6;
                    velX[3] += 36 << 6;
                    velX[0] -= 768;
                } else {
                    if ((carFlags[2] & 1) != 0) {
                        // A grounded body gains 4096 per tick up to 36864, so from rest it reaches
                        // the cap in 9 ticks.
                        velX[2] = min(velX[2] + (1 << 12), 36 << 10);
                    }
                    if ((carFlags[3] & 1) != 0) {
                        velX[3] = min(velX[3] + (1 << 12), 36 << 10);
                    }
                }
            }
            if ((keyMask & 8) != 0) {
                facingRight = false;
                if (((carFlags[2] | carFlags[3]) & 1) == 0) {
                    velX[2] -= 36 << 6;
                    velX[3] -= 36 << 6;
                    velX[0] += 768;
                } else {
                    if ((carFlags[2] & 1) != 0) {
                        velX[2] = max(velX[2] - (1 << 12), -(36 << 10));
                    }
                    if ((carFlags[3] & 1) != 0) {
                        velX[3] = max(velX[3] - (1 << 12), -(36 << 10));
                    }
                }
            }
            // Boost restarts only once more than 40 ticks have passed since the last one, and it
            // clears bit 6 of heldMask.
            if ((keyMask & 4) != 0 && boostTicks > 40) {
                boostTicks = 0;
                heldMask &= ~(1L << 6);
            }
            // timeFlag is true for the first 40 ticks after a jump.
            boolean timeFlag = sinceJumpTicks < 40;
            // Shortly after a boost (under 70 ticks if recently jumped, otherwise under 20)
            // rideHeight drops 5120 per tick to a floor of 40960. Otherwise it climbs 2048 per
            // tick to 143360. A full drop from 143360 takes 20 ticks.
            if (boostTicks < (timeFlag ? 70 : 20)) {
                rideHeight = max(rideHeight - 5120, 40 << 10);
            } else {
                rideHeight = min(rideHeight + (1 << 11), 140 << 10);
            }
            ++boostTicks;
            ++sinceJumpTicks;
            // The lighter speed value is used only while not recently jumped and that body is
            // airborne.
            bodyMass[2] = !timeFlag && (carFlags[2] & 1) == 0 ? 2457600 : 4915200;
            bodyMass[3] = !timeFlag && (carFlags[3] & 1) == 0 ? 2457600 : 4915200;
            bodyMass[0] = timeFlag ? 1187840 : 2375680;
            if (carriedCount > 0) {
                // With power, ticks 36 to 79 after a boost (or only 36 and 37 when no recent jump)
                // pull carAccel[1] down by 158720 each tick. Outside that window, a value below
                // -634880 decays by an eighth per tick.
                if (boostTicks > 35 && boostTicks < (timeFlag ? 80 : 38)) {
                    carAccel[1] -= 158720;
                } else if (carAccel[1] < -(310 << 11)) {
                    carAccel[1] -= carAccel[1] >> 3;
                }
            }
            jumping = false;
            if ((keyMask & 1) != 0) {
                jumping = true;
                // Only a grounded body jumps, and any jump resets sinceJumpTicks, which restarts
                // the timeFlag window.
                if ((carFlags[2] & 1) != 0) {
                    velY[2] = -(84 << 10);
                    sinceJumpTicks = 0;
                }
                if ((carFlags[3] & 1) != 0) {
                    velY[3] = -(84 << 10);
                    sinceJumpTicks = 0;
                }
            }
            // Spring rest lengths follow rideHeight: rideHeight 60000 gives 10000 for links 6, 7
            // and 8, and 12048 for links 2 to 5.
            int restLength = rideHeight / 6;
            linkLength[6] = restLength;
            linkLength[8] = restLength;
            linkLength[2] = restLength + 2048;
            linkLength[4] = restLength + 2048;
            linkLength[5] = restLength + 2048;
            linkLength[7] = restLength;
            linkLength[3] = restLength + 2048;
            int gapX = posX[3] - posX[2];
            int gapY = posY[3] - posY[2];
            int gap = sqrtFixed((int) ((long) gapX * gapX + (long) gapY * gapY >> 12));
            // Bodies 2 and 3 closer than 24576 push apart along the unit vector between them,
            // scaled to 4096, half of it to each.
            if (gap < (24 << 10) && gap > 0) {
                int pushX = (int) (((long) gapX << 12) / gap);
                int pushY = (int) (((long) gapY << 12) / gap);
                velX[3] += pushX >> 1;
                velY[3] += pushY >> 1;
                velX[2] -= pushX >> 1;
                velY[2] -= pushY >> 1;
            }
            for (int enemy = 0; enemy < activeSprites; enemy++) {
                int spriteId = enemy + 10;
                int kindIdx = enemy + 4;
                // Visibility compares the body's scaled-down position with the view rectangle;
                // once seen, bonusVisible stays set, so the enemy keeps updating off screen.
                boolean visibleInCamera = scaleDown(posX[spriteId]) < viewX + viewW && scaleDown(posX[spriteId]) > viewX
                        && scaleDown(posY[spriteId]) < viewY + viewH && scaleDown(posY[spriteId]) > viewY;
                if (visibleInCamera || bonusVisible[enemy]) {
                    if (visibleInCamera && !bonusVisible[enemy]) {
                        bonusVisible[enemy] = true;
                    }
                    // Bodies of kind 4 stop chasing for good once they touch ground.
                    if ((carFlags[spriteId] & 1) != 0 && spState[kindIdx] == 4) {
                        bonusActive[enemy] = true;
                    }
                    // -15 is the idle marker. On the first blocked tick the current animPhase is
                    // recorded, and on a following blocked tick the marker is restored.
                    if ((carFlags[spriteId] & 8) != 0 && bonusTimers[enemy] == -15) {
                        bonusTimers[enemy] = animPhase;
                    } else if ((carFlags[spriteId] & 8) != 0) {
                        bonusTimers[enemy] = -15;
                    }
                    if ((carFlags[spriteId] & 1) != 0 && !bonusActive[enemy]) {
                        // With the marker in place the expression reduces to animPhase, so the
                        // enemy heads toward body 2. For 15 ticks after a recorded turn it heads
                        // away.
                        int direction = animPhase - bonusTimers[enemy] - 15 >= 0 ? 1 : -1;
                        // The ternary binds after the comparison, so each grounded tick adds or
                        // subtracts 2560, capped at 40960 either way.
                        velX[spriteId] += direction * (posX[2] - posX[spriteId]) > 0 ? 10 << 8 : -(10 << 8);
                        if (abs(velX[spriteId]) > 40 << 10) {
                            velX[spriteId] = (velX[spriteId] < 0 ? -1 : 1) * 40 << 10;
                        }
                    }
                    boolean veloSign = velX[spriteId] < 0;
                    boolean posSign = posX[2] - posX[spriteId] < 0;
                    // jump when moving towards a player body that is close above
                    if ((carFlags[spriteId] & 1) != 0 && posSign == veloSign && animPhase > nextJumpTick
                            && !bonusActive[enemy] && !bonusCollected[enemy]
                            && (posY[2] - posY[spriteId] < 0 && scaleDown(abs(posX[2] - posX[spriteId])) < 104
                            && scaleDown(abs(posY[2] - posY[spriteId])) < 112 && scaleDown(abs(posY[2] - posY[spriteId])) > 14
                            || posY[3] - posY[spriteId] < 0 && scaleDown(abs(posX[3] - posX[spriteId])) < 104
                            && scaleDown(abs(posY[3] - posY[spriteId])) < 112 && scaleDown(abs(posY[3] - posY[spriteId])) > 14)) {
                        velY[spriteId] -= 60 << 10;
                        bonusCollected[enemy] = true;
                        // nextJumpTick is shared, so across all enemies at most one jump starts
                        // per 40 ticks; nothing here clears bonusCollected, so each enemy jumps once.
                        nextJumpTick = animPhase + 40;
                    }
                    // Collisions run for every updated enemy against both player bodies, whether
                    // or not it moved.
                    resolveCollision(2, spriteId);
                    resolveCollision(3, spriteId);
                }
            }
        } else {
            // In fastMode, holding the action or key 53 with power lowers body 0's speed by 819200
            // per tick, otherwise it rises by the same step, kept within 2048000 to 12288000.
            if (carriedCount > 0 && (isLongBitSet(Canvas.FIRE) || isKeyHeld(Canvas.KEY_NUM5))) {
                bodyMass[0] -= 819200;
            } else {
                bodyMass[0] += 819200;
            }
            bodyMass[0] = clamp(bodyMass[0], 2048000, 12288000);
            // Horizontal drag removes 1/1024 of speed per tick, and body 1 is topped up by 30720
            // whenever it falls below that.
            velX[1] -= velX[1] >> 10;
            velX[0] -= velX[0] >> 10;
            if (velX[1] < 30720) {
                velX[1] += 30720;
            }
        }
        // Body 1's tile is its position divided by 49152; bit 2 of its flags is cleared before its
        // own tile and the four edge neighbours are checked.
        if (posY[1] >= 0 && carriedCount > 0) {
            int tileY = posY[1] / 49152;
            int tileX = posX[1] / 49152;
            carFlags[1] &= ~2;
            checkTile(tileX, tileY);
            checkTile(tileX - 1, tileY);
            checkTile(tileX + 1, tileY);
            checkTile(tileX, tileY + 1);
            checkTile(tileX, tileY - 1);
        }
        if (fastMode) {
            notifyNeighbors(0);
        } else {
            notifyNeighbors(3);
            notifyNeighbors(2);
        }
        // The active tile window is the view divided by 36, widened by five tiles on each side:
        // viewX 360 gives minTileX 5.
        minTileX = viewX / 36 - 5;
        minTileY = viewY / 36 - 5;
        maxTileX = minTileX + cacheCols - 1 + 10;
        maxTileY = minTileY + cellRows - 1 + 10;
        // The cap is the number of live entities (drawOrderCount) as the tick starts.
        entityUpdateLimit = drawOrderCount;
        int updated = 0;
        for (int entity = 0; entity < 90; entity++) {
            byte entityType;
            if ((entityType = entityTypes[entity]) == -1) continue;
            // Timed types expire once elapsed currentTime reaches their duration; progress is in
            // 1024ths, so a 2048-tick duration is half done after 1024 ticks. A duration of -1
            // never expires.
            if (isSpecialType(entityType)) {
                int duration = entityLifetime(entity);
                int progress;
                if ((progress = duration == -1 ? 0 : (currentTime - spawnTime[entity] << 10) / duration) > 1024) {
                    progress = 1024;
                }
                if (progress == 1024) {
                    removeEntity(entity);
                    continue;
                }
            }
            // Every live slot counts toward the limit, whether or not it moves this tick.
            ++updated;
            int oldX = entityX[entity];
            switch (entityTypes[entity]) {
                case 2: {
                    // Pickups only react when lastSeenTick is the current or previous animPhase.
                    if (lastSeenTick[entity] >= animPhase - 1) {
                        if (fastMode) {
                            if (!collides(0, entity) && !collides(1, entity)) {
                                break;
                            }
                            // Taking this pickup in fastMode returns at once, so no later entity
                            // slot is updated this tick.
                            if ((bonusPoints += 1600) >= 1600) {
                                bonusPoints = 1600;
                            }
                            removeEntity(entity);
                            return;
                        }
                        if (!collides(3, entity) && !collides(2, entity)) {
                            break;
                        }
                        // The first pickup also sets carAccel[1] to -634880; carriedCount is then
                        // capped at 2 in autoMode and 3 otherwise.
                        if (carriedCount <= 0) {
                            carAccel[1] = -(310 << 11);
                        }
                        if (++carriedCount > (autoMode ? 2 : 3)) {
                            carriedCount = autoMode ? 2 : 3;
                        }
                        removeEntity(entity);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (lastSeenTick[entity] >= animPhase - 1 && !fastMode && (collides(2, entity) || collides(3, entity))) {
                        advanceCounter(1);
                        removeEntity(entity);
                        return;
                    }
                    break;
                }
                case 17:
                case 18: {
                    // While idle, the seed depends only on the slot, so the two-frame idle flicker
                    // differs between slots but repeats each tick.
                    randomSeed = entity * 948914;
                    int idleFrame = entityFrame[entity];
                    boolean isBird = entityTypes[entity] == 17;
                    int startTick = entityParam[entity];
                    int screenOffset = entityScreenX[entity] - viewX;
                    // Type 18 starts when its screen x is within 36 of the view's centre, and type
                    // 17 starts anywhere between 72 and 36 short of the right edge. The start tick
                    // is stored in entityParam.
                    if (startTick == 0 && (!isBird && screenOffset > (viewW >> 1) - 36 && screenOffset < (viewW >> 1) + 36
                            || isBird && screenOffset < viewW - 36 && screenOffset > 72)) {
                        startTick = animPhase;
                        entityParam[entity] = startTick;
                    }
                    if (startTick == 0) {
                        // The addition happens before both shifts, so the idle frame toggles
                        // between 0 and 1 every 64 ticks of animPhase plus a per-slot offset.
                        entityFrame[entity] = animPhase + (nextRandom() & 0x1ff) >> 6 & 1;
                        break;
                    }
                    // Once started, the seed is fixed by start tick and slot, so every tick draws
                    // the same angle and speed and the motion is a straight line.
                    randomSeed = startTick + entity;
                    int angle = nextRandom() & 0x3f;
                    if (!isBird) {
                        // The idle frame left in entityFrame picks the angle band for type 18:
                        // offset 16 or 144, plus up to 63.
                        angle += 16 + (idleFrame << 7);
                    } else {
                        angle += 256;
                    }
                    // Speed ranges from 150 * 36 >> 10 = 5 to 213 * 36 >> 10 = 7 screen units per
                    // tick.
                    int speed = ((nextRandom() & 0x3f) + 150) * 36 >> 10;
                    int dx = getCosine(angle, speed);
                    int dy = getSine(angle, speed);
                    entityX[entity] += scaleToUnits(dx);
                    entityY[entity] -= scaleToUnits(dy);
                    entityScreenX[entity] += dx;
                    entityScreenY[entity] -= dy;
                    // Removal here compares spawnTime with animPhase, unlike the timed check
                    // above, which uses currentTime.
                    if (animPhase - spawnTime[entity] > 10) {
                        removeEntity(entity);
                    }
                    break;
                }
                case 21: {
                    int baseX = entityParam[entity];
                    // Only slots within one view width of the camera are animated; others keep
                    // their last position and frame.
                    if (baseX - viewX >= -viewW && baseX - viewX <= viewW) {
                        randomSeed = entity + (baseX << 1);
                        int zx = baseX;
                        int frame = -1;
                        int rZ;
                        // rZ runs through 0 to 1499 over currentTime, offset per slot; only values 1
                        // to 1023 are active, and the rest leave frame -1.
                        if ((rZ = ((currentTime >> 5) + (nextRandom() & 0x3ff) << 10) / 150 % 1500) != 0 && rZ < 1024) {
                            // Each 300-long stretch covers one 36-wide step: the first 200 move
                            // across it with frames 1 to 4, the next 100 rest on frame 2. Example:
                            // rZ 450 gives x base + 63 and frame 3.
                            int r0 = rZ % 300;
                            zx = baseX + rZ / 300 * 36;
                            if (r0 < 200) {
                                frame = rZ / 15 % 4 + 1;
                                zx += r0 * 36 / 200;
                            } else {
                                frame = 2;
                                zx += 36;
                            }
                            // Frame 0 marks the very start and end of the active run.
                            if (rZ < 30 || rZ > 990) {
                                frame = 0;
                            }
                        }
                        entityX[entity] = scaleToUnits(zx);
                        entityScreenX[entity] = zx;
                        entityFrame[entity] = frame;
                    }
                    break;
                }
                case 23:
                case 24: {
                    int baseX = entityParam[entity];
                    int baseY = entityY[entity];
                    // The window is two view widths because -Config.viewWidth << 1 doubles the
                    // negated width.
                    if (baseX - viewX >= -viewW << 1 && baseX - viewX <= viewW << 1) {
                        randomSeed = entity + (baseY << 1) + (baseX << 1);
                        int cycle = ((currentTime >> 2) + (nextRandom() & 0x3ff)) % 2048;
                        int startX = baseX + (nextRandom() >> 2) % 36;
                        startX += 72;
                        int walkX = startX;
                        int bob = 0;
                        int dir = -1;
                        int frameBase = 0;
                        // second half of the cycle walks back the other way
                        if (cycle > 1024) {
                            walkX -= 144;
                            dir = 1;
                            cycle -= 1024;
                            frameBase = 5;
                        }
                        int step = cycle % 256;
                        int stepX = walkX + dir * (cycle / 256 * 36);
                        int frame;
                        int x;
                        // During the first half of each 256-long step, frames 0 to 3 play and x
                        // advances up to 29; the second half rests a full 36 further on.
                        if (step < 128) {
                            frame = (step << 2) / 128;
                            x = stepX + dir * (step * 36 / 156);
                            bob = getSine(step << 1, 9);
                        } else {
                            frame = 0;
                            x = stepX + dir * 36;
                        }
                        int frameIdx = frame + frameBase;
                        entityX[entity] = scaleToUnits(x);
                        entityScreenX[entity] = x;
                        // entityFrame packs the bob offset in the low bits and the frame index
                        // from bit 12 up.
                        entityFrame[entity] = bob | frameIdx << 12;
                    }
                    break;
                }
                case 33: {
                    int tileX = entityX[entity] / 49152;
                    int tileY = entityY[entity] / 49152;
                    // The entity is dropped once it leaves the map or the active tile window.
                    if (tileY >= mapHeight || tileX >= mapWidth || tileY < 0 || tileX < 0 || tileX < minTileX || tileY < minTileY || tileX > maxTileX || tileY > maxTileY) {
                        removeEntity(entity);
                        break;
                    }
                    byte tile = tileMap[tileY * mapWidth + tileX];
                    // tiles 32..43 and 91..102 push the entity in a direction
                    int rangeStart = tile >= 32 && tile <= 43 ? 32 : tile >= 91 && tile <= 102 ? 91 : -1;
                    if (rangeStart != -1) {
                        int dirIdx = tile - rangeStart + 1;
                        // Diagonal directions use 707 instead of 1000, about 1000 divided by the
                        // square root of 2, so diagonal pushes are no stronger than straight ones.
                        int pushStrength = 1000;
                        if (getDirectionX(dirIdx) != 0 && getDirectionY(dirIdx) != 0) {
                            pushStrength = 707;
                        }
                        // A quadratic drag opposes the current speed: velX 7000 gives 7000 * 7000
                        // / 70000 = 700 against the motion.
                        entityParam[entity] = pushStrength * getDirectionX(dirIdx) + (entityVelX[entity] > 0 ? -1 : 1) * entityVelX[entity] * entityVelX[entity] / 70000;
                        entityFrame[entity] = pushStrength * getDirectionY(dirIdx) + (entityVelY[entity] > 0 ? -1 : 1) * entityVelY[entity] * entityVelY[entity] / 70000;
                        entityState[entity] = 0;
                    } else {
                        // Off a push tile the last stored acceleration in entityParam and
                        // entityFrame keeps being applied.
                        entityState[entity] = 1;
                    }
                    entityVelX[entity] += entityParam[entity];
                    entityVelY[entity] += entityFrame[entity];
                    entityX[entity] += entityVelX[entity];
                    entityY[entity] += entityVelY[entity];
                    entityScreenX[entity] += scaleDown(entityVelX[entity]);
                    entityScreenY[entity] += scaleDown(entityVelY[entity]);
                    break;
                }
                default:
                    break;
            }
            // Only a slot that is still live and changed its x is relinked; vertical-only moves
            // are not.
            if (entityTypes[entity] != -1 && oldX != entityX[entity]) {
                resortEntity(entity);
            }
            // The check comes after the slot is processed, so exactly entityUpdateLimit live slots
            // are handled at most.
            if (updated >= entityUpdateLimit) {
                return;
            }
        }
    }

    /*
     * Moves vehicles across a tile map and picks animation frames for four sprite slots, all through
     * shared static state. Vehicle positions and velocities are kept in parallel arrays in fixed-point
     * units, with one map cell spanning 49152. Tile bytes in tileMap push velocities. Crossing the
     * next track column queues events through prepareEvent and queueEvent, then clears a marker tile.
     * Each sprite slot picks a state, calls resetIfStateChanged, then steps a frame table with
     * stepAnimSingleTable or stepAnimTwoTables. Those stepping methods set the shared animCycleEnded flag,
     * which callers read straight away to end one-shot animations.
     */

  private static int stepCount;
  private static int phaseIndex;
  private static boolean[] slotFlags = new boolean[3];
  /**
   * Starts at -1 in all three entries.
   */
  private static int[] slotIndices = {-1, -1, -1};
  private static int lapCount;
  private static int holdTimer;
  private static int roundIndex;
  private static int rules;
  private static int eventCursorRow;
  private static int selectIndex;
  private static int waitTimer;
  private static boolean stateFlag;
  private static boolean modeFlag;
  private static int backCtrl;
  private static byte[] rawBytes;
  private static byte[] levelBytes;
  private static boolean rowTilesQueued;
  private static int eventTotal;
  private static boolean gameModeFlag;
  private static int mIdx;
  /**
     * Has four entries, filled in scan order by gate marker tiles, with -1 marking an unused
     * entry.
     */
  private static int[] gateColumns;
  private static int[] gateTypes;
  private static int gateIndex;
  private static boolean crash;
  /**
   * Set by the animation steppers on the last tick of a cycle and read right after the step to end
   * one-shot states.
   */
  private static boolean animCycleEnded;

	/**
	 * Takes map cell coordinates, not fixed-point ones, and only ever pushes vehicle 1; returns
	 * true when the cell is a direction or arrow tile and a push was applied.
	 */
	private static final boolean checkTile(int x, int y) {
	  if (!isTileVisible(x, y)) return false;
	  int cell = tileMap[y * mapWidth + x];
	  // Folds the 's'..'~' range onto ' '..'+', so all three tile ranges share one 12-value
	  // direction code.
	  if (cell >= 's' && cell <= '~') cell = cell - 's' + ' ';

	  if (  // direction tiles
	    ((cell >= ' ') && (cell <= '+'))
	    // corresponding arrow tiles
	    || ((cell >= '[') && (cell <= 'f'))) {
	    // adjust if necessary to get the normal direction tile ID
	    if ((cell >= '[') && (cell <= 'f')) {
	      // '[' (91) minus 59 gives ' ' (32), and 'f' gives '+', so the arrow range maps onto the
	      // same codes.
	      cell -= 59;
	    }

	    // ' ' gives 1 and '+' gives 12.
	    int dirNum = cell + 1 - ' ';  // e.g. between 1 and 12
	    // check if direction is diagonal (i.e. with both x & y components)
	    int speedMag = 20480;
	    int tileDirX = getDirectionX(dirNum);
	    int tileDirY = getDirectionY(dirNum);
	    if ((tileDirX != 0) && (tileDirY != 0)) {
	      // Diagonals get half the push per axis (10240 instead of 20480).
	      speedMag = 10240;
	    }
	    // set velocities for vehicle 1
	    velX[1] += (tileDirX * speedMag);
	    velY[1] += (tileDirY * speedMag);
	    carFlags[1] |= 2;
	    return true;
	  }
	  return false;
	}

	/**
	 * The cell comes from integer division of the fixed-point position, so a position of 100000
	 * lands in column 2.
	 */
	private static void notifyNeighbors(int vehicle) {  // process terrain events in row and column
	  int row = (posY[vehicle] / 49152);
	  int col = (posX[vehicle] / 49152);

	  handleTileEvent(vehicle, col, row);
	  // If vehicle radius is large enough, it may be 'touching' other cells
	  if (carRadius[vehicle] > 24576) {
	    handleTileEvent(vehicle, col + 1, row);
	    handleTileEvent(vehicle, col, row + 1);
	    handleTileEvent(vehicle, col - 1, row);
	    handleTileEvent(vehicle, col, row - 1);
	  }
	}

	private static final void handleTileEvent(int vehicle, int col, int row) {
	  // handleTileEvent does its own bounds check, so callers may pass neighbours off the map
	  // edge.
	  if ((col < 0) || (col >= mapWidth) || (row < 0) || (row >= mapHeight)) return;
	  int offset = (row * mapWidth) + col;
	  int cell = tileMap[offset];

	  if ((cell >= '9') && (cell <= '@')) {  // arrow tiles
	    // Arrow pushes only apply when the vehicle has flag 4 and its position lies inside
	    // worldHeight by worldWidth.
	    if ((carFlags[vehicle] & 4) != 0) {
	      if ((posY[vehicle] < 0) || (posY[vehicle] >= worldHeight)
	        || (posX[vehicle] < 0) || (posX[vehicle] >= worldWidth)) {
	        return;  // outside the area, no push
	      }
	      int incrX = 0;
	      int incrY = 0;
	      int speedMag = 65536;
	      // Worked mapping: '9' gives (+1,-1), ':' gives (+1,+1), ';' gives (-1,+1) and '<' gives
	      // (-1,-1), each at half strength (32768).
	      if ((cell >= '9') && (cell <= '<')) {  // Corner arrow tiles
	        incrX = ((cell < ';') ? 1 : -1);
	        incrY = (((cell >= ':') && (cell <= ';')) ? 1 : -1);
	        speedMag >>= 1;
	      }
	      else if ((cell >= '=') && (cell <= '@')) {  // cardinal direction arrow tiles
	        // check whether it is vertical or horizontal
	        switch(cell) {
	        case '=':
	          incrY = -1;
	          break;
	        case '>':
	          incrX = 1;
	          break;
	        case '?':
	          incrY = 1;
	          break;
	        case '@':
	          incrX = -1;
	          break;
	        }
	      }
	      velX[vehicle] += (incrX * speedMag);
	      velY[vehicle] += (incrY * speedMag);
	      updateScore();
	    }
	    return;
	  }
	  else {  // check the next track column
	    // gateIndex counts columns already passed, and gateIndex < 3 keeps gateColumns[gateIndex + 1]
	    // within index 3. Because gateIndex is only incremented here, each track column fires once
	    // and in order.
	    if ((rules == 0) && (gateIndex < 3) && (gateColumns[gateIndex + 1] == col)) {
	      prepareEvent();
	      // Equivalent to 167 + gateTypes[gateIndex + 1]; an entry of 3 queues event 170.
	      int event = 237 + gateTypes[gateIndex + 1] - 70;
	      queueEvent(event, 2);

	      // Clear the first marker tile in this column
	      for (int y = 0; y < mapHeight; y++) {
	        offset = (y * mapWidth) + col;
	        cell = tileMap[offset];
	        if ((cell >= 'F') && (cell <= 'U')) {
	          tileMap[offset] = 0;
	          // remove the entity standing on that tile
	          int markerRow = y;
	          for (int i = 0; i < drawOrderCount; i++) {
	            int entity = sortedEntities[i];
	            int entityCol = entityX[entity] / 49152;
	            // This reuses the row parameter, so after this loop it no longer holds the
	            // caller's row.
	            row = entityY[entity] / 49152;
	            if ((entityCol == col) && (row == markerRow)) {
	              removeEntity(entity);
	              break;
	            }
	          }
	          // Only the first marker tile from the top in the column is cleared, and at most one
	          // entity standing on it is removed.
	          break;
	        }
	      }
	      gateIndex++;
	    }
	    return;
	  }
	}

	/**
	 * Sets rowTilesQueued even when rules is not 0, in which case nothing is queued.
	 */
	private static void layoutRowTiles() {
	  rowTilesQueued = true;
	  if (rules == 0) {
	    prepareEvent();
	    int drawRow = 90 + readPackedValue(10, mIdx, 2);
	    int param = readPackedValue(10, mIdx, 1);
	    if (gameModeFlag) {
	      // With gameModeFlag set the upper nibble is the layout: bits 4-6 give the count and bit 7 the
	      // first clearance, with no row offset.
	      param >>= 4;
	    }
	    else {
	      // Otherwise bits 4-6 shift the starting row. For example, param 0x2B gives an offset of
	      // 2, bit 3 set (clearance false) and qty 3, so it queues drawRow+2, +3 and +4 with
	      // values 1, 0, 1.
	      int rowOffset = ((param >> 4) & 0x07);
	      drawRow += rowOffset;
	    }
	    boolean clearance = ((param & 0x08) == 0);
	    int qty = (param & 0x07);  // quantity of segments in row

	    for (int i = 0; i < qty; i++) {
	      queueEvent(drawRow + i, clearance ? 0 : 1);
	      // Alternates the queued value between 0 and 1 along the row.
	      clearance = !clearance;
	    }
	  }
	}

	private static void resetCursorRow() {
	  if ((rules == 0) && gameModeFlag) {
	    prepareEvent();
	    queueEvent(-1, 0);
	  }
	  else {
	    prepareEvent();
	    queueEvent(-1, 1);
	  }
	  // Resets eventCursorRow after the queue entry; the value queued is 0 only when rules is 0 and
	  // gameModeFlag is set.
	  eventCursorRow = 56;
	}

	/**
	 * Works out how many 36-unit rows yy crosses, given the space left in prev's current row. For
	 * cur 5, prev 40 and yy 50: 40 % 36 = 4, so 32 units are left, diff = 18, skip rounds up to 1,
	 * and the result is 6. For a negative diff that isn't a multiple of 36, Java's remainder is
	 * nonzero, so one is still added.
	 */
	private static int computeRowIndex(int cur, int prev, int yy) {
	  int diff = yy - (36 - (prev % 36));
	  int skip = diff / 36;
	  if ((diff % 36) != 0) ++skip;
	  return cur + skip;
	}

	private static void drawJoint(int n) {
	  int bodyA = jointBodyA[n];
	  int bodyB = jointBodyB[n];

	  // The first endpoint comes from jointBodyA with the first offset pair and the second from jointBodyB
	  // with the second pair; both are converted to screen units before drawing a line in colour
	  // 0.
	  int rX1 = getTrackX(bodyA, boxOffsetX[n], boxOffsetY[n]);
	  rX1 = scaleDown(rX1);
	  int rY1 = getTrackY(bodyA, boxOffsetX[n], boxOffsetY[n]);
	  rY1 = scaleDown(rY1);

	  int rX2 = getTrackX(bodyB, boxOffsetX2[n], boxOffsetY2[n]);
	  rX2 = scaleDown(rX2);
	  int rY2 = getTrackY(bodyB, boxOffsetX2[n], boxOffsetY2[n]);
	  rY2 = scaleDown(rY2);

	  screenGraphics.setColor(0);
	  drawLine(screenGraphics, rX1, rY1, rX2, rY2);
	}

	private static void resetAnimStates() {
	  // Slots 0 and 1 start in state 1 and slots 2 and 3 in state 0. spOld is left as it was, so
	  // the next resetIfStateChanged compares against the old values.
	  spState[1] = spState[0] = 1;
	  spState[2] = spState[3] = 0;

	  spAnimIdx[1] = spAnimIdx[0] = spAnimIdx[2] = spAnimIdx[3] = 0;
	  spAnimStartTime[1] = spAnimStartTime[0] = spAnimStartTime[2] = spAnimStartTime[3] = 0;
	}

	/**
	 * Five frames 45 apart, with the middle one at centerX. Positions up to index qty use frame 0
	 * and the rest frame 1: qty 2 gives 0,0,0,1,1, and any negative qty gives all 1.
	 */
	private static void drawWheelMarkers(int centerX, int yBottom, int qty) {
	  drawOutfitFrame(screenGraphics, 60, centerX - 90, yBottom, (qty >= 0) ? 0 : 1);
	  drawOutfitFrame(screenGraphics, 60, centerX - 45, yBottom, (qty >= 1) ? 0 : 1);
	  drawOutfitFrame(screenGraphics, 60, centerX, yBottom, (qty >= 2) ? 0 : 1);
	  drawOutfitFrame(screenGraphics, 60, centerX + 45, yBottom, (qty >= 3) ? 0 : 1);
	  drawOutfitFrame(screenGraphics, 60, centerX + 90, yBottom, (qty >= 4) ? 0 : 1);
	}


	private static void updateSpriteAnim(int vehicle) {
	  // Vehicle 3 uses sprite slot 1; every other vehicle shares slot 0.
	  int n = (vehicle == 3) ? 1 : 0;
	  
	  // e.g. vehicle is now facing another direction
	  if ((spLFD[n] != facingRight)
	  && ((carFlags[vehicle] & 1) != 0)) {  // turning
	    // Restarting the clock makes the turn animation begin at frame 0.
	    spAnimStartTime[n] = animationTime();  // different start (frame 0)
	    turning[n] = true;
	  }

	  spLFD[n] = facingRight;  // update the saved Last Facing Direction

	  // spOld still holds last call's state here, because resetIfStateChanged runs further down;
	  // leaving state 5 with flag 1 set spawns entity 35 at 5/8 of the radius below the centre.
	  if ((spOld[n] == 5) && ((carFlags[vehicle] & 1) != 0)) {  // lights
	    spawnObject((byte) 35, posX[vehicle], posY[vehicle] + ((carRadius[vehicle] * 5) / 8), 0, 0, 0, 0, 0);

	    rearLights[n] = true;
	  }

	  if ((crash) && ((carFlags[vehicle] & 1) != 0)) {
	    fall[n] = true;

	    // If vehicle has crashed, it is no longer turning
	    turning[n] = false;
	  }

	  // assign a new state to character based on factors...
	  if (fall[n]) spState[n] = 4;  // fall vehicle animation
	  else if (rearLights[n]) spState[n] = 6;  // back lights animation

	  else if (turning[n]) spState[n] = 3;
	  // if vehicle travel speed is slow, 'run' sprite animation
	  else if (((abs(velX[vehicle]) < 5000))
	  && ((carFlags[vehicle] & 1) != 0)) {
	    spState[n] = 1;
	  }
	  // if vehicle travel speed is fast, use 'fast run' animation
	  else if (((abs(velX[vehicle]) >= 5000))
	  && ((carFlags[vehicle] & 1) != 0)) {
	    spState[n] = 2;
	  }
	  else {
	    spState[n] = 5;
	  }

	  // Must run before stepping, so that a new state starts its table from frame 0.
	  resetIfStateChanged(n);

	  int sprID = 0;
	  switch(spState[n]) {
	  case 1:
	    if (vehicle == 3) {
	      sprID = stepAnimTwoTables(n, sElev_anim, spFastRunFrameTicks, (byte) 80);
	    }
	    else {
	      sprID = stepAnimSingleTable(n, spSlowRunFrames, (byte) 3, (byte) 39);
	    }
	    break;
	  case 2:
	    sprID = stepAnimSingleTable(n, spRunFrames, (byte) 2, (byte) 10);
	    break;
	  case 3:
	    if (vehicle == 3) {
	      sprID = stepAnimSingleTable(n, spTurningFrames, (byte) 3, (byte) 12);
	    }
	    else {
	      sprID = stepAnimSingleTable(n, spTurningFrames, (byte) 1, (byte) 4);
	    }
	    // animCycleEnded comes from the step just above, so a turn clears itself after one full 12- or
	    // 4-tick cycle.
	    if (animCycleEnded) {  // if animation is temporary one-use, reset at end
	      turning[n] = false;
	    }
	    break;
	  case 4:
	    sprID = stepAnimSingleTable(n, spFallingFrames, (byte) 1, (byte) 2);
	    if (animCycleEnded) {
	      fall[n] = false;
	    }
	    break;
	  case 5:
	    sprID = stepAnimSingleTable(n, spCrashFrames, (byte) 4, (byte) 8);
	    break;
	  case 6:
	    sprID = stepAnimSingleTable(n, spRearLightFrames, (byte) 5, (byte) 5);
	    if (animCycleEnded
	    || (((carFlags[vehicle] & 1) == 0) || (abs(velX[vehicle]) > 5000))) {
	      rearLights[n] = false;
	    }
	    break;
	  } // end switch

	  // if facing left, use sprites shifted right by 17
	  if (!facingRight) {
	    // The left-facing frames sit 17 entries after the right-facing ones.
	    sprID += 17;
	  }

	  // Draw the selected frame
	  int rX = scaleDown(posX[vehicle]);
	  // Drawn at the bottom of the vehicle (centre plus radius), using sprite set vehicle + 40.
	  int rY = scaleDown(posY[vehicle] + carRadius[vehicle]);
	  drawOutfitFrame(screenGraphics, vehicle + 42 - 2, rX, rY, sprID);
	}

	private static int getDifficultyFrame(int entity) {
	  int frameID = 0;
	  int diffX = 0;
	  if (entity != -1) {
	    // Compares the midpoint of vehicles 2 and 3 with the entity's X; entity of -1 means there
	    // is no entity.
	    diffX = ((posX[2] + posX[3]) >> 1) - entityX[entity];
	  }
	  if (((entity != -1) && (scaleDown(abs(diffX)) < 18))) {  // entity is close
	    spState[2] = 3;
	  }
	  else if ((spState[2] == 1)
	  || ((spState[2] == 0) && (spNumTimesCountedOnLastFrame[2] == 4) && (randomBelow(10) == 0))) {
	    spState[2] = 1;
	  }
	  else if ((spState[2] == 2)
	  || ((spState[2] == 0) && (spNumTimesCountedOnLastFrame[2] == 2) && (randomBelow(10) == 0))) {
	    spState[2] = 2;
	  }
	  else spState[2] = 0;

	  resetIfStateChanged(2);

	  switch (spState[2]) {
	  case 0:
	    frameID = stepAnimSingleTable(2, spStandingFrames, (byte)3, (byte)6);
	    break;
	  case 1:
	    frameID = stepAnimSingleTable(2, spLookLR, (byte)3, (byte)6);
	    if (animCycleEnded) spState[2] = 0;
	    break;
	  case 2:
	    frameID = stepAnimSingleTable(2, spCheerFrames, (byte)3, (byte)9);
	    if (animCycleEnded) spState[2] = 0;
	    break;
	  case 3:
	    // State 3 never steps a table, so animCycleEnded keeps its last value. Nearer entities pick higher
	    // indices: dist 4 uses spChaseFrames[4], and dist 10 uses spChaseFrames[0].
	    int dist = scaleDown(abs(diffX));
	    // pick the frame by distance
	    if (dist < 5) frameID = spChaseFrames[4];
	    else if (dist < 6) frameID = spChaseFrames[3];
	    else if (dist < 7) frameID = spChaseFrames[2];
	    else if (dist < 9) frameID = spChaseFrames[1];

	    else frameID = spChaseFrames[0];
	    break;
	  }
	  if ((entity != -1) && (diffX < 0)) {
	    // An entity to the right (negative diffX) uses the mirrored frames 10 entries on.
	    frameID += 10;
	  }
	  return frameID;
	}

	private static int blinkFrame() {
	  int frameID = 0;
	  // Each idle call makes up to three separate 1-in-200 draws, and the first that succeeds
	  // picks the state.
	  if ((spState[3] == 1)
	  || ((spState[3] == 0) && (randomBelow(200) == 0))) {
	    spState[3] = 1;
	  }
	  else if ((spState[3] == 2)
	  || ((spState[3] == 0) && (randomBelow(200) == 0))) {
	    spState[3] = 2;
	  }
	  else if ((spState[3] == 3)
	  || ((spState[3] == 0) && (randomBelow(200) == 0))) {
	    spState[3] = 3;
	  }
	  else spState[3] = 0;  // otherwise, idle state

	  resetIfStateChanged(3);

	  switch (spState[3]) {
	  case 0:
	    frameID = stepAnimSingleTable(3, spNav2Org, (byte) 25, (byte) 25);
	    break;
	  case 1:
	    frameID = stepAnimSingleTable(3, spCheerRFrames, (byte) 2, (byte) 16);
	    if (animCycleEnded) spState[3] = 0;
	    break;
	  case 2:
	    frameID = stepAnimTwoTables(3, spCheerAirborne, spCheerLiftFrameTicks, (byte) 24);
	    if (animCycleEnded) spState[3] = 0;
	    break;
	  case 3:
	    frameID = stepAnimTwoTables(3, spCheerAirborne2, spCheerLiftFrameTicks2, (byte) 48);
	    if (animCycleEnded) spState[3] = 0;
	    break;
	  } // end switch
	  
	  return frameID;
	}


	/**
	 * frameTicks[i] is the cycle tick at which frame i ends, so the thresholds must rise and stay
	 * below cycleLength, the cycle length.
	 */
	private static int stepAnimTwoTables(int n, byte[] actFrames, byte[] frameTicks, byte cycleLength) {
	  
	  int animTime = animationTime();
	  int modTime = (animTime - spAnimStartTime[n]) % cycleLength;
	  // At tick 0 of each cycle the frame index and the per-cycle call counter restart, which also
	  // covers the first call after a state change.
	  if (modTime == 0) {
	    spAnimIdx[n] = 0;
	    spNumTimesCountedOnLastFrame[n] = 0;
	  }
	  spNumTimesCountedOnLastFrame[n]++;
	  // It advances by at most one frame per call, so the table only lines up if this is called on
	  // every tick.
	  if (modTime >= frameTicks[spAnimIdx[n]]) {
	    spAnimIdx[n]++;
	  }
	  // last tick of the cycle
	  if (modTime == cycleLength - 1) {
	      animCycleEnded = true;
	  }
	  else animCycleEnded = false;  // not at last tick yet
	  
	  return actFrames[spAnimIdx[n]];
	}


	/**
	 * Every frame lasts duration ticks: duration 3 with cycleLength 39 walks 13 frames, moving to frame
	 * 1 at tick 3 and frame 2 at tick 6.
	 */
	private static int stepAnimSingleTable(int n, byte[] actFrames, byte duration, byte cycleLength) {
	  
	  int animTime = animationTime();
	  int modTime = (animTime - spAnimStartTime[n]) % cycleLength;
	  if (modTime == 0) {
	    spAnimIdx[n] = 0;
	    spNumTimesCountedOnLastFrame[n] = 0;
	  }
	  spNumTimesCountedOnLastFrame[n]++;
	  // The index moves once modTime passes the end of the current frame; ticks skipped between
	  // calls are not caught up.
	  if (modTime >= (spAnimIdx[n] + 1) * duration) {
		spAnimIdx[n]++;
	  }
	  // last tick of the cycle
	  if (modTime == cycleLength - 1) {
	      animCycleEnded = true;
	  }
	  else animCycleEnded = false;  // not at last tick yet

	  return actFrames[spAnimIdx[n]];
	}


	/**
	 * The clock the sprite animations step on and restart from: the game time on the play screen
	 * (15), backCtrl on any other screen.
	 */
	private static int animationTime() {
	  return (currentIndex == 15) ? currentTime : backCtrl;
	}

	/**
	 * Sets the start time to now, so the next step sees modTime 0, which also resets the frame
	 * index and counter.
	 */
	private static void resetIfStateChanged(int n) {
	  if (spOld[n] != spState[n]) {  // if a state is changed...
	    spAnimStartTime[n] = animationTime();
	    spOld[n] = spState[n];
	    spAnimIdx[n] = 0;
	  }
	}

    /*
     * Draws one full frame of the playing field from state held in static fields. It paints a tiled
     * background and map layers first, then world-space bodies, sprites and map entities, then an edge
     * arrow toward the cursor cell. World drawing sits between a translate by minus the view origin
     * and the matching translate back, so world pixel coordinates reach the screen through the
     * Graphics origin alone. Entity culling keeps comboCount as a cached start index into a list
     * sorted by x, so each frame walks only from last frame's position. Effect timing compares
     * currentTime with per-entity start times, while blink and pulse cycles follow animPhase.
     */
    /**
     * A MIDlet whose game state lives entirely in static fields, so every helper reads and writes the
     * same shared values without passing them.
     */

    private static int clockTicker;
    private static int loopTimer;
    private static int[] cameraOffsets;
    private static byte[] bonusTypes;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean kindOneSeen;
    private static boolean kindZeroSeen;

    /**
     * Renders the frame and, when flush is true, finishes with paintProgress. The steps must stay
     * in this order because each later draw paints over earlier ones, and the translate pair
     * around world drawing must stay balanced.
     */
    private static void renderScene(boolean flush) {
        // Drawn first at the origin, so the whole scene below paints over it.
        drawPackedSprite(AppTHQPiup.viewRect, 0, 0);

        int width = AppTHQPiup.viewW;
        int height = AppTHQPiup.viewH;
        int left = AppTHQPiup.viewX;
        int top = AppTHQPiup.viewY;

        // Background scrolls at half speed while the map is taller than the rows shown
        int backgroundY = cellRows < mapHeight ? ((height >> 1) + top >> 1) - 36 : top;
        // Layer 0 uses half the horizontal scroll, giving it a parallax offset against layer 2,
        // which is drawn later at full scroll.
        drawMap(left >> 1, backgroundY, 0);

        int halfX = left >> 1;
        // The mask keeps halfX when it is positive and yields 0 otherwise, because -halfX >> 31 is
        // -1 only for positive halfX; for example 50 stays 50 and -7 becomes 0, so the modulo
        // never sees a negative value.
        int offsetX = (halfX & -halfX >> 31) % bufferWidth;
        int offsetY = backgroundY % bufferHeight;
        // tileRight and tileBottom are where the next copy of the image starts on screen; for
        // example, bufferWidth 176 and offsetX 50 put the second column at x 126.
        int tileRight = bufferWidth - offsetX;
        int tileBottom = bufferHeight - offsetY;

        Graphics graphics = AppTHQPiup.screenGraphics;
        // saveClip and restoreClip bracket the tiling so its clip changes do not carry over into
        // the map and world drawing after it.
        saveClip(graphics);
        int clipW = width < tileRight ? width : tileRight;
        int clipH = height < tileBottom ? height : tileBottom;

        // Tile the background image over up to four clip regions
        setClip(graphics, 0, 0, clipW, clipH);
        // Every setClip is followed by applyClipRect with the full viewport. Each copy is placed by
        // its top-left corner.
        applyClipRect(graphics, 0, 0, width, height);
        graphics.drawImage(tileCacheImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        // Extra copies are drawn only when the image does not reach the viewport's bottom, right,
        // or both; the fourth copy fills the corner left over when both wrap.
        if (tileBottom < height) {
            setClip(graphics, 0, tileBottom, clipW, height - tileBottom);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(tileCacheImage, -offsetX, tileBottom, Graphics.TOP | Graphics.LEFT);
        }
        if (tileRight < width) {
            setClip(graphics, tileRight, 0, width - tileRight, clipH);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(tileCacheImage, tileRight, -offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (tileRight < width && tileBottom < height) {
            setClip(graphics, tileRight, tileBottom, width - tileRight, height - tileBottom);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(tileCacheImage, tileRight, tileBottom, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip(graphics);
        // Map layer 2 is drawn over the background at full scroll, before anything in world space.
        drawMap(left, top, 2);
        // From here the Graphics origin is shifted by the view position, so world pixel
        // coordinates can be drawn directly; the translate just before popTransform reverses it.
        screenGraphics.translate(-AppTHQPiup.viewX, -AppTHQPiup.viewY);

        int blinkHidden = 0;
        // blinkHidden hides the boxes and slots 2 and 3 on odd animPhase values while currentTime
        // is under lastHitTime + 4000 and dirty is clear; with lastHitTime at zero nothing blinks.
        if (lastHitTime != 0 && lastHitTime + 4000 > AppTHQPiup.currentTime && (animPhase & 1) == 1 && !dirty) {
            blinkHidden = 1;
        }

        // Clamps the cached start index into 0..drawOrderCount-1 before it indexes sortedEntities; if
        // drawOrderCount is 0 it becomes -1 and then 0.
        if (AppTHQPiup.comboCount > drawOrderCount) {
            AppTHQPiup.comboCount = drawOrderCount - 1;
        }

        if (AppTHQPiup.comboCount < 0) {
            AppTHQPiup.comboCount = 0;
        }

        int first = AppTHQPiup.comboCount;

        // The screen size passes through scaleToUnits so it can be compared with distances between
        // entityX/Y and focusX/Y below.
        int halfW = scaleToUnits(screenWidth);
        int halfH = scaleToUnits(screenHeight);
        int marginX = halfW + 98304;
        int leftEdge = focusX - 98304;

        // Move the first visible index of the sorted entity list to the left edge
        while (first > 0 && entityX[sortedEntities[first - 1]] > leftEdge) {
            first--;
        }
        if (first == AppTHQPiup.comboCount) {
            while (first < drawOrderCount && entityX[sortedEntities[first]] < leftEdge) {
                first++;
            }
        }
        AppTHQPiup.comboCount = first;

        int visibleCount = 0;
        int maxDistance = focusX + marginX;
        // Entities are taken in sorted order. The loop stops at the first one whose horizontal
        // distance from focusX exceeds focusX + marginX, and keeps only those within halfW + 24576
        // horizontally and under halfH + 196608 vertically.
        for (int i = first; i < drawOrderCount; i++) {
            int index = sortedEntities[i];
            int distX = abs(entityX[index] - focusX);
            if (distX > maxDistance) {
                break;
            }
            int distY = abs(entityY[index] - focusY);
            if (distY <= halfH + 196608 && (distX < halfW + 24576 && distY < halfH + 196608)) {
                activeList[visibleCount++] = index;
            }
        }
        AppTHQPiup.activeCount = visibleCount;

        // When something is carried, boxes 0 and 1 are drawn. Four black lines then join points
        // along body 1's lower edge, at minus and plus half its radius and minus and plus its full
        // radius, to body 4 in fastMode or body 9 otherwise.
        if (carriedCount > 0) {
            drawJoint(0);
            drawJoint(1);

            int anchor = fastMode ? 4 : 9;
            int lineX = scaleDown(posX[1] - (carRadius[1] >> 1));
            int lineY = scaleDown(posY[1] + (carRadius[1] >> 1));
            int targetX = scaleDown(posX[anchor]);
            int targetY = scaleDown(posY[anchor]);

            screenGraphics.setColor(0);
            drawLine(screenGraphics, lineX, lineY, targetX, targetY);
            lineX = scaleDown(posX[1] + (carRadius[1] >> 1));
            drawLine(screenGraphics, lineX, lineY, targetX, targetY);
            lineX = scaleDown(posX[1] + carRadius[1]);
            drawLine(screenGraphics, lineX, lineY, targetX, targetY);
            lineX = scaleDown(posX[1] - carRadius[1]);
            drawLine(screenGraphics, lineX, lineY, targetX, targetY);
        }
        // Outside fastMode the remaining boxes are drawn in this fixed order, later ones over
        // earlier ones; blinkHidden skips them all.
        if (!fastMode && blinkHidden == 0) {
            drawJoint(6);
            drawJoint(8);

            drawJoint(2);
            drawJoint(4);
            drawJoint(5);
            drawJoint(3);
            drawJoint(7);
        }
        int carX = scaleDown(posX[1]);
        int carY = scaleDown(posY[1]);
        // Two bob offsets come from the same clock, the second shifted by 128 angle units so the
        // stacked outfits sway out of step.
        int bobA = getSine(AppTHQPiup.currentTime >> 2, 10);
        int bobB = getSine((AppTHQPiup.currentTime >> 2) + 128, 10);

        // In mode 0 with autoMode every threshold is one lower, so the same carriedCount shows one
        // more outfit frame; for example, carriedCount 2 draws frames 0, 1 and 2 here but only 1
        // and 2 in the other branch.
        if (mode == 0 && autoMode) {
            if (carriedCount == 2) {
                drawOutfitFrame(screenGraphics, 40, carX, carY + (bobB >> 2), 0);
            }
            if (carriedCount >= 1) {
                drawOutfitFrame(screenGraphics, 40, carX + (bobA >> 3), carY - (5 - bobA >> 3), 1);
            }
            if (carriedCount > 0) {
                drawOutfitFrame(screenGraphics, 40, carX + (5 - bobA >> 2), carY, 2);
            }
        } else {
            if (carriedCount == 3) {
                drawOutfitFrame(screenGraphics, 40, carX, carY + (bobB >> 2), 0);
            }
            if (carriedCount >= 2) {
                drawOutfitFrame(screenGraphics, 40, carX + (bobA >> 3), carY - (5 - bobA >> 3), 1);
            }
            if (carriedCount > 0) {
                drawOutfitFrame(screenGraphics, 40, carX + (5 - bobA >> 2), carY, 2);
            }
        }
        int playerX = scaleDown(posX[0]);
        int playerY = scaleDown(posY[0]);
        // tilt is clamped to frames 0..10; for example, if angleToIndex returns 0, then (0 + 80) >> 4
        // gives the middle frame 5.
        int tilt = min(10, max(0, angleToIndex(carAngle[0]) + 80 >> 4));

        drawOutfitFrame(screenGraphics, 41, playerX, playerY, tilt);

        if (!fastMode) {
            if (blinkHidden == 0) {
                updateSpriteAnim(3);
                updateSpriteAnim(2);
            }

            // Sprite i reads physics body i + 10 and animation slot i + 4. It is drawn only inside
            // a window running from 49152 left of focusX to 49152 past focusX + 2 * halfViewWidth, and
            // the same vertically using halfViewHeight.
            for (int i = 0; i < activeSprites; ++i) {
                int body = i + 10;
                int slot = i + 4;

                if (posX[body] >= focusX - 49152 && posX[body] <= focusX + (halfViewWidth << 1) + 49152
                        && posY[body] >= focusY - 49152 && posY[body] <= focusY + (halfViewHeight << 1) + 49152) {
                    int spriteX = scaleDown(posX[body]);
                    int spriteY = scaleDown(posY[body] + carRadius[body]);
                    int frame = 0;

                    // States are chosen by priority: 5 while hitPending is set, 2 while carFlags bit 0
                    // is set and |velX| is under 23405, 3 while attackPending is set, 4 to continue a
                    // 3 or 4 once bit 0 is clear, and 1 otherwise.
                    if (hitPending[i]) {
                        spState[slot] = 5;
                    } else if ((carFlags[body] & 1) != 0 && abs(velX[body]) < 23405) {
                        spState[slot] = 2;
                    } else if (attackPending[i]) {
                        spState[slot] = 3;
                    } else if ((carFlags[body] & 1) == 0 && (spState[slot] == 3 || spState[slot] == 4)) {
                        spState[slot] = 4;
                    } else {
                        spState[slot] = 1;
                    }
                    // Runs after the new state is stored and before the step calls that read the
                    // slot.
                    resetIfStateChanged(slot);

                    switch (spState[slot]) {
                        case 1:
                            frame = stepAnimSingleTable(slot, idleFrames, (byte) 2, (byte) 12);
                            break;
                        case 2: {
                            // Speed picks a fixed frame with no stepping; for example, |velX|
                            // 12000 is not under 11702 but is under 17554, so it shows
                            // damageFrames[1], and faster speeds use lower indices.
                            int speed = abs(velX[body]);
                            if (speed < 5851) {
                                frame = damageFrames[3];
                            } else if (speed < 11702) {
                                frame = damageFrames[2];
                            } else if (speed < 17554) {
                                frame = damageFrames[1];
                            } else {
                                frame = damageFrames[0];
                            }
                            break;
                        }
                        case 3:
                            frame = stepAnimSingleTable(slot, attackFrames, (byte) 2, (byte) 4);
                            // With clearHits set, the one-shot flag is cleared after this frame is
                            // taken, so the next call falls back to a lower-priority state.
                            if (clearHits) {
                                attackPending[i] = false;
                            }
                            break;
                        case 4:
                            frame = stepAnimSingleTable(slot, walkFrames, (byte) 3, (byte) 6);
                            break;
                        case 5:
                            frame = stepAnimTwoTables(slot, deathFrames, hitFrames, (byte) 5);
                            // The same clearing applies to hitPending, which otherwise keeps state 5
                            // first in priority.
                            if (clearHits) {
                                hitPending[i] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Mirrored frames follow the unmirrored ones at an offset of 17
                    if (velX[body] < 0) {
                        frame += 17;
                        facingRight = false;
                    } else if (velX[body] > 0) {
                        facingRight = true;
                    } else if (!facingRight) {
                        frame += 17;
                    }
                    // Each sprite's outfit is 44 plus its bonusTypes entry.
                    drawOutfitFrame(screenGraphics, 44 + bonusTypes[i], spriteX, spriteY, frame);
                }
            }
        }

        // now is read once, so every effect in this frame uses the same clock.
        int now = AppTHQPiup.currentTime;
        for (int i = 0; i < activeCount; i++) {
            int index = activeList[i];
            byte type = entityTypes[index];
            if (type == -1) {
                continue;
            }
            int x = entityScreenX[index];
            int y = entityScreenY[index];
            // Each drawn entity records animPhase in lastSeenTick; non-timed kinds also reset
            // spawnTime below on every draw.
            lastSeenTick[index] = animPhase;
            if (isSpecialType(type)) {
                // Effect progress from 0 to 1024 over its duration
                int duration = entityLifetime(index);
                // Example: start 1000, now 1500 and duration 2000 give (500 << 10) / 2000 = 256; a
                // duration of -1 pins progress at 0.
                int progress = duration == -1 ? 0 : (now - spawnTime[index] << 10) / duration;
                if (progress > 1024) {
                    progress = 1024;
                }
                Graphics effectGraphics = screenGraphics;
                switch (entityTypes[index]) {
                    case 32: {
                        // Reseeding from entityParam and position makes every frame draw the same
                        // spark layout, with only progress changing.
                        randomSeed = entityParam[index] + (x << 1) + (y << 1);
                        // Example: carriedCount 0 gives 45 - (72 >> 3) = 36, and carriedCount 2
                        // gives 45.
                        int radius = 45 - ((2 - carriedCount) * 36 >> 3);
                        for (int spark = 5; spark > 0; spark--) {
                            int colorIndex = (nextRandom() >> 3) % 3;
                            int age = progress - (nextRandom() & 0xff);
                            int angle = nextRandom() & 0x1ff;
                            int distance = radius - nextRandom() % 4;
                            int sparkX = x + getCosine(angle, distance);
                            int sparkY = y + getSine(angle, distance);
                            effectGraphics.setColor(colorIndex == 0 ? 16711680 : colorIndex == 1 ? 16776960 : 255);
                            int sparkFrame;
                            // A spark shows frame 0 for ages 0..63, frame 1 for ages 64..127, and
                            // nothing outside that range.
                            if (age >= 0 && (sparkFrame = age / 64) < 2) {
                                drawOutfitFrame(effectGraphics, colorIndex + 8, sparkX, sparkY, sparkFrame);
                            }
                            // Each drawn trail takes one extra nextRandom for its angle, and the
                            // else branch calls advanceRandom in its place; trailAge 128 gives a
                            // distance of 128 * 36 / 256 = 18.
                            for (int trail = 3; trail > 0; trail--) {
                                int trailAge = age - (nextRandom() & 0x3f);
                                if (trailAge > 0 && trailAge < 256) {
                                    int trailDistance = trailAge * 36 / 256;
                                    int trailAngle = nextRandom();
                                    fillBox(effectGraphics, sparkX + getSine(trailAngle, trailDistance),
                                            sparkY + getCosine(trailAngle, trailDistance), 2, 2);
                                } else {
                                    advanceRandom();
                                }
                            }
                        }
                        break;
                    }
                    case 33: {
                        int particleCount = 0;
                        // Particles thin out near the end: three until progress 800, two until
                        // 850, one until 950, then none.
                        if (progress < 800) {
                            particleCount = 3;
                        } else if (progress < 850) {
                            particleCount = 2;
                        } else if (progress < 900) {
                            particleCount = 1;
                        } else if (progress < 950) {
                            particleCount = 1;
                        } else if (progress <= 1024) {
                            particleCount = 0;
                        }
                        for (int n = 0; n < particleCount; n++) {
                            // Each particle reseeds from the stored seeds shifted by its number,
                            // so positions stay fixed from frame to frame.
                            randomSeed = particleSeedX[index] << n;
                            int particleX = x - 18 + nextRandom() % 36;
                            randomSeed = particleSeedY[index] << n;
                            int particleY = y - 18 + nextRandom() % 36;
                            int colorIndex = abs((particleSeedY[index] + n) % 3);
                            effectGraphics.setColor(Palette.sparkColors[colorIndex]);
                            // particleSeedX % 3 chooses a 1, 2 or 3 pixel square; a negative seed
                            // gives a negative remainder, which falls to default and draws
                            // nothing.
                            switch (particleSeedX[index] % 3) {
                                case 0:
                                    fillBox(effectGraphics, particleX, particleY, 1, 1);
                                    break;
                                case 1:
                                    fillBox(effectGraphics, particleX - 1, particleY - 1, 2, 2);
                                    break;
                                case 2:
                                    fillBox(effectGraphics, particleX - 1, particleY - 1, 3, 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 35:
                        // Four frames, one per quarter of the 0..1024 progress range.
                        drawOutfitFrame(effectGraphics, 19, x, y,
                                progress < 250 ? 0 : progress < 500 ? 1 : progress < 750 ? 2 : 3);
                        break;
                    default:
                        break;
                }
            } else {
                spawnTime[index] = animPhase;
                if (entityTypes[index] >= 17 && entityTypes[index] <= 25) {
                    switch (entityTypes[index]) {
                        case 17:
                            drawEntityFacing(index, x, y, true);
                            break;
                        case 18:
                            drawEntityFacing(index, x, y, false);
                            break;
                        case 19:
                            drawOrbitingSprites(index, x, y, true);
                            break;
                        case 20:
                            drawOrbitingSprites(index, x, y, false);
                            break;
                        case 21: {
                            int frame = entityFrame[index];
                            // An entityFrame of -1 draws nothing.
                            if (frame != -1) {
                                drawOutfitFrame(screenGraphics, 16, x, y, frame);
                            }
                            break;
                        }
                        case 22: {
                            // Pair of eyes whose pupils follow body 2
                            Graphics eyeGraphics = screenGraphics;
                            // Pupil travel is scaled by a quarter of the smaller display side.
                            // With eyeSize 9, pupilRange is 3, so range 44 and dx 30 give 30 * 3 /
                            // 44 = 2 pixels, clamped to plus or minus 3.
                            int range = min(Config.displayHeight, Config.displayWidth) >> 2;
                            int eyeSize = max(9, 4);
                            int eyeGap = max(2, 1);
                            int pupilRange = (eyeSize >> 1) - 1;
                            int dx = scaleDown(posX[2]) - x;
                            int dy = scaleDown(posY[2]) - y;
                            eyeGraphics.setColor(16645931);
                            // The masked sum hits zero once every 128 phases, and adding x >> 2
                            // and y staggers it so eyes in different places blink at different
                            // times.
                            if ((animPhase + (x >> 2) + y & 0x7f) == 0) {
                                // Blink: closed eyes as flat lines
                                fillBox(eyeGraphics, x - eyeSize - 1, y - 1, eyeSize + 2, 1);
                                fillBox(eyeGraphics, x + eyeGap - 1, y - 1, eyeSize + 2, 1);
                                break;
                            }
                            int pupilX = clamp(dx * pupilRange / range, -pupilRange, pupilRange);
                            int pupilY = clamp(dy * pupilRange / range, -pupilRange, pupilRange);
                            // Each eye is two overlapping boxes, one narrower and one shorter,
                            // giving cut corners; the left eye lies just left of x and the right
                            // eye starts just past x + eyeGap.
                            fillBox(eyeGraphics, x - eyeSize + 1, y - (eyeSize >> 1), eyeSize - 2, eyeSize);
                            fillBox(eyeGraphics, x - eyeSize, y - (eyeSize >> 1) + 1, eyeSize, eyeSize - 2);
                            fillBox(eyeGraphics, x + eyeGap + 1, y - (eyeSize >> 1), eyeSize - 2, eyeSize);
                            fillBox(eyeGraphics, x + eyeGap, y - (eyeSize >> 1) + 1, eyeSize, eyeSize - 2);
                            eyeGraphics.setColor(4002065);
                            fillBox(eyeGraphics, x - (eyeSize >> 1) + pupilX - 1, y + pupilY - 1, 2, 2);
                            fillBox(eyeGraphics, x + eyeGap + (eyeSize >> 1) + pupilX - 1, y + pupilY - 1, 2, 2);
                            break;
                        }
                        case 23:
                            drawEntityToggled(index, x, y, false);
                            break;
                        case 24:
                            drawEntityToggled(index, x, y, true);
                            break;
                        case 25: {
                            // A fixed seed plus position gives each object its own phase and
                            // vertical sway, while the shared clock moves them all together.
                            randomSeed = 5191 + (x << 1) + (y << 1);
                            int angle = (AppTHQPiup.currentTime >> 3) + nextRandom() & 0x1ff;
                            int swayX = x + getSine(angle, 36);
                            // angle * 18 / 512 gives 0..17, folded above 8 so frames run 0..8 and
                            // back; for example, angle 300 gives 10, drawn as frame 7.
                            int frame = angle * 18 / 512;
                            if (frame > 8) {
                                frame = 17 - frame;
                            }
                            drawOutfitFrame(screenGraphics, 18, swayX, y + getSine((AppTHQPiup.currentTime >> 3) + nextRandom(), 9), frame);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (entityTypes[index]) {
                        case 0: {
                            // kindZeroSeen and kindOneSeen latch true the first time such an
                            // entity is drawn and are never cleared here.
                            if (!kindZeroSeen) {
                                kindZeroSeen = true;
                            }
                            int frame = getDifficultyFrame(index);
                            drawOutfitFrame(screenGraphics, 28, x, y, frame);
                            break;
                        }
                        case 1: {
                            if (!kindOneSeen) {
                                kindOneSeen = true;
                            }
                            int frame = blinkFrame();
                            // Adds 18 for the mirrored frame when the midpoint of bodies 2 and 3
                            // lies left of the entity.
                            if ((posX[2] + posX[3] >> 1) - entityX[index] < 0) {
                                frame += 18;
                            }
                            drawOutfitFrame(screenGraphics, 29, x, y, frame);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                            // Kinds 2 to 4 map to outfits 30 to 32 with no animation.
                            drawSprite(screenGraphics, 28 + entityTypes[index], x, y);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        int col = AppTHQPiup.cursorCol;
        int row = AppTHQPiup.cursorRow;

        // Arrow at the screen edge pointing to the cursor cell when it is off screen
        boolean outside = col < cellColIdx + 1 || col > cellColMax - 1 || row < cellRowIdx + 1 || row > cellRowMax - 1;
        // A cursor on the first or last visible cell already counts as outside, since the test
        // uses cellColIdx + 1 and cellColMax - 1.
        if (outside) {
            // Aims at the cursor cell's centre, with cells 36 pixels apart.
            int targetX = col * 36 + 18;
            int targetY = row * 36 + 18;
            int centerX = AppTHQPiup.viewX + (AppTHQPiup.viewW >> 1);
            int centerY = AppTHQPiup.viewY + (AppTHQPiup.viewH >> 1);
            int dx = targetX - centerX;
            int dy = targetY - centerY;

            int edgeX = dx > 0 ? AppTHQPiup.viewX + AppTHQPiup.viewW - centerX : AppTHQPiup.viewX - centerX;
            int edgeY = dy < 0 ? AppTHQPiup.viewY - centerY : AppTHQPiup.viewY + AppTHQPiup.viewH - centerY;

            // crossY is where the ray from the view centre meets the left or right edge; when dx
            // is 0 it becomes plus or minus Integer.MAX_VALUE, so the top or bottom edge is chosen
            // below.
            int crossY = dx != 0 ? centerY + edgeX * dy / dx : (dy == 0 ? 0 : dy < 0 ? -1 : 1) * Integer.MAX_VALUE;
            int arrowX;
            int arrowY;
            if (crossY >= AppTHQPiup.viewY && crossY <= AppTHQPiup.viewY + AppTHQPiup.viewH) {
                // The arrow is kept 8 pixels in from the near side and 32 from the far side, then
                // shifted by 10 on both axes.
                arrowY = clamp(crossY - 8, AppTHQPiup.viewY + 8, AppTHQPiup.viewY + AppTHQPiup.viewH - 32);
                arrowX = dx > 8 ? AppTHQPiup.viewX + AppTHQPiup.viewW - 32 : AppTHQPiup.viewX + 8;
            } else {
                int crossX = dy == 0 ? centerX : centerX + edgeY * dx / dy;
                arrowX = clamp(crossX - 8, AppTHQPiup.viewX + 8, AppTHQPiup.viewX + AppTHQPiup.viewW - 32);
                arrowY = dy < 8 ? AppTHQPiup.viewY + 8 : AppTHQPiup.viewY + AppTHQPiup.viewH - 32;
            }
            arrowX += 10;
            arrowY += 10;

            // dy and dx are packed into one long and split again, so high is dy and low is dx;
            // only when both are zero is angle 0.
            long packed = (long) dy << 32 | dx & 0xFFFFFFFFL;
            int angle;
            if (packed == 0L) {
                angle = 0;
            } else {
                int high = (int) (packed >> 32);
                int low = (int) packed;
                int absLow = low < 0 ? -low : low;
                // The angle comes from sinFixed of a divideFixed ratio, subtracted from 64 or 192
                // depending on the sign of dy, and is mirrored as 512 - result when dx is
                // negative.
                int result = high >= 0 ? 64 - sinFixed(divideFixed(high - absLow, high + absLow))
                        : 192 - sinFixed(divideFixed(high + absLow, absLow - high));
                angle = low < 0 ? 512 - result : result;
            }

            // pulse folds animPhase % 16 into 0..7..0, so size cycles from 16 down to 9 and back;
            // for example, pulse 4 gives 12.
            int pulse = animPhase % 16;
            if (pulse > 7) {
                pulse = 15 - pulse;
            }
            int size = 16 - (pulse * 16 >> 4);

            screenGraphics.setColor(0xFFFFFF);
            // The head is a triangle with its tip at angle and its base corners 138 units to
            // either side.
            fillTriangle(screenGraphics, arrowX + getSine(angle, size), arrowY + getCosine(angle, size),
                    arrowX + getSine(angle - 138, size), arrowY + getCosine(angle - 138, size),
                    arrowX + getSine(angle + 138, size), arrowY + getCosine(angle + 138, size));
            int backLeftX = getSine(angle - 128, size >> 1);
            int backLeftY = getCosine(angle - 128, size >> 1);
            int backRightX = getSine(angle + 128, size >> 1);
            int backRightY = getCosine(angle + 128, size >> 1);
            int tailRightX = getSine(angle + 210, size);
            int tailRightY = getCosine(angle + 210, size);
            int tailLeftX = getSine(angle - 210, size);
            int tailLeftY = getCosine(angle - 210, size);

            // Two triangles form the tail quadrilateral between the half-size points at plus and
            // minus 128 and the full-size points at plus and minus 210.
            fillTriangle(screenGraphics, arrowX + backLeftX, arrowY + backLeftY, arrowX + backRightX, arrowY + backRightY,
                    arrowX + tailRightX, arrowY + tailRightY);
            fillTriangle(screenGraphics, arrowX + backLeftX, arrowY + backLeftY, arrowX + tailRightX, arrowY + tailRightY,
                    arrowX + tailLeftX, arrowY + tailLeftY);
        }
        // Undoes the view translation before popTransform, so later screen-space drawing is not
        // offset.
        screenGraphics.translate(AppTHQPiup.viewX, AppTHQPiup.viewY);
        popTransform();

        // paintProgress runs only when the caller asks for flush.
        if (flush) {
            paintProgress();
        }
    }

    /*
     * Draws the game's menu screens onto a Graphics kept in static fields. It paints scroll lists of
     * options, soft-key arrow icons, tiled button bars, gradient fills, a progress bar and framed
     * panels. Layout rectangles come from LayoutConfig as longs packing four 16-bit fields (bits
     * 48-63, 32-47, 16-31, 0-15), and they are passed to drawPackedSprite. In every method here each
     * drawPackedSprite call is later matched by popTransform, and each saveClip by restoreClip, so
     * these calls must stay paired and in order. drawFooter keeps topIndex, visibleCount,
     * selectedIndex and scrollDirty across frames so the visible window of rows follows the selection.
     * Displayed text is built in the shared textBuffer by filling numbered arguments of template
     * strings.
     */


	private static boolean auxFlag;

	private static int[] flagBits;

	private static int stringOffset;

	private static boolean scoreBoxHidden;

	private static void paintProgress() {
		final Graphics screen = AppTHQPiup.screenGraphics;
		if (AppTHQPiup.fastMode) {
			// worldWidth must be non-zero or this integer division throws. Example: posX[0] = 30
			// and worldWidth = 120 give 25 percent.
			final int percent = AppTHQPiup.posX[0] * 100 / AppTHQPiup.worldWidth;
			// Example: bonusPoints = 320 gives barLevel 20, which is below 25 and so picks frame 2
			// for the first draw.
			final int barLevel = AppTHQPiup.bonusPoints >> 4;
			final int listY = AppTHQPiup.listY;
			AppTHQPiup.drawOutfitFrame(
					screen,
					33,
					AppTHQPiup.listX,
					listY,
					barLevel < 25 ? 2 : 1);
			AppTHQPiup.saveClip(screen);
			// The clip starts 82 px above listY and its height shrinks as barLevel grows, so the
			// frame-0 redraw covers only the top part. For barLevel 20 the height is 20 +
			// 62*80/100 = 69 px.
			AppTHQPiup.setClip(
					screen,
					0,
					listY - 82,
					screenWidth,
					20 + 62 * (100 - barLevel) / 100);
			AppTHQPiup.drawOutfitFrame(
					screen,
					33,
					AppTHQPiup.listX,
					listY,
					0);
			AppTHQPiup.restoreClip(screen);
			final int innerWidth = screenWidth - (AppTHQPiup.listPad << 1);
			final int listPad = AppTHQPiup.listPad;
			final int innerW = innerWidth;
			final int innerY = listY;
			final int innerPad = listPad;
			final int innerPercent = percent;
			final Graphics layer;
			AppTHQPiup.saveClip(layer = AppTHQPiup.screenGraphics);
			AppTHQPiup.setClip(layer, innerPad, 0, innerW, screenHeight);
			// Tiles frame 34 every 24 px across the inner strip. The clip trims the last tile at
			// the right padding.
			for (int x = innerPad; x < screenWidth; x += 24)
				AppTHQPiup.drawSprite(layer, 34, x, innerY);
			AppTHQPiup.restoreClip(layer);
			// The marker's x moves linearly across the inner width. At 25 percent with innerW 200
			// it sits at innerPad + 50.
			AppTHQPiup.drawSprite(
					layer,
					35,
					innerPad + innerPercent * innerW / 100,
					innerY + 24);
		} else if (!AppTHQPiup.scoreBoxHidden) {
			// Mode 0 shows altHintChars and passes true as the third argument; any other mode
			// shows timerText. The last argument is the inverse of dirty.
			AppTHQPiup.drawScoreBox(
					AppTHQPiup.panelPad,
					AppTHQPiup.mode == 0
							? AppTHQPiup.altHintChars
							: AppTHQPiup.timerText,
					AppTHQPiup.mode == 0,
					!AppTHQPiup.dirty);
		}
		// The message queued by prepareEvent shows on the play screen for two seconds of play.
		if (AppTHQPiup.eventsActive && AppTHQPiup.currentIndex == 15 && AppTHQPiup.currentTime - AppTHQPiup.eventStartTime < 2000)
			AppTHQPiup.drawCenteredText(0, AppTHQPiup.getQueuedString(), 3);
	}

	private static void paintBorder(final int color) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		screen.setColor(color);
		// Two boxes, one inset 2 px vertically and one inset 2 px horizontally, together cover the
		// whole screen except its four 2×2 corner squares, giving rounded corners.
		AppTHQPiup.fillBox(screen, 0, 2, screenWidth, screenHeight - 4);
		AppTHQPiup.fillBox(screen, 2, 0, screenWidth - 4, screenHeight);
	}

	private static void showSoftKey(final boolean flag, final int key) {
		// The bar is painted before the icon so the arrow lands on top. The icon is always drawn
		// filled and unpressed.
		AppTHQPiup.paintButtonBar(false, false, false);
		AppTHQPiup.paintSoftKeyIcon(key, false, true);
	}

	private static void paintSoftKeyIcon(
			final int direction,
			final boolean pressed,
			final boolean filled) {
		int index = 0;
		// direction: 1 = up, 2 = right, 4 = down, 8 = left
		switch (direction) {
		case 1:
			// Each direction has a filled and an outline frame. For example, direction 8 uses frame 0
			// when filled and frame 6 otherwise.
			index = filled ? 2 : 4;
			break;
		case 2:
			index = filled ? 1 : 7;
			break;
		case 4:
			index = filled ? 3 : 5;
			break;
		case 8:
			index = filled ? 0 : 6;
			break;
		default:
			// Any direction other than 1, 2, 4 or 8 draws nothing.
			return;
		}
		AppTHQPiup.drawOutfitFrame(
				AppTHQPiup.screenGraphics,
				index,
				screenWidth >> 1,
				screenHeight >> 1,
				pressed ? 1 : 0);
	}

	public static void refreshScreen() {
		AppTHQPiup.initLayout();
	}

	private static void paintButtonBar(
			final boolean wide,
			final boolean selected,
			final boolean flag) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		// The 6 px inset on both sides applies only to a selected bar that is not wide.
		final int inset = !wide && selected ? 6 : 0;
		final int innerWidth = screenWidth - (inset << 1);
		// Subtraction binds before the shift, so this is (screenHeight - barHeight) / 2 floored at
		// 0. Example: height 60 and selected give (60 - 41) >> 1 = 9.
		final int rowY = max(0, screenHeight - (selected ? 41 : 34) >> 1);
		final int step = selected ? 21 : 12;
		// barEnd leaves room for the end cap drawn after the loop. A wide selected bar loses
		// another 6 px.
		final int barEnd = innerWidth - step - (wide && selected ? 6 : 0);
		AppTHQPiup.saveClip(screen);
		AppTHQPiup.setClip(screen, inset, 0, barEnd, screenHeight);
		// Tiles repeat every step pixels inside the clip. The first tile uses frame 0 (the left
		// end) and the rest use frame 1. Sprite 55 or 57 is chosen by selected, plus 1 when wide.
		for (int x = 0; x < barEnd; x += step)
			AppTHQPiup.drawOutfitFrame(
					AppTHQPiup.screenGraphics,
					(selected ? 55 : 57) + (wide ? 1 : 0),
					x + inset,
					rowY,
					x < step ? 0 : 1);
		AppTHQPiup.restoreClip(screen);
		AppTHQPiup.drawOutfitFrame(
				AppTHQPiup.screenGraphics,
				(selected ? 55 : 57) + (wide ? 1 : 0),
				barEnd,
				rowY,
				2);
		final int limit = selected ? 41 : 34;
		// When the screen is shorter than the bar, the top-anchored bar above (rowY clamped to 0)
		// is kept for the upper half. The bar is drawn again aligned to the bottom edge and
		// clipped to the lower half. Example: height 30 and unselected give halfH 16, and the
		// second pass is drawn at y = -4 and shown only in rows 15 to 30.
		if (screenHeight < limit) {
			final int halfH = (screenHeight >> 1) + 1;
			AppTHQPiup.saveClip(screen);
			AppTHQPiup.setClip(
					screen,
					inset,
					screenHeight >> 1,
					barEnd,
					halfH);
			for (int x = 0; x < barEnd; x += step)
				AppTHQPiup.drawOutfitFrame(
						AppTHQPiup.screenGraphics,
						(selected ? 55 : 57) + (wide ? 1 : 0),
						x + inset,
						screenHeight - limit,
						x < step ? 0 : 1);
			AppTHQPiup.restoreClip(screen);
			AppTHQPiup.saveClip(screen);
			AppTHQPiup.setClip(
					screen,
					inset,
					screenHeight >> 1,
					innerWidth,
					halfH);
			AppTHQPiup.drawOutfitFrame(
					AppTHQPiup.screenGraphics,
					(selected ? 55 : 57) + (wide ? 1 : 0),
					barEnd,
					screenHeight - limit,
					2);
			AppTHQPiup.restoreClip(screen);
		}
	}

	private static boolean isSelectionChanged() {
		// Only compares; the cached selectedIndex is updated by drawFooter, not here.
		if (AppTHQPiup.getSetting() != AppTHQPiup.selectedIndex)
			return true;
		return false;
	}

	private static void paintTexts() {
		final String primary = getPrimaryName();
		final String secondary = getSecondaryName();
		// A null label is skipped. Each label's box is its text width plus the padding difference,
		// with the primary label left-aligned in the soft-key area.
		if (primary != null) {
			final int width = AppTHQPiup.textWidth(1, primary) + (LayoutConfig.slot85Width - LayoutConfig.slot89Width);
			AppTHQPiup.paintItem(false, packRect(LayoutConfig.softKeyAreaX, LayoutConfig.softKeyAreaY, width, LayoutConfig.softKeyAreaHeight), primary);
		}
		if (secondary != null) {
			final int width = AppTHQPiup.textWidth(1, secondary) + (LayoutConfig.slot85Width - LayoutConfig.slot89Width);
			// Right-aligns the secondary label: its box ends at softKeyAreaX + softKeyAreaWidth.
			AppTHQPiup.paintItem(false, packRect(LayoutConfig.softKeyAreaX + LayoutConfig.softKeyAreaWidth - width, LayoutConfig.softKeyAreaY, width, LayoutConfig.softKeyAreaHeight), secondary);
		}
	}

	private static boolean paintItem(
			final boolean flag,
			final long value,
			final String text) {
		// Screen 15 draws only frame 39. Its vertical position adds the value's high word to its
		// low 16 bits; no text or bar is drawn and no transform is pushed.
		if (AppTHQPiup.currentIndex == 15) {
			final Graphics screen = AppTHQPiup.screenGraphics;
			final int x = screenWidth - 4;
			final int high = AppTHQPiup.unpackHighWord(value);
			AppTHQPiup.drawOutfitFrame(
					screen,
					39,
					x,
					high + ((int) value & 0xffff),
					0);
		} else {
			AppTHQPiup.drawPackedSprite(value, 0, 0);
			// An unflagged item always uses style 2.
			final int style = flag ? AppTHQPiup.fontStyle(true, flag) : 2;
			AppTHQPiup.paintButtonBar(true, false, false);
			AppTHQPiup.drawCenteredText(style, text, 3);
			AppTHQPiup.popTransform();
		}
		// Always returns false on both paths.
		return false;
	}

	private static void fillGradient(
			final Graphics graphics,
			final int x,
			final int y,
			final int w,
			final int h,
			final int colorA,
			final int colorB) {
		// Paints 12-row bands. As offset grows, colorA's weight (h - offset) falls and colorB's
		// weight rises; at offset 0 colorB has weight 0. The last band starts above h.
		for (int offset = 0; offset < h; offset += 12) {
			final int blended = AppTHQPiup.blendWeighted(
					colorA,
					h - offset,
					colorB,
					offset);
			graphics.setColor(blended);
			AppTHQPiup.fillBox(graphics, x, y + offset, w, 12);
		}
	}

	private static void drawGradientBand(
			final int colorA,
			final int colorB,
			final int y,
			final int height) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		// Bar count is height/5 clamped to 1..10. Example: height 40 gives 8 steps, barH = 40/8 +
		// 1 = 6, and 9 bars at y + 40*i/9.
		final int steps = max(1, min(height / 5, 10));
		// The extra pixel makes neighbouring bars overlap, so integer division leaves no gaps.
		final int barH = height / steps + 1;
		for (int i = 0; i <= steps; ++i) {
			final int barY = y + height * i / (steps + 1);
			final int color = AppTHQPiup.blendWeighted(
					colorA,
					steps - i,
					colorB,
					i);
			screen.setColor(color);
			AppTHQPiup.fillBox(screen, 0, barY, screenWidth, barH);
			if (barH > 4)
				AppTHQPiup.drawHorizontalLine(
						screen,
						0,
						barY - 2,
						screenWidth - 1);
		}
	}

	private static void paintEntry(
			final long frameRect,
			final long backArrowRect,
			final long forwardArrowRect,
			final boolean hideArrows,
			final boolean textMode) {
		final MenuItem item;
		// hideArrows also makes the background depend on needsFullRedraw. Offsets are 0, and no key
		// input is read because horizontal is false.
		AppTHQPiup.paintItemRow(
				item = AppTHQPiup.getCurrentMenuItem(),
				frameRect,
				backArrowRect,
				forwardArrowRect,
				0,
				0,
				false,
				hideArrows,
				textMode,
				true);
	}

	private static void paintItemRow(
			final MenuItem item,
			final long frameRect,
			final long backArrowRect,
			final long forwardArrowRect,
			final int x,
			final int y,
			final boolean horizontal,
			final boolean hideArrows,
			final boolean textMode,
			final boolean draw) {
		if (draw) {
			// A zero rectangle skips the background. With hideArrows set, the background is shown only
			// while needsFullRedraw is true.
			if (frameRect != 0L && (!hideArrows || AppTHQPiup.needsFullRedraw())) {
				AppTHQPiup.drawPackedSprite(frameRect, 0, y);
				AppTHQPiup.drawFrameBorder(item != null);
				AppTHQPiup.popTransform();
			}
			// A null item stops here, before scroll arrows and key handling.
			if (item == null)
				return;
			// Text mode applies only when the item cannot scroll either way. The current text is
			// wrapped with hyphens into slot70's x and width, at frameRect's y and height.
			if (textMode && !MenuItem.canScrollForward() && !MenuItem.canScrollBack()) {
				final Graphics screen = AppTHQPiup.screenGraphics;
				final int boxX = LayoutConfig.slot70X;
				final int boxY = AppTHQPiup.unpackHighWord(frameRect) + y;
				final int boxWidth = LayoutConfig.slot70Width;
				AppTHQPiup.drawTextBox(
						screen,
						boxX,
						boxY,
						boxWidth,
						(int) frameRect & 0xffff,
						MenuItem.getCurrentText(),
						1,
						7,
						3,
						true);
			} else
				item.paint(AppTHQPiup.screenGraphics, 0, y);
			// Horizontal lists use right and left icons; vertical ones use down and up.
			if (!hideArrows && MenuItem.canScrollForward()) {
				AppTHQPiup.drawPackedSprite(forwardArrowRect, 0, y);
				if (horizontal)
					AppTHQPiup.paintSoftKeyIcon(
							2,
							false,
							false);
				else
					AppTHQPiup.paintSoftKeyIcon(
							4,
							false,
							false);
				AppTHQPiup.popTransform();
			}
			if (!hideArrows && MenuItem.canScrollBack()) {
				AppTHQPiup.drawPackedSprite(backArrowRect, 0, y);
				if (horizontal)
					AppTHQPiup.paintSoftKeyIcon(
							8,
							false,
							false);
				else
					AppTHQPiup.paintSoftKeyIcon(1, false, false);
				AppTHQPiup.popTransform();
			}
		}
		// Key handling runs even when draw is false. Back is tested first, and the return stops
		// the same call from also scrolling forward. Each scroll clears bits and marks the screen
		// dirty so it repaints.
		if (horizontal) {
			if (MenuItem.canScrollBack() && AppTHQPiup.isLeftKeyHeld(false)) {
				item.scrollBack();
				AppTHQPiup.clearBits();
				AppTHQPiup.markDirty(true);
				return;
			}
			if (MenuItem.canScrollForward() && AppTHQPiup.isRightKeyHeld(false)) {
				item.scrollForward();
				AppTHQPiup.clearBits();
				AppTHQPiup.markDirty(true);
			}
		}
	}

	private static void paintMainMenu() {
		AppTHQPiup.paintEntry(
				LayoutConfig.frameRect,
				LayoutConfig.mainMenuBackArrowRect,
				LayoutConfig.mainMenuForwardArrowRect,
				false,
				false);
	}

	private static String buildStatusText() {
		// Template 164 has two arguments. expertMode picks the string block, offset by
		// stringOffset. Example: not expert with stringOffset 2 gives strings 153 and 180.
		AppTHQPiup.setTextBuffer(getString(164));
		AppTHQPiup.replaceArgument(
				AppTHQPiup.textBuffer,
				0,
				"" + getString((expertMode ? 139 : 151) + stringOffset));
		AppTHQPiup.replaceArgument(
				AppTHQPiup.textBuffer,
				1,
				"" + getString((expertMode ? 166 : 178) + stringOffset));
		return AppTHQPiup.textBuffer.toString();
	}

	private static void setStatusText(final String text) {
		// The status text always goes to the third menu item.
		AppTHQPiup.menuItems[2].setText(text);
	}

	private static long getColumnValue(final int index) {
		// Columns 0 and 1 share the menu layout. Any column outside 0..3 yields an empty
		// rectangle.
		switch (index) {
		case 0:
		case 1:
			return LayoutConfig.menuListArea;
		case 2:
			return LayoutConfig.panelListArea;
		case 3:
			return LayoutConfig.popupListArea;
		}
		return 0L;
	}

	private static long getAltValue(final int index) {
		switch (index) {
		case 0:
		case 1:
			return LayoutConfig.menuItemRect;
		case 2:
			return LayoutConfig.panelItemRect;
		case 3:
			return LayoutConfig.popupItemRect;
		}
		return 0L;
	}

	private static int getRowHeight(final int index) {
		// The low 16 bits of the column's row rectangle give each row's extent. It depends only on
		// the column, not on the row.
		return (int) getAltValue(index) & 0xffff;
	}

	private static void paintPanel(final long value) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		AppTHQPiup.drawPackedSprite(value, 0, 0);
		AppTHQPiup.paintBorder(15191946);
		screen.setColor(16777215);
		AppTHQPiup.drawHorizontalLine(screen, 1, 0, screenWidth - 2);
		// The upper two 16-bit fields are offset by regionOffsetY and regionOffsetX, and the contents are
		// drawn 1 px inside the border on each side.
		final int panelY = ((int) (value >> 32) & 0xffff) - AppTHQPiup.regionOffsetY;
		int panelX;
		AppTHQPiup.drawSpriteAt(
				(panelX = ((int) (value >> 48) & 0xffff) - AppTHQPiup.regionOffsetX) + 1,
				panelY + 1,
				screenWidth - 2,
				screenHeight - 2);
		AppTHQPiup.paintBorder(16245638);
		// Shades the bottom 36 rows from one colour to the other. The mix factor (i<<8)/36 runs
		// from 0 up to 248 out of 256.
		for (int i = 0; i < 36; ++i) {
			final int shade = AppTHQPiup.blendColor(
					12818013,
					16245638,
					(i << 8) / 36);
			screen.setColor(shade);
			AppTHQPiup.drawHorizontalLine(
					screen,
					0,
					screenHeight - i,
					screenWidth);
		}
		AppTHQPiup.popTransform();
		AppTHQPiup.popTransform();
	}

	private static void drawFooter(final int column, int yOffset) {
		// Switching screens restarts the window at the first row.
		if (AppTHQPiup.lastScreen != AppTHQPiup.currentIndex) {
			AppTHQPiup.topIndex = 0;
			AppTHQPiup.lastScreen = AppTHQPiup.currentIndex;
		}
		final int sel;
		if ((sel = getSetting()) != AppTHQPiup.selectedIndex)
			AppTHQPiup.scrollDirty = true;
		AppTHQPiup.selectedIndex = sel;
		final int listHeight = (int) getColumnValue(column) & 0xffff;
		final int sizeD = getSetting();
		final int optionCount = getOptionCount();
		// When the selection moved above the window, the window starts at the selection.
		if (AppTHQPiup.scrollDirty && AppTHQPiup.topIndex > sizeD)
			AppTHQPiup.topIndex = sizeD;
		// fit as many rows as the column allows, keeping the selection visible
		int used = 0;
		AppTHQPiup.visibleCount = 0;
		// Each getOptionLabel call comes right before measuring a row, keeping the call order used
		// for every row. Example: listHeight 100, rows 20 high, 10 options, topIndex 0, selection 7
		// and scrollDirty: rows 0 to 7 are added, so used is 160.
		for (int row = AppTHQPiup.topIndex; row < optionCount; ++row) {
			AppTHQPiup.getOptionLabel(row);
			final int rowHeight = getRowHeight(column);
			if (used + rowHeight > listHeight
					&& (!AppTHQPiup.scrollDirty || row > sizeD))
				break;
			used += rowHeight;
			AppTHQPiup.visibleCount++;
		}
		// Drops rows from the top until the rows fit. In the example, rows 0 to 2 go, which leaves
		// topIndex 3, visibleCount 5 and used 100.
		while (used > listHeight) {
			AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex);
			used -= getRowHeight(column);
			AppTHQPiup.topIndex++;
			AppTHQPiup.visibleCount--;
		}
		int more = 1;
		// Then grows the window one row above and one row below per pass while a row still fits.
		// This fills space left at the ends of the list.
		while (used < listHeight && more != 0) {
			more = 0;
			if (AppTHQPiup.topIndex > 0) {
				AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex - 1);
				final int rowHeight = getRowHeight(column);
				if (used + rowHeight <= listHeight) {
					used += rowHeight;
					AppTHQPiup.topIndex--;
					AppTHQPiup.visibleCount++;
					more = 1;
				}
			}
			if (AppTHQPiup.topIndex + AppTHQPiup.visibleCount < optionCount) {
				AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex
						+ AppTHQPiup.visibleCount);
				final int rowHeight = getRowHeight(column);
				if (used + rowHeight <= listHeight) {
					used += rowHeight;
					AppTHQPiup.visibleCount++;
					more = 1;
				}
			}
		}
		// Menu lists (columns 0 and 1) centre the rows by shifting yOffset by half the unused space.
		// Panels instead start at half the remainder of the column extent modulo panelRowHeight,
		// and spare is overwritten with that remainder.
		int spare = listHeight - used;
		int startOffset;
		if (column <= 1) {
			yOffset += spare / 2;
			startOffset = 0;
		} else {
			startOffset = (spare = ((int) getColumnValue(column) & 0xffff) % LayoutConfig.panelRowHeight) / 2;
		}
		long bg;
		switch (column) {
		case 0:
		case 1:
			bg = LayoutConfig.menuListBackground;
			break;
		case 2:
			bg = LayoutConfig.panelListBackground;
			break;
		case 3:
			bg = LayoutConfig.popupListBackground;
			break;
		default:
			bg = 0L;
			break;
		}
		// The background pushed here is popped by the last line of this method.
		AppTHQPiup.drawPackedSprite(bg, 0, yOffset);
		if (column > 1) {
			long frame;
			switch (column) {
			case 2:
				frame = LayoutConfig.panelFrameRect;
				break;
			case 3:
				frame = LayoutConfig.popupFrameRect;
				break;
			default:
				frame = 0L;
				break;
			}
			AppTHQPiup.paintPanel(frame);
		}
		// An up arrow shows only when rows are hidden above, and a down arrow only when rows are
		// hidden below.
		if (AppTHQPiup.topIndex > 0) {
			long upBg;
			switch (column) {
			case 0:
			case 1:
				upBg = LayoutConfig.menuUpArrowRect;
				break;
			case 2:
				upBg = LayoutConfig.panelUpArrowRect;
				break;
			case 3:
				upBg = LayoutConfig.popupUpArrowRect;
				break;
			default:
				upBg = 0L;
				break;
			}
			AppTHQPiup.drawPackedSprite(upBg, 0, 0);
			AppTHQPiup.showSoftKey(false, 1);
			AppTHQPiup.popTransform();
		}
		if (AppTHQPiup.topIndex + AppTHQPiup.visibleCount < getOptionCount()) {
			long downBg;
			switch (column) {
			case 0:
			case 1:
				downBg = LayoutConfig.menuDownArrowRect;
				break;
			case 2:
				downBg = LayoutConfig.panelDownArrowRect;
				break;
			case 3:
				downBg = LayoutConfig.popupDownArrowRect;
				break;
			default:
				downBg = 0L;
				break;
			}
			long downValue = downBg;
			// For menus the down arrow's second field is pulled back by the unused space. This
			// keeps the arrow right after the last visible row instead of at the column end.
			if (column <= 1) {
				downValue = packRect(
						(int) (downValue >> 48) & 0xffff,
						((int) (downValue >> 32) & 0xffff) - spare,
						(int) (downValue >> 16) & 0xffff,
						(int) downValue & 0xffff);
			}
			AppTHQPiup.drawPackedSprite(downValue, 0, 0);
			AppTHQPiup.showSoftKey(false, 4);
			AppTHQPiup.popTransform();
		}
		final int last = AppTHQPiup.topIndex
				+ AppTHQPiup.visibleCount - 1;
		int rowY = startOffset;
		for (int row = AppTHQPiup.topIndex; row <= last; ++row) {
			final int rowIdx = row;
			final int rowMode = column;
			final boolean selected = rowIdx == AppTHQPiup
					.getSetting();
			String label;
			// A stack value of 31 replaces the row text with emptyLabel.
			if (getListItem(rowIdx) == 31)
				label = AppTHQPiup.emptyLabel;
			else
				label = AppTHQPiup.getOptionLabel(rowIdx);
			int rowFlags;
			// Screens 49 and 56 give 2 or 1 from their own checks. Elsewhere, a row with stack
			// value 21 becomes a spinner whose top nibble is 2 and whose low 12 bits hold
			// channelLevel[1].
			switch (AppTHQPiup.currentIndex) {
			case 49:
				rowFlags = AppTHQPiup.isWithinLimit(AppTHQPiup.mode, rowIdx) ? 2
						: 1;
				break;
			case 56: {
				rowFlags = AppTHQPiup.hasFlag(rowIdx) ? 2 : 1;
				break;
			}
			default: {
				rowFlags = getListItem(rowIdx) == 21 ? 0x20005000
						| AppTHQPiup.channelLevel[1] : 0;
				break;
			}
			}
			final int flagsOut = rowFlags;
			final long altValue = getAltValue(rowMode);
			// The label of string 35 is replaced by gameLinkName once that name is set.
			if (label.equals(getString(35)) && AppTHQPiup.gameLinkName != null)
				label = AppTHQPiup.gameLinkName;
			AppTHQPiup.drawPackedSprite(altValue, 0, rowY);
			// Menu rows draw a highlight bar (wide when selected); panel rows only change the text
			// colour when selected.
			if (rowMode <= 1) {
				long hintValue;
				switch (rowMode) {
				case 0:
				case 1:
					hintValue = LayoutConfig.menuHighlightRect;
					break;
				default:
					hintValue = 0L;
					break;
				}
				AppTHQPiup.drawPackedSprite(hintValue, 0, 0);
				AppTHQPiup.paintButtonBar(selected, true, false);
				AppTHQPiup.popTransform();
			} else if (selected)
				AppTHQPiup.fillRegion(13835292);
			long rowBg;
			switch (rowMode) {
			case 0:
			case 1:
				rowBg = LayoutConfig.menuLabelRect;
				break;
			case 2:
				rowBg = LayoutConfig.panelLabelRect;
				break;
			case 3:
				rowBg = LayoutConfig.popupLabelRect;
				break;
			default:
				rowBg = 0L;
				break;
			}
			AppTHQPiup.drawPackedSprite(rowBg, 0, 0);
			final int textKind;
			final int textW = AppTHQPiup.textWidth(
					textKind = selected ? 2 : 1,
					label);
			final int textX = screenWidth / 2
					- textW / 2;
			// Spinner rows fill template 222 with the label and a value string. Example:
			// channelLevel[1] = 3 gives 3*4/5 = 2, so string 227 is used; a value of 0 uses string
			// 224.
			if ((flagsOut & 0xf0000000) == 536870912) {
				final int code;
				final String message;
				if ((code = flagsOut & 0xfff) == 0)
					message = getString(224);
				else
					message = getString(code * 4 / 5 + 225);
				AppTHQPiup.textBuffer.setLength(0);
				AppTHQPiup.textBuffer.append(getString(222));
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						0,
						label);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						1,
						message);
				AppTHQPiup.drawString(
						textKind,
						AppTHQPiup.textBuffer.toString(),
						screenWidth >> 1,
						screenHeight >> 1,
						3);
			} else if ((flagsOut & 0xf0000000) == 268435456) {
				final int flagBit = flagsOut & 1;
				AppTHQPiup.textBuffer.setLength(0);
				AppTHQPiup.textBuffer.append(getString(222));
				final String s = flagBit == 0 ? getString(224)
						: getString(223);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						0,
						label);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						1,
						s);
				AppTHQPiup.drawString(
						textKind,
						AppTHQPiup.textBuffer.toString(),
						screenWidth >> 1,
						screenHeight >> 1,
						3);
			} else
			// A locked level or mode (row flag 1 on screens 49 and 56) shows its label in the
			// small font, centred like the others.
			if (flagsOut == 1)
				AppTHQPiup.drawString(3, label, screenWidth >> 1, screenHeight >> 1, 3);
			else
				AppTHQPiup.drawString(
						textKind,
						label,
						textX,
						screenHeight >> 1,
						6);
			AppTHQPiup.popTransform();
			AppTHQPiup.popTransform();
			// Spinner arrows appear only on the row stored as selectedIndex, and only when the
			// screen's action code has stack value 21. Left needs channelLevel[1] above 0, and
			// right needs it below 4.
			if (row == AppTHQPiup.selectedIndex) {
				if (getListItem(AppTHQPiup.actionCodes[AppTHQPiup.currentIndex]) == 21 && AppTHQPiup.channelLevel[1] > 0) {
					long lineValue;
					// Panel and popup columns share the same arrow rectangles. Menu columns get an
					// empty rectangle.
					switch (rowMode) {
					case 2:
						lineValue = LayoutConfig.spinnerLeftArrowRect;
						break;
					case 3:
						lineValue = LayoutConfig.spinnerLeftArrowRect;
						break;
					default:
						lineValue = 0L;
						break;
					}
					AppTHQPiup.drawPackedSprite(lineValue, 0, rowY);
					AppTHQPiup.showSoftKey(false, 8);
					AppTHQPiup.popTransform();
				}
				if (getListItem(AppTHQPiup.actionCodes[AppTHQPiup.currentIndex]) == 21 && AppTHQPiup.channelLevel[1] < 4) {
					long mValue;
					switch (rowMode) {
					case 2:
						mValue = LayoutConfig.spinnerRightArrowRect;
						break;
					case 3:
						mValue = LayoutConfig.spinnerRightArrowRect;
						break;
					default:
						mValue = 0L;
						break;
					}
					AppTHQPiup.drawPackedSprite(mValue, 0, rowY);
					AppTHQPiup.showSoftKey(false, 2);
					AppTHQPiup.popTransform();
				}
			}
			AppTHQPiup.getOptionLabel(row);
			// The next row starts one row extent further along.
			rowY += getRowHeight(rowMode);
		}
		AppTHQPiup.popTransform();
	}

    /*
     * Draws the MIDlet's menu, pause, loading and splash screens into the shared static graphics
     * context. Each screen routine first paints a background chosen by a style number through
     * drawScreen, then draws panels, the title and the soft keys in that order, so later layers
     * sit on top. Several screens repaint their static layers only while needsFullRedraw reports true,
     * and animate from clock time, getStateTime or the tick counters. Two startup helpers read
     * application properties keyed by locale to fill the game link and free content fields.
     */

    private static int frameNumber;
    private static int frameSkip;
    /**
     * Three flags initialised to off, on, off.
     */
    private static boolean[] settingFlags = {false, true, false};
    private static byte[][] resources;
    /**
     * Scratch row of ARGB pixels reused by the translucent overlay; rgbBufferSize is its length,
     * so it is only reallocated when a wider area is needed.
     */
    private static int[] rgbBuffer;
    private static int rgbBufferSize;
    private static int selection;
    private static int menuTick;
    private static int stateTick;
    private static boolean inputBlocked;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffset;
    private static int[][] layoutTable;
    private static Image backgroundImage;
    private static byte[] iconFrames = {0};
    private static int iconIndex;
    private static boolean[] keyStates;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static boolean freeContentEnabled;
    private static String freeContentUrl;

    /**
     * Paints the background for a style number and always returns without drawing for unknown
     * styles. Style 3 is a fading overlay that is drawn when forced or when a full repaint is
     * pending; the other styles always paint the whole screen.
     */
    private static void drawScreen(final int style, final boolean forced) {
        switch (style) {
            case 0:
            case 4: {
                // The border band is a thirty-second of the height and each fade a sixth. For
                // height 320 the band is 10 and the fade 53, so the light area spans y 10 to 310,
                // with gradients at y 10 and y 257.
                int band = screenHeight >> 5;
                int fade = screenHeight / 6;
                fillRegion(15189362);
                screenGraphics.setColor(16643025);
                fillBox(screenGraphics, 0, band, screenWidth, screenHeight - (band << 1));
                drawGradientBand(15189362, 16643025, band, fade);
                drawGradientBand(16643025, 15189362, screenHeight - (fade + band), fade);
                return;
            }
            case 1:
            case 2: {
                Graphics g = screenGraphics;
                fillGradient(g, 0, 0, screenWidth, screenHeight, 8243918, 16773054);
                g.setColor(16777213);
                fillCenteredOval(g, LayoutConfig.screenWidth >> 1, LayoutConfig.screenHeight >> 1, 108, 108);
                // the 540 pixel wide strips scroll slowly with the clock
                int offset = (frameClock.getTime() >> 6) % 540;
                drawSprite(g, 59, -offset, 77);
                if (540 - offset < LayoutConfig.screenWidth) {
                    drawSprite(g, 59, 540 - offset, 77);
                }
                if (1080 - offset < LayoutConfig.screenWidth) {
                    drawSprite(g, 59, 1080 - offset, 77);
                }
                // The bottom strip uses frame 1 and moves the opposite way, starting at offset
                // minus 540, so the two strips scroll against each other.
                drawOutfitFrame(g, 59, offset - 540, LayoutConfig.screenHeight - 77, 1);
                if (offset - 540 < LayoutConfig.screenWidth) {
                    drawOutfitFrame(g, 59, offset, LayoutConfig.screenHeight - 77, 1);
                }
                if (540 < LayoutConfig.screenWidth) {
                    drawOutfitFrame(g, 59, offset + 540, LayoutConfig.screenHeight - 77, 1);
                }
                // Sprite 52 sits 43 pixels right of centre on the bottom edge, then sprites 48 to
                // 51 go at the four corners.
                drawSprite(g, 52, screenWidth / 2 + 43, screenHeight);
                drawSprite(g, 48, 0, 0);
                drawOutfitFrame(g, 51, screenWidth, 0, 0);
                drawOutfitFrame(g, 49, 0, screenHeight, 0);
                drawSprite(g, 50, screenWidth, screenHeight);
                return;
            }
            case 3: {
                // The screen is cleared to black only once per full repaint; the flag is reset
                // here so the next frames draw just the overlay.
                if (forced || needsFullRedraw()) {
                    fillRegion(0);
                    setFullRepaint(false);
                }
                if (!forced && !needsFullRedraw()) {
                    break;
                }
                // An unforced call acts as if 301 time units had passed, so it jumps straight to
                // the full overlay.
                int time = forced ? getStateTime() : 301;
                int steps = 4 << 2;
                // The level climbs linearly from 0 to 16 over the first 300 units; at time 150 it
                // is 8, which with a divisor of 16 gives alpha 85.
                int level = time > 300 ? steps : time * steps / 300;
                if (level != 0) {
                    // translucent white overlay, alpha grows with time up to 170
                    int color = 0xffffff | level * 170 / max(steps, 0) << 24;
                    Graphics g = screenGraphics;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipRight = g.getClipWidth() + clipX;
                    int clipBottom = g.getClipHeight() + clipY;
                    int right = screenWidth + 0;
                    int bottom = screenHeight + 0;
                    int left = 0;
                    int top = 0;
                    // The screen rectangle is intersected with the current clip; when they do not
                    // overlap nothing is drawn and the method returns.
                    if (0 < clipRight && 0 < clipBottom && right > clipX && bottom > clipY) {
                        if (0 < clipX) {
                            left = clipX;
                        }
                        if (0 < clipY) {
                            top = clipY;
                        }
                        if (right > clipRight) {
                            right = clipRight;
                        }
                        if (bottom > clipBottom) {
                            bottom = clipBottom;
                        }
                        int areaWidth = right - left;
                        int areaHeight = bottom - top;
                        // The buffer grows to at least the larger canvas dimension, so later
                        // overlays of any width up to that size reuse it without allocating.
                        if (areaWidth > rgbBufferSize) {
                            rgbBuffer = new int[rgbBufferSize = max(areaWidth, max(Config.displayWidth, Config.displayHeight))];
                        }
                        for (int i = 0; i < areaWidth; i++) {
                            rgbBuffer[i] = color;
                        }
                        // scan length 0 repeats the single row for every line
                        g.drawRGB(rgbBuffer, 0, 0, left, top, areaWidth, areaHeight, true);
                        break;
                    }
                    return;
                }
                break;
            }
            case 5: {
                Graphics g = screenGraphics;
                fillGradient(g, 0, 0, screenWidth, screenHeight, 8243918, 16773054);
                g.setColor(16777213);
                fillCenteredOval(g, LayoutConfig.screenWidth >> 1, LayoutConfig.screenHeight >> 1, 108, 108);
                // Same scene as styles 1 and 2, but the clock is shifted by 5 instead of 6, so the
                // strips scroll twice as fast.
                int offset = (frameClock.getTime() >> 5) % 540;
                drawSprite(g, 59, -offset, 77);
                if (540 - offset < LayoutConfig.screenWidth) {
                    drawSprite(g, 59, 540 - offset, 77);
                }
                if (1080 - offset < LayoutConfig.screenWidth) {
                    drawSprite(g, 59, 1080 - offset, 77);
                }
                drawOutfitFrame(g, 59, offset - 540, LayoutConfig.screenHeight - 77, 1);
                if (offset - 540 < LayoutConfig.screenWidth) {
                    drawOutfitFrame(g, 59, offset, LayoutConfig.screenHeight - 77, 1);
                }
                if (540 < LayoutConfig.screenWidth) {
                    drawOutfitFrame(g, 59, offset + 540, LayoutConfig.screenHeight - 77, 1);
                }
                // A gradient panel runs from the left edge to four ninths of the panel width,
                // starting 8 pixels above panelY.
                fillGradient(screenGraphics, 0, LayoutConfig.panelY - 8, LayoutConfig.panelX + 4 * LayoutConfig.panelWidth / 9, LayoutConfig.screenHeight - LayoutConfig.panelY + 8, 9197912, 16117154);
                int y = LayoutConfig.panelY - 8;
                // Four status icons are placed right to left from that panel edge, stepping left
                // by 28, 30 and 36 pixels; each frame index comes from a decoded value or a level
                // or difficulty lookup.
                int x = LayoutConfig.panelX + 4 * LayoutConfig.panelWidth / 9 - 7;
                int scoreFrame = stepAnimSingleTable(0, spSlowRunFrames, (byte) 3, (byte) 39);
                drawOutfitFrame(screenGraphics, 42, x, y, scoreFrame);
                x -= 28;
                int bonusFrame = stepAnimTwoTables(1, sElev_anim, spFastRunFrameTicks, (byte) 80);
                drawOutfitFrame(screenGraphics, 43, x, y, bonusFrame);
                x -= 30;
                int levelFrame = blinkFrame();
                drawOutfitFrame(screenGraphics, 29, x, y, levelFrame);
                x -= 36;
                int difficultyFrame = getDifficultyFrame(-1);
                drawOutfitFrame(screenGraphics, 28, x, y, difficultyFrame);
                drawSprite(g, 52, screenWidth / 2 + 43, screenHeight);
                drawSprite(g, 48, 0, 0);
                drawOutfitFrame(g, 51, screenWidth, 0, 0);
                drawOutfitFrame(g, 49, 0, screenHeight, 0);
                drawSprite(g, 50, screenWidth, screenHeight);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing for a null or empty title. Style 3 draws a panel behind the text first, and the
     * text is clipped to the title rectangle, either as one line or wrapped, depending on the
     * layout's compact setting.
     */
    private static void drawTitle(final String text, final int style) {
        if (text != null && text.length() != 0) {
            if (style == 3) {
                paintPanel(LayoutConfig.titlePanelRect);
            }
            drawPackedSprite(LayoutConfig.titleRect, 0, 0);
            if (LayoutConfig.landscape) {
                drawCenteredText(0, text, 3);
            } else {
                drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
            }
            popTransform();
        }
    }

    /**
     * Fills a rounded light rectangle, then tiles sprite 53 in 36-pixel cells. Frames 0 and 2 are
     * the top and bottom edges, 1 and 3 the left and right edges, and 4, 7, 5 and 6 the corners.
     */
    private static void drawFrameBorder(final boolean animated) {
        Graphics g = screenGraphics;
        g.setColor(16710621);
        g.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 9, 9);
        int columns = screenWidth / 36;
        int rows = screenHeight / 36;
        // Starting at 1 and stopping before the last cell leaves the corner cells for the corner
        // frames drawn below.
        for (int i = 1; i < columns; i++) {
            drawOutfitFrame(g, 53, i * 36, 0, 0);
            drawOutfitFrame(g, 53, i * 36, screenHeight - 36, 2);
        }
        drawOutfitFrame(g, 53, 0, 0, 4);
        drawOutfitFrame(g, 53, screenWidth - 36, 0, 7);
        for (int i = 1; i < rows; i++) {
            drawOutfitFrame(g, 53, 0, i * 36, 1);
            drawOutfitFrame(g, 53, screenWidth - 36, i * 36, 3);
        }
        drawOutfitFrame(g, 53, 0, screenHeight - 36, 5);
        drawOutfitFrame(g, 53, screenWidth - 36, screenHeight - 36, 6);
        if (animated) {
            // Summing the three counters keeps the animation moving in whichever of them is
            // advancing.
            int tick = stateTick + animPhase + menuTick;
            int phase = tick % 3;
            // The two top sprites cycle through six frames, with the left one five frames behind
            // the right.
            drawOutfitFrame(g, 54, 37, 37, (tick + 5) % 6);
            drawOutfitFrame(g, 54, screenWidth - 37, 37, tick % 6);
            // On screens taller than 144 a third sprite appears three quarters of the way from y
            // 144 to the bottom, shown on two of every three ticks.
            if (screenHeight > 144 && (tick % 3 == 0 || phase == 2)) {
                drawOutfitFrame(g, 54, screenWidth - 37, 144 + (screenHeight - 144) * 3 / 4, 6);
            }
        }
    }

    private static void showMessageScreen(final String text, final int style) {
        drawScreen(style, false);
        drawFooter(2, 0);
        // The screen's text (refreshMenuText: 17 and 18 the progress, 19 string 197) in the framed box.
        paintEntry(LayoutConfig.infoFrameRect, LayoutConfig.infoBackArrowRect, LayoutConfig.infoForwardArrowRect, false, true);
        drawTitle(text, style);
        paintTexts();
    }

    private static void showTitledMessage(final String text, final int style, final boolean framed) {
        drawScreen(style, false);
        if (framed) {
            paintEntry(LayoutConfig.infoFrameRect, LayoutConfig.infoBackArrowRect, LayoutConfig.infoForwardArrowRect, false, true);
        } else {
            paintMainMenu();
        }
        drawTitle(text, style);
        paintTexts();
    }

    /**
     * The style argument is not read; the background and title always use style 2. The footer is
     * raised by the whole soft key bar height in landscape and by half of it otherwise.
     */
    private static void showMenu(final String text, final int style, final boolean shifted) {
        drawScreen(2, false);
        if (shifted) {
            drawFooter(1, -(LayoutConfig.screenWidth > LayoutConfig.screenHeight ? LayoutConfig.softKeyBarHeight : LayoutConfig.softKeyBarHeight >> 1));
        } else {
            drawFooter(3, LayoutConfig.contentTop - LayoutConfig.slot64Y);
        }
        drawTitle(text, 2);
        paintTexts();
        // The list height is the content area's bottom minus listRect's y and height.
        int listHeight = LayoutConfig.contentTop + LayoutConfig.contentHeight - LayoutConfig.slot2Y - LayoutConfig.slot2Height;
        paintItemRow(menuItems[2], LayoutConfig.listRect, LayoutConfig.listBackArrowRect, LayoutConfig.listForwardArrowRect, 0, listHeight, true, false, false, true);
    }

    /**
     * The dimmed background, title and soft keys are redrawn only when a full repaint is pending,
     * while the boxed panel and the icon are redrawn on every call.
     */
    private static void showPrompt(final String text, final int style) {
        if (needsFullRedraw()) {
            drawScreen(3, false);
            drawTitle(text, 3);
            paintTexts();
        }
        paintEntry(LayoutConfig.pauseFrameRect, LayoutConfig.pauseBackArrowRect, LayoutConfig.pauseForwardArrowRect, true, false);
        // The icon sits 110 pixels left of slot130's left edge, centred vertically in pauseFrameRect, with
        // its frame chosen through iconFrames at iconIndex.
        drawOutfitFrame(screenGraphics, 37, LayoutConfig.slot130X - 110, LayoutConfig.slot129Y + (LayoutConfig.slot129Height >> 1), iconFrames[iconIndex]);
    }

    /**
     * Grows a box from its centre over 300 units of state time, then keeps it at full size. For a
     * box 200 wide at time 150, the drawn width is 100 and its left edge moves in by 50.
     */
    private static void drawIconFrame(final long rect, final boolean unused, final int color) {
        drawScreen(3, true);
        int time = getStateTime();
        long box;
        if (time > 300) {
            box = rect;
        } else {
            // packed rect: x in the top 16 bits, height in the lowest 16 bits
            int x = (int) (rect >> 48) & 0xffff;
            int y = unpackHighWord(rect);
            int boxWidth = rectWidth(rect);
            int boxHeight = (int) rect & 0xffff;
            int scaledWidth = boxWidth * time / 300;
            int scaledHeight = boxHeight * time / 300;
            box = packRect(x + (boxWidth - scaledWidth) / 2, y + (boxHeight - scaledHeight) / 2, scaledWidth, scaledHeight);
        }
        // Clipping to the box confines the fill and the four outline lines to it.
        drawPackedSprite(box, 0, 0);
        fillRegion(color);
        screenGraphics.setColor(15191946);
        drawHorizontalLine(screenGraphics, 0, 0, screenWidth);
        drawHorizontalLine(screenGraphics, 0, screenHeight, screenWidth);
        drawVLine(screenGraphics, 0, 0, screenHeight);
        drawVLine(screenGraphics, screenWidth, 0, screenHeight);
        popTransform();
    }

    /**
     * Draws a 13-segment progress bar from loadProgress. Each segment is a twelfth of the screen
     * width apart and a fourteenth wide, and the leftover width is split evenly on both sides.
     */
    private static void drawProgressBar(final String title, final String text, final int style) {
        drawScreen(style, false);
        if (title != null) {
            drawTitle(title, 2);
        }
        int done = loadProgress[1];
        int total = loadProgress[0];
        // With no total known, the bar shows as complete instead of dividing by zero.
        if (total == 0) {
            done = 1;
            total = 1;
        }
        if (text != null) {
            drawPackedSprite(LayoutConfig.loadingTextRect, 0, 0);
            drawCenteredText(1, text, 3);
            popTransform();
        }
        drawPackedSprite(LayoutConfig.progressRect, 0, 0);
        int segmentWidth = screenWidth / 14;
        int step = screenWidth / 13;
        int barHeight = screenHeight - 3;
        int left = screenWidth - step * 13 >> 1;
        int filled;
        // A result of 12 would light all 13 segments, so it is held at 11 until done reaches
        // total. For done 12 of 13, 156 / 13 is 12, which drops to 11.
        if ((filled = done * 13 / total) == 12 && done < total) {
            filled--;
        }
        // The blink flips every 200 units of state time.
        boolean blink = (getStateTime() / 200 & 1) == 1;
        for (int i = 0; i < 13; i++) {
            // Segments before the current one are lit, the current one alternates between two
            // colours with the blink, and the rest are dark; a 3-pixel strip at the bottom of each
            // gets its own shade by the same rule.
            screenGraphics.setColor(i <= filled ? (filled == i ? (blink ? 15543854 : 16750487) : 15543854) : 4526353);
            fillBox(screenGraphics, left + i * step, 0, segmentWidth, barHeight);
            int shade;
            if (i <= filled) {
                if (filled != i) {
                    shade = 10443520;
                } else if (!blink) {
                    shade = 15543854;
                } else {
                    shade = 10443520;
                }
            } else {
                shade = 10443520;
            }
            screenGraphics.setColor(shade);
            fillBox(screenGraphics, left + i * step, barHeight, segmentWidth, 3);
        }
        popTransform();
    }

    private static void showMessageById(final int textId, final int style) {
        showTitledMessage(getString(textId), style, true);
    }

    /**
     * Acts only when the GameLinkEnabled property is exactly TRUE, otherwise the link fields are
     * left untouched. The URL and name come from locale-suffixed keys, so locale must already be
     * set.
     */
    private static void readGameLinkProperties() {
        String enabled;
        if ((enabled = readAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String language = currentLabel;
            gameLinkUrl = readAppProperty(new StringBuffer().append("GameUrl-").append(language).toString());
            gameLinkName = readAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString());
        }
    }

    /**
     * The URL and menu item are read whether or not the link is enabled. textBuffer is cleared
     * first because it is shared and may still hold earlier text.
     */
    private static void readFreeContentProperties() {
        if ("TRUE".equals(readAppProperty("FreeContentLink-Enabled"))) {
            freeContentEnabled = true;
        }
        textBuffer.setLength(0);
        textBuffer.append("FreeContentLink-MenuItem-");
        textBuffer.append(currentLabel);
        freeContentUrl = readAppProperty(new StringBuffer().append("FreeContentLink-Url-").append(currentLabel).toString());
        emptyLabel = readAppProperty(textBuffer.toString());
    }

    private static void showWaitScreen() {
        drawProgressBar(null, getString(76), 4);
    }

    /**
     * Paints the splash image centred, only while
     * a full repaint is pending. It returns true once at least 2000 units have elapsed, so the
     * caller can move on.
     */
    private static boolean drawSplash(final int unused, final int elapsed, final boolean whiteBackground) {
        if (needsFullRedraw()) {
            drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
            if (whiteBackground) {
                fillRegion(16777215);
            } else {
                drawScreen(4, false);
            }
            screenGraphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            paintTexts();
            popTransform();
        }
        if (elapsed >= 2000) {
            return true;
        }
        return false;
    }

    /*
     * Runs level loading as a queue of steps held in a bit mask, one step per call, with the lowest
     * set bit first. The steps cover saving and loading a record, reading a level file, preparing
     * assets, building the level, releasing it and applying a screen transition. The build step
     * rewrites tileMap in place, spawns objects and physics bodies from marker tiles, resets the
     * per-level counters and precomputes solid spans per sub-column for collision. All state is in
     * static fields shared across the class. Step 32 reads tileMap, mapWidth, mapHeight and
     * levelIndex, so these must hold the level before it runs. When both are pending, the lower bit 8
     * always runs first. loadResourceGroups passes a flag set to the resource loader and moves pendingAction to
     * 61 once the loader reports completion.
     */

    private static boolean loading;
    private static int stateCounter;
    private static int transitionParam;
    private static int keyState;
    /**
     * Declared volatile so that a write made by one thread is seen by another thread that reads
     * it, as the language guarantees.
     */
    private static volatile int asyncKeyState;
    private static int viewMode;
    private static boolean active;
    private static int mapWidthFine;
    private static int mapHeightFine;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotState;
    private static int slotCount;
    private static int slotHead;
    private static int slotCursor;
    private static int slotTail;
    /**
     * Holds one int per level index, packing a 5-bit object type for each spawn tile 86..89 at bit
     * offsets 0, 5, 10 and 15.
     */
    private static int[] levelSpawnTypes;
    private static boolean levelReady;
    private static Image cachedImage;
    private static int markerDefault;
    private static int markerX;
    private static int markerY;
    private static int markerValue;
    private static boolean finished;
    private static int finishTimer;
    private static int[] effectValues;
    private static byte[] effectTypes;
    private static int finishStep;
    private static int finishScore;
    private static int timerTicks;
    private static int bonusStartTick;
    private static int startTileX;
    private static int startTileY;
    private static boolean reducedMode;
    private static boolean reducedModeOption;
    private static int segmentLength;
    private static int structureHealth;
    private static boolean alternateStages;
    private static boolean levelComplete;
    private static int startX;
    private static int startY;
    private static int timeRemaining;
    private static int attempts;
    private static int bonusScore;
    private static boolean alternateStage;
    private static boolean levelStarting;
    private static boolean levelPaused;
    private static boolean launchStarted;
    private static boolean launchFinished;

    // Runs the lowest pending load step; returns true once no steps remain.
    private boolean loadGameDataStep() {
        // Scans bits 0..31, and the break after the switch leaves the loop, so each call runs
        // exactly one step. Example: a mask of 8 | 32 runs step 8 now and leaves 32 for the next
        // call. A set bit with no case, such as 4, is still cleared and counted. With no bits set
        // the loop runs out and the method reports done.
        int bit = 0;
        while (bit < 32) {
            int mask = 1 << bit;
            boolean pending = (pendingLoadSteps & mask) != 0;
            if (pending) {
                // The bit is cleared before the step runs, so a step that throws is not run again
                // by a later call.
                pendingLoadSteps &= ~mask;
                loadProgress[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            switch (mask) {
                case 1:
                    saveRecord("gd");
                    break;
                case 2:
                    loadRecord("gd");
                    break;
                case 8:
                    {
                        // Alternate stages are used only in game mode 0 with the alternateStages
                        // option on.
                        // That option is bonusLevel, which commands 7 and 6 set and clear.
                        alternateStage = mode == 0 && bonusLevel;
                        // The play rules of the physics, view and HUD (fastMode) are those of the
                        // stage built here, and the level cards name the level loaded here.
                        fastMode = alternateStage;
                        // Only bodies 0, 1 and 4 exist in an alternate stage, so the player's body 0
                        // reaches its goal.
                        goalByPlayer = alternateStage;
                        textOffset = currentLevel;
                        // Each level has two stages and each file holds six. Example: level 4 with
                        // the alternate stage gives stage 9, file "/levels1", entry 9 - 6 = 3.
                        int stageNumber = (currentLevel << 1) + (alternateStage ? 1 : 0);
                        int fileIndex = stageNumber / 6;
                        readChunk(new StringBuffer().append("/levels").append(fileIndex).toString(), stageNumber - fileIndex * 6, false);
                        break;
                    }
                case 16:
                    prepareAssets();
                    break;
                case 32:
                    // Tiles 32..43 whose connecting neighbour does not match become end pieces (91..102)
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            byte tile;
                            if ((tile = tileMap[row * mapWidth + col]) >= 32 && tile <= 43) {
                                byte left = col > 0 ? tileMap[row * mapWidth + col - 1] : -1;
                                byte right = col < mapWidth - 1 ? tileMap[row * mapWidth + col + 1] : -1;
                                byte up = row > 0 ? tileMap[(row - 1) * mapWidth + col] : -1;
                                byte down = row < mapHeight - 1 ? tileMap[(row + 1) * mapWidth + col] : -1;
                                byte upRight = row > 0 && col < mapWidth - 1 ? tileMap[(row - 1) * mapWidth + col + 1] : -1;
                                byte upLeft = row > 0 && col > 0 ? tileMap[(row - 1) * mapWidth + col - 1] : -1;
                                byte downRight = row < mapHeight - 1 && col < mapWidth - 1 ? tileMap[(row + 1) * mapWidth + col + 1] : -1;
                                byte downLeft = row < mapHeight - 1 && col > 0 ? tileMap[(row + 1) * mapWidth + col - 1] : -1;
                                byte neighbour = 0;
                                // Maps tiles 32..43 to offsets 1..12. Offsets without a case (5,
                                // 7, 10, 11) leave neighbour at 0, which never equals such a tile,
                                // so those tiles always become end pieces. Neighbours outside the
                                // map read as -1 and also convert. Because the scan rewrites the
                                // map in place, a neighbour already turned into 91..102 counts as
                                // connected.
                                switch (tile - 32 + 1) {
                                    case 1:
                                        neighbour = down;
                                        break;
                                    case 2:
                                        neighbour = left;
                                        break;
                                    case 3:
                                        neighbour = downLeft;
                                        break;
                                    case 4:
                                        neighbour = up;
                                        break;
                                    case 6:
                                        neighbour = upLeft;
                                        break;
                                    case 8:
                                        neighbour = right;
                                        break;
                                    case 9:
                                        neighbour = downRight;
                                        break;
                                    case 12:
                                        neighbour = upRight;
                                        break;
                                    default:
                                        break;
                                }
                                if (neighbour != tile && (neighbour < 91 || neighbour > 102)) {
                                    // Example: tile 35 (offset 4) whose upper neighbour differs
                                    // becomes 91 + 3 = 94.
                                    tileMap[row * mapWidth + col] = (byte) (91 + (tileMap[row * mapWidth + col] - 32));
                                }
                            }
                        }
                    }
                    markerX = -1;
                    markerY = -1;
                    markerValue = markerDefault;
                    levelComplete = false;
                    timeRemaining = 1600;
                    // Mode 1 ignores the reduced-mode option. Reduced mode gives 2 attempts
                    // instead of 3.
                    if (mode == 1) {
                        reducedMode = false;
                    } else {
                        reducedMode = reducedModeOption;
                    }
                    attempts = reducedMode ? 2 : 3;
                    bonusScore = 0;
                    levelStarting = true;
                    // These arrays are allocated once and reused across levels; each build only
                    // resets their contents.
                    if (gateColumns == null) {
                        gateColumns = new int[4];
                        gateTypes = new int[4];
                    }
                    for (int i = 0; i < 4; i++) {
                        gateColumns[i] = -1;
                    }
                    gateIndex = -1;
                    if (objectTable == null) {
                        objectTable = new int[1020][8];
                    }
                    for (int i = 0; i < 1020; i++) {
                        for (int j = 0; j < 8; j++) {
                            objectTable[i][j] = 0;
                        }
                    }
                    // Each tile splits into 6 collision sub-columns, and the fine sizes multiply
                    // the tile count by 36 * 6.
                    columnCount = mapWidth * 6;
                    mapWidthFine = mapWidth * 36 * 6;
                    mapHeightFine = mapHeight * 36 * 6;
                    animPhase = 0;
                    worldHeight = scaleToUnits(mapHeight * 36);
                    worldWidth = scaleToUnits(mapWidth * 36);
                    for (int i = 0; i < 90; i++) {
                        entityTypes[i] = -1;
                    }
                    if (slotX == null) {
                        slotX = new int[90];
                        slotY = new int[90];
                        slotState = new int[90];
                    }
                    drawOrderCount = 0;
                    firstFreeEntity = 0;
                    particleCount = 0;
                    comboCount = 0;
                    activeSprites = 0;
                    if (bonusTypes == null) {
                        bonusTypes = new byte[5];
                    }
                    resetPlayer();
                    for (int i = 0; i < 15; i++) {
                        bodyMass[i] = 0;
                    }
                    for (int i = 0; i < 9; i++) {
                        linkLength[i] = 0;
                    }
                    // Place the level's objects from their marker tiles
                    for (int col = 0; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            byte tile;
                            // The scan runs column by column, so gates and bonuses are numbered
                            // from left to right. Positions use 49152 per tile, and adding 24576,
                            // half a tile, puts the point at the tile centre.
                            if ((tile = tileMap[row * mapWidth + col]) >= 30) {
                                int x = col * 49152 + 24576;
                                int y = row * 49152 + 24576;
                                // Cases ending in continue keep or clear their tile themselves.
                                // Cases that break fall through to the shared spawn of object type
                                // 2 below.
                                switch (tile) {
                                    case 30:
                                        {
                                            // The rig is anchored at the tile's horizontal centre,
                                            // 196608 (four tiles) above the tile's top edge.
                                            int bodyX = col * 49152 + 24576;
                                            int bodyY = row * 49152 - 196608;
                                            structureHealth = 1000;
                                            // The game tick reads the rig's health as remainingBonus.
                                            remainingBonus = structureHealth;
                                            if (!alternateStage) {
                                                segmentLength = 122880;
                                                // The main stage builds bodies 0..9 linked by joints
                                                // 0..8. The alternate stage builds only bodies 0, 1
                                                // and 4 with joints 0 and 1.
                                                addBody(0, 2375680, 24576, bodyX, bodyY + 49152, 49152);
                                                addBody(1, 491520, 28672, bodyX, bodyY, -634880);
                                                addBody(2, 2457600, 16384, bodyX, bodyY + 98304, 57344);
                                                addBody(3, 2457600, 16384, bodyX + 24576, bodyY + 98304, 57344);
                                                addBody(4, 163840, 8192, bodyX, bodyY + 81920, 49152);
                                                addBody(5, 163840, 8192, bodyX, bodyY + 81920, 49152);
                                                addBody(6, 163840, 8192, bodyX, bodyY + 81920, 49152);
                                                addBody(7, 163840, 8192, bodyX, bodyY + 98304, 49152);
                                                addBody(8, 163840, 8192, bodyX, bodyY + 98304, 49152);
                                                addBody(9, 163840, 8192, bodyX, bodyY + 49152, 49152);
                                                addJoint(0, 24576, 12288, 0, 9, 2048, -8192, 0, 0);
                                                addJoint(1, 73728, 12288, 9, 1, 0, 0, 0, -12288);
                                                // 122880 / 6 gives 20480, and joints 2..5 are made
                                                // 2048 longer than that.
                                                int jointLength = segmentLength / 6;
                                                addJoint(6, jointLength, 8192, 4, 5, 0, 0, 0, 0);
                                                addJoint(7, jointLength, 8192, 5, 6, 0, 0, 0, 0);
                                                addJoint(8, jointLength, 8192, 6, 0, 0, 0, -2048, 16384);
                                                addJoint(2, jointLength + 2048, 8192, 2, 7, 0, 0, 0, 0);
                                                addJoint(4, jointLength + 2048, 8192, 3, 8, 0, 0, 0, 0);
                                                addJoint(3, jointLength + 2048, 8192, 7, 4, 0, 0, 0, 0);
                                                addJoint(5, jointLength + 2048, 8192, 8, 4, 0, 0, 0, 0);
                                            } else {
                                                segmentLength = 122880;
                                                addBody(0, 12288000, 32768, bodyX, bodyY + 196608, 49152);
                                                addBody(1, 389120, 28672, bodyX, bodyY, -819200);
                                                addBody(4, 163840, 8192, bodyX, bodyY + 147456, 49152);
                                                addJoint(0, 24576, 12288, 0, 4, 2048, -8192, 0, 0);
                                                addJoint(1, 73728, 12288, 4, 1, 0, 0, 0, -12288);
                                            }
                                            launchStarted = false;
                                            launchFinished = false;
                                            // On the main stage this spawns type 0 on later levels
                                            // and type 1 on level 0, one tile to the left at the
                                            // tile's lower edge. The alternate stage spawns
                                            // nothing here.
                                            if (!alternateStage) {
                                                if (currentLevel != 0) {
                                                    spawnObject((byte) 0, x - 49152, y + 24576, 0, 0, 0, 0, 0);
                                                    continue;
                                                }
                                                spawnObject((byte) 1, x - 49152, y + 24576, 0, 0, 0, 0, 0);
                                            }
                                            continue;
                                        }
                                    case 31:
                                        {
                                            // The start tile records the spawn point and its tile.
                                            // On the main stage it spawns the opposite of case
                                            // 30's pairing of types 0 and 1. On the alternate
                                            // stage only levels after 0 spawn type 0.
                                            goalX = x;
                                            goalY = y;
                                            launchStarted = false;
                                            launchFinished = false;
                                            if (!alternateStage) {
                                                if (currentLevel != 0) {
                                                    spawnObject((byte) 1, x, y + 24576, 0, 0, 0, 0, 0);
                                                } else if (currentLevel == 0) {
                                                    spawnObject((byte) 0, x, y + 24576, 0, 0, 0, 0, 0);
                                                }
                                            } else if (currentLevel != 0) {
                                                spawnObject((byte) 0, x, y + 24576, 0, 0, 0, 0, 0);
                                            }
                                            startTileX = col;
                                            startTileY = row;
                                            continue;
                                        }
                                    case 65:
                                        // Only mode 1 turns this marker into object type 4 and
                                        // clears it; in other modes the tile stays in the map.
                                        if (mode == 1) {
                                            spawnObject((byte) 4, x, y + 24576, 0, 0, 0, 0, 0);
                                            tileMap[row * mapWidth + col] = 0;
                                        }
                                        continue;
                                    case 66:
                                        break;
                                    case 67:
                                    case 68:
                                    case 69:
                                        {
                                            // Tiles 67..69 give bonus types 0..2. At most five
                                            // bonuses receive bodies 10..14; later bonus tiles are
                                            // cleared but get no bonus.
                                            byte bonusType = (byte) (tile - 67);
                                            if (activeSprites < 5) {
                                                addBody(10 + activeSprites, 4915200, 20480, x, y, 49152);
                                                bonusTypes[activeSprites] = bonusType;
                                                activeSprites++;
                                            }
                                            tileMap[row * mapWidth + col] = 0;
                                            continue;
                                        }
                                    case 70:
                                    case 71:
                                    case 72:
                                    case 73:
                                    case 74:
                                    case 75:
                                    case 76:
                                    case 77:
                                    case 78:
                                    case 79:
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 84:
                                    case 85:
                                        // Gates exist only in mode 0 outside reduced mode. Each
                                        // one records its column and tile code, and the tile stays
                                        // in the map.
                                        if (mode == 0 && !reducedMode) {
                                            spawnObject((byte) 3, x, y, 0, 0, 0, 0, 0);
                                            gateIndex++;
                                            gateColumns[gateIndex] = col;
                                            gateTypes[gateIndex] = tile;
                                        }
                                        continue;
                                    case 86:
                                    case 87:
                                    case 88:
                                    case 89:
                                        {
                                            int spawnY = y;
                                            int spawnX = x;
                                            // Example: tile 88 takes slot 2, bits 10..14 of the
                                            // level's layout. A packed value of 9 there becomes
                                            // type 4 with y reduced by 196608.
                                            int slot = tile - 86;
                                            int layout = levelSpawnTypes[levelIndex];
                                            int baseX = scaleDown(spawnX);
                                            byte type;
                                            // The alternate stage ignores the layout and always
                                            // spawns type 8 (object 25), using the x in pixels
                                            // of spawnX as its baseX.
                                            if (alternateStage) {
                                                type = 8;
                                            } else {
                                                // Each level packs a 5-bit object type per spawn slot
                                                switch (type = (byte) (layout >> slot * 5 & 0x1f)) {
                                                    // Type 0 shifts y by -24576 and types 1, 6 and 7 by
                                                    // +24576, with types 0 and 1 also zeroing the
                                                    // baseX. Types 4 and 5 shift y by +196608.
                                                    case 0:
                                                        spawnY -= 24576;
                                                        baseX = 0;
                                                        break;
                                                    case 1:
                                                        baseX = 0;
                                                        // falls through
                                                    case 6:
                                                    case 7:
                                                        spawnY += 24576;
                                                        break;
                                                    case 4:
                                                    case 5:
                                                        spawnY += 196608;
                                                        break;
                                                    case 9:
                                                    case 10:
                                                        spawnY -= 196608;
                                                        type = (byte) (type - 9 + 4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Type 0 adds a second object 24576 to the left and
                                                // moves the main one right by 18. Type 1 adds one
                                                // object 32768 to each side, giving three in a row.
                                                // Every type is spawned as object type + 17.
                                                if (type == 0) {
                                                    spawnObject((byte) (type + 17), spawnX - 24576, spawnY, baseX, 0, 0, 0, 0);
                                                    spawnX += 18;
                                                } else if (type == 1) {
                                                    spawnObject((byte) (type + 17), spawnX - 32768, spawnY, baseX, 0, 0, 0, 0);
                                                    spawnObject((byte) (type + 17), spawnX + 32768, spawnY, baseX, 0, 0, 0, 0);
                                                }
                                            }
                                            spawnObject((byte) (type + 17), spawnX, spawnY, baseX, 0, 0, 0, 0);
                                            continue;
                                        }
                                    case 90:
                                        // Tile 90 is only cleared in reduced mode; otherwise it
                                        // reaches the shared spawn below.
                                        if (reducedMode) {
                                            tileMap[row * mapWidth + col] = 0;
                                            continue;
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                // This shared spawn serves tiles 66 and 90, placing object type 2
                                // at the tile's lower edge. It is skipped in reduced mode on the
                                // main stage, and the tile is cleared either way.
                                if (!reducedMode || alternateStage) {
                                    spawnObject((byte) 2, x, y + 24576, 0, 0, 0, 0, 0);
                                }
                                tileMap[row * mapWidth + col] = 0;
                            }
                        }
                    }
                    // gateIndex counted the gates during placement and is reset to -1 before play.
                    gateIndex = -1;
                    // Bonus i uses track entry i + 4, so the track arrays need at least 4 +
                    // bonusCount entries, up to 9.
                    for (int i = 0; i < activeSprites; i++) {
                        spState[i + 4] = 1;
                        spAnimIdx[i + 4] = 0;
                        spAnimStartTime[i + 4] = animPhase;
                    }
                    bonusTimers = null;
                    bonusTimers = new int[activeSprites];
                    for (int i = 0; i < bonusTimers.length; i++) {
                        bonusTimers[i] = -15;
                    }
                    bonusCollected = null;
                    bonusCollected = new boolean[activeSprites];
                    for (int i = 0; i < bonusCollected.length; i++) {
                        bonusCollected[i] = false;
                    }
                    bonusActive = null;
                    bonusActive = new boolean[activeSprites];
                    for (int i = 0; i < bonusActive.length; i++) {
                        bonusActive[i] = false;
                    }
                    bonusVisible = null;
                    bonusVisible = new boolean[activeSprites];
                    for (int i = 0; i < bonusVisible.length; i++) {
                        bonusVisible[i] = false;
                    }
                    bonusStartTick = animPhase;
                    finished = false;
                    finishTimer = 0;
                    finishStep = 0;
                    finishScore = 0;
                    if (effectValues == null) {
                        effectValues = new int[5];
                        effectTypes = new byte[5];
                    }
                    resetEffects();
                    levelPaused = false;
                    resetHud();
                    resetCollision();
                    // Build the solid spans of each sub-column (6 per tile) from the tile shapes
                    for (int column = 0; column < columnCount; column++) {
                        int spanStart = -1;
                        int spanIndex = 0;
                        int tileColumn = column / 6;
                        for (int row = 0; row < mapHeight; row++) {
                            int tile;
                            // Tiles 57..60 collide as shapes 25, 18, 11, 4 and tiles 61..64 as
                            // shapes 24, 17, 10, 3.
                            if ((tile = tileMap[row * mapWidth + tileColumn]) >= 57 && tile <= 60) {
                                tile = 25 - (tile - 57) * 7;
                            }
                            if (tile >= 61 && tile <= 64) {
                                tile = 24 - (tile - 61) * 7;
                            }
                            // Solid shapes are 1..29. Heights are counted in sixths of a tile, so
                            // row r covers r * 6 to (r + 1) * 6.
                            if (tile > 0 && tile < 30) {
                                if (spanStart == -1) {
                                    int bottom = (row + 1) * 6;
                                    int subColumn = column % 6;
                                    // Shape 1 opens a span at the tile top. Other shapes open it
                                    // at their profile height for this sub-column. A height of 0
                                    // makes start equal bottom, so nothing opens.
                                    if ((spanStart = tile <= 1 ? bottom - 6 : bottom - slopeProfiles[(tile - 2) * 6 + subColumn]) == bottom) {
                                        spanStart = -1;
                                    }
                                } else if (tile > 1) {
                                    int bottom = (row + 1) * 6;
                                    int subColumn = column % 6;
                                    int spanEnd;
                                    // Inside a span, shapes 9..15 may close it using profile rows
                                    // 21..27, and shapes 16..29 using rows 0..13, both read
                                    // mirrored at 5 - subColumn. Shapes 1..8 never close a span,
                                    // they extend it.
                                    if ((spanEnd = tile > 8 && tile <= 15 ? bottom - (6 - slopeProfiles[(tile + 14 - 2) * 6 + (5 - subColumn)])
                                            : tile > 15 ? bottom - (6 - slopeProfiles[(tile - 14 - 2) * 6 + (5 - subColumn)]) : bottom) != bottom) {
                                        // Packs the start into the high 16 bits and the end into
                                        // the low 16. Example: a full tile at row 3 above an empty
                                        // row gives 18 << 16 | 24.
                                        spanIndex = addSpan(column, spanIndex, spanStart << 16 | spanEnd);
                                        spanStart = -1;
                                    }
                                }
                            } else if (spanStart != -1) {
                                // An empty or marker tile (0, or 30 and above) closes the open
                                // span at the top of its own row.
                                spanIndex = addSpan(column, spanIndex, spanStart << 16 | row * 6);
                                spanStart = -1;
                            }
                        }
                        // A span still open after the last row ends at the map bottom, mapHeight *
                        // 6.
                        if (spanStart != -1) {
                            spanIndex = addSpan(column, spanIndex, spanStart << 16 | mapHeight * 6);
                        }
                        // Every column's span list ends with a 0 entry.
                        addSpan(column, spanIndex, 0);
                    }
                    if (mode == 1) {
                        // Mode 1 reads the level's time limit and writes it into timerText as
                        // characters from digitChars. Example: a limit of 45 puts the characters
                        // for 4 and 5 at positions 4 and 5.
                        timeLimit = (byte) readPackedValue(10, currentLevel, 0);
                        timerText[0] = digitChars[10];
                        timerText[1] = digitChars[0];
                        timerText[2] = digitChars[0];
                        timerText[3] = digitChars[11];
                        timerText[4] = digitChars[timeLimit / 10];
                        timerText[5] = digitChars[timeLimit % 10];
                        timerText[6] = digitChars[0];
                        timerText[7] = digitChars[0];
                        timerTicks = 0;
                    }
                    // The view geometry and camera bounds (initLayout reads worldWidth and
                    // worldHeight) and the tile cache follow the new map.
                    refreshScreen();
                    prepareBuffer();
                    // levelReady is set only after every part of the build above has finished.
                    levelReady = true;
                    break;
                case 64:
                    // The level is released first and the record saved after it.
                    releaseLevel();
                    saveRecord("gd");
                    break;
                case 128:
                    this.applyTransition(transitionParam);
                    startMusic();
                    resetKeys();
                    break;
                default:
                    break;
            }
            break;
        }
        // Returns true once every bit is cleared, including on the call that runs the last step.
        if (pendingLoadSteps == 0) {
            return true;
        }
        return false;
    }

    /**
     * Flag bit 0x10 drops cachedImage before loading. If loadResources reports success,
     * pendingResource goes back to 0, pendingAction becomes 61 and loading is cleared. A false result
     * leaves those three unchanged for a later call.
     */
    private static boolean loadResourceGroups(int flags, int resource) {
        if ((flags & 0x10) == 16) {
            cachedImage = null;
        }
        pendingResource = resource;
        if (loadResources(flags, null, true, false)) {
            pendingResource = 0;
            pendingAction = 61;
            loading = false;
            return true;
        }
        return false;
    }

    /**
     * Returns 256 when alternate stages are on in mode 0, else 512. It reads the option
     * alternateStages, not the per-stage alternateStage, so both stages of a level get the same
     * factor.
     * The option alternateStages is bonusLevel (commands 7 and 6).
     */
    private static int getScaleFactor() {
        if (bonusLevel && mode == 0) {
            return 256;
        }
        return 512;
    }

    /**
     * Copies level into levelIndex, which the level build uses to pick from levelSpawnTypes, so
     * this must run before load step 32. Returns 131072 doubled once per level: level 0 gives
     * 131072 and level 2 gives 524288. From level 14 on the int shift overflows, and level 14
     * already gives a negative value.
     */
    private static final int updateLevelScale() {
        levelIndex = currentLevel;
        return 131072 << levelIndex;
    }

    // ---- menus: menu, list and screen helpers ----

    /**
     * Soft-key caption of an item. An item's id is also its label id, as getOptionLabel uses it
     * for list rows: ids below 43 are string id + 5, ids from 43 on are the built-in labels
     * (getOptionText), so the Yes/No/Continue keys shown before the strings load still have text.
     */
    private static String getLabel(int action) {
        return getOptionText(action);
    }

    /**
     * Load-group bits of the menus a level load brings along: the demo's own groups, which
     * commands 36 and 39 add to the menu loads the same way.
     */
    private static int getMenuFlags() {
        if (demoMode) {
            return 0x10001;
        }
        return 0;
    }

    /**
     * Load-group bit of the game mode's backdrop for a level load: 0x100 in mode 0, 0x200 in
     * mode 1.
     */
    private static int getBackFlags() {
        return 0x100 << mode;
    }

    /**
     * Second half of a menu switch, after the menu type is set up: places the first-run language
     * cursor, remembers the selection that condition 30 compares against, and fills the item
     * lists and soft-key slots of the new menu from its candidate items.
     */
    private static void layoutMenu() {
        if (isLanguageList()) {
            // The cursor of the language list is the language index itself; with no language
            // chosen yet (-1) it starts on the first one.
            if (languageIndex < 0 || languageIndex >= languageCount) {
                languageIndex = 0;
            }
            selectedIndex = languageIndex;
        }
        savedSelection = getSetting();
        // Starts from empty lists: a selection clamped by selectItem may already have rebuilt
        // them through onSelectionChanged.
        clearMenuState();
        rebuildItems();
        menuLaidOut = true;
    }

    /**
     * Moves the cursor of a list that command 27 steps with the vertical keys, wrapping at both
     * ends like stepCursor. On the first-run language list the cursor is the language index
     * (languageIndex), kept in selectedIndex too; elsewhere it is the screen's stored selection.
     */
    private static void moveToItem(int index) {
        int count = isLanguageList() ? languageCount : getOptionCount();
        if (count <= 0) {
            return;
        }
        if (index < 0) {
            index = count - 1;
        }
        if (index >= count) {
            index = 0;
        }
        if (isLanguageList()) {
            selectedIndex = index;
            languageIndex = index;
        } else {
            setSelection(index);
        }
    }

    /**
     * Runs after the open text box was closed by its own action: the menu's own items take the
     * soft-key slots again and the screen is redrawn in full.
     */
    private static void onMenuClosed() {
        currentMenu = null;
        selectedItem = -128;
        clearMenuState();
        rebuildItems();
        markDirty(true);
    }

    /**
     * A list selection changed: items whose condition depends on it (condition 30) are checked
     * again, and the screen is redrawn.
     */
    private static void onSelectionChanged() {
        checkSelection();
        updateDisplay();
    }

    /**
     * Sets up a text screen (menu type 1): the template of the screen gets its text, laid out
     * into pages from the first, and becomes the open menu, so that the next menu switch
     * dismisses it.
     */
    private static void prepareScroller() {
        scrollOffset = 0;
        scrollTarget = 0;
        refreshMenuText();
        currentMenu = getCurrentMenuItem();
    }

    /**
     * selectItem without its first half, for the jump to menu 0 (target -1): no exit command runs
     * and no parent link changes. The entry command runs, the menu type and items are set up,
     * and the clock and timeout start again.
     */
    private static void restartMenus() {
        switchingMenu = true;
        if (currentMenu != null) {
            MenuItem.dismissAll();
        }
        currentMenu = null;
        listSize = 0;
        listSelection = 0;
        scrollOffset = 0;
        scrollTarget = 0;
        startMenu();
        markDirty(true);
    }

    /**
     * Accepts the choice of the current screen (command 56, and FIRE on the sound-level row):
     * a language list switches to and saves the chosen language, the level list makes the chosen
     * level the current one, and the options screen saves changed options. The mode list keeps
     * its choice in mode already.
     */
    private static void confirmSelection() {
        switch (currentIndex) {
            case 31:
                instance.restart(languageIndex);
                // restart reloads nothing for the first language: its fonts and strings load here.
                loadFonts();
                readStringOffsets();
                resourcesReady = true;
                // The link properties are read per language.
                loadSettings();
                break;
            case 81:
                instance.restart(languageSelection);
                reloadRequested = true;
                loadSettings();
                break;
            case 49:
                currentLevel = coins;
                break;
            case 62:
                if (optionsChanged) {
                    saveRecord("gd");
                    optionsChanged = false;
                }
                break;
            default:
                break;
        }
        markDirty(true);
    }

    /**
     * Status text of command 40: the message stored by setMessage.
     */
    private static String getMessageText() {
        return messageText;
    }

    /**
     * Draws a soft-key bar with the given labels (null draws none) for screens that are shown
     * without paintTexts, such as the pause notice. filled paints the bottom bar first; each
     * label sits in a box as wide as its text plus the label padding, the left one at the start
     * of the soft-key area and the right one at its end, as paintTexts places them; boxed
     * outlines the boxes and bold picks the bold font.
     */
    private static void drawCommandBar(boolean filled, String left, String right, boolean boxed, boolean bold) {
        int font = fontStyle(true, bold);
        if (filled) {
            drawPackedSprite(packRect(0, LayoutConfig.screenHeight - LayoutConfig.softKeyBarHeight, LayoutConfig.screenWidth,
                    LayoutConfig.softKeyBarHeight), 0, 0);
            fillRegion(16245638);
            popTransform();
        }
        for (int side = 0; side < 2; side++) {
            String label = side == 0 ? left : right;
            if (label == null) {
                continue;
            }
            int width = textWidth(font, label) + (LayoutConfig.slot85Width - LayoutConfig.slot89Width);
            int x = side == 0 ? LayoutConfig.softKeyAreaX : LayoutConfig.softKeyAreaX + LayoutConfig.softKeyAreaWidth - width;
            drawPackedSprite(packRect(x, LayoutConfig.softKeyAreaY, width, LayoutConfig.softKeyAreaHeight), 0, 0);
            if (boxed) {
                screenGraphics.setColor(15191946);
                screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            }
            drawCenteredText(font, label, 3);
            popTransform();
        }
    }

    /**
     * Draws the first-run language list in the dialog box of the system screens: a header with
     * the built-in title, a separator, one row per installed language from getLanguageNames with
     * the selected one highlighted, and arrows when rows are hidden above or below. The flag is
     * not read. The selection drawn is kept in lastSelected, so screen 31 redraws only when it
     * moves.
     */
    private static void drawList(boolean unused) {
        String[] names = getLanguageNames();
        int selected = isLanguageList() ? languageIndex : getSetting();
        int x = LayoutConfig.slot93X;
        int width = LayoutConfig.slot93Width;
        int rowHeight = LayoutConfig.slot93Height;
        // The box shares its left edge and width with its header strip.
        drawPackedSprite(packRect(x, LayoutConfig.slot87Y, width, LayoutConfig.slot87Height), 0, 0);
        fillRegion(16710621);
        screenGraphics.setColor(15191946);
        screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        popTransform();
        drawPackedSprite(packRect(x, LayoutConfig.slot93Y, width, rowHeight), 0, 0);
        fillRegion(16245638);
        drawCenteredText(fontStyle(true, true), localizedText(2), 3);
        popTransform();
        int top = LayoutConfig.slot93Y + rowHeight;
        drawPackedSprite(packRect(x, top, width, LayoutConfig.slot82Height), 0, 0);
        fillRegion(15191946);
        popTransform();
        top += LayoutConfig.slot82Height;
        // Rows as high as the header fill the box below the separator; the window starts low
        // enough to hold the selected row.
        int rows = (LayoutConfig.slot87Y + LayoutConfig.slot87Height - top) / rowHeight;
        int first = selected >= rows ? selected - rows + 1 : 0;
        for (int row = first; row < names.length && row < first + rows; row++) {
            drawPackedSprite(packRect(x, top + (row - first) * rowHeight, width, rowHeight), 0, 0);
            if (row == selected) {
                fillRegion(13835292);
            }
            drawCenteredText(row == selected ? 2 : 1, names[row], 3);
            popTransform();
        }
        if (first > 0) {
            drawPackedSprite(LayoutConfig.slot99, 0, 0);
            fillRegion(16245638);
            popTransform();
            drawPackedSprite(LayoutConfig.slot94, 0, 0);
            screenGraphics.setColor(0);
            fillTriangle(screenGraphics, 0, screenHeight, screenWidth, screenHeight, screenWidth >> 1, 0);
            popTransform();
        }
        if (first + rows < names.length) {
            drawPackedSprite(LayoutConfig.slot88, 0, 0);
            fillRegion(16245638);
            popTransform();
            drawPackedSprite(LayoutConfig.slot97, 0, 0);
            screenGraphics.setColor(0);
            fillTriangle(screenGraphics, 0, 0, screenWidth, 0, screenWidth >> 1, screenHeight);
            popTransform();
        }
        lastSelected = selected;
    }

    /**
     * Soft-key bar of the screens drawn before the strings load (the language list and the sound
     * question): the labels of the current soft keys, which are built-in texts there.
     */
    private static void showDialog() {
        drawCommandBar(true, getPrimaryName(), getSecondaryName(), true, true);
    }

    /**
     * Help pages (screens 50 and 65): the screen's text box in the frame, turned page by page
     * with LEFT and RIGHT, with arrows on the frame's sides while pages remain, then the soft
     * keys.
     */
    private static void showHelp() {
        drawScreen(2, false);
        paintItemRow(getCurrentMenuItem(), LayoutConfig.frameRect, LayoutConfig.leftArrowRect, LayoutConfig.rightArrowRect,
                0, 0, true, false, false, true);
        paintTexts();
    }

    /**
     * Fills the pushed logo region with a button bar, the highlighted one or the plain one; wide
     * selects the wide bar.
     */
    private static void drawLogo(boolean highlighted, boolean wide) {
        paintButtonBar(wide, highlighted, false);
    }

    /**
     * Font index for texts the code sets itself: 2 (bold) or 1 (plain) in the normal size, 4 or 3
     * in the small size.
     */
    private static int fontStyle(boolean normalSize, boolean bold) {
        if (normalSize) {
            return bold ? 2 : 1;
        }
        return bold ? 4 : 3;
    }

    /**
     * Sets the full-repaint request that markDirty(true) raises. The style-3 background clears
     * it once it has cleared the screen.
     */
    private static void setFullRepaint(boolean value) {
        fullRepaint = value;
    }

    /**
     * Steps the menu animation counter (drawFrameBorder's ornaments) once every 200 ms of menu
     * time; true when it stepped, so the display is refreshed.
     */
    private static boolean tickAnimation() {
        int tick = frameClock.getTime() / 200;
        if (tick != menuTick) {
            menuTick = tick;
            return true;
        }
        return false;
    }

    /**
     * Refreshes what the screen shows after its values changed: the text of a text screen is
     * built again, and the whole screen is redrawn.
     */
    private static void updateDisplay() {
        if (getCurrentMenuItem() != null) {
            refreshMenuText();
        }
        markDirty(true);
    }

    // ---- flow: game flow (start, lose, goal, settle) and the calls that hand on to it ----

    /**
     * Marks the built level as being played (commands 11, start, and 13, resume), so that loseLife
     * and reachGoal act and command 15 can settle it. The first start after a build that follows a
     * new game, a finished level or a game over takes the level's attempts (3, or 2 in reduced mode,
     * set by load step 32) as lives; a resume or a reload after a lost life keeps what is left.
     */
    private static void startLevel() {
        levelActive = true;
        if (livesLeft <= 0) {
            livesLeft = attempts;
        }
    }

    /**
     * Called by the game tick (command 23) on every tick while body 0 is down or below deathLine,
     * so it acts once per death: it ends the level, takes a life and queues action 58 (life lost).
     * hasContinue (condition 2) tells the flow whether the level is reloaded or the game is over;
     * a game over leaves livesLeft at 0, so the next start gets the full attempts again.
     */
    private static void loseLife() {
        if (!levelActive || levelComplete) {
            return;
        }
        levelActive = false;
        livesLeft--;
        hasContinue = livesLeft > 0;
        successFlag = false;
        levelWon = false;
        pendingAction = 58;
    }

    /**
     * Called by the game tick on every tick while the goal is within reach, each time followed by
     * pendingAction = 56, so only the first call counts. It keeps levelActive for command 15, takes
     * the mode-0 clock (scoreValue, milliseconds, frozen past 600000) as the time that command 15
     * turns into the time bonus, and gives the next level its full attempts.
     */
    private static void reachGoal() {
        if (!levelActive || levelComplete) {
            return;
        }
        levelComplete = true;
        elapsedTime = scoreValue;
        livesLeft = 0;
        successFlag = true;
        levelWon = true;
    }

    /**
     * Records that a level was finished in a mode (command 15, mode 0). The unlocks that are saved
     * and that the level list reads are progress[] (setLimit); levelFlags keeps, per mode, the
     * levels finished since start-up.
     */
    private static void markProgress(int gameMode, int level) {
        if (levelFlags == null) {
            levelFlags = new boolean[24];
        }
        levelFlags[gameMode * 12 + level] = true;
    }

    /**
     * Level list of screen 49 (getOptionCount): mode 0 flags no level, so its list holds all 12
     * levels, the locked ones (past progress[0]) drawn locked through isWithinLimit and refused by
     * condition 16; in mode 1 it holds the leading flagged levels, those finished in mode 0
     * (progress[1]). Reading progress[] keeps the list right after a restart and after the unlock
     * cheats, which only change progress[].
     */
    private static boolean isLevelFlagSet(int gameMode, int level) {
        return gameMode != 0 && isWithinLimit(1, level);
    }

    /**
     * True when the saved progress holds a game to continue: a level past the first is unlocked
     * (command 44 continues at unlockedLevel).
     */
    private static boolean hasSavedGame() {
        return unlockedLevel > 0;
    }

    /**
     * Starts a new run (commands 43, 47, 52, 54 and 55): clears the run's total, the score and clock
     * digits and the lives. Unlocked levels, bests and options are kept.
     */
    private static void resetGame() {
        bonusCount = 0;
        resetScoreDigits();
        livesLeft = 0;
        levelActive = false;
    }

    /**
     * First reset of load step 32, before the rig is rebuilt: the four animation slots of bodies 0..3
     * and the tilt of every body (addBody does not reset it), then the level index and the spawn
     * layouts (table 10, column 3) that the marker scan reads right after.
     */
    private static void resetPlayer() {
        resetAnimStates();
        for (int i = 0; i < 15; i++) {
            carAngle[i] = 0;
        }
        updateLevelScale();
        if (levelSpawnTypes == null) {
            levelSpawnTypes = new int[12];
            for (int i = 0; i < 12; i++) {
                levelSpawnTypes[i] = readPackedValue(10, i, 3);
            }
        }
    }

    /**
     * Load step 32, after the per-creature arrays: clears the 5 effect entries and gives the
     * creatures (bodies 10..14) their attack and hit animation flags, all clear.
     */
    private static void resetEffects() {
        for (int i = 0; i < 5; i++) {
            effectValues[i] = 0;
            effectTypes[i] = 0;
        }
        attackPending = new boolean[activeSprites];
        hitPending = new boolean[activeSprites];
    }

    /**
     * Load step 32: the HUD starts the level at zero, the mode-0 clock (altHintChars and its total
     * scoreValue) and the mode-1 item count. The bonus tally colChars is allocated once.
     */
    private static void resetHud() {
        fillChars(altHintChars, 8, digitChars[0]);
        scoreValue = 0;
        counterValue = 0;
        if (colChars == null) {
            colChars = new char[8];
        }
    }

    /**
     * Load step 32, before the spans are built: the collision grid has mapHeight * 6 rows of 8192
     * units (columnCount is set by the step), and body 0 is lost once it falls to the bottom of
     * the map.
     */
    private static void resetCollision() {
        collisionRows = mapHeight * 6;
        deathLine = worldHeight;
    }

    /**
     * Load step 64, before the record is saved: the level is no longer playable, and the arrays
     * that step 32 allocates when they are null are dropped.
     */
    private static void releaseLevel() {
        levelReady = false;
        levelActive = false;
        activeSprites = 0;
        objectTable = null;
        gateColumns = null;
        gateTypes = null;
        slotX = null;
        slotY = null;
        slotState = null;
        bonusTypes = null;
        effectValues = null;
        effectTypes = null;
        bonusTimers = null;
        bonusCollected = null;
        bonusActive = null;
        bonusVisible = null;
        attackPending = null;
        hitPending = null;
    }

    /**
     * Load step 128: drops held and pressed keys, as resumeGame does, so a key held through the
     * loading does not act in the new screen.
     */
    private static void resetKeys() {
        heldMask = 0L;
        clearBits();
    }

    /**
     * Called after an arrow tile pushes a vehicle (handleTileEvent). The code gives this call no
     * state to change; it is kept for its caller.
     */
    private static void updateScore() {
    }

    /**
     * The rig builder's joint call: arguments 2 and 3 are the rest length and the stiffness, which
     * setJoint takes last.
     */
    private static void addJoint(int joint, int length, int strength, int bodyA, int bodyB, int anchorAX, int anchorAY, int anchorBX, int anchorBY) {
        setJoint(joint, bodyA, bodyB, anchorAX, anchorAY, anchorBX, anchorBY, length, strength);
    }

    /**
     * Draws an explicit frame: for an outfit with animation keys the frame selects the key, since
     * drawOutfit reads its last argument as a time; otherwise the frame is passed through.
     */
    private static void drawOutfitFrame(Graphics graphics, int outfit, int x, int y, int frame) {
        short[] data = outfits[outfit];
        short speed = data[2];
        int frameTime = (speed & 0x80) != 0 ? (speed & 0x7f) * 10 : speed & 0x7f;
        drawOutfit(graphics, outfit, x, y, (data[7] & 0xffff) > 0 ? frame * frameTime : frame);
    }

    /**
     * The game scene of screens 1, 2, 32 and 72, with the HUD that only renderScene(true) draws.
     */
    private static void renderFrame() {
        renderScene(true);
    }

    /**
     * Opens a link through openExternalUrl, which reads externalUrl; a null url does nothing.
     */
    private static void openUrl(String url) {
        externalUrl = url;
        openExternalUrl();
    }

    /**
     * fillCircle fills from the top-left corner, so the centre is moved back by half the size.
     */
    private static void fillCenteredOval(Graphics graphics, int centerX, int centerY, int width, int height) {
        fillCircle(graphics, centerX - (width >> 1), centerY - (height >> 1), width, height);
    }

	/**
	 * Unpacks each loaded database entry that is not unpacked yet. An entry starts with a
	 * big-endian u16 row count, a u8 column count and one u8 byte width per column; the values
	 * follow column by column, all rows of column 0 first, which is the order readPackedValue
	 * reads. Table 9 holds the seven candidate-item bytes of every screen, copied into
	 * conditionMasks.
	 */
	private static void unpackTables() {
		final int count=menuDbCount+gameDbCount;
		if(cachedBlobs==null) {
			cachedBlobs=new byte[count][];
			menuData=new byte[count][];
			blobStrides=new short[count];
		}
		for(int t=0; t<count; t++) {
			final byte[] entry=dbEntries[t];
			// An entry that is not loaded yet, or that is already unpacked, is left as it is.
			if(entry==null || cachedBlobs[t]!=null) {
				continue;
			}
			final int columns=entry[2]&0xff;
			final byte[] widths=new byte[columns];
			System.arraycopy(entry, 3, widths, 0, columns);
			final byte[] data=new byte[entry.length-3-columns];
			System.arraycopy(entry, 3+columns, data, 0, data.length);
			blobStrides[t]=(short)getUnsignedShort(entry, 0);
			menuData[t]=widths;
			cachedBlobs[t]=data;
			if(t==9) {
				// One row per screen, one column per mask byte: bit b of byte m marks item m*8+b.
				for(int menu=0; menu<90; menu++) {
					for(int b=0; b<7; b++) {
						conditionMasks[menu][b]=(byte)readPackedValue(9, menu, b);
					}
				}
			}
		}
	}

    /**
     * Called by the application manager on the first start and again after each pause. The first
     * call sets instance and the display, reads the /db tables, enters screen 0 and shows the
     * canvas, then sets the running state and starts the frame loop (thread slot 1). The /db read
     * is the first slice of the context-0 load, done here because the first painted frame already
     * reads table 0. Screen 0's table row then starts the loader (slot 0). A later call only
     * shows the canvas again. The game stays paused, with the pause notice on screen, until the
     * left soft key resumes it (applyKeyEvent).
     */
    protected void startApp() {
        if (appState != 0) {
            display.setCurrent(canvas);
            canvas.repaint();
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // /db holds tables 0 to 9 and /dbgame holds table 10; every entry is loaded in every
        // context.
        menuDbCount = 10;
        gameDbCount = 1;
        dbEntries = new byte[11][];
        dbEntryFlags = new byte[11];
        loadResources(0, null, true, false);
        // Enters screen 0 as the jump to menu 0 does, so that its items and timing are set up
        // before the first frame; command 29 needs that timing.
        handleTarget(-1);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        appState = 1;
        startThread(1);
    }

    /**
     * Stops what runs. Setting exiting keeps suspendGame quiet during shutdown. Freeing every thread
     * slot ends the frame loop, and the sound stops as it does in resetSounds. exitApp calls
     * notifyDestroyed after this, so this method does not call it.
     */
    protected void destroyApp(boolean unconditional) {
        synchronized (lock) {
            exiting = true;
            for (int i = 0; i < 5; i++) {
                clearThread(i);
            }
            if (channels[0] != null) {
                channels[0].reset(0);
            }
        }
    }

    /**
     * Body of every worker thread. The thread finds the workerThreads slot that holds it and does
     * that slot's work.
     * Slot 0 is the start-up loader. Screen 0's table row or command 28 starts it, and command 29
     * waits for the loaded flag it sets.
     * Slot 1 is the frame loop. startApp and resumeGame start it; suspendGame and destroyApp clear
     * it.
     * Slots 2 to 4 have no work. If the slot still holds the thread when its work ends, the slot is
     * freed so that startThread can fill it again.
     */
    public void run() {
        int slot = 0;
        while (slot < 5 && isNotCurrentThread(slot)) {
            slot++;
        }
        switch (slot) {
            case 0:
                // /fnt holds one group of glyph overrides for each installed language.
                fontGroupCount = languageCount;
                // Use the saved language, or else the device's. If both fail, languageIndex stays
                // -1 and currentLabel stays null, so the first-run list makes the choice.
                loadRecord("la");
                if (languageIndex >= 0) {
                    setLanguage(languageIndex);
                } else {
                    detectLanguage();
                }
                // Fonts take the override group of languageIndex. The string offsets need
                // currentLabel, so they wait for a language when none is known yet.
                loadFonts();
                if (currentLabel != null) {
                    readStringOffsets();
                    resourcesReady = true;
                }
                // loadAudioTable must come before the loader's audio phase, and loadOutfits
                // before it plans the images.
                loadOutfits();
                loadAudioTable();
                initMenuTemplates();
                // Finishes the context-0 load whose /db slice startApp ran. No group is loaded
                // in context 0, so it loads no sound or string, and images only through the
                // extras. Outfit 77 is the one extra: the sound question (screen 44) draws it
                // before any load with a context has run. The loader starts out with context
                // 0 as its current one, so the request makes it work out this plan instead of
                // continuing one it never made.
                int[] extras = {77};
                reloadRequested = true;
                while (!loadResources(0, extras, true, false)) {
                    try {
                        Thread.sleep(frameRate);
                    } catch (Exception e) {
                    }
                }
                // State 3 draws the first splash step without loading it.
                loadSplash();
                assetsLoaded = true;
                loaded = true;
                break;
            case 1:
                runGameLoop();
                break;
            default:
                break;
        }
        synchronized (lock) {
            if (slot < 5 && !isNotCurrentThread(slot)) {
                clearThread(slot);
            }
        }
    }

    /**
     * Starts a worker thread in the slot unless the slot already holds one. The slot is filled
     * before the thread starts, so that run finds the thread there.
     */
    static void startThread(int slot) {
        if (workerThreads[slot] == null) {
            Thread thread = new Thread(instance);
            workerThreads[slot] = thread;
            thread.start();
        }
    }

    /**
     * Frees the slot. The loop of the thread that held it ends at its next isNotCurrentThread
     * check.
     */
    static void clearThread(int slot) {
        workerThreads[slot] = null;
    }

    /**
     * True when the calling thread is not the one held in the slot, either because the slot was
     * cleared or because another thread was started in it.
     */
    static boolean isNotCurrentThread(int slot) {
        return workerThreads[slot] != Thread.currentThread();
    }

    /**
     * Puts the image for splash step menuIndex (0 to 3) into splashImage; deleteImage drops it
     * again before the next step. The build has no splash pictures, so every step gets a blank,
     * fully transparent image the size of the background rectangle. drawSplash draws it centred in
     * that rectangle with no null check, and the step's own background stays visible. It also
     * starts the step's wait, which state 3 measures from menuCursor.
     */
    private void loadSplash() {
        int width = (int) (LayoutConfig.backgroundRect >> 16) & 0xFFFF;
        int height = (int) LayoutConfig.backgroundRect & 0xFFFF;
        splashImage = Image.createRGBImage(new int[width * height], width, height, true);
        // Steps 1 to 3 wait from the moment their picture arrives. Step 0 is loaded before state 3
        // and waits from its entry, where the menu switch restarts frameClock at 0.
        menuCursor = menuIndex == 0 ? 0 : frameClock.getTime();
    }

    /**
     * Command 3: quits the application.
     */
    private void requestQuit() {
        exitApp();
    }

    /**
     * Command 4: opens the free content link. The link is FreeContentLink-Url-<language>, which
     * loadSettings reads; with no such property nothing happens.
     */
    private void requestExternal() {
        externalUrl = freeContentUrl;
        openExternalUrl();
    }

    /**
     * Command 26: switches to the language at list row index (restart saves the choice and
     * reloads the fonts and texts).
     */
    private void openItem(int index) {
        restart(index);
    }

    /**
     * The first step of start-up command 59. It reads the settings the build brings as
     * application properties: the game link and the free content link. Both are keyed by the
     * language, which the loader has settled by this point.
     */
    private static void loadSettings() {
        readGameLinkProperties();
        readFreeContentProperties();
    }

    /**
     * Start-up command 59. This build keeps no separate store for records. The saved progress is
     * part of the "gd" record, which load step 2 reads after command 59 has allocated progress,
     * so nothing is left to read here.
     */
    private static void loadRecords() {
    }

    /**
     * Start-up command 59. This build keeps no separate store for options either. The sound level
     * is part of the "gd" record (load step 2), and the language is the "la" record, which the
     * loader thread reads.
     */
    private static void loadOptions() {
    }

    /**
     * The last step of start-up command 59, run once progress has been allocated. It sets up a
     * fresh game, which also allocates levelCollected, so that load step 2 can read the "gd"
     * record over it.
     */
    private static void initGame() {
        resetState();
    }

    /**
     * Load step 128: moves to the target that the argument names, with handleTarget's codes
     * (1 to 89 a screen, 90 and up a script, 0 nothing). transitionParam is never set, so 0 is
     * the value that arrives here.
     */
    private void applyTransition(int target) {
        handleTarget(target);
    }

    /**
     * Commands 18 and 35: vibrates the device for ms milliseconds.
     */
    private static void vibrate(int ms) {
        display.vibrate(ms);
    }

    /**
     * True while keys must not move menus or run actions. applyKeyEvent has already recorded the
     * key state when it asks. Nothing in this build sets inputLocked.
     */
    private static boolean isInputLocked() {
        return inputLocked;
    }
}
