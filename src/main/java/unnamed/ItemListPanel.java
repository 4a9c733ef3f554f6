/*
 * Lists the main bag's items from slot 1 onward in pages of six, and sells a chosen item: it is
 * removed from the bag and gold is added. Selecting a row opens a yes/no prompt or a refusal
 * message. onSelect takes the answer, and for stacks the QuantitySelector result, then sets
 * pendingState to 1. The next paint sees that state and runs confirmPurchase, which changes bag
 * and gold, shows a message and moves to state 2. The next confirm key returns to state 0, or
 * leaves the panel when the bag holds only slot 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListPanel extends BasePanel
{
    
    /**
     * Number of listed rows: the bag size minus the unlisted slot 0.
     */
    public int count2 = 0;
    /**
     * Gold paid per unit, set in onSelect as the item's result value shifted right by two.
     */
    public int price = 0;
    public int quantity = 0;
    public Vector items;
    /**
     * 0 while browsing, 1 once the sale is confirmed and waits for paint, 2 while the sale message
     * is open.
     */
    public byte pendingState;

    public ItemListPanel(final BasePanel parent) {
        super(parent, (byte)28);
        super.animated = true;
        super.selected = 0;
        // Shares the bag's own slot vector, so its size reflects removals made through
        // GameManager.mainBag.
        this.items = GameManager.mainBag.slots;
        this.refresh();
        this.pendingState = 0;
    }

    /**
     * Recomputes the row count and clamps the selection; e.g. after selling the last of 5 rows
     * with row 4 selected, count2 becomes 4 and selected becomes 3.
     */
    public void refresh() {
        this.count2 = this.items.size() - 1;
        this.quantity = 0;
        if (super.selected >= this.count2) {
            super.selected = (byte)(this.count2 - 1);
        }
    }

    public boolean onKey(final int n, final int n2) {
        if (this.pendingState == 2 && (n == 8 || n2 == 53)) {
            // Only slot 0 remains, so there is nothing left to list and the panel reports the same
            // (5, 4) as the back key.
            if (GameManager.mainBag.slots.size() <= 1) {
                super.parent.onSelect((byte)5, (byte)4);
                return true;
            }
            this.pendingState = 0;
        }
        // Runs after the state-2 check, so the confirm key can clear pendingState before the
        // message child receives it.
        if (super.dispatchKey(n, n2)) {
            return true;
        }
        // While a sale waits for paint, all further keys are swallowed.
        if (this.pendingState == 1) {
            return true;
        }
        if (n2 == 8) {
            super.parent.onSelect((byte)5, (byte)4);
        }
        else if (n == 8 || n2 == 53) {
            // Row numbers are offset by one because slot 0 is never listed.
            final Item slot = GameManager.mainBag.getAt(super.selected + 1);
            // Items of type 33, and equipment with a marker of 0 or more, get a message instead of
            // the prompt.
            if (slot.typeCode == 33) {
                super.child = new MessageBox(this, ShopScreen.shopText.getRecord(24));
            }

            else if (slot instanceof Equipment && ((Equipment)slot).marker > -1) {
                super.child = new MessageBox(this, ShopScreen.shopText.getRecord(25));
            }
            else {
                // ask for confirmation
                super.openSubMenu((byte)2, 2, new byte[][] { ShopScreen.shopText.getRecord(22) });
            }
        }
        else if (n == 1 || n2 == 50) {
            // UP: move selection previous
            super.selected = (byte)((super.selected + this.count2 - 1) % this.count2);
        }
        else if (n == 6 || n2 == 56) {
            // DOWN: move selection next
            super.selected = (byte)((super.selected + 1) % this.count2);
        }
        return true;
    }

    public void onSelect(final byte b, final byte quantity) {
        super.onSelect(b, quantity);
        // Reads the selected item again so that price matches it even when the call comes from the
        // quantity selector; e.g. result 100 gives a price of 25 per unit.
        final Item slot = GameManager.mainBag.getAt(super.selected + 1);
        this.price = slot.result >> 2;
        // b==2 = yes-confirm from openSubMenu
        final boolean buyConfirm = (b == 2) & (quantity == 0);
        if (buyConfirm) {
            this.quantity = 1;
            // For a stack, the QuantitySelector is given the unit price and stack size; a single
            // item goes straight to pendingState 1.
            if (slot.count > 1) {
                super.child = new QuantitySelector(this, this.price, slot.count);
            }
            else {
                this.pendingState = 1;
            }
        }
        else if (b == 50) {
            // b==50 = quantity chosen from the quantity selector
            this.quantity = quantity;
            this.pendingState = 1;
        }
    }

    /**
     * Takes quantity units from the selected slot and adds price × quantity gold, e.g. 3 units at
     * 25 give 75. refresh follows so the row count and selection match the smaller bag before the
     * message opens.
     */
    public void confirmPurchase() {
        GameManager.mainBag.reduceAt((byte)(super.selected + 1), this.quantity);
        GameManager.addGold(this.price * this.quantity);
        this.refresh();
        super.child = new MessageBox(this, ShopScreen.shopText.getRecord(21));
        this.pendingState = 2;
    }

    public void paint(final int n, final int n2) {
        // The sale runs from paint, so it happens on the frame after the answer arrives rather
        // than inside onSelect.
        if (this.pendingState == 1) {
            this.confirmPurchase();
        }
        final Graphics unnamed = BaseCanvas.currentGraphics;
        // current page of 6 rows
        final int page = super.selected / 6;
        BasePanel.drawFrame(unnamed, n, n2, false, false);

        // title, top center
        unnamed.setColor(8355711);
        TextRenderer.drawTextAligned(unnamed, BaseCanvas.centerX, n2 + 2, ShopScreen.shopText.getRecord(2), 1, 1);

        // Left edge of the details box, to the right of the 14-pixel icon column and its 4-pixel
        // margin.
        final int n3 = n + 4 + 14 + 1;
        final int n4 = n2 + 20;
        // black background for the item details
        unnamed.setColor(0);
        unnamed.fillRect(n3, n4, 96, 89);

        for (int i = 0; i < 6; ++i) {
            // Row i of page p shows list index i + 6p; e.g. selected 8 gives page 1, so the rows
            // show indices 6 to 11 and row 2 holds the details. Rows for which itemAtRow returns
            // null are left blank.
            final Item slot = this.itemAtRow(i + page * 6);
            if (slot != null) {
                // clear item slot background to black before drawing item
                unnamed.setColor(0);
                unnamed.fillRect(n + 4, n2 + 20 + i * 15, 14, 14);

                // red border around packets with extra2 set
                if (slot instanceof Equipment && ((Equipment)slot).marker > -1) {
                    // 0xff0000 = pure red border
                    unnamed.setColor(16711680);
                    unnamed.drawRect(n + 4 - 1, n2 + 20 - 1 + i * 15, 15, 15);
                }

                // item details for the selected row
                if (i == super.selected % 6) {
                    drawItemCard(unnamed, n3 + 2, n4 + 2, slot, true, true, true);
                }

                // draw item icon
                GameCanvas.drawArrow(n + 1 + 4, n2 + 1 + 20 + i * 15, slot.typeCode);

                // draw item count number (if count > 1), single row bottom-right
                if (slot.count > 1) {
                    GameUtils.drawNumber(unnamed, slot.count,
                            n + 1 + 4 + 14 - 2, n2 + 1 + 20 + i * 15 + 14 - 8, 8, 0);
                    // Restores the panel's 120×117 clip after the number is drawn.
                    unnamed.setClip(n, n2, 120, 117);
                }
            }
        }

        // Passes the 1-based position and the row total, e.g. 9 of 12.
        drawLabeledBar(unnamed, n + 120 - 7, n2 + 13,
                super.selected + 1, this.count2);

        // gold display at the bottom right
        final int labelX = n + 120 - 7;
        final int labelY = n2 + 117 - 7;
        drawCornerIcon(unnamed, labelX, labelY, GameManager.gold);
    }

    public void paintCursor(final int n, final int n2) {
        // cursor at n+4, same X as item slots; Y = n2+20+(selected%6)*15
        drawLevelBorder(n + 4, n2 + 20 + super.selected % 6 * 15, 13, 13);
    }

    // item slot inside current page
    public Item itemAtRow(int n) {
        // Maps a list index to a bag slot by skipping slot 0.
        return GameManager.mainBag.getAt(n + 1);
    }
}
