/*
 * The paint path of a MIDlet game. All state lives in static fields, and paintScreen does all its
 * work under one static lock. When isPaused() is true it draws only a fixed text with a command
 * bar. Otherwise it runs one logic frame and then draws. The logic frame drains a packed command
 * queue, polls a single Effect channel, ticks the frame clock, runs opcodes read from a packed
 * table row chosen by currentIndex, and clears the per-frame key bits. The draw step picks a
 * screen by currentIndex between beginFrame and endFrame. Overlays for titleText and checkResult
 * are painted last, on top of either branch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member shown is static, so all calls share one set of game state. instance is used where
 * an object method is needed, such as releaseImage and loadSplash in state 3.
 */
public class AppTHQPiup extends MIDlet implements Runnable {

    static int frameRate = 60;
    /**
     * Read in state 3 to call the image and splash methods; it must be set before that state is
     * drawn.
     */
    static AppTHQPiup instance;

    /**
     * The outer synchronized block in paintScreen holds this lock for the whole paint. The nested
     * synchronized block on the same object re-enters it without blocking, because Java monitors
     * are reentrant.
     */
    private static Object lock = new Object();
    /**
     * Drawing helpers read this instead of a parameter. Both branches of paintScreen that draw
     * through it set it to the paint Graphics and restore the old value afterwards.
     */
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int camY;
    private static int focusIndex;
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
     * A single Effect slot, so the polling loop in paintScreen runs exactly once per logic frame.
     */
    private static Effect[] channels = new Effect[1];
    /**
     * All three flags are cleared at the end of every logic frame, inside the inner lock.
     */
    private static boolean[] activeFlags = new boolean[3];
    /**
     * null draws no overlay, a zero-length string fills the top half of the screen with 65280, and
     * any other text is drawn in red over the background rect. The overlay is painted after
     * everything else in paintScreen.
     */
    static String checkResult;
    private static int levelIndex;
    private static boolean outfitsLoaded;
    private static boolean inMenu;
    private static boolean gameEnded;
    private static int frameCounter;
    private static byte[][] frameData;
    private static short[][] charWidths;
    private static byte[][] kerningValues;
    /**
     * When non-null, drawn as a full-screen overlay over a 6710886 fill, using font pageIndex and
     * a vertical offset derived from cameraX.
     */
    private static String titleText;
    private static int pageIndex;
    private static int cameraX;
    private static int cameraY;
    /**
     * Used as a bit mask: at the end of each logic frame, the bits set in frameStartMillis are
     * removed from it.
     */
    private static long heldMask;
    private static long lastTickMillis;
    private static long frameStartMillis;
    /**
     * keyBitmap, keyPressMap and keyHoldMap each have 64 bytes, indexed 0..63 by the clearing loop
     * at the end of a logic frame.
     */
    private static byte[] keyBitmap;
    private static byte[] keyPressMap;
    private static byte[] keyHoldMap;
    private static int scrollPos;
    private static int cursorCol2;
    private static int columnWidth;
    private static int columnOffset;
    private static byte[][] menuData;
    private static int[] optionX;
    private static int cursorX2;
    private static int cursorX3;
    private static int cursorY2;
    private static boolean hasSave;
    private static int activeSlot;
    private static int bestTime;
    private static final MenuItem[] menuItems;
    private static char alignMode;
    private static int level;
    private static int scoreValue;
    private static int mode;
    private static int bonusCounter;
    private static int hint;
    private static int firstVisible;
    private static int lastSelected;
    private static int menuIndex;
    private static boolean lastInputOk;
    private static int menuCursor;
    private static int cursor;
    private static boolean exiting;
    private static int[] actionCodes;
    /**
     * Ticked once per logic frame. Its getTime() feeds lastKey, the splash timers of state 3 and
     * menuCursor comparisons.
     */
    private static final Clock frameClock;
    /**
     * Selects both the drawing case in paintScreen and the row passed to readPackedValue for
     * per-state opcodes and flags.
     */
    private static int currentIndex;
    /**
     * Once lastKey, the clock time stored at the previous paint, reaches this value, each logic
     * frame calls performAction(54).
     */
    private static int endTick;
    private static int lastKey;
    private static boolean soundOn;
    private static boolean busy;
    private static boolean autoPlay;
    private static MenuItem currentMenu;
    private static int cursorX;
    private static int cursorY;
    /**
     * musicOn and vibrateOn are one-shot guards. Each lets its per-state action run once and then
     * stays true; the shown code never clears them.
     */
    private static boolean musicOn;
    private static boolean vibrateOn;
    /**
     * Set to true after each completed draw. The one-shot opcode and startThread calls therefore
     * wait until at least one frame has been drawn.
     */
    private static boolean soundOn2;
    private static int itemX;
    private static int itemY;
    private static int aboutShown;
    private static int[][] animTable;
    private static int rowStride;
    private static int bandStride;
    private static int columnStride;
    private static int countdown;
    private static int playerCount;
    private static int barWidth;
    private static int spriteCount;
    private static short[] nameTable;
    private static short[] codeTable;
    private static byte[] bitmapData;
    private static Image logoImage;
    private static int viewX;
    private static int viewH;
    private static int dragThreshold;
    private static int dragLimit;
    /**
     * Shared scratch buffer reused by several screens (cases 9, 56 and 86). Each use rebuilds its
     * contents, so no text survives between screens.
     */
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    /**
     * charBuffer2 and colChars are 8-glyph digit buffers. They are reset with fillChars using
     * digitGlyphs[0] before digits are added.
     */
    private static char[] charBuffer2;
    private static boolean[] dirtyFlags;
    private static boolean[] flagsB;
    private static char[] digitGlyphs;
    private static int bonusCount;
    private static int counterH;
    private static int bestCounter;
    private static char[] altHintChars;
    /**
     * Above 600000, state 20 shows the fixed string 205 instead of the counting display. Between 1
     * and 600000 it drives the countdown that ends at zero.
     */
    private static int colCount;
    private static char[] colChars;
    private static boolean maxed;
    private static boolean expertMode;
    private static boolean dirty;
    private static int textOffset;
    /**
     * Drained by 16 per drawn frame in expert mode of state 20, adding 7500 score each time.
     */
    private static int bonusPoints;
    private static boolean fastMode;
    private static int bonusStage;
    private static boolean[] enabledKeys;
    private static String emptyLabel;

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
                setClipArea(0, 0, Config.canvasWidth, Config.canvasHeight);
                setDrawColor(0xffffff);
                int f = fontStyle(true, true);
                String keyLabel = localizedText(5);
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, localizedText(0), f, f, 3);
                drawCommandBar(true, keyLabel, null, true, true);
                popTransform();
                screenGraphics = old;
                endFrame();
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
                                int id = (commandQueue[i] & 0xfc00000) >> 22;
                                if(id == 63)
                                {
                                    // An argument of 63 is passed on as -1.
                                    id = -1;
                                }
                                // This first pass runs newest first. Each entry hands its own
                                // index to removeEvents: type 2 with its argument, type 5 first
                                // with -1 for type 2 and then with its argument for type 5, and
                                // type 7 with -1 for both.
                                switch((commandQueue[i] & 0xf0000000) >> 28)
                                {
                                case 2:
                                    removeEvents(i, 2, id);
                                    break;

                                case 5:
                                    removeEvents(i, 2, -1);
                                    removeEvents(i, 5, id);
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
                            Effect surface = channels[i];
                            // When the effect's source has ended, releaseSlot and tryAssignUnit
                            // are called directly, not queued. They get encodeEvent values built
                            // from the source's channel offset by 4 and by 1 and its end; the
                            // second also carries the current volume.
                            if(surface != null && surface.source != null && surface.isPlaying() && surface.source.hasEnded())
                            {
                                int channel = surface.source.getChannel();
                                int end = surface.source.getEnd();
                                int volume = surface.getVolume();
                                releaseSlot(encodeEvent(channel + 4, end, 0, 0));
                                tryAssignUnit(encodeEvent(channel + 1, end, volume, 0));
                            }
                            // A finished clip with duration -1 calls pauseGame2 and breaks. With
                            // one channel, the break only skips the restart check below.
                            if(surface != null && surface.getClip() != null && surface.isDone(false) && surface.getDuration() == -1L)
                            {
                                pauseGame2();
                                break;
                            }
                            if(surface != null && surface.isDone(true))
                            {
                                surface.restart();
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
                    // lastKey still holds the time stored at the end of the previous logic step.
                    if(lastKey >= endTick)
                    {
                        performAction(54);
                    }
                    // The low byte of column 0 is run as an opcode every frame; the high byte is
                    // run once. Example: 0x05000012 runs opcode 0x12 each frame and opcode 5 once.
                    // The unsigned shift keeps the high byte in 0..255.
                    i = readPackedValue(0, currentIndex, 0);
                    executeOpcode(i & 0xff);
                    if(soundOn2)
                    {
                        if(!musicOn)
                        {
                            musicOn = true;
                            executeOpcode(i >>> 24);
                        }
                        if(!vibrateOn)
                        {
                            vibrateOn = true;
                            // Bits 8-15 of column 1 choose the thread to start; 255 means start
                            // none.
                            int stack = (readPackedValue(0, currentIndex, 1) >> 8) & 0xff;
                            if(stack != 255)
                            {
                                startThread(stack);
                            }
                        }
                    }
                    if(currentMenu != null)
                    {
                        // The menu updates before updateState, so updateState sees the menu's new
                        // state in the same frame.
                        currentMenu.update();
                        updateState();
                    }
                    // Per-frame key bits are cleared after all logic has run, so every step above
                    // saw the same input.
                    heldMask &= ~frameStartMillis;
                    frameStartMillis = 0L;
                    lastTickMillis = 0L;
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
                Graphics g2 = g;
                // Stored here so the endTick test in the next logic frame compares against this
                // frame's time.
                lastKey = frameClock.getTime();
                // Bits 0-7 of column 1 nonzero make this state redraw every frame. Otherwise it
                // redraws only when soundOn requests it or isPaused() is true.
                boolean f = (readPackedValue(0, currentIndex, 1) & 0xff) != 0;
                if(f || soundOn || isPaused())
                {
                    // soundOn is consumed by this draw. autoPlay takes busy's value only for the
                    // duration of the draw, and busy is cleared for the next request.
                    soundOn = false;
                    autoPlay = busy;
                    busy = false;
                    beginFrame(g2);
                    // Any index without a case, including 0, draws nothing between beginFrame and
                    // endFrame.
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
                        boolean flag;
                        // Steps 0-2 each wait 2000 clock units from menuCursor with the third
                        // argument true. Step 3 passes false.
                        switch(menuIndex)
                        {
                        case 0:
                            flag = isTimeUp(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        default:
                            flag = false;
                            break;

                        case 1:
                            flag = isTimeUp(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        case 2:
                            flag = isTimeUp(2000, frameClock.getTime() - menuCursor, true);
                            break;

                        case 3:
                            flag = isTimeUp(2000, frameClock.getTime() - menuCursor, false);
                            break;
                        }
                        if(flag)
                        {
                            // Steps 0-2 release the current image, advance and load the next
                            // splash. At step 3, lastInputOk makes checkSelection run only once
                            // however many frames follow.
                            if(menuIndex < 3)
                            {
                                a.releaseImage();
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
                        if(isActive())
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
                        int fgColor = bucketOf(bonusCount);
                        drawScreen(5, false);
                        drawPackedSprite(LayoutConfig.frameRect, 0, 0);
                        drawFrameBorder(true);
                        drawWheelMarkers(LayoutConfig.resultWidth >> 1, LayoutConfig.resultHeight - 40, fgColor);
                        setTextBuffer(getString(202));
                        // Placeholder 0 is the count, 1 is the bucket's label, and 2 is string 203
                        // only when bonusCount equals counterH, otherwise empty.
                        replaceArgument(textBuffer, 0, (new StringBuffer()).append("").append(bonusCount).toString());
                        replaceArgument(textBuffer, 1, getString(fgColor + 217));
                        replaceArgument(textBuffer, 2, bonusCount == counterH ? getString(203) : "");
                        drawTextWithHyphens(screenGraphics, 0, 0, screenWidth, screenHeight - 40, textBuffer.toString(), 1, 1, 3, false);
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
                        showTitledMessage(getString((fastMode ? 139 : 151) + (mode == 0 ? textOffset : scoreValue)), 3, false);
                        break;

                    case 14:
                        showTitledMessage(getString((fastMode ? 139 : 151) + (mode == 0 ? textOffset : scoreValue)), 3, false);
                        break;

                    case 15:
                        setDrawColor(0);
                        setDrawColor2(true);
                        paintTexts();
                        break;

                    case 16:
                        drawIconFrame(LayoutConfig.iconRect, true, 16710621);
                        break;

                    case 17:
                        showMessage(null, 3);
                        break;

                    case 18:
                        showMessage(getString(198), 3);
                        break;

                    case 19:
                        showMessage(getString(89), 3);
                        break;

                    case 20:
                        if(isActive())
                        {
                            drawScreen(3, false);
                        }
                        if(colCount > 600000)
                        {
                            // The text is drawn on one line when its width plus 18 fits the
                            // screen; otherwise it is wrapped inside longTextRect.
                            if(textWidth(0, getString(205)) + 18 < screenWidth)
                            {
                                drawCenteredText(0, getString(205), 3);
                            } else
                            {
                                drawPackedSprite(LayoutConfig.longTextRect, 0, 0);
                                drawTextWithHyphens(screenGraphics, 0, 0, screenWidth, screenHeight, getString(205), 0, 0, 3, false);
                                popTransform();
                            }
                        } else
                        {
                            paintProgress();
                            drawStringAt(0, getString(215), screenWidth >> 1, 0 + (viewH >> 1) - 2, 33);
                            drawScoreBox(0 + (viewH >> 1), colChars, false, false);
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
                                        fillChars(colChars, 8, digitGlyphs[0]);
                                        addDigits(bestCounter * 100, colChars);
                                    }
                                }
                            } else
                            if(colCount > 0)
                            {
                                // Both digit buffers count down each drawn frame. The end check
                                // below reads colCount after these two calls.
                                addDigitsCapped(-2000, altHintChars);
                                addDigits(-6000, colChars);
                                if(colCount <= 0)
                                {
                                    colCount = 0;
                                    fillChars(altHintChars, 8, digitGlyphs[0]);
                                    checkSelection();
                                    fillChars(colChars, 8, digitGlyphs[0]);
                                    addDigits(bestCounter * 100, colChars);
                                }
                            }
                        }
                        paintTexts();
                        break;

                    case 21:
                    {
                        if(isActive())
                        {
                            drawScreen(3, false);
                        }
                        // Converts remaining time to a percentage of 4000, capped at 100 or forced
                        // to 100 when maxed. Example: 1000 gives 25, and with bestCounter 80, next
                        // is (75*80)/100 = 60. colChars then shows 6000 and charBuffer2 shows
                        // (bonusCount-60)*100.
                        int remain = ((getRemainingTime() * 100) / 4000);
                        if(remain > 100 || maxed)
                        {
                            remain = 100;
                        }
                        // Both buffers are zero-filled each frame because addDigits adds to what
                        // the buffer already holds.
                        fillChars(colChars, 8, digitGlyphs[0]);
                        fillChars(charBuffer2, 8, digitGlyphs[0]);
                        int next = ((100 - remain) * bestCounter) / 100;
                        addDigits(next * 100, colChars);
                        addDigits((bonusCount - next) * 100, charBuffer2);
                        drawStringAt(0, getString(215), screenWidth >> 1, dragThreshold - 2, 33);
                        drawScoreBox(dragThreshold, colChars, false, false);
                        drawStringAt(0, getString(216), screenWidth >> 1, dragLimit - 2, 33);
                        drawScoreBox(dragLimit, charBuffer2, false, false);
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
                        drawStringAt(1, getString(200), LayoutConfig.panelX + (LayoutConfig.panelWidth >> 1), LayoutConfig.panelY + 6, 17);
                        int fgColor2 = bucketOf(bonusCount);
                        // The marker row sits 12 below a line at panelY+20 plus one font height.
                        // The wrapped text starts 24 below panelY+40 plus one font height, and its
                        // height is whatever remains of the panel.
                        drawWheelMarkers(LayoutConfig.panelX + (LayoutConfig.panelWidth >> 1), (LayoutConfig.panelY + 20 + getFontHeight(1)) + 12, fgColor2);
                        int y0 = (LayoutConfig.panelY + 40 + getFontHeight(1)) + 24;
                        drawTextWithHyphens(screenGraphics, LayoutConfig.panelX, y0, LayoutConfig.panelWidth, LayoutConfig.panelHeight - (y0 - LayoutConfig.panelY), getString(fgColor2 + 217), 1, 1, 17, false);
                        break;
                    }

                    case 23:
                        // Demo mode draws the same list with message 50 above it.
                        if(demoMode)
                        {
                            String s2 = getString(50);
                            drawScreen(2, false);
                            drawMessage(s2, 2);
                            int i3 = 0;
                            paintScrollList(0, i3);
                            paintTexts();
                            break;
                        }
                        drawScreen(2, false);
                        paintScrollList(0, 0);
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
                        if(!isActive() && (isCursorMode() ? cursorY2 : getSetting()) == lastSelected)
                        {
                            break;
                        }
                        drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
                        setDrawColor(0xffffff);
                        popTransform();
                        drawList(false);
                        showDialog();
                        break;

                    case 32:
                    {
                        renderFrame();
                        int progress = hint;
                        drawPackedSprite(LayoutConfig.logoRect, 0, 0);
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
                        drawIconFrame(LayoutConfig.highlightIconRect, true, 16245638);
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
                        setDrawColor(0xffffff);
                        break;

                    case 43:
                        if(isActive())
                        {
                            drawScreen(4, false);
                            drawPackedSprite(LayoutConfig.noticeRect, 0, 0);
                            drawTextWithHyphens(screenGraphics, 0, 0, screenWidth, screenHeight, getString(196), 1, 7, 3, true);
                            popTransform();
                        }
                        break;

                    case 44:
                    {
                        Graphics gr = screenGraphics;
                        // The whole outfit preview, its caption and the dialog are drawn only
                        // while isActive() is true. Each drawPackedSprite is paired with a
                        // popTransform.
                        if(isActive())
                        {
                            drawPackedSprite(LayoutConfig.backgroundRect, 0, 0);
                            setDrawColor(0xffffff);
                            drawPackedSprite(LayoutConfig.outfitRect, 0, 0);
                            drawOutfit(gr, 77, screenWidth / 2, screenHeight / 2);
                            popTransform();
                            drawPackedSprite(LayoutConfig.captionRect, 0, 0);
                            int style = fontStyle(true, false);
                            drawText(gr, 0, 0, screenWidth, screenHeight, localizedText(1), style, style, 17);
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
                        boolean showMarker = editing && counterH > 0 && (getRemainingTime() >> 6) % 50 > 25;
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
                                // The caret is "|" while caretTimer is below caretOnTime and a
                                // space otherwise, so the counterH digits that follow do not
                                // shift.
                                if(LayoutConfig.caretTimer < LayoutConfig.caretOnTime)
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
                        drawIconFrame(mode == 1 && dirty ? LayoutConfig.iconRectAlt : LayoutConfig.iconRect, true, 16710621);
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
                        int fgColor3 = bonusStage == 0 ? 2 : 3;
                        showPrompt(getString(37), fgColor3);
                        break;
                    }

                    case 74:
                    {
                        int fgColor4 = bonusStage == 0 ? 2 : 3;
                        showTitledMessage(getString(82), fgColor4, false);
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
                        // States 84 and 85 draw their prompt only while isPaused() is true;
                        // otherwise the frame stays blank.
                        if(isPaused())
                        {
                            showPrompt(getString(34), 2);
                        }
                        break;

                    case 85:
                        if(isPaused())
                        {
                            showPrompt(getString(75), 3);
                        }
                        break;

                    case 86:
                    {
                        String title = getString(83);
                        // bonusCounter is both the page number and the string id of the page text.
                        // Example: bonusCounter 1 shows text 1 with the counter "2" of "3", and
                        // both arrows are shown.
                        String s = getString(bonusCounter + 0);
                        int page = bonusCounter;
                        int pageCount = 3;
                        drawScreen(2, false);
                        paintEntry(LayoutConfig.frameRect, LayoutConfig.entryBackRect, LayoutConfig.entryFrontRect, false, false);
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
                        drawTextWithHyphens(screenGraphics, 0, 0, screenWidth, screenHeight, s, 1, 1, 3, true);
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
                        drawMessage(title, 2);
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
                    endFrame();
                    // autoPlay reflects busy only while the screen was being drawn.
                    autoPlay = false;
                    soundOn2 = true;
                }
                // Runs after every paint that is not paused, whether or not this frame was drawn.
                resetState();
            }
            if(titleText != null)
            {
                g.setColor(6710886);
                fillBox(g, 0, 0, w, h);
                // The overlay is 20 lines of the pageIndex font tall. Its y is -cameraX times
                // canvasHeight halved; example: cameraX 1 with canvasHeight 320 gives -160.
                int y = 20 * getFontHeight(pageIndex);
                drawText(g, 0, (-cameraX * Config.canvasHeight) / 2, w, y, titleText, pageIndex, pageIndex, 6);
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
                    setDrawColor(0xff0000);
                    int f = fontStyle(true, true);
                    drawText(g, 0, 0, screenWidth, screenHeight, checkResult, f, f, 20);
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

}
