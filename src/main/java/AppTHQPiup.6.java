/*
 * Runs the application as a MIDlet, keeping all its state in static fields so the helpers below
 * share it without passing objects around. At startup the device locale can be matched against a
 * comma-separated language list. Menu screens are driven by a packed per-screen descriptor that
 * picks a MenuItem template and its text. Text is drawn with inline tags: '|' starts a paragraph,
 * "{h}" picks the header font, "{l}", "{c}" and "{i}" set alignment, "{t}" jumps to a tab stop and
 * "{r}" right-aligns the rest of a line. layoutLines fills the shared lineLengths array,
 * drawTextBox then draws those lines, and updateAlignment sets the shared lineAlignment that both
 * measurement and drawing read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the helper methods work without an instance.
 */
public class AppTHQPiup extends MIDlet implements Runnable {
    static int frameDelay = 60;
    static AppTHQPiup instance;
    private static int appState;
    private static int nextAppState;
    private static int frameCounter;
    private static int stateTimer;
    /**
     * drawLines treats the last six slots below clipStackTop as the current clip record, taking x
     * and y from the first two and width and height from the last two; with fewer than six slots
     * in use it falls back to the full screen.
     */
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static boolean[] optionFlags = {false, true, false};
    private static int[] auxValues;
    private static Image[] images;
    private static boolean initialized;
    private static byte[][] byteTables;
    private static short[][] glyphTables;
    private static byte[][] fontData;
    private static Font[] systemFonts;
    private static char[] charBuffer;
    private static int auxCounter;
    private static int auxIndex;
    private static int auxOffset;
    private static long startTime;
    private static long lastTime;
    private static byte[] resourceData;
    private static short[] shortValues;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    /**
     * Comma-separated language codes, read entry by entry through getListItem; languageCount is
     * the number of entries.
     */
    private static String languageCodes;
    /**
     * A single saved clip rectangle, so a second saveClip overwrites the first instead of nesting.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final MenuItem[] menuTemplates;
    /**
     * layoutLines writes all 20 slots here: one character count per line, then -1 for each unused
     * slot, which is where drawTextBox stops.
     */
    private static short[] lineLengths;
    /**
     * Holds '\0', 'l', 'c' or 'i' as set by updateAlignment; measureLineLength reads it for the
     * indent and drawTextLine for the anchor, so it must be refreshed before each line.
     */
    private static char lineAlignment;
    /**
     * measureLineLength only ever raises this value, to the widest line width seen at a break
     * point or at the end of a fitting line.
     */
    private static int maxLineWidth;
    private static int levelSelection;
    private static int modeSelection;
    private static int difficultySelection;
    private static int languageSelection;
    private static int infoPage;
    private static String[] textLines;
    private static boolean menuDirty;
    private static int[] menuValues;
    /**
     * Screen index that selects the packed descriptor, the built-in text and the option source
     * used by the selection methods.
     */
    private static int currentIndex;
    /**
     * Maps each option position of a generic screen to the id passed to getOptionText; it needs at
     * least optionCount entries.
     */
    private static int[] optionStringIds;
    private static int optionCount;
    private static MenuItem currentMenuItem;
    /**
     * Shared scratch buffer, refilled by resetTextBuffer before each composed text, so its
     * contents only last until the next composition.
     */
    private static StringBuffer textBuffer;
    private static boolean showExtraNote;
    private static String pendingText;
    private static int collectedCount;
    private static boolean newRecord;
    private static boolean levelWon;
    private static int highlightIndex;
    private static boolean successFlag;
    private static int levelIndex;
    private static boolean[] unlockFlags;

    // Selects the language matching the device locale, if it is one of the supported codes.
    private static void detectLanguage() {
        String deviceLanguage;
        // getDeviceLanguage yields null when the locale is missing or not in its list; in that
        // case the loop is skipped.
        if ((deviceLanguage = getDeviceLanguage()) != null) {
            for (int index = 0; index < languageCount; index++) {
                // The comparison is exact, so only a full entry of languageCodes selects a
                // language.
                if (getListItem(languageCodes, index, ',').equals(deviceLanguage)) {
                    setLanguage(index);
                    return;
                }
            }
        }
        // -1 marks that no language was matched; languageCode keeps whatever value it had before.
        languageIndex = -1;
    }

    private static String getDeviceLanguage() {
        String locale = null;
        try {
            // Reading the property may throw on some devices; the exception is swallowed and
            // locale stays null, giving the null result.
            locale = System.getProperty("microedition.locale");
        } catch (Exception e1) {}
        if (locale != null && !locale.equals("")) {
            int separator;
            // The region suffix is cut at the first '-' or, failing that, the first '_': for
            // example "fr_CA" has no '-', '_' is at 2, and substring(0, 2) gives "fr".
            if ((separator = locale.indexOf('-')) == -1) {
                separator = locale.indexOf('_');
            }
            if (separator != -1) {
                locale = locale.substring(0, separator);
            }
            // This is a substring search of the list, so it only screens out clearly unsupported
            // codes; detectLanguage's exact match against languageCodes makes the final choice.
            if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
                if (locale.equals("ml")) {
                    locale = "en";
                }
                return locale;
            }
        }
        return null;
    }

    // Wraps around at both ends of the language list.
    private static void setLanguage(int index) {
        // Any negative index becomes the last language and any index past the end becomes the
        // first: with languageCount 5, -1 gives 4 and 5 gives 0.
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        AppTHQPiup.languageIndex = index;
        // Caches the code string so later lookups need not split languageCodes again.
        languageCode = getListItem(languageCodes, AppTHQPiup.languageIndex, ',');
    }

    /**
     * Captures the current clip so that restoreClip can put it back after temporary clipping; only
     * one rectangle is kept.
     */
    private static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(0, 0, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, 23);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        // Non-positive sizes draw nothing at all.
        if (width > 0 && height > 0) {
            graphics.fillRect(x, y, width, height);
            return;
        }
    }

    private static void fillCircle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillArc(x, y, 108, 108, 0, 360);
    }

    private static void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    private static void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    /**
     * Turns two weights into a 0..256 fraction toward colorB: weights 1 and 3 give 768 / 4 = 192,
     * i.e. 75% colorB. Weights that sum to zero throw ArithmeticException.
     */
    private static int blendWeighted(int colorA, int weightA, int colorB, int weightB) {
        return blendColor(colorA, colorB, (weightB << 8) / (weightA + weightB));
    }

    // Blends two RGB colors; weight runs from 0 (from) to 256 (to).
    private static int blendColor(int from, int to, int weight) {
        // Red and blue are interpolated together under mask 0xff00ff, and green on its own under
        // 0xff00; the masks drop any fraction that spills into a neighbouring channel as well as
        // the alpha byte. With from 0xFF0000, to 0 and weight 128, red gives 0xFF0000 - 0x7F8000 =
        // 0x7F8000, masked to 0x7F0000.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * weight >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * weight >> 8) & 0xff00;
    }

    // The low byte of the screen descriptor marks a menu item screen; the next byte picks the template.
    static final MenuItem getCurrentMenuItem() {
        int descriptor;
        // Descriptor layout: the low byte is the screen type (1 means a menu item screen), the
        // second byte is the template slot and the third byte is the text id used by
        // refreshMenuText. Every other screen type yields null.
        if (((descriptor = readPackedValue(0, currentIndex, 2)) & 0xff) != 1) {
            return null;
        }
        return menuTemplates[descriptor >> 8 & 0xff];
    }

    /**
     * Callers must make sure the current screen is a menu item screen, because the item returned
     * by getCurrentMenuItem is dereferenced at the end without a null check.
     */
    static final void refreshMenuText() {
        MenuItem menuItem = getCurrentMenuItem();
        currentMenuItem = menuItem;
        // For a descriptor 0x030201 the type is 1, the template is 2 and the text id is 3, which
        // selects string 3 + 228 = 231; a text id of 0 falls back to the per-screen switch.
        int textId = readPackedValue(0, currentIndex, 2) >> 16 & 0xff;
        String text;
        if (textId == 0) {
            switch (currentIndex) {
                case 5:
                    text = getSummaryText();
                    break;
                case 8:
                    text = getString(201);
                    break;
                case 14:
                    text = getString(successFlag ? 212 : 213);
                    break;
                case 17:
                    text = getProgressText();
                    break;
                case 18:
                    text = getProgressText();
                    break;
                case 19:
                    text = getString(197);
                    break;
                case 25:
                    text = getString(53);
                    break;
                case 26:
                    text = getString(4);
                    break;
                case 27:
                    text = getString(65);
                    break;
                case 28:
                    text = getString(52);
                    break;
                case 29:
                    text = getString(53);
                    break;
                case 30:
                    text = getString(4);
                    break;
                case 52:
                    text = getString(193);
                    break;
                case 53:
                    text = getString(63);
                    break;
                case 54:
                    text = getString(65);
                    break;
                case 57:
                    text = getString(60);
                    break;
                case 64:
                    {
                        // Starts from the summary text, appends string 211 and fills its
                        // placeholder 0 with string 43 or 42 depending on levelWon.
                        resetTextBuffer(getSummaryText());
                        textBuffer.append(getString(211));
                        replacePlaceholder(textBuffer, 0, getString(levelWon ? 43 : 42));
                        text = textBuffer.toString();
                        break;
                    }
                case 67:
                    {
                        // The target count comes from packed table 10 for the current level; the
                        // extra strings are appended only when every item was collected and when a
                        // new record was set.
                        int target = readPackedValue(10, levelIndex, 0);
                        resetTextBuffer(getString(206));
                        replacePlaceholder(textBuffer, 0, "" + collectedCount);
                        replacePlaceholder(textBuffer, 1, "" + target);
                        if (collectedCount == target) {
                            textBuffer.append(getString(207));
                        }
                        if (newRecord) {
                            textBuffer.append(getString(208));
                        }
                        text = textBuffer.toString();
                        break;
                    }
                case 71:
                    text = getString(51);
                    break;
                case 74:
                    {
                        // difficultySelection runs from 0 to 3 (getOptionCount returns 4 for that
                        // screen), so this picks strings 71 to 74, with string 55 appended when
                        // showExtraNote is set.
                        int textIndex = 71 + difficultySelection;
                        if (showExtraNote) {
                            resetTextBuffer(getString(textIndex));
                            textBuffer.append(getString(55));
                            text = textBuffer.toString();
                            break;
                        }
                        text = getString(textIndex);
                        break;
                    }
                case 76:
                    text = getString(-1);
                    break;
                case 78:
                    text = getString(193);
                    break;
                case 79:
                    text = getString(63);
                    break;
                case 80:
                    text = getString(65);
                    break;
                case 86:
                    // Page 0 is built from the application properties; page n from 1 upwards shows
                    // string 47 + n, so page 1 shows string 48.
                    switch (infoPage) {
                        case 0:
                            {
                                String version;
                                // A null property is shown as "Not available" so that the
                                // placeholder is still filled.
                                if ((version = readAppProperty("MIDlet-Version")) == null) {
                                    version = "Not available";
                                }
                                String name;
                                if ((name = readAppProperty("MIDlet-Name")) == null) {
                                    name = "Not available";
                                }
                                StringBuffer buffer;
                                replacePlaceholder(buffer = new StringBuffer(getString(3)), 0, version);
                                replacePlaceholder(buffer, 1, name);
                                text = buffer.toString();
                                break;
                            }
                        default:
                            text = getString(48 + infoPage - 1);
                            break;
                    }
                    break;
                default:
                    // Screens not listed here get null text.
                    text = null;
                    break;
            }
        } else {
            text = getString(textId + 228);
        }
        menuItem.setText(text);
    }

    /**
     * Initializes the item and stores it in the slot that the second descriptor byte refers to in
     * getCurrentMenuItem.
     */
    private static void registerTemplate(MenuItem item, int slot, long style, int mode, int align, int padding) {
        item.init(style, 7, 1, 10);
        menuTemplates[slot] = item;
    }

    /**
     * Convenience overload that turns on soft-break handling.
     */
    private static void drawTextBox(Graphics graphics, int x, int y, int width, int height, String text, int headerFont,
            int bodyFont, int anchor) {
        drawTextBox(graphics, 0, y, width, height, text, headerFont, bodyFont, anchor, true);
    }

    private static void drawTextBox(Graphics graphics, int x, int y, int width, int height, String text, int headerFont,
            int bodyFont, int anchor, boolean handleSoftBreaks) {
        boolean softBreaks = false;
        if (handleSoftBreaks) {
            softBreaks = hasSoftBreaks(text);
        }
        // Fills lineLengths for this text; the returned height is needed first so the block can be
        // anchored vertically.
        int textHeight = layoutLines(width, height, text, headerFont, bodyFont);
        int start = 0;
        int font = -1;
        short length;
        // Stops after 20 lines or at the first -1 slot that layoutLines wrote.
        for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
            int lineHeight = getLineHeight(font = selectFont(font, text, start, headerFont, bodyFont));
            if (line == 0) {
                // Graphics.VCENTER: y moves down by half the free space (height 100 and textHeight
                // 40 give y += 30), and the anchor switches to TOP because y is now the block's
                // top.
                if ((anchor & 2) != 0) {
                    y += height - textHeight >> 1;
                    anchor = (anchor & ~2) | 0x10;
                } else if ((anchor & 0x20) != 0) {
                    // Graphics.BOTTOM: y is placed so the last line ends at the bottom of the box,
                    // and again TOP is used from then on.
                    y = y + height - textHeight;
                    anchor = (anchor & ~0x20) | 0x10;
                }
            }
            drawTextLine(graphics, font, text, start, length, -1, x, y, anchor, softBreaks, width);
            y += lineHeight;
            start += length;
        }
    }

    // Splits the text into at most 20 lines; returns the total height, or height + 1 if it does not fit.
    private static int layoutLines(int width, int height, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int start = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        // The last line may push totalHeight past height, since the check happens before each line
        // is added: with height 50 and 20-pixel lines, three lines are laid out and 60 is
        // returned.
        while (line < 20 && start < length && totalHeight < height) {
            int lineHeight = getLineHeight(font = selectFont(font, text, start, headerFont, bodyFont));
            lineLengths[line] = (short) measureLineLength(font, width, text, start);
            totalHeight += lineHeight;
            start += lineLengths[line];
            line++;
        }
        // Once 20 lines are used the array is already full, so no -1 slot is written and height +
        // 1 signals overflow.
        if (line >= 20) {
            return height + 1;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return totalHeight;
    }

    // Returns how many characters from start fit on one line, breaking at spaces, hyphens and soft breaks.
    static final int measureLineLength(int font, int width, String text, int start) {
        int length;
        // Empty text or a start at or past the end yields 0 characters.
        if ((length = text.length()) >= 1 && start < length) {
            int breakPos = -1;
            int forcedBreak = 0;
            int pos = start;
            int kerning = 0;
            // Looks back from two characters before start, so a negative position (start 0 or 1)
            // leaves no alignment.
            updateAlignment(text, start - 2);
            // An indented line starts one tab stop in: on a 240-pixel screen that is 24.
            int lineWidth = 'i' == lineAlignment ? Config.screenWidth / 10 : 0;
            while (forcedBreak == 0 && lineWidth < width && pos < length) {
                char ch;
                // Tag contents take no width; "{t}" moves to the next multiple of screenWidth / 10
                // and always advances, so with stops of 24 a width of 30 becomes 48 and a width of
                // 48 becomes 72.
                if ((ch = text.charAt(pos)) == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            int tabWidth = Config.screenWidth / 10;
                            lineWidth = (lineWidth / tabWidth + 1) * tabWidth;
                        }
                    }
                    continue;
                }
                int previousWidth = lineWidth + kerning;
                int kern;
                byte fontType;
                // Only bitmap fonts with type byte 1 have kerning; the kerning found for one
                // character is added before the next character's width.
                if ((fontType = fontData[font][0]) != 0 && fontType == 1) {
                    byte[] bitmapFont = fontData[font];
                    kern = getKerning(bitmapFont, glyphTables[bitmapFont[13]], ch, mapFontIndex(readFontId(bitmapFont)));
                } else {
                    kern = 0;
                }
                kerning = kern;
                lineWidth = previousWidth + charWidth(font, ch);
                if (ch != ' ' && ch != '\t') {
                    // A hyphen joined to a word becomes a break point after itself, so
                    // "well-known" can split as "well-" and "known"; a hyphen after a space or a
                    // tag is not a break point.
                    if (pos > 0 && ch == '-' && lineWidth < width) {
                        char before;
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}') {
                            breakPos = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // '|' ends the line and stays in it, to be trimmed when drawn; any other
                    // character is taken only while the line still fits, which leaves pos at the
                    // first character that overflowed.
                    if (ch != '\u00ad' && ch != '\u200b' || lineWidth >= width) {
                        if (ch == '|') {
                            forcedBreak = 1;
                            pos++;
                            continue;
                        }
                        if (0 < lineWidth && lineWidth < width) {
                            pos++;
                        }
                        continue;
                    }
                    // A soft hyphen or zero-width space that fits is a break point whose width is
                    // taken off again, since it is only drawn at a line end.
                    breakPos = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    pos++;
                    lineWidth -= charWidth(font, ch) + kerning;
                    continue;
                }
                // A space is a break point unless it joins two digits (keeping "5 000" together)
                // or comes before ':', '?' or '!' (keeping that mark with its word); a final space
                // is always a break point.
                if (pos < length - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char before;
                        if (pos > 0 && ((before = text.charAt(pos - 1)) < '0' || before > '9')) {
                            breakPos = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                pos++;
            }
            trailing: {
                if (forcedBreak == 0 && pos < length) {
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                        while (true) {
                            if (ch != ' ' && ch != '\t' || pos >= length) {
                                break trailing;
                            }
                            ch = text.charAt(pos);
                            pos++;
                        }
                    }
                    // Without a forced break the line is cut just after the last break point; when
                    // none was found the text is cut wherever the width ran out. For "hello world"
                    // where only "hello wo" fits, breakPos is 5 and the line is "hello ".
                    if (breakPos > -1) {
                        pos = breakPos + 1;
                    }
                }
            }
            if (lineWidth < width && lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            // The count includes trailing spaces and any '|', which drawTextLine trims before
            // drawing.
            return pos - start;
        }
        return 0;
    }

    static final void drawLines(Graphics graphics, int x, int y, String text, int start, short[] lengths,
            int visibleLength, int firstLine, int lineCount, int headerFont, int bodyFont, int anchor,
            boolean softBreaks) {
        int pos = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short length = lengths[firstLine + line];
            // Alignment is looked up from two characters before this line's end, so a tag earlier
            // in the same line or paragraph applies.
            updateAlignment(text, pos + length - 2);
            font = selectFont(font, text, pos, headerFont, bodyFont);
            int top;
            // The width comes through packRect and rectWidth from the top clip record, or from the
            // screen size when fewer than six clip slots are in use.
            drawTextLine(graphics, font, text, pos, length, visibleLength, 0, y, anchor, softBreaks,
                    rectWidth((top = clipStackTop) < 6 ? packRect(0, 0, Config.screenWidth, Config.screenHeight)
                            : packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1])));
            y += getLineHeight(font);
            pos += length;
        }
    }

    // A line starting with "{h}" right after a '|' or at the text start uses the header font.
    static final int selectFont(int previousFont, String text, int start, int headerFont, int bodyFont) {
        // Only a paragraph whose first characters are "{h}" uses the header font, and every line
        // of that paragraph keeps it.
        int length = text.length();
        if (previousFont < 0) {
            // With no previous font this walks back to the start of the paragraph, tracking the
            // two characters ahead of pos, and decides by whether "{h}" opens it; text closer than
            // three characters to the end uses the body font.
            if (length - start > 2) {
                char next = text.charAt(start + 1);
                char afterNext = text.charAt(start + 2);
                for (int pos = start; pos >= 0; pos--) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '{' && next == 'h' && afterNext == '}'
                            && (pos == 0 || text.charAt(pos - 1) == '|')) {
                        return headerFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        // Later lines change font only at a paragraph start, i.e. right after a '|'.
        if (start > 0 && text.charAt(start - 1) != '|') {
            return previousFont;
        }
        if (length - start > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h'
                && text.charAt(start + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    static final int findTag(String text, char tag, int from, int to) {
        // Only tags that start before to - 2 count, so a tag must fit entirely in the range; after
        // a '{' that does not match, the search resumes three characters later.
        for (int open = text.indexOf('{', from); open >= from && open < to - 2; open = text.indexOf('{', open + 3)) {
            if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    static final boolean hasSoftBreaks(String text) {
        if (text.indexOf('\u00ad') < 0 && text.indexOf('\u200b') < 0) {
            return false;
        }
        return true;
    }

    private static final void drawTextLine(Graphics graphics, int font, String text, int start, int length,
            int visibleLength, int x, int y, int anchor, boolean softBreaks, int width) {
        int trimmedLength;
        char ch;
        // The trimmed length, without trailing spaces, tabs and '|', is used to measure the line
        // for centering.
        for (trimmedLength = length; trimmedLength > 0
                && ((ch = text.charAt(start + trimmedLength - 1)) == ' ' || ch == '\t' || ch == '|'); trimmedLength--) {}
        // A non-negative visibleLength replaces the line length, so only that many characters are
        // drawn.
        if (visibleLength >= 0) {
            length = visibleLength;
        }
        char last;
        for (; length > 0 && ((last = text.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
        if (softBreaks) {
            // Soft hyphens and zero-width spaces show only at the end of a line.
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < length; index++) {
                char current;
                if ((current = text.charAt(start + index)) != '\u00ad' && current != '\u200b') {
                    buffer.append(current);
                } else if (index == length - 1) {
                    if (current == '\u00ad') {
                        buffer.append('-');
                    } else {
                        buffer.append(' ');
                    }
                }
            }
            text = buffer.toString();
            start = 0;
            trimmedLength = length = text.length();
        }
        int end = start + length;
        int rightTag;
        // When "{r}" is present, this pass draws only up to and including the tag, and the
        // recursive call below draws the rest.
        if ((rightTag = findTag(text, 'r', start, end)) >= start) {
            end = rightTag + 3;
        }
        // "{c}" sets HCENTER and clears LEFT and RIGHT; "{l}" and "{i}" set LEFT and clear HCENTER
        // and RIGHT.
        if (AppTHQPiup.lineAlignment != '\0') {
            if (AppTHQPiup.lineAlignment == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (AppTHQPiup.lineAlignment == 'i') {
                    int indentTag = text.indexOf("{i}", start);
                    // x is indented by a tenth of the screen width unless a "{i}" tag lies
                    // strictly inside this line and is not directly preceded by a closing brace.
                    int tagInLine = start < indentTag && indentTag < start + length
                            ? text.charAt(indentTag - 1) != '}' ? 1 : 0
                            : 0;
                    if (tagInLine == 0) {
                        x += Config.screenWidth / 10;
                    }
                }
            }
        }
        // Centering moves x by half the free space (width 200 and text width 120 give x += 40) and
        // then draws from that left edge; with RIGHT, x moves to the right edge.
        if ((anchor & 1) != 0) {
            x += width - textWidth(font, text, start, trimmedLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // drawSubstring returns its advance, so x follows the text between tags; tag contents are
        // skipped and "{t}" snaps x to the next tab stop. A missing or out-of-line '}' ends the
        // drawing at end.
        for (int open = text.indexOf('{', pos); open >= 0 && open < end; open = text.indexOf('{', pos)) {
            x += drawSubstring(font, graphics, text, pos, open - pos, x, y, anchor);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                int tabWidth = Config.screenWidth / 10;
                x = (x / tabWidth + 1) * tabWidth;
            }
            pos++;
        }
        drawSubstring(font, graphics, text, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // Text after a "{r}" tag is drawn right-aligned.
            char savedAlignment = AppTHQPiup.lineAlignment;
            AppTHQPiup.lineAlignment = '\0';
            drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y, 24, softBreaks, width);
            AppTHQPiup.lineAlignment = savedAlignment;
        }
    }

    // Finds the last "{l}", "{c}" or "{i}" tag before the position within the current paragraph.
    private static final void updateAlignment(String text, int from) {
        // Scans backwards: a '|' ends the paragraph and leaves no alignment, so in "{c}Title|body"
        // the body text is not centered.
        for (int pos = from; pos >= 0; pos--) {
            char ch;
            if ((ch = text.charAt(pos)) == '|') {
                lineAlignment = '\0';
                return;
            }
            char tag;
            if (ch == '}' && pos > 1 && text.charAt(pos - 2) == '{'
                    && ((tag = text.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lineAlignment = tag;
                return;
            }
        }
        lineAlignment = '\0';
    }

    private static MenuItem createMenuItem() {
        return new MenuItem(0);
    }

    private static MenuItem createFixedWidthItem() {
        MenuItem item;
        (item = new MenuItem(0)).fixedWidth = true;
        return item;
    }

    /**
     * Fills template slots 0 to 4; this must run before any menu screen is shown, since
     * getCurrentMenuItem reads these slots.
     */
    static void initMenuTemplates() {
        registerTemplate(createMenuItem(), 0, MenuStyles.PLAIN_STYLE, 7, 1, 10);
        registerTemplate(createMenuItem(), 1, MenuStyles.PLAIN_ALT_STYLE, 7, 1, 10);
        registerTemplate(createFixedWidthItem(), 2, MenuStyles.FIXED_STYLE, 7, 1, 10);
        registerTemplate(new MenuItem(2), 3, MenuStyles.MODE_TWO_STYLE, 7, 1, 10);
        registerTemplate(createFixedWidthItem(), 4, MenuStyles.FIXED_ALT_STYLE, 7, 1, 10);
    }

    /**
     * Four screens keep their selection in dedicated fields; all others store it in menuValues at
     * the screen index.
     */
    private static int getSelectedValue() {
        switch (currentIndex) {
            case 49:
                return levelSelection;
            case 56:
                return modeSelection;
            case 73:
                return difficultySelection;
            case 81:
                return languageSelection;
            default:
                return menuValues[currentIndex];
        }
    }

    private static void setSelectedValue(int value) {
        // The old value is read before storing so that onSelectionChanged fires only when the
        // value actually changes.
        int previous = getSelectedValue();
        switch (currentIndex) {
            case 49:
                levelSelection = value;
                break;
            case 56:
                modeSelection = value;
                break;
            case 73:
                difficultySelection = value;
                break;
            case 81:
                languageSelection = value;
                break;
            default:
                storeMenuValue(value);
                break;
        }
        if (value != previous) {
            onSelectionChanged();
        }
    }

    private static int getOptionCount() {
        switch (currentIndex) {
            case 49:
                // In mode 0 the options run up to and including the first flagged level (a flag at
                // level 3 gives 4 options); in mode 1 they run up to the first unflagged level
                // (levels 0 to 4 flagged gives 5). Without such a level, or for other modes, all
                // 12 are offered.
                for (int level = 0; level < 12; level++) {
                    if (modeSelection == 0 && isLevelFlagSet(modeSelection, level)) {
                        return level + 1;
                    }
                    if (modeSelection == 1 && !isLevelFlagSet(modeSelection, level)) {
                        return level;
                    }
                }
                return 12;
            case 56:
                return 2;
            case 73:
                return 4;
            case 81:
                return languageCount;
            default:
                return optionCount;
        }
    }

    /**
     * Labels come from string ranges with a fixed offset per screen, so option 0 on screen 49 is
     * string 151; generic screens map the option through optionStringIds.
     */
    private static String getOptionLabel(int option) {
        switch (currentIndex) {
            case 49:
                return getString(option + 151);
            case 56:
                return getString(option + 56);
            case 73:
                return getString(option + 67);
            case 81:
                return getLanguageNames()[option];
            default:
                return getOptionText(optionStringIds[option]);
        }
    }
}
