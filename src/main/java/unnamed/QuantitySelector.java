/*
 * Child panel for choosing a count between 1 and maxQuantity. Left and right keys change it by 1
 * and up and down by 10. Confirm reports the count to the parent with onSelect(50, count), and
 * back closes through closeSubMenu(0). paint() shows the count and, when unitPrice is positive,
 * the total price.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuantitySelector extends BasePanel
{
    public int unitPrice;
    
    public byte maxQuantity;
    
    public QuantitySelector(final BasePanel parent, final int unitPrice, final int maxQuantity) {
        super(parent, (byte)1);
        // The count starts at 1, the lowest value the keys allow.
        this.selected = 1;
        this.unitPrice = unitPrice;
        this.maxQuantity = (byte)maxQuantity;
    }
    
    @Override
    public boolean onKey(final int n, final int n2) {
        if (this.dispatchKey(n, n2)) {
            return true;
        }
        if (n2 == 8) {
            super.parent.closeSubMenu(0);
            return true;
        }
        if (n == 8 || n2 == 53) {
            super.parent.onSelect((byte)50, this.selected);
        }
        else if (n == 1 || n2 == 50) {
            // A step of 10 is clamped to the maximum: with max 25, 20 becomes 30 and then 25.
            if (this.selected < this.maxQuantity) {
                this.selected += 10;
            }
            if (this.selected > this.maxQuantity) {
                this.selected = this.maxQuantity;
            }
        }
        else if (n == 6 || n2 == 56) {
            // Down by 10 only happens above 10, so 15 becomes 5, 11 becomes 1, and 10 stays 10;
            // the count never drops below 1.
            if (this.selected > 10) {
                this.selected -= 10;
            }
        }
        else if (n == 2 || n2 == 52) {
            if (this.selected > 1) {
                --this.selected;
            }
        }
        else if ((n == 5 || n2 == 54) && this.selected < this.maxQuantity) {
            ++this.selected;
        }
        // Every key is reported as handled, so none reach the parent.
        return true;
    }
    
    @Override
    public void paint(final int n, final int n2) {
        final Graphics currentGraphics = BaseCanvas.currentGraphics;
        final int top = BasePanel.drawCenteredBox(currentGraphics, 56, 6970180);
        currentGraphics.setColor(16777215);
        TextRenderer.drawTextAligned(currentGraphics, BaseCanvas.centerX, top + 11, GameAssets.heroText.getText(51), 1, 1);
        final int left = BaseCanvas.centerX - 21;
        final int boxY = top + 31;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(left, boxY, 42, 15);
        drawBrackets(currentGraphics, left - 5, boxY + 7, 51, 15128512, false);
        drawArrows(currentGraphics, BaseCanvas.centerX, boxY - 5, 21);
        currentGraphics.drawRect(left, boxY, 41, 14);
        TextRenderer.drawTextAligned(currentGraphics, BaseCanvas.centerX + 1, boxY + 1, Hero2TextPatch.bytes(new StringBuffer().append("").append(this.selected).toString()), 0, 1);
        if (this.unitPrice > 0) {
            // The price shown is the total for the count: a unit price of 50 with count 3 shows
            // 150.
            drawCornerIcon(currentGraphics, BaseCanvas.centerX + 55, boxY + 16, this.unitPrice * this.selected);
        }
    }
}
