/*
 * Draws one full frame of the playing field from state held in static fields. It paints a tiled
 * background and map layers first, then world-space bodies, sprites and map entities, then an edge
 * arrow toward the cursor cell. World drawing sits between a translate by minus the view origin
 * and the matching translate back, so world pixel coordinates reach the screen through the
 * Graphics origin alone. Entity culling keeps comboCount as a cached start index into a list
 * sorted by x, so each frame walks only from last frame's position. Effect timing compares
 * bonusDelay with per-entity start times, while blink and pulse cycles follow animPhase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet whose game state lives entirely in static fields, so every helper reads and writes the
 * same shared values without passing them.
 */
public class AppTHQPiup extends MIDlet implements Runnable {
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int camY;
    private static int focusIndex;
    private static Sprite[] sprites = new Sprite[19];
    private static Effect[] effCache = new Effect[1];
    private static int levelIndex;
    private static int clockTicker;
    private static int frameCounter;
    private static int loopTimer;
    private static byte[] blobFlags;
    private static int cursorX2;
    private static int cursorX3;
    private static int cursorY2;
    private static int coins;
    private static int mode;
    private static int[] cameraOffsets;
    private static boolean autoPlay;
    private static int cursorX;
    private static boolean soundOn2;
    private static int animPhase;
    /**
     * Parallel per-entity arrays share one index: entityTypes holds the kind, with -1 marking an
     * entry skipped when drawn, entityScreenX/Y hold drawing positions, and entityX/Y hold the
     * positions used for culling.
     */
    private static byte[] entityTypes;
    private static int[] entityStartTime;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entitySeed;
    private static int[] entityFrame;
    private static int[] particleSeedX;
    private static int[] particleSeedY;
    private static int[] entityLastFrame;
    private static int[] entityScreenX;
    private static int[] entityScreenY;
    private static int countdown;
    /**
     * The culling scan in renderScene relies on sortedIndex listing entity indices by ascending
     * entityX; activeList receives the indices found visible, and activeCount holds its length.
     */
    private static int[] sortedIndex;
    private static int[] activeList;
    private static int comboCount;
    private static int activeCount;
    private static int randomSeed;
    /**
     * Body arrays indexed by body number; renderScene uses body 0 for the tilted outfit 41, body 1
     * for the carried stack and its lines, bodies 2 and 3 as positions that entities track, and
     * bodies from 10 onward for the animated sprites counted by activeSprites.
     */
    private static int[] carRadius;
    private static byte[] carFlags;
    private static int[] posX;
    private static int[] posY;
    private static int[] velX;
    private static int[] carAngle;
    private static int mapHeight;
    private static int animFrame;
    private static Image logoImage;
    private static int viewX;
    private static int viewY;
    private static int focusX;
    private static int focusY;
    private static int viewW;
    private static int viewH;
    private static long lastSaveTime;
    private static int boundsH;
    private static int boundsW;
    private static int cellRows;
    private static boolean[] cellVisited;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[] idleFrames;
    private static byte[] damageFrames;
    private static byte[] attackFrames;
    private static byte[] walkFrames;
    private static byte[] deathFrames;
    private static byte[] hitFrames;
    private static int activeSprites;
    private static boolean[] dirtyFlags;
    private static boolean[] flagsB;
    private static boolean facingRight;
    private static byte[] pendingKinds;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean autoMode;
    private static boolean dirty;
    private static int carriedCount;
    private static int fillCount;
    private static boolean fastMode;
    private static int bonusDelay;
    private static int cellRowIdx;
    private static int cellRowMax;
    private static int cellColIdx;
    private static int cellColMax;
    /**
     * One animation state per slot; sprite i uses slot i + 4.
     */
    private static byte[] animState;
    private static boolean clearHits;
    private static boolean kindOneSeen;
    private static boolean kindZeroSeen;

    /**
     * Renders the frame and, when flush is true, finishes with paintProgress. The steps must stay
     * in this order because each later draw paints over earlier ones, and the translate pair
     * around world drawing must stay balanced.
     */
    private static void renderScene(boolean flush) {
        // Drawn first at the origin, so the whole scene below paints over it.
        drawPackedSprite(AppTHQPiup.lastSaveTime, 0, 0);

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
        // Every setClip is followed by applyClipRect with the full viewport. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT, so each copy is placed by its top-left corner.
        applyClipRect(graphics, 0, 0, width, height);
        graphics.drawImage(logoImage, -offsetX, -offsetY, 20);
        // Extra copies are drawn only when the image does not reach the viewport's bottom, right,
        // or both; the fourth copy fills the corner left over when both wrap.
        if (tileBottom < height) {
            setClip(graphics, 0, tileBottom, clipW, height - tileBottom);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(logoImage, -offsetX, tileBottom, 20);
        }
        if (tileRight < width) {
            setClip(graphics, tileRight, 0, width - tileRight, clipH);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(logoImage, tileRight, -offsetY, 20);
        }
        if (tileRight < width && tileBottom < height) {
            setClip(graphics, tileRight, tileBottom, width - tileRight, height - tileBottom);
            applyClipRect(graphics, 0, 0, width, height);
            graphics.drawImage(logoImage, tileRight, tileBottom, 20);
        }
        restoreClip(graphics);
        // Map layer 2 is drawn over the background at full scroll, before anything in world space.
        drawMap(left, top, 2);
        // From here the Graphics origin is shifted by the view position, so world pixel
        // coordinates can be drawn directly; the translate just before popTransform reverses it.
        screenGraphics.translate(-AppTHQPiup.viewX, -AppTHQPiup.viewY);

        int blinkHidden = 0;
        // blinkHidden hides the boxes and slots 2 and 3 on odd animPhase values while bonusDelay
        // is under fillCount + 4000 and dirty is clear; with fillCount at zero nothing blinks.
        if (fillCount != 0 && fillCount + 4000 > AppTHQPiup.bonusDelay && (animPhase & 1) == 1 && !dirty) {
            blinkHidden = 1;
        }

        // Clamps the cached start index into 0..countdown-1 before it indexes sortedIndex; if
        // countdown is 0 it becomes -1 and then 0.
        if (AppTHQPiup.comboCount > countdown) {
            AppTHQPiup.comboCount = countdown - 1;
        }

        if (AppTHQPiup.comboCount < 0) {
            AppTHQPiup.comboCount = 0;
        }

        int first = AppTHQPiup.comboCount;

        // The screen size passes through scaleUp so it can be compared with distances between
        // entityX/Y and focusX/Y below.
        int halfW = scaleUp(screenWidth);
        int halfH = scaleUp(screenHeight);
        int marginX = halfW + 98304;
        int leftEdge = focusX - 98304;

        // Move the first visible index of the sorted entity list to the left edge
        while (first > 0 && entityX[sortedIndex[first - 1]] > leftEdge) {
            first--;
        }
        if (first == AppTHQPiup.comboCount) {
            while (first < countdown && entityX[sortedIndex[first]] < leftEdge) {
                first++;
            }
        }
        AppTHQPiup.comboCount = first;

        int visibleCount = 0;
        int maxDistance = focusX + marginX;
        // Entities are taken in sorted order. The loop stops at the first one whose horizontal
        // distance from focusX exceeds focusX + marginX, and keeps only those within halfW + 24576
        // horizontally and under halfH + 196608 vertically.
        for (int i = first; i < countdown; i++) {
            int index = sortedIndex[i];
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
            drawSpriteBox(0);
            drawSpriteBox(1);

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
            drawSpriteBox(6);
            drawSpriteBox(8);

            drawSpriteBox(2);
            drawSpriteBox(4);
            drawSpriteBox(5);
            drawSpriteBox(3);
            drawSpriteBox(7);
        }
        int carX = scaleDown(posX[1]);
        int carY = scaleDown(posY[1]);
        // Two bob offsets come from the same clock, the second shifted by 128 angle units so the
        // stacked outfits sway out of step.
        int bobA = getSine(AppTHQPiup.bonusDelay >> 2, 10);
        int bobB = getSine((AppTHQPiup.bonusDelay >> 2) + 128, 10);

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
        // tilt is clamped to frames 0..10; for example, if fixedMul returns 0, then (0 + 80) >> 4
        // gives the middle frame 5.
        int tilt = min(10, max(0, fixedMul(carAngle[0]) + 80 >> 4));

        drawOutfitFrame(screenGraphics, 41, playerX, playerY, tilt);

        if (!fastMode) {
            if (blinkHidden == 0) {
                updateSpriteAnim(3);
                updateSpriteAnim(2);
            }

            // Sprite i reads physics body i + 10 and animation slot i + 4. It is drawn only inside
            // a window running from 49152 left of focusX to 49152 past focusX + 2 * boundsW, and
            // the same vertically using boundsH.
            for (int i = 0; i < activeSprites; ++i) {
                int body = i + 10;
                int slot = i + 4;

                if (posX[body] >= focusX - 49152 && posX[body] <= focusX + (boundsW << 1) + 49152
                        && posY[body] >= focusY - 49152 && posY[body] <= focusY + (boundsH << 1) + 49152) {
                    int spriteX = scaleDown(posX[body]);
                    int spriteY = scaleDown(posY[body] + carRadius[body]);
                    int frame = 0;

                    // States are chosen by priority: 5 while flagsB is set, 2 while carFlags bit 0
                    // is set and |velX| is under 23405, 3 while dirtyFlags is set, 4 to continue a
                    // 3 or 4 once bit 0 is clear, and 1 otherwise.
                    if (flagsB[i]) {
                        animState[slot] = 5;
                    } else if ((carFlags[body] & 1) != 0 && abs(velX[body]) < 23405) {
                        animState[slot] = 2;
                    } else if (dirtyFlags[i]) {
                        animState[slot] = 3;
                    } else if ((carFlags[body] & 1) == 0 && (animState[slot] == 3 || animState[slot] == 4)) {
                        animState[slot] = 4;
                    } else {
                        animState[slot] = 1;
                    }
                    // Runs after the new state is stored and before the step calls that read the
                    // slot.
                    resetIfStateChanged(slot);

                    switch (animState[slot]) {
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
                                dirtyFlags[i] = false;
                            }
                            break;
                        case 4:
                            frame = stepAnimSingleTable(slot, walkFrames, (byte) 3, (byte) 6);
                            break;
                        case 5:
                            frame = stepAnimTwoTables(slot, deathFrames, hitFrames, (byte) 5);
                            // The same clearing applies to flagsB, which otherwise keeps state 5
                            // first in priority.
                            if (clearHits) {
                                flagsB[i] = false;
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
                    // Each sprite's outfit is 44 plus its pendingKinds entry.
                    drawOutfitFrame(screenGraphics, 44 + pendingKinds[i], spriteX, spriteY, frame);
                }
            }
        }

        // now is read once, so every effect in this frame uses the same clock.
        int now = AppTHQPiup.bonusDelay;
        for (int i = 0; i < activeCount; i++) {
            int index = activeList[i];
            byte type = entityTypes[index];
            if (type == -1) {
                continue;
            }
            int x = entityScreenX[index];
            int y = entityScreenY[index];
            // Each drawn entity records animPhase in entityLastFrame; non-timed kinds also reset
            // entityStartTime below on every draw.
            entityLastFrame[index] = animPhase;
            if (isTimedEffect(type)) {
                // Effect progress from 0 to 1024 over its duration
                int duration = effectDuration(index);
                // Example: start 1000, now 1500 and duration 2000 give (500 << 10) / 2000 = 256; a
                // duration of -1 pins progress at 0.
                int progress = duration == -1 ? 0 : (now - entityStartTime[index] << 10) / duration;
                if (progress > 1024) {
                    progress = 1024;
                }
                Graphics effectGraphics = screenGraphics;
                switch (entityTypes[index]) {
                    case 32: {
                        // Reseeding from entitySeed and position makes every frame draw the same
                        // spark layout, with only progress changing.
                        randomSeed = entitySeed[index] + (x << 1) + (y << 1);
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
                entityStartTime[index] = animPhase;
                if (entityTypes[index] >= 17 && entityTypes[index] <= 25) {
                    switch (entityTypes[index]) {
                        case 17:
                            drawEntityFacing(index, x, y, true);
                            break;
                        case 18:
                            drawEntityFacing(index, x, y, false);
                            break;
                        case 19:
                            drawEntityFlipped(index, x, y, true);
                            break;
                        case 20:
                            drawEntityFlipped(index, x, y, false);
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
                            int range = min(GameCanvas.displayHeight, GameCanvas.displayWidth) >> 2;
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
                            int angle = (AppTHQPiup.bonusDelay >> 3) + nextRandom() & 0x1ff;
                            int swayX = x + getSine(angle, 36);
                            // angle * 18 / 512 gives 0..17, folded above 8 so frames run 0..8 and
                            // back; for example, angle 300 gives 10, drawn as frame 7.
                            int frame = angle * 18 / 512;
                            if (frame > 8) {
                                frame = 17 - frame;
                            }
                            drawOutfitFrame(screenGraphics, 18, swayX, y + getSine((AppTHQPiup.bonusDelay >> 3) + nextRandom(), 9), frame);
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
                            int frame = itemFrame(index);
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
                            drawOutfit(screenGraphics, 28 + entityTypes[index], x, y);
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

}
