/*
 * Runs a mobile game's data-driven menus, entity pool, simple rigid-body physics and scrolling
 * tile map, with all state held in static fields. Menu items appear or vanish by condition codes
 * looked up in numbered short tables: a per-menu bitmask names candidate items, checkCondition
 * decides visibility, and refreshItems, rebuildItems and updateSelection keep the item lists and
 * selection in step. Entities live in fixed-size parallel arrays with a free-slot hint and a draw
 * order kept sorted by x. Tiles for layer 0 are painted into a wrap-around cache image, redrawing
 * only new or dirty cells, while other layers and decorations go straight to the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so the running instance is kept only for calls that need the
 * MIDlet object itself, such as platformRequest.
 */
public class AppTHQPiup extends MIDlet implements Runnable {
   static AppTHQPiup instance;
   private static Graphics graphics;
   private static int screenWidth;
   private static int screenHeight;
   private static int displayLeft;
   private static int displayTop;
   private static int displayFlags;
   private static Sprite[] sprites = new Sprite[19];
   private static Effect[] effects = new Effect[1];
   static String statusText;
   private static int loadStep;
   private static byte[][] byteTables;
   private static short[][] tableData;
   private static short[][] tableOffsets;
   private static int scoreValue;
   private static int bestScore;
   private static int livesCount;
   private static int timerValue;
   private static short[] tableSizes;
   private static byte[] byteBuffer;
   private static int[] intBuffer;
   private static int itemCount;
   private static int savedSelection;
   private static boolean optionEnabled;
   private static int cameraX;
   private static int cameraY;
   private static int targetX;
   private static int targetY;
   private static int stageIndex;
   private static int currentLevel;
   private static int gameMode;
   private static boolean assetsLoaded;
   private static volatile boolean resourcesReady;
   /**
    * One row per menu: bit b of byte m marks item m * 8 + b as a candidate, and only the first
    * seven bytes are scanned, giving 56 items.
    */
   private static byte[][] conditionMasks;
   private static int[] menuCursor;
   private static final Clock clock;
   private static int currentMenu;
   /**
    * Items whose table 1 slot value is not 2 are stored at that slot index; -128 marks an empty
    * slot.
    */
   private static int[] itemSlots;
   /**
    * Items whose slot value is 2, in the order added; only the first listItemCount entries are
    * valid.
    */
   private static int[] listItems;
   private static int listItemCount;
   private static boolean paused;
   private static boolean vibrationEnabled;
   private static boolean musicEnabled;
   private static MenuItem activeMenu;
   private static boolean menuVisible;
   private static boolean menuLocked;
   private static int selectedItem;
   private static int[] modeFlags;
   private static String externalUrl;
   private static int frameCounter;
   private static int[][] commandBuffers;
   /**
    * A value of -1 marks a free slot; addEntity searches 90 slots.
    */
   private static byte[] entityTypes;
   private static int[] entityTimers;
   private static int[] entityX;
   private static int[] entityY;
   private static int[] entityVelX;
   private static int[] entityVelY;
   private static int[] entityParam;
   private static int[] entityData;
   private static int[] entityMode;
   private static int[] entitySpeedX;
   private static int[] entitySpeedY;
   private static int[] entityTileX;
   private static int[] entityTileY;
   /**
    * Lower bound for the free-slot search: addEntity moves it past the slot it takes and
    * removeEntity lowers it to the slot it frees.
    */
   private static int firstFreeEntity;
   private static int entityCount;
   /**
    * Live entity indices ordered by entityX; sortPositions is the inverse map from entity index to
    * position here.
    */
   private static int[] sortedEntities;
   private static int[] sortPositions;
   /**
    * Counts live entities of type 33, which addEntity refuses once it reaches 45.
    */
   private static int particleCount;
   /**
    * Shared by nextRandom and advanceRandom; the draw helpers reseed it from entity data so each
    * entity draws the same pattern every frame.
    */
   private static int randomSeed;
   private static int[] bodyMass;
   private static int[] bodyRadius;
   private static int[] bodyKind;
   private static byte[] bodyFlags;
   private static int[] bodyX;
   private static int[] bodyY;
   private static int[] bodyVelX;
   private static int[] bodyVelY;
   private static int[] bodyAngle;
   private static int[] bodySpin;
   private static int[] jointBodyA;
   private static int[] jointBodyB;
   private static int[] jointAnchorAX;
   private static int[] jointAnchorAY;
   private static int[] jointAnchorBX;
   private static int[] jointAnchorBY;
   private static int[] jointLength;
   private static int[] jointStrength;
   private static int mapWidth;
   private static int mapHeight;
   private static int decorCount;
   private static int cachedTileX;
   private static int cachedTileY;
   private static byte[] decorFrames;
   private static short[] decorX;
   private static short[] decorY;
   /**
    * While set, the next layer 0 drawTiles pass repaints every visible tile, not just dirty ones.
    */
   private static boolean cacheInvalid;
   private static boolean cacheEmpty;
   private static Image tileCache;
   private static Graphics tileCacheGraphics;
   /**
    * Index window of decorations drawn last frame, used as the starting point of the next
    * decoration walk; -1 means no window yet.
    */
   private static int decorFirst;
   private static int decorLast;
   private static int lastDecorScrollX;
   private static int viewHeight;
   private static int cacheCols;
   private static int cacheRows;
   /**
    * One flag per cache cell, indexed as row % cacheRows * cacheCols + col % cacheCols.
    */
   private static boolean[] tileDirty;
   private static int cacheWidth;
   private static int cacheHeight;
   private static boolean tutorialDone;
   private static String saveName;
   private static boolean hasContinue;
   private static boolean hasHelp;
   private static int currentPage;
   private static int pageCount;
   private static byte[] collectedCounts;
   private static int score;
   private static int targetScore;
   private static char[] textBuffer;
   private static boolean demoMode;
   private static int bonusCount;
   private static boolean gameStarted;
   private static boolean inGame;
   private static int bestTime;
   private static int entityTimerBase;
   private static boolean tutorialAvailable;
   private static boolean bonusUnlocked;

   // Values above 127 invert the result of the condition in the low seven bits.
   private static final boolean checkCondition(int condition) {
      boolean result = true;
      boolean value;
      // Only the low seven bits pick the case; codes with no case, including 0, leave result at
      // true.
      switch(condition & 127) {
         case 1:
            value = false;
            result = value;
            break;
         case 2:
            value = hasContinue;
            result = value;
            break;
         case 3:
            value = true;
            result = value;
            break;
         case 4:
            result = resourcesReady && assetsLoaded;
            break;
         case 5:
            result = gameMode == 0;
            break;
         case 6:
            result = gameMode == 0 && gameStarted;
            break;
         case 7: {
            boolean reached;
            // Reached only when score meets targetScore and each of the 12 collectedCounts is at
            // least column 0 of its row in table 10, cast to a byte.
            if(score >= targetScore) {
               int index = 0;

               while(true) {
                  if(index >= 12) {
                     reached = true;
                     break;
                  }

                  if(collectedCounts[index] < (byte)tableValue(10, index, 0)) {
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
            value = inGame;
            result = value;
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
            value = optionEnabled;
            result = value;
            break;
         case 13:
            value = true;
            result = value;
            break;
         case 14:
            value = hasHelp;
            result = value;
            break;
         case 15:
            value = true;
            result = value;
            break;
         case 16:
            value = isLevelUnlocked(gameMode, currentLevel);
            result = value;
            break;
         case 17:
            result = !isModeLocked(gameMode);
            break;
         case 18:
            result = gameMode == 0 && bonusCount > 0;
            break;
         case 19:
            result = gameMode == 0 && bonusCount == 0;
            break;
         case 20:
            result = gameMode != 0 || gameStarted;
            break;
         case 21:
            result = gameMode == 1 && inGame;
            break;
         case 22:
            value = demoMode;
            result = value;
            break;
         case 23:
            value = tutorialDone;
            result = value;
            break;
         case 24: {
            int level;
            result = (level = currentLevel) == 12;
            break;
         }
         case 25:
            value = true;
            result = value;
            break;
         case 26:
            result = tutorialAvailable && !tutorialDone;
            break;
         case 27:
            value = true;
            result = value;
            break;
         case 28:
            value = bonusUnlocked;
            result = value;
            break;
         case 29:
            result = itemCount > 1;
            break;
         case 30: {
            AppTHQPiup app = instance;
            result = currentSelection() != savedSelection;
            break;
         }
         case 31: {
            AppTHQPiup app = instance;
            int cursor;
            value = (cursor = menuCursor[currentMenu]) == 0;
            result = value;
            break;
         }
         default:
            break;
      }

      // Example: condition 133 is case 5 inverted, so it is true when gameMode is not 0.
      if(condition > 127) {
         if(!result) {
            return true;
         }

         return false;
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
      if(activeMenu != null) {
         int selection = activeMenu.getSelection();
         if(selectedItem != selection) {
            removeItem(itemSlots[0]);
            removeItem(itemSlots[5]);
            if(selection != -128) {
               selectedItem = selection;
               addItem(selection);
            } else {
               selectedItem = -128;
               refreshItems();
            }

            setDirty(true);
         }
      }
   }

   // Rebuilds the menu when an item's visibility no longer matches its condition.
   static final void refreshItems() {
      // While menuLocked is set, the visible item set stays frozen.
      if(!menuLocked) {
         byte[] mask = conditionMasks[currentMenu];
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
         clearItems();
         rebuildItems();
         setDirty(true);
      }
   }

   private static final int itemCondition(int item) {
      // The lookup key packs the menu in the low 16 bits and the item above them, e.g. menu 3 item
      // 10 gives 0xA0003; rows of table 4 are scanned in order and the first match wins.
      int key = currentMenu | item << 16;
      int table = 4;
      int rows = tableSizes[4] & '\uffff';
      int row = 0;

      int found;
      while(true) {
         if(row >= rows) {
            found = -1;
            break;
         }

         if(tableValue(4, row, 0) == key) {
            found = row;
            break;
         }

         ++row;
      }

      int index = found;
      if(found == -1) {
         // With no matching row the code is 0, which checkCondition treats as always visible.
         return 0;
      }

      return tableValue(4, index, 1);
   }

   // The first pass adds list items, the second the items with fixed slots.
   private static final void rebuildItems() {
      // Two passes over the same candidates: list items (slot value 2) first, then fixed-slot
      // items, each added only if its condition holds.
      boolean listPass = true;

      while(true) {
         byte[] mask = conditionMasks[currentMenu];

         for(int maskIndex = 0; maskIndex < 7; ++maskIndex) {
            byte bits = mask[maskIndex];
            int item = maskIndex << 3;

            for(int bit = 0; bit < 8; ++bit) {
               if((bits & 1 << bit) != 0) {
                  boolean isListItem = tableValue(1, item, 0) == 2;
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
         if((cursor = menuCursor[currentMenu]) > 0 && cursor > listItemCount - 1) {
            menuCursor[currentMenu] = listItemCount - 1;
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
      if((slot = tableValue(1, item, 0)) == 2) {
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
      if((slot = tableValue(1, item, 0)) == 2) {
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
      if((slot = tableValue(1, item, 0)) == 2) {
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

   private static final void clearItems() {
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
            ((MIDlet)instance).platformRequest(externalUrl);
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
   private static int scaleUp(int units) {
      return units * 36 / 49152;
   }

   private static void fillChars(char[] chars, int size, char fill) {
      for(int index = 0; index < 8; ++index) {
         chars[index] = fill;
      }
   }

   /**
    * Returns the next index so sequential writes can be chained, e.g. i = setArrayValue(b, i, v1);
    * i = setArrayValue(b, i, v2).
    */
   private static int setArrayValue(int buffer, int index, int value) {
      commandBuffers[buffer][index++] = value;
      return index;
   }

   private static int addEntity(byte type, int x, int y, int param, int offsetX, int offsetY, int speedX, int speedY) {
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
      int posY = y;
      int posX = x;
      int entity = index;
      entityX[entity] = posX;
      entityY[entity] = posY;
      // Tile coordinates follow from position, e.g. x 98304 gives tile column 72.
      entityTileX[entity] = scaleUp(posX);
      entityTileY[entity] = scaleUp(posY);
      entityVelX[index] = 0;
      entityVelY[index] = 0;
      entityParam[index] = param;
      entityData[index] = 0;
      entityMode[index] = 0;
      entitySpeedX[index] = abs(speedX);
      entitySpeedY[index] = abs(speedY);
      // entityLifetime reads the type and mode just stored, so the timer is -1 for types with no
      // lifetime and entityTimerBase otherwise.
      entityTimers[index] = entityLifetime(index) == -1 ? -1 : entityTimerBase;
      int sorted = index;
      // The new entity is appended at the end of the draw order and resortEntity slides it left to
      // its x position.
      sortedEntities[entityCount] = sorted;
      sortPositions[sorted] = entityCount;
      ++entityCount;
      resortEntity(index);
      if(type == 33) {
         ++particleCount;
      }

      return index;
   }

   /**
    * Only the type, counters and draw order are updated; the other per-entity arrays keep stale
    * values until addEntity overwrites them.
    */
   private static void removeEntity(int index) {
      if(index < firstFreeEntity) {
         firstFreeEntity = index;
      }

      if(entityTypes[index] == 33) {
         --particleCount;
      }

      entityTypes[index] = -1;
      int entity = index;
      --entityCount;

      int position;
      // Closes the gap in the draw order and rewrites sortPositions for each entry that shifts
      // down.
      for(position = sortPositions[entity]; position < entityCount; ++position) {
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

      for(; position < entityCount - 1 && key > entityX[sortedEntities[position + 1]]; ++position) {
         sortedEntities[position] = sortedEntities[position + 1];
         sortPositions[sortedEntities[position]] = position;
      }

      if(position != start) {
         sortedEntities[position] = moving;
         sortPositions[moving] = position;
      }
   }

   private static boolean touchesEntity(int body, int entity) {
      // An axis-aligned box test with strict bounds: the x reach is the body radius plus 49152,
      // and y uses 73728 instead for type 2, e.g. radius 10000 gives a y reach of 83728.
      int rangeX = bodyRadius[body] + 49152;
      byte type;
      int rangeY = bodyRadius[body] + ((type = entityTypes[entity]) == 2 ? 73728 : 49152);
      if(abs(bodyX[body] - entityX[entity]) < rangeX && abs(bodyY[body] - entityY[entity]) < rangeY) {
         return true;
      }

      return false;
   }

   private static void spawnEffect(int x, int y) {
      // Type 32 uses the clock tick as its param and, by entityLifetime, a lifetime of 1800.
      addEntity((byte)32, x, y, clock.nextTick(), 0, 0, 0, 0);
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
               if(entityMode[entity] == 1) {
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

   private static void drawParticles(int seed, int x, int y, boolean large) {
      Graphics screen = graphics;
      int start;
      // Reseeding from the seed and position makes the random offsets the same every frame, so
      // only frameCounter moves the particles.
      randomSeed = start = seed + (y << 1) + (x << 1);

      // Layers 3 down to 1, each using three random numbers; the layer lifts the sprite by layer *
      // 36 / 3, i.e. 36, 24 and 12 pixels.
      for(int layer = 3; layer > 0; --layer) {
         int offsetX = 0;
         int offsetY = 0;
         int angle = nextRandom() & 255;
         int baseX = x + cosMul(angle + (frameCounter << 3), 18);
         int drawY = y + (sinMul(angle + (frameCounter << 3), 18) - layer * 36 / 3);
         int drawX = baseX + cosMul((nextRandom() & 255) + (frameCounter << 2), 36);
         int frame = (frameCounter / 4 + (nextRandom() >> 3 & 7)) % 4;
         // The large form uses sheet 11 with four frames per layer (frames 4 to 15); the small
         // form uses frames 0 to 3 of sheet 17.
         if(large) {
            drawSprite(screen, 11, drawX, drawY, frame + (layer << 2));
         } else {
            drawSprite(screen, 17, drawX, drawY, frame);
         }
      }
   }

   private static void drawCreature(int entity, int x, int y, boolean alternate) {
      boolean useAlternate = false | alternate;
      Graphics screen = graphics;
      int start;
      // Seeding from the entity index gives each creature a fixed variant from 0 to 2, which
      // cannot be negative because nextRandom masks off the sign.
      randomSeed = start = entity * 948914;
      int variant = (nextRandom() >> 3) % 3;
      int sheet = useAlternate ? 15 : 12;
      int param = entityParam[entity];
      int data = entityData[entity];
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

      drawSprite(screen, sheet, x, y, frame);
   }

   // Entity data packs the lift in the low 12 bits and the frame above them.
   private static void drawPickup(int entity, int x, int y, boolean raised) {
      Graphics screen = graphics;
      // Raised pickups use sheet 14 and twice the lift; e.g. data 0x3010 gives lift 16 and frame
      // 3, drawn 32 pixels higher when raised.
      int sheet = false | raised ? 14 : 13;
      int data;
      int lift = (data = entityData[entity]) & 0xfff;
      int frame = data >> 12 & 0xff;
      if(raised) {
         lift <<= 1;
      }

      drawSprite(screen, sheet, x, y - lift, frame);
   }

   private static void initBody(int body, int mass, int radius, int x, int y, int kind) {
      bodyMass[body] = mass;
      bodyRadius[body] = radius;
      bodyKind[body] = kind;
      bodyFlags[body] = 0;
      bodyX[body] = x;
      bodyY[body] = y;
      bodyVelX[body] = 0;
      bodyVelY[body] = 0;
      bodySpin[body] = 0;
   }

   private static void setJoint(int joint, int bodyA, int bodyB, int anchorAX, int anchorAY, int anchorBX, int anchorBY, int length, int strength) {
      jointBodyA[joint] = bodyA;
      jointBodyB[joint] = bodyB;
      jointAnchorAX[joint] = anchorAX;
      jointAnchorAY[joint] = anchorAY;
      jointAnchorBX[joint] = anchorBX;
      jointAnchorBY[joint] = anchorBY;
      jointLength[joint] = length;
      jointStrength[joint] = strength;
   }

   private static int angleToIndex(int angle) {
      // Integer scaling before the trig lookups, e.g. 100000 gives 1989; the product stays within
      // int range only for magnitudes up to about 102943.
      return angle * 20861 >> 20;
   }

   private static int bodyPointX(int body, int localX, int localY) {
      int angle = angleToIndex(bodyAngle[body]);
      // The cosMul and sinMul terms form a 2D rotation of the local offset by the body angle,
      // added to the body position.
      return bodyX[body] + cosMul(angle, localX) - sinMul(angle, localY);
   }

   private static int bodyPointY(int body, int localX, int localY) {
      int angle = angleToIndex(bodyAngle[body]);
      return bodyY[body] + cosMul(angle, localY) + sinMul(angle, localX);
   }

   private static int velocityXAt(int body, int y) {
      // Point velocity of a spinning body: the linear velocity plus the spin crossed with the
      // offset from the body centre.
      return bodyVelX[body] - fixedMul(y - bodyY[body], bodySpin[body]);
   }

   private static int velocityYAt(int body, int x) {
      return bodyVelY[body] + fixedMul(x - bodyX[body], bodySpin[body]);
   }

   private static void applyImpulse(int body, int impulseX, int impulseY, int pointX, int pointY) {
      // Velocity gains impulse << 8 divided by mass, e.g. impulse 512 on mass 256 adds 512; spin
      // gains the cross product of the lever arm and the impulse, also divided by mass alone. Long
      // arithmetic keeps the products from overflowing, and a mass of 0 throws
      // ArithmeticException.
      long mass = bodyMass[body];
      bodyVelX[body] += (int)(((long)impulseX << 8) / mass);
      bodyVelY[body] += (int)(((long)impulseY << 8) / mass);
      bodySpin[body] += (int)(((long)impulseX * (bodyY[body] - pointY) + (long)impulseY * (pointX - bodyX[body]) >> 8) / mass);
   }

   private static void createTileCache() {
      int offset = 0;
      // The cache is square on the larger dimension and reused when its size already matches.
      int size = max(cacheWidth, cacheHeight);
      if(tileCache != null && (tileCache.getWidth() != size || tileCache.getHeight() != size)) {
         tileCache = null;
      }

      if(tileCache == null) {
         tileCacheGraphics = (tileCache = Image.createImage(size, size)).getGraphics();
      }

      // Any call marks the cache invalid, so the next layer 0 pass repaints every visible tile.
      cacheInvalid = true;
   }

   // Layer 0 redraws changed tiles into the cache image; other layers draw to the screen.
   private static void drawTiles(int scrollX, int scrollY, int layer) {
      int mapW = mapWidth;
      int mapH = mapHeight;
      // Example: scrollX 100 starts at column 2, drawn at 72 - 100 = -28.
      int firstCol = scrollX / 36;
      int firstRow = scrollY / 36;
      int lastCol = firstCol + cacheCols - 1;
      int lastRow = firstRow + cacheRows - 1;
      if(layer == 0 && lastRow > mapHeight) {
         lastRow = mapHeight - 1;
         firstRow = max(0, lastRow - cacheRows);
      }

      if(layer != 0) {
         Graphics screen = graphics;
         int drawY = firstRow * 36 - scrollY;
         int row = firstRow;

         while(row <= lastRow) {
            if(row >= 0) {
               int visibleHeight;
               // Drawing stops at the first row starting below viewHeight, and a row partly inside
               // is drawn whole.
               if((visibleHeight = clamp(viewHeight - drawY, 0, 36)) == 0) {
                  break;
               }

               int drawX = firstCol * 36 - scrollX;
               int col = firstCol;

               while(col <= lastCol) {
                  // Columns and rows past the map edge repeat the last tile; rows above the map
                  // are skipped.
                  drawTile(screen, min(col, mapW - 1), min(row, mapH - 1), drawX, drawY, layer);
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
            int remaining = decorCount;
            int index = 0;
            // Decorations are walked in the scroll direction, starting from last frame's window so
            // off-screen ones need not be visited again.
            int backwards = viewX < lastDecorScrollX ? 1 : 0;
            int firstDrawn = -1;
            int lastDrawn = -1;
            int total = remaining + 0;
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

            while(--remaining >= 0 && index >= 0 && index <= total) {
               byte frame = decorFrames[index];
               short decorLeft = decorX[index];
               short decorTop = decorY[index];
               Image image;
               int width = (image = frameImage(47, frame)).getWidth();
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
                        drawSprite(target, 47, decorLeft - viewX, decorTop - viewY, frame);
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
         // The cache wraps like a ring buffer: a cell lands at (colPixel % cacheWidth, rowPixel %
         // cacheHeight), so with cacheWidth 252 column 8 lands at x 36.
         int rowPixel = startRow * 36;
         // Each cell sets its own clip, so the caller's clip is saved here and restored after the
         // loop.
         saveClip(cacheGraphics);
         int row = startRow;

         while(row <= endRow) {
            int cacheY = rowPixel % cacheHeight;
            // Rows above the map are filled with a solid colour instead of tiles.
            if(row < 0) {
               int color = 15951666;
               Graphics fillTarget = cacheGraphics;
               cacheGraphics.setColor(color);
               fillRect(cacheGraphics, 0, cacheY, cacheWidth, 36);
            } else {
               int dirtyRow = row % cacheRows * cacheCols;
               int colPixel = startCol * 36;
               int col = startCol;

               while(col <= endCol) {
                  draw: {
                     // Tiles that isTileVisible rejects are filled black instead of drawn.
                     if(!isTileVisible(col, row)) {
                        setClip(cacheGraphics, colPixel % cacheWidth, cacheY, 36, 36);
                        int color = 0;
                        Graphics fillTarget = cacheGraphics;
                        cacheGraphics.setColor(color);
                        fillRect(cacheGraphics, colPixel % cacheWidth, cacheY, 36, 36);
                     } else {
                        if(!cacheInvalid) {
                           int tileRow = row;
                           int tileCol = col;
                           // tiles already in the cache are only redrawn when marked dirty
                           if((tileRow >= cachedTileY && tileCol >= cachedTileX && tileRow < cachedTileY + cacheRows && tileCol < cachedTileX + cacheCols ? 0 : 1) == 0
                                 && !tileDirty[dirtyRow + col % cacheCols]) {
                              break draw;
                           }
                        }

                        int cacheX = colPixel % cacheWidth;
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
}
