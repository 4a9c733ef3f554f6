/*
 * Modal text box over its parent. It wraps the bytes at width 101, sizes a centred box to the line
 * count, and closes the parent's submenu on the back or confirm keys. A scrolling box consumes
 * every key without closing, and when its text fits one line it redraws every frame with a
 * trailing part trimmed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends BasePanel {
    public byte[] data = null;
    public int height;
    public int lineCount;
    public int tick;
    public boolean scrolling;

    public MessageBox(BasePanel parent, byte[] data) {
        super(parent, (byte)0);
        this.lineCount = TextRenderer.lineCount(data, 101);
        this.data = data;
        // 10 pixels per line, 4 between lines and 12 of padding: 3 lines give 12 + 30 + 8 = 50.
        this.height = 12 + this.lineCount * 10 + (this.lineCount - 1) * 4;
        this.scrolling = false;
    }

    public MessageBox(BasePanel parent, byte[] data, boolean scrolling) {
        super(parent, (byte)0);
        this.lineCount = TextRenderer.lineCount(data, 101);
        this.data = data;
        this.height = 12 + this.lineCount * 10 + (this.lineCount - 1) * 4;
        this.scrolling = scrolling;
    }

    public boolean onKey(int action, int keyCode) {
        if (super.dispatchKey(action, keyCode)) {
            return true;
        } else if (this.scrolling) {
            return true;
        } else {
            if (keyCode == 53 || action == 8 || keyCode == 8) {
                super.parent.closeSubMenu(0);
            }

            return true;
        }
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int x0 = (BaseCanvas.screenWidth - 117) >> 1;
        int y0 = BasePanel.drawCenteredBox(graphics, this.height, 0) + 6;
        graphics.setColor(16777215);
        if (this.lineCount == 1) {
            if (this.scrolling) {
                this.tick++;
                if (this.tick > 100) {
                    this.tick = 0;
                }

                super.dirty = true;
                // tick cycles from 0 to 100, and len drops tick % 4 trailing bytes, so tick 6
                // drops 2.
                int len = this.data.length - (this.tick % 4);
                byte[] buf = new byte[len];
                // shift is 2.5 times the length, so 10 bytes start 23 pixels left of centre.
                int shift = (this.data.length << 1) + (this.data.length >> 1);
                System.arraycopy(this.data, 0, buf, 0, len);
                TextRenderer.drawText(graphics, BaseCanvas.centerX - shift + 2, y0, buf, 0);
            } else {
                TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, y0, this.data, 0, 1);
            }
        } else {
            TextRenderer.drawTextWrapped(graphics, x0 + 8, y0, 101, 1, this.data);
        }
    }
}
