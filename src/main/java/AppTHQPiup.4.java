/*
 * Renders and measures text in two kinds of font: type 0 wraps a MIDP system Font, and type 1
 * draws each character as a frame chosen from per-font glyph tables. loadFonts fills those tables
 * and the animFrames descriptors from dataBlob, and it must run first, because every draw and
 * measure path indexes them by font. Each table pairs a short[27] of up to eight character ranges
 * with a byte array; findRange and lookupGlyphWidth search it, and glyphAdvance, glyphSpacing and
 * layoutWidth turn entries into pixel widths that drawText uses for anchoring. Smaller helpers
 * list a font's drawable characters and read key and timing state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable
{
	private static int screenWidth;
	private static int screenHeight;
	private static int focusIndex;
	private static int cursorIndex;
	/**
	 * Holds 0xFD string slots.
	 */
	private static String[] stringTable = new String[0xFD];
	static String checkResult;
	private static byte[] dataBlob;
	private static int imageIndex;
	private static int levelIndex;
	private static short[][] glyphRanges;
	private static byte[][] audioChunks;
	private static byte[] kerningData;
	private static int frameCounter;
	private static byte[] decodeBuffer;
	private static int frameCount;
	private static byte[][] frameData;
	private static short[][] charWidths;
	private static byte[][] frameDataCache;
	private static short[][] kerningRanges;
	/**
	 * Per-font descriptor bytes copied from the blob; byte 0 selects the font type (0 system, 1
	 * glyph-frame), and the other bytes are read by offset in the methods below.
	 */
	private static byte[][] animFrames;
	private static byte[][] kerningValues;
	private static short[][] extraRanges;
	private static Font[] fonts;
	/**
	 * Scratch copy of String text for drawChars; it only grows, to at least 1000 chars.
	 */
	private static char[] charBuffer;
	private static String titleText;
	private static int pageIndex;
	private static int cameraX;
	private static long heldMask;
	/**
	 * 64 bytes, one bit per key code from -255 to 255 (see isKeyHeld).
	 */
	private static byte[] keyBitmap;
	private static int scrollPos;
	private static int cursorCol2;
	private static int cursorX3;
	private static int cursorY2;
	private static int activeSlot;
	private static Thread[] workerThreads;
	private static final Clock frameClock;
	private static char[] digitGlyphs;
	private static int auxCount;
	private static Clock activeClock;
	/**
	 * Draws length characters starting at offset and returns the width drawn, so callers can
	 * advance x; text may be a String or a char[]. The font type decides the path, and any other
	 * type draws nothing and returns 0.
	 */
	private static int drawText(int fontIndex, Graphics g, Object text,
								int offset, int length, int x, int y, int anchor) {
		Font f;
		if (animFrames[fontIndex][0] == 0) {
			if (length == 0) return 0;
			byte[] af = animFrames[fontIndex];
			// Type 0 takes its colour as RGB from descriptor bytes 2, 3 and 4.
			g.setColor((af[2] & 0xff) << 16 | (af[3] & 0xff) << 8
					| (af[4] & 0xff));
			g.setFont(f = fonts[fontIndex]);
			// Graphics.drawChar and drawChars do not accept VCENTER, so it is swapped for TOP and
			// y is raised by half the font height.
			if ((anchor & 2) != 0) {
				anchor ^= 2;
				anchor |= 0x10;
				y -= getFontHeight(fontIndex) / 2;
			}
			y += af[6];
			boolean isString = text instanceof String;
			byte b;
			// With nonzero extra spacing each char is drawn alone and followed by b pixels; the
			// last gap is taken off the result, so 3 chars of width 5 with b=2 return 15+6-2=19.
			if ((b = af[5]) != 0) {
				int startX = x;
				int i = 0;
				while (i < length) {
					char ch = isString ? ((String) text).charAt(offset + i)
							: ((char[]) text)[offset + i];
					g.drawChar(ch, x, y, anchor);
					x += f.charWidth(ch);
					x += b;
					i++;
				}
				return x - startX - b;
			} else if (isString) {
				String s = (String) text;
				if (charBuffer == null || charBuffer.length < s.length())
					charBuffer = new char[max(1000, s.length())];
				// The whole string is copied, so offset indexes charBuffer the same way it indexed
				// s.
				s.getChars(0, s.length(), charBuffer, 0);
				g.drawChars(charBuffer, offset, length, x, y, anchor);
				return f.substringWidth(s, offset, length);
			} else {
				g.drawChars((char[]) text, offset, length, x, y, anchor);
				return f.charsWidth((char[]) text, offset, length);
			}
		} else if (animFrames[fontIndex][0] == 1) {
			if (length == 0) return 0;
			byte[] af = animFrames[fontIndex];
			boolean isString = text instanceof String;
			y += af[3];
			int ascent = getAscent(af);
			int advanceWidth = getAdvanceWidth(af);
			boolean kerning = af[9] != 0;
			int lineHeight = getLineHeight(fontIndex);
			int pw = getPartWidth(ascent);
			byte b = af[6];
			// Anchors are applied by hand using the measured width: RIGHT shifts left by the full
			// width, HCENTER by half, and BOTTOM, VCENTER and BASELINE adjust y against the line
			// height.
			if ((anchor & 8) > 0)
				x -= layoutWidth(fontIndex, text, offset, length, pw);
			else if ((anchor & 1) > 0)
				x -= layoutWidth(fontIndex, text, offset, length, pw) >> 1;
			if ((anchor & 0x20) > 0)
				y -= lineHeight;
			else if ((anchor & 2) > 0)
				y -= lineHeight >> 1;
			else if ((anchor & 0x40) > 0) y -= lineHeight - af[4];
			int startX = x;
			int advanceAmount = 0;
			int fontIdx = af[13];
			short[] rangeTable = charWidths[fontIdx];
			byte[] data = frameData[fontIdx];
			int i = offset;
			int end = length + offset;
			while (i < end) {
				// advanceAmount holds the previous character's glyphSpacing, so each glyph is
				// placed after the spacing of the one before it; it is 0 for the first glyph.
				int newX = x + advanceAmount;
				char ch = isString ? ((String) text).charAt(i)
						: ((char[]) text)[i];
				int frameIdx = lookupGlyphWidth(data, rangeTable, ch);
				advanceAmount = glyphSpacing(af, rangeTable, ch, pw);

				switch (frameIdx) {
					case -2:
						// missing glyph: draw a red box in its place
						g.setColor(0xff0000);
						fillBox(g, newX, y, pw, lineHeight);
						break;
					case -1:
						// A char with no frame draws nothing, but if it is the last one its
						// spacing is still added to the returned width.
						if (i == end - 1) newX += advanceAmount;
						break;
					default:
						drawOutfitFrame(g, ascent, newX, y, frameIdx);

						if (kerning) {
							int kIdx = findRange(kerningRanges[fontIdx], ch);
							// The second table is read only when the char lies in one of its
							// ranges; its byte is a frame drawn over the glyph, b pixels lower.
							byte kerningVal = kIdx >= 0 ? frameDataCache[fontIdx][kerningRanges[fontIdx][kIdx * 3 + 2]
									+ ch - kerningRanges[fontIdx][kIdx * 3]]
									: (byte) -1;
							if (kerningVal != -1) drawOutfitFrame(g,
									advanceWidth, newX, y + b, kerningVal);
						}
						break;
				}

				x = newX + glyphAdvance(fontIndex, af, rangeTable, ch, pw);
				// Descriptor byte 14 is taken off between glyphs but not after the last, which
				// layoutWidth mirrors.
				if (i < end - 1) x -= af[14];
				i++;
			}
			return x - startX;
		}
		return 0;
	}

	private static int charWidth2(int fontIndex, char ch) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0)
			return fonts[fontIndex].charWidth(ch);
		else if (fontType == 1) {
			byte[] af = animFrames[fontIndex];
			short[] widthTable = charWidths[af[13]];
			int pw = getPartWidth(getAscent(af));
			int advance = glyphAdvance(fontIndex, af, widthTable, ch, pw);
			return advance;
		}
		return 0;
	}

	private static int textWidth(int fontIndex, Object text) {
		// Measures the whole String or char[] through measureText.
		return text instanceof String ? measureText(fontIndex, text, 0,
				((String) text).length()) : measureText(
				fontIndex, text, 0, ((char[]) text).length);
	}

	private static int measureText(int fontIndex, Object text, int offset,
								   int length) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0) {
			// For type 0, leading {...} tags are skipped and one trailing space is dropped before
			// measuring, and the extra per-char spacing counts only between characters.
			if (length == 0) return 0;
			boolean isString = text instanceof String;
			int i = offset;
			int end = length + offset;
			// skip leading {...} tags
			boolean isTag = (isString ? ((String) text).charAt(i)
					: ((char[]) text)[i]) == '{';
			while (i < end && isTag) {
				i++;
				isTag = (isString ? ((String) text).charAt(i)
						: ((char[]) text)[i]) != '}';
				if (!isTag && ++i < end) {
					isTag = (isString ? ((String) text).charAt(i)
							: ((char[]) text)[i]) == '{';
				}
			}
			length = end - i;
			char ch = isString ? ((String) text).charAt(i + length - 1)
					: ((char[]) text)[i + length - 1];
			if (ch == ' ') length--;
			byte pixelSpacing = animFrames[fontIndex][5];
			int width = text instanceof String ? fonts[fontIndex]
					.substringWidth((String) text, i, length) : fonts[fontIndex]
					.charsWidth((char[]) text, i, length);
			return width + pixelSpacing * (length - 1);
		} else if (fontType == 1) {
			byte[] af = animFrames[fontIndex];
			int pw = getPartWidth(getAscent(af));
			int afw = layoutWidth(fontIndex, text, offset, length, pw);
			return afw;
		}
		return 0;
	}

	static final int getFontHeight(int fontIndex) {
		byte fontType;
		if ((fontType = animFrames[fontIndex][0]) == 0)
			return fonts[fontIndex].getHeight();
		else if (fontType == 1) return getLineHeight(fontIndex);
		return 0;
	}

	/**
	 * Returns true when any character, other than the tag and break characters {, }, |, soft
	 * hyphen and zero-width space, maps to the -2 entry that drawText fills with a red box.
	 */
	private static boolean hasMissingGlyph(String text, int i, int length,
										   int fontIdx) {
		byte[] af = animFrames[fontIdx];
		short[] rangeTable = charWidths[af[13]];
		byte[] dataTable = frameData[af[13]];
		for (int j = i; j < i + length; j++) {
			char ch;
			if ((ch = text.charAt(j)) != '{' && ch != '}' && ch != '|'
					&& ch != '\u00ad' && ch != '\u200b') {
				int w = lookupGlyphWidth(dataTable, rangeTable, ch);
				if (w == -2) return true;
			}
		}
		return false;
	}

	// Reads a table of character ranges and their per-character bytes
	// from the data blob; returns the offset after the table.
	private static final int loadGlyphTable(int fontIndex, byte[][] dataArray,
											short[][] widthArray, int offset) {
		// Blob layout: a short total of data bytes, a range-count byte, then for each range a
		// start short, an end short and one byte per character. A total of 0 leaves both arrays
		// null for this font.
		int totalGlyphWidth = readShort2(dataBlob, offset);
		offset += 2;
		if (totalGlyphWidth > 0) {
			short[] widthData;
			// 27 slots fit eight triples of start, end and data offset, plus the three summary
			// slots. For example, ranges A..C and a..b give 65,67,0 and 97,98,3, with 5 data
			// bytes.
			widthArray[fontIndex] = widthData = new short[27];
			dataArray[fontIndex] = new byte[totalGlyphWidth];

			int rangeCount = 0;
			int dataIndex = 0;

			rangeCount = dataBlob[offset++];
			for (int i = 0; i < rangeCount; i++) {
				int startChar = readShort2(dataBlob, offset);
				offset += 2;
				int endChar = readShort2(dataBlob, offset);
				offset += 2;
				int numChars = endChar - startChar + 1;
				System.arraycopy(dataBlob, offset, dataArray[fontIndex],
						dataIndex, numChars);
				offset += numChars;
				widthData[i * 3] = (short) startChar;
				widthData[i * 3 + 1] = (short) endChar;
				widthData[i * 3 + 2] = (short) dataIndex;
				dataIndex += numChars;
			}
			// slot 24: range count, 25/26: lowest and highest character
			widthData[24] = (short) rangeCount;
			widthData[25] = widthData[0];
			// Slot 26 is the end of the last range, so this span assumes ranges are stored in
			// ascending order.
			widthData[26] = widthData[3 * (rangeCount - 1) + 1];
		}
		return offset;
	}

	private static void loadFonts() {
		int j, bi = 0;
		short sh;
		loadResourceBytes("/fnt");
		// A 3-byte header is skipped before the glyph-table count.
		bi += 3;
		sh = dataBlob[bi++];
		charWidths = new short[sh][];
		frameData = new byte[sh][];
		kerningRanges = new short[sh][];
		frameDataCache = new byte[sh][];
		for (int i = 0; i < sh; i++) {
			int fontIndex = j = i;
			bi += 2;
			bi = loadGlyphTable(j, frameData, charWidths, bi);
			bi = loadGlyphTable(fontIndex, frameDataCache, kerningRanges, bi);
			// Override entries are grouped cursorX3 ways, and only the group whose index equals
			// cursorY2 is applied; each of its 4-byte entries holds a big-endian char and one byte
			// for each of the two tables.
			for (int k = 0; k < cursorX3; k++) {
				byte kc = dataBlob[bi++];
				for (int m = 0; m < kc; m++) {
					if (k == cursorY2) {
						char ch = (char) (dataBlob[bi] << 8 | dataBlob[bi + 1]
								& 0xff);
						bi += 2;
						byte w1 = dataBlob[bi++];
						byte w2 = dataBlob[bi++];
						int rangeOffset = charWidths[fontIndex][(j = findRange(
								charWidths[fontIndex], ch)) * 3 + 2];
						frameData[fontIndex][rangeOffset + ch
								- charWidths[fontIndex][j * 3]] = w1;
						rangeOffset = kerningRanges[fontIndex][(j = findRange(
								kerningRanges[fontIndex], ch)) * 3 + 2];
						frameDataCache[fontIndex][rangeOffset + ch
								- kerningRanges[fontIndex][j * 3]] = w2;
					} else {
						// Entries of other groups are skipped rather than applied.
						bi += kc << 2;
					}
				}
			}
		}
		sh = dataBlob[bi++];
		extraRanges = new short[sh][];
		kerningValues = new byte[sh][];
		for (int i = 0; i < sh; i++) {
			int fontIndex = j = i;
			bi += 2;
			int size = readShort2(dataBlob, bi);
			bi += 2;
			// animFrames must already have a slot for every descriptor, since this writes into it
			// without allocating the outer array.
			animFrames[i] = new byte[size];
			System.arraycopy(dataBlob, bi, animFrames[i], 0, size);
			bi += size;
			// Only type-1 fonts with byte 12 equal to 1 carry a third table, which glyphAdvance
			// uses for extra width.
			if (animFrames[i][0] == 1 && animFrames[i][12] == 1) {
				bi = loadGlyphTable(fontIndex, kerningValues, extraRanges, bi);
			}
		}
		for (int i = 0; i < 8; i++) {
			if (animFrames[i][0] == 0) {
				byte style = animFrames[i][1];
				// The style byte packs the MIDP Font face (0x60), style (bits 0-2) and size (0x18)
				// fields.
				fonts[i] = Font.getFont(style & 0x60,
						style & 7, style & 24);
			}
		}
	}

	private static final int getAdvanceWidth(byte[] af) {
		// Little-endian 16-bit value from bytes 10-11, the frame set passed to drawOutfitFrame for
		// second-table overlays.
		return (af[10] & 0xff) | ((af[11] & 0xff) << 8);
	}

	private static final int getAscent(byte[] af) {
		// Little-endian 16-bit value from bytes 7-8, used for part sizes and as the glyph frame
		// set.
		return (af[7] & 0xff) | ((af[8] & 0xff) << 8);
	}

	/**
	 * Linear scan of the triples: j steps onto each range's end and then jumps to the next start.
	 * It returns the range index or -1.
	 */
	private static int findRange(short[] widthTable, char ch) {
		short s = widthTable[24];
		int j = 0;
		for (int i = 0; i < s; i++) {
			if (ch >= widthTable[j++] && ch <= widthTable[j]) return i;
			else
				j += 2;
		}
		return -1;
	}

	private static final int lookupGlyphWidth(byte[] dataTable,
											  short[] widthTable, char ch) {
		int i = findRange(widthTable, ch);
		// The index is the range's data offset plus the char's distance from the range start; with
		// the A..C and a..b example, 'b' reads byte 3+1=4.
		if (i >= 0) return dataTable[widthTable[i * 3 + 2] + ch
				- widthTable[i * 3]];
		// -1 means no range holds ch, while a stored -2 marks a missing glyph.
		return -1;
	}

	private static final int glyphAdvance(int fontIdx, byte[] af,
										  short[] widthTable, char ch, int advance) {
		// Characters outside the font's lowest-to-highest span get 0, leaving glyphSpacing to
		// supply their width.
		if (ch < widthTable[25] || ch > widthTable[26]) return 0;
		else {
			if (af[12] != 0) {
				short[] ranges;
				int extraIdx = findRange((ranges = extraRanges[fontIdx]), ch);
				if (extraIdx >= 0) {
					byte extraWidth = kerningValues[fontIdx][ranges[extraIdx * 3 + 2]
							+ ch - ranges[extraIdx * 3]];
					// For example, base 10, extra byte 7 and descriptor byte 1 equal to 5 give 12.
					return advance + extraWidth - af[1];
				}
				return advance;
			}
			return advance;
		}
	}

	private static final int glyphSpacing(byte[] af, short[] widthTable,
										  char ch, int advance) {
		if (ch >= widthTable[25] && ch <= widthTable[26]) return af[1]
				- advance;
		else {
			byte spacing;
			// Outside the span, byte 2 gives a fixed width when it is non-negative; otherwise the
			// part width is used.
			if ((spacing = af[2]) < 0) return advance;
			return af[2];
		}
	}

	/**
	 * Walks the text backwards, skipping '|' and jumping from '}' back to its '{', and adds
	 * glyphAdvance plus glyphSpacing for each counted char.
	 */
	private static final int layoutWidth(int fontIndex, Object text,
										 int offset, int length, int partWidth) {
		if (length == 0) return 0;
		int totalWidth = 0;
		String sText = null;
		char[] cText = null;
		if (text instanceof String) sText = (String) text;
		else
			cText = (char[]) text;
		int lastSpaceIndex = 0;
		int startX = 0;
		int cutOff;
		if ((cutOff = animFrames[fontIndex][14]) != 0) startX = cutOff;
		byte[] af = animFrames[fontIndex];
		int wordStart = -1;
		int fontIdx = af[13];
		short[] widthTable = charWidths[fontIdx];
		// walk backwards, skipping {...} tags
		for (int i = length - 1; i >= 0; i--) {
			char ch;
			if ((ch = sText != null ? sText.charAt(offset + i)
					: cText[offset + i]) != '|') {
				if (ch == '}') {
					do {
						i--;
					} while ((ch = sText != null ? sText
							.charAt(offset + i)
							: cText[offset + i]) != '{'
							&& i >= 0);
					continue;
				} else if (ch != '\u00ad' && ch != '\u200b') {
					if (wordStart == -1) wordStart = i;
				} else
					i--;
				totalWidth += glyphAdvance(fontIndex, af, widthTable, ch,
						partWidth);
				if (i <= wordStart) {
					totalWidth += glyphSpacing(af, widthTable, ch, partWidth);
					// The overlap is taken off once per char and added back once after the loop,
					// so n glyphs lose n-1 overlaps: three chars of 8 with overlap 2 give
					// 24-6+2=20.
					totalWidth -= startX;
				}
			}
		}
		totalWidth += startX;
		return totalWidth;
	}

	private static final int getLineHeight(int fontIndex) {
		byte[] af = animFrames[fontIndex];
		int ch = getPartHeight(getAscent(af));
		// Frame part height plus the top offset in byte 3 and the bottom padding in byte 4.
		return ch + af[3] + af[4];
	}

	/**
	 * Steps pageIndex through the eight fonts; past the last it resets to -1, clears titleText and
	 * calls markDirty(true).
	 */
	private static void nextFont() {
		pageIndex++;
		cameraX = 0;
		if (pageIndex >= 8) {
			pageIndex = -1;
			titleText = null;
			markDirty(true);
			return;
		}
		// Only type-1 fonts whose two frame resources both load are shown; any other font recurses
		// straight to the next one, at most eight times.
		if (animFrames[pageIndex][0] == 1 && loadResourceBytes2(
				getAscent(animFrames[pageIndex]), 0) != null
				&& loadResourceBytes2(getAdvanceWidth(animFrames[pageIndex]),
				0) != null) {
			int fontIdx = animFrames[pageIndex][13];
			short[] rangeTable = charWidths[fontIdx];
			byte[] widthTable = frameData[fontIdx];
			StringBuffer sb = new StringBuffer();
			// collect every character the font can draw
			for (int i = 0; i < rangeTable[24]; i++) {
				for (int j = rangeTable[i * 3]; j <= rangeTable[i * 3 + 1]; j++) {
					int w;
					if ((w = lookupGlyphWidth(widthTable, rangeTable,
							(char) j)) != -1 && w != -2) sb.append((char) j);
				}
			}

			titleText = sb.toString();
		} else
			nextFont();
	}

	final static int pollInputMask() {
		// Returns one bit, checking key one, then fire, key two and key five, so a higher-priority
		// key hides the rest.
		if (isKeyOneHeld(false)) return /* bit0 (0x1) */1;
		else if (isFireHeld(false)) return /* bit2 (0x4) */4;
		else if (isKeyTwoHeld(false)) return /* bit3 (0x8) */8;
		else if (isKeyFiveHeld(false)) return /* bit1 (0x2) */2;
		else return 0;
	}

	private static boolean isKeyHeld(int i) {
		if (i >= -255 && i <= 255) {
			// Masking with 511 maps negative codes into the upper half of the 512 bits; for
			// example, code 53 reads byte 6, bit 5, and code -1 reads byte 63, bit 7.
			final int idx = (i & 511) >> 3;
			final int mask = 1 << (i & 7);
			return (keyBitmap[idx] & mask) != 0;
		} else return false;
	}

	private static boolean isLongBitSet(int index) {
		long mask = 1L << index;
		return (heldMask & mask) > 0;
	}

	private static void clearBits() {
		for (int i = 64; --i >= 0;)
			keyBitmap[i] = 0;
	}

	final static int getElapsedTicks() {
		return scrollPos;
	}

	final static int getAdjustedTime(int code, int ms) {
		int base = frameClock.getTime();
		int d = scrollPos;
		int d2 = cursorCol2;
		// Returns scrollPos negated only when code matches it and either it is below cursorCol2 or
		// frameClock is fewer than 800 time units past it.
		if (code == d && (d < d2 || base - d < 800)) return -d;
		return d;
	}

}
