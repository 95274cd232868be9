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

    // The list screens' status line: one 25-high row between the side arrows (listTextRect,
    // listScrollRect) of the box below the list (listRect); showMenu adds the list height to y.
    static final long FIXED_STYLE = (22L << 48) | (79L << 32) | (196L << 16) | 25L;

    // Same box as PLAIN_STYLE; the mode 2 item centres each page in it vertically.
    static final long MODE_TWO_STYLE = (22L << 48) | (82L << 32) | (196L << 16) | 150L;

    // The text area of the prompt box (LayoutConfig.slot130 inside pauseFrameRect, showPrompt),
    // near the bottom of the frame.
    static final long FIXED_ALT_STYLE = (80L << 48) | (223L << 32) | (138L << 16) | 50L;
}
