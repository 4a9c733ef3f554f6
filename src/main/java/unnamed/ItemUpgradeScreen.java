package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * NPC screen 6 (script command 31): raises the upgrade level of one unequipped piece of gear from
 * the main bag by one for the forge fee. Each level adds half again to the item's attack and
 * defence (Monster3.getAttackPower, StatsRecord.getTotalSize). Texts come from the forge table
 * /t/rf.
 */
public final class ItemUpgradeScreen extends MenuPanel2 {

    /**
     * Levels stop at 99, as hero and companion levels do.
     */
    private static final byte MAX_LEVEL = 99;

    private static ItemUpgradeScreen instance;
    private static int originX;
    private static int originY;

    private DataFile text;
    private int cost;
    private StatsRecord selectedItem;
    private byte state;

    /**
     * The origin is computed only when a new instance is made, centring a 120x117 area.
     */
    public static final ItemUpgradeScreen getInstance() {
        if (ItemUpgradeScreen.instance == null) {
            ItemUpgradeScreen.instance = new ItemUpgradeScreen();
            ItemUpgradeScreen.originX = BaseCanvas.screenWidth - 120 >> 1;
            ItemUpgradeScreen.originY = BaseCanvas.screenHeight - 117 >> 1;
        }
        return ItemUpgradeScreen.instance;
    }

    private ItemUpgradeScreen() {
        // State 2 shows the chosen item, 4 shows the result, and 5 shows that nothing can be
        // upgraded.
        super(null, (byte) 2);
        this.animated = true;
    }

    public void loadResources() {
        this.text = new DataFile("/t/rf");
        GameCanvas.instance.requestRedraw();
        this.loadData();
    }

    private void loadData() {
        this.selectedItem = null;
        this.selected = 0;
        byte[] indices = this.collectAvailableSlots(false);
        if (indices == null) {
            this.child = new SpriteView(this, this.text.getRecord(9));
            this.state = 5;
        } else {
            this.state = 2;
            this.child = new InventoryPanel(this, (byte) 1, this.text.getRecord(8), indices, true);
        }
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh screen.
     */
    private void release() {
        ItemUpgradeScreen.instance = null;
        this.text = null;
        GameManager.setScreenId(3);
        GameLoop.instance.applyFrameDelay();
        GameCanvas.needRedraw = true;
    }

    public boolean onKey(int action, int keyCode) {
        if (this.state == 5) {
            this.release();
            return true;
        }
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        // From the result, any confirm or back goes back to the list.
        if (this.state == 4) {
            if (action == 8 || keyCode == 8 || keyCode == 53) {
                this.loadData();
            }
            return true;
        }
        if (keyCode == 8) {
            this.loadData();
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // selected 0 is the upgrade box and 1 the cancel box.
            if (this.selected == 0) {
                if (this.selectedItem.level >= MAX_LEVEL) {
                    this.child = new SpriteView(this, this.text.getRecord(10));
                } else if (this.cost > GameManager.gold) {
                    this.child = new SpriteView(this, this.text.getRecord(12));
                } else {
                    this.upgrade();
                    this.state = 4;
                }
            } else {
                this.loadData();
            }
            return true;
        }
        return this.handleHorizontal(action, keyCode);
    }

    /**
     * The list hands back the bag slot, or -1 when it was left, which closes the screen.
     */
    public void onSelect(byte type, byte value) {
        super.onSelect(type, value);
        if (type == 1) {
            if (value > -1) {
                this.selectedItem = (StatsRecord) GameManager.mainBag.getAt(value);
                // The same fixed fee the forge charges for crafting.
                this.cost = 1000;
            } else {
                this.release();
            }
        }
    }

    private void upgrade() {
        GameManager.addGold(-this.cost);
        ++this.selectedItem.level;
    }

    public void draw() {
        this.update(ItemUpgradeScreen.originX, ItemUpgradeScreen.originY);
    }

    public void paint(int x, int y) {
        if (this.selectedItem == null) {
            return;
        }
        Graphics g = BaseCanvas.currentGraphics;
        MenuPanel2.drawFrame(g, x, y, false, false);
        g.setColor(0);
        g.fillRect(x, y, 120, 14);
        if (this.state == 4) {
            // Same layout as the crafting result: the full card under the done text (record 19).
            this.drawResultCard(g, x, y, this.text.getRecord(19), this.selectedItem);
        } else if (this.state == 2) {
            this.paintDetails(g, x, y);
        }
    }

    /**
     * Title (record 6), the level now and after, the item card, the fee and the two boxes.
     */
    private void paintDetails(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x + 4, y + 19, 14, 14);
        g.fillRect(x + 22, y + 19, 93, 14);
        g.fillRect(x + 3, y + 37, 114, 26);
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, this.text.getRecord(6), 1, 1);
        GameCanvas.drawArrow(x + 5, y + 20, this.selectedItem.typeCode);
        g.setColor(0xffffff);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX + 10, y + 21, Hero2TextPatch.bytes("+" + this.selectedItem.level + " > +" + (this.selectedItem.level + 1)), 1, 1);
        this.drawItemCard(g, x + 3, y + 39, this.selectedItem, false, false, false);
        this.drawCornerIcon(g, x + 113, y + 80, this.cost);
        this.drawTextBox(g, this.text.getRecord(6), x + 24, y + 97, this.selected != 0 ? 0x7f7f7f : 0xffffff);
        this.drawTextBox(g, this.text.getRecord(4), x + 70, y + 97, this.selected != 1 ? 0x7f7f7f : 0xffffff);
    }

    public void paintCursor(int x, int y) {
        if (this.state == 2) {
            this.drawLevelBorder(x + 24 + this.selected * 46, y + 97, 41, 15);
        }
    }
}
