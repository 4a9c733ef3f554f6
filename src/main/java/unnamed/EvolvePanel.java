/*
 * Combines a companion with stones taken from the main bag. The companion's stage chooses the slot
 * count: stage 0 passes 4 to the base panel and gets two slots, every other stage gets one. Cursor
 * values below slotCount are slots, slotCount is the confirm button and slotCount + 1 the clear
 * button. Picking a slot opens an inventory list whose choice comes back through onSelect;
 * confirming with all slots full sets confirming, and the next paint applies the stones or returns
 * them to the bag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EvolvePanel extends BasePanel {
    public Item[] slots;
    public byte slotCount;
    public Companion source;
    /**
     * Once set, only a child panel handles keys, and that child's key closes the whole panel.
     */
    public boolean confirming = false;

    public EvolvePanel(BasePanel parent, Companion source) {
        super(parent, (byte) (source.getStage() == 0 ? 4 : 3));
        slotCount = (byte) (count == 4 ? 2 : 1);
        slots = new Item[slotCount];
        this.source = source;
        animated = true;
    }

    public boolean onKey(int val, int type) {
        if (dispatchKey(val, type)) {
            if (confirming) {
                parent.closeSubMenu(0);
            }
            return true;
        }
        if (confirming) {
            return true;
        }
        // Back returns every slotted stone to the bag and closes.
        if (type == 8) {
            clearAll();
            return true;
        }
        if (val == 8 || type == 53) {
            if (selected < slotCount) {
                // When no bag item matches 22, a message replaces the list.
                byte[] indices = GameManager.mainBag.indicesOfEither((byte) 22, (byte) -1);
                if (indices == null) {
                    child = new MessageBox(this, CompanionScreen.textBundle.getText(18));
                } else {
                    child = new InventoryPanel(this, (byte) 6, CompanionScreen.textBundle.getText(19), indices, true);
                }
                dirty = true;
                return true;
            }
            // The clear button empties the slots; the confirm button (slotCount) falls through to
            // the full-slots check.
            if (selected == slotCount + 1) {
                clearAll();
                dirty = true;
                return true;
            }
            if (slotsFull()) {
                confirming = true;
                child = new MessageBox(this, CompanionScreen.textBundle.getText(20));
                return true;
            }
            child = new MessageBox(this, CompanionScreen.textBundle.getText(23));
            return true;
        }
        if (val == 1 || type == 50) {
            // Up from the clear button steps twice, skipping the confirm button; with two slots
            // both buttons lead to slot 1.
            if (selected > slotCount) {
                selected--;
                selected--;
            } else if (selected > 0) {
                selected--;
            }
        } else {
            if (val == 6 || type == 56) {
                // Down stops on the confirm button and never reaches the clear button.
                if (selected < slotCount) {
                    selected++;
                }
            } else if (val == 2 || type == 52 || val == 5 || type == 54) {
                // Left and right only toggle between the two buttons; on a slot row they do
                // nothing.
                if (selected == slotCount) {
                    selected++;
                } else if (selected > slotCount) {
                    selected--;
                }
            }
        }
        dirty = true;
        return true;
    }

    public void onSelect(byte depth, byte itemIndex) {
        super.onSelect(depth, itemIndex);
        // Depth 6 is the id given to the InventoryPanel; -1 means nothing was picked. The slot's
        // previous stone goes back to the bag first, so a swap keeps it.
        if (depth == 6 && itemIndex > -1) {
            clearSlot((byte) selected);
            fillSlot(itemIndex);
        }
    }

    private boolean slotsFull() {
        for (byte i = 0; i < slotCount; i++) {
            if (slots[i] == null) return false;
        }
        return true;
    }

    private void fillSlot(byte slotIndex) {
        Item item = GameManager.mainBag.getAt((int) slotIndex);
        // The slot receives a new item of the same type, the cursor picks the slot and slotIndex
        // is the bag position, and the bag loses one unit.
        slots[selected] = Item.create(item.typeCode, item.tabId, true, true);
        GameManager.mainBag.reduceAt(slotIndex, 1);
    }

    // returns the slotted item to the bag
    private void clearSlot(byte slotIndex) {
        if (slots[slotIndex] != null) {
            GameManager.mainBag.fill(Item.create(slots[slotIndex].typeCode, slots[slotIndex].tabId, true, true), (byte) 1);
            slots[slotIndex] = null;
        }
    }

    private void clearAll() {
        for (byte i = 0; i < slotCount; i++) {
            clearSlot(i);
        }
        parent.closeSubMenu(0);
    }

    private void confirmSlots() {
        int stage = source.getStage();
        boolean valid = true;
        for (int i = 0; i < slotCount; i++) {
            // Below stage 1, any stone whose tabId + 1 equals 3 rejects the whole combination.
            if (stage < 1 && slots[i].tabId + 1 == 3) {
                valid = false;
                break;
            }
        }
        if (valid) {
            // The value tabId + 1 is written to companion slots 1 and 2 for stage 0, slot 0 for
            // stage -1, and slot 3 for stage 1.
            switch (stage) {
                case 0:
                    source.setSlot((byte) (slots[0].tabId + 1), 1);
                    source.setSlot((byte) (slots[1].tabId + 1), 2);
                    break;
                case -1:
                    source.setSlot((byte) (slots[0].tabId + 1), 0);
                    break;
                case 1:
                    source.setSlot((byte) (slots[0].tabId + 1), 3);
                    break;
            }
            // After the change the companion is refreshed and its levels harvested; autoRepeat
            // also clears transient slots.
            source.refresh(source.autoRepeat);
            source.harvestLevels();
            if (source.autoRepeat) {
                GameManager.instance.clearTransientSlots();
            }
        }
        // Slots are emptied in both outcomes, so clearAll later has nothing to return to the bag. A
        // rejected combination gives its stones back.
        for (int i = 0; i < slotCount; i++) {
            if (valid) slots[i] = null;
            else clearSlot((byte) i);
        }
        if (valid) {
            // Success opens the skill menu; failure shows message 22.
            child = new SkillMenu(this, source, false);
        } else {
            child = new MessageBox(this, CompanionScreen.textBundle.getText(22));
        }
    }

    public void paint(int x, int y) {
        Graphics g = BaseCanvas.currentGraphics;
        // Confirmation runs from paint once the confirm message child has been set, and only once,
        // since it empties the slots.
        if (confirming && slotsFull()) {
            confirmSlots();
        }
        BasePanel.drawFrame(g, x, y, true, false);
        int listX = BaseCanvas.centerX - 54;
        // One slot starts 7 pixels lower than two, centring the list: y + 54 for two, y + 61 for
        // one.
        int listY = y + 54 + 7 * (2 - slotCount);
        for (int i = 0; i < slotCount; i++) {
            g.setColor(0x000000);
            g.fillRect(listX, listY + i * 16, 108, 14);
            g.setColor(0x7f7f7f);
            if (slots[i] == null) {
                g.fillRect(listX + 1, listY + 1 + i * 16, 106, 12);
                g.setColor(0xffffff);
                TextRenderer.drawText(g, listX + 12, listY + 2 + i * 16, CompanionScreen.textBundle.getText(19), 1);
            } else {
                GameCanvas.drawArrow(listX + 2, listY + 1 + i * 16, (byte) 22);
                g.setColor(0xffffff);
                TextRenderer.drawText(g, listX + 30, listY + 2 + i * 16, slots[i].data, 1);
            }
        }
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, CompanionScreen.textBundle.getText(2), 1, 1);
        GameCanvas.drawArrow(x + 10, y + 19, (byte) 23);
        g.setColor(0xffffff);
        TextRenderer.drawText(g, x + 30, y + 20, source.spriteData, 1);
        int stage = source.getStage();
        // The stage label, text 50 + stage, appears only for stages 0 and up.
        if (stage > -1) {
            g.setColor(0xdcc364);
            TextRenderer.drawText(g, x + 94, y + 20, ItemMenu.menuIcons.getText(50 + stage), 1);
        }
        g.drawImage(GameAssets.globalIcon15, x + 10, y + 34, 0x14);
        drawIconRow(g, x + 66, y + 34, source);
        g.drawImage(GameAssets.globalIcon1, x + 10, y + 44, 0x14);
        GameUtils.drawNumber(g, source.level, x + 40, y + 44, 8, 0);
        drawTextBox(g, CompanionScreen.textBundle.getText(16), BaseCanvas.centerX - 44, y + 88, selected != slotCount ? 0x7f7f7f : 0xffffff);
        drawTextBox(g, CompanionScreen.textBundle.getText(17), BaseCanvas.centerX + 2, y + 88, selected != slotCount + 1 ? 0x7f7f7f : 0xffffff);
    }

    public void paintCursor(int x, int y) {
        // Buttons sit 46 pixels apart from centerX - 44, matching the text boxes drawn in paint;
        // slot rows follow the same y formula as the list.
        if (selected >= slotCount) {
            drawLevelBorder(BaseCanvas.centerX - 44 + 46 * (selected - slotCount), y + 88, 41, 15);
        } else {
            drawLevelBorder(BaseCanvas.centerX - 54, y + 54 + 7 * (2 - slotCount) + selected * 16, 107, 13);
        }
    }
}
