/*
 * Moves vehicles across a tile map and picks animation frames for four sprite slots, all through
 * shared static state. Vehicle positions and velocities are kept in parallel arrays in fixed-point
 * units, with one map cell spanning 49152. Tile bytes in bitmapData push velocities. Crossing the
 * next track column queues events through prepareEvent and queueEvent, then clears a marker tile.
 * Each sprite slot picks a state, calls resetIfStateChanged, then steps a frame table with
 * stepAnimSingleTable or stepAnimTwoTables. Those stepping methods set the shared cache flag,
 * which callers read straight away to end one-shot animations.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
  private static Graphics grMain;
  private static int tickCount;
  private static int stepCount;
  private static int phaseIndex;
  private static int stageIndex;
  private static boolean[] slotFlags = new boolean[3];
  /**
   * Starts at -1 in all three entries.
   */
  private static int[] slotIndices = {-1, -1, -1};
  private static boolean optionEnabled;
  private static short[][] tableData;
  private static int scrollPos;
  private static int lapCount;
  private static int holdTimer;
  private static int bonusCount;
  private static int roundIndex;
  private static int rules;
  private static int levelIndex;
  private static int currentIndex;
  private static int cursorRow;
  private static int menuIndex;
  private static int selectIndex;
  private static int waitTimer;
  private static boolean stateFlag;
  private static boolean modeFlag;
  private static String statusText;
  private static int gfxHeight;
  private static int LEADER_BOARD_LEFT;
  private static int currentTime;
  private static int backCtrl;
  private static byte[] rawBytes;
  private static int[] entitiesMapX3;
  private static int[] entitiesMapY3;
  private static int[] entitiesIDs3;
  private static int ixEntities3;
  private static int[] vehicleRadius1;
  /**
   * Per-vehicle bit set: value 1 gates the running, turning and lights animations, value 2 is set
   * by applyTileForce, and value 4 enables arrow-tile pushes.
   */
  private static byte[] bitFlags1;
  /**
   * Fixed-point positions; dividing by 49152 gives the map column or row.
   */
  private static int[] posX1;
  private static int[] posY1;
  private static int[] velX1;
  private static int[] velY1;
  private static int[] boxX1;
  private static int[] boxY1;
  private static int[] boxOffsetX;
  private static int[] boxOffsetY;
  private static int[] boxOffsetX2;
  private static int[] boxOffsetY2;
  private static int mapWidth;
  private static int mapHeight;
  private static byte[] levelBytes;
  private static short[] shortValues;
  private static byte[] bitmapData;
  private static boolean[] tileFlags;
  private static boolean rowTilesQueued;
  private static int eventTotal;
  private static boolean gameMode;
  private static int mIdx;
  private static int[] track;
  private static int[] FINISH_;
  private static int backTick;
  private static boolean facingLastStepRight;
  private static boolean crash;
  private static int[] spAnimStartTime;
  private static byte[] spOld;
  /**
   * Current animation state per sprite slot (0 to 3); spOld holds the state from the previous call
   * so changes can be detected.
   */
  private static byte[] spState;
  private static int[] spAnimIdx;
  private static byte[] spNumTimesCountedOnLastFrame;
  private static boolean[] turning;
  private static boolean[] fall;
  private static boolean[] rearLights;
  private static boolean[] spLFD;
  private static byte[] spSlowRunFrames;
  private static byte[] sElev_anim;
  private static byte[] spFastRunFrameTicks;
  private static byte[] spRunFrames;
  private static byte[] spTurningFrames;
  private static byte[] spFallingFrames;
  private static byte[] spCrashFrames;
  private static byte[] spRearLightFrames;
  private static byte[] spStandingFrames;
  private static byte[] spLookLR;
  private static byte[] spCheerFrames;
  private static byte[] spChaseFrames;
  private static byte[] spNav2Org;
  private static byte[] spCheerRFrames;
  private static byte[] spCheerAirborne;
  private static byte[] spCheerLiftFrameTicks;
  private static byte[] spCheerAirborne2;
  private static byte[] spCheerLiftFrameTicks2;
  /**
   * Set by the animation steppers on the last tick of a cycle and read right after the step to end
   * one-shot states.
   */
  private static boolean cache;
  private static String messageText;

	/**
	 * Takes map cell coordinates, not fixed-point ones, and only ever pushes vehicle 1; returns
	 * true when the cell is a direction or arrow tile and a push was applied.
	 */
	private static final boolean applyTileForce(int x, int y) {
	  if (!inBounds(x, y)) return false;
	  int cell = bitmapData[y * mapWidth + x];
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
	    int velX = getDirectionX(dirNum);
	    int velY = getDirectionY(dirNum);
	    if ((velX != 0) && (velY != 0)) {
	      // Diagonals get half the push per axis (10240 instead of 20480).
	      speedMag = 10240;
	    }
	    // set velocities for vehicle 1
	    velX1[1] += (velX * speedMag);
	    velY1[1] += (velY * speedMag);
	    bitFlags1[1] |= 2;
	    return true;
	  }
	  return false;
	}

	/**
	 * The cell comes from integer division of the fixed-point position, so a position of 100000
	 * lands in column 2.
	 */
	private static void notifyNeighbors(int vehicle) {  // process terrain events in row and column
	  int row = (posY1[vehicle] / 49152);
	  int col = (posX1[vehicle] / 49152);

	  handleTileEvent(vehicle, col, row);
	  // If vehicle radius is large enough, it may be 'touching' other cells
	  if (vehicleRadius1[vehicle] > 24576) {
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
	  int cell = bitmapData[offset];

	  if ((cell >= '9') && (cell <= '@')) {  // arrow tiles
	    // Arrow pushes only apply when the vehicle has flag 4 and its position lies inside
	    // gfxHeight by LEADER_BOARD_LEFT.
	    if ((bitFlags1[vehicle] & 4) != 0) {
	      if ((posY1[vehicle] < 0) || (posY1[vehicle] >= gfxHeight)
	        || (posX1[vehicle] < 0) || (posX1[vehicle] >= LEADER_BOARD_LEFT)) {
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
	      velX1[vehicle] += (incrX * speedMag);
	      velY1[vehicle] += (incrY * speedMag);
	      updateScore();
	    }
	    return;
	  }
	  else {  // check the next track column
	    // backTick counts columns already passed, and backTick < 3 keeps track[backTick + 1]
	    // within index 3. Because backTick is only incremented here, each track column fires once
	    // and in order.
	    if ((rules == 0) && (backTick < 3) && (track[backTick + 1] == col)) {
	      prepareEvent();
	      // Equivalent to 167 + FINISH_[backTick + 1]; an entry of 3 queues event 170.
	      int event = 237 + FINISH_[backTick + 1] - 70;
	      queueEvent(event, 2);

	      // Clear the first marker tile in this column
	      for (int y = 0; y < mapHeight; y++) {
	        offset = (y * mapWidth) + col;
	        cell = bitmapData[offset];
	        if ((cell >= 'F') && (cell <= 'U')) {
	          bitmapData[offset] = 0;
	          // remove the entity standing on that tile
	          int row2 = y;
	          for (int i = 0; i < ixEntities3; i++) {
	            int entity = entitiesIDs3[i];
	            int col2 = entitiesMapX3[entity] / 49152;
	            // This reuses the row parameter, so after this loop it no longer holds the
	            // caller's row.
	            row = entitiesMapY3[entity] / 49152;
	            if ((col2 == col) && (row == row2)) {
	              removeEntity(entity);
	              break;
	            }
	          }
	          // Only the first marker tile from the top in the column is cleared, and at most one
	          // entity standing on it is removed.
	          break;
	        }
	      }
	      backTick++;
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
	    int drawRow = 90 + getData(10, mIdx, 2);
	    int param = getData(10, mIdx, 1);
	    if (gameMode) {
	      // In gameMode the upper nibble is the layout: bits 4-6 give the count and bit 7 the
	      // first clearance, with no row offset.
	      param >>= 4;
	    }
	    else {
	      // Otherwise bits 4-6 shift the starting row. For example, param 0x2B gives an offset of
	      // 2, bit 3 set (clearance false) and qty 3, so it queues drawRow+2, +3 and +4 with
	      // values 1, 0, 1.
	      int yy = ((param >> 4) & 0x07);
	      drawRow += yy;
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
	  if ((rules == 0) && gameMode) {
	    prepareEvent();
	    queueEvent(-1, 0);
	  }
	  else {
	    prepareEvent();
	    queueEvent(-1, 1);
	  }
	  // Resets cursorRow after the queue entry; the value queued is 0 only when rules is 0 and
	  // gameMode is on.
	  cursorRow = 56;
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

	private static void drawSpriteBox(int n) {
	  int x1 = boxX1[n];
	  int y1 = boxY1[n];

	  // The first endpoint comes from boxX1 with the first offset pair and the second from boxY1
	  // with the second pair; both are converted to screen units before drawing a line in colour
	  // 0.
	  int rX1 = getTrackX(x1, boxOffsetX[n], boxOffsetY[n]);
	  rX1 = scaleDown(rX1);
	  int rY1 = getTrackY(x1, boxOffsetX[n], boxOffsetY[n]);
	  rY1 = scaleDown(rY1);

	  int rX2 = getTrackX(y1, boxOffsetX2[n], boxOffsetY2[n]);
	  rX2 = scaleDown(rX2);
	  int rY2 = getTrackY(y1, boxOffsetX2[n], boxOffsetY2[n]);
	  rY2 = scaleDown(rY2);

	  grMain.setColor(0);
	  drawLine(grMain, rX1, rY1, rX2, rY2);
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
	 * Five frames 45 apart, with the middle one at xRight. Positions up to index qty use frame 0
	 * and the rest frame 1: qty 2 gives 0,0,0,1,1, and any negative qty gives all 1.
	 */
	private static void drawWheelMarkers(int xRight, int yBottom, int qty) {
	  drawOutfitFrame(grMain, 60, xRight - 90, yBottom, (qty >= 0) ? 0 : 1);
	  drawOutfitFrame(grMain, 60, xRight - 45, yBottom, (qty >= 1) ? 0 : 1);
	  drawOutfitFrame(grMain, 60, xRight, yBottom, (qty >= 2) ? 0 : 1);
	  drawOutfitFrame(grMain, 60, xRight + 45, yBottom, (qty >= 3) ? 0 : 1);
	  drawOutfitFrame(grMain, 60, xRight + 90, yBottom, (qty >= 4) ? 0 : 1);
	}


	private static void updateSpriteAnim(int vehicle) {
	  // Vehicle 3 uses sprite slot 1; every other vehicle shares slot 0.
	  int n = (vehicle == 3) ? 1 : 0;
	  
	  // e.g. vehicle is now facing another direction
	  if ((spLFD[n] != facingLastStepRight)
	  && ((bitFlags1[vehicle] & 1) != 0)) {  // turning
	    // Restarting the clock makes the turn animation begin at frame 0.
	    spAnimStartTime[n] = currentTime;  // different start (frame 0)
	    turning[n] = true;
	  }

	  spLFD[n] = facingLastStepRight;  // update the saved Last Facing Direction

	  // spOld still holds last call's state here, because resetIfStateChanged runs further down;
	  // leaving state 5 with flag 1 set spawns entity 35 at 5/8 of the radius below the centre.
	  if ((spOld[n] == 5) && ((bitFlags1[vehicle] & 1) != 0)) {  // lights
	    addEntity((byte) 35, posX1[vehicle], posY1[vehicle] + ((vehicleRadius1[vehicle] * 5) / 8), 0, 0, 0, 0, 0);

	    rearLights[n] = true;
	  }

	  if ((crash) && ((bitFlags1[vehicle] & 1) != 0)) {
	    fall[n] = true;

	    // If vehicle has crashed, it is no longer turning
	    turning[n] = false;
	  }

	  // assign a new state to character based on factors...
	  if (fall[n]) spState[n] = 4;  // fall vehicle animation
	  else if (rearLights[n]) spState[n] = 6;  // back lights animation

	  else if (turning[n]) spState[n] = 3;
	  // if vehicle travel speed is slow, 'run' sprite animation
	  else if (((abs(velX1[vehicle]) < 5000))
	  && ((bitFlags1[vehicle] & 1) != 0)) {
	    spState[n] = 1;
	  }
	  // if vehicle travel speed is fast, use 'fast run' animation
	  else if (((abs(velX1[vehicle]) >= 5000))
	  && ((bitFlags1[vehicle] & 1) != 0)) {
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
	    // cache comes from the step just above, so a turn clears itself after one full 12- or
	    // 4-tick cycle.
	    if (cache) {  // if animation is temporary one-use, reset at end
	      turning[n] = false;
	    }
	    break;
	  case 4:
	    sprID = stepAnimSingleTable(n, spFallingFrames, (byte) 1, (byte) 2);
	    if (cache) {
	      fall[n] = false;
	    }
	    break;
	  case 5:
	    sprID = stepAnimSingleTable(n, spCrashFrames, (byte) 4, (byte) 8);
	    break;
	  case 6:
	    sprID = stepAnimSingleTable(n, spRearLightFrames, (byte) 5, (byte) 5);
	    if (cache
	    || (((bitFlags1[vehicle] & 1) == 0) || (abs(velX1[vehicle]) > 5000))) {
	      rearLights[n] = false;
	    }
	    break;
	  } // end switch

	  // if facing left, use sprites shifted right by 17
	  if (!facingLastStepRight) {
	    // The left-facing frames sit 17 entries after the right-facing ones.
	    sprID += 17;
	  }

	  // Draw the selected frame
	  int rX = scaleDown(posX1[vehicle]);
	  // Drawn at the bottom of the vehicle (centre plus radius), using sprite set vehicle + 40.
	  int rY = scaleDown(posY1[vehicle] + vehicleRadius1[vehicle]);
	  drawOutfitFrame(grMain, vehicle + 42 - 2, rX, rY, sprID);
	}

	private static int selectSlot2Anim(int EvKey) {
	  int frameID = 0;
	  int diffX = 0;
	  if (EvKey != -1) {
	    // Compares the midpoint of vehicles 2 and 3 with the entity's X; EvKey of -1 means there
	    // is no entity.
	    diffX = ((posX1[2] + posX1[3]) >> 1) - entitiesMapX3[EvKey];
	  }
	  if (((EvKey != -1) && (scaleDown(abs(diffX)) < 18))) {  // entity is close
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
	    if (cache) spState[2] = 0;
	    break;
	  case 2:
	    frameID = stepAnimSingleTable(2, spCheerFrames, (byte)3, (byte)9);
	    if (cache) spState[2] = 0;
	    break;
	  case 3:
	    // State 3 never steps a table, so cache keeps its last value. Nearer entities pick higher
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
	  if ((EvKey != -1) && (diffX < 0)) {
	    // An entity to the right (negative diffX) uses the mirrored frames 10 entries on.
	    frameID += 10;
	  }
	  return frameID;
	}

	private static int selectSlot3Anim() {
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
	    if (cache) spState[3] = 0;
	    break;
	  case 2:
	    frameID = stepAnimTwoTables(3, spCheerAirborne, spCheerLiftFrameTicks, (byte) 24);
	    if (cache) spState[3] = 0;
	    break;
	  case 3:
	    frameID = stepAnimTwoTables(3, spCheerAirborne2, spCheerLiftFrameTicks2, (byte) 48);
	    if (cache) spState[3] = 0;
	    break;
	  } // end switch
	  
	  return frameID;
	}


	/**
	 * frameTicks[i] is the cycle tick at which frame i ends, so the thresholds must rise and stay
	 * below EvKey, the cycle length.
	 */
	private static int stepAnimTwoTables(int n, byte[] actFrames, byte[] frameTicks, byte EvKey) {
	  int idx = 0;
	  
	  // Uses currentTime when currentIndex is 15 and backCtrl otherwise; resetIfStateChanged
	  // chooses the same clock.
	  int animTime = (currentIndex == 15) ? currentTime : backCtrl;
	  int modTime = (animTime - spAnimStartTime[n]) % EvKey;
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
	  if (modTime == EvKey - 1) {
	      cache = true;
	  }
	  else cache = false;  // not at last tick yet
	  
	  idx = actFrames[spAnimIdx[n]];
	  
	  return idx;
	}


	/**
	 * Every frame lasts duration ticks: duration 3 with EvKey 39 walks 13 frames, moving to frame
	 * 1 at tick 3 and frame 2 at tick 6.
	 */
	private static int stepAnimSingleTable(int n, byte[] actFrames, byte duration, byte EvKey) {
	  int idx = 0;
	  
	  int animTime = (currentIndex == 15) ? currentTime : backCtrl;
	  int modTime = (animTime - spAnimStartTime[n]) % EvKey;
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
	  if (modTime == EvKey - 1) {
	      cache = true;
	  }
	  else cache = false;  // not at last tick yet

	  idx = actFrames[spAnimIdx[n]];

	  return idx;
	}


	/**
	 * Sets the start time to now, so the next step sees modTime 0, which also resets the frame
	 * index and counter.
	 */
	private static void resetIfStateChanged(int n) {
	  if (spOld[n] != spState[n]) {  // if a state is changed...
	    spAnimStartTime[n] = (currentIndex == 15) ? currentTime : backCtrl;
	    spOld[n] = spState[n];
	    spAnimIdx[n] = 0;
	  }
	}
}
