package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Forge row 0, the sibling of PurchasePanel: repairs one damaged, unequipped piece of gear from
 * the main bag (durability below defense) back to full durability for the forge fee. Held by
 * ItemUpgradeScreen (screen 6), it raises the upgrade level of any unequipped piece of gear by one
 * instead; each level adds half again to the item's attack and defence.
 */
public final class CraftMenu extends BasePanel {
    private DataFile text = null;
    private int cost;
    private StatsRecord selectedItem;
    private byte state;
    private final boolean upgrade;
    /** The upgrade texts of /t/rf stand 5 records after the repair texts. */
    private final int record;

    public CraftMenu(BasePanel parent) {
        // State 2 shows the chosen item, 4 shows the result, and 5 shows that no item qualifies.
        super(parent, (byte) 2);
        animated = true;
        state = 2;
        upgrade = parent instanceof ItemUpgradeScreen;
        record = upgrade ? 5 : 0;
        text = ((ForgeScreen) parent).resource;
        loadData();
    }

    private void loadData() {
        selectedItem = null;
        selected = 0;
        byte[] indices = collectAvailableSlots(!upgrade);
        if (indices == null) {
            child = new MessageBox(this, text.getRecord(record + 5));
            state = 5;
        } else {
            state = 2;
            child = new InventoryPanel(this, (byte) 1, text.getRecord(record + 3), indices, true);
        }
    }

    /** Repair closes the forge; upgrade goes back to the list. */
    private void done() {
        if (upgrade) {
            loadData();
        } else {
            parent.onSelect((byte) 0, (byte) 0);
        }
    }

    public boolean onKey(int action, int keyCode) {
        if (state == 5) {
            parent.onSelect((byte) 0, (byte) 0);
            return true;
        }
        if (dispatchKey(action, keyCode)) {
            return true;
        }
        if (state == 4) {
            if (action == 8 || keyCode == 8 || keyCode == 53) {
                done();
            }
            return true;
        }
        // Back returns to the item list.
        if (keyCode == 8) {
            loadData();
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // selected 0 is the repair or upgrade box and 1 the cancel box.
            if (selected == 0) {
                if (cost > GameManager.gold) {
                    child = new MessageBox(this, text.getRecord(12));
                } else {
                    GameManager.addGold(-cost);
                    if (upgrade) {
                        ++selectedItem.level;
                    } else {
                        selectedItem.durability = selectedItem.defense;
                    }
                    state = 4;
                }
            } else {
                done();
            }
            return true;
        }
        return handleHorizontal(action, keyCode);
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

    public void paint(int x, int y) {
        if (selectedItem == null) return;
        Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, false, false);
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
     * The row label (record 1, or 6 for upgrade) is the title, as PurchasePanel uses its row label
     * (record 2). Upgrade also shows the level now and after.
     */
    private void paintDetails(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 4, y + 19, 14, 14);
        g.fillRect(x + 3, y + 37, 114, 26);
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, text.getRecord(record + 1), 1, 1);
        GameCanvas.drawArrow(x + 5, y + 20, selectedItem.typeCode);
        if (upgrade) {
            g.setColor(0x000000);
            g.fillRect(x + 22, y + 19, 93, 14);
            g.setColor(0xffffff);
            TextRenderer.drawTextAligned(g, BaseCanvas.centerX + 10, y + 21, Hero2TextPatch.bytes("+" + selectedItem.level + " > +" + (selectedItem.level + 1)), 1, 1);
        }
        drawItemCard(g, x + 3, y + 39, selectedItem, false, false, false);
        drawCornerIcon(g, x + 113, y + 80, cost);
        drawTextBox(g, text.getRecord(record + 1), x + 24, y + 97, selected != 0 ? 0x7f7f7f : 0xffffff);
        drawTextBox(g, text.getRecord(4), x + 70, y + 97, selected != 1 ? 0x7f7f7f : 0xffffff);
    }

    public void paintCursor(int x, int y) {
        if (state == 2) {
            drawLevelBorder(x + 24 + selected * 46, y + 97, 41, 15);
        }
    }
}
