/*
 * Shows an icon and two wrapped text blocks for one skill, taking sprite and texts either from the
 * hero's current companion or from the level's own skill list. The constructor resolves the index
 * and texts once, and any confirm or back key closes the panel through the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkillInfoPanel extends BasePanel
{
    
    public boolean companionSkill;
    public byte spriteIndex;
    public byte[] topText;
    public byte[] bottomText;

    public SkillInfoPanel(final BasePanel parent, byte spriteIndex, final boolean companionSkill) {
        super(parent, (byte)0);
        this.companionSkill = companionSkill;
        this.spriteIndex = spriteIndex;
        
        if (companionSkill) {
            final Companion currentItem = GameManager.hero.currentItem;
            // For companions the argument indexes typeIds and is replaced by the type id found there.
            this.spriteIndex = currentItem.typeIds[spriteIndex];
            // text records: index*2 (top), index*2+1 (bottom)
            this.topText = ItemMenu.bottomImage.getRecord((currentItem.typeIds[spriteIndex] << 1));
            this.bottomText = ItemMenu.bottomImage.getRecord((currentItem.typeIds[spriteIndex] << 1) + 1);
        }
        else {
            // The current level's slot count is subtracted first; e.g. index 7 with 5 slots gives
            // 2, which reads records 4 and 5.
            this.spriteIndex -= Hero2.slotCounts[GameManager.currentLevel];
            // text records: index*2 (top), index*2+1 (bottom)
            this.topText = ItemMenu.instance.skinImage.getRecord(this.spriteIndex * 2);
            this.bottomText = ItemMenu.instance.skinImage.getRecord(this.spriteIndex * 2 + 1);
        }
    }

    public boolean onKey(final int n, final int n2) {
        if (super.dispatchKey(n, n2)) {
            return true;
        }
        // Back, FIRE or key 5 all close the panel with closeSubMenu(0).
        if (n2 == 8 || n == 8 || n2 == 53) {
            super.parent.closeSubMenu(0);
        }
        return true;
    }

    public void paint(final int n, final int n2) {
        final Graphics unnamed = BaseCanvas.currentGraphics;
        BasePanel.drawTitledFrame(unnamed, n, n2);

        // Companion skills draw a badge and the others a heart icon, both 4 pixels in and 16 down.
        if (this.companionSkill) {
            GameCanvas.instance.drawBadge(this.spriteIndex, n + 4, n2 + 16);
        }
        else {
            GameCanvas.instance.drawHeartIcon(this.spriteIndex, n + 4, n2 + 16);
        }

        unnamed.setColor(16777215);
        // Both blocks wrap at 78 pixels, to the right of the icon column, with their tops 33
        // pixels apart.
        TextRenderer.drawTextWrapped(unnamed, n + 30, n2 + 19, 78, 1, this.topText);
        TextRenderer.drawTextWrapped(unnamed, n + 30, n2 + 52, 78, 1, this.bottomText);
    }
}
