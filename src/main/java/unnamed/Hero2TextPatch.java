/*
 * Renders game text and title-screen art through bitmap fonts once init has loaded an ASCII table,
 * a main font, an optional dialog font and a string map from resources. bytes() turns Java strings
 * into the game's byte stream by swapping mapped substrings for their stored byte sequences.
 * drawText draws that stream pixel by pixel, where high-bit bytes are two-byte glyph codes,
 * control bytes switch colour and ';' forces a break. The same step() layout drives visibleText,
 * lines and wordWidth, so the measured wrapping matches the drawn wrapping. When init failed,
 * drawDialog hands the text to TextRenderer, and the title helpers return false when their
 * optional images are absent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Hero2TextPatch {

	private static final int ADV_ASCII = 6;
	private static final int ADV_WIDE = 10;
	private static final int ADV_WIDE_DIALOG = 12;
	/**
	 * Vertical step added on each wrap by both draw and drawDialog.
	 */
	private static final int LINE_HEIGHT = 14;
	private static final int LINE_HEIGHT_DIALOG = 16;

	/**
	 * Fixed glyph sizes for font format '1' (8x10) and format '2' (10x10).
	 */
	private static final int GLYPH_ROWS_OLD = 10;
	private static final int GLYPH_COLS_OLD = 8;
	private static final int GLYPH_COLS = 10;

	// Control bytes in the text stream; each one switches to the color at the same index
	private static final byte[] CONTROLS = new byte[] {
		(byte) '@', (byte) '|', (byte) '$', (byte) '{', (byte) '}', (byte) 0x27
	};
	/**
	 * Parallel to CONTROLS; color() uses a CONTROLS index into this array, so both need the same
	 * length.
	 */
	private static final int[] COLORS = new int[] {
		0xffffff, 0xffff00, 0x18dfff, 0xff9f3f, 0xdebe7b, 0x00ff00
	};

	private static final String TITLE_CHAR_RESOURCE = "/title/Title-Char.png";
	private static final String TITLE_LOGO_RESOURCE = "/title/Title-LOGO.png";
	/**
	 * Fixed pixel positions that are not scaled to the screen size.
	 */
	private static final int TITLE_CHAR_X = 35;
	private static final int TITLE_CHAR_Y = 0;
	private static final int TITLE_LOGO_X = 13;
	private static final int TITLE_LOGO_Y = 129;
	private static final int TITLE_MENU_Y = 255;
	private static final int TITLE_FOOTER_X = 81;
	private static final int TITLE_FOOTER_Y = 294;

	/**
	 * Glyph i has code codes[i], and its bitmap starts at i*rows*rowBytes in glyphs, with each row
	 * stored most significant bit first.
	 */
	private static final class FontData {
		int cols;
		int rows;
		int rowBytes;
		int[] codes;
		byte[] glyphs;
	}

	/**
	 * When wrap is set with bytes 0, the line breaks before the character, and the caller retries
	 * the same character on the next line.
	 */
	static final class Step {
		boolean wrap;
		int bytes;
		int advance;
	}

	/**
	 * Set only after the main font loaded; a missing or truncated string map still leaves text
	 * enabled.
	 */
	private static boolean enabled;
	private static byte[] ascii;
	private static FontData font;
	private static FontData dialogFont;
	private static String[] stringSources;
	private static byte[][] stringBytes;
	/**
	 * Makes the title images load at most once until releaseTitleResources clears it.
	 */
	private static boolean titleChecked;
	private static Image titleChar;
	private static Image titleLogo;

	private Hero2TextPatch() {}

	static void init() {
		enabled = false;
		try {
			ascii = GameAssets.readResource("/ftd/eng5");
			font = loadFont(GameAssets.readResource("/ftd/hero2zh"));
			if (font == null) return;
			dialogFont = loadFont(GameAssets.readResource("/ftd/hero2zh12"));
			// Dialog text falls back to the main font when its own font is missing or invalid.
			if (dialogFont == null) dialogFont = font;
			loadStringMap(GameAssets.readResource("/ftd/hero2strmap"));
			enabled = true;
		} catch (Exception e) {
			enabled = false;
		}
	}

	static boolean enabled() {
		return enabled;
	}

	// Replaces known strings by their mapped byte sequences, preferring the longest match
	static byte[] bytes(String s) {
		if (s == null) return null;
		// Without a map, the string uses the platform default encoding.
		if (stringSources == null || stringBytes == null) return s.getBytes();

		// The output stream is created only at the first match, so a string with no mapped part
		// returns s.getBytes() unchanged.
		ByteArrayOutputStream out = null;
		int i = 0;
		while (i < s.length()) {
			int best = findString(s, i);
			if (best >= 0) {
				if (out == null) {
					out = new ByteArrayOutputStream();
					// Every character before the first match is already known to be below 0x80,
					// because the loop returns on non-ASCII text before any match.
					writeAscii(out, s, 0, i);
				}
				out.write(stringBytes[best], 0, stringBytes[best].length);
				i += stringSources[best].length();
				continue;
			}

			char c = s.charAt(i);
			// For an unmapped non-ASCII character, the remaining string is encoded with the
			// default encoding and appended.
			if (c >= 0x80) return out == null ? s.getBytes() : appendFallback(out, s, i);
			if (out != null) out.write((byte) c);
			i++;
		}
		return out == null ? s.getBytes() : out.toByteArray();
	}

	static boolean draw(Graphics g, int x, int y, int w, int h, byte[] b, int off, int cur, int len) {
		// Returns false when text is disabled or the graphics or bytes are null, which lets
		// callers draw another way.
		return drawText(g, x, y, w, b, off, cur, len, font, 7, LINE_HEIGHT, 4);
	}

	static boolean drawDialog(Graphics g, int x, int y, int w, int h, byte[] b, int off, int cur, int len) {
		// Always reports true, because the TextRenderer fallback covers the cases drawText
		// refuses.
		if (!drawText(g, x, y, w, b, off, cur, len, dialogFont, 7, LINE_HEIGHT, 2)) TextRenderer.drawTextRange(g, x, y, w, 0, b, off, cur, len);
		return true;
	}

	static void drawSkipIcon(Graphics g, Image img, int x, int y, int anchor) {
		if (g == null || img == null) return;
		// Anchors to the right edge, above a bottom margin of 37+29 on screens taller than 250 and
		// 37+2 otherwise; a 320-high screen puts the image bottom at y 254.
		g.drawImage(img, BaseCanvas.screenWidth - img.getWidth(),
			BaseCanvas.screenHeight - 37 - (BaseCanvas.screenHeight > 250 ? 29 : 2) - img.getHeight(), anchor);
	}

	static boolean drawTitleSplash(Graphics g, Image img) {
		if (g == null || img == null) return false;
		try {
			// Only an image of exactly the screen's size is drawn, and any mismatch or drawing
			// error returns false.
			if (img.getWidth() != BaseCanvas.screenWidth || img.getHeight() != BaseCanvas.screenHeight) return false;
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	static boolean drawTitleBase(Graphics g) {
		if (g == null || !hasCustomTitleLayout()) return false;

		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		// The suiImages entries are each bounds- and null-checked, so a short array just leaves
		// those parts out.
		if (GameAssets.suiImages != null) {
			if (GameAssets.suiImages.length > 2 && GameAssets.suiImages[2] != null) {
				g.drawImage(GameAssets.suiImages[2], 5, 5, Graphics.TOP | Graphics.LEFT);
			}
			if (GameAssets.suiImages.length > 0 && GameAssets.suiImages[0] != null) {
				g.drawImage(GameAssets.suiImages[0], TITLE_FOOTER_X, TITLE_FOOTER_Y, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.drawImage(titleChar, TITLE_CHAR_X, TITLE_CHAR_Y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(titleLogo, TITLE_LOGO_X, TITLE_LOGO_Y, Graphics.TOP | Graphics.LEFT);
		return true;
	}

	static boolean drawTitlePrompt(Graphics g, int frame) {
		if (g == null || !hasCustomTitleLayout()) return false;
		// Blinks the prompt: it is shown for frame%10 values 0 to 7 and hidden for 8 and 9.
		if (frame % 10 < 8) {
			g.setColor(0xffffff);
			TextRenderer.drawTextAligned(g, BaseCanvas.centerX, TITLE_MENU_Y, bytes("VH SYKEO99"), 0, Graphics.HCENTER);
		}
		return true;
	}

	static int titleMenuY() {
		// -1 signals that no custom title layout is available.
		return hasCustomTitleLayout() ? TITLE_MENU_Y : -1;
	}

	static void releaseTitleResources() {
		titleChar = null;
		titleLogo = null;
		titleChecked = false;
	}

	static int safeGameAction(Canvas c, int key) {
		if (c == null) return 0;
		// getGameAction throws IllegalArgumentException for key codes that are not valid, and this
		// maps that case to 0.
		try {
			return c.getGameAction(key);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private static boolean hasCustomTitleLayout() {
		ensureTitleImages();
		return titleChar != null && titleLogo != null;
	}

	private static void ensureTitleImages() {
		if (titleChecked) return;
		titleChecked = true;
		titleChar = loadOptionalImage(TITLE_CHAR_RESOURCE);
		titleLogo = loadOptionalImage(TITLE_LOGO_RESOURCE);
	}

	private static Image loadOptionalImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// The first pass only advances the layout up to the already revealed part; the second pass draws
	private static boolean drawText(Graphics g, int x, int y, int w, byte[] b, int off, int cur, int len,
		FontData wide, int advWide, int lineH, int asciiYOffset) {
		if (!enabled || g == null || b == null) return false;

		int start = x;
		int cx = x;
		int cy = y;
		int lineW = 0;
		int i = off;

		// Colour bytes before off are replayed, so a page that starts mid-text keeps its current
		// colour.
		applyColorsBefore(g, b, off);
		int end = off + cur;
		while (i < end && i < b.length) {
			int col = color(b[i]);
			if (col != -1) {
				g.setColor(col);
				i++;
				continue;
			}

			Step step = step(b, i, lineW, w, advWide);
			if (step.wrap) {
				// Wraps that consume no bytes make the same character be re-laid out at the start
				// of the next line.
				cx = start;
				cy += lineH;
				lineW = 0;
				i += step.bytes;
				continue;
			}
			i += step.bytes;
			lineW += step.advance;
		}

		// Drawing resumes where the revealed text ended on the current line.
		cx = start + lineW;
		end = off + len;
		while (i < end && i < b.length) {
			int c = b[i] & 0xff;
			int col = color(b[i]);
			if (col != -1) {
				g.setColor(col);
				i++;
				continue;
			}

			Step step = step(b, i, lineW, w, advWide);
			if (step.wrap) {
				cx = start;
				cy += lineH;
				lineW = 0;
				i += step.bytes;
				continue;
			}

			if ((c & 0x80) != 0) {
				// A lead byte without its second byte ends drawing; otherwise, for example, 0xB0
				// 0xA1 is looked up as code 0xB0A1.
				if (i + 1 >= b.length) return true;
				drawWide(g, cx, cy, (c << 8) | (b[i + 1] & 0xff), wide);
			} else if (c != ' ') {
				// ASCII bytes are looked up by value in the main font; spaces only advance.
				drawWideAscii(g, cx, cy, b[i], asciiYOffset);
			}
			i += step.bytes;
			cx += step.advance;
			lineW += step.advance;
		}
		return true;
	}

	/**
	 * Each visible byte or two-byte code counts 7 pixels, plus 1, and colour bytes and ';' count
	 * nothing: "AB" gives 15, and empty or control-only text gives 0.
	 */
	static int width(byte[] b) {
		if (b == null) return 0;
		int w = 1;
		for (int i = 0; i < b.length; ) {
			if ((b[i] & 0x80) != 0) {
				w += 7;
				i += 2;
			} else if (isControl(b[i])) {
				i++;
			} else {
				w += 7;
				i++;
			}
		}
		return w == 1 ? 0 : w;
	}

	static int visible(byte[] b, int off, int w, int lines) {
		return visibleText(b, off, w, lines, 7);
	}

	/**
	 * Uses the screen width minus 20 when that is wider, so 240 pixels gives 220 even if w is 200.
	 */
	static int visibleDialog(byte[] b, int off, int w, int lines) {
		return visibleText(b, off, dialogPageWidth(w), lines, 7);
	}

	private static int dialogPageWidth(int fallbackWidth) {
		try {
			int wide = BaseCanvas.screenWidth - 20;
			return wide > fallbackWidth ? wide : fallbackWidth;
		} catch (Throwable t) {
			return fallbackWidth;
		}
	}

	/**
	 * Counts bytes, including each wrapping byte, until the given number of wraps occurs; a
	 * request for 0 lines returns 0.
	 */
	private static int visibleText(byte[] b, int off, int w, int lines, int advWide) {
		if (b == null) return 0;
		int i = off;
		int line = 0;
		int lineW = 0;
		while (line < lines && i < b.length) {
			Step step = step(b, i, lineW, w, advWide);
			if (step.wrap) {
				line++;
				lineW = 0;
				i += step.bytes;
				continue;
			}
			i += step.bytes;
			lineW += step.advance;
		}
		return i - off;
	}

	/**
	 * Skips spaces and control bytes, then returns the end of the second visible character
	 * relative to off: for "A B" with off 0 and i 0 it returns 3, and with fewer than two
	 * characters it returns b.length-off.
	 */
	static int token(byte[] b, int off, int i) {
		if (b == null) return 0;
		int p = off + i;
		boolean inToken = false;
		while (p < b.length) {
			int c = b[p] & 0xff;
			if (c == ' ' || isControl(b[p])) {
				p++;
				continue;
			}
			if ((c & 0x80) != 0) {
				if (inToken) return p + 2 - off;
				inToken = true;
				p += 2;
				continue;
			}
			if (inToken) return p + 1 - off;
			inToken = true;
			p++;
		}
		return b.length - off;
	}

	static int lines(byte[] b, int w) {
		if (b == null) return 0;
		int lines = 0;
		// Raises the line count until visible() covers every byte; an empty array gives 0.
		while (visible(b, 0, w, lines) < b.length) {
			lines++;
		}
		return lines;
	}

	private static void applyColorsBefore(Graphics g, byte[] b, int off) {
		for (int i = 0; i < off && i < b.length; ) {
			// Second bytes of two-byte codes are skipped so they are never read as colour
			// controls, and the last control before off wins.
			if ((b[i] & 0x80) != 0) {
				i += 2;
				continue;
			}
			int col = color(b[i]);
			if (col != -1) g.setColor(col);
			i++;
		}
	}

	// Layout of one character: how many bytes it takes, how far it advances, and whether it breaks the line
	static Step step(byte[] b, int i, int lineW, int w, int advWide) {
		Step s = new Step();
		int c = b[i] & 0xff;
		if ((c & 0x80) != 0) {
			// A wide character that would overflow wraps with 0 bytes.
			if (lineW + advWide > w) {
				s.wrap = true;
				return s;
			}
			s.bytes = 2;
			s.advance = advWide;
			return s;
		}
		if (color(b[i]) != -1) {
			s.bytes = 1;
			return s;
		}
		if (c == ' ') {
			// A space at the start of a line is consumed with no width.
			if (lineW == 0) {
				s.bytes = 1;
				return s;
			}
			// A space breaks the line when it and the next word would not fit: lineW 100, advance
			// 7 and a 3-letter word give 100+7+21=128, which exceeds 120 and wraps.
			if (lineW + advWide + wordWidth(b, i + 1, advWide) > w) {
				s.wrap = true;
				s.bytes = 1;
				return s;
			}
			s.bytes = 1;
			s.advance = advWide;
			return s;
		}
		if (c == ';') {
			s.wrap = true;
			s.bytes = 1;
			return s;
		}
		if (lineW + advWide > w) {
			s.wrap = true;
			return s;
		}
		s.bytes = 1;
		s.advance = advWide;
		return s;
	}

	/**
	 * Glyphs are 11 one-byte rows starting at space (0x20); a blank lowercase glyph uses its
	 * uppercase form, so 'a' goes from offset 715 to 363.
	 */
	private static void drawAscii(Graphics g, int x, int y, byte ch, int yOffset) {
		if (ascii == null) return;
		int c = ch & 0xff;
		if (c < 0x20 || c > 0x7e) return;
		int off = (c - 0x20) * 11;
		if (off + 11 > ascii.length) return;
		if (isBlankAscii(off) && c >= 'a' && c <= 'z') {
			c -= 0x20;
			off = (c - 0x20) * 11;
		}
		for (int row = 0; row < 11; row++)
			for (int bit = 0; bit < GLYPH_COLS_OLD; bit++)
				if ((ascii[off + row] << bit & 0x80) != 0)
					g.drawLine(x + bit, y + row + yOffset, x + bit, y + row + yOffset);
	}

	private static boolean isBlankAscii(int off) {
		// Out-of-range offsets count as blank.
		if (ascii == null || off + 11 > ascii.length) return true;
		for (int row = 0; row < 11; row++)
			if (ascii[off + row] != 0) return false;
		return true;
	}

	private static void drawWide(Graphics g, int x, int y, int ch, FontData f) {
		int idx = findGlyph(ch, f);
		if (idx < 0) {
			drawMissing(g, x, y, f);
			return;
		}
		// For example, glyph 3 with 10 rows of 2 bytes starts at byte 60.
		int base = idx * f.rows * f.rowBytes;
		for (int row = 0; row < f.rows; row++) {
			int rowBase = base + row * f.rowBytes;
			for (int col = 0; col < f.cols; col++) {
				int b = f.glyphs[rowBase + (col >> 3)] & 0xff;
				if ((b & (0x80 >> (col & 7))) != 0)
					g.drawLine(x + col, y + row, x + col, y + row);
			}
		}
	}

	private static void drawMissing(Graphics g, int x, int y, FontData f) {
		// With no font, the placeholder is an 8x10 outline; otherwise it matches the glyph size.
		int rows = f == null ? 9 : f.rows - 1;
		int cols = f == null ? 7 : f.cols - 1;
		g.drawLine(x, y, x + cols, y);
		g.drawLine(x, y + rows, x + cols, y + rows);
		g.drawLine(x, y, x, y + rows);
		g.drawLine(x + cols, y, x + cols, y + rows);
	}

	private static int findGlyph(int ch, FontData f) {
		if (f == null || f.codes == null) return -1;
		// A linear search in which the first entry wins for duplicate codes.
		for (int i = 0; i < f.codes.length; i++)
			if (f.codes[i] == ch) return i;
		return -1;
	}

	private static boolean isControl(byte c) {
		// ';' is a control for measuring and tokens, even though color() gives it no colour.
		if (c == ';') return true;
		return color(c) != -1;
	}

	/**
	 * The header is "H2F", a format byte and a big-endian glyph count; format '3' adds cols and
	 * rows bytes, and 12x12 gives 2 bytes per row and 26 bytes per entry.
	 */
	private static FontData loadFont(byte[] buf) {
		if (buf == null || buf.length < 6) return null;
		if (buf[0] != 'H' || buf[1] != '2' || buf[2] != 'F') return null;

		int off = 6;
		int chars = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
		FontData f = new FontData();
		if (buf[3] == '1') {
			f.cols = GLYPH_COLS_OLD;
			f.rows = GLYPH_ROWS_OLD;
			f.rowBytes = 1;
		} else if (buf[3] == '2') {
			f.cols = GLYPH_COLS;
			f.rows = GLYPH_ROWS_OLD;
			f.rowBytes = 2;
		} else {
			if (buf[3] != '3') return null;
			if (buf.length < 8) return null;
			f.cols = buf[6] & 0xff;
			f.rows = buf[7] & 0xff;
			f.rowBytes = (f.cols + 7) >> 3;
			off = 8;
		}
		int glyphBytes = f.rows * f.rowBytes;
		// Data shorter than count*(2+glyph bytes) is rejected whole with null.
		if (chars <= 0 || f.cols <= 0 || f.rows <= 0 || buf.length < off + chars * (2 + glyphBytes)) return null;

		f.codes = new int[chars];
		f.glyphs = new byte[chars * glyphBytes];
		int dst = 0;
		for (int i = 0; i < chars; i++) {
			f.codes[i] = ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
			off += 2;
			System.arraycopy(buf, off, f.glyphs, dst, glyphBytes);
			off += glyphBytes;
			dst += glyphBytes;
		}
		return f;
	}

	/**
	 * The header is "H2SM" plus a count; each entry is a char length, big-endian UTF-16 units, a
	 * byte length and the bytes, and truncation leaves both maps null.
	 */
	private static void loadStringMap(byte[] buf) {
		stringSources = null;
		stringBytes = null;
		if (buf == null || buf.length < 6) return;
		if (buf[0] != 'H' || buf[1] != '2' || buf[2] != 'S' || buf[3] != 'M') return;

		int count = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
		String[] src = new String[count];
		byte[][] dst = new byte[count][];
		int off = 6;
		for (int i = 0; i < count; i++) {
			if (off + 2 > buf.length) return;
			int len = ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
			off += 2;
			if (off + len * 2 + 2 > buf.length) return;
			char[] sb = new char[len];
			for (int ci = 0; ci < len; ci++) {
				sb[ci] = (char) (((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
				off += 2;
			}
			int blen = ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
			off += 2;
			if (off + blen > buf.length) return;
			byte[] db = new byte[blen];
			System.arraycopy(buf, off, db, 0, blen);
			off += blen;
			src[i] = new String(sb);
			dst[i] = db;
		}
		stringSources = src;
		stringBytes = dst;
	}

	private static int findString(String s, int pos) {
		int best = -1;
		int bestLen = 0;
		for (int i = 0; i < stringSources.length; i++) {
			String k = stringSources[i];
			int len = k.length();
			// Empty keys never match, which keeps the loop in bytes() advancing, and on equal
			// lengths the earlier entry is kept.
			if (len <= bestLen) continue;
			if (startsWith(s, k, pos)) {
				best = i;
				bestLen = len;
			}
		}
		return best;
	}

	private static boolean startsWith(String s, String k, int pos) {
		int len = k.length();
		if (pos + len > s.length()) return false;
		for (int i = 0; i < len; i++)
			if (s.charAt(pos + i) != k.charAt(i)) return false;
		return true;
	}

	private static void writeAscii(ByteArrayOutputStream out, String s, int from, int to) {
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			out.write(c < 0x80 ? (byte) c : '?');
		}
	}

	private static byte[] appendFallback(ByteArrayOutputStream out, String s, int from) {
		byte[] rest = s.substring(from).getBytes();
		out.write(rest, 0, rest.length);
		return out.toByteArray();
	}

	static int color(byte c) {
		for (int i = 0; i < CONTROLS.length; i++)
			if (c == CONTROLS[i]) return COLORS[i];
		return -1;
	}

	private static void drawWideAscii(Graphics g, int x, int y, byte ch, int yOffset) {
		// Always uses the main font, whichever font drawText was given.
		drawWide(g, x, y, ch & 0xff, font);
	}

	/**
	 * Sums the advance up to the next space or ';', counting colour bytes as 0, so "ab@c" at 7
	 * gives 21.
	 */
	private static int wordWidth(byte[] b, int i, int advWide) {
		int w = 0;
		while (i < b.length) {
			int c = b[i] & 0xff;
			if (c == ' ' || c == ';') return w;
			if ((c & 0x80) != 0) {
				w += advWide;
				i += 2;
				continue;
			}
			if (color(b[i]) == -1) w += advWide;
			i++;
		}
		return w;
	}
}
