/*
 * Draws the first 15 slots of the small bag as a 3-by-5 grid, with the selected item's name and
 * description below. FIRE on an occupied slot opens a menu: the player gets a two-choice list and
 * the other case a one-line confirm prompt. onSelect removes the item on choice 0, and writes a
 * checkpoint for the player. On the player's choice 1 it hands the slot to a requested action
 * through ConnectScreen.itemIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SmallBagScreen extends ConnectScreen
{

    
    private final byte cellSize = 17;
    private final byte cellGap = 20;
    private final byte margin = 15;
    public ItemStorage items = null;
    public boolean isPlayer;


    public SmallBagScreen(BasePanel d, boolean n) 
    {
        super(d, (byte)15);
        super.columns = 3;
        super.step = 5;

        // The player-side screen records tab 6 as ItemMenu's last tab.
        if (n) {
            ItemMenu.lastTab = 6;
        }

        super.colorIndex = 0;
        super.animated = true;
        this.items = GameManager.smallBag;
        this.isPlayer = n;
    }

    public boolean onKey(final int gameAction, final int keyCode) {
        if (super.dispatchKey(gameAction, keyCode)) {
            return true;
        }
        // Back leaves with code 5.
        if (keyCode == 8) {
            super.parent.closeSubMenu(5);
            return true;
        }
        // Anything other than FIRE or KEY_NUM5 is navigation. Those two keys open the item menu.
        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (super.handleHorizontal(gameAction, keyCode)) {
                return true;
            }
            return super.handleGrid(gameAction, keyCode);
        }
        else if (this.items.getAt(super.selected) != null) {
            if (this.isPlayer) {
                // The player gets a type-3 list of two records, the other case a type-10 prompt
                // with buttons.
                super.openSubMenu((byte)3, 2, ConnectScreen.texts.getRecords2(16, 15));
            }
            else {
                super.openSubMenu((byte)10, 2, new byte[][] { ItemMenu.menuIcons.getRecord(47) });
            }
        }
        return true;
    }

    public void onSelect(final byte type, final byte b) {
        // The menu is closed before acting on the answer.
        super.closeSubMenu(b);
        // Choice 0 from either menu deletes the selected slot.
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
            // The slot is passed as -slot-1, so slot 0 becomes -1 and slot 4 becomes -5.
            ConnectScreen.itemIndex = (byte)(-super.selected - 1);
            super.requestAction((byte)19, 5);
        }
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(graphics, x, y, false, true);

        // black background for the item description
        graphics.setColor(0);
        graphics.fillRect(x + 4, y + 68, 112, 44);
        // 3 rows of 5 item slots
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                // Slot index is row × 5 + column; cells are 14 pixels wide with a 3-pixel gap,
                // starting at x+20, y+15.
                final Item slot = this.items.getAt(i * 5 + j);
                final int cellX = j * 17;
                final int cellY = i * 17;
                graphics.fillRect(x + 20 + cellX, y + 15 + cellY, 14, 14);
                if (slot != null) {
                    // draw item icon
                    GameCanvas.drawArrow(x + 20 + cellX + 1, y + 15 + cellY + 1, slot.typeCode);
                    // draw item count at bottom-right
                    if (slot.count > 1) {
                        GameUtils.drawNumber(graphics, slot.count,
                                x + 20 + cellX + 14 - 1, y + 15 + cellY + 14 - 7, 8, 0);
                        // Restores the panel clip after the number is drawn.
                        graphics.setClip(x, y, 120, 117);
                    }
                }
            }
        }
        final Item slot2 = this.items.getAt(super.selected);
        if (slot2 != null) {
            // The text may run past the panel, so the clip is widened to the whole screen until
            // clearClip.
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            // item name label
            graphics.setColor(15128512);

            TextRenderer.drawText(graphics, x + 10, y + 68 + 3, slot2.data, 1);

            // white item description text below label
            graphics.setColor(16777215);   // white
            TextRenderer.drawTextWrapped(graphics, x + 10, y + 68 + 17, 100, 1, slot2.dataset);
            GameCanvas.instance.clearClip();
        }
        else {
            // An empty slot shows a grey label instead.
            drawLabel(graphics, x + 10, y + 68 + 3, 8355711);
        }
    }

    public void paintCursor(final int n, final int n2) {
        final int n3 = super.selected / 5;
        // E.g. selected 7 is row 1, column 2, outlined at x+53, y+31 by a 15-pixel box around the
        // 14-pixel cell.
        drawLevelBorder(n + 20 + super.selected % 5 * 17 - 1, n2 + 15 + n3 * 17 - 1, 15, 15);
    }
}
