/*
 * Popup panel that lists the warehouse items that can be gifted, showing five rows at a time with
 * a cursor. Keys arrive either through onKey or through static helpers that act on the panel held
 * in `active`. Fire sends the item under the cursor through ConnectScreen, and cancel closes the
 * menu and clears `active`. Stepping moves the cursor with wraparound, and clamp moves the visible
 * window so the cursor always stays on screen.
 */
package unnamed;

import com.skt.m.KeyMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Hero2 item gift menu.
 */
final class Hero2GiftList extends BasePanel {
    /**
     * The panel the static key helpers act on; set by the constructor and cleared on cancel.
     */
    private static Hero2GiftList active;

    /**
     * Index into ConnectScreen's gift list; top is the index of the first visible row.
     */
    private int cursor = 0;
    private int top = 0;

    public Hero2GiftList(BasePanel parent) {
        super(parent, (byte) 2);
        animated = true;
        invalidate();
        active = this;
    }

    public boolean onKey(int action, int key) {
        if (key == 8) {
            ConnectScreen.kmWhGiftCancelMenu(this);
            active = null;
            return true;
        }
        // The cursor is clamped after the send so it stays within the count that ConnectScreen
        // reports next.
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            if (ConnectScreen.kmWhGiftCount() > 0) {
                ConnectScreen.kmWhGiftSendIndex(cursor);
            }
            clamp();
            invalidate();
            return true;
        }
        if (key == Canvas.KEY_NUM2 || key == -1 || key == 2 || action == Canvas.UP) {
            move(-1);
            return true;
        }
        if (key == Canvas.KEY_NUM8 || key == -2 || key == 28 || action == Canvas.DOWN) {
            move(1);
            return true;
        }
        if (key == Canvas.KEY_NUM4 || key == -3 || action == Canvas.LEFT) {
            move(-5);
            return true;
        }
        if (key == Canvas.KEY_NUM6 || key == -4 || action == Canvas.RIGHT) {
            move(5);
            return true;
        }
        // Any other key is still reported as handled, so it goes no further.
        return true;
    }

    /**
     * Directions 1 to 4 step up, down, back five and ahead five; any other value returns false.
     */
    public static boolean moveDirection(byte direction) {
        if (active == null) {
            return false;
        }
        if (direction == 1) {
            active.move(-1);
        } else if (direction == 2) {
            active.move(1);
        } else if (direction == 3) {
            active.move(-5);
        } else if (direction == 4) {
            active.move(5);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only key 6 cancels, and only while a panel is active.
     */
    public static boolean cancelKey(byte key) {
        if (active == null || key != 6) {
            return false;
        }
        ConnectScreen.kmWhGiftCancelMenu(active);
        active = null;
        return true;
    }

    /**
     * Only key 0 fires, and it sends the item at the active panel's cursor.
     */
    public static boolean fireKey(byte key) {
        if (active == null || key != 0) {
            return false;
        }
        if (ConnectScreen.kmWhGiftCount() > 0) {
            ConnectScreen.kmWhGiftSendIndex(active.cursor);
        }
        active.clamp();
        active.invalidate();
        return true;
    }

    /**
     * Only the listed mapped keys reach onKey, with action 0. Others return false so the caller
     * can handle them.
     */
    public static boolean handleKeyCode(int keyCode) {
        if (active == null) {
            return false;
        }
        int key = KeyMap.map(keyCode);
        if (key == 8 || key == Canvas.KEY_NUM5
                || key == -1 || key == -2 || key == -3 || key == -4
                || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8
                || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6
                || key == 28) {
            return active.onKey(0, key);
        }
        return false;
    }

    private void move(int delta) {
        int count = ConnectScreen.kmWhGiftCount();
        if (count <= 0) {
            cursor = 0;
            top = 0;
            invalidate();
            return;
        }
        // Java's % keeps the sign of the dividend, so a negative result is moved back into range:
        // with 7 items, cursor 1 and delta -5 give -4, then 3.
        cursor = (cursor + delta) % count;
        if (cursor < 0) {
            cursor += count;
        }
        clamp();
        invalidate();
    }

    /**
     * Keeps the cursor inside [0, count-1] and top inside [0, count-5], with the cursor between
     * top and top+4. With 7 items and the cursor at 6, top becomes 2; with 3 items, count-5 is -2,
     * so top ends at 0.
     */
    private void clamp() {
        int count = ConnectScreen.kmWhGiftCount();
        if (count <= 0) {
            cursor = 0;
            top = 0;
            return;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor >= count) {
            cursor = count - 1;
        }
        if (top < 0) {
            top = 0;
        }
        if (cursor < top) {
            top = cursor;
        }
        if (cursor >= top + 5) {
            top = cursor - 4;
        }
        if (top > count - 5) {
            top = count - 5;
        }
        if (top < 0) {
            top = 0;
        }
    }

    public void paint(int x, int y) {
        // Clamped before drawing so the rows match the current count.
        clamp();
        Graphics gc = BaseCanvas.currentGraphics;
        // A 120 by 110 box centered on the screen, with the title at the top, five rows 14 pixels
        // apart starting 24 pixels down, and a key hint at 92.
        int boxX = BaseCanvas.centerX - 60;
        int boxY = BaseCanvas.centerY - 55;
        gc.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        gc.setColor(0);
        gc.fillRect(boxX, boxY, 120, 110);
        gc.setColor(0x666666);
        gc.drawRect(boxX, boxY, 119, 109);

        drawBytes(gc, boxX + 8, boxY + 4, 104, 16, 0xffffff, Hero2TextPatch.bytes("\u8d60\u9001\u793c\u7269"));
        int count = ConnectScreen.kmWhGiftCount();
        for (int row = 0; row < 5; row++) {
            int index = top + row;
            if (index >= count) {
                break;
            }
            int color = index == cursor ? 0xffff00 : 0xffffff;
            if (index == cursor) {
                drawBytes(gc, boxX + 8, boxY + 24 + row * 14, 10, 14, 0xffff00, Hero2TextPatch.bytes(">"));
            }
            drawBytes(gc, boxX + 20, boxY + 24 + row * 14, 92, 14, color, ConnectScreen.kmWhGiftName(index));
        }
        drawBytes(gc, boxX + 8, boxY + 92, 108, 14, 0x888888, Hero2TextPatch.bytes("OK \u9009\u62e9  CLR \u8fd4\u56de"));
    }

    public void paintCursor(int x, int y) {
        dirty = true;
        if (parent != null) {
            ((BasePanel) parent).dirty = true;
        }
    }

    /**
     * Null text draws nothing; otherwise all the bytes are drawn in the given color inside a w by
     * h area.
     */
    private static void drawBytes(Graphics gc, int x, int y, int w, int h, int color, byte[] raw) {
        if (raw == null) {
            return;
        }
        gc.setColor(color);
        Hero2TextPatch.drawDialog(gc, x, y, w, h, raw, 0, 0, raw.length);
    }
}
