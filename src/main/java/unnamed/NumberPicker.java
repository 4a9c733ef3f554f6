package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Gold amount for the warehouse, edited digit by digit since it can reach 999 999 999 (the
 * QuantitySelector value is a byte). selected is the digit under the cursor, 0 for the ones.
 * Confirming stores the signed amount in ConnectScreen.goldAmount and reports menu 80 to the
 * parent, which then moves the gold.
 */
public final class NumberPicker extends BasePanel {

    private int value;
    private int max;
    private boolean deposit;

    public NumberPicker(BasePanel parent, int max, boolean deposit) {
        // One cursor position per digit of max, e.g. 3 for 250.
        super(parent, (byte) String.valueOf(max).length());
        this.max = max;
        this.deposit = deposit;
        this.value = max;
        this.animated = true;
    }

    public boolean onKey(int action, int keyCode) {
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeSubMenu(0);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            if (this.value > 0) {
                ConnectScreen.goldAmount = this.deposit ? this.value : -this.value;
                this.parent.onSelect((byte) 80, (byte) 0);
            }
            return true;
        }
        int step = 1;
        for (int i = 0; i < this.selected; i++) {
            step *= 10;
        }
        if (action == 1 || keyCode == 50) {
            // A step past max stops at max, e.g. 950 + 100 with max 1000 gives 1000.
            this.value = this.value > this.max - step ? this.max : this.value + step;
        } else if (action == 6 || keyCode == 56) {
            this.value = this.value < step ? 0 : this.value - step;
        } else if (action == 2 || keyCode == 52) {
            // Left moves to the next higher digit.
            if (this.selected < this.count - 1) {
                ++this.selected;
            }
        } else if ((action == 5 || keyCode == 54) && this.selected > 0) {
            --this.selected;
        }
        return true;
    }

    /**
     * Digits sit in 8 px cells, centred, highest digit first; leading zeros are shown so every
     * cursor position has a digit.
     */
    public void paint(int x, int y) {
        Graphics g = BaseCanvas.currentGraphics;
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int top = BasePanel.drawCenteredBox(g, 56, 6970180);
        g.setColor(16777215);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, top + 11, ItemMenu.menuIcons.getRecord(this.deposit ? 65 : 66), 1, 1);
        int left = BaseCanvas.centerX - this.count * 4;
        int boxY = top + 31;
        g.setColor(0);
        g.fillRect(left - 3, boxY, this.count * 8 + 6, 15);
        this.drawBrackets(g, left - 8, boxY + 7, this.count * 8 + 16, 15128512, false);
        g.setColor(16777215);
        String digits = String.valueOf(this.value);
        for (int i = 0; i < this.count; i++) {
            int pos = digits.length() - this.count + i;
            String digit = pos < 0 ? "0" : digits.substring(pos, pos + 1);
            TextRenderer.drawTextAligned(g, left + i * 8 + 4, boxY + 1, Hero2TextPatch.bytes(digit), 0, 1);
        }
        // The most that can be moved, as QuantitySelector shows its total.
        this.drawCornerIcon(g, BaseCanvas.centerX + 55, boxY + 16, this.max);
    }

    public void paintCursor(int x, int y) {
        int left = BaseCanvas.centerX - this.count * 4;
        int top = BaseCanvas.screenHeight - 56 >> 1;
        int cellX = left + (this.count - 1 - this.selected) * 8;
        this.drawLevelBorder(cellX, top + 31, 8, 14);
        BaseCanvas.currentGraphics.setColor(15128512);
        this.drawArrows(BaseCanvas.currentGraphics, cellX + 4, top + 26, 24);
    }
}
