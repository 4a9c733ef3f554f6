/*
 * Modal confirmation layered over a parent panel. onKey() moves the choice between two options; on
 * confirm it either shows a message box for too little gold or deducts the gold, adds a Companion
 * and asks the parent to close it. paint() lays out the text and two buttons relative to y, and
 * paintCursor() frames the selected button.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Confirmation panel for buying one Companion companion for 10000 gold; option 0 buys, option 1
 * cancels.
 */
public final class PurchaseDialog extends BasePanel
{
    public int boxHeight;
    
    public int y;
    
    public boolean bought = false;
    
    public PurchaseDialog(final BasePanel parent) {
        super(parent, (byte)2);
        this.boxHeight = 85;
        this.bought = false;
        // y is the button row, 22 pixels above the bottom of the centred box. With height 320:
        // (235>>1) + 85 - 22 = 180.
        this.y = (BaseCanvas.screenHeight - this.boxHeight >> 1) + this.boxHeight - 22;
        this.animated = true;
    }
    
    @Override
    public boolean onKey(final int n, final int n2) {
        if (this.dispatchKey(n, n2)) {
            return true;
        }
        // Once bought is set every key is swallowed, so the purchase cannot run twice before the
        // parent closes the dialog.
        if (this.bought) {
            return true;
        }
        if (n == 8 || n2 == 53) {
            if (this.selected == 0) {
                // With too little gold a message box opens as a child and the dialog stays open.
                if (GameManager.gold < 10000) {
                    super.child = new MessageBox(this, CompanionScreen.textBundle.getText(15));
                }
                else {
                    this.bought = true;
                    GameManager.gold -= 10000;
                    GameManager.companionList.addElement(new Companion(false));
                    super.parent.closeSubMenu(0);
                }
            }
            else {
                super.parent.closeSubMenu(0);
            }
        }
        else if (n2 == 8) {
            super.parent.closeSubMenu(0);
        }
        else if (this.handleHorizontal(n, n2)) {
            super.dirty = true;
        }
        return true;
    }
    
    @Override
    public void paint(final int n, final int n2) {
        final Graphics currentGraphics = BaseCanvas.currentGraphics;
        BasePanel.drawCenteredBox(currentGraphics, this.boxHeight, 0);
        currentGraphics.setColor(16777215);
        TextRenderer.drawTextAligned(currentGraphics, BaseCanvas.centerX, this.y - 20, CompanionScreen.textBundle.getText(8), 1, 1);
        final int left = BaseCanvas.centerX - 33;
        // All content is placed relative to the button row; top is 53 pixels above it.
        final int top = this.y - 53;
        GameCanvas.drawArrow(left, top, (byte)23);
        TextRenderer.drawText(currentGraphics, left + 20, top, CompanionScreen.textBundle.getText(13), 1);
        currentGraphics.drawImage(GameAssets.globalIcon1, left + 44, top + 2, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawNumber(currentGraphics, 1, left + 64, top + 2, 8, 0);
        TextRenderer.drawText(currentGraphics, left + 4, top + 18, CompanionScreen.textBundle.getText(14), 1);
        drawCornerIcon(currentGraphics, left + 62, top + 20, 10000);
        // The selected option is drawn white and the other gray (0x7F7F7F).
        drawTextBox(currentGraphics, GameAssets.heroText.getText(14), BaseCanvas.centerX - 44, this.y, (this.selected != 0) ? 8355711 : 16777215);
        drawTextBox(currentGraphics, GameAssets.heroText.getText(15), BaseCanvas.centerX + 2, this.y, (this.selected != 1) ? 8355711 : 16777215);
    }
    
    @Override
    public void paintCursor(final int n, final int n2) {
        // The cursor x uses the same 46-pixel spacing as the buttons: centerX-44 for option 0 and
        // centerX+2 for option 1.
        drawLevelBorder(BaseCanvas.centerX - 44 + 46 * this.selected, this.y, 41, 15);
    }
}
