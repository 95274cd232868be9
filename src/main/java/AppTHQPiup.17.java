/*
 * Runs level loading as a queue of steps held in a bit mask, one step per call, with the lowest
 * set bit first. The steps cover saving and loading a record, reading a level file, preparing
 * assets, building the level, releasing it and applying a screen transition. The build step
 * rewrites tileMap in place, spawns objects and physics bodies from marker tiles, resets the
 * per-level counters and precomputes solid spans per sub-column for collision. All state is in
 * static fields shared across the class. Step 32 reads tileMap, mapWidth, mapHeight and
 * levelIndex, so these must hold the level before it runs. When both are pending, the lower bit 8
 * always runs first. startLoading passes a flag set to the resource loader and moves appState to
 * 61 once the loader reports completion.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    private static boolean loading;
    private static int stateCounter;
    private static int stateTimer;
    /**
     * Element 1 counts processed load steps, one for each bit cleared from pendingLoadSteps.
     */
    private static int[] progressCounters;
    private static short[][] shortTables;
    private static int selection;
    private static int level;
    private static int gameMode;
    private static int transitionParam;
    private static int keyState;
    private static int scrollOffset;
    /**
     * Declared volatile so that a write made by one thread is seen by another thread that reads
     * it, as the language guarantees.
     */
    private static volatile int asyncKeyState;
    private static int frameCounter;
    private static int appState;
    private static int viewMode;
    private static boolean active;
    private static int scaledMapHeight;
    private static int scaledMapWidth;
    private static int tickCount;
    /**
     * Holds six heights per shape, one per sub-column, indexed (shape - 2) * 6 + subColumn and
     * measured in sixths of a tile. A height of 0 leaves that sub-column without a solid top.
     */
    private static byte[] slopeProfiles;
    /**
     * The level build allocates this table once as 1020 rows of 8 ints and zeroes every entry on
     * each build.
     */
    private static int[][] objectTable;
    /**
     * Set to six collision sub-columns per tile column, so a map 20 tiles wide gives 120.
     */
    private static int columnCount;
    private static int mapWidthFine;
    private static int mapHeightFine;
    /**
     * Must already hold at least 90 entries: the level build fills the first 90 with -1 but never
     * allocates this array.
     */
    private static byte[] slotIds;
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
    private static int[] stageStats;
    private static int[] bonusStats;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Stored row-major at index row * mapWidth + col. The level build overwrites marker tiles and
     * end pieces in place.
     */
    private static byte[] tileMap;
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
    private static int timeLimit;
    private static char[] timerText;
    private static int bonusCount;
    /**
     * bonusTimers, bonusCollected, bonusActive and bonusVisible are reallocated on every level
     * build to exactly bonusCount entries.
     */
    private static int[] bonusTimers;
    private static boolean[] bonusCollected;
    private static boolean[] bonusActive;
    private static boolean[] bonusVisible;
    private static int bonusStartTick;
    private static byte[] bonusTypes;
    private static int startTileX;
    private static int startTileY;
    private static boolean reducedMode;
    private static boolean reducedModeOption;
    private static char[] digitChars;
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
    private static int levelIndex;
    /**
     * Has four entries, filled in scan order by gate marker tiles, with -1 marking an unused
     * entry.
     */
    private static int[] gateColumns;
    private static int[] gateTypes;
    private static int gateIndex;
    private static boolean levelStarting;
    private static boolean levelPaused;
    private static int[] trackTicks;
    private static byte[] trackStates;
    private static int[] trackValues;
    private static boolean launchStarted;
    private static boolean launchFinished;
    private static String statusText;
    /**
     * Bit mask of load steps still to run. Each call to processLoadStep clears and runs only the
     * lowest set bit.
     */
    private static int pendingLoadSteps;
    private static int pendingResource;

    // Runs the lowest pending load step; returns true once no steps remain.
    private boolean processLoadStep() {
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
                progressCounters[1]++;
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
                        alternateStage = true;
                        // Alternate stages are used only in game mode 0 with the alternateStages
                        // option on.
                        alternateStage = gameMode == 0 && alternateStages;
                        // Each level has two stages and each file holds six. Example: level 4 with
                        // the alternate stage gives stage 9, file "/levels1", entry 9 - 6 = 3.
                        int stageNumber = (level << 1) + (alternateStage ? 1 : 0);
                        int fileIndex = stageNumber / 6;
                        loadLevel(new StringBuffer().append("/levels").append(fileIndex).toString(), stageNumber - fileIndex * 6, false);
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
                                byte left = col > 0 ? tileMap[row * mapWidth + col - 1] : (byte) -1;
                                byte right = col < mapWidth - 1 ? tileMap[row * mapWidth + col + 1] : (byte) -1;
                                byte up = row > 0 ? tileMap[(row - 1) * mapWidth + col] : (byte) -1;
                                byte down = row < mapHeight - 1 ? tileMap[(row + 1) * mapWidth + col] : (byte) -1;
                                byte upRight = row > 0 && col < mapWidth - 1 ? tileMap[(row - 1) * mapWidth + col + 1] : (byte) -1;
                                byte upLeft = row > 0 && col > 0 ? tileMap[(row - 1) * mapWidth + col - 1] : (byte) -1;
                                byte downRight = row < mapHeight - 1 && col < mapWidth - 1 ? tileMap[(row + 1) * mapWidth + col + 1] : (byte) -1;
                                byte downLeft = row < mapHeight - 1 && col > 0 ? tileMap[(row + 1) * mapWidth + col - 1] : (byte) -1;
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
                    if (gameMode == 1) {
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
                    tickCount = 0;
                    scaledMapHeight = scaleDimension(mapHeight * 36);
                    scaledMapWidth = scaleDimension(mapWidth * 36);
                    for (int i = 0; i < 90; i++) {
                        slotIds[i] = -1;
                    }
                    if (slotX == null) {
                        slotX = new int[90];
                        slotY = new int[90];
                        slotState = new int[90];
                    }
                    slotCount = 0;
                    slotHead = 0;
                    slotTail = 0;
                    slotCursor = 0;
                    bonusCount = 0;
                    if (bonusTypes == null) {
                        bonusTypes = new byte[5];
                    }
                    resetPlayer();
                    for (int i = 0; i < 15; i++) {
                        stageStats[i] = 0;
                    }
                    for (int i = 0; i < 9; i++) {
                        bonusStats[i] = 0;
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
                                                if (level != 0) {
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
                                            startX = x;
                                            startY = y;
                                            launchStarted = false;
                                            launchFinished = false;
                                            if (!alternateStage) {
                                                if (level != 0) {
                                                    spawnObject((byte) 1, x, y + 24576, 0, 0, 0, 0, 0);
                                                } else if (level == 0) {
                                                    spawnObject((byte) 0, x, y + 24576, 0, 0, 0, 0, 0);
                                                }
                                            } else if (level != 0) {
                                                spawnObject((byte) 0, x, y + 24576, 0, 0, 0, 0, 0);
                                            }
                                            startTileX = col;
                                            startTileY = row;
                                            continue;
                                        }
                                    case 65:
                                        // Only mode 1 turns this marker into object type 4 and
                                        // clears it; in other modes the tile stays in the map.
                                        if (gameMode == 1) {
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
                                            if (bonusCount < 5) {
                                                addBody(10 + bonusCount, 4915200, 20480, x, y, 49152);
                                                bonusTypes[bonusCount] = bonusType;
                                                bonusCount++;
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
                                        if (gameMode == 0 && !reducedMode) {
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
                                            int height = groundHeightAt(spawnX);
                                            byte type;
                                            // The alternate stage ignores the layout and always
                                            // spawns type 8 (object 25), using the ground height
                                            // read at spawnX.
                                            if (alternateStage) {
                                                type = 8;
                                            } else {
                                                // Each level packs a 5-bit object type per spawn slot
                                                switch (type = (byte) (layout >> slot * 5 & 0x1f)) {
                                                    // Type 0 shifts y by -24576 and types 1, 6 and 7 by
                                                    // +24576, with types 0 and 1 also zeroing the
                                                    // height. Types 4 and 5 shift y by +196608.
                                                    case 0:
                                                        spawnY -= 24576;
                                                        height = 0;
                                                        break;
                                                    case 1:
                                                        height = 0;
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
                                                    spawnObject((byte) (type + 17), spawnX - 24576, spawnY, height, 0, 0, 0, 0);
                                                    spawnX += 18;
                                                } else if (type == 1) {
                                                    spawnObject((byte) (type + 17), spawnX - 32768, spawnY, height, 0, 0, 0, 0);
                                                    spawnObject((byte) (type + 17), spawnX + 32768, spawnY, height, 0, 0, 0, 0);
                                                }
                                            }
                                            spawnObject((byte) (type + 17), spawnX, spawnY, height, 0, 0, 0, 0);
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
                    for (int i = 0; i < bonusCount; i++) {
                        trackStates[i + 4] = 1;
                        trackValues[i + 4] = 0;
                        trackTicks[i + 4] = tickCount;
                    }
                    bonusTimers = null;
                    bonusTimers = new int[bonusCount];
                    for (int i = 0; i < bonusTimers.length; i++) {
                        bonusTimers[i] = -15;
                    }
                    bonusCollected = null;
                    bonusCollected = new boolean[bonusCount];
                    for (int i = 0; i < bonusCollected.length; i++) {
                        bonusCollected[i] = false;
                    }
                    bonusActive = null;
                    bonusActive = new boolean[bonusCount];
                    for (int i = 0; i < bonusActive.length; i++) {
                        bonusActive[i] = false;
                    }
                    bonusVisible = null;
                    bonusVisible = new boolean[bonusCount];
                    for (int i = 0; i < bonusVisible.length; i++) {
                        bonusVisible[i] = false;
                    }
                    bonusStartTick = tickCount;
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
                    if (gameMode == 1) {
                        // Mode 1 reads the level's time limit and writes it into timerText as
                        // characters from digitChars. Example: a limit of 45 puts the characters
                        // for 4 and 5 at positions 4 and 5.
                        timeLimit = (byte) readTableValue(10, level, 0);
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
     * pendingResource goes back to 0, appState becomes 61 and loading is cleared. A false result
     * leaves those three unchanged for a later call.
     */
    private static boolean startLoading(int flags, int resource) {
        if ((flags & 0x10) == 16) {
            cachedImage = null;
        }
        pendingResource = resource;
        int[] noData = null;
        if (loadResources(flags, noData, true, false)) {
            pendingResource = 0;
            appState = 61;
            loading = false;
            return true;
        }
        return false;
    }

    /**
     * Returns 256 when alternate stages are on in mode 0, else 512. It reads the option
     * alternateStages, not the per-stage alternateStage, so both stages of a level get the same
     * factor.
     */
    private static int getScaleFactor() {
        if (alternateStages && gameMode == 0) {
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
        levelIndex = level;
        return 131072 << levelIndex;
    }
}
