/**
 * The boxes of the five menu templates (initMenuTemplates), passed to MenuItem.init. Each style is
 * a rectangle packed like the LayoutConfig longs: x<<48 | y<<32 | w<<16 | h. The values are
 * fixed, taken from the 240x320 layout (a 320x240 screen moves the boxes they belong in).
 * MenuItem.paint adds the caller's offsets, so the status line's y is relative to them.
 */
final class MenuStyles {

    // Body text area of the frame, between its up and down arrows.
    static final long PLAIN_STYLE = (22L << 48) | (82L << 32) | (196L << 16) | 150L;

    // A lower, shorter box: the text area of the prompt box (LayoutConfig.slot130 inside
    // pauseFrameRect), which showPrompt draws.
    static final long PLAIN_ALT_STYLE = (80L << 48) | (223L << 32) | (138L << 16) | 50L;

    // The list screens' status line: one 25-high row between the side arrows (listBackArrowRect,
    // listForwardArrowRect) of the box below the list (listRect); showMenu adds the list height to y.
    static final long FIXED_STYLE = (22L << 48) | (79L << 32) | (196L << 16) | 25L;

    // Same box as PLAIN_STYLE; the mode 2 item centres each page in it vertically.
    static final long MODE_TWO_STYLE = (22L << 48) | (82L << 32) | (196L << 16) | 150L;

    // One 25-high row near the bottom of the frame.
    static final long FIXED_ALT_STYLE = (22L << 48) | (200L << 32) | (196L << 16) | 25L;
}
