/*
 * A two-tab list screen: tab 0 lists itemList and tab 1 lists GameManager.mainBag.slots, six rows
 * per page. paint rebuilds its view of the list whenever needsRefresh or dirty2 is set. onKey
 * moves the selection, switches tabs or opens menu 3. onSelect turns the menu choices into
 * requestAction calls, a quantity selector, a message box or a direct bag removal followed by a
 * checkpoint. selectItem must run before any action, because it fills the shared itemIndex,
 * pendingItem and itemCount that the actions read. While kmWhIsGift holds, the gift handlers take
 * every key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends ConnectScreen {
    public byte phase = 0;
    /**
     * Rows shown: the list size minus tabIndex, because tab 1 skips element 0 of slots. With 5
     * slots, tab 1 shows 4 rows, and row 0 is slots[1].
     */
    public int itemCount2 = 0;
    public Vector items;
    public byte tabIndex = 0;
    public int scrollOffset = 0;
    /**
     * Set at construction and on each tab switch; paint then resets the selection to 0 and clears
     * the flag.
     */
    public boolean needsRefresh;

    public InventoryScreen(BasePanel panel) {
        super(panel, (byte) 6);
        this.resetPending();
        this.needsRefresh = true;
        this.animated = true;
    }

    public boolean onKey(int code, int key) {
        // While gifting, every key is consumed by the gift handling.
        if (kmWhIsGift()) {
            if (kmWhGiftKey(code, key)) {
                return true;
            } else if (key == 8) {
                kmWhGiftCancel(this);
                return true;
            } else if (key == Canvas.KEY_NUM5 || code == Canvas.FIRE) {
                kmWhGiftPrepare(this);
                this.selectItem();
                kmWhGiftItem(this);
                return true;
            } else if (key == Canvas.KEY_NUM2 || code == Canvas.UP) {
                kmWhGiftMove(this, -1);
                return true;
            } else if (key == Canvas.KEY_NUM8 || code == Canvas.DOWN) {
                kmWhGiftMove(this, 1);
                return true;
            } else if (key == Canvas.KEY_NUM4 || code == Canvas.LEFT) {
                kmWhGiftMove(this, -6);
                return true;
            } else if (key == Canvas.KEY_NUM6 || code == Canvas.RIGHT) {
                kmWhGiftMove(this, 6);
                return true;
            } else {
                return true;
            }
        }
        if (this.dispatchKey(code, key)) {
            return true;
        } else if (state == 3 && !this.needsRefresh) {
            if (key == 8) {
                this.resetPending();
                this.closeSubMenu(0);
                // Back closes this screen's submenu and the parent's as well.
                this.parent.closeSubMenu(0);
                return true;
            } else if (code == Canvas.LEFT || key == Canvas.KEY_NUM4 || code == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                // Left and right both toggle between tab 0 and tab 1.
                this.tabIndex = (byte) ((this.tabIndex + 1) % 2);
                this.needsRefresh = true;
                return true;
            } else if (dirty2 || this.itemCount2 < 1) {
                return true;
            } else if (code != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                if (code == Canvas.UP || key == Canvas.KEY_NUM2) {
                    // Wraps around: with 4 rows, UP from 0 gives (0 + 4 - 1) % 4 = 3.
                    this.selected = (byte) ((this.selected + this.itemCount2 - 1) % this.itemCount2);
                } else if (code == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                    this.selected = (byte) ((this.selected + 1) % this.itemCount2);
                }

                return true;
            } else {
                this.selectItem();
                // Tab 0 always offers two options. In tab 1, a basic item gets two options, an
                // allowed item gets one, and any other item opens no menu.
                if (this.tabIndex == 0) {
                    this.openSubMenu((byte) 3, (byte) 2, texts.getRecords2(16, 14));
                } else if (GameManager.mainBag.isBasicType(pendingItem.typeCode)) {
                    this.openSubMenu((byte) 3, (byte) 2, texts.getRecords2(16, 15));
                } else if (GameManager.mainBag.isAllowed(pendingItem.typeCode, pendingItem.tabId)) {
                    this.openSubMenu((byte) 3, (byte) 1, new byte[][]{texts.getRecord(16)});
                }

                return true;
            }
        } else {
            return true;
        }
    }

    public void onSelect(byte menu, byte option) {
        super.onSelect(menu, option);
        if (menu == 3) {
            if (option == 0) {
                // Option 0 opens confirmation menu 10.
                this.openSubMenu((byte) 10, (byte) 2, new byte[][]{ItemMenu.menuIcons.getRecord(47)});
            } else if (option == 1) {
                if (this.isItemTab()) {
                    // In the item tab the bag must have room for the whole pending stack before
                    // buyItem runs; otherwise a message box is shown instead.
                    if (!GameManager.mainBag.canAdd(pendingItem.typeCode, pendingItem.tabId,
                            pendingItem.count)) {
                        this.child = new MessageBox(this,
                                texts.getRecord(20));
                        return;
                    }

                    this.buyItem();
                } else if (pendingItem.count > 1) {
                    // A stack of more than one in tab 1 asks for a quantity first; a single item
                    // is equipped directly.
                    this.child = new QuantitySelector(this, -1,
                            pendingItem.count);
                } else {
                    this.equipItem((byte) pendingItem.count);
                }
            }
        } else if (menu == 10) {
            if (option == 0) {
                if (this.tabIndex == 0) {
                    this.sellItem();
                } else {
                    // In tab 1 the confirmation removes the bag slot directly, forces a list
                    // refresh and writes a checkpoint. A failing checkpoint is ignored.
                    GameManager.mainBag.removeAt(itemIndex);
                    this.needsRefresh = true;

                    try {
                        GameManager.writeCheckpoint(GameManager.saveSlot);
                    } catch (Exception e) {
                    }
                }
            }
        } else if (menu == 50 && option > 0) {
            // Menu 50 with a positive option equips that many of the pending item.
            this.equipItem(option);
        }

    }

    public void selectItem() {
        // The same tabIndex offset as getItemAt, so the action hits the row that is drawn.
        itemIndex = (byte) (this.selected + this.tabIndex);
        pendingItem = (Item) this.items.elementAt(itemIndex);
        itemCount = (byte) pendingItem.count;
    }

    public boolean isItemTab() {
        return this.tabIndex == 0;
    }

    public void equipItem(byte count) {
        itemCount = count;
        this.requestAction((byte) 19, 5);
    }

    public void sellItem() {
        // Selling and buying share action 11; the sign of itemCount tells them apart. A stack of 3
        // sends -3 to sell and 3 to buy.
        itemCount = (byte) (-pendingItem.count);
        this.requestAction((byte) 11, 5);
    }

    public void buyItem() {
        itemCount = (byte) pendingItem.count;
        this.requestAction((byte) 11, 5);
    }

    public void paint(int x, int y) {
        if (this.needsRefresh || dirty2) {
            this.items = this.tabIndex == 0 ? itemList : GameManager.mainBag.slots;
            this.itemCount2 = this.items == null ? 0
                    : this.items.size() - this.tabIndex;
            if (this.needsRefresh) {
                this.selected = 0;
            }

            // After an external change the selection is kept but steps back one when it falls past
            // the end, for example after the last row is removed.
            if (dirty2) {
                if (this.items == null) {
                    this.selected = 0;
                } else if (this.selected >= this.items.size() - this.tabIndex) {
                    --this.selected;
                }
            }

            this.needsRefresh = false;
            dirty2 = false;
        }

        Graphics graphics = BaseCanvas.currentGraphics;
        // For example, selected 8 gives page 1, which draws rows for indices 6 to 11 and
        // highlights row 8 % 6 = 2.
        int page = this.selected / 6;
        BasePanel.drawFrame(graphics, x, y, false, false);
        graphics.setColor(6970180);
        // Each tab is 50 px wide, centred on centerX; the active one gets the filled background.
        graphics.fillRect(
                BaseCanvas.centerX - 50 + this.tabIndex * 50, y,
                50, 13);

        for (int tab = 0; tab < 2; ++tab) {
            graphics.setColor(this.tabIndex == tab ? 16777215 : 8355711);
            TextRenderer.drawTextAligned(graphics,
                    BaseCanvas.centerX - 25 + tab * 50, y + 2,
                    texts.getRecord(11 + tab), 1, 1);
        }

        drawBrackets(graphics, x + 4, y + 6, 111, 8355711, true);
        int listX = x + 4 + 14 + 1;
        int listY = y + 20;
        graphics.setColor(0);
        graphics.fillRect(listX, listY, 96, 89);
        if (this.itemCount2 < 1) {
            graphics.setColor(8355711);
            TextRenderer.drawText(graphics,
                    listX + 2, listY + 2, texts.getRecord(13), 0);
        } else {
            graphics.fillRect(listX, listY, 96, 89);

            for (int row = 0; row < 6; ++row) {
                Item item = this.getItemAt(row + page * 6);
                if (item != null) {
                    graphics.setColor(0);
                    graphics.fillRect(x + 4, y + 20 + row * 15, 14,
                            14);
                    // The detail card is drawn only for the selected row.
                    if (row == this.selected % 6) {
                        drawItemCard(graphics,
                                listX + 2, listY + 2, item, true,
                                true, true);
                    }

                    int iconX = x + 1 + 4;
                    int iconY = y + 1 + 20 + row * 15;
                    GameCanvas.drawArrow(iconX, iconY, item.typeCode);
                    if (item.count > 1) {
                        GameUtils.drawNumber(graphics,
                                item.count, iconX + 14 - 2,
                                iconY + 14 - 8, 8, 0);
                        // Sets the clip to the 120 by 117 panel area after the count is drawn.
                        graphics.setClip(x, y, 120, 117);
                    }
                }
            }

            // The bar is given the 1-based position against the row count.
            drawLabeledBar(graphics,
                    x + 120 - 7, y + 13,
                    this.selected + 1, this.itemCount2);
        }
    }

    public Item getItemAt(int index) {
        // Returns null past the end, so the last page leaves its trailing rows blank.
        return this.items == null || index + this.tabIndex >= this.items.size()
                ? null
                : (Item) this.items.elementAt(index + this.tabIndex);
    }

    public void paintCursor(int x, int y) {
        if (this.itemCount2 >= 1) {
            x += 18;
            y += 20;
            // The cursor box follows the selected row within the page, at the 15 px row pitch that
            // paint uses.
            drawLevelBorder(x - 14, y + this.selected % 6 * 15, 13, 13);
        }
    }
}
