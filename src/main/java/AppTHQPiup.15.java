/*
 * Draws the game's menu screens onto a Graphics kept in static fields. It paints scroll lists of
 * options, soft-key arrow icons, tiled button bars, gradient fills, a progress bar and framed
 * panels. Layout rectangles come from LayoutConfig as longs packing four 16-bit fields (bits
 * 48-63, 32-47, 16-31, 0-15), and they are passed to drawPackedSprite. In every method here each
 * drawPackedSprite call is later matched by popTransform, and each saveClip by restoreClip, so
 * these calls must stay paired and in order. paintScrollList keeps topIndex, visibleCount,
 * selectedIndex and scrollDirty across frames so the visible window of rows follows the selection.
 * Displayed text is built in the shared textBuffer by filling numbered arguments of template
 * strings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {

	static int frameRate = 60;

	private static Graphics screenGraphics;

	private static int screenWidth;

	private static int screenHeight;

	private static int camY;

	private static int focusIndex;

	/**
	 * Index 1 is the value shown by spinner rows in paintScrollList, where the left arrow needs it
	 * above 0 and the right arrow below 4, so arrows keep it within 0..4; it starts at 3.
	 */
	private static int[] channelLevel = { 0, 3, 0 };

	private static int levelIndex;

	private static boolean gameEnded;

	private static int frameCounter;

	private static int frameCount;

	private static int frameIndex;

	private static byte[][] frameData;

	private static char[] charBuffer;

	private static int scrollPos;

	private static int cursorCol2;

	private static int columnWidth;

	private static int columnOffset;

	private static String currentLabel;

	private static int activeSlot;

	private static int bonus;

	private static final MenuItem[] menuItems;

	private static short[] lineWidths;

	private static int mode;

	private static int difficultySetting;

	private static int combo;

	private static int bonusCounter;

	private static int hint;

	private static int[] actionCodes;

	private static final Clock frameClock;

	/**
	 * Screen id used by paintScrollList and paintItem to pick per-screen behaviour (15, 49 and 56
	 * are special-cased) and to index actionCodes.
	 */
	private static int currentIndex;

	private static int endTick;

	private static int lastKey;

	private static MenuItem currentMenu;

	private static int cursorX;

	private static int cursorY;

	private static boolean auxFlag;

	private static int itemX;

	private static int[] flagBits;

	private static int itemY;

	private static int linkLoaded;

	private static int barWidth;

	private static int[] posX;

	private static int mapWidth;

	private static short[] bufferX;

	private static byte[] bitmapData;

	private static Graphics overlayGraphics;

	private static int listX;

	private static int listY;

	private static int listPad;

	private static int panelPad;

	/**
	 * Shared scratch buffer: buildStatusText and paintScrollList both overwrite it, so a String
	 * taken from it must be copied out with toString before the next use.
	 */
	private static StringBuffer textBuffer;

	private static String statusText;

	private static char[] charBuffer2;

	private static char[] digitGlyphs;

	private static char[] altHintChars;

	private static boolean expertMode;

	private static boolean dirty;

	private static int stringOffset;

	private static int bonusPoints;

	private static boolean fastMode;

	private static boolean scoreBoxHidden;

	private static boolean[] fallFlags;

	/**
	 * Selection seen on the previous paintScrollList call; compared with getSetting to detect a
	 * change.
	 */
	private static int selectedIndex;

	/**
	 * Screen id for which topIndex was last laid out; a different currentIndex resets the list to
	 * the top.
	 */
	private static int lastScreen;

	/**
	 * First visible row of the scroll list and, below, how many rows fit from it.
	 */
	private static int topIndex;

	private static int visibleCount;

	/**
	 * Set when the selection moves; while set, layout keeps adding rows past the column's capacity
	 * until the selected row is included. Nothing here clears it.
	 */
	private static boolean scrollDirty;

	private static String gameLinkName;

	private static String emptyLabel;

	private static Image splashImage;

	private static void paintProgress() {
		final Graphics screen = AppTHQPiup.screenGraphics;
		if (AppTHQPiup.fastMode) {
			// linkLoaded must be non-zero or this integer division throws. Example: posX[0] = 30
			// and linkLoaded = 120 give 25 percent.
			final int percent = AppTHQPiup.posX[0] * 100 / AppTHQPiup.linkLoaded;
			// Example: bonusPoints = 320 gives barLevel 20, which is below 25 and so picks frame 2
			// for the first draw.
			final int barLevel = AppTHQPiup.bonusPoints >> 4;
			final int listY = AppTHQPiup.listY;
			AppTHQPiup.drawOutfitFrame(
					screen,
					33,
					AppTHQPiup.listX,
					listY,
					barLevel < 25 ? 2 : 1);
			AppTHQPiup.saveClip(screen);
			// The clip starts 82 px above listY and its height shrinks as barLevel grows, so the
			// frame-0 redraw covers only the top part. For barLevel 20 the height is 20 +
			// 62*80/100 = 69 px.
			AppTHQPiup.setClip(
					screen,
					0,
					listY - 82,
					screenWidth,
					20 + 62 * (100 - barLevel) / 100);
			AppTHQPiup.drawOutfitFrame(
					screen,
					33,
					AppTHQPiup.listX,
					listY,
					0);
			AppTHQPiup.restoreClip(screen);
			final int innerWidth = screenWidth - (AppTHQPiup.listPad << 1);
			final int listPad = AppTHQPiup.listPad;
			final int innerW = innerWidth;
			final int innerY = listY;
			final int innerPad = listPad;
			final int innerPercent = percent;
			final Graphics layer;
			AppTHQPiup.saveClip(layer = AppTHQPiup.screenGraphics);
			AppTHQPiup.setClip(layer, innerPad, 0, innerW, screenHeight);
			// Tiles frame 34 every 24 px across the inner strip. The clip trims the last tile at
			// the right padding.
			for (int x = innerPad; x < screenWidth; x += 24)
				AppTHQPiup.drawOutfit(layer, 34, x, innerY);
			AppTHQPiup.restoreClip(layer);
			// The marker's x moves linearly across the inner width. At 25 percent with innerW 200
			// it sits at innerPad + 50.
			AppTHQPiup.drawOutfit(
					layer,
					35,
					innerPad + innerPercent * innerW / 100,
					innerY + 24);
		} else if (!AppTHQPiup.scoreBoxHidden) {
			// Mode 0 shows altHintChars and passes true as the third argument; any other mode
			// shows charBuffer2. The last argument is the inverse of dirty.
			AppTHQPiup.drawScoreBox(
					AppTHQPiup.panelPad,
					AppTHQPiup.mode == 0
							? AppTHQPiup.altHintChars
							: AppTHQPiup.charBuffer2,
					AppTHQPiup.mode == 0,
					!AppTHQPiup.dirty);
		}
	}

	private static void paintBorder(final int color) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		final Graphics graphics = screen;
		final int drawColor = color;
		final Graphics graphics1 = screen;
		screen.setColor(drawColor);
		// Two boxes, one inset 2 px vertically and one inset 2 px horizontally, together cover the
		// whole screen except its four 2×2 corner squares, giving rounded corners.
		AppTHQPiup.fillBox(graphics, 0, 2, screenWidth, screenHeight - 4);
		AppTHQPiup.fillBox(graphics, 2, 0, screenWidth - 4, screenHeight);
	}

	private static void showSoftKey(final boolean flag, final int key) {
		// The bar is painted before the icon so the arrow lands on top. The icon is always drawn
		// filled and unpressed.
		AppTHQPiup.paintButtonBar(false, false, false);
		AppTHQPiup.paintSoftKeyIcon(key, false, true);
	}

	private static void paintSoftKeyIcon(
			final int key,
			final boolean pressed,
			final boolean filled) {
		int index = 0;
		// key: 1 = up, 2 = right, 4 = down, 8 = left
		switch (key) {
		case 1:
			// Each direction has a filled and an outline frame. For example, key 8 uses frame 0
			// when filled and frame 6 otherwise.
			index = filled ? 2 : 4;
			break;
		case 2:
			index = filled ? 1 : 7;
			break;
		case 4:
			index = filled ? 3 : 5;
			break;
		case 8:
			index = filled ? 0 : 6;
			break;
		default:
			// Any key other than 1, 2, 4 or 8 draws nothing.
			return;
		}
		AppTHQPiup.drawOutfitFrame(
				AppTHQPiup.screenGraphics,
				index,
				screenWidth >> 1,
				screenHeight >> 1,
				pressed ? 1 : 0);
	}

	public static void refresh() {
		AppTHQPiup.initLayout();
	}

	private static void paintButtonBar(
			final boolean wide,
			final boolean selected,
			final boolean flag) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		// The 6 px inset on both sides applies only to a selected bar that is not wide.
		final int inset = !wide && selected ? 6 : 0;
		final int innerWidth = screenWidth - (inset << 1);
		// Subtraction binds before the shift, so this is (screenHeight - barHeight) / 2 floored at
		// 0. Example: height 60 and selected give (60 - 41) >> 1 = 9.
		final int rowY = max(0, screenHeight - (selected ? 41 : 34) >> 1);
		final int step = selected ? 21 : 12;
		// barEnd leaves room for the end cap drawn after the loop. A wide selected bar loses
		// another 6 px.
		final int barEnd = innerWidth - step - (wide && selected ? 6 : 0);
		AppTHQPiup.saveClip(screen);
		AppTHQPiup.setClip(screen, inset, 0, barEnd, screenHeight);
		// Tiles repeat every step pixels inside the clip. The first tile uses frame 0 (the left
		// end) and the rest use frame 1. Sprite 55 or 57 is chosen by selected, plus 1 when wide.
		for (int x = 0; x < barEnd; x += step)
			AppTHQPiup.drawOutfitFrame(
					AppTHQPiup.screenGraphics,
					(selected ? 55 : 57) + (wide ? 1 : 0),
					x + inset,
					rowY,
					x < step ? 0 : 1);
		AppTHQPiup.restoreClip(screen);
		AppTHQPiup.drawOutfitFrame(
				AppTHQPiup.screenGraphics,
				(selected ? 55 : 57) + (wide ? 1 : 0),
				barEnd,
				rowY,
				2);
		final int limit = selected ? 41 : 34;
		// When the screen is shorter than the bar, the top-anchored bar above (rowY clamped to 0)
		// is kept for the upper half. The bar is drawn again aligned to the bottom edge and
		// clipped to the lower half. Example: height 30 and unselected give halfH 16, and the
		// second pass is drawn at y = -4 and shown only in rows 15 to 30.
		if (screenHeight < limit) {
			final int halfH = (screenHeight >> 1) + 1;
			AppTHQPiup.saveClip(screen);
			AppTHQPiup.setClip(
					screen,
					inset,
					screenHeight >> 1,
					barEnd,
					halfH);
			for (int x = 0; x < barEnd; x += step)
				AppTHQPiup.drawOutfitFrame(
						AppTHQPiup.screenGraphics,
						(selected ? 55 : 57) + (wide ? 1 : 0),
						x + inset,
						screenHeight - limit,
						x < step ? 0 : 1);
			AppTHQPiup.restoreClip(screen);
			AppTHQPiup.saveClip(screen);
			AppTHQPiup.setClip(
					screen,
					inset,
					screenHeight >> 1,
					innerWidth,
					halfH);
			AppTHQPiup.drawOutfitFrame(
					AppTHQPiup.screenGraphics,
					(selected ? 55 : 57) + (wide ? 1 : 0),
					barEnd,
					screenHeight - limit,
					2);
			AppTHQPiup.restoreClip(screen);
		}
	}

	private static boolean isSelectionChanged() {
		// Only compares; the cached selectedIndex is updated by paintScrollList, not here.
		if (AppTHQPiup.getSetting() != AppTHQPiup.selectedIndex)
			return true;
		return false;
	}

	private static void paintTexts() {
		int zero = 0;
		Object first = null;
		Object second = null;
		int offset = 0;
		final String primary = getPrimaryName();
		final String secondary = getSecondaryName();
		// A null label is skipped. Each label's box is its text width plus the padding difference,
		// with the primary label left-aligned in the soft-key area.
		if (primary != null) {
			final int width = AppTHQPiup.textWidth(1, primary) + (LayoutConfig.labelPadding - LayoutConfig.labelInset);
			AppTHQPiup.paintItem(false, packRect(LayoutConfig.softKeyAreaX, LayoutConfig.softKeyAreaY, width, LayoutConfig.softKeyAreaHeight), primary);
		}
		if (secondary != null) {
			final int width = AppTHQPiup.textWidth(1, secondary) + (LayoutConfig.labelPadding - LayoutConfig.labelInset);
			// Right-aligns the secondary label: its box ends at softKeyAreaX + softKeyAreaWidth.
			AppTHQPiup.paintItem(false, packRect(LayoutConfig.softKeyAreaX + LayoutConfig.softKeyAreaWidth - width, LayoutConfig.softKeyAreaY, width, LayoutConfig.softKeyAreaHeight), secondary);
		}
	}

	private static boolean paintItem(
			final boolean flag,
			final long value,
			final String text) {
		// Screen 15 draws only frame 39. Its vertical position adds the value's high word to its
		// low 16 bits; no text or bar is drawn and no transform is pushed.
		if (AppTHQPiup.currentIndex == 15) {
			final Graphics screen = AppTHQPiup.screenGraphics;
			final int y = screenWidth - 4;
			final int high = AppTHQPiup.unpackHighWord(value);
			final long copy = value;
			AppTHQPiup.drawOutfitFrame(
					screen,
					39,
					y,
					high + ((int) value & 0xffff),
					0);
		} else {
			final long copy = value;
			AppTHQPiup.drawPackedSprite(value, 0, 0);
			// An unflagged item always uses style 2.
			final int style = flag ? AppTHQPiup.fontStyle(true, flag) : 2;
			AppTHQPiup.paintButtonBar(true, false, false);
			AppTHQPiup.drawCenteredText(style, text, 3);
			AppTHQPiup.popTransform();
		}
		// Always returns false on both paths.
		return false;
	}

	private static void fillGradient(
			final Graphics graphics,
			final int x,
			final int y,
			final int w,
			final int h,
			final int colorA,
			final int colorB) {
		// Paints 12-row bands. As offset grows, colorA's weight (h - offset) falls and colorB's
		// weight rises; at offset 0 colorB has weight 0. The loop bound lets the final band reach
		// past h.
		for (int offset = 0; offset < h + 12; offset += 12) {
			final int blended = AppTHQPiup.blendColor(
					colorA,
					h - offset,
					colorB,
					offset);
			final Graphics graphics1 = graphics;
			graphics.setColor(blended);
			AppTHQPiup.fillBox(graphics, x, y + offset, w, 12);
		}
	}

	private static void paintGradientBars(
			final int colorA,
			final int colorB,
			final int y,
			final int height) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		// Bar count is height/5 clamped to 1..10. Example: height 40 gives 8 steps, barH = 40/8 +
		// 1 = 6, and 9 bars at y + 40*i/9.
		final int steps = max(1, min(height / 5, 10));
		// The extra pixel makes neighbouring bars overlap, so integer division leaves no gaps.
		final int barH = height / steps + 1;
		for (int i = 0; i <= steps; ++i) {
			final int barY = y + height * i / (steps + 1);
			final int color = AppTHQPiup.blendColor(
					colorA,
					steps - i,
					colorB,
					i);
			final Graphics graphics = screen;
			screen.setColor(color);
			AppTHQPiup.fillBox(screen, 0, barY, screenWidth, barH);
			if (barH > 4)
				AppTHQPiup.drawHLine(
						screen,
						0,
						barY - 2,
						screenWidth - 1);
		}
	}

	private static void paintEntry(
			final long first,
			final long second,
			final long third,
			final boolean flag,
			final boolean flag2) {
		final MenuItem item;
		// The caller's first flag becomes flag2 (which hides the scroll arrows and makes the
		// background depend on isActive). The second becomes flag3 (text mode). Offsets are 0, and
		// no key input is read because flag is false.
		AppTHQPiup.paintItemRow(
				item = AppTHQPiup.getCurrentMenuItem(),
				first,
				second,
				third,
				0,
				0,
				false,
				flag,
				flag2,
				true);
	}

	private static void paintItemRow(
			final MenuItem item,
			final long first,
			final long second,
			final long third,
			final int x,
			final int y,
			final boolean flag,
			final boolean flag2,
			final boolean flag3,
			final boolean draw) {
		if (draw) {
			// A zero rectangle skips the background. With flag2 set, the background is shown only
			// while isActive is true.
			if (first != 0L && (!flag2 || AppTHQPiup.isActive())) {
				AppTHQPiup.drawPackedSprite(first, 0, y);
				AppTHQPiup.drawFrameBorder(item != null);
				AppTHQPiup.popTransform();
			}
			// A null item stops here, before scroll arrows and key handling.
			if (item == null)
				return;
			// Text mode applies only when the item cannot scroll either way. The current text is
			// wrapped with hyphens into the width held in the low 16 bits of first.
			if (flag3 && !MenuItem.canScrollForward() && !MenuItem.canScrollBack()) {
				final Graphics screen = AppTHQPiup.screenGraphics;
				final int textStyle = LayoutConfig.entryTextStyle;
				final int textX = AppTHQPiup.unpackHighWord(first) + y;
				final int textY = LayoutConfig.entryTextY;
				final long copy = first;
				AppTHQPiup.drawTextWithHyphens(
						screen,
						textStyle,
						textX,
						textY,
						(int) first & 0xffff,
						MenuItem.getCurrentText(),
						1,
						7,
						3,
						true);
			} else
				item.paint(AppTHQPiup.screenGraphics, 0, y);
			// Horizontal lists (flag) use right and left icons; vertical ones use down and up.
			if (!flag2 && MenuItem.canScrollForward()) {
				AppTHQPiup.drawPackedSprite(third, 0, y);
				if (flag)
					AppTHQPiup.paintSoftKeyIcon(
							2,
							false,
							false);
				else
					AppTHQPiup.paintSoftKeyIcon(
							4,
							false,
							false);
				AppTHQPiup.popTransform();
			}
			if (!flag2 && MenuItem.canScrollBack()) {
				AppTHQPiup.drawPackedSprite(second, 0, y);
				if (flag)
					AppTHQPiup.paintSoftKeyIcon(
							8,
							false,
							false);
				else
					AppTHQPiup.paintSoftKeyIcon(1, false, false);
				AppTHQPiup.popTransform();
			}
		}
		// Key handling runs even when draw is false. Back is tested first, and the return stops
		// the same call from also scrolling forward. Each scroll clears bits and marks the screen
		// dirty so it repaints.
		if (flag) {
			final MenuItem item1 = item;
			if (MenuItem.canScrollBack() && AppTHQPiup.isKeyTwoHeld(false)) {
				item1.scrollBack();
				AppTHQPiup.clearBits();
				AppTHQPiup.markDirty(true);
				return;
			}
			if (MenuItem.canScrollForward() && AppTHQPiup.isKeyFiveHeld(false)) {
				item1.scrollForward();
				AppTHQPiup.clearBits();
				AppTHQPiup.markDirty(true);
			}
		}
	}

	private static void paintMainMenu() {
		AppTHQPiup.paintEntry(
				LayoutConfig.mainMenuRect,
				LayoutConfig.mainMenuBackArrowRect,
				LayoutConfig.mainMenuForwardArrowRect,
				false,
				false);
	}

	private static String buildStatusText() {
		int id = 164;
		// Template 164 has two arguments. expertMode picks the string block, offset by
		// stringOffset. Example: not expert with stringOffset 2 gives strings 153 and 180.
		AppTHQPiup.setTextBuffer(getString(164));
		AppTHQPiup.replaceArgument(
				AppTHQPiup.textBuffer,
				0,
				"" + getString((expertMode ? 139 : 151) + stringOffset));
		AppTHQPiup.replaceArgument(
				AppTHQPiup.textBuffer,
				1,
				"" + getString((expertMode ? 166 : 178) + stringOffset));
		return AppTHQPiup.textBuffer.toString();
	}

	private static void setStatusText(final String text) {
		int index = 2;
		// The status text always goes to the third menu item.
		AppTHQPiup.menuItems[index].setText(text);
	}

	private static long getColumnValue(final int index) {
		// Columns 0 and 1 share the menu layout. Any column outside 0..3 yields an empty
		// rectangle.
		switch (index) {
		case 0:
		case 1:
			return LayoutConfig.menuListArea;
		case 2:
			return LayoutConfig.panelListArea;
		case 3:
			return LayoutConfig.popupListArea;
		}
		return 0L;
	}

	private static long getAltValue(final int index) {
		switch (index) {
		case 0:
		case 1:
			return LayoutConfig.menuItemRect;
		case 2:
			return LayoutConfig.panelItemRect;
		case 3:
			return LayoutConfig.popupItemRect;
		}
		return 0L;
	}

	private static int getItemWidth(final int index) {
		int zero = 0;
		final int slot = index;
		long altValue;
		int width;
		// The low 16 bits of the column's row rectangle give each row's extent. It depends only on
		// the column, not on the row.
		return width = (int) (altValue = getAltValue(index)) & 0xffff;
	}

	private static void paintPanel(final long value) {
		final Graphics screen = AppTHQPiup.screenGraphics;
		final long copy = value;
		AppTHQPiup.drawPackedSprite(value, 0, 0);
		AppTHQPiup.paintBorder(15191946);
		final int white = 16777215;
		final Graphics graphics = screen;
		screen.setColor(white);
		AppTHQPiup.drawHLine(screen, 1, 0, screenWidth - 2);
		// The upper two 16-bit fields are offset by focusIndex and camY, and the contents are
		// drawn 1 px inside the border on each side.
		final int rowX = ((int) (value >> 32) & 0xffff) - AppTHQPiup.focusIndex;
		int rowW;
		AppTHQPiup.drawSpriteAt(
				(rowW = ((int) (value >> 48) & 0xffff) - AppTHQPiup.camY) + 1,
				rowX + 1,
				screenWidth - 2,
				screenHeight - 2);
		AppTHQPiup.paintBorder(16245638);
		// Shades the bottom 36 rows from one colour to the other. The mix factor (i<<8)/36 runs
		// from 0 up to 248 out of 256.
		for (int i = 0; i < 36; ++i) {
			final int shade = AppTHQPiup.mixColor(
					12818013,
					16245638,
					(i << 8) / 36);
			final Graphics graphics1 = screen;
			screen.setColor(shade);
			AppTHQPiup.drawHLine(
					screen,
					0,
					screenHeight - i,
					screenWidth);
		}
		AppTHQPiup.popTransform();
		AppTHQPiup.popTransform();
	}

	private static void paintScrollList(final int column, int x) {
		// Switching screens restarts the window at the first row.
		if (AppTHQPiup.lastScreen != AppTHQPiup.currentIndex) {
			AppTHQPiup.topIndex = 0;
			AppTHQPiup.lastScreen = AppTHQPiup.currentIndex;
		}
		final int sel;
		if ((sel = getSetting()) != AppTHQPiup.selectedIndex)
			AppTHQPiup.scrollDirty = true;
		AppTHQPiup.selectedIndex = sel;
		final int mode = column;
		final long columnValue;
		final int colWidth = (int) (columnValue = getColumnValue(column)) & 0xffff;
		final int sizeD = getSetting();
		final int optionCount = getOptionCount();
		// When the selection moved above the window, the window starts at the selection.
		if (AppTHQPiup.scrollDirty && AppTHQPiup.topIndex > sizeD)
			AppTHQPiup.topIndex = sizeD;
		// fit as many rows as the column allows, keeping the selection visible
		int used = 0;
		AppTHQPiup.visibleCount = 0;
		// Each getOptionLabel call comes right before measuring a row, keeping the call order used
		// for every row. Example: colWidth 100, rows 20 wide, 10 options, topIndex 0, selection 7
		// and scrollDirty: rows 0 to 7 are added, so used is 160.
		for (int row = AppTHQPiup.topIndex; row < optionCount; ++row) {
			AppTHQPiup.getOptionLabel(row);
			final int itemWidth = getItemWidth(mode);
			if (used + itemWidth > colWidth
					&& (!AppTHQPiup.scrollDirty || row > sizeD))
				break;
			used += itemWidth;
			AppTHQPiup.visibleCount++;
		}
		// Drops rows from the top until the rows fit. In the example, rows 0 to 2 go, which leaves
		// topIndex 3, visibleCount 5 and used 100.
		while (used > colWidth) {
			AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex);
			used -= getItemWidth(mode);
			AppTHQPiup.topIndex++;
			AppTHQPiup.visibleCount--;
		}
		int more = 1;
		// Then grows the window one row above and one row below per pass while a row still fits.
		// This fills space left at the ends of the list.
		while (used < colWidth && more != 0) {
			more = 0;
			if (AppTHQPiup.topIndex > 0) {
				AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex - 1);
				final int itemWidth = getItemWidth(mode);
				if (used + itemWidth <= colWidth) {
					used += itemWidth;
					AppTHQPiup.topIndex--;
					AppTHQPiup.visibleCount++;
					more = 1;
				}
			}
			if (AppTHQPiup.topIndex + AppTHQPiup.visibleCount < optionCount) {
				AppTHQPiup.getOptionLabel(AppTHQPiup.topIndex
						+ AppTHQPiup.visibleCount);
				final int itemWidth = getItemWidth(mode);
				if (used + itemWidth <= colWidth) {
					used += itemWidth;
					AppTHQPiup.visibleCount++;
					more = 1;
				}
			}
		}
		// Menu lists (columns 0 and 1) centre the rows by shifting x by half the unused space.
		// Panels instead start at half the remainder of the column extent modulo panelRowHeight,
		// and spare is overwritten with that remainder.
		int spare = colWidth - used;
		int startOffset;
		if (column <= 1) {
			x += spare / 2;
			startOffset = 0;
		} else {
			final long colValue;
			final int colRaw;
			startOffset = (spare = (colRaw = (int) (colValue = getColumnValue(column)) & 0xffff) % LayoutConfig.panelRowHeight) / 2;
		}
		final int colMode = column;
		long bg;
		switch (column) {
		case 0:
		case 1:
			bg = LayoutConfig.menuListBackground;
			break;
		case 2:
			bg = LayoutConfig.panelListBackground;
			break;
		case 3:
			bg = LayoutConfig.popupListBackground;
			break;
		default:
			bg = 0L;
			break;
		}
		// The background pushed here is popped by the last line of this method.
		AppTHQPiup.drawPackedSprite(bg, 0, x);
		if (column > 1) {
			final int colKind = column;
			long frame;
			switch (column) {
			case 2:
				frame = LayoutConfig.panelFrameRect;
				break;
			case 3:
				frame = LayoutConfig.popupFrameRect;
				break;
			default:
				frame = 0L;
				break;
			}
			AppTHQPiup.paintPanel(frame);
		}
		// An up arrow shows only when rows are hidden above, and a down arrow only when rows are
		// hidden below.
		if (AppTHQPiup.topIndex > 0) {
			final int upKind = column;
			long upBg;
			switch (column) {
			case 0:
			case 1:
				upBg = LayoutConfig.menuUpArrowRect;
				break;
			case 2:
				upBg = LayoutConfig.panelUpArrowRect;
				break;
			case 3:
				upBg = LayoutConfig.popupUpArrowRect;
				break;
			default:
				upBg = 0L;
				break;
			}
			AppTHQPiup.drawPackedSprite(upBg, 0, 0);
			AppTHQPiup.showSoftKey(false, 1);
			AppTHQPiup.popTransform();
		}
		if (AppTHQPiup.topIndex + AppTHQPiup.visibleCount < getOptionCount()) {
			final int downKind = column;
			long downBg;
			switch (column) {
			case 0:
			case 1:
				downBg = LayoutConfig.menuDownArrowRect;
				break;
			case 2:
				downBg = LayoutConfig.panelDownArrowRect;
				break;
			case 3:
				downBg = LayoutConfig.popupDownArrowRect;
				break;
			default:
				downBg = 0L;
				break;
			}
			long downValue = downBg;
			// For menus the down arrow's second field is pulled back by the unused space. This
			// keeps the arrow right after the last visible row instead of at the column end.
			if (column <= 1) {
				final int negSpare = -spare;
				int zeroOff = 0;
				final long base = downValue;
				downValue = packRect(
						(int) (base >> 48) & 0xffff,
						((int) (downValue >> 32) & 0xffff) + negSpare,
						(int) (base >> 16) & 0xffff,
						(int) base & 0xffff);
			}
			final long base2 = downValue;
			AppTHQPiup.drawPackedSprite(downValue, 0, 0);
			AppTHQPiup.showSoftKey(false, 4);
			AppTHQPiup.popTransform();
		}
		final int last = AppTHQPiup.topIndex
				+ AppTHQPiup.visibleCount - 1;
		int curX = startOffset;
		for (int row = AppTHQPiup.topIndex; row <= last; ++row) {
			final int rowX = curX;
			final int rowIdx = row;
			final int rowMode = column;
			final boolean selected = rowIdx == AppTHQPiup
					.getSetting();
			String label;
			// A stack value of 31 replaces the row text with emptyLabel.
			if (getStackValue(rowIdx) == 31)
				label = AppTHQPiup.emptyLabel;
			else
				label = AppTHQPiup.getOptionLabel(rowIdx);
			final int rowIdx2 = rowIdx;
			int rowFlags;
			// Screens 49 and 56 give 2 or 1 from their own checks. Elsewhere, a row with stack
			// value 21 becomes a spinner whose top nibble is 2 and whose low 12 bits hold
			// channelLevel[1].
			switch (AppTHQPiup.currentIndex) {
			case 49:
				rowFlags = AppTHQPiup.isWithinLimit(AppTHQPiup.mode, rowIdx2) ? 2
						: 1;
				break;
			case 56: {
				final int rowIdx3 = rowIdx2;
				rowFlags = AppTHQPiup.hasFlag(rowIdx2) ? 2 : 1;
				break;
			}
			default: {
				final int rowIdx3 = rowIdx2;
				final int stack;
				rowFlags = (stack = getStackValue(rowIdx2)) == 21 ? 0x20005000
						| AppTHQPiup.channelLevel[1] : 0;
				break;
			}
			}
			final int flagsOut = rowFlags;
			final long altValue = getAltValue(rowMode);
			// The label of string 35 is replaced by gameLinkName once that name is set.
			if (label.equals(getString(35)) && AppTHQPiup.gameLinkName != null)
				label = AppTHQPiup.gameLinkName;
			AppTHQPiup.drawPackedSprite(altValue, 0, rowX);
			// Menu rows draw a highlight bar (wide when selected); panel rows only change the text
			// colour when selected.
			if (rowMode <= 1) {
				final int rowKind = rowMode;
				long hintValue;
				switch (rowMode) {
				case 0:
				case 1:
					hintValue = LayoutConfig.menuHighlightRect;
					break;
				default:
					hintValue = 0L;
					break;
				}
				final long hintCopy = hintValue;
				AppTHQPiup.drawPackedSprite(hintValue, 0, 0);
				AppTHQPiup.paintButtonBar(selected, true, false);
				AppTHQPiup.popTransform();
			} else if (selected)
				AppTHQPiup.setDrawColor(13835292);
			final int rowKind2 = rowMode;
			long rowBg;
			switch (rowMode) {
			case 0:
			case 1:
				rowBg = LayoutConfig.menuLabelRect;
				break;
			case 2:
				rowBg = LayoutConfig.panelLabelRect;
				break;
			case 3:
				rowBg = LayoutConfig.popupLabelRect;
				break;
			default:
				rowBg = 0L;
				break;
			}
			final long rowValue = rowBg;
			AppTHQPiup.drawPackedSprite(rowBg, 0, 0);
			final int textKind;
			final int textW = AppTHQPiup.textWidth(
					textKind = selected ? 2 : 1,
					label);
			final int textX = screenWidth / 2
					- textW / 2;
			// Spinner rows fill template 222 with the label and a value string. Example:
			// channelLevel[1] = 3 gives 3*4/5 = 2, so string 227 is used; a value of 0 uses string
			// 224.
			if ((flagsOut & 0xf0000000) == 536870912) {
				final int code;
				final String message;
				if ((code = flagsOut & 0xfff) == 0)
					message = getString(224);
				else
					message = getString(code * 4 / 5 + 225);
				AppTHQPiup.textBuffer.setLength(0);
				AppTHQPiup.textBuffer.append(getString(222));
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						0,
						label);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						1,
						message);
				AppTHQPiup.drawSprite(
						textKind,
						AppTHQPiup.textBuffer.toString(),
						screenWidth >> 1,
						screenHeight >> 1,
						3);
			} else if ((flagsOut & 0xf0000000) == 268435456) {
				final int flagBit = flagsOut & 1;
				AppTHQPiup.textBuffer.setLength(0);
				AppTHQPiup.textBuffer.append(getString(222));
				final String s = flagBit == 0 ? getString(224)
						: getString(223);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						0,
						label);
				AppTHQPiup.replaceArgument(
						AppTHQPiup.textBuffer,
						1,
						s);
				AppTHQPiup.drawSprite(
						textKind,
						AppTHQPiup.textBuffer.toString(),
						screenWidth >> 1,
						screenHeight >> 1,
						3);
			} else
				AppTHQPiup.drawSprite(
						textKind,
						label,
						textX,
						screenHeight >> 1,
						6);
			AppTHQPiup.popTransform();
			AppTHQPiup.popTransform();
			// Spinner arrows appear only on the row stored as selectedIndex, and only when the
			// screen's action code has stack value 21. Left needs channelLevel[1] above 0, and
			// right needs it below 4.
			if (row == AppTHQPiup.selectedIndex) {
				final int stackVal;
				final int flagCount;
				if (((stackVal = getStackValue(AppTHQPiup.actionCodes[AppTHQPiup.currentIndex])) == 21 ? (flagCount = AppTHQPiup.channelLevel[1]) > 0
						: false) != false) {
					final int upKind2 = rowMode;
					long lineValue;
					// Panel and popup columns share the same arrow rectangles. Menu columns get an
					// empty rectangle.
					switch (rowMode) {
					case 2:
						lineValue = LayoutConfig.spinnerLeftArrowRect;
						break;
					case 3:
						lineValue = LayoutConfig.spinnerLeftArrowRect;
						break;
					default:
						lineValue = 0L;
						break;
					}
					final long lineCopy = lineValue;
					AppTHQPiup.drawPackedSprite(lineValue, 0, curX);
					AppTHQPiup.showSoftKey(false, 8);
					AppTHQPiup.popTransform();
				}
				final int stackVal2;
				final int flagCount2;
				if (((stackVal2 = getStackValue(AppTHQPiup.actionCodes[AppTHQPiup.currentIndex])) == 21 ? (flagCount2 = AppTHQPiup.channelLevel[1]) < 4
						: false) != false) {
					final int downKind2 = rowMode;
					long mValue;
					switch (rowMode) {
					case 2:
						mValue = LayoutConfig.spinnerRightArrowRect;
						break;
					case 3:
						mValue = LayoutConfig.spinnerRightArrowRect;
						break;
					default:
						mValue = 0L;
						break;
					}
					final long mCopy = mValue;
					AppTHQPiup.drawPackedSprite(mValue, 0, curX);
					AppTHQPiup.showSoftKey(false, 2);
					AppTHQPiup.popTransform();
				}
			}
			AppTHQPiup.getOptionLabel(row);
			// The next row starts one row extent further along.
			curX += getItemWidth(rowMode);
		}
		AppTHQPiup.popTransform();
	}

}
