import javax.microedition.lcdui.Graphics;

/**
 * A paged text box: the menu templates, the status line of the list screens and the popup menu
 * are all MenuItems. setText wraps the text into lines that fit the box's width and groups them
 * into pages that fit its height; paint draws the shown page through AppTHQPiup's text helpers,
 * and scrollBack/scrollForward turn the pages. The item whose text was set last is the current
 * one, which the static canScroll and getCurrentText methods report on.
 */
final class MenuItem {
    /**
     * The item whose text was set last, or null after dismissAll, or after close on that item.
     */
    private static MenuItem current;

    /**
     * Set for template slots 2 and 4 by createFixedWidthItem. Every item here lays its lines out
     * at the full width of its box, so the flag does not change the drawing.
     */
    boolean fixedWidth;

    /**
     * Anchor bits from the constructor; Graphics.VCENTER (2) centres each page vertically in the
     * box, 0 draws it from the top.
     */
    private final int anchor;

    /**
     * The box the lines are drawn in: the style rectangle with padding taken off its left and
     * right sides, packed as x<<48|y<<32|w<<16|h.
     */
    private long textRect;
    private int bodyFont;
    private int headerFont;

    private String text;
    private boolean softBreaks;
    /**
     * Character count of each line, as measureLineLength returns it; drawLines reads it.
     */
    private short[] lineLengths;
    private int lineCount;
    /**
     * First line of each page, and the summed font height of the lines on it.
     */
    private int[] pageFirstLine;
    private int[] pageHeights;
    private int pageCount;
    private int page;

    MenuItem(int anchor) {
        this.anchor = anchor;
    }

    /**
     * style is a packed rectangle (MenuStyles); padding is taken off both its left and right
     * sides. A '|' paragraph that starts with "{h}" uses headerFont, the rest bodyFont.
     */
    void init(long style, int bodyFont, int headerFont, int padding) {
        textRect = style + ((long) padding << 48) - ((long) (padding * 2) << 16);
        this.bodyFont = bodyFont;
        this.headerFont = headerFont;
    }

    /**
     * Lays the text out into lines and pages, shows the first page and makes this the current
     * item. Null text is shown as empty.
     */
    void setText(String text) {
        if (text == null) {
            text = "";
        }
        this.text = text;
        softBreaks = AppTHQPiup.hasSoftBreaks(text);
        int length = text.length();
        // Every line holds at least one character, so there are never more lines or pages than
        // characters.
        if (lineLengths == null || lineLengths.length < length) {
            lineLengths = new short[length];
            pageFirstLine = new int[length];
            pageHeights = new int[length];
        }
        int width = AppTHQPiup.rectWidth(textRect);
        int height = AppTHQPiup.unpackLowWord(textRect);
        lineCount = 0;
        pageCount = 0;
        int start = 0;
        int font = -1;
        while (start < length) {
            font = AppTHQPiup.selectFont(font, text, start, headerFont, bodyFont);
            int count = AppTHQPiup.measureLineLength(font, width, text, start);
            if (count <= 0) {
                break;
            }
            int lineHeight = AppTHQPiup.getFontHeight(font);
            // A line that would overflow the page starts the next one; each page holds at least
            // one line.
            if (pageCount == 0 || pageHeights[pageCount - 1] + lineHeight > height) {
                pageFirstLine[pageCount] = lineCount;
                pageHeights[pageCount] = 0;
                pageCount++;
            }
            pageHeights[pageCount - 1] += lineHeight;
            lineLengths[lineCount++] = (short) count;
            start += count;
        }
        page = 0;
        current = this;
    }

    /**
     * Draws the shown page in the box, moved by (x, y) like drawPackedSprite's offsets. graphics
     * must be the frame's screenGraphics, which drawPackedSprite translates and clips.
     */
    void paint(Graphics graphics, int x, int y) {
        if (page >= pageCount) {
            return;
        }
        int firstLine = pageFirstLine[page];
        int endLine = page + 1 < pageCount ? pageFirstLine[page + 1] : lineCount;
        int start = 0;
        for (int line = 0; line < firstLine; line++) {
            start += lineLengths[line];
        }
        int top = 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = AppTHQPiup.unpackLowWord(textRect) - pageHeights[page] >> 1;
        }
        // drawLines takes the line width from the region pushed here and draws each line from
        // its left edge, centred unless a tag sets another alignment.
        AppTHQPiup.drawPackedSprite(textRect, x, y);
        AppTHQPiup.drawLines(graphics, 0, top, text, start, lineLengths, -1, firstLine, endLine - firstLine,
                headerFont, bodyFont, Graphics.TOP | Graphics.HCENTER, softBreaks);
        AppTHQPiup.popTransform();
    }

    void scrollBack() {
        if (page > 0) {
            page--;
        }
    }

    void scrollForward() {
        if (page < pageCount - 1) {
            page++;
        }
    }

    static boolean canScrollBack() {
        return current != null && current.page > 0;
    }

    static boolean canScrollForward() {
        return current != null && current.page < current.pageCount - 1;
    }

    /**
     * The whole text of the current item; empty when there is none.
     */
    static String getCurrentText() {
        return current != null ? current.text : "";
    }

    /**
     * Run on every menu switch: no item is current any more.
     */
    static void dismissAll() {
        current = null;
    }

    /**
     * Run once per logic frame for the open menu. A text box has nothing that changes over time.
     */
    void update() {
    }

    /**
     * The action that closes this item instead of running; -128 is the code's "no action", so
     * no action closes a text box.
     */
    int getAction() {
        return -128;
    }

    void close() {
        if (current == this) {
            current = null;
        }
    }

    /**
     * The selected entry's id; a text box has no entries, so always -128 (none).
     */
    int getSelection() {
        return -128;
    }
}
