/*
 * Turns a unit item from the side bag into a new item, paying gold and consuming the unit's
 * required ingredients. Opening lists side-bag items matching 23; choosing one fills up to three
 * requirement slots with the bag index of a matching free item. state drives both keys and paint:
 * 2 shows details, 3 means a purchase is pending, 4 shows the result and 5 means nothing was
 * available. The purchase runs inside paint when it sees state 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PurchasePanel extends BasePanel {
    public DataFile text = null;
    public int cost;
    /**
     * Per requirement, the index found in the main bag, the side-bag index plus 50, or -1 when
     * none was found or nothing is required.
     */
    public byte[] slotCosts;
    public byte costCount;
    public StatItem selectedUnit;
    public Item newCard;
    public byte state;

    public PurchasePanel(BasePanel parent) {
        super(parent, (byte) 2);
        animated = true;
        state = 2;
        text = ForgeScreen.getInstance().resource;
        loadData();
    }

    public void loadData() {
        clearSlots();
        byte[] indices = GameManager.sideBag.indicesOfEither((byte) 23, (byte) -1);
        // With no candidates a message is shown and state 5 closes the panel on the next key.
        if (indices == null) {
            child = new MessageBox(this, text.getRecord(17));
            state = 5;
        } else {
            child = new InventoryPanel(this, (byte) 1, text.getRecord(15), indices, false);
        }
    }

    public boolean onKey(int val, int type) {
        if (state == 5) {
            // Checked before children, so in state 5 any key closes the panel.
            parent.onSelect((byte) 0, (byte) 0);
            return true;
        }
        if (dispatchKey(val, type)) {
            return true;
        }
        // State 3 swallows keys until the next paint runs the purchase.
        if (state == 3) {
            return true;
        }
        if (state == 4) {
            if (val == 8 || type == 8 || type == 53) {
                parent.onSelect((byte) 0, (byte) 0);
            }
            return true;
        }
        // Back empties the selection and reopens the item list.
        if (type == 8) {
            loadData();
            return true;
        }
        if (val == 8 || type == 53) {
            if (selected == 0) {
                // The buy button (0) needs every requirement found and enough gold; success only
                // sets state 3.
                if (!hasAllSlots()) {
                    child = new MessageBox(this, text.getRecord(18));
                } else if (cost > GameManager.gold) {
                    child = new MessageBox(this, text.getRecord(12));
                } else {
                    state = 3;
                }
            } else if (selected == 1) {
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
                // A pick of -1 keeps the earlier unit; if there is none, the panel closes.
                selectedUnit = (StatItem) GameManager.sideBag.getAt((int) value);
            }
            if (selectedUnit == null) {
                parent.onSelect((byte) 0, (byte) 0);
            } else {
                fillSlots();
            }
        }
    }

    public void clearSlots() {
        slotCosts = new byte[3];
        costCount = 0;
        cost = 0;
        selectedUnit = null;
    }

    public void fillSlots() {
        byte count = 0;
        int cost = 0;
        for (int i = 0; i < 3; i++) {
            byte idx;
            // A statId of -1 means no requirement; count counts requirements, whether or not a
            // matching item was found.
            if (selectedUnit.statIds[i] > -1) {
                if (ItemStorage.isQuickUseType(selectedUnit.statIds[i])) {
                    // side bag slots are stored offset by 50
                    idx = GameManager.sideBag.indexOfFree(selectedUnit.statIds[i], selectedUnit.statValues[i]);
                    // Side-bag index 3 is stored as 53.
                    if (idx > -1) idx += 50;
                } else {
                    idx = GameManager.mainBag.indexOfFree(selectedUnit.statIds[i], selectedUnit.statValues[i]);
                }
                count++;
            } else {
                idx = -1;
            }
            slotCosts[i] = idx;
        }
        costCount = count;
        // The field cost is set to 1000 whatever the requirements are.
        this.cost = 1000;
    }

    public boolean hasAllSlots() {
        // Example: costCount 2 with slotCosts {4, -1, -1} returns false.
        for (int i = 0; i < costCount; i++) {
            if (slotCosts[i] == -1) return false;
        }
        return true;
    }

    public void purchase() {
        // Takes the gold, removes one of each requirement from the bag isQuickUseType picks, puts
        // a new item built from level and grade into its matching bag, and removes the unit
        // itself.
        GameManager.gold -= cost;
        for (int i = 0; i < costCount; i++) {
            if (ItemStorage.isQuickUseType(selectedUnit.statIds[i])) {
                GameManager.sideBag.consume(selectedUnit.statIds[i], selectedUnit.statValues[i], (byte) 1);
            } else {
                GameManager.mainBag.consume(selectedUnit.statIds[i], selectedUnit.statValues[i], (byte) 1);
            }
        }
        newCard = Item.create(selectedUnit.level, selectedUnit.grade, true, true);
        if (ItemStorage.isQuickUseType(selectedUnit.level)) {
            GameManager.sideBag.fill(newCard, (byte) 1);
        } else {
            GameManager.mainBag.fill(newCard, (byte) 1);
        }
        GameManager.sideBag.consume(selectedUnit.typeCode, selectedUnit.tabId, (byte) 1);
    }

    public void paint(int x, int y) {
        if (selectedUnit == null) return;
        Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, false, false);
        g.setColor(0x000000);
        g.fillRect(x, y, 120, 14);
        // State 3 falls through to 4, so the purchase happens once and the result card is drawn in
        // the same paint; state 5 draws only the frame.
        switch (state) {
            case 3:
                purchase();
                state = 4;
            case 4:
                drawFrameSides(g, x, y);
            case 5:
            default:
                break;
            case 2:
                paintDetails(g, x, y);
                break;
        }
    }

    public void drawFrameSides(Graphics g, int x, int y) {
        drawResultCard(g, x, y, text.getRecord(19), newCard);
    }

    public void paintDetails(Graphics g, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x + 4, y + 19, 14, 14);
        g.fillRect(x + 22, y + 19, 93, 74);
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, text.getRecord(2), 1, 1);
        GameCanvas.drawArrow(x + 5, y + 20, (byte) 29);
        TextRenderer.drawTextRange(g, x + 35, y + 39, 86, 1, ((Item) selectedUnit).dataset, 0, 0, ((Item) selectedUnit).dataset.length);
        g.setColor(0xffffff);
        TextRenderer.drawText(g, x + 26, y + 23, ((Item) selectedUnit).data, 0);
        g.setColor(0xe6d7c0);
        // The cost number is appended to a fixed text prefix.
        TextRenderer.drawTextAligned(g, x + 110, y + 79, Hero2TextPatch.bytes(new StringBuffer().append("\ube44\uc6a9 ").append(cost).toString()), 1, 8);
        drawTextBox(g, text.getRecord(16), x + 24, y + 97, selected != 0 ? 0x7f7f7f : 0xffffff);
        drawTextBox(g, text.getRecord(4), x + 70, y + 97, selected != 1 ? 0x7f7f7f : 0xffffff);
        for (int i = 0; i < costCount; i++) {
            paintSlot(g, x + 25, y + 40 + i * 14, i);
        }
    }

    public void paintSlot(Graphics g, int x, int y, int i) {
        // A 7-by-7 clip shows one icon cell: a found requirement shifts the image 7 pixels left to
        // show the second cell.
        g.setClip(x, y, 7, 7);
        g.drawImage(GameAssets.guiIcon7, x - (slotCosts[i] > -1 ? 7 : 0), y, 0x14);
    }

    public void paintCursor(int x, int y) {
        if (state == 2) {
            // The cursor appears only in the detail view; buttons are 46 pixels apart, starting at
            // x + 24.
            drawLevelBorder(x + 24 + selected * 46, y + 97, 41, 15);
        }
    }
}
