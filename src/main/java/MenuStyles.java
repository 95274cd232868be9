/**
 * The boxes of the five menu templates (initMenuTemplates), passed to MenuItem.init. Each style is
 * a rectangle packed like the LayoutConfig longs: x<<48 | y<<32 | w<<16 | h. The values are
 * fixed: they sit in the text column of the 240x320 layout's frame and stay inside a 320x240
 * screen too. MenuItem.paint adds the caller's offsets, so the strips' y is relative to them.
 */
final class MenuStyles {

    // Body text area of the frame, between its up and down arrows.
    static final long PLAIN_STYLE = (22L << 48) | (82L << 32) | (196L << 16) | 150L;

    // A lower, shorter box in the same column.
    static final long PLAIN_ALT_STYLE = (22L << 48) | (122L << 32) | (196L << 16) | 77L;

    // One 25-high row at the caller's y (showListScreen passes the list height).
    static final long FIXED_STYLE = (22L << 48) | (0L << 32) | (196L << 16) | 25L;

    // Same box as PLAIN_STYLE; the mode 2 item centres each page in it vertically.
    static final long MODE_TWO_STYLE = (22L << 48) | (82L << 32) | (196L << 16) | 150L;

    // One 25-high row near the bottom of the frame.
    static final long FIXED_ALT_STYLE = (22L << 48) | (200L << 32) | (196L << 16) | 25L;
}
