/*
 * Shows a bag as a grid of 7 columns by 4 rows with the selected item's compact card below it, and
 * reports the chosen slot to the parent panel. The contents come from the main or side bag; an
 * optional slotMap lets the grid show a chosen list of bag slots instead of the bag in order. Keys
 * go to any open child first, then to cancel, confirm and the grid cursor inherited from
 * BasePanel. animated is set, so the flashing cursor is redrawn on every update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryPanel extends BasePanel {

    /**
     * Maps grid positions to bag slots; null means position equals slot, and positions past its
     * length show as empty.
     */
    public byte[] slotMap;
    public byte[] title;
    public byte groupId;
    public ItemStorage items;

    /**
     * 28 entries with step 7 (one row) and columns 4 (rows), so grid moves wrap over all 28 cells.
     */
    public InventoryPanel(BasePanel parent, byte groupId, byte[] title, byte[] slots, boolean mainBag) {
        super(parent, (byte) 28, (byte) 4, (byte) 7);
        this.colorIndex = 0;
        this.animated = true;
        this.slotMap = slots;
        this.groupId = groupId;
        this.title = title;
        this.items = mainBag ? GameManager.mainBag : GameManager.sideBag;
    }

    /**
     * Key code 8 cancels by reporting action -1. Confirm (state Canvas.FIRE, 8, or key
     * Canvas.KEY_NUM5, 53) on an empty cell is consumed and does nothing.
     */
    @Override
    public boolean onKey(int state, int key) {
        if (this.dispatchKey(state, key)) {
            return true;
        }
        if (key == 8) {
            this.parent.onSelect(this.groupId, (byte) -1);
            return true;
        }
        if (state == 8 || key == 53) {
            Item item = this.itemAt(this.selected);
            if (item == null) {
                return true;
            }
            // An equipped item opens a MessageBox child instead of being returned. Otherwise the
            // parent receives the bag slot, mapped through slotMap when one is set.
            if (item instanceof Equipment && ((Equipment) item).marker > -1) {
                this.child = new MessageBox(this, ItemMenu.menuIcons.get(68));
            } else {
                this.parent.onSelect(this.groupId, this.slotMap == null ? this.selected : this.slotMap[this.selected]);
            }
            return true;
        }
        // Left and right step one cell through the linear wrap; up and down jump a row through the
        // grid wrap.
        if (this.handleHorizontal(state, key)) {
            return true;
        }
        return this.handleGrid(state, key);
    }

    @Override
    public void paint(int absX, int absY) {
        final Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, absX, absY, false, false);

        g.setColor(0);
        // The black strip over the bottom 24 px holds the selected item's compact card.
        g.fillRect(absX, absY + 117 - 24, 120, 24);

        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 7; ++col) {
                // Cells are 14 px on a 15 px pitch starting at (7, 23); paintCursor uses the same
                // geometry.
                drawCell(g, absX + 7 + col * 15, absY + 23 + row * 15, this.itemAt(row * 7 + col));
            }
        }

        g.setColor(8355711);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, absY + 1, this.title, 0, 1);

        Item selectedItem = this.itemAt(this.selected);
        this.drawItemCard(g, absX + 3, absY + 117 - 22, selectedItem, false, false, false);
    }

    /**
     * One 14x14 grid cell with the item's icon and count, framed red when the item is equipped.
     */
    static void drawCell(Graphics g, int cellX, int cellY, Item item) {
        g.setColor(0);
        g.fillRect(cellX, cellY, 14, 14);
        if (item != null) {
            // typeCode 23 is drawn with icon 29; every other type uses its own code, and counts
            // above 1 are printed in the bottom-right corner.
            GameCanvas.drawArrow(cellX + 1, cellY + 1, item.typeCode == 23
                    ? (byte) 29 : item.typeCode);
            if (item.count > 1) {
                GameUtils.drawNumber(g, item.count, cellX + 14 - 1, cellY + 14 - 7, 8, 0);
            }

            // Red border for equipped items
            if (item instanceof Equipment && ((Equipment) item).marker > -1) {
                g.setColor(16711680);
                g.drawRect(cellX - 1, cellY - 1, 15, 15);
            }
        }
    }

    public Item itemAt(int selected) {
        Item item = null;
        if (this.slotMap != null) {
            if (selected < this.slotMap.length) {
                item = this.items.getAt(this.slotMap[selected]);
            }
        } else {
            item = this.items.getAt(selected);
        }
        return item;
    }

    @Override
    public void paintCursor(int x, int y) {
        // Selected 9 is row 1, column 2, so the border goes at (x+37, y+38).
        int row = this.selected / 7;
        int col = this.selected % 7;
        this.drawLevelBorder(x + 7 + col * 15, y + 23 + row * 15, 13, 13);
    }
}
