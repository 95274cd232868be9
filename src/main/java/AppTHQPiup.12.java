/*
 * Advances the world by one tick. It moves up to fifteen bodies held in parallel static arrays
 * indexed by body id, and clamps their speeds. It pushes them out of the level's column spans and
 * pulls linked bodies together with springs. It then turns the held keys into a bit mask. That
 * mask drives player bodies 2 and 3 and body 0, while enemy bodies from id 10 upward chase the
 * player, or in fastMode it only tunes bodies 0 and 1. Finally it steps up to 90 entity slots by
 * type, and stops early at entityUpdateLimit or when a pickup is taken.
 */
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private static int headerHeight;
    private static int footerHeight;
    /**
     * Body ids 10 and up are enemy bodies; the enemy loop maps enemy n to body n + 10 and to
     * bodyKinds entry n + 4.
     */
    private static Sprite[] sprites = new Sprite[19];
    private static Effect[] channels = new Effect[1];
    private static int[] channelOwner = {-1, -1, -1};
    private static int levelIndex;
    private static boolean paused;
    private static byte[] decodeBuffer;
    private static byte[][] frameDataCache;
    private static short[][] extraRanges;
    private static int cameraX;
    private static int cameraY;
    private static long heldMask;
    private static int scrollPos;
    private static int columnOffset;
    private static byte[] blobFlags;
    private static String languageList;
    private static Thread[] workerThreads;
    private static int[] heightMap;
    private static int lastTick;
    private static boolean soundOn;
    private static boolean busy;
    private static boolean autoPlay;
    private static boolean musicOn;
    private static int worldWidth;
    private static int animPhase;
    /**
     * Indexed by column, then by up to eight span slots; each non-zero entry packs a top row in
     * its high 16 bits and a bottom row in its low 16 bits, and a zero entry ends the list for
     * that column.
     */
    private static int[][] columnSpans;
    private static int collisionCols;
    private static int collisionRows;
    /**
     * One slot per entity, 90 in all; -1 marks an empty slot, which the update loop skips.
     */
    private static byte[] entityTypes;
    private static int[] spawnTime;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityVelX;
    private static int[] entityVelY;
    private static int[] entityParam;
    private static int[] entityFrame;
    private static int[] entityState;
    private static int[] lastSeenTick;
    private static int[] entityScreenX;
    private static int[] entityScreenY;
    /**
     * Cap on how many live entity slots one tick processes before the update returns.
     */
    private static int entityUpdateLimit;
    /**
     * Reseeded from entity data before each randomInt call chain, so the same entity on the same
     * tick always draws the same numbers.
     */
    private static int randomSeed;
    private static int[] carSpeed;
    private static int[] carRadius;
    private static int[] carAccel;
    /**
     * Bit 1 means resting on or just above a span, bit 4 means overlapping a span, bit 8 means
     * blocked sideways; bits 1 and 8 are recomputed every tick.
     */
    private static byte[] carFlags;
    private static int[] posX;
    private static int[] posY;
    private static int[] carLastX;
    private static int[] carLastY;
    private static int[] velX;
    private static int[] velY;
    private static int[] carAngle;
    private static int[] carAngVel;
    /**
     * Rest lengths of up to nine springs; a zero length switches that spring off.
     */
    private static int[] linkLength;
    private static int[] linkStiffness;
    private static int[] linkBodyA;
    private static int[] linkBodyB;
    private static int[] linkAnchorXA;
    private static int[] linkAnchorYA;
    private static int[] linkAnchorXB;
    private static int[] linkAnchorYB;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] bitmapData;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    private static int worldHeight;
    private static int cellCols;
    private static int cellRows;
    private static int activeSprites;
    private static int[] enemyTurnTick;
    private static boolean[] enemyJumped;
    private static boolean[] enemyStopped;
    private static boolean[] enemySeen;
    private static int nextJumpTick;
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    private static boolean autoMode;
    private static char[] digitGlyphs;
    private static int rideHeight;
    private static int boostTicks;
    private static int sinceJumpTicks;
    private static int energy;
    private static int powerLevel;
    private static boolean fastMode;
    private static boolean facingRight;
    private static boolean jumping;
    private static int gameTime;
    private static Clock activeClock;
    private static byte[] bodyKinds;
    private static String statusText;

    /**
     * Runs once per tick and reads and writes nearly all of the static state above, so the order
     * of its phases matters: bodies move first, then springs, input, enemies, tiles and entities.
     */
    private static void doCarMove() {
        // move bodies and collide them with the column spans of the level
        for (int carId = 0; carId < 15; carId++) {
            // A zero carSpeed leaves a body frozen, with no movement, clamping or collision this
            // tick.
            if (carSpeed[carId] != 0) {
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
                carAngle[carId] += carAngVel[carId] >> 4;
                int skidLen = carRadius[carId];
                // Only body 0 has its angle limited, to plus or minus 80 in the units toDegrees
                // returns.
                if (carId == 0 && abs(toDegrees(carAngle[carId])) > 80) {
                    carAngle[carId] = (carAngle[carId] > 0 ? 80 : -80) * 12868 >> 8;
                }
                carFlags[carId] &= ~1;
                carFlags[carId] &= ~8;
                // Columns are 8192 units wide, which matches col << 13 below; a body at x 20000
                // with radius 4096 covers columns 1 and 2.
                int colMin = max(0, (moveX - skidLen) / 8192);
                int colMax = min(collisionCols, (moveX + skidLen) / 8192);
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
                // Columns past 1019 are never tested, whatever collisionCols says.
                for (int col = colMin; col < 1020 && col <= colMax; col++) {
                    for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
                        // each span packs its top row in the high half and its bottom row in the low half
                        int span = columnSpans[col][rowIdx];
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
                            int standPos = scaleUp1(spanTop * 6);
                            int sheetY = scaleUp1(spanBottom * 6);
                            // The body's top edge is above the span's top surface, so it is
                            // entering from above: it either lands on the span or is pushed out
                            // sideways.
                            if (moveY - skidLen < standPos) {
                                int step = standPos - (moveY - (velY[carId] >> 4));
                                int overLeft = (col << 13) - moveX;
                                int overRight = moveX - (col + 1 << 13);
                                // Landing wins when the vertical entry depth exceeds the larger
                                // side overlap minus half the radius; otherwise the body is pushed
                                // out through the nearer column edge.
                                if (step > max(overLeft, overRight) - (skidLen >> 1)) {
                                    moveY = standPos - skidLen;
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
                            } else if (moveY + skidLen > sheetY) {
                                int step = moveY - sheetY;
                                int overLeft = (col << 13) - moveX;
                                int overRight = moveX - (col + 1 << 13);
                                if (step > max(overLeft, overRight) - (skidLen >> 1)) {
                                    moveY = sheetY + skidLen;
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
                            if (moveY - skidLen < standPos && moveY + skidLen >= standPos) {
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
                int bodyA = linkBodyA[i];
                int bodyB = linkBodyB[i];
                int x1 = getTrackX(bodyA, linkAnchorXA[i], linkAnchorYA[i]);
                int y1 = getTrackY(bodyA, linkAnchorXA[i], linkAnchorYA[i]);
                int x2 = getTrackX(bodyB, linkAnchorXB[i], linkAnchorYB[i]);
                int y2 = getTrackY(bodyB, linkAnchorXB[i], linkAnchorYB[i]);
                int mx = x2 - x1;
                int my = y2 - y1;
                int syncX = 0;
                int syncY = 0;
                // The squared distance is computed in long and shifted down 12 bits before
                // sqrtFixed, which keeps the int argument from overflowing for far-apart anchors.
                int distance = sqrtFixed((int) ((long) mx * mx + (long) my * my >> 12));
                // Springs only pull when stretched past their rest length; a compressed spring
                // applies no force.
                if (distance > linkLength[i]) {
                    int strength = (int) ((long) (distance - linkLength[i]) * linkStiffness[i]);
                    syncX += (int) ((long) mx * strength / distance);
                    syncY += (int) ((long) my * strength / distance);
                    // A relative-velocity term is added to the stretch force, and the total is
                    // applied equally and oppositely to both bodies at their anchor points.
                    syncX += pointVelX(bodyB, y2) - pointVelX(bodyA, y1) << 8;
                    syncY += pointVelY(bodyB, x2) - pointVelY(bodyA, x1) << 8;
                    accumulateTrack(bodyA, syncX, syncY, x1, y1);
                    accumulateTrack(bodyB, -syncX, -syncY, x2, y2);
                }
            }
        }
        // theKey is always 1 here, so the grounded speed step below is 1 << 12 = 4096 per tick.
        int theKey = 1;
        // Key mask bits: 1 for fire (jump), 4 for boost, 8 for left, 2 for right.
        int keyMask = 0;
        if (isFireHeld(true)) {
            keyMask = 1;
        }
        if (isBoostHeld(true)) {
            keyMask |= 4;
        }
        if (isLeftHeld(true)) {
            keyMask |= 8;
        }
        if (isRightHeld(true)) {
            keyMask |= 2;
        }
        int keyStatus = keyMask;
        if (!fastMode) {
            if ((keyStatus & 2) != 0) {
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
                        velX[2] = min(velX[2] + (theKey << 12), 36 << 10);
                    }
                    if ((carFlags[3] & 1) != 0) {
                        velX[3] = min(velX[3] + (theKey << 12), 36 << 10);
                    }
                }
            }
            if ((keyStatus & 8) != 0) {
                facingRight = false;
                if (((carFlags[2] | carFlags[3]) & 1) == 0) {
                    velX[2] -= 36 << 6;
                    velX[3] -= 36 << 6;
                    velX[0] += 768;
                } else {
                    if ((carFlags[2] & 1) != 0) {
                        velX[2] = max(velX[2] - (theKey << 12), -(36 << 10));
                    }
                    if ((carFlags[3] & 1) != 0) {
                        velX[3] = max(velX[3] - (theKey << 12), -(36 << 10));
                    }
                }
            }
            // Boost restarts only once more than 40 ticks have passed since the last one, and it
            // clears bit 6 of heldMask.
            if ((keyStatus & 4) != 0 && boostTicks > 40) {
                boostTicks = 0;
                int nitC = 6;
                heldMask &= ~(1L << nitC);
            }
            // timeFlag is true for the first 40 ticks after a jump.
            boolean timeFlag = sinceJumpTicks < 40;
            // Shortly after a boost (under 70 ticks if recently jumped, otherwise under 20)
            // rideHeight drops 5120 per tick to a floor of 40960. Otherwise it climbs 2048 per
            // tick to 143360. A full drop from 143360 takes 20 ticks.
            if (boostTicks < (timeFlag ? 70 : 20)) {
                rideHeight = max(rideHeight - 5120, 40 << 10);
            } else {
                rideHeight = min(rideHeight + (theKey << 11), 140 << 10);
            }
            ++boostTicks;
            ++sinceJumpTicks;
            // The lighter speed value is used only while not recently jumped and that body is
            // airborne.
            carSpeed[2] = !timeFlag && (carFlags[2] & 1) == 0 ? 2457600 : 4915200;
            carSpeed[3] = !timeFlag && (carFlags[3] & 1) == 0 ? 2457600 : 4915200;
            carSpeed[0] = timeFlag ? 1187840 : 2375680;
            if (powerLevel > 0) {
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
            if ((keyStatus & 1) != 0) {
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
            int cSpeed = rideHeight / 6;
            linkLength[6] = cSpeed;
            linkLength[8] = cSpeed;
            linkLength[2] = cSpeed + 2048;
            linkLength[4] = cSpeed + 2048;
            linkLength[5] = cSpeed + 2048;
            linkLength[7] = cSpeed;
            linkLength[3] = cSpeed + 2048;
            int dldx = posX[3] - posX[2];
            int dldy = posY[3] - posY[2];
            int dld = sqrtFixed((int) ((long) dldx * dldx + (long) dldy * dldy >> 12));
            // Bodies 2 and 3 closer than 24576 push apart along the unit vector between them,
            // scaled to 4096, half of it to each.
            if (dld < (24 << 10) && dld > 0) {
                int syncAX = (int) (((long) dldx << 12) / dld);
                int syncAY = (int) (((long) dldy << 12) / dld);
                velX[3] += syncAX >> 1;
                velY[3] += syncAY >> 1;
                velX[2] -= syncAX >> 1;
                velY[2] -= syncAY >> 1;
            }
            for (int enemy = 0; enemy < activeSprites; enemy++) {
                int spriteId = enemy + 10;
                int kindIdx = enemy + 4;
                // Visibility compares the body's scaled-down position with the view rectangle;
                // once seen, enemySeen stays set, so the enemy keeps updating off screen.
                boolean visibleInCamera = scaleDown1(posX[spriteId]) < viewX + viewW && scaleDown1(posX[spriteId]) > viewX
                        && scaleDown1(posY[spriteId]) < viewY + viewH && scaleDown1(posY[spriteId]) > viewY;
                if (visibleInCamera || enemySeen[enemy]) {
                    if (visibleInCamera && !enemySeen[enemy]) {
                        enemySeen[enemy] = true;
                    }
                    // Bodies of kind 4 stop chasing for good once they touch ground.
                    if ((carFlags[spriteId] & 1) != 0 && bodyKinds[kindIdx] == 4) {
                        enemyStopped[enemy] = true;
                    }
                    // -15 is the idle marker. On the first blocked tick the current animPhase is
                    // recorded, and on a following blocked tick the marker is restored.
                    if ((carFlags[spriteId] & 8) != 0 && enemyTurnTick[enemy] == -15) {
                        enemyTurnTick[enemy] = animPhase;
                    } else if ((carFlags[spriteId] & 8) != 0) {
                        enemyTurnTick[enemy] = -15;
                    }
                    if ((carFlags[spriteId] & 1) != 0 && !enemyStopped[enemy]) {
                        // With the marker in place the expression reduces to animPhase, so the
                        // enemy heads toward body 2. For 15 ticks after a recorded turn it heads
                        // away.
                        int direction = animPhase - enemyTurnTick[enemy] - 15 >= 0 ? 1 : -1;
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
                            && !enemyStopped[enemy] && !enemyJumped[enemy]
                            && (posY[2] - posY[spriteId] < 0 && scaleDown1(abs(posX[2] - posX[spriteId])) < 104
                            && scaleDown1(abs(posY[2] - posY[spriteId])) < 112 && scaleDown1(abs(posY[2] - posY[spriteId])) > 14
                            || posY[3] - posY[spriteId] < 0 && scaleDown1(abs(posX[3] - posX[spriteId])) < 104
                            && scaleDown1(abs(posY[3] - posY[spriteId])) < 112 && scaleDown1(abs(posY[3] - posY[spriteId])) > 14)) {
                        velY[spriteId] -= 60 << 10;
                        enemyJumped[enemy] = true;
                        // nextJumpTick is shared, so across all enemies at most one jump starts
                        // per 40 ticks; nothing here clears enemyJumped, so each enemy jumps once.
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
            if (powerLevel > 0 && (isActionHeld(8) || isKeyHeld(53))) {
                carSpeed[0] -= 819200;
            } else {
                carSpeed[0] += 819200;
            }
            carSpeed[0] = clamp(carSpeed[0], 2048000, 12288000);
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
        if (posY[1] >= 0 && powerLevel > 0) {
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
        maxTileX = minTileX + cellCols - 1 + 5;
        maxTileY = minTileY + cellRows - 1 + 5;
        int updated = 0;
        for (int id3 = 0; id3 < 90; id3++) {
            byte entityType;
            if ((entityType = entityTypes[id3]) == -1) continue;
            // Timed types expire once elapsed gameTime reaches their duration; progress is in
            // 1024ths, so a 2048-tick duration is half done after 1024 ticks. A duration of -1
            // never expires.
            if (isTimedType(entityType)) {
                int duration = getDelay(id3);
                int progress;
                if ((progress = duration == -1 ? 0 : (gameTime - spawnTime[id3] << 10) / duration) > 1024) {
                    progress = 1024;
                }
                if (progress == 1024) {
                    removeEntity(id3);
                    continue;
                }
            }
            // Every live slot counts toward the limit, whether or not it moves this tick.
            ++updated;
            int oldX = entityX[id3];
            switch (entityTypes[id3]) {
                case 2: {
                    // Pickups only react when lastSeenTick is the current or previous animPhase.
                    if (lastSeenTick[id3] >= animPhase - 1) {
                        if (fastMode) {
                            if (!collides(0, id3) && !collides(1, id3)) {
                                break;
                            }
                            // Taking this pickup in fastMode returns at once, so no later entity
                            // slot is updated this tick.
                            if ((energy += 1600) >= 1600) {
                                energy = 1600;
                            }
                            removeEntity(id3);
                            return;
                        }
                        if (!collides(3, id3) && !collides(2, id3)) {
                            break;
                        }
                        // The first pickup also sets carAccel[1] to -634880; powerLevel is then
                        // capped at 2 in autoMode and 3 otherwise.
                        if (powerLevel <= 0) {
                            carAccel[1] = -(310 << 11);
                        }
                        if (++powerLevel > (autoMode ? 2 : 3)) {
                            powerLevel = autoMode ? 2 : 3;
                        }
                        removeEntity(id3);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (lastSeenTick[id3] >= animPhase - 1 && !fastMode && (collides(2, id3) || collides(3, id3))) {
                        collectItem(1);
                        removeEntity(id3);
                        return;
                    }
                    break;
                }
                case 17:
                case 18: {
                    // While idle, the seed depends only on the slot, so the two-frame idle flicker
                    // differs between slots but repeats each tick.
                    randomSeed = id3 * 948914;
                    int syncSpeed = entityFrame[id3];
                    boolean isBird = entityTypes[id3] == 17;
                    int startTick = entityParam[id3];
                    int screenOffset = entityScreenX[id3] - viewX;
                    // Type 18 starts when its screen x is within 36 of the view's centre, and type
                    // 17 starts anywhere between 72 and 36 short of the right edge. The start tick
                    // is stored in entityParam.
                    if (startTick == 0 && (!isBird && screenOffset > (Config.viewWidth >> 1) - 36 && screenOffset < (Config.viewWidth >> 1) + 36
                            || isBird && screenOffset < Config.viewWidth - 36 && screenOffset > 72)) {
                        startTick = animPhase;
                        entityParam[id3] = startTick;
                    }
                    if (startTick == 0) {
                        // The addition happens before both shifts, so the idle frame toggles
                        // between 0 and 1 every 64 ticks of animPhase plus a per-slot offset.
                        entityFrame[id3] = animPhase + (randomInt() & 0x1ff) >> 6 & 1;
                        break;
                    }
                    // Once started, the seed is fixed by start tick and slot, so every tick draws
                    // the same angle and speed and the motion is a straight line.
                    randomSeed = startTick + id3;
                    int angle = randomInt() & 0x3f;
                    if (!isBird) {
                        // The idle frame left in entityFrame picks the angle band for type 18:
                        // offset 16 or 144, plus up to 63.
                        angle += 16 + (syncSpeed << 7);
                    } else {
                        angle += 256;
                    }
                    // Speed ranges from 150 * 36 >> 10 = 5 to 213 * 36 >> 10 = 7 screen units per
                    // tick.
                    int mulF = ((randomInt() & 0x3f) + 150) * 36 >> 10;
                    int dx = getCosine(angle, mulF);
                    int dy = getSine(angle, mulF);
                    entityX[id3] += scaleUp1(dx);
                    entityY[id3] -= scaleUp1(dy);
                    entityScreenX[id3] += dx;
                    entityScreenY[id3] -= dy;
                    // Removal here compares spawnTime with animPhase, unlike the timed check
                    // above, which uses gameTime.
                    if (animPhase - spawnTime[id3] > 10) {
                        removeEntity(id3);
                    }
                    break;
                }
                case 21: {
                    int baseX = entityParam[id3];
                    // Only slots within one view width of the camera are animated; others keep
                    // their last position and frame.
                    if (baseX - viewX >= -Config.viewWidth && baseX - viewX <= Config.viewWidth) {
                        randomSeed = id3 + (baseX << 1);
                        int zx = baseX;
                        int frame = -1;
                        int rZ;
                        // rZ runs through 0 to 1499 over gameTime, offset per slot; only values 1
                        // to 1023 are active, and the rest leave frame -1.
                        if ((rZ = ((gameTime >> 5) + (randomInt() & 0x3ff) << 10) / 150 % 1500) != 0 && rZ < 1024) {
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
                        entityX[id3] = scaleUp1(zx);
                        entityScreenX[id3] = zx;
                        entityFrame[id3] = frame;
                    }
                    break;
                }
                case 23:
                case 24: {
                    int baseX = entityParam[id3];
                    int baseY = entityY[id3];
                    // The window is two view widths because -Config.viewWidth << 1 doubles the
                    // negated width.
                    if (baseX - viewX >= -Config.viewWidth << 1 && baseX - viewX <= Config.viewWidth << 1) {
                        randomSeed = id3 + (baseY << 1) + (baseX << 1);
                        int cycle = ((gameTime >> 2) + (randomInt() & 0x3ff)) % 2048;
                        int startX = baseX + (randomInt() >> 2) % 36;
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
                        entityX[id3] = scaleUp1(x);
                        entityScreenX[id3] = x;
                        // entityFrame packs the bob offset in the low bits and the frame index
                        // from bit 12 up.
                        entityFrame[id3] = bob | frameIdx << 12;
                    }
                    break;
                }
                case 33: {
                    int atx = entityX[id3] / 49152;
                    int aty = entityY[id3] / 49152;
                    // The entity is dropped once it leaves the map or the active tile window.
                    if (aty >= mapHeight || atx >= mapWidth || aty < 0 || atx < 0 || atx < minTileX || aty < minTileY || atx > maxTileX || aty > maxTileY) {
                        removeEntity(id3);
                        break;
                    }
                    byte tile = bitmapData[aty * mapWidth + atx];
                    // tiles 32..43 and 91..102 push the entity in a direction
                    int lowCd = tile >= 32 && tile <= 43 ? 32 : tile >= 91 && tile <= 102 ? 91 : -1;
                    if (lowCd != -1) {
                        int dirIdx = tile - lowCd + 1;
                        // Diagonal directions use 707 instead of 1000, about 1000 divided by the
                        // square root of 2, so diagonal pushes are no stronger than straight ones.
                        int t = 1000;
                        if (getDirectionX(dirIdx) != 0 && getDirectionY(dirIdx) != 0) {
                            t = 707;
                        }
                        // A quadratic drag opposes the current speed: velX 7000 gives 7000 * 7000
                        // / 70000 = 700 against the motion.
                        entityParam[id3] = t * getDirectionX(dirIdx) + (entityVelX[id3] > 0 ? -1 : 1) * entityVelX[id3] * entityVelX[id3] / 70000;
                        entityFrame[id3] = t * getDirectionY(dirIdx) + (entityVelY[id3] > 0 ? -1 : 1) * entityVelY[id3] * entityVelY[id3] / 70000;
                        entityState[id3] = 0;
                    } else {
                        // Off a push tile the last stored acceleration in entityParam and
                        // entityFrame keeps being applied.
                        entityState[id3] = 1;
                    }
                    entityVelX[id3] += entityParam[id3];
                    entityVelY[id3] += entityFrame[id3];
                    entityX[id3] += entityVelX[id3];
                    entityY[id3] += entityVelY[id3];
                    entityScreenX[id3] += scaleDown1(entityVelX[id3]);
                    entityScreenY[id3] += scaleDown1(entityVelY[id3]);
                    break;
                }
                default:
                    break;
            }
            // Only a slot that is still live and changed its x is relinked; vertical-only moves
            // are not.
            if (entityTypes[id3] != -1 && oldX != entityX[id3]) {
                relinkEntity(id3);
            }
            // The check comes after the slot is processed, so exactly entityUpdateLimit live slots
            // are handled at most.
            if (updated >= entityUpdateLimit) {
                return;
            }
        }
    }
}
