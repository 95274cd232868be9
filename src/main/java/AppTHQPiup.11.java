/*
 * Runs the game as a single MIDlet whose state lives entirely in static fields, so every method
 * here reads and writes the same globals. loadLevelData decodes the level bytes into mapWidth,
 * mapHeight, bitmapData, tileBits and the object and path tables, which drawTile and drawMarker
 * then read cell by cell. initLayout derives the view, buffer and HUD geometry from LayoutConfig,
 * and it ends by calling updateCameraBounds, which in turn runs updateViewTarget to move the
 * camera and recompute the visible tile range. Score and timer values are kept as arrays of digit
 * characters, updated with carry arithmetic and drawn by drawScoreBox. Entity positions and camera
 * targets use a scaled unit that scaleUp and scaleDown convert to and from pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    private static GameScreen canvas;
    private static Graphics bufferGraphics;
    private static int state;
    private static int nextState;
    private static int stateTime;
    private static int menuIndex;
    private static int menuCount;
    private static SpriteSheet[] sprites = new SpriteSheet[19];
    private static boolean[] channelActive = new boolean[3];
    private static int[] channelSound = {-1, -1, -1};
    private static byte[] levelData;
    private static boolean levelLoaded;
    private static short[][] shortTables;
    private static byte[] resourceBytes;
    private static byte[][] byteTables;
    private static short[][] packedTables;
    private static byte[][] resourceBlocks;
    private static int loadStep;
    private static long lastFrameTime;
    private static int tickCount;
    private static int frameDelay;
    private static String pendingText;
    private static char lastChar;
    private static int coins;
    private static int mode;
    private static int inputState;
    private static int inputPressed;
    private static int inputReleased;
    private static Thread[] workerThreads;
    private static int pointerX;
    private static int pointerY;
    private static int frameCount;
    private static int loopCount;
    private static int sleepTime;
    private static int pauseTime;
    private static volatile int pendingKey;
    private static int[] actionCodes;
    private static int currentIndex;
    private static int previousIndex;
    private static int[] menuItems;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean running;
    private static int[] menuOffsets;
    private static String messageText;
    private static int worldHeight;
    private static int linkLoaded;
    private static int cameraTicks;
    private static byte[] entityFlags;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] cellEdgeA;
    private static int[] cellEdgeB;
    private static int[] entityRadius;
    private static int[] entityAnim;
    private static byte[] entityTypes;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityDX;
    private static int[] entityDY;
    private static int mapWidth;
    private static int mapHeight;
    private static int objectCount;
    /**
     * One int per map cell, indexed by y * mapWidth + x. loadLevelData ORs the four upper layers
     * into it, and drawTile reads it as four 8-bit fields, two per pass.
     */
    private static int[] tileBits;
    private static byte[] objectTypes;
    private static short[] objectX;
    private static short[] objectY;
    private static short[] pathX;
    private static short[] pathY;
    /**
     * One byte per cell, filled from level layer 0. drawMarker raises entries below 30 to 0x7F.
     */
    private static byte[] bitmapData;
    private static Image logoImage;
    private static int cameraX;
    private static int cameraY;
    private static int cameraFixedX;
    private static int cameraFixedY;
    private static int scrollPosX;
    private static int scrollPosY;
    private static int viewWidth;
    private static int viewHeight;
    private static long packedViewSize;
    private static int halfViewHeight;
    private static int halfViewWidth;
    private static int topMargin;
    private static int contentBottom;
    private static int panelSize;
    private static int scoreWidth;
    private static int timerWidth;
    private static int scoreDigitX;
    private static int timerDigitX;
    private static int digitOffset;
    private static int visibleCols;
    private static int visibleRows;
    /**
     * One flag per tile of the visible grid, sized visibleCols * visibleRows by initLayout.
     */
    private static boolean[] dirtyTiles;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int upperThird;
    private static int lowerThird;
    private static StringBuffer textBuffer;
    private static String statusText;
    private static boolean messageShown;
    private static boolean paused;
    private static boolean endPending;
    private static boolean eventsActive;
    private static int eventStartTime;
    private static int[] eventTexts;
    private static byte[] eventParams;
    private static int eventReadIndex;
    private static int eventCount;
    /**
     * Per-level counts for 12 levels. buildStatsText sums them, getStatsLabel reads one, and
     * initStatBuffer zeroes them.
     */
    private static byte[] levelCollected;
    private static int counterValue;
    private static int counterMax;
    private static boolean counterDone;
    private static char[] counterChars;
    private static boolean[] unlockedItems;
    /**
     * clampLimit only ever lowers progress[0]. resetState sets progress[1] to -1, so setLimit's
     * grow-only rule accepts any first value of 0 or more.
     */
    private static byte[] progress;
    private static byte flagBits;
    private static int bonusState;
    /**
     * Every digit array stores entries of this table, and the arithmetic takes digit -
     * digitChars[0] as the numeric value, so the ten characters must be consecutive.
     */
    private static char[] digitChars;
    private static int bonusCount;
    private static int roundCounter;
    private static int bestCounter;
    /**
     * Eight characters each, with position 7 the lowest. drawScoreBox shows positions 0 to 5 and
     * reads position 6 only for the rolling effect.
     */
    private static char[] timeDigits;
    private static int scoreValue;
    private static char[] scoreDigits;
    private static int scoreBonus;
    private static boolean expertMode;
    private static int bonusTimer;
    private static int bonusPoints;
    private static int hitsRemaining;
    private static int lastHitTime;
    private static boolean fastMode;
    private static int rowIndex;
    private static int maxCameraX;
    private static int minCameraX;
    private static int minCameraY;
    private static int maxCameraY;
    private static boolean facingRight2;
    private static int targetDX;
    private static int targetDY;
    private static boolean bonusActive;
    private static int currentTime;
    private static Clock clock;
    private static boolean levelStarted;
    private static int firstTileRow;
    private static int lastTileRow;
    private static int firstTileCol;
    private static int lastTileCol;
    private static boolean[] visitedTiles;

    /**
     * Draws one 36-pixel map cell at a screen position. Pass 0 paints a background gradient plus
     * the markers in the two high bytes of the cell's tileBits, and pass 1 paints the markers in
     * the two low bytes.
     */
    private static void drawTile(Graphics g, int tileX, int tileY, int screenX, int screenY, int pass) 
	{
		int idx = mapWidth * tileY + tileX;
		int lIdx = tileY * mapWidth + tileX << 5;
		int item = tileBits[lIdx >> 5];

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
			fillGradient(g, screenX, screenY, 36, 36, interpolateRgb(cellEdgeA[rowIndex], cellEdgeB[rowIndex], edgeL), interpolateRgb(cellEdgeA[rowIndex], cellEdgeB[rowIndex], edgeH));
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
				// bitmapData.
				default:
					return;
			}

			// Drawing a coloured box raises the cell's bitmapData entry to 0x7F when it is below
			// 30. Bytes are signed, so stored values of 128 or more read as negative and are
			// raised too.
			if (bitmapData[tileIndex] < 30)
			{
				bitmapData[tileIndex] = 0x7F;
			}

			fillBox(graphics, x, y, 36, 36);
		}
	}

    /**
     * True when the cell lies inside the loaded map; it relies on mapWidth and mapHeight set by
     * loadLevelData.
     */
    private static boolean inBounds(int x, int y) 
    {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
    }

	/**
	 * Recomputes all screen-dependent geometry and resets the scroll. scoreWidth and timerWidth
	 * must already be set because the digit positions use them, and so must linkLoaded and
	 * worldHeight because updateCameraBounds runs at the end.
	 */
	private static void initLayout()
	{
		scrollPosY = scrollPosX = 0;
        viewWidth = LayoutConfig.screenWidth;
        viewHeight = LayoutConfig.screenHeight;
        // width in the upper half-word, height in the lower one
        packedViewSize = 0L | viewWidth << 16 | viewHeight;
        // Half the view size, converted with scaleUp, lets the camera code turn a centre target
        // into a top-left position in the same unit.
        halfViewHeight = scaleUp(viewHeight) >> 1;
        halfViewWidth = scaleUp(viewWidth) >> 1;
        topMargin = 20;
        contentBottom = viewHeight - 40;
        panelSize = LayoutConfig.highResolution ? 108 : 54;
        // X of the rightmost score digit: the screen centre plus half the box width, minus one
        // 18-pixel digit. drawScoreBox steps left 18 pixels per digit from here.
        scoreDigitX = (LayoutConfig.screenWidth >> 1) + (scoreWidth >> 1) - 18;
        timerDigitX = (LayoutConfig.screenWidth >> 1) + (timerWidth >> 1) - 18;
        digitOffset = 9;
        // Enough tiles to cover the view at any scroll offset: one extra when the size divides by
        // 36, two otherwise. A 240-pixel width gives 6 + 2 = 8 columns and a 288-pixel buffer.
        visibleCols = viewWidth / 36 + (viewWidth % 36 > 0 ? 2 : 1);
        visibleRows = viewHeight / 36 + (viewHeight % 36 > 0 ? 2 : 1);
        dirtyTiles = new boolean[visibleCols * visibleRows];
        bufferWidth = visibleCols * 36;
        bufferHeight = visibleRows * 36;
        lowerThird = 0 + (viewHeight << 1) / 3;
        upperThird = 0 + viewHeight / 3;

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
		// The off-screen buffer is prepared only once logoImage has been loaded.
		if (logoImage != null)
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
     * Each held-check ORs isLongBitSet on one bit with isKeyHeld on one key. This one uses bit 6
     * or key code 56, and the next three use bits 1, 2 and 5 with the characters '2', '4' and '6'.
     */
    private static boolean isFireHeld(boolean repeat) 
    {
        return isLongBitSet(6) || isKeyHeld(56);
    }

    private static boolean isKeyOneHeld(boolean repeat) 
    {
        return isLongBitSet(1) || isKeyHeld('2');
    }

    private static boolean isKeyTwoHeld(boolean repeat) 
    {
        return isLongBitSet(2) || isKeyHeld('4');
    }

    private static boolean isKeyFiveHeld(boolean repeat) 
    {
        return isLongBitSet(5) || isKeyHeld('6');
    }

    /**
     * True for game action 8 as returned by getGameAction, or for the raw key code 53, which MIDP
     * defines as KEY_NUM5.
     */
    private static boolean isGameActionFire(int keyCode) 
    {
        return getGameAction(keyCode) == 8 || keyCode == 53;
    }

    private static void playDefaultTone() 
    {
        updateAnimation(0, 100, 1000);
    }

    /**
     * Chooses variant 3 in mode 0 with expertMode set. Otherwise it chooses 1 or 2 by the parity
     * of coins, so coins 5 gives 2.
     */
    private static void playMenuTone() 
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
        setChannelActive(!isAnyKeyHeld(), 1);
        markDirty(false);
    }

    /**
     * Clears per-game state before resetSession and initStatBuffer run. progress must already hold
     * at least two entries.
     */
    private static void resetState() 
    {
        levelStarted = false;
        bonusActive = false;
        endPending = false;
        progress[0] = 0;
        progress[1] = -1;
        flagBits = 0;
        bonusState = 0;
        resetSession();
        roundCounter = 0;
        initStatBuffer();
    }

    /**
     * Starts the event queue at currentTime with no entries. queueEvent appends to it, and
     * getQueuedString reads the entry at eventReadIndex without advancing it.
     */
    private static void markGameOver() 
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
     * every call. counterChars keeps its old characters.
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
        if (counterChars == null) 
        {
            counterChars = new char[8];
        }

    }

    /**
     * Adds only while counterValue is below counterMax, so the last step can pass the maximum:
     * value 9, max 10 and amount 3 give 12. The tens go to counterChars[1] and the units to
     * counterChars[2].
     */
    private static void advanceCounter(int amount) 
    {
        if (counterValue < counterMax)
        {
            counterValue += amount;
            counterChars[1] = digitChars[counterValue / 10];
            counterChars[2] = digitChars[counterValue % 10];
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
        int dx = entityX[first] - entityX[second];
        int dy = entityY[first] - entityY[second];
        int reach = entityRadius[first] + entityRadius[second];
        if (abs(dx) <= reach && abs(dy) <= reach && canFireNow()) 
		{
            entityDX[first] = dx > 0 ? 65536 : -65536;
            entityDY[first] = dy > 0 ? 65536 : -65536;
        }

    }

    /**
     * Adds an entity of type 33 near the point, offset by randomBelow(49151) on each axis; -1 from
     * addEntity means no slot was taken. The direction index is direction - base + 1, so a
     * direction equal to base picks index 1, and each component is scaled by 5000.
     */
    private static void spawnAt(int x, int y, int direction, int base) 
    {
        int slot;
        if ((slot = addEntity((byte)33, x + randomBelow(49151), y + randomBelow(49151), 0, 0, 0, Clock.now(), Clock.now())) != -1) 
        {
            int dirIndex = direction - base + 1;
            particleSpeedX[slot] = 5000 * getDirectionX(dirIndex);
            particleSpeedY[slot] = 5000 * getDirectionY(dirIndex);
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
        return (flagBits & 1 << bit) != 0;
    }

    private static void setFlag(int bit) 
    {
        flagBits |= 1 << bit;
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
            saveClip(bufferGraphics);
            setClip(bufferGraphics, 0, y, LayoutConfig.screenWidth, 24);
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
					drawOutfitFrame(bufferGraphics, 36, x, y, 12);
                     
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
					drawOutfitFrame(bufferGraphics, 36, x, digitY + 24, nextDigit);
                }

				drawOutfitFrame(bufferGraphics, 36, x, digitY, digit);
                x -= 18;
            }

            // The frame is drawn after the digits in one fixed colour, sized by timerWidth or
            // scoreWidth.
            bufferGraphics.setColor(14323968);
            if (timer) 
			{
				drawFrame(bufferGraphics, timerDigitX - timerWidth + 9, y, timerWidth + 18, 23);
           } 
		   else 
			{
                drawFrame(bufferGraphics, scoreDigitX - scoreWidth + 18 - 1, y, scoreWidth, 23);
            }

            restoreClip(bufferGraphics);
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
            timeDigits = new char[8];
        }

        fillChars(scoreDigits, 8, digitChars[0]);
        fillChars(timeDigits, 8, digitChars[0]);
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

            // Crossing 600000 starts the event queue with text 204. markGameOver clears the queue
            // first, so repeated calls leave a single entry.
            if (scoreValue > 600000)
			{
                markGameOver();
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
     * five layers, an object list and, on the first load only, a path list. tileBits, bitmapData
     * and the 96-slot object arrays must already be large enough.
     */
    private static void loadLevelData() 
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

		byte[] data = levelData;
        int pos = 0;
        mapWidth = data[pos++] & 0xff;
        mapHeight = data[pos++] & 0xff;
        int cellCount = mapWidth * mapHeight;
        int shift = 0;

        // five run-length encoded layers; layer 0 fills bitmapData, the others are or-ed into tileBits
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
                        bitmapData[cell] = (byte) value;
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
        // readShort2.
        objectCount = remaining = data[pos++] & 255;
		
		while(--remaining >= 0) 
        {
            objectTypes[objIndex] = data[pos++];
            short x = readShort2(data, pos);
            objectX[objIndex] = x;
            pos += 2;
            objectY[objIndex] = readShort2(data, pos);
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
                spawnHitEffect(entityX[1], entityY[1]);
            }

            --hitsRemaining;
            if (hitsRemaining <= 0) 
            {
                entityAnim[1] = 39680;
            }

            lastHitTime = currentTime;
            return true;
        }
    }
    /**
     * Sets the limits for the camera centre in scaled units, half a view in from each world edge,
     * with linkLoaded as the world width and worldHeight as its height.
     */
    private static void updateCameraBounds() {
        maxCameraX = linkLoaded - scaleUp(viewWidth >> 1);
        minCameraX = scaleUp(viewWidth >> 1);
        maxCameraY = worldHeight - scaleUp(viewHeight >> 1);
        minCameraY = scaleUp(viewHeight >> 1);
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
            int playerX = clamp(scaleDown(entityX[0]), cameraX, cameraX + viewWidth);
            if (playerX > cameraX + viewWidth - 72) {
                // Within 72 pixels of an edge, each pixel cuts the look-ahead by 50. With
                // viewWidth 240 and cameraX 0, a player at 180 gives 1500 - 50 * 12 = 900.
                lookAhead = 1500 - 50 * (playerX - cameraX - viewWidth + 72);
            } else if (playerX < cameraX + 72) {
                lookAhead = 1500 - 50 * (cameraX - playerX + 72);
            }

            int facingOffset = 30000;
            
            if (!facingRight2) 
			{
                facingOffset = -30000;
            }

            // Entity 2's velocity is scaled by lookAhead / 1024, so 1500 moves the target about
            // 1.46 times the velocity, and 30000 is added toward the facing side.
            int targetX = clamp(entityX[2] + (lookAhead * entityDX[2] >> 10) + facingOffset, minCameraX, maxCameraX);
            
			// The vertical target averages the midpoint of entities 2 and 3 with entity 0's y
			// minus 49152, then clamps the result.
			int targetY = clamp((entityY[2] + ((entityY[3] - entityY[2]) >> 1) + entityY[0] - 49152) >> 1, minCameraY, maxCameraY);
			// Subtracting half the view turns the centre target into a top-left camera position.
			targetDX = targetX - halfViewWidth;
            targetDY = targetY - halfViewHeight;
            
        } else {
            targetDX = clamp(entityX[0] + entityDX[0], minCameraX, maxCameraX) - halfViewWidth;
            // The vertical target is the midpoint of entities 0 and 1 plus entity 0's vertical
            // velocity.
            targetDY = clamp(((entityY[0] + entityY[1]) >> 1) + entityDY[0], minCameraY, maxCameraY) - halfViewHeight;
        }

        // While cameraTicks is 0 or 1 the camera jumps straight to the target. After that it
        // closes 40/128 of the horizontal gap and 30/128 of the vertical gap per call, so a gap of
        // 1280 shrinks by 400 and 300.
        if (cameraTicks <= 1) {
            cameraFixedX = targetDX;
            cameraFixedY = targetDY;
        } else {
            cameraFixedX -= (cameraFixedX - targetDX) * 40 >> 7;
            cameraFixedY -= (cameraFixedY - targetDY) * 30 >> 7;
        }

        cameraX = scaleDown(cameraFixedX);
        cameraY = scaleDown(cameraFixedY);
        // The first visible row and column come from the pixel camera, so cameraY 100 gives row 2;
        // computeRowIndex supplies the last ones.
        firstTileRow = cameraY / 36;
        lastTileRow = computeRowIndex(firstTileRow, cameraY, viewHeight);
        firstTileCol = cameraX / 36;
        lastTileCol = computeRowIndex(firstTileCol, cameraX, viewWidth);
   }
}
