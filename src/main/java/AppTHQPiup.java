/*
 * Holds the MIDlet's state in static fields and provides helpers for drawing into nested screen
 * regions, queuing packed events and switching sound channels. Drawing works through a stack in
 * colorTable. beginFrame stores the display size and resets the offsets, pushTransform saves a
 * region and translates and clips the Graphics to it, and popTransform restores the enclosing
 * region, so pushes and pops must pair up within a frame. drawPackedSprite and drawSpriteAt push
 * regions, given either as a long holding four 16-bit fields built by packRect or as separate
 * ints. Sound and animation requests are packed by encodeEvent into ints in a 16-slot eventQueue,
 * and removeEvents clears matching slots in place.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclass of MIDlet that also implements Runnable. Almost all of its state is static, so the
 * static helpers and the MIDlet instance share one copy, and exitApp reaches the lifecycle methods
 * through the static instance field.
 */
public class AppTHQPiup extends MIDlet implements Runnable {
    private static boolean sceneReady;
    static int frameRate = 60;
    private static GameCanvas canvas;
    private static Display display;
     /**
      * Must be set before exitApp runs, because exitApp calls destroyApp and notifyDestroyed
      * through it.
      */
     static AppTHQPiup instance;
    private static Object lock = new Object();
    private static byte [] audioData;
    /**
     * Time from frameClock that drawSplash measures its 2500-unit window from; a value of 0 makes
     * drawSplash skip drawing.
     */
    private static int lastTick;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Running x offset: each pushTransform adds its dx and popTransform removes it.
     * drawPackedSprite subtracts it from a packed x so the rectangle lands relative to the current
     * region.
     */
    private static int camY;
    /**
     * Running y offset, handled the same way as camY but with dy and packed y values.
     */
    private static int focusIndex;
    /**
     * Stack for region nesting. beginFrame puts the base width and height at slots 0 and 1, and
     * each pushTransform appends six ints (x, y, dx, dy, w, h), so 72 slots allow at most 11
     * nested pushes before indexing past the end.
     */
    private static int[] colorTable = new int[72];
    /**
     * Next free slot of colorTable: 2 after beginFrame, and 2 plus six times the depth while
     * regions are pushed.
     */
    private static int cursorIndex;
    /**
     * Fixed-capacity queue of encoded events; queueEvent drops new events once eventCount reaches
     * 16.
     */
    private static final int[] eventQueue = new int[16];
    private static int eventCount;
    protected static final Object[] loadedObjects = new Object[19];
    private static Sprite[] sprites = new Sprite[19];
    private static Effect[] channels = new Effect[1];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean audioLoaded;
    private static boolean audioReady;
    /**
     * Per-channel levels; setSoundState only touches index 1, and savedLevel keeps the level
     * requested when that channel is switched on from 0.
     */
    private static int[] channelLevel = {0, 3, 0};
    private static int[] savedLevel = {0, 3, 0};
    private static boolean[] activeFlags = new boolean[3];
    /**
     * A value of -1 means the channel has no owner; resetSounds sets index 1 back to this.
     */
    private static int[] channelOwner = {-1, -1, -1};
    private static  String [] stringTable = new String[253];
    private static final int[] recordIds = new int[253];
    static String checkResult;
    /**
     * 129 entries: slot 0 keeps its default of 0, and the static initializer fills slots 1 to 128.
     */
    private static int[] pixelBuffer = (int[]) new int[129];
    private static int[] eventCounters = new int[2];
    private static byte[] dataBlob = new byte[83160];
    private static DataInputStream dataStream;
    private static int langIndex;
    private static int savedLangIndex;
    private static int imageIndex;
    private static int levelIndex;
    private static int[] indexTable;
    private static boolean paused;
    private static boolean imagesLoaded;
    private static boolean audioLoaded2;
    private static boolean outfitsLoaded;
    private static long lastLoadTime;
    private static boolean inMenu = false;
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
    private static byte[][] animFrames = new byte[8][];
    private static byte[][] kerningValues;
    private static short[][] extraRanges;
    private static Font[] fonts = new Font[8];
    private static char[] charBuffer;
    private static String titleText;
    private static int pageIndex = -1;
    private static int cameraX = 0;
    private static int cameraY = -1;
    private static long heldMask;
    private static long lastTickMillis;
    private static long frameStartMillis;
    private static byte[] keyBitmap = new byte[64];
    private static byte[] keyPressMap = new byte[64];
    private static byte[] keyHoldMap = new byte[64];
    private static int scrollPos;
    private static int cursorCol2;
    private static int columnWidth;
    private static int columnOffset;
    private static byte[][] cachedBlobs;
    private static byte[][] menuData;
    private static short[] frameDurations;
    private static byte[] blobFlags;
    private static int[] optionX = new int[83160];
    private static int[] optionY;
    private static int cursorX2;
    private static int cursorX3;
    private static String currentLabel;
    private static int cursorY2;
    private static String languageList;
    private static boolean hasSave;
    private static int activeSlot;
    private static int bestTime;
    private static int bonus;
    private static int clipHeight;
    private static final MenuItem[] menuItems = new MenuItem[5];
    private static short[] lineWidths = new short[20];
    private static char alignMode;
    private static int level;
    private static int coins;
    private static int mode;
    private static int difficultySetting;
    private static int combo;
    private static int bonusCounter;
    private static Thread[] workerThreads = new Thread[5];
    private static int hint;
    private static  String [] labels = new String[17];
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
    private static volatile int appState = 0;
    private static boolean exiting;
    private static volatile boolean loaded;
    private static byte[][] frameData2 = (byte[][]) new byte[90][7];
    private static int[] actionCodes = new int[90];
    /**
     * Time source that drawSplash compares lastTick against.
     */
    private static final Clock frameClock = new Clock(null);
    private static int currentIndex = 0;
    private static int lastIndex = -1;
    private static int[] heightMap = new int[6];
    private static int[] actionStack = new int[16];
    private static int startTick;
    private static int elapsedTicks;
    private static int endTick = Integer.MAX_VALUE;
    private static int finishTick;
    private static boolean raceStarted;
    private static boolean raceFinished;
    private static boolean racePaused;
    private static MenuItem selectedItem;
    private static int itemWidth;
    private static int itemHeight;
    private static boolean itemVisible;
    private static boolean itemTaken;
    private static boolean itemBlink;
    private static boolean itemActive = false;
    private static int itemX = -128;
    private static int[] flagBits = new int[90];
    private static String messageText;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageColor;
    private static byte[] checksumBytes = {3, 4, 5, 6, 6, 6, 0, 0, 0, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 0, 3, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 6, 6, 6, 0, 0, 0, 2, 4, 6, 6, 6, 6, 6, 6, 6, 0, 2, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 3, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 3, 1, 2, 3, 3, 2, 1, 5, 4, 3, 2, 1, 0, 6, 4, 2, 0, 0, 0, 6, 6, 6, 0, 0, 0, 6, 6, 6, 4, 2, 0, 6, 6, 6, 0, 0, 0};
    private static int[][] trackSegments;
    private static int segmentCount;
    private static int segmentIndex;
    private static int segmentOffset;
    private static byte[] entityTypes = new byte[90];
    private static int[] lastDrawTick = new int[90];
    private static int[] entityX = new int[90];
    private static int[] entityY = new int[90];
    private static int[] bodyX = new int[90];
    private static int[] bodyY = new int[90];
    private static int[] entityFrame = new int[90];
    private static int[] entityPos = new int[90];
    private static int[] entityState = new int[90];
    private static int[] entityScreenX = new int[90];
    private static int[] entityScreenY = new int[90];
    private static int[] entityTargetX;
    private static int[] entityTargetY;
    private static int[] entityTimer;
    private static int sortCount;
    private static int countdown;
    private static int[] sortedIndex = new int[90];
    private static int[] sortIndex = new int[90];
    private static int[] activeList = new int[90];
    private static int comboCount;
    private static int activeCount;
    private static int playerCount;
    private static int[] paletteRows = {135296, 304262, 135299, 202946, 33826, 67719, 32931, 37895, 33025, 32807, 43171, 41094};
    private static int barWidth;
    private static int[] cellEdgeA = {6402795, 10403839, 3952252, 45797, 16187136, 14000128, 3952252, 5876986, 5876986, 16760110, 3952252, 43263};
    private static int[] cellEdgeB = {16754513, 16760110, 9884927, 16514948, 8650703, 16774003, 9884927, 16737637, 6684600, 16777215, 9884927, 16777215};
    private static int[] carSpeed = new int[15];
    private static int[] carRadius = new int[15];
    private static int[] carAccel = new int[15];
    private static byte[] carFlags = new byte[15];
    private static int[] posX = new int[15];
    private static int[] posY = new int[15];
    private static int[] carLastX = new int[15];
    private static int[] carLastY = new int[15];
    private static int[] velX = new int[15];
    private static int[] velY = new int[15];
    private static int[] carAngle = new int[15];
    private static int[] carAngVel = new int[15];
    private static int[] bonusSlots = new int[9];
    private static int[] rivalFactor = new int[9];
    private static int[] boxX1 = new int[9];
    private static int[] boxY1 = new int[9];
    private static int[] boxOffsetX = new int[9];
    private static int[] boxOffsetY = new int[9];
    private static int[] boxOffsetX2 = new int[9];
    private static int[] boxOffsetY2 = new int[9];
    private static int mapWidth;
    private static int mapHeight;
    private static int spriteCount;
    private static int lastViewX;
    private static int animFrame;
    private static int[] tileBits = new int[4096];
    private static byte[] animFrames2 = new byte[96];
    private static short[] bufferX = new short[96];
    private static short[] bufferY = new short[96];
    private static short[] nameTable;
    private static short[] codeTable;
    private static byte[] bitmapData = new byte[4096];
    private static boolean loaded2;
    private static boolean dirty3;
    private static Image logoImage;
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
    private static long lastSaveTime;
    private static int boundsW;
    private static int boundsH;
    private static int listX;
    private static int listY;
    private static int listPad;
    private static int panelWidth = 108;
    private static int panelHeight = 72;
    private static int panelLeft;
    private static int panelTop;
    private static int panelPad;
    private static int cellCols;
    private static int cellRows;
    private static boolean[] cellVisited;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int dragThreshold;
    private static int dragLimit;
    private static StringBuffer textBuffer = new StringBuffer(1000);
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
    private static byte[] bestLevels;
    private static int checkCount;
    private static int checkLimit;
    private static boolean newRecord;
    private static char[] charBuffer2;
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
    private static byte[] byteBuffer;
    private static byte flagMask;
    private static int bufferCounter;
    private static char[] digitGlyphs = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<'};
    private static int bonusCount;
    private static int bonusStep;
    private static int bestCounter;
    private static char[] altHintChars;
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
    private static int bonusPoints;
    private static int fillTarget;
    private static int fillCount;
    private static boolean fastMode;
    private static int rowIndex;
    private static int[] tileStepsA;
    private static int[] tileStepsB;
    private static int slotTop;
    private static int bounds1;
    private static int bounds2;
    private static int bounds3;
    private static int bounds4;
    private static boolean facingRight2;
    private static boolean crashed;
    private static int targetDX;
    private static int targetDY;
    private static boolean bonusPending;
    private static boolean bonusShown;
    private static boolean bonusTaken;
    private static int bonusDelay;
    private static int bonusTimer;
    private static Clock activeClock;
    private static boolean clockRunning;
    private static int cellRowIdx;
    private static int cellRowMax;
    private static int cellColIdx;
    private static int cellColMax;
    private static int[] spriteLimits = new int[9];
    private static byte[] prevState = new byte[9];
    private static byte[] animState = new byte[9];
    private static int[] spriteTimes = new int[9];
    private static byte[] animCounter = new byte[9];
    private static boolean[] enabledKeys = new boolean[2];
    private static boolean[] fallFlags = new boolean[2];
    private static boolean[] dyingFlags = new boolean[2];
    private static boolean[] lastActive = new boolean[2];
    private static byte[] spriteSeqA = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 2, 1};
    private static byte[] spriteSeqB = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 2, 1};
    private static byte[] spriteSeqC = {5, 10, 15, 20, 25, 30, 35, 40, 45, 65, 70, 75, 80};
    private static byte[] spriteSeqD = {12, 13, 14, 15, 16};
    private static byte[] spriteSeqE = {27, 28, 11, 10};
    private static byte[] spriteSeqF = {6, 7};
    private static byte[] spriteSeqG = {8, 9};
    private static byte[] spriteSeqH = {5};
    private static byte[] spriteSeqI = {0, 1};
    private static byte[] spriteSeqJ = {2, 1};
    private static byte[] spriteSeqK = {3, 4, 3};
    private static byte[] spriteSeqL = {5, 6, 7, 8, 9};
    private static byte[] spriteSeqM = {0};
    private static byte[] spriteSeqN = {4, 5, 4, 5, 4, 5, 4, 5};
    private static byte[] spriteSeqO = {2, 3, 4, 3, 4, 3, 4, 3, 4, 2};
    private static byte[] spriteSeqP = {4, 6, 8, 10, 12, 14, 16, 18, 20, 24};
    private static byte[] spriteSeqQ = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static byte[] spriteSeqR = {2, 4, 6, 8, 10, 12, 38, 40, 42, 44, 46, 48};
    private static boolean clearHits;
    private static boolean blinkOn;
    private static boolean flashState;
    private static int selectedIndex;
    private static int lastScreen = -1;
    private static int topIndex;
    private static int visibleCount;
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
            pixelBuffer[i + 1] = (int) (acc >> 8);
        }
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        int[] deltas = {-1, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }




    /**
     * Reacts to two commands: "la" sets cursorY2 to -1 and "gd" calls resetState. Any other string
     * is ignored, and a null command throws a NullPointerException at the first equals call.
     */
    private static void handleCommand(String command) {
        if (command.equals("la")) {
            cursorY2 = -1;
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
     * subtracting camY from x and focusIndex from y. It then pushes the region with the extra
     * offset applied only to the translation, not to the dx and dy added to camY and focusIndex.
     * For example, packRect(30, 40, 16, 8) with camY 10, focusIndex 5 and offsets (2, 3)
     * translates by (22, 38), clips to 16 by 8, and adds 20 and 35 to camY and focusIndex. Each
     * call needs a matching popTransform.
     */
    static final void drawPackedSprite(long packed, int offsetX, int offsetY) {
        int height = (int) packed & 0xFFFF;
        int width = (int) (packed >> 16) & 0xFFFF;
        int y = ((int) (packed >> 32) & 0xFFFF)- focusIndex;
        int x = ((int) (packed >> 48) & 0xFFFF) - camY;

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
        int dyCam = colorTable[--cursorIndex ];
        int dxCam = colorTable[--cursorIndex ];
        int yOff = colorTable[--cursorIndex ];
        int xOff = colorTable[--cursorIndex ];
        int h = screenHeight = colorTable[ cursorIndex - 1];
        int w = screenWidth = colorTable[ cursorIndex - 2];


        // The translation is reversed before the clip is set, so the clip's 0,0 corner falls on
        // the enclosing region's origin.
        screenGraphics.translate(-xOff, -yOff);
        setClip(screenGraphics, 0, 0, w , h);
        camY -= dxCam;
        focusIndex -= dyCam;
    }

    /**
     * Sets the colour and fills the whole current region at the translated origin, using
     * screenWidth and screenHeight, which hold the innermost pushed size.
     */
    private static void setDrawColor(int color) {
        Graphics gfx = screenGraphics;
        int colorValue = color;
        Graphics graphics = gfx;
        gfx.setColor(colorValue);
        fillBox(screenGraphics, 0, 0, screenWidth , screenHeight);
    }

    /**
     * Draws text at the centre of the current region by passing half of screenWidth and half of
     * screenHeight to drawStringAt, with 3 as the last argument, and returns drawStringAt's
     * result. Null text draws nothing and returns 0.
     */
    private static int drawCenteredText(int id, String text, int extra) {
        if (text == null) return 0;
        int spare1 = 0;
        int spare2 = 0;

        return drawStringAt(id, text, 0 + (screenWidth >> 1), 0 + (screenHeight >> 1), 3);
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
    static final int unpackMidWord(long packed) {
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
        camY = 0;
        focusIndex = 0;
        screenWidth = colorTable[cursorIndex++] = Config.displayWidth;
        screenHeight = colorTable[cursorIndex++] = Config.displayHeight;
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
        colorTable[cursorIndex ++] = x;
        colorTable[cursorIndex ++] = y;
        colorTable[cursorIndex ++] = dx;
        colorTable[cursorIndex ++] = dy;
        colorTable[cursorIndex ++] = w;

        // screenWidth and screenHeight track the innermost region, so setDrawColor and
        // drawCenteredText work inside it.
        screenWidth = w;
        colorTable[cursorIndex ++] = h;
        screenHeight = h;

        screenGraphics.translate(x, y);
        applyClipRect(screenGraphics, 0, 0, w, h);
        // camY and focusIndex receive dx and dy, which can differ from the translation x and y, as
        // drawPackedSprite's offsets show.
        camY += dx;
        focusIndex += dy;
    }




    /**
     * Queues a kind 2 event for the sprite only when sprites[index] exists and its getState()
     * returns 1. index must be 0 to 18 for the sprites array, and that range also fits the 6-bit
     * arg1 field.
     */
    private static void updateAnimation(int index, int unusedA, int unusedB ) {

        int slot= index;
        int one = 1;
        if (sprites[slot] != null && sprites[slot].getState() == 1) {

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
    private static boolean isAnyKeyHeld() {

        if (channelEnabled[1] || channelEnabled[2] || channelEnabled[0]) {
            return  true;
        }

        return  false;

    }//isAnyKeyHeld()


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

        if (eventCount < 16) {
            eventQueue[eventCount++] = event;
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
     * eventCount and the order of the remaining events are unchanged, and count must not exceed
     * 16. The kinds queued here (2, 5 and 7) keep the sign bit clear, so the signed shift by 28
     * yields the kind itself.
     */
    private static final void removeEvents(int count, int kind, int arg) {
        for (int idx = 0; idx < count; idx++) {
            if (((kind == -1) || ((eventQueue[idx] & 0xF0000000) >> 28 == kind)) && ((arg == -1) || ((eventQueue[idx] & 0xFC00000) >> 22 == arg))) {
                eventQueue[idx] = 0;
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


}
