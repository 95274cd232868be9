/*
 * Draws the MIDlet's menu, pause, loading and splash screens into the shared static graphics
 * context. Each screen routine first paints a background chosen by a style number through
 * drawBackground, then draws panels, the title and the soft keys in that order, so later layers
 * sit on top. Several screens repaint their static layers only while isRepaintNeeded reports true,
 * and animate from clock time, getStateTime or the tick counters. Two startup helpers read
 * application properties keyed by locale to fill the game link and free content fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    static int frameRate = 60;
    private static Graphics graphics;
    private static int width;
    private static int height;
    private static int frameCount;
    private static int frameNumber;
    private static int frameSkip;
    /**
     * Three flags initialised to off, on, off.
     */
    private static boolean[] settingFlags = {false, true, false};
    /**
     * Loading progress as two counters: index 0 holds the total and index 1 the amount done, as
     * read by drawProgressScreen.
     */
    private static int[] loadProgress;
    private static boolean paused;
    private static int gameState;
    private static byte[][] resources;
    private static int posX;
    private static int posY;
    /**
     * Scratch row of ARGB pixels reused by the translucent overlay; rgbBufferSize is its length,
     * so it is only reallocated when a wider area is needed.
     */
    private static int[] rgbBuffer;
    private static int rgbBufferSize;
    private static String locale;
    private static int selection;
    private static final ListView[] listViews;
    private static int tickCount;
    private static int menuTick;
    private static final Clock clock;
    private static int stateTick;
    private static ListView activeList;
    private static boolean inputBlocked;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffset;
    private static int[][] layoutTable;
    private static byte[] levelData;
    private static int levelIndex;
    private static Image backgroundImage;
    private static StringBuffer messageBuffer;
    private static byte[] iconFrames;
    private static int iconIndex;
    private static boolean[] keyStates;
    private static byte[] scoreData;
    private static byte[] bonusData;
    private static byte[] bonusKey;
    private static String gameLinkUrl;
    private static String gameLinkName;
    private static boolean gameLinkEnabled;
    private static boolean freeContentEnabled;
    private static String freeContentMenuItem;
    private static String freeContentUrl;
    private static Image splashImage;

    /**
     * Paints the background for a style number and always returns without drawing for unknown
     * styles. Style 3 is a fading overlay that is drawn when forced or when a full repaint is
     * pending; the other styles always paint the whole screen.
     */
    private static void drawBackground(final int style, final boolean forced) {
        switch (style) {
            case 0:
            case 4: {
                // The border band is a thirty-second of the height and each fade a sixth. For
                // height 320 the band is 10 and the fade 53, so the light area spans y 10 to 310,
                // with gradients at y 10 and y 257.
                int band = height >> 5;
                int fade = height / 6;
                clearScreen(15189362);
                graphics.setColor(16643025);
                fillArea(graphics, 0, band, width, height - (band << 1));
                drawGradientBand(15189362, 16643025, band, fade);
                drawGradientBand(16643025, 15189362, height - (fade + band), fade);
                return;
            }
            case 1:
            case 2: {
                Graphics g = graphics;
                fillGradient(g, 0, 0, width, height, 8243918, 16773054);
                g.setColor(16777213);
                fillCenteredOval(g, Layout.screenWidth >> 1, Layout.screenHeight >> 1, 108, 108);
                // the 540 pixel wide strips scroll slowly with the clock
                int offset = (clock.getTime() >> 6) % 540;
                drawSprite(g, 59, -offset, 77);
                if (540 - offset < Layout.screenWidth) {
                    drawSprite(g, 59, 540 - offset, 77);
                }
                if (1080 - offset < Layout.screenWidth) {
                    drawSprite(g, 59, 1080 - offset, 77);
                }
                // The bottom strip uses frame 1 and moves the opposite way, starting at offset
                // minus 540, so the two strips scroll against each other.
                drawSpriteFrame(g, 59, offset - 540, Layout.screenHeight - 77, 1);
                if (offset - 540 < Layout.screenWidth) {
                    drawSpriteFrame(g, 59, offset, Layout.screenHeight - 77, 1);
                }
                if (540 < Layout.screenWidth) {
                    drawSpriteFrame(g, 59, offset + 540, Layout.screenHeight - 77, 1);
                }
                // Sprite 52 sits 43 pixels right of centre on the bottom edge, then sprites 48 to
                // 51 go at the four corners.
                drawSprite(g, 52, width / 2 + 43, height);
                drawSprite(g, 48, 0, 0);
                drawSpriteFrame(g, 51, width, 0, 0);
                drawSpriteFrame(g, 49, 0, height, 0);
                drawSprite(g, 50, width, height);
                return;
            }
            case 3: {
                // The screen is cleared to black only once per full repaint; the flag is reset
                // here so the next frames draw just the overlay.
                if (forced || isRepaintNeeded()) {
                    clearScreen(0);
                    setFullRepaint(false);
                }
                if (!forced && !isRepaintNeeded()) {
                    break;
                }
                // An unforced call acts as if 301 time units had passed, so it jumps straight to
                // the full overlay.
                int time = forced ? getStateTime() : 301;
                int steps = 4 << 2;
                // The level climbs linearly from 0 to 16 over the first 300 units; at time 150 it
                // is 8, which with a divisor of 16 gives alpha 85.
                int level = time > 300 ? steps : time * steps / 300;
                if (level != 0) {
                    // translucent white overlay, alpha grows with time up to 170
                    int color = 0xffffff | level * 170 / max(steps, 0) << 24;
                    Graphics g = graphics;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipRight = g.getClipWidth() + clipX;
                    int clipBottom = g.getClipHeight() + clipY;
                    int right = width + 0;
                    int bottom = height + 0;
                    int left = 0;
                    int top = 0;
                    // The screen rectangle is intersected with the current clip; when they do not
                    // overlap nothing is drawn and the method returns.
                    if (0 < clipRight && 0 < clipBottom && right > clipX && bottom > clipY) {
                        if (0 < clipX) {
                            left = clipX;
                        }
                        if (0 < clipY) {
                            top = clipY;
                        }
                        if (right > clipRight) {
                            right = clipRight;
                        }
                        if (bottom > clipBottom) {
                            bottom = clipBottom;
                        }
                        int areaWidth = right - left;
                        int areaHeight = bottom - top;
                        // The buffer grows to at least the larger canvas dimension, so later
                        // overlays of any width up to that size reuse it without allocating.
                        if (areaWidth > rgbBufferSize) {
                            rgbBuffer = new int[rgbBufferSize = max(areaWidth, max(MainCanvas.canvasWidth, MainCanvas.canvasHeight))];
                        }
                        for (int i = 0; i < areaWidth; i++) {
                            rgbBuffer[i] = color;
                        }
                        // scan length 0 repeats the single row for every line
                        g.drawRGB(rgbBuffer, 0, 0, left, top, areaWidth, areaHeight, true);
                        break;
                    }
                    return;
                }
                break;
            }
            case 5: {
                Graphics g = graphics;
                fillGradient(g, 0, 0, width, height, 8243918, 16773054);
                g.setColor(16777213);
                fillCenteredOval(g, Layout.screenWidth >> 1, Layout.screenHeight >> 1, 108, 108);
                // Same scene as styles 1 and 2, but the clock is shifted by 5 instead of 6, so the
                // strips scroll twice as fast.
                int offset = (clock.getTime() >> 5) % 540;
                drawSprite(g, 59, -offset, 77);
                if (540 - offset < Layout.screenWidth) {
                    drawSprite(g, 59, 540 - offset, 77);
                }
                if (1080 - offset < Layout.screenWidth) {
                    drawSprite(g, 59, 1080 - offset, 77);
                }
                drawSpriteFrame(g, 59, offset - 540, Layout.screenHeight - 77, 1);
                if (offset - 540 < Layout.screenWidth) {
                    drawSpriteFrame(g, 59, offset, Layout.screenHeight - 77, 1);
                }
                if (540 < Layout.screenWidth) {
                    drawSpriteFrame(g, 59, offset + 540, Layout.screenHeight - 77, 1);
                }
                // A gradient panel runs from the left edge to four ninths of the panel width,
                // starting 8 pixels above panelY.
                fillGradient(graphics, 0, Layout.panelY - 8, Layout.panelX + 4 * Layout.panelWidth / 9, Layout.screenHeight - Layout.panelY + 8, 9197912, 16117154);
                int y = Layout.panelY - 8;
                // Four status icons are placed right to left from that panel edge, stepping left
                // by 28, 30 and 36 pixels; each frame index comes from a decoded value or a level
                // or difficulty lookup.
                int x = Layout.panelX + 4 * Layout.panelWidth / 9 - 7;
                int scoreFrame = decodeValue(0, scoreData, (byte) 3, (byte) 39);
                drawSpriteFrame(graphics, 42, x, y, scoreFrame);
                x -= 28;
                int bonusFrame = decodeValueWithKey(1, bonusData, bonusKey, (byte) 80);
                drawSpriteFrame(graphics, 43, x, y, bonusFrame);
                x -= 30;
                int levelFrame = getLevelFrame();
                drawSpriteFrame(graphics, 29, x, y, levelFrame);
                x -= 36;
                int difficultyFrame = getDifficultyFrame(-1);
                drawSpriteFrame(graphics, 28, x, y, difficultyFrame);
                drawSprite(g, 52, width / 2 + 43, height);
                drawSprite(g, 48, 0, 0);
                drawSpriteFrame(g, 51, width, 0, 0);
                drawSpriteFrame(g, 49, 0, height, 0);
                drawSprite(g, 50, width, height);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing for a null or empty title. Style 3 draws a panel behind the text first, and the
     * text is clipped to the title rectangle, either as one line or wrapped, depending on the
     * layout's compact setting.
     */
    private static void drawTitle(final String text, final int style) {
        if (text != null && text.length() != 0) {
            if (style == 3) {
                drawPanel(Layout.titlePanelRect);
            }
            pushClip(Layout.titleRect, 0, 0);
            if (Layout.compactTitles) {
                drawTextInClip(0, text, 3);
            } else {
                drawWrappedText(graphics, 0, 0, width, height, text, 0, 0, 3, true);
            }
            popClip();
        }
    }

    /**
     * Fills a rounded light rectangle, then tiles sprite 53 in 36-pixel cells. Frames 0 and 2 are
     * the top and bottom edges, 1 and 3 the left and right edges, and 4, 7, 5 and 6 the corners.
     */
    private static void drawFrame(final boolean animated) {
        Graphics g = graphics;
        g.setColor(16710621);
        g.fillRoundRect(2, 2, width - 4, height - 4, 9, 9);
        int columns = width / 36;
        int rows = height / 36;
        // Starting at 1 and stopping before the last cell leaves the corner cells for the corner
        // frames drawn below.
        for (int i = 1; i < columns; i++) {
            drawSpriteFrame(g, 53, i * 36, 0, 0);
            drawSpriteFrame(g, 53, i * 36, height - 36, 2);
        }
        drawSpriteFrame(g, 53, 0, 0, 4);
        drawSpriteFrame(g, 53, width - 36, 0, 7);
        for (int i = 1; i < rows; i++) {
            drawSpriteFrame(g, 53, 0, i * 36, 1);
            drawSpriteFrame(g, 53, width - 36, i * 36, 3);
        }
        drawSpriteFrame(g, 53, 0, height - 36, 5);
        drawSpriteFrame(g, 53, width - 36, height - 36, 6);
        if (animated) {
            // Summing the three counters keeps the animation moving in whichever of them is
            // advancing.
            int tick = stateTick + tickCount + menuTick;
            int phase = tick % 3;
            // The two top sprites cycle through six frames, with the left one five frames behind
            // the right.
            drawSpriteFrame(g, 54, 37, 37, (tick + 5) % 6);
            drawSpriteFrame(g, 54, width - 37, 37, tick % 6);
            // On screens taller than 144 a third sprite appears three quarters of the way from y
            // 144 to the bottom, shown on two of every three ticks.
            if (height > 144 && (tick % 3 == 0 || phase == 2)) {
                drawSpriteFrame(g, 54, width - 37, 144 + (height - 144) * 3 / 4, 6);
            }
        }
    }

    private static void showMessageScreen(final String text, final int style) {
        drawBackground(style, false);
        drawFooter(2, 0);
        drawTitle(text, style);
        drawSoftKeys();
    }

    private static void showInfoScreen(final String text, final int style, final boolean framed) {
        drawBackground(style, false);
        if (framed) {
            drawBoxedPanel(Layout.infoFrameRect, Layout.infoTextRect, Layout.infoIconRect, false, true);
        } else {
            drawInfoPanel();
        }
        drawTitle(text, style);
        drawSoftKeys();
    }

    /**
     * The style argument is not read; the background and title always use style 2. The footer is
     * raised by the whole soft key bar height in landscape and by half of it otherwise.
     */
    private static void showListScreen(final String text, final int style, final boolean shifted) {
        drawBackground(2, false);
        if (shifted) {
            drawFooter(1, -(Layout.screenWidth > Layout.screenHeight ? Layout.softKeyBarHeight : Layout.softKeyBarHeight >> 1));
        } else {
            drawFooter(3, Layout.contentTop - Layout.headerHeight);
        }
        drawTitle(text, 2);
        drawSoftKeys();
        // The list height is the content area's bottom minus the top and bottom margins.
        int listHeight = Layout.contentTop + Layout.contentHeight - Layout.marginTop - Layout.marginBottom;
        drawList(listViews[2], Layout.listRect, Layout.listTextRect, Layout.listScrollRect, 0, listHeight, true, false, false, true);
    }

    /**
     * The dimmed background, title and soft keys are redrawn only when a full repaint is pending,
     * while the boxed panel and the icon are redrawn on every call.
     */
    private static void showPauseScreen(final String text, final int style) {
        if (isRepaintNeeded()) {
            drawBackground(3, false);
            drawTitle(text, 3);
            drawSoftKeys();
        }
        drawBoxedPanel(Layout.pauseFrameRect, Layout.pauseTextRect, Layout.pauseIconRect, true, false);
        // The icon sits 110 pixels left of the icon area's right edge, centred vertically, with
        // its frame chosen through iconFrames at iconIndex.
        drawSpriteFrame(graphics, 37, Layout.iconRight - 110, Layout.iconTop + (Layout.iconHeight >> 1), iconFrames[iconIndex]);
    }

    /**
     * Grows a box from its centre over 300 units of state time, then keeps it at full size. For a
     * box 200 wide at time 150, the drawn width is 100 and its left edge moves in by 50.
     */
    private static void drawGrowingBox(final long rect, final boolean unused, final int color) {
        drawBackground(3, true);
        int time = getStateTime();
        long box;
        if (time > 300) {
            box = rect;
        } else {
            // packed rect: x in the top 16 bits, height in the lowest 16 bits
            int x = (int) (rect >> 48) & 0xffff;
            int y = rectY(rect);
            int boxWidth = rectWidth(rect);
            int boxHeight = (int) rect & 0xffff;
            int scaledWidth = boxWidth * time / 300;
            int scaledHeight = boxHeight * time / 300;
            box = packRect(x + (boxWidth - scaledWidth) / 2, y + (boxHeight - scaledHeight) / 2, scaledWidth, scaledHeight);
        }
        // Clipping to the box confines the fill and the four outline lines to it.
        pushClip(box, 0, 0);
        clearScreen(color);
        graphics.setColor(15191946);
        drawHLine(graphics, 0, 0, width);
        drawHLine(graphics, 0, height, width);
        drawVLine(graphics, 0, 0, height);
        drawVLine(graphics, width, 0, height);
        popClip();
    }

    /**
     * Draws a 13-segment progress bar from loadProgress. Each segment is a twelfth of the screen
     * width apart and a fourteenth wide, and the leftover width is split evenly on both sides.
     */
    private static void drawProgressScreen(final String title, final String text, final int style) {
        drawBackground(style, false);
        if (title != null) {
            drawTitle(title, 2);
        }
        int done = loadProgress[1];
        int total = loadProgress[0];
        // With no total known, the bar shows as complete instead of dividing by zero.
        if (total == 0) {
            done = 1;
            total = 1;
        }
        if (text != null) {
            pushClip(Layout.loadingTextRect, 0, 0);
            drawTextInClip(1, text, 3);
            popClip();
        }
        pushClip(Layout.progressRect, 0, 0);
        int segmentWidth = width / 14;
        int step = width / 13;
        int barHeight = height - 3;
        int left = width - step * 13 >> 1;
        int filled;
        // A result of 12 would light all 13 segments, so it is held at 11 until done reaches
        // total. For done 12 of 13, 156 / 13 is 12, which drops to 11.
        if ((filled = done * 13 / total) == 12 && done < total) {
            filled--;
        }
        // The blink flips every 200 units of state time.
        boolean blink = (getStateTime() / 200 & 1) == 1;
        for (int i = 0; i < 13; i++) {
            // Segments before the current one are lit, the current one alternates between two
            // colours with the blink, and the rest are dark; a 3-pixel strip at the bottom of each
            // gets its own shade by the same rule.
            graphics.setColor(i <= filled ? (filled == i ? (blink ? 15543854 : 16750487) : 15543854) : 4526353);
            fillArea(graphics, left + i * step, 0, segmentWidth, barHeight);
            int shade;
            if (i <= filled) {
                if (filled != i) {
                    shade = 10443520;
                } else if (!blink) {
                    shade = 15543854;
                } else {
                    shade = 10443520;
                }
            } else {
                shade = 10443520;
            }
            graphics.setColor(shade);
            fillArea(graphics, left + i * step, barHeight, segmentWidth, 3);
        }
        popClip();
    }

    private static void showInfoText(final int textId, final int style) {
        showInfoScreen(getString(textId), style, true);
    }

    /**
     * Acts only when the GameLinkEnabled property is exactly TRUE, otherwise the link fields are
     * left untouched. The URL and name come from locale-suffixed keys, so locale must already be
     * set.
     */
    private static void readGameLinkProperties() {
        String enabled;
        if ((enabled = readAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String language = locale;
            gameLinkUrl = readAppProperty(new StringBuffer().append("GameUrl-").append(language).toString());
            gameLinkName = readAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString());
        }
    }

    /**
     * The URL and menu item are read whether or not the link is enabled. messageBuffer is cleared
     * first because it is shared and may still hold earlier text.
     */
    private static void readFreeContentProperties() {
        if ("TRUE".equals(readAppProperty("FreeContentLink-Enabled"))) {
            freeContentEnabled = true;
        }
        messageBuffer.setLength(0);
        messageBuffer.append("FreeContentLink-MenuItem-");
        messageBuffer.append(locale);
        freeContentUrl = readAppProperty(new StringBuffer().append("FreeContentLink-Url-").append(locale).toString());
        freeContentMenuItem = readAppProperty(messageBuffer.toString());
    }

    private static void showWaitScreen() {
        drawProgressScreen(null, getString(76), 4);
    }

    /**
     * Paints the splash image centred, using anchor 3 (horizontal and vertical centre), only while
     * a full repaint is pending. It returns true once at least 2000 units have elapsed, so the
     * caller can move on.
     */
    private static boolean drawSplash(final int unused, final int elapsed, final boolean whiteBackground) {
        if (isRepaintNeeded()) {
            pushClip(Layout.splashRect, 0, 0);
            if (whiteBackground) {
                clearScreen(16777215);
            } else {
                drawBackground(4, false);
            }
            graphics.drawImage(splashImage, width / 2, height / 2, 3);
            drawSoftKeys();
            popClip();
        }
        if (elapsed >= 2000) {
            return true;
        }
        return false;
    }
}
