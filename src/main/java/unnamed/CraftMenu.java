package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Forge row 0, the sibling of PurchasePanel: repairs one damaged, unequipped piece of gear from
 * the main bag (durability below defense) back to full durability for the forge fee.
 */
public final class CraftMenu extends MenuPanel2 {
    private DataFile text = null;
    private int cost;
    private StatsRecord selectedItem;
    private byte state;

    public CraftMenu(MenuPanel2 parent) {
        // State 2 shows the chosen item, 4 shows the result, and 5 shows that nothing needs
        // repair.
        super(parent, (byte) 2);
        animated = true;
        state = 2;
        text = StartScreen.getInstance().resource;
        loadData();
    }

    private void loadData() {
        selectedItem = null;
        selected = 0;
        byte[] indices = collectAvailableSlots(true);
        if (indices == null) {
            child = new SpriteView(this, text.getRecord(5));
            state = 5;
        } else {
            state = 2;
            child = new InventoryPanel(this, (byte) 1, text.getRecord(3), indices, true);
        }
    }

    public boolean onKey(int val, int type) {
        if (state == 5) {
            parent.onSelect((byte) 0, (byte) 0);
            return true;
        }
        if (dispatchKey(val, type)) {
            return true;
        }
        if (state == 4) {
            if (val == 8 || type == 8 || type == 53) {
                parent.onSelect((byte) 0, (byte) 0);
            }
            return true;
        }
        // Back returns to the item list.
        if (type == 8) {
            loadData();
            return true;
        }
        if (val == 8 || type == 53) {
            // selected 0 is the repair box and 1 the cancel box.
            if (selected == 0) {
                if (cost > GameManager.gold) {
                    child = new SpriteView(this, text.getRecord(12));
                } else {
                    repair();
                    state = 4;
                }
            } else {
                parent.onSelect((byte) 0, (byte) 0);
            }
            return true;
        }
        return handleHorizontal(val, type);
    }

    public void onSelect(byte type, byte value) {
        super.onSelect(type, value);
        if (type == 1) {
            if (value > -1) {
                selectedItem = (StatsRecord) GameManager.mainBag.getAt(value);
                // The same fixed fee PurchasePanel charges for crafting.
                cost = 1000;
            }
            if (selectedItem == null) {
                parent.onSelect((byte) 0, (byte) 0);
            }
        }
    }

    private void repair() {
        GameManager.addGold(-cost);
        selectedItem.durability = selectedItem.defense;
    }

    public void paint(int x, int y) {
        if (selectedItem == null) return;
        Graphics g = BaseCanvas.currentGraphics;
        MenuPanel2.drawFrame(g, x, y, false, false);
        g.setColor(0x000000);
        g.fillRect(x, y, 120, 14);
        if (state == 4) {
            // Same layout as the crafting result: the full card under the done text (record 19).
            drawResultCard(g, x, y, text.getRecord(19), selectedItem);
        } else if (state == 2) {
            paintDetails(g, x, y);
        }
    }

    /**
     * The row label (record 1) is the title, as PurchasePanel uses its row label (record 2).
     */
    private void paintDetails(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 4, y + 19, 14, 14);
        g.fillRect(x + 3, y + 37, 114, 26);
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, text.getRecord(1), 1, 1);
        GameCanvas.drawArrow(x + 5, y + 20, selectedItem.typeCode);
        drawItemCard(g, x + 3, y + 39, selectedItem, false, false, false);
        drawCornerIcon(g, x + 113, y + 80, cost);
        drawTextBox(g, text.getRecord(1), x + 24, y + 97, selected != 0 ? 0x7f7f7f : 0xffffff);
        drawTextBox(g, text.getRecord(4), x + 70, y + 97, selected != 1 ? 0x7f7f7f : 0xffffff);
    }

    public void paintCursor(int x, int y) {
        if (state == 2) {
            drawLevelBorder(x + 24 + selected * 46, y + 97, 41, 15);
        }
    }
}
