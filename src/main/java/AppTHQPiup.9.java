/*
 * Runs the MIDlet's menu and game flow from shared static state. Menus are driven by tables: each
 * readEntry row packs condition, command and target bytes, which handleAction, selectItem and
 * handleTarget unpack. runCommand carries out the numbered commands, which change menus, softkeys,
 * scores, timers and run the per-tick game logic. Commands that need a follow-up action store it
 * in pendingAction rather than calling it directly, and processPendingAction dispatches it later.
 * pauseGame2 and resumeGame move appState between 1 and 2, stopping or restarting frameClock, the
 * single effect channel and thread 1 together. Repaint requests build up through markDirty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    static AppTHQPiup instance;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int[] stateValues = new int[72];
    private static Effect[] channels = new Effect[1];
    /**
     * Per-channel on/off flags; the shown commands read and toggle only index 1, through
     * setChannelActive.
     */
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean audioReady;
    /**
     * Per-channel level; case 67 cycles index 1 through 0..4 and passes the new value to
     * setChannelLevel.
     */
    private static int[] channelLevel = {0, 3, 0};
    private static boolean[] activeFlags = new boolean[3];
    private static int[] channelOwner = {-1, -1, -1};
    private static int[] itemPositions;
    private static int menuSoftkeys;
    private static int[] itemOffsets;
    private static boolean inputLocked;
    private static boolean paintBusy;
    private static boolean progressReset;
    private static byte[][] resourceData;
    private static boolean listWrapped;
    private static int listTop;
    private static int listVisible;
    private static boolean threadsCleared;
    private static byte[][] imageData;
    private static short[][] menuTables;
    private static byte[][] stringData;
    private static int textLines;
    private static long heldMask;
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
    private static int selectedIndex;
    private static boolean textDirty;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static char separator;
    private static int currentLevel;
    private static int gameMode;
    private static int levelStartX;
    private static int levelStartY;
    private static int selectedCharacter;
    private static int livesLeft;
    private static int levelTicks;
    private static boolean cursorMoved;
    private static int frameDelay;
    private static int frameCount;
    /**
     * Holds 1 while running and 2 while paused; pauseGame2 and resumeGame only act on those
     * values. Being volatile, a write made on one thread is seen by the others.
     */
    private static volatile int appState;
    private static boolean exiting;
    private static volatile boolean loaded;
    private static byte[][] menuScripts;
    /**
     * Cursor position per menu, indexed by menu number, so each menu keeps its own cursor when it
     * is left and re-entered.
     */
    private static int[] menuCursors;
    /**
     * Time base for menu timing and the game; it is paused and restarted with the game, and it is
     * the parent of activeClock.
     */
    private static final Clock frameClock;
    private static int currentIndex;
    /**
     * -1 means nothing is queued; handleAction resets it on entry, so a value set by a command it
     * runs survives until the next processPendingAction.
     */
    private static int pendingAction;
    /**
     * Action per softkey slot, where -128 marks an empty slot.
     */
    private static int[] softkeyActions;
    private static int[] itemActions;
    private static int itemCount;
    /**
     * menuStartTime and menuEndTime bound the current menu's timed window; getMenuTime measures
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
    private static boolean autoPlay;
    private static MenuItem currentMenu;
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
    /**
     * Parent link per menu number, with 0 meaning no link; selectItem and the -4 target use it as
     * a back stack.
     */
    private static int[] parentMenus;
    private static String statusText;
    private static int deathLine;
    private static int tileSize;
    private static int tickCount;
    private static int stepCounter;
    private static int bonusTimer;
    private static int lastKey;
    private static int[] velocities;
    private static byte[] entityFlags;
    private static int[] entityX;
    private static int[] entityY;
    private static int mapWidth;
    private static short[] tileFlags;
    private static byte[] tileMap;
    private static Graphics graphics;
    private static long lastFrameTime;
    private static boolean demoMode;
    private static String demoUrl;
    private static boolean firstLaunch;
    private static boolean optionsChanged;
    private static boolean initialized;
    private static boolean demoLimited;
    private static int demoTimeLimit;
    private static int demoStage;
    private static int demoStageCount;
    private static byte[] bestScores;
    private static int levelScore;
    private static boolean newBest;
    private static char[] scoreChars;
    private static boolean[] levelFlags;
    private static int visibleMinX;
    private static int visibleMinY;
    private static int visibleMaxX;
    private static int visibleMaxY;
    private static boolean hardMode;
    private static boolean hardModeSelected;
    private static boolean resultsShown;
    private static byte[] saveBuffer;
    private static char[] blankChars;
    private static int totalScore;
    private static int highScore;
    private static int levelBonus;
    private static char[] timeChars;
    private static int elapsedTime;
    private static char[] bonusChars;
    private static boolean timerRunning;
    private static boolean bonusLevel;
    private static boolean levelActive;
    private static int levelsUnlocked;
    private static int goalX;
    private static int goalY;
    private static int bonusCount;
    private static int remainingBonus;
    private static boolean goalByPlayer;
    private static boolean cheatsEnabled;
    private static int activeClockState;
    private static int playTime;
    private static Clock activeClock;
    private static boolean menuScreen;
    private static boolean[] messageFlags;
    private static String moreGamesUrl;
    private static String infoUrl;
    private static String upgradeUrl;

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
            ((Canvas) canvas).repaint();
        }
    }

    /**
     * Does nothing while exiting or when not running. Flips the state first, drops held keys,
     * pauses the channel, then pauses the clock and clears thread 1, so no further game time
     * builds up while paused.
     */
    private static void pauseGame2() {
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
            ((Canvas) canvas).repaint();
        }
    }

    static final int getTicks() {
        return frameClock.getTime();
    }

    /**
     * Time spent in the current menu, capped at its window; for example, start 1000, end 1500 and
     * clock 2000 give min(1000, 500) = 500.
     */
    private static int getMenuTime() {
        return min(frameClock.getTime() - menuStartTime, menuEndTime - menuStartTime);
    }

    // -128 marks an empty softkey slot
    private static String getLeftSoftkeyLabel() {
        int action;
        // The primary slot 0 falls back to slot 5; if both are empty the caller gets null and
        // shows no label.
        if ((action = softkeyActions[0]) == -128) {
            action = softkeyActions[5];
        }
        if (action == -128) {
            return null;
        }
        return getLabel(action);
    }

    private static String getRightSoftkeyLabel() {
        int action;
        // Same fallback as the left key, with slot 1 backed by slot 3.
        if ((action = softkeyActions[1]) == -128) {
            action = softkeyActions[3];
        }
        if (action == -128) {
            return null;
        }
        return getLabel(action);
    }

    /**
     * Returns false, without dispatching, when the slot holds the -128 marker.
     */
    private static boolean triggerSoftkey(int slot) {
        int action;
        if ((action = softkeyActions[slot]) == -128) {
            return false;
        }
        handleAction(action);
        return true;
    }

    private static void setMenuCursor(int cursor) {
        // Stores the cursor for whichever menu is current, then asks for a partial repaint.
        menuCursors[currentIndex] = cursor;
        markDirty(false);
    }

    private static int getItemAction(int index) {
        // An index at or past itemCount yields the empty marker -128 rather than reading
        // itemActions.
        if (itemCount <= index) {
            return -128;
        }
        return itemActions[index];
    }

    static final void markDirty(boolean full) {
        // fullRepaint uses OR, so an earlier full request is kept.
        repaintNeeded = true;
        fullRepaint = full || fullRepaint;
    }

    static final boolean isActive() {
        // True when autoPlay is set or the game is paused.
        if (!autoPlay && !isPaused()) {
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
        int entry = readEntry(0, currentIndex, 0);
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
        exitCommandDone = false;
        menuLaidOut = false;
        menuScrolled = false;
        // Entry command for the new menu, read from its own row now that currentIndex points to
        // it.
        runCommand(readEntry(0, currentIndex, 0) >> 16 & 0xff);
        int menuType;
        // The low byte of column 2 sets the menu type: 1 sets up a scroller, 2 loads a list and
        // its stored choice.
        if ((menuType = readEntry(0, currentIndex, 2) & 0xff) == 1) {
            prepareScroller();
        } else if (menuType == 2) {
            listSize = getListLength();
            // Clamps a stored choice that is past the list's end; with 3 items and a stored choice
            // of 5, the selection becomes 2 and is written back through setSelection.
            if ((listSelection = getListChoice()) >= listSize) {
                setSelection(listSelection = listSize - 1);
            }
        }
        layoutMenu();
        // The clock is reset before menuStartTime is read, so getMenuTime starts near zero for
        // each menu.
        frameClock.reset();
        menuStartTime = frameClock.getTime();
        // The timeout is only set when action 54's condition holds; otherwise menuEndTime keeps
        // its previous value.
        if (checkCondition(getActionEntry(54) & 0xff)) {
            int duration;
            // The upper 16 bits of column 1 give the duration; for example 2000 with start 500
            // gives end 2500, and 0 means no limit.
            if ((duration = readEntry(0, currentIndex, 1) >>> 16) > 0) {
                menuEndTime = menuStartTime + duration;
            } else {
                menuEndTime = Integer.MAX_VALUE;
            }
        }
        switchingMenu = false;
        // A full repaint only when the menu actually changed.
        markDirty(previous != target);
    }

    /**
     * Same as triggerSoftkey but also clears key bits after dispatch, so the press is not seen
     * again.
     */
    private static final boolean handleSoftkey(int slot) {
        if (softkeyActions[slot] != -128) {
            triggerSoftkey(slot);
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
        // In menus 49, 56, 73 and 81 the list selection goes through wrapIndex, and setSelection
        // runs only when the value changes.
        if (listSize > 0) {
            int oldSelection = listSelection;
            switch (currentIndex) {
                case 49:
                case 56:
                case 73:
                case 81:
                    listSelection = wrapIndex(listSelection, listSize, true);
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
        if (!checkCondition((entry = getActionEntry(action)) & 0xff)) {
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
                if (updateOutfitCache(2, (int[]) null, true, false)) {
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
                resetCounters();
                return;
            case 9:
                setSoftkeys(41016, 1);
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
                        int mode;
                        if ((mode = gameMode) == 0) {
                            if (!bonusLevel) {
                                // Levels 0..10 unlock the next one and set currentLevel to the new
                                // unlock count; finishing level 11 sets currentLevel to 12, which
                                // the high-score check below tests.
                                if (level + 1 < 12) {
                                    setProgress(0, level + 1);
                                    levelsUnlocked++;
                                    markProgress(0, level);
                                    currentLevel = levelsUnlocked;
                                } else {
                                    currentLevel = 12;
                                }
                                // Finishing the first level also calls unlockReward(1).
                                if (level == 0) {
                                    unlockReward(1);
                                }
                                setProgress(1, level);
                                int bonusBase = 0;
                                // The base is 20000 in normal mode ((20000*4)>>2) or 40000 in hard
                                // mode; elapsedTime 100000 gives 20000 - 3000 = 17000. Past 600000
                                // the bonus is 0.
                                if (elapsedTime <= 600000) {
                                    levelBonus = (bonusBase = 20000 * (hardMode ? 8 : 4) >> 2) - elapsedTime * 30 / 1000;
                                    totalScore += levelBonus;
                                } else {
                                    levelBonus = 0;
                                }
                                if (currentLevel == 12 && highScore < totalScore) {
                                    highScore = totalScore;
                                }
                                // Blanks the 8 bonus characters, then writes bonusBase * 100 into
                                // them.
                                fillChars(bonusChars, 8, blankChars[0]);
                                formatNumber(bonusBase * 100, bonusChars);
                                break;
                            }
                            // Bonus-level branch: a flat 2500, then 75 per 16 units of bonusCount;
                            // bonusCount 160 gives 2500 + 750 = 3250.
                            resetLevel();
                            levelBonus = 2500;
                            addScore(2500 * 100);
                            levelBonus += 75 * (bonusCount >> 4);
                            totalScore += levelBonus;
                            break;
                        }
                        // In other modes the level's best is kept per slot; newBest shows whether
                        // this run beat it.
                        int slot = level;
                        if (levelScore > bestScores[slot]) {
                            // Stored as a byte, so the saved best holds only the low 8 bits of
                            // levelScore.
                            bestScores[slot] = (byte) levelScore;
                            newBest = true;
                            break;
                        }
                        newBest = false;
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
                fillChars(bonusChars, 8, blankChars[0]);
                fillChars(timeChars, 8, blankChars[0]);
                addScore(levelBonus * 100);
                bonusCount = 0;
                elapsedTime = 0;
                updateDisplay();
                return;
            case 22:
                return;
            case 23:
                {
                    // one game tick
                    playTime += 60;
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
                        // A bonus level in mode 0 drains bonusCount by 8 (10 in hard mode) on odd
                        // frames and holds velocities[1] at -819200 while any remains.
                        if (gameMode == 0 && bonusLevel) {
                            if (bonusCount > 0) {
                                if ((frameCount & 1) == 1) {
                                    bonusCount -= hardMode ? 10 : 8;
                                }
                                if (velocities[1] != -819200) {
                                    velocities[1] = -819200;
                                }
                            } else {
                                // Once the bonus is gone, an upward velocity halves each tick and
                                // an effect spawns at entity 1 on every 16th tick, when the low
                                // four bits of tickCount are all set.
                                if (velocities[1] < 0) {
                                    velocities[1] = velocities[1] >> 1;
                                    if ((tickCount & 0xf) == 15) {
                                        spawnEffect(entityX[1], entityY[1]);
                                    }
                                }
                                // Bit 0 of entity 0's flags costs a life here, and in the normal
                                // branch only once remainingBonus is 0 or less.
                                if ((entityFlags[0] & 1) == 1) {
                                    loseLife();
                                }
                            }
                        } else {
                            if (gameMode == 0) {
                                // The clock on screen moves 60 per tick in mode 0 only, matching
                                // the playTime step above.
                                advanceClock(60, timeChars);
                            }
                            if (remainingBonus <= 0 && (entityFlags[0] & 1) == 1) {
                                loseLife();
                            }
                        }
                        tickCount++;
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
                                    if ((tileType = tileMap[tile]) >= 32 && tileType <= 43 && randomInt(20) == 0) {
                                        spawnParticle(px, py, tileType, 32);
                                    } else if (tileType >= 91 && tileType <= 102 && randomInt(5) == 0) {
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
                        if (entityY[0] >= deathLine) {
                            loseLife();
                        }
                        // Unless goalByPlayer is set, entities 2 and 3 trigger the goal within
                        // 98304 on both axes (two tile steps); otherwise entity 0 must be within
                        // 196608 (four steps).
                        if (!goalByPlayer) {
                            if (abs(entityX[3] - goalX) <= 98304 && abs(entityY[3] - goalY) <= 98304
                                    || abs(entityX[2] - goalX) <= 98304 && abs(entityY[2] - goalY) <= 98304) {
                                reachGoal();
                                pendingAction = 56;
                            }
                        } else if (abs(entityX[0] - goalX) <= 196608 && abs(entityY[0] - goalY) <= 196608) {
                            reachGoal();
                            pendingAction = 56;
                        }
                        // The view is updated last, after all movement and goal checks.
                        updateView();
                    }
                    return;
                }
            case 24:
                openUrl(demoUrl);
                return;
            case 25:
                setSoftkeys(4105, 0);
                return;
            case 26:
                instance.openItem(selectedIndex);
                return;
            case 27:
                {
                    int delta;
                    // A vertical key moves selectedIndex by the returned step and consumes the
                    // key, so holding it does not repeat on later ticks.
                    if ((delta = getVerticalDelta(readKeys())) != 0) {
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
                if (loaded && getMenuTime() >= 200) {
                    pendingAction = 59;
                }
                return;
            case 30:
                menuScreen = false;
                // refreshScreen runs only when setSoftkeys reports true.
                if (setSoftkeys(menuSoftkeys, 64)) {
                    refreshScreen();
                }
                return;
            case 31:
                refreshScreen();
                return;
            case 32:
                selectedCharacter = 0;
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
                    setSoftkeys(flags, 2);
                    return;
                }
            case 37:
                if (setSoftkeys(4, 0)) {
                    // Asks for garbage collection only when the softkey change reports true.
                    System.gc();
                }
                return;
            case 38:
                if (setSoftkeys(4, 0)) {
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
                    setSoftkeys(flags, 1);
                    return;
                }
            case 40:
                refreshScreen();
                showMessage(getMessageText());
                return;
            case 41:
                menuScreen = true;
                setSoftkeys(0x88 | getBackFlags() | getMenuFlags() | 0x20 | 0x1000, 56);
                return;
            case 42:
                openUrl(moreGamesUrl);
                return;
            case 43:
                resetGame();
                currentLevel = 0;
                // List choice 1 selects hard mode and sets both the current and selected flags.
                hardModeSelected = hardMode = getListChoice() == 1;
                return;
            case 44:
                currentLevel = levelsUnlocked;
                return;
            case 45:
                showMessage(getString(gameMode == 0 ? 58 : 59));
                return;
            case 46:
                showMessage(getString(61 + getListChoice()));
                return;
            case 47:
                resetGame();
                return;
            case 48:
                menuScreen = true;
                setSoftkeys(0x88 | getBackFlags() | getMenuFlags() | 0x20 | 0x1000, 57);
                return;
            case 49:
                setSoftkeys(32888, 0);
                return;
            case 50:
                // The cursor of the current menu picks between strings 210 (cursor 0) and 209,
                // formatted with totalScore.
                showMessage(formatText(menuCursors[currentIndex] == 0 ? 210 : 209, totalScore));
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
                gameMode = 0;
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
                setSoftkeys(2057, 512);
                return;
            case 58:
                setSoftkeys(32824, 1024);
                return;
            case 59:
                {
                    initialized = true;
                    loadSettings();
                    String cheats;
                    // A missing property means false; otherwise the trimmed value must equal
                    // "TRUE" exactly, which is case-sensitive.
                    cheatsEnabled = (cheats = readProperty("Enable-Cheats")) != null && "TRUE".equals(cheats.trim());
                    String demo;
                    demoMode = (demo = readProperty("Demo-Mode")) != null && "TRUE".equals(demo.trim());
                    demoUrl = readProperty("Demo-Mode-Game-Url");
                    firstLaunch = true;
                    loadRecords();
                    loadOptions();
                    // Settings, records and options load first, then the save buffer, level state
                    // and game are set up, and the unlock count starts at 0.
                    saveBuffer = new byte[2];
                    resetLevel();
                    initGame();
                    levelsUnlocked = 0;
                    return;
                }
            case 60:
                openUrl(upgradeUrl);
                return;
            case 61:
                setSoftkeys(2073, 0);
                return;
            case 62:
                setSoftkeys(menuSoftkeys, 128);
                return;
            case 63:
                setSoftkeys(menuSoftkeys, 0);
                return;
            case 64:
                resetProgress();
                progressReset = true;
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
                    if ((delta = getHorizontalDelta(readKeys())) != 0) {
                        int step = delta;
                        int itemAction;
                        if ((itemAction = getItemAction(menuCursors[currentIndex])) == 21) {
                            int level;
                            // Cycles the level through 0..4 in both directions: 4 + 1 wraps to 0
                            // and 0 - 1 wraps to 4.
                            if ((level = channelLevel[1] + step) >= 5) {
                                level = 0;
                            }
                            if (level < 0) {
                                level = 4;
                            }
                            setChannelLevel(level);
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
                    if ((itemAction = getItemAction(menuCursors[currentIndex])) == 22) {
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
                    // Ignores input for the first 150 of the menu, then cycles selectedCharacter
                    // through 0..2 and queues action 63 after each change.
                    if (getMenuTime() >= 150) {
                        int delta;
                        if ((delta = getHorizontalDelta(readKeys())) == -1) {
                            if (--selectedCharacter < 0) {
                                selectedCharacter = 2;
                            }
                            pendingAction = 63;
                            break;
                        }
                        if (delta == 1) {
                            if (++selectedCharacter >= 3) {
                                selectedCharacter = 0;
                            }
                            pendingAction = 63;
                        }
                    }
                    return;
                }
            case 70:
                setSoftkeys(menuSoftkeys, 1);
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
            int cursor = menuCursors[currentIndex];
            handleAction(itemActions[cursor]);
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
                int index = readEntry(2, target - 90, 0);
                while (true) {
                    int entry;
                    if (checkCondition((entry = readEntry(3, index, 0)) & 0xff)) {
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
}
