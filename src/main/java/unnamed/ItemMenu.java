/*
 * Shows the eight-entry game menu as a centered 120 by 117 panel and opens a child panel for the
 * chosen entry. getInstance creates the shared instance and its position. loadImages loads its
 * graphics and switches to the fast frame rate. reset releases all of it, restores the speed-based
 * frame delay and clears instance, so the next getInstance starts fresh. While a child is open,
 * paint draws nothing and onKey hands keys to the child first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends BasePanel {

    public static int panelX;

    public static int panelY;

    public static DataFile menuIcons;

    public static DataFile bottomImage;

    public DataFile skinImage;

    public static ItemMenu instance;

    /**
     * Set by updateStock: true only while the hero's vitality is above zero.
     */
    public static boolean stockAvailable;

    /**
     * Index of the entry last opened, recorded before its child panel is built.
     */
    public static byte lastTab;

    public static final ItemMenu getInstance() {
        if (instance == null) {
            instance = new ItemMenu();
            // Centers the panel; on a 176 by 208 screen this gives panelX 28 and panelY 45. The
            // position is computed only when the instance is created.
            panelX = (BaseCanvas.screenWidth - 120) >> 1;
            panelY = (BaseCanvas.screenHeight - 117) >> 1;
        }
        return instance;
    }

    public void loadImages() {
        if (menuIcons == null) {
            menuIcons = new DataFile("/t/gm");
        }
        if (this.skinImage == null) {
            // The skin file name ends with the current level number, and the skin is kept per
            // instance, so it is reloaded after reset.
            this.skinImage = new DataFile(new StringBuffer().append("/t/sk").append(GameManager.currentLevel).toString());
        }
        if (bottomImage == null) {
            bottomImage = new DataFile("/t/bsk");
        }
        updateStock();
        GameLoop.instance.useFastFps();
    }

    public void updateStock() {
        if (GameManager.hero.vitality > 0) {
            stockAvailable = true;
        } else {
            stockAvailable = false;
        }
    }

    public boolean hasStock() {
        return stockAvailable;
    }

    public void reset(boolean z) {
        this.selected = 0;
        menuIcons = null;
        this.skinImage = null;
        bottomImage = null;
        if (this.child != null) {
            this.child = null;
        }
        instance = null;
        System.gc();
        // Undoes the fast rate set by loadImages.
        GameLoop.instance.applyFrameDelay();
        GameCanvas.needRedraw = true;
    }

    public ItemMenu() {
        super(null, (byte) 8);
    }

    public final void paintPanel() {
        update(panelX, panelY);
    }

    public void paint(int i, int i2) {
        if (this.child == null) {
            Graphics graphics = BaseCanvas.currentGraphics;
            // The frame is drawn in layers: body fill, inner edge lines, dark bands next to the
            // black top and bottom bars, and an icon in each corner.
            graphics.setClip(i, i2, 120, 117);
            graphics.setColor(6970180);
            graphics.fillRect(i, i2, 120, 117);
            graphics.setColor(10193521);
            graphics.drawLine(i + 1, i2, i + 1, i2 + 117);
            graphics.drawLine((i + 120) - 2, i2, (i + 120) - 2, i2 + 117);
            graphics.setColor(4009755);
            graphics.fillRect(i, i2 + 8, 120, 2);
            graphics.fillRect(i, ((i2 + 117) - 8) - 2, 120, 2);
            graphics.drawLine(i, i2, i, i2 + 117);
            graphics.drawLine((i + 120) - 1, i2, (i + 120) - 1, i2 + 117);
            graphics.setColor(0);
            graphics.fillRect(i, i2, 120, 8);
            graphics.fillRect(i, (i2 + 117) - 8, 120, 8);
            BasePanel.drawIcon(graphics, (byte) 2, i + 4, i2 + 13);
            BasePanel.drawIcon(graphics, (byte) 2, ((i + 120) - 4) - 7, i2 + 13);
            BasePanel.drawIcon(graphics, (byte) 2, i + 4, ((i2 + 117) - 7) - 13);
            BasePanel.drawIcon(graphics, (byte) 2, ((i + 120) - 4) - 7, ((i2 + 117) - 7) - 13);
            graphics.setClip(i, i2, 120, 117);
            int i4 = BaseCanvas.centerX - 40;
            int i5 = BaseCanvas.centerY - 48;
            int i6 = 0;
            // Eight row bars, 80 wide and 11 high at a 12-pixel pitch, from centerY - 48, so the
            // list spans about 96 pixels around the center.
            while (i6 < 8) {
                graphics.fillRect(i4, i5, 80, 11);
                i6++;
                i5 += 12;
            }
            graphics.setColor(8355711);
            int i7 = BaseCanvas.centerY - 49;
            for (int i8 = 0; i8 < 8; i8++) {
                if (i8 != this.selected) {
                    // Unselected entries use text records 5 to 12 in grey; the selected row is
                    // skipped here and drawn below.
                    TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, i7, menuIcons.getRecord(i8 + 5), 0, 1);
                }
                i7 += 12;
            }
            graphics.setColor(16777215);
            // The selected entry uses records 13 to 20 in white, drawn 2 pixels lower than the
            // grey rows.
            TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, (BaseCanvas.centerY - 47) + (this.selected * 12), menuIcons.getRecord(this.selected + 8 + 5), 0, 1);
        }
    }

    public boolean onKey(int i, int i2) {
        if (dispatchKey(i, i2)) {
            return true;
        }
        // keyCode 8 posts pending command 7 instead of opening anything.
        if (i2 == 8) {
            GameManager.setPendingCommand((byte) 7, (byte) 0);
        } else if (i == 8 || i2 == 53) {
            return openSelectedTab();
        } else {
            return handleVertical(i, i2);
        }
        return true;
    }

    public boolean openSelectedTab() {
        lastTab = this.selected;
        switch (this.selected) {
            case 0:
                this.child = new StatusPanel(this);
                break;
            case 1:
                this.child = new InventoryMenu(this, GameManager.mainBag, true);
                break;
            case 2:
                this.child = new EquipScreen(this);
                break;
            case 3:
                this.child = new SkillScreen(this);
                break;
            case 4:
                this.child = new SkillMenu(this, GameManager.hero.currentItem, true);
                break;
            case 5:
                this.child = new QuestLogPanel(this);
                break;
            case 6:
                this.child = new SmallBagScreen(this, false);
                break;
            case 7:
                this.child = new SystemMenu(this);
                break;
            default:
                // An index outside 0 to 7 opens nothing and returns false, so no redraw is
                // requested.
                return false;
        }
        GameCanvas.instance.requestRedraw();
        return true;
    }
}
