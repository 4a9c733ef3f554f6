package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bag tab of the field menu: a 7x4 grid over the 28 slots of one bag with a card for the selected
 * item, laid out like InventoryPanel. Fire opens the item's actions: use (potions, types 24 to 27,
 * and only when usable is set), details and discard.
 */
public final class InventoryMenu extends BasePanel {

    private ItemStorage items;
    private boolean usable;
    /**
     * The action behind each row of the open action menu: 0 use, 1 details, 2 discard.
     */
    private byte[] actions;

    public InventoryMenu(BasePanel parent, ItemStorage items, boolean usable) {
        // 28 cells in 4 rows with a row stride of 7, as in InventoryPanel.
        super(parent, (byte) 28, (byte) 4, (byte) 7);
        this.colorIndex = 0;
        this.animated = true;
        this.items = items;
        this.usable = usable;
    }

    public boolean onKey(int action, int keyCode) {
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeSubMenu(1);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            Item item = this.items.getAt(this.selected);
            // An empty cell consumes the key and opens nothing.
            if (item != null) {
                this.openActions(item);
            }
            return true;
        }
        if (this.handleHorizontal(action, keyCode)) {
            return true;
        }
        return this.handleGrid(action, keyCode);
    }

    /**
     * Slot 0 holds the item every new bag starts with, which removeSlot never removes, so it is
     * offered no discard.
     */
    private void openActions(Item item) {
        byte[] rows = new byte[3];
        int n = 0;
        if (this.usable && this.items.isCursorType(item.typeCode)) {
            rows[n++] = 0;
        }
        rows[n++] = 1;
        if (this.selected > 0) {
            rows[n++] = 2;
        }
        this.actions = new byte[n];
        byte[][] labels = new byte[n][];
        for (int i = 0; i < n; i++) {
            this.actions[i] = rows[i];
            // Records 30 use, 31 details (as in EquipScreen) and 48 discard.
            labels[i] = ItemMenu.menuIcons.getRecord(rows[i] == 0 ? 30 : rows[i] == 1 ? 31 : 48);
        }
        this.openSubMenu((byte) 3, labels);
    }

    public void onSelect(byte menuId, byte option) {
        super.onSelect(menuId, option);
        if (menuId == 3 && option > -1) {
            Item item = this.items.getAt(this.selected);
            switch (this.actions[option]) {
                case 0:
                    GameManager.hero.useItem(this.selected);
                    GameCanvas.redrawItem = true;
                    break;
                case 1:
                    this.child = new ItemDetailPanel(this, item);
                    break;
                case 2:
                    // Equipped gear is refused with the same message InventoryPanel shows.
                    if (this.items.isBound(item)) {
                        this.child = new MessageBox(this, ItemMenu.menuIcons.getRecord(68));
                    } else {
                        this.openSubMenu((byte) 10, 2, new byte[][]{ItemMenu.menuIcons.getRecord(47)});
                    }
                    break;
            }
        } else if (menuId == 10 && option == 0) {
            this.items.removeSlot(this.selected);
            GameCanvas.redrawItem = true;
        }
    }

    public void paint(int x, int y) {
        final Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, false, true);
        g.setColor(0);
        g.fillRect(x, y + 117 - 24, 120, 24);
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 7; ++col) {
                InventoryPanel.drawCell(g, x + 7 + col * 15, y + 23 + row * 15, this.items.getAt(row * 7 + col));
            }
        }
        // The hero's gold sits right-aligned between the title band and the grid.
        this.drawCornerIcon(g, x + 116, y + 14, GameManager.gold);
        this.drawItemCard(g, x + 3, y + 117 - 22, this.items.getAt(this.selected), false, false, false);
    }

    public void paintCursor(int x, int y) {
        this.drawLevelBorder(x + 7 + this.selected % 7 * 15, y + 23 + this.selected / 7 * 15, 13, 13);
    }
}
