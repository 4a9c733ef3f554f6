package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures the game's byte text. Each call goes to Hero2TextPatch first; where the
 * patch has no fonts loaded it answers false, and the text is drawn here with the MIDP font on
 * the patch's own layout (Hero2TextPatch.step): 7 pixels a character, 14-pixel lines, ';' breaks
 * the line, lines wrap at spaces, and the bytes '@ | $ { } '' switch colour.
 */
public final class TextRenderer {
    private static final int ADVANCE = 7;
    private static final int LINE_HEIGHT = 14;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** When false, the colour bytes are skipped and the text keeps the current colour. */
    public static boolean useColor = true;

    private TextRenderer() {
    }

    public static void init() {
        Hero2TextPatch.init();
    }

    public static void drawText(Graphics g, int x, int y, byte[] b, int font) {
        if (b != null) {
            drawTextRange(g, x, y, BaseCanvas.screenWidth, font, b, 0, 0, b.length);
        }
    }

    public static void drawTextWrapped(Graphics g, int x, int y, int w, int font, byte[] b) {
        if (b != null) {
            drawTextRange(g, x, y, w, font, b, 0, 0, b.length);
        }
    }

    /** anchor: 1 centres the text on x, 8 ends it at x, anything else starts it at x. */
    public static void drawTextAligned(Graphics g, int x, int y, byte[] b, int font, int anchor) {
        if (b == null) {
            return;
        }
        if (anchor == Graphics.HCENTER) {
            x -= textWidth(b) / 2;
        } else if (anchor == Graphics.RIGHT) {
            x -= textWidth(b);
        }
        drawText(g, x, y, b, font);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawTextAligned(g, x, y, Hero2TextPatch.bytes(s), 1, anchor);
    }

    /**
     * Lays out the text from off in a column w pixels wide; the first cur bytes are laid out but
     * not drawn, then the text up to off+len is drawn.
     */
    public static void drawTextRange(Graphics g, int x, int y, int w, int font, byte[] b, int off, int cur, int len) {
        if (b == null || Hero2TextPatch.draw(g, x, y, w, LINE_HEIGHT, b, off, cur, len)) {
            return;
        }
        g.setFont(FONT);
        int lineW = 0;
        int end = Math.min(off + len, b.length);
        for (int i = off; i < end; ) {
            int colour = Hero2TextPatch.color(b[i]);
            if (colour != -1) {
                if (useColor) {
                    g.setColor(colour);
                }
                i++;
                continue;
            }
            Hero2TextPatch.Step step = Hero2TextPatch.step(b, i, lineW, w, ADVANCE);
            if (step.wrap) {
                y += LINE_HEIGHT;
                lineW = 0;
            } else if (i >= off + cur && b[i] != ' ') {
                g.drawChar((b[i] & 0x80) != 0 ? '?' : (char) b[i], x + lineW, y, Graphics.TOP | Graphics.LEFT);
            }
            lineW += step.advance;
            i += step.bytes;
        }
    }

    public static int textWidth(byte[] b) {
        return Hero2TextPatch.width(b);
    }

    /** Bytes that fit in lines lines of width w from off; at least 1 while text is left. */
    public static int visibleLength(byte[] b, int off, int w, int lines) {
        int n = Hero2TextPatch.visible(b, off, w, lines);
        return n < 1 && b != null && off < b.length ? 1 : n;
    }

    public static int lineCount(byte[] b, int w) {
        return Hero2TextPatch.lines(b, w);
    }

    public static int tokenLength(byte[] b, int off, int cur) {
        return Hero2TextPatch.token(b, off, cur);
    }
}
