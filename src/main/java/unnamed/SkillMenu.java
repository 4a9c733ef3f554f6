package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The four skill slots of one companion. Every row can show its details. With assign set (the
 * field menu's companion tab) a skill can also be raised with the hero's skill points and bound
 * to key 1, 3, 7 or 9; the points come back through Companion.harvestLevels when the companion
 * evolves.
 */
public final class SkillMenu extends BasePanel {

    /**
     * fireArea reaches its last ring of directions (9 to 12) at level 3.
     */
    private static final byte MAX_LEVEL = 3;

    private Companion source;
    private boolean assign;

    public SkillMenu(BasePanel parent, Companion source, boolean assign) {
        super(parent, (byte) 4);
        this.source = source;
        this.assign = assign;
        this.animated = true;
    }

    public boolean onKey(int action, int keyCode) {
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeSubMenu(4);
        } else if (action == 8 || keyCode == 53) {
            this.select(this.selected);
        } else {
            this.handleVertical(action, keyCode);
        }
        return true;
    }

    /**
     * Like the right page of SkillScreen: an unlearned skill offers only raising and details, a
     * learned one also the four keys. Without anything to offer but details, the details open at
     * once.
     */
    private void select(byte slot) {
        if (this.source.typeIds[slot] < 0) {
            return;
        }
        if (!this.assign) {
            this.child = new SkillInfoPanel(this, slot, true);
        } else if (this.source.levels[slot] < 1) {
            if (this.canRaise(slot)) {
                this.openSubMenu((byte) 3, ItemMenu.menuIcons.getRecords2(32, 33));
            } else {
                this.child = new SkillInfoPanel(this, slot, true);
            }
        } else if (this.canRaise(slot)) {
            this.openSubMenu((byte) 3, ItemMenu.menuIcons.getRecords6(32, 33, 34, 35, 36, 37));
        } else {
            this.openSubMenu((byte) 3, ItemMenu.menuIcons.getRecords5(33, 34, 35, 36, 37));
        }
    }

    private boolean canRaise(byte slot) {
        return ItemMenu.stockAvailable && this.source.levels[slot] < MAX_LEVEL;
    }

    /**
     * Choices are 32 raise (only when offered), 33 details, then keys 1, 3, 7 and 9 as slots 0 to
     * 3. Bound companion skills are stored as slot + 10.
     */
    public void onSelect(byte menuId, byte choice) {
        this.closeSubMenu(choice);
        if (menuId != 3 || choice < 0) {
            return;
        }
        byte slot = this.selected;
        int offset = this.canRaise(slot) ? 1 : 0;
        if (offset == 1 && choice == 0) {
            this.raise(slot);
        } else if (choice == offset) {
            this.child = new SkillInfoPanel(this, slot, true);
        } else {
            GameManager.instance.setActiveSlot(choice - offset - 1, slot, true);
        }
    }

    /**
     * One skill point per level, as SkillScreen.confirm spends them. Cooldown and MP cost follow the
     * new level.
     */
    private void raise(byte slot) {
        GameManager.hero.vitality--;
        ItemMenu.instance.updateStock();
        this.source.levels[slot]++;
        this.source.updateCapacity(slot);
        this.source.updateCost(slot);
    }

    public void paint(int x, int y) {
        Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, true, true);
        g.setColor(0);
        g.fillRect(x + 4, y + 14, 112, 16);
        // Header as in EvolvePanel: name and stage name; the level sits in the bottom band.
        GameCanvas.drawArrow(x + 5, y + 16, (byte) 23);
        g.setColor(16777215);
        TextRenderer.drawText(g, x + 20, y + 17, this.source.spriteData, 1);
        int stage = this.source.getStage();
        if (stage > -1) {
            g.setColor(0xdcc364);
            TextRenderer.drawTextAligned(g, x + 113, y + 17, ItemMenu.menuIcons.getText(50 + stage), 1, 8);
        }
        g.setClip(x, y, 120, 117);
        g.drawImage(GameAssets.globalIcon1, x + 10, y + 109, 20);
        GameUtils.drawNumber(g, this.source.level, x + 40, y + 109, 8, 0);
        this.drawRows(g, x + 4, y + 33, 4, 112);
        for (int i = 0; i < 4; i++) {
            this.paintRow(g, x + 4, y + 33 + i * 19, i);
        }
        if (this.assign && ItemMenu.instance.hasStock()) {
            this.drawToggle(g, x + 82, y + 108, GameManager.hero.vitality, true);
        }
    }

    /**
     * Badge, name (record 2 * type of /t/bsk), stars up to MAX_LEVEL and, in the field, the key
     * the skill is bound to.
     */
    private void paintRow(Graphics g, int x, int y, int slot) {
        byte type = this.source.typeIds[slot];
        if (type < 0) {
            return;
        }
        byte level = this.source.levels[slot];
        GameCanvas.instance.drawBadge(type, x + 1, y + 1);
        g.setClip(x, y, 112, 19);
        g.setColor(level > 0 ? 16777215 : 8355711);
        TextRenderer.drawText(g, x + 18, y + 2, ItemMenu.bottomImage.getRecord(type << 1), 1);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        for (int star = 0; star < MAX_LEVEL; star++) {
            g.drawImage(GameAssets.guiIcons[star < level ? 1 : 0], x + 104 - 6 * star, y + 4, 20);
        }
        if (this.assign) {
            this.drawMarker(g, x + 81, y + 4, slot, true);
        }
    }

    public void paintCursor(int x, int y) {
        this.drawLevelBorder(x + 4, y + 33 + this.selected * 19, 111, 13);
    }
}
