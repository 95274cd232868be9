/*
 * Turns keypad events into game input, runs debug keypad codes, stores settings and progress in
 * record stores, and holds fixed-point, packed-table and indexed-image helpers for the game. Key
 * presses and releases arrive on the event thread and are handled under one shared lock. They
 * update per-key bitsets and the game-action masks, and may trigger pause, menu or debug commands.
 * The state "la" saves only the language index and "gd" saves the progress block; both use one
 * scratch buffer and a single record per store, and a failed load falls back to handleCommand. A
 * loop on a separate thread repaints the canvas at a fixed target frame time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Everything is static, so all input, save and timing state is shared by every caller; only
 * restart and the MIDlet itself need an instance.
 */
public class AppTHQPiup extends MIDlet implements Runnable
{
    /** Target frame time in ms */
    static int          frameRate   = 60;

    private static GameCanvas   canvas;

    /** Synchronizes key events */
    private static Object       lock            = new Object();

    private static byte[]       audioData;

    private static int          lastTick;

    private static int screenWidth;
    private static int screenHeight;
    private static int camY;
    private static int focusIndex;
    private static int cursorIndex;
    /**
     * Slot 1 is the sound level that saveState writes into the progress record.
     */
    private static int[]    channelLevel = { 0, 3, 0 };
    /**
     * Fixed at 253 entries, which is the bound restart clears.
     */
    private static String[] stringTable  = new String[253];
    private static int[]    pixelBuffer  = new int[129];
    private static int[]    eventCounters;
    /**
     * Scratch buffer used by both loadState and saveState; it must be large enough for the longest
     * "gd" record, which is 38 bytes plus the length of byteBuffer.
     */
    private static byte[]   dataBlob;
    private static int levelIndex;
    private static int[]    indexTable;

    private static boolean audioLoaded2;
    private static boolean outfitsLoaded;
    private static long    lastLoadTime;
    private static boolean inMenu;

    private static short[][] glyphRanges;
    private static byte[][]  mapData;
    private static byte[][]  audioChunks;
    private static Image[] images;

    private static int frameCounter;
    private static int frameCount;
    private static int tickCount;

    private static short[][] charWidths;
    private static byte[][] animFrames;

    private static String titleText;

    private static int cameraX;
    /** Debug code typed on the keypad */
    private static int debugCode;

    /** Game action bits: held, pressed since last poll, released while still pending */
    private static long heldMask;
    /**
     * A bit set by a press is read as pressed until polled; if the key is released first,
     * releasedMask lets the release be applied after that poll.
     */
    private static long pressedMask;
    private static long releasedMask;

    /**
     * One bit per key code after masking with 0x1FF, so each of these three arrays needs at least
     * 64 bytes.
     */
    private static byte[] keyBitmap;
    private static byte[] keyPressMap;
    private static byte[] keyHoldMap;

    private static int    scrollPos;
    private static int    cursorCol2;
    private static int    columnWidth;
    /**
     * cachedBlobs, blobStrides and menuData are indexed together by readPackedValue: data bytes, a
     * row stride, and per-depth byte widths.
     */
    private static byte[][] cachedBlobs;
    private static byte[][] menuData;
    private static short[] blobStrides;
    private static int[]   optionX;
    private static int     languageCount;
    /** Current locale */
    private static String  currentLabel;
    private static int languageIndex;

    /** Installed language codes (comma separated string) */
    private static String   languageList;

    private static int activeSlot;
    private static int bestTime;
    private static int coins;
    private static int mode;
    private static String[] labels;
    private static int lastSelected;
    private static boolean dragStartY;
    private static int cursor;
    private static int[] actionCodes;
    /**
     * Gives millisecond timestamps for the last press, the last release and the audio toggle.
     */
    private static final Clock frameClock = new Clock();

    private static int currentIndex;

    private static int pendingMode;
    private static int[] actionStack;
    private static int frameLimit;
    private static int fadeMax;
    private static boolean musicOn;
    private static long lastEventTime;
    private static boolean busyB;
    private static boolean busyC;
    /**
     * Twelve bytes, read and written in the same order at the end of the "gd" record.
     */
    private static byte[] bestLevels;
    private static int checkCount;
    private static boolean[] flagTable;
    private static boolean autoMode;
    private static boolean altLabels;
    private static byte[] byteBuffer;
    private static byte     flagMask;
    private static int counterF;
    private static int bonusCount;
    private static int counterH;
    private static int bestCounter;
    private static char[] altHintChars;
    private static boolean expertMode;
    private static int unlockedLevel;
    private static int bonusPoints;
    private static int bonusLimit;
    private static boolean fastMode;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;


    /**
     * Runs on the event thread under lock. It updates the key bitsets, handles pause and soft
     * keys, then game actions, debug codes, menu cursor stepping and finally performAction. Each
     * step may consume the key and return early.
     */
    static final void applyKeyEvent(int key)
    {
        synchronized (lock)
        {
            if(key == 0)
                return;

            // Remember last time we received an event
            scrollPos = frameClock.millis();

            // Mark key state
            if(key >= -255 && key <= 255)
            {
                // Isolate key mapped in our bitsets
                int k2   = key & 0x01FF;
                // Negative codes wrap into the upper half: key -1 gives 0x1FF = 511, so idx 63 and
                // mask 1<<7.
                int idx  = k2>>3;
                int mask = 1<<(k2&7);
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
            int keyCopy = key;

            // '*' always resets the code to 0 so that digits can build a fresh value.
            if (keyCopy == Canvas.KEY_STAR)
                debugCode = 0;
            else
            if (keyCopy == Canvas.KEY_POUND)
            {
                // '#' with nothing typed just marks the code as finished.
                if (debugCode == 0) debugCode = -1;
                else
                {
                    int command = debugCode;
                    // The command switch runs only while flagP is set, and flagQ is cleared before
                    // every attempt. The audio, font and camera codes further down run either way.
                    if (flagP)
                    {
                        flagQ = false;
                        boolean cmdDirty = true;
                        int cmdSlot  = currentIndex;

                        switch(command)
                        {
                            case 0x2232:
                                for(int i = 0; i < 12; i++)
                                    bestLevels[i] = (byte) readPackedValue(10, i, 0);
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
                                    pendingMode = 56;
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
                                markGameOver();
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
                                    pendingMode = 56;
                                }
                                break;

                            case 0x9083:
                                for(int i = 0; i < 10; i++) addBonus(6000, altHintChars);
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

                        lastTick = frameClock.millis();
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
                }
            }
            else
            // On numeric keys, append them to the code
            if(keyCopy >= 0x30 && keyCopy <= 0x39)
            {
                // Each digit becomes one hex nibble: typing 8, 7, 8 after '*' gives 0x8, then
                // 0x87, then 0x878.
                debugCode <<= 4;
                debugCode |= keyCopy - 0x30;
            }

            // Key bitsets, masks and debug codes are already recorded above; only navigation and
            // actions are blocked while input is locked.
            if(isInputLocked())
                return;

            // Menu navigation mode
            if(frameLimit != 0)
            {
                // A non-zero frameLimit means a vertical list is active, and actionCodes holds the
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
                        current = stepCursor(actionCodes[currentIndex], frameLimit, true);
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
                // FIRE and -8 first try menu actions 5 and 4, then fall back to performAction with
                // the negated action code.
                if(action == Canvas.FIRE && tryMenuAction(5))
                    return;
                if(action == -8 && tryMenuAction(4))
                    return;
                if(performAction(-action))
                    return;
            }

            // Any key not consumed above ends with action 55.
            performAction(55);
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
            cursorCol2 = frameClock.millis();

            // Update key map to reflect current state
            if(key >= -255 && key <= 255)
            {
                // Isolate keys mapped in our bitsets
                int k2   = key & 0x01FF;
                int idx  = k2>>3;
                int mask = 1<<(k2&7);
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
        int dir = getDirectionY(pollInputMask());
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
     * order saveState writes. A missing store, an empty store or any exception hands the state
     * name to handleCommand.
     */
    private static void loadState(String state) {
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

                // The length of byteBuffer sets how many bytes are consumed here, so it must be
                // the same at save and load.
                for(int i = 0; i < byteBuffer.length; i++) byteBuffer[i] = buff[offset++];
                flagMask         = buff[offset++];

                // Four big-endian ints, 16 bytes, follow the flag byte.
                counterF         = readInt(buff, offset); offset+=4;
                bestCounter      = readInt(buff, offset); offset+=4;
                bonusCount       = readInt(buff, offset); offset+=4;
                counterH         = readInt(buff, offset); offset+=4;
                resetScoreDigits();
                addScore(bestCounter * 100);

                boolean keyPressed = isAnyKeyHeld();
                byte soundLevel = buff[offset++];

                // If busyC is set and a key is held, a stored sound level of 0 becomes 3, so sound
                // is switched on.
                if (busyC && keyPressed && soundLevel == 0) soundLevel = 3;

                setSoundState(soundLevel);
                setChannelActive((keyPressed && (soundLevel > 0)), 1);

                for(int i = 0; i < 12; i++) bestLevels[i]       = buff[offset++];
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
    private static void saveState(String state) {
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

                for(int i = 0; i < byteBuffer.length; i++) offset = writeByte(buff, offset, byteBuffer[i]);
                offset = writeByte(buff, offset, flagMask);

                offset = writeInt(buff, offset, counterF);
                offset = writeInt(buff, offset, bestCounter);
                offset = writeInt(buff, offset, bonusCount);
                offset = writeInt(buff, offset, counterH);
                // The sound level saved here is the slot loadState passes to setSoundState.
                offset = writeByte(buff, offset, (byte) channelLevel[1]);
                for(int i = 0; i < 12; i++) offset = writeByte(buff, offset, bestLevels[i]);
                size = offset;
                busyB = false;
            }

            // create=true means a first save makes the store.
            RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(
               "piup" + state, true);

            // Keeps exactly one record, so loadState can always read record id 1.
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
    private static int readUnsignedShort(byte[] buff, int offset) {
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
    private static int readPackedValue(int idx, int pitch, int depth)
    {
        // def[d] is the byte width of one entry at depth d; stride is the size of one block of the
        // outer dimension.
        byte[]  pblob   = cachedBlobs[idx];
        int stride  = blobStrides[idx] & 0xFFFF;
        byte[]  def     = menuData    [idx];
        int boff    = 0;
        // Each earlier depth skips stride times its width. With depth 0 and def[0] = 2, pitch 3
        // starts at byte 6 and reads bytes 6 and 7.
        for(int i = 0; i < depth; i++)    boff += stride * def[i];
        boff += pitch * def[depth];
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
    private static boolean isEndScreen()                  {   return currentIndex == 31;                                               }

    /**
     * Switches to language index, saves it to the "la" store, and reloads fonts and string offsets
     * only if a language was already active.
     */
    private void restart(int index)
    {
        // Read before setLocaleIndex runs, since that call may set currentLabel.
        boolean forceClean = currentLabel == null;
        setLocaleIndex(index);
        saveState("la");
        // Reload texts only when a language was already active
        if(!forceClean)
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
    private static String[] languageNames()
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
        // countCommas gives the number of items, so each field is compared exactly once.
        int total = countCommas(list);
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
    private static int countCommas(String str)
    {
        int count = 0, start = -1;
        // A comma at position 0 is not counted; the search then resumes from the next character.
        do if((start = str.indexOf(",", start + 1)) != 0) count++;
        while(start != -1);
        return count;
    }
}
