/*
 * Shows two labelled rows of gold, with the inherited gold field on top and GameManager.gold
 * below, and lets the user pick an amount from either one. Fire or key 5 opens a NumberPicker
 * capped at the selected row's amount. When menu 80 comes back with a nonzero goldAmount, the
 * screen sends request 20.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WarehouseGoldScreen extends ConnectScreen {
    public WarehouseGoldScreen(BasePanel panel) {
        super(panel, (byte) 2);
    }

    public boolean onKey(int code, int key) {
        if (this.dispatchKey(code, key)) {
            return true;
        } else if (this.handleBusyKey(key)) {
            return true;
        } else if (key == 8) {
            this.parent.closeSubMenu(0);
            return true;
        } else if (code == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            // Row 0 takes its cap from GameManager.gold and any other row from the inherited gold
            // field; the same row test is passed to the picker as its boolean.
            int amount = this.selected == 0 ? GameManager.gold : gold;
            // An amount of 0 shows message record 18 instead of a picker, so the picker never
            // opens with a cap below 1.
            if (amount < 1) {
                this.child = new MessageBox(this,
                        texts.getRecord(18));
            } else {
                this.child = new NumberPicker(this, amount,
                        this.selected == 0);
            }

            return true;
        } else {
            return this.handleVertical(code, key);
        }
    }

    public void onSelect(byte menu, byte option) {
        super.onSelect(menu, option);
        if (menu == 80) {
            // The parent's onSelect runs first, and picking 0 sends no request.
            if (goldAmount != 0) {
                this.requestAction((byte) 20, 5);
            }
        }

    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        this.drawOptionList(graphics, 60, 65, x, y, false);
        int rowHeight = 14;
        int rowWidth = 112;
        // A 112-wide row is centred, so rowX is centerX - 56.
        int rowX = BaseCanvas.centerX - (rowWidth >> 1);
        graphics.setColor(0);
        graphics.fillRect(rowX, BaseCanvas.centerY - 37, rowWidth,
                rowHeight);
        // The bottom row ends at centerY + 38, so with height 14 it starts at centerY + 24; the
        // top row spans centerY - 37 to centerY - 23.
        graphics.fillRect(rowX, BaseCanvas.centerY + 38 - rowHeight, rowWidth,
                rowHeight);
        int labelX = BaseCanvas.centerX - 32;
        int topY = BaseCanvas.centerY - 37;
        int amountX = BaseCanvas.centerX + 50;
        graphics.setColor(16777215);
        TextRenderer.drawTextAligned(graphics, labelX, topY + 2,
                texts.getRecord(11), 0, 1);
        // The amounts are drawn by drawCornerIcon at centerX + 50, 4 pixels below each row's top,
        // after the label at centerX - 32.
        drawCornerIcon(graphics, amountX, topY + 4, gold);
        int bottomY = BaseCanvas.centerY + 38 - rowHeight;
        TextRenderer.drawTextAligned(graphics, labelX, bottomY + 2,
                texts.getRecord(12), 0, 1);
        drawCornerIcon(graphics, amountX, bottomY + 4,
                GameManager.gold);
    }
}
