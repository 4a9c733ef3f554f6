package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of 3 rows by 5 slots over items. isPlayer picks which item menu opens and whether option 1
 * is offered.
 */
public final class InventoryScreen2 extends ConnectScreen
{

    
    /**
     * paint and paintCursor use the literals 17, 20 and 15 directly, so changing these fields
     * alone moves nothing.
     */
    private final byte cellSize = 17;
    private final byte cellGap = 20;
    private final byte margin = 15;
    public ItemStorage items = null;
    public boolean isPlayer;


    public InventoryScreen2(MenuPanel2 d, boolean n) 
    {
        super(d, (byte)15);
        super.columns = 3;
        super.step = 5;

        if (n) {
            ItemMenu.lastTab = 6;
        }

        super.colorIndex = 0;
        super.animated = true;
        this.items = GameManager.smallBag;
        this.isPlayer = n;
    }

    public boolean onKey(final int n, final int n2) {
        if (super.dispatchKey(n, n2)) {
            return true;
        }
        if (n2 == 8) {
            super.parent.closeSubMenu(5);
            return true;
        }
        // Anything other than n 8 or key code 53 is navigation. Those two keys open the item menu.
        if (n != 8 && n2 != 53) {
            if (super.handleHorizontal(n, n2)) {
                return true;
            }
            return super.handleGrid(n, n2);
        }
        else if (this.items.getAt(super.selected) != null) {
            if (this.isPlayer) {
                // onSelect expects menu type 3 here and type 10 below. Option 0 of either removes
                // the item.
                super.openSubMenu((byte)3, 2, ConnectScreen.texts.getRecords2(16, 15));
            }
            else {
                super.openSubMenu((byte)10, 2, new byte[][] { ItemMenu.menuIcons.getRecord(47) });
            }
        }
        return true;
    }

    public void onSelect(final byte type, final byte b) {
        super.closeSubMenu(b);
        if ((type == 10 && b == 0) || (type == 3 && b == 0)) {
            this.items.removeAt(super.selected);
            if (this.isPlayer) {
                // The warehouse rewrites the slot's checkpoint, as after its other actions.
                try {
                    GameManager.writeCheckpoint(GameManager.saveSlot);
                }
                catch (Exception ex) {
                }
            }
        }
        else if (this.isPlayer && type == 3 && b == 1) {
            // Stores the slot as -(selected + 1), so it is always negative. Slot 0 gives -1 and
            // slot 4 gives -5.
            ConnectScreen.itemIndex = (byte)(-super.selected - 1);
            super.requestAction((byte)19, 5);
        }
    }

    public void paint(int n, int n2) {
        Graphics unnamed = BaseCanvas.currentGraphics;
        MenuPanel2.drawFrame(unnamed, n, n2, false, true);

        // black background for the item description
        unnamed.setColor(0);
        unnamed.fillRect(n + 4, n2 + 68, 112, 44);
        // 3 rows of 5 item slots
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                final Item slot = this.items.getAt(i * 5 + j);
                final int n3 = j * 17;
                final int n4 = i * 17;
                unnamed.fillRect(n + 20 + n3, n2 + 15 + n4, 14, 14);
                if (slot != null) {
                    // draw item icon
                    GameCanvas.drawArrow(n + 20 + n3 + 1, n2 + 15 + n4 + 1, slot.typeCode);
                    // draw item count at bottom-right
                    if (slot.count > 1) {
                        GameUtils.drawNumber(unnamed, slot.count,
                                n + 20 + n3 + 14 - 1, n2 + 15 + n4 + 14 - 7, 8, 0);
                        // Puts the 120x117 panel clip back after each count is drawn.
                        unnamed.setClip(n, n2, 120, 117);
                    }
                }
            }
        }
        final Item slot2 = this.items.getAt(super.selected);
        if (slot2 != null) {
            // The clip is widened to the full screen for the text, then cleared again after it.
            unnamed.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            // item name label
            unnamed.setColor(15128512);

            TextRenderer.drawText(unnamed, n + 10, n2 + 68 + 3, slot2.data, 1);

            // white item description text below label
            unnamed.setColor(16777215);   // white
            TextRenderer.drawTextWrapped(unnamed, n + 10, n2 + 68 + 17, 100, 1, slot2.dataset);
            GameCanvas.instance.clearClip();
        }
        else {
            drawLabel(unnamed, n + 10, n2 + 68 + 3, 8355711);
        }
    }

    public void paintCursor(final int n, final int n2) {
        // The cursor is 1 px larger on each side than the 14x14 cell. For selected 7: row 1,
        // column 2, x = n + 20 + 34 - 1.
        final int n3 = super.selected / 5;
        drawLevelBorder(n + 20 + super.selected % 5 * 17 - 1, n2 + 15 + n3 * 17 - 1, 15, 15);
    }
}
