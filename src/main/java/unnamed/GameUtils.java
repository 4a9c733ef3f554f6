package unnamed;

import java.util.Random;

import com.braberex.io.XFile;

import javax.microedition.lcdui.Graphics;

/**
 * Byte-order reads and writes, random ranges, byte-array joins, small number drawing and closing a
 * file after a failed read or write.
 */
public final class GameUtils {
    private static final Random random = new Random();
    /** Digit glyphs 3 pixels wide and 5 high, one bit per pixel, rows top first. */
    private static final short[] DIGITS = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF
    };
    private static final int DIGIT_ADVANCE = 4;

    private GameUtils() {
    }

    /** A random value from min to max, both included; min when max is below min. */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        long span = (long) max - min + 1;
        return (int) (min + ((random.nextLong() >>> 1) % span));
    }

    /** Closes a file left open by a failed read or write; null and a failing close are ignored. */
    public static void closeQuietly(XFile file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
        }
    }

    public static int readIntBE(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
                | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static int readIntLE(byte[] data, int offset) {
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16
                | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    public static short readShortBE(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    public static short readShortLE(byte[] data, int offset) {
        return (short) ((data[offset + 1] & 255) << 8 | data[offset] & 255);
    }

    public static void writeIntBE(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShortBE(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** a followed by b; a null array counts as empty. */
    public static byte[] concat(byte[] a, byte[] b) {
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] out = new byte[la + lb];
        if (la > 0) {
            System.arraycopy(a, 0, out, 0, la);
        }
        if (lb > 0) {
            System.arraycopy(b, 0, out, la, lb);
        }
        return out;
    }

    /**
     * Draws value in white small digits, 4 pixels apart, with y at the top. anchor 4 puts x at the
     * left edge, 8 at the right edge and 1 at the centre. Only style 0 exists. Drawn with the
     * whole screen as clip, which it leaves set, whatever clip an icon drawn before it left.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int anchor, int style) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        String text = String.valueOf(value);
        int width = text.length() * DIGIT_ADVANCE;
        if (anchor == Graphics.RIGHT) {
            x -= width;
        } else if (anchor == Graphics.HCENTER) {
            x -= width / 2;
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < text.length(); i++, x += DIGIT_ADVANCE) {
            char c = text.charAt(i);
            if (c == '-') {
                g.fillRect(x, y + 2, 3, 1);
                continue;
            }
            int bits = DIGITS[c - '0'];
            for (int p = 0; p < 15; p++) {
                if ((bits & (0x4000 >> p)) != 0) {
                    g.fillRect(x + p % 3, y + 1 + p / 3, 1, 1);
                }
            }
        }
    }
}
