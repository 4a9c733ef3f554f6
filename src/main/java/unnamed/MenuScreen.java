/*
 * Slot-choice panel with two stages, chosen by type. In the slot stage the player steps through
 * three save slots and the chosen slot's stored bytes are drawn. Confirm either sets GameManager
 * state and enters a game mode or opens a submenu, and for types 1 and 4 moves skip slots without
 * loaded data. select switches to stage 11, which draws heroTextTable records and a selectView
 * frame indexed by selected. onKey passes keys to an open child first, and onSelect receives the
 * submenu's answer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BasePanel {
    /**
     * Values 10, 1 and 4 give the slot list different confirm actions, 11 is set by select for the
     * second stage, and other values take the default confirm path; type also picks the heading
     * record in drawMenu.
     */
    public byte type = 0;

    public MenuScreen(BasePanel parent, byte type) {
        super(parent, (byte) 3);
        this.type = type;
        super.animated = true;
        // Type 10 skips the search, since confirming an empty slot is allowed there.
        if (type != 10) {
            this.advanceToValid();
        }

    }

    /**
     * Steps selected forward until hasLoadedSlot is true, at most three times; from 0 with only
     * slot 2 loaded it stops at 2.
     */
    public void advanceToValid() {
        for (int n = 0; n < 3 && !GameManager.hasLoadedSlot(super.selected); n++) {
            ++super.selected;
        }

    }

    public boolean onKey(int x, int y) {
        if (super.dispatchKey(x, y)) {
            return true;
        } else {
            if (y == 8) {
                // Backing out hands type 1 or 4 to the parent as its selection and 0 otherwise,
                // then closes this panel through the parent.
                super.parent.selected = this.type != 1 && this.type != 4 ? 0 : this.type;
                super.parent.closeSubMenu(super.parent.selected);
            } else if (x == 8 || y == 53) {
                // On a slot with saved data, type 10 opens submenu 2 with four records and
                // preselects entry 1; its entry 0 reaches select through onSelect. An empty slot
                // goes to select at once.
                if (this.type == 10) {
                    if (GameManager.loadedSlots[super.selected] != null) {
                        super.openSubMenu((byte) 2, 2, GameAssets.heroText.getRecords4(43, 44, 45, 46));
                        super.child.selected = 1;
                    } else {
                        this.select();
                    }
                } else {
                    switch (this.type) {
                        case 4:
                            GameManager.saveSlot = super.selected;
                            super.openSubMenu((byte) 2, 2, GameAssets.heroText.getRecords3(47, 48, 49));
                            break;
                        default:
                            if (this.type == 1) {
                                GameManager.saveSlot = super.selected;
                            } else {
                                GameManager.currentLevel = super.selected;
                            }

                            // Type 1 stores the slot in saveSlot and enters mode 1; any other
                            // type, including 11, stores selected in currentLevel and enters mode
                            // 0.
                            GameManager.instance.enterMode(this.type == 1 ? 1 : 0);
                    }
                }

                return true;
            }

            super.handleHorizontal(x, y);
            // If selected is empty after handleHorizontal, codes 5 and 54 step forward with +1 and
            // codes 2 and 52 step back with +2 modulo 3, trying at most two more slots: backing
            // onto empty 2 goes to 1, then 0.
            if ((this.type == 1 || this.type == 4) && !GameManager.hasLoadedSlot(super.selected)) {
                if (x != 5 && y != 54) {
                    if (x == 2 || y == 52) {
                        super.selected = (byte) ((super.selected + 2) % 3);
                        if (!GameManager.hasLoadedSlot(super.selected)) {
                            super.selected = (byte) ((super.selected + 2) % 3);
                        }
                    }
                } else {
                    super.selected = (byte) ((super.selected + 1) % 3);
                    if (!GameManager.hasLoadedSlot(super.selected)) {
                        super.selected = (byte) ((super.selected + 1) % 3);
                    }
                }
            }

            return true;
        }
    }

    public void onSelect(byte x, byte y) {
        super.closeSubMenu(y);
        // Reacts only to the first choice of submenu 2. Type 4 opens a WarehouseMenu; other types go
        // to the hero choice.
        if (x == 2 && y == 0) {
            if (this.type == 4) {
                super.child = new WarehouseMenu(this);
            } else {
                this.select();
            }
        }

    }

    /**
     * selected is reset to 0 because in stage 11 it indexes heroTextTable records and selectView
     * parts instead of slots.
     */
    public void select() {
        GameManager.saveSlot = super.selected;
        this.type = 11;
        super.selected = 0;
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        super.drawBackground(graphics);
        if (this.type == 11) {
            this.drawTitle(graphics);
        } else {
            this.drawMenu(graphics);
        }

    }

    public void drawMenu(Graphics graphics) {
        int x = BaseCanvas.centerX;
        int y = BaseCanvas.centerY - 45;
        graphics.setColor(14134162);
        if (this.type == 10) {
            TextRenderer.drawText(graphics, x - 37, y, GameAssets.heroText.getRecord(17), 0);
        } else {
            TextRenderer.drawTextAligned(graphics, x, y + 5, GameAssets.heroText.getRecord(this.type), 0, 1);
        }

        int y2 = y + 35;
        super.drawTopBar(graphics, x, y2, this.type == 10 || GameManager.loadedCount >= 2);
        int x3 = x - 16;
        graphics.setColor(14134162);
        TextRenderer.drawTextAligned(graphics, x3, y2 + 1, GameAssets.heroText.getRecord(18), 0, 4);
        // The slot number is shown 1-based.
        GameUtils.drawNumber(graphics, super.selected + 1, x3 + 32, y2 + 4, 4, 0);
        this.drawSlot(graphics, x, y + 40 + 28, super.selected);
    }

    public void drawTitle(Graphics graphics) {
        int x = BaseCanvas.centerX;
        int y = BaseCanvas.centerY - 51;
        graphics.setColor(16777215);
        TextRenderer.drawTextAligned(graphics, x, y, GameAssets.heroText.getRecord(16), 0, 1);
        int y2 = y + 26;
        super.drawTopBar(graphics, x, y2, true);
        graphics.setColor(16777215);
        TextRenderer.drawTextAligned(graphics, x, y2 + 2, GameAssets.heroTextTable.getRecord(1 + super.selected), 0, 1);
        graphics.setColor(14134162);
        TextRenderer.drawTextAligned(graphics, x, y + 89, GameAssets.heroTextTable.getRecord(0), 0, 1);
        this.drawIcon(graphics, 1, x, y + 104);
    }

    public void drawIcon(Graphics graphics, int number, int x, int y) {
        // Anchor 24 is TOP | RIGHT, and the number is drawn 6 pixels right of x.
        graphics.drawImage(GameAssets.globalIcon1, x, y, 24);
        GameUtils.drawNumber(graphics, number, x + 6, y, 4, 0);
    }

    public void drawSlot(Graphics graphics, int x, int y, byte slot) {
        // A missing slot or a negative byte 1 draws the empty label instead.
        byte[] slotData = (byte[]) GameManager.loadedSlots[slot];
        byte heroType = slotData != null ? slotData[1] : (byte) -1;
        if (heroType < 0) {
            this.drawLabel(graphics, x - 18, y, 16777215);
        } else {
            byte grade = slotData[4];
            // Grade is capped at 2, so Tables.colors and records 10 to 12 are indexed with 0,
            // 1 or 2.
            if (grade > 1) {
                grade = 2;
            }

            graphics.setColor(Tables.colors[grade]);
            TextRenderer.drawTextAligned(graphics, x, y - 15, GameAssets.heroText.getRecord(10 + grade), 0, 1);
            graphics.setColor(16777215);
            TextRenderer.drawText(graphics, x - 22, y, GameAssets.heroTextTable.getRecord(heroType + 1), 0);
            this.drawIcon(graphics, (int) slotData[2], x + 20, y + 2);
            graphics.setColor(14467940);
            TextRenderer.drawText(graphics, x - 22, y + 14, GameAssets.heroText.getRecord(31), 0);
            this.drawBar(graphics, slotData[3], x + 10, y + 16);
        }
    }

    /**
     * Draws only in stage 11. It fills a 45 by 30 area at the centre and draws part selected + 1
     * of frame 0, since selectView parts count from 1.
     */
    public void paintCursor(int x, int y) {
        if (this.type != 11) {
            return;
        }
        int cx = BaseCanvas.centerX;
        int cy = BaseCanvas.centerY;
        Graphics graphics = BaseCanvas.currentGraphics;
        graphics.setColor(0);
        graphics.fillRect(cx - 30, cy, 45, 30);
        GameAssets.instance.selectView.drawFrame(graphics, (byte) 0, (byte) (super.selected + 1), cx, cy + 25);
    }
}
