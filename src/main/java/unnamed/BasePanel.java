/*
 * Base for a stack of menu panels, plus the drawing helpers they share. Each panel may own one
 * child, such as a popup or message box. dispatchKey offers keys to that child first. update
 * paints the panel when it is dirty and then passes painting down, so the child draws over its
 * parent. Closing a child or calling invalidate marks this panel and every ancestor dirty, so the
 * next update repaints the chain. The cursor is a selected index over count entries that moves
 * either one entry at a time with wrap-around or a whole row at a time in a grid. Many helpers
 * assume the 120x117 panel size that drawFrame paints.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement onKey and paint; InventoryPanel's onKey starts with dispatchKey, so an open
 * child consumes keys before the panel's own handling.
 */
public abstract class BasePanel implements Tables {

    /**
     * Three border colours that drawLevelBorder steps through as update advances colorIndex; entry
     * 0 is also the fixed outline of drawCenteredBox.
     */
    public static final int[] levelColors;
    /**
     * Name colours for equipment in drawItemCard, looked up by Equipment.firstByte, so that value
     * has to lie in 0..3.
     */
    private static final int[] attrColors;

    /**
     * Panel that opened this one; invalidate walks up through it, and InventoryPanel reports its
     * choices to it through onSelect.
     */
    public BasePanel parent;
    /**
     * Open popup or message box, or null; while set it gets keys first and is painted after this
     * panel in update.
     */
    public BasePanel child;
    /**
     * Highlighted entry, kept within 0..count-1 by the cursor methods.
     */
    public byte selected;
    /**
     * Number of selectable entries; moveCursor wraps at it and moveCursorGrid clamps to it.
     */
    public byte count;
    /**
     * Index distance of one grid move; step times columns is the distance moveCursorGrid wraps by,
     * which covers the whole grid in InventoryPanel.
     */
    public byte step;
    public byte columns;
    /**
     * Current index into levelColors, cycled 0, 1, 2 by update while animated is set.
     */
    public byte colorIndex;
    /**
     * Requests a full paint on the next update; set by the constructor, dispatchKey and the
     * invalidate methods, and cleared by update.
     */
    public boolean dirty;
    /**
     * One-time paint request that is honoured only while no child is open and is cleared after
     * that paint.
     */
    public boolean needsPaint;
    /**
     * When set, update draws the cursor through paintCursor on each call and cycles colorIndex.
     */
    public boolean animated;

    public abstract boolean onKey(int action, int key);
    public abstract void paint(int x, int y);

    /**
     * Starts dirty and needing paint with no child and the cursor on entry 0, so the first update
     * draws the panel.
     */
    public BasePanel(BasePanel parent, byte count, byte columns, byte step) {
        this.dirty = true;
        this.parent = parent;
        this.child = null;
        this.needsPaint = true;
        this.animated = false;
        this.count = count;
        this.columns = columns;
        this.step = step;
        this.selected = 0;
    }

    /**
     * One-column list: step 1 and columns 1 make moveCursorGrid move and wrap by single entries
     * too.
     */
    public BasePanel(BasePanel parent, byte count) {
        this(parent, count, (byte) 1, (byte) 1);
    }

    /**
     * Replaces any open child with a popup whose entry count is the number of rows in data.
     */
    public final void openSubMenu(byte id, byte[][] data) {
        this.child = new PopupMenu(this, id, (byte) data.length, data);
    }

    /**
     * Like the other overload, but the entry count is given apart from the data rows and cast to
     * byte.
     */
    public final void openSubMenu(byte id, int count, byte[][] data) {
        this.child = new PopupMenu(this, id, (byte) count, data);
    }

    /**
     * Default reply when a child reports a choice: it only closes the child and ignores itemId.
     */
    public void onSelect(byte itemId, byte action) {
        this.closeSubMenu(action);
    }

    /**
     * Returns true only when an open child consumed the key. Otherwise the panel is marked dirty,
     * so whatever the caller does with the key gets repainted on the next update, and false tells
     * the caller to handle the key itself.
     */
    public final boolean dispatchKey(int action, int key) {
        if (this.child != null && this.child.onKey(action, key)) {
            return true;
        }
        this.dirty = true;
        return false;
    }

    public void update(int x, int y) {
        // repainted stops a second paint in the same call when dirty and needsPaint are both set.
        boolean repainted = false;
        if (this.dirty) {
            this.dirty = false;
            this.paint(x, y);
            repainted = true;
        }
        // While a child is open, this panel's cursor is not drawn and painting passes down; the
        // child paints over whatever this panel has just drawn.
        if (this.child == null) {
            if (this.needsPaint) {
                if (!repainted) {
                    this.paint(x, y);
                }
                this.needsPaint = false;
            }
            if (this.animated) {
                this.paintCursor(x, y);
            }
        } else {
            this.child.update(x, y);
        }
        // The colour index advances on every update call, whether or not a child is open.
        if (this.animated) {
            ++this.colorIndex;
            if (this.colorIndex > 2) {
                this.colorIndex = 0;
            }
        }
    }

    /**
     * Direction 3 moves back and 4 moves forward.
     */
    public boolean handleVertical(int action, int key) {
        // Either the numeric key or the game action triggers the move; any other input returns
        // false so the caller can try another handler.
        if (key != Canvas.KEY_NUM2 && action != Canvas.UP) {
            if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                this.moveCursor((byte) 4);
                return true;
            }
            return false;
        }
        this.moveCursor((byte) 3);
        return true;
    }

    public boolean handleHorizontal(int action, int key) {
        // Left and right use the same one-entry linear wrap as vertical lists, so on a grid,
        // moving right from the end of a row continues on the next row.
        if (key != Canvas.KEY_NUM4 && action != Canvas.LEFT) {
            if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                this.moveCursor((byte) 4);
                return true;
            }
            return false;
        }
        this.moveCursor((byte) 3);
        return true;
    }

    /**
     * Linear wrap: with count 5, forward from 4 gives 0 and back from 0 gives 4.
     */
    public void moveCursor(byte direction) {
        if (direction == 4) {
            ++this.selected;
            if (this.selected >= this.count) {
                this.selected = 0;
            }
        } else {
            --this.selected;
            if (this.selected < 0) {
                this.selected = (byte) (this.count - 1);
            }
        }
    }

    public boolean handleGrid(int action, int key) {
        if (key != Canvas.KEY_NUM2 && action != Canvas.UP) {
            if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                this.moveCursorGrid((byte) 4);
                return true;
            }
            return false;
        }
        this.moveCursorGrid((byte) 3);
        return true;
    }

    /**
     * Moves a row by adding or subtracting step; past either end it wraps by step times columns to
     * the same column at the other end. In InventoryPanel (count 28, step 7, columns 4), down from
     * 24 gives 31, which wraps to 3, and up from 3 gives -4, which wraps to 24.
     */
    public void moveCursorGrid(byte direction) {
        if (direction == 4) {
            this.selected += this.step;
            if (this.selected >= this.count) {
                this.selected -= (byte) (this.step * this.columns);
                // The clamps cover grids with a short last row: with count 10, step 4 and columns
                // 3, down from 7 gives 11, wraps to -1 and is clamped to 0.
                if (this.selected < 0) {
                    this.selected = 0;
                }
            }
        } else {
            this.selected -= this.step;
            if (this.selected < 0) {
                this.selected += (byte) (this.step * this.columns);
                if (this.selected >= this.count) {
                    this.selected = (byte) (this.count - 1);
                }
            }
        }
    }

    /**
     * Drops the child and asks the GameCanvas instance for a redraw when one exists; invalidate
     * then marks this panel and every ancestor dirty, so the chain repaints without the popup.
     */
    public void closeSubMenu(int action) {
        this.child = null;
        if (GameCanvas.instance != null) {
            GameCanvas.instance.requestRedraw();
        }
        this.invalidate();
    }

    /**
     * Walks up through parent, so the root and every panel between it and this one repaint on
     * their next update.
     */
    public void invalidate() {
        this.dirty = true;
        if (this.parent != null) {
            this.parent.invalidate();
        }
    }

    /**
     * Counterpart of invalidate that walks down through child, marking this panel and every open
     * popup below it dirty.
     */
    public void invalidateChild() {
        this.dirty = true;
        if (this.child != null) {
            this.child.invalidateChild();
        }
    }

    /**
     * Paints the standard 120x117 panel at x,y and leaves the clip set to it for the caller's
     * content. The top bar is 11 px tall with a title and 13 px without one; the footer bar is the
     * bottom 9 px.
     */
    public static final void drawFrame(final Graphics graphics, final int x, final int y, final boolean footer, final boolean showTitle) {
        graphics.setClip(x, y, 120, 117);
        graphics.setColor(6970180);
        graphics.fillRect(x, y, 120, 117);
        graphics.setColor(0);
        graphics.fillRect(x, y, 120, 11 + (showTitle ? 0 : 2));
        if (footer) {
            graphics.fillRect(x, y + 117 - 9, 120, 9);
        }
        // Side ornaments need the 7 px icon strip to be loaded and room beside the panel, which
        // exists only on screens wider than 120 px.
        if (GameAssets.guiIcon7 != null && BaseCanvas.screenWidth > 120) {
            drawFrameSides(graphics, x, y);
        }
        if (showTitle) {
            // The title is menuIcons entry lastTab+5, centred on the screen rather than on x.
            byte idx = ItemMenu.lastTab;
            graphics.setColor(16777215);
            TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, y - 1, ItemMenu.menuIcons.get(idx + 5), 1, 1);
        }
    }

    private static final void drawFrameSides(final Graphics graphics, final int x, final int y) {
        // Corner pieces use frame 2 of the icon strip. Each drawIcon call leaves a 7x7 clip, so
        // the clip is widened to the whole screen before the side bands, which lie outside the
        // panel.
        drawIcon(graphics, (byte) 2, x - 9, y - 3);
        drawIcon(graphics, (byte) 2, x - 9, y + 117 - 2);
        drawIcon(graphics, (byte) 2, x + 120 + 2, y - 3);
        drawIcon(graphics, (byte) 2, x + 120 + 2, y + 117 - 2);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0);
        // Each side band is 10 px wide: black, then an 8 px base, a 3 px highlight and a 2 px
        // stripe in the panel colour.
        graphics.fillRect(x - 10, y, 10, 118);
        graphics.fillRect(x + 120, y, 10, 118);
        graphics.drawLine(x, y + 117, x + 120, y + 117);
        graphics.setColor(4009755);
        graphics.fillRect(x - 9, y, 8, 117);
        graphics.fillRect(x + 120 + 1, y, 8, 117);
        graphics.setColor(10193521);
        graphics.fillRect(x - 8, y + 1, 3, 116);
        graphics.fillRect(x + 120 + 3, y + 1, 3, 116);
        graphics.setColor(6970180);
        graphics.fillRect(x - 5, y + 1, 2, 116);
        graphics.fillRect(x + 120 + 6, y + 1, 2, 116);
        // Restores the panel clip that drawFrame set, so the caller's later drawing stays inside
        // the panel.
        graphics.setClip(x, y, 120, 117);
    }

    /**
     * Lays out a 14x14 icon slot at (x+3, y+15), a 96x87 body at x+21 and an 11 px footer from
     * y+106, then writes heroText entry 21 in the footer.
     */
    public static final void drawTitledFrame(final Graphics graphics, final int x, final int y) {
        drawFrame(graphics, x, y, false, true);
        final int headerHeight = 15;
        final int bodyHeight = 91;
        final int footerHeight = 11;
        graphics.setColor(0);
        graphics.fillRect(x + 3, y + headerHeight, 14, 14);
        graphics.fillRect(x + 3 + 18, y + headerHeight, 120 - 24, 104 - 17);
        graphics.fillRect(x, y + headerHeight + bodyHeight, 120, footerHeight);
        graphics.setColor(16777215);
        TextRenderer.drawText(graphics, x + 54, y + headerHeight + bodyHeight - 1, GameAssets.heroText.get(21), 1);
    }

    /**
     * Empty hook; update calls it on every pass while animated is set and no child is open.
     */
    public void paintCursor(int x, int y) {}

    /**
     * Uses the colour at colorIndex, so repeated updates make the border flash through the three
     * levelColors.
     */
    public void drawLevelBorder(int x, int y, int width, int height) {
        Graphics g = BaseCanvas.currentGraphics;
        g.setColor(BasePanel.levelColors[colorIndex]);
        g.drawRect(x, y, width, height);
    }

    /**
     * Writes heroText entry 19; drawItemCard uses it in grey as the text for an empty slot.
     */
    public final void drawLabel(Graphics g, int x, int y, int color) {
        g.setColor(color);
        TextRenderer.drawText(g, x, y, GameAssets.heroText.get(19), 1);
    }

    /**
     * Draws item inside a 120x117 clip at panelX,panelY. Compact mode (extended false) shows the
     * name line and, for stat records, one value line. Extended mode shows a multi-line card for
     * equipment, or the description for other items that carry a dataset. The type checks are
     * nested, so isMonster implies hasStats and hasStats implies hasPacket.
     */
    public final void drawItemCard(Graphics g, int panelX, int panelY, Item item, boolean extended, boolean showPrice, boolean isSelling) {
        g.setClip(panelX, panelY, 120, 117);
        int y = panelY;
        boolean hasPacket = false;
        boolean hasStats = false;
        boolean isMonster = false;
        Equipment equipment = null;
        StatsRecord stats = null;
        // Extended cards use 12 px rows and compact ones 11 px.
        final int lineHeight = extended ? 12 : 11;
        int attrColumns = 0;
        // Charm and bonus values sit in 45 px columns; attrColumns counts only the entries
        // actually drawn, so a missing value leaves no gap.
        final int columnWidth = 45;
        if (item == null) {
            this.drawLabel(g, panelX, panelY, 8355711);
            return;
        }
        if (showPrice) {
            g.setColor(15128512);
            TextRenderer.drawText(g, panelX, panelY + lineHeight + 2, GameAssets.itemTypeText.get(58), 1);
            // Selling pays a quarter of result, rounded down by the shift: 100 becomes 25 and 7
            // becomes 1.
            int price = item.result;
            if (isSelling) {
                price >>= 2;
            }
            TextRenderer.drawText(g, panelX + 25, panelY + lineHeight, Hero2TextPatch.bytes("" + price), 1);
        }
        // The name colour follows firstByte for equipment and is white for everything else.
        if (item instanceof Equipment) {
            hasPacket = true;
            equipment = (Equipment) item;
            if (item instanceof StatsRecord) {
                hasStats = true;
                stats = (StatsRecord) item;
                if (item instanceof Weapon) {
                    isMonster = true;
                }
            }
            g.setColor(BasePanel.attrColors[equipment.firstByte]);
        } else {
            g.setColor(16777215);
        }
        int defense = 0;
        short attack = 0;
        // Weapons fill attack and defense from their powers, and other stat records put
        // getTotalSize in defense; any other item leaves both at 0.
        if (isMonster) {
            defense = ((Weapon) stats).getDefensePower();
            attack = ((Weapon) stats).getAttackPower();
        } else if (hasStats) {
            defense = stats.getTotalSize();
        }
        TextRenderer.drawText(g, panelX, panelY, item.data, 1);
        // Compact mode: the value is right-aligned at the right edge after one of two prefixes
        // picked by isMonster, and the next row holds durability, speed and level3.
        if (!extended) {
            if (hasStats) {
                g.setColor(16777215);
                TextRenderer.drawTextAligned(g, panelX + 117, panelY, Hero2TextPatch.bytes((isMonster ? "\uacf5" : "\ubc29") + defense), 1, 8);
                y += lineHeight;
                int textOffsetX = 0;
                g.setColor(8355711);
                // When durability is drawn, speed and level move 69 px right to make room for it.
                if (this.drawDurability(g, panelX, y, stats)) {
                    ++textOffsetX;
                }
                if (isMonster) {
                    this.drawStat(g, panelX + textOffsetX * 69, y, stats.speed, false);
                    this.drawLevelStat(g, panelX + textOffsetX * 69 + 29, y, ((Weapon) stats).level3, false);
                }
            }
        } else if (hasPacket) {
            // Extended equipment rows are: type name, a red channel label, typeCode with the level
            // text, the value row, durability, and finally the bonus row.
            TextRenderer.drawText(g, panelX + 60 + 13, panelY, GameAssets.itemTypeText.get(35 + equipment.firstByte), 1);
            y += lineHeight;
            int channel = equipment.secondByte;
            // Only channels 1 to 5 have a label (itemTypeText 59 to 63); any other value leaves
            // this row without one.
            if (channel >= 1 && channel <= 5) {
                g.setColor(16711680);
                TextRenderer.drawTextAligned(g, panelX + 80 + 13, y, GameAssets.itemTypeText.get(channel + 58), 1, 8);
            }
            y += lineHeight;
            g.setColor(16777215);
            TextRenderer.drawText(g, panelX, y - 2, GameAssets.itemTypeText.get(39), 0);
            TextRenderer.drawText(g, panelX + 25, y - 2, Hero2TextPatch.bytes("" + equipment.typeCode), 0);
            if (hasStats) {
                if (item instanceof StatsRecord) {
                    // Levels above 17 share entry 21 (4 + 17); lower levels map to entry 4 +
                    // level2.
                    byte levelIdx = stats.level2;
                    if (levelIdx > 17) {
                        levelIdx = 17;
                    }
                    TextRenderer.drawTextAligned(g, panelX + 80 + 13, y, GameAssets.heroTextTable.get(4 + levelIdx), 1, 8);
                }
                y += lineHeight;
                g.setColor(8355711);
                TextRenderer.drawText(g, panelX, y, GameAssets.itemTypeText.get(isMonster ? 42 : 43), 1);
                // Weapons print a range, such as 5-9 for attack 5 and defense 9; other records
                // print only the single value.
                TextRenderer.drawText(g, panelX + 30, y - 2, Hero2TextPatch.bytes("" + (isMonster ? "" + attack + "-" : "") + defense), 1);
                if (!isMonster) {
                    TextRenderer.drawText(g, panelX + columnWidth + 20, y, GameAssets.itemTypeText.get(56 + stats.luck), 1);
                }
                y += lineHeight;
                this.drawDurability(g, panelX, y, stats);
            } else if (item instanceof Charm) {
                Charm charm = (Charm) equipment;
                y += lineHeight;
                g.setColor(16777215);
                if (charm.shortStat > 0) {
                    this.drawStatLine(g, "\uacf5\uaca9", charm.shortStat, panelX + columnWidth * attrColumns, y, false);
                    ++attrColumns;
                }
                if (charm.weightedShortStat > 0) {
                    this.drawStatLine(g, "\ubc29\uc5b4", charm.weightedShortStat, panelX + columnWidth * attrColumns, y, false);
                }
                y += lineHeight;
                attrColumns = 0;
                if (charm.intStat > 0) {
                    g.setColor(16711680);
                    this.drawStatLine(g, "HP", charm.intStat, panelX + columnWidth * attrColumns, y, true);
                    ++attrColumns;
                }
                if (charm.secondIntStat > 0) {
                    g.setColor(7258047);
                    this.drawStatLine(g, "SP", charm.secondIntStat, panelX + columnWidth * attrColumns, y, true);
                }
            }
            y += lineHeight;
            attrColumns = 0;
            g.setColor(8701316);
            // Five bonus slots; positive entries fill columns from the left and are labelled with
            // itemTypeText 45 to 49.
            for (int i = 0; i < 5; ++i) {
                if (equipment.stats[i] > 0) {
                    TextRenderer.drawText(g, panelX + columnWidth * attrColumns, y, GameAssets.itemTypeText.get(45 + i), 1);
                    TextRenderer.drawText(g, panelX + 18 + columnWidth * attrColumns, y - 2, Hero2TextPatch.bytes("+" + equipment.stats[i]), 1);
                    ++attrColumns;
                }
            }
            y += lineHeight;
            if (isMonster) {
                this.drawStat(g, panelX, y, stats.speed, true);
                this.drawLevelStat(g, panelX + columnWidth, y, ((Weapon) stats).level3, true);
            }
        } else if (item.dataset != null) {
            g.setClip(panelX, panelY, 120, 117);
            g.setColor(8355711);
            TextRenderer.drawTextRange(g, panelX, panelY + 26, 86, 1, item.dataset, 0, 0, item.dataset.length);
        }
    }

    /**
     * The defense field holds the maximum: a maximum below 1 draws nothing and returns false.
     * Otherwise this writes current/maximum, such as 3/10, and returns true so the compact card
     * can shift the stats that follow.
     */
    public boolean drawDurability(Graphics g, int x, int y, StatsRecord item) {
        if (item.defense < 1) {
            return false;
        }
        TextRenderer.drawText(g, x, y, GameAssets.itemTypeText.get(44), 1);
        TextRenderer.drawText(g, x + 30, y - 2, Hero2TextPatch.bytes("" + item.durability + "/" + item.defense), 1);
        return true;
    }

    public void drawStatLine(final Graphics g, final String label, final int value, final int x, final int y, final boolean raiseLabel) {
        // raiseLabel lifts the label by the same 2 px that the value always gets.
        TextRenderer.drawString(g, label, x, y - (raiseLabel ? 2 : 0), 4);
        TextRenderer.drawString(g, "+" + value, x + 18, y - 2, 4);
    }

    /**
     * A negative value draws nothing. Red is used only for a non-zero value when highlight is
     * set.
     */
    public void drawStat(Graphics g, int x, int y, int value, boolean highlight) {
        if (value < 0) {
            return;
        }
        g.setColor(highlight && value != 0 ? 16711680 : 8355711);
        // The value picks itemTypeText entry 50+value, so 0 shows entry 50.
        TextRenderer.drawText(g, x, y, GameAssets.itemTypeText.get(50 + value), 1);
    }

    /**
     * level is 1-based: levels below 1 draw nothing, and level 1 shows itemAttrText entry 0.
     */
    public void drawLevelStat(Graphics g, int x, int y, int level, boolean highlight) {
        if (level < 1) {
            return;
        }
        g.setColor(highlight ? 16711680 : 8355711);
        TextRenderer.drawText(g, x, y, GameAssets.itemAttrText.get(level - 1), 1);
    }

    /**
     * Black rows 14 px tall spaced 19 px apart, leaving 5 px between them.
     */
    public void drawRows(Graphics g, int x, int y, int count, int width) {
        g.setColor(0);
        for (int i = 0; i < count; ++i) {
            g.fillRect(x, y + i * 19, width, 14);
        }
    }

    public static int drawCenteredBox(Graphics g, int height, int borderColor) {
        // Subtraction binds tighter than the shift, so this halves the free space: a screen height
        // of 208 and a box height of 60 give boxY 74.
        int boxY = BaseCanvas.screenHeight - height >> 1;
        int boxX = BaseCanvas.screenWidth - 117 >> 1;
        int width = 117;

        g.setColor(0);
        g.fillRect(boxX, boxY, width, height);

        // Colour 6970180 gets a filled body that leaves a 2 px black band at the top and 1 px at
        // the bottom; any other value gets only a white outline.
        if (borderColor == 6970180) {
            g.setColor(6970180);
            g.fillRect(boxX, boxY + 2, width, height - 3);
        } else {
            g.setColor(16777215);
            g.drawRect(boxX, boxY, width, height);
        }

        // The levelColors[0] outline is painted after either branch; the returned boxY lets
        // callers place content inside the box.
        g.setColor(BasePanel.levelColors[0]);
        g.drawRect(boxX, boxY, width, height);
        return boxY;
    }

    /**
     * Character slots are offset by 10 so they can share GameManager.activeSlots with bag slots.
     * The first matching position i among the four draws the number i*2+1+i/2*2, which is 1, 3, 7
     * and 9 for i from 0 to 3; no match draws nothing.
     */
    public void drawMarker(Graphics g, int x, int y, int slotIndex, boolean isCharacter) {
        int idx = slotIndex + (isCharacter ? 10 : 0);
        for (int i = 0; i < 4; ++i) {
            if (idx == GameManager.activeSlots[i]) {
                GameUtils.drawNumber(g, i * 2 + 1 + i / 2 * 2, x, y, 4, 0);
                return;
            }
        }
    }

    public void drawTextBox(Graphics g, byte[] text, int x, int y, int color) {
        // draws the text centered in a small black box
        g.setColor(0);
        // The text centre is x+22, one pixel past half of the 42 px width.
        g.fillRect(x, y, 42, 16);
        g.setColor(color);
        TextRenderer.drawTextAligned(g, x + 21 + 1, y + 3, text, 1, 1);
    }

    /**
     * The decorative strips are tiled across the width only on screens taller than 200 px.
     */
    public void drawBackground(final Graphics g) {
        // Clears the whole screen to black first; the strips then sit at the top and bottom edges,
        // with suiImages 3 and 4 just inside them at the strip height.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        
        if (BaseCanvas.screenHeight > 200) {
            int imgHeight = GameAssets.panelImage.getHeight();
            for (int x = 0; x < BaseCanvas.screenWidth; x += GameAssets.panelImage.getWidth()) {
                g.drawImage(GameAssets.panelImage, x, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameAssets.panelImage, x, BaseCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(GameAssets.suiImages[3], x, imgHeight, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameAssets.suiImages[4], x, BaseCanvas.screenHeight - imgHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    public void drawTopBar(final Graphics g, final int x, final int y, final boolean showBrackets) {
        // The brackets span the image width plus 6 px on each side.
        g.drawImage(GameAssets.suiImages[5], x, y, Graphics.TOP | Graphics.HCENTER);
        if (showBrackets) {
            int halfWidth = (GameAssets.suiImages[5].getWidth() >> 1) + 6;
            this.drawBrackets(g, x - halfWidth - 1, y + 8, halfWidth << 1, 14467940, false);
        }
    }

    /**
     * Returns the bag indices of stat records whose marker is negative (the same test
     * InventoryPanel uses for an unequipped item), or null when none match. With checkDurability
     * set, only damaged records count: the maximum must be above 0 and the durability below it, so
     * 3/10 qualifies and neither 10/10 nor 0/0 does.
     */
    public final byte[] collectAvailableSlots(boolean checkDurability) {
        byte[] slots = null;
        ItemStorage bag = GameManager.mainBag;
        // Sized for the case where every slot matches, then trimmed so the result length equals
        // the number of matches.
        byte[] tempBuf = new byte[bag.slots.size()];
        int count = 0;
        for (byte i = 0; i < bag.slots.size(); ++i) {
            final Item item = (Item) bag.slots.elementAt(i);
            if (item != null && item instanceof StatsRecord) {
                final StatsRecord record = (StatsRecord) item;
                if (record.marker < 0 && (!checkDurability || (checkDurability && record.defense > 0 && record.durability < record.defense))) {
                    tempBuf[count++] = i;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        slots = new byte[count];
        System.arraycopy(tempBuf, 0, slots, 0, count);
        return slots;
    }

    /**
     * Draws four icon frames from skill.slots in two pairs, at x, x+15, x+24 and x+39, with a
     * black 6 px line at y+3 joining each pair.
     */
    public void drawIconRow(final Graphics g, final int x, final int y, final Companion skill) {
        drawIcon(g, skill.slots[0], x, y);
        drawIcon(g, skill.slots[1], x + 15, y);
        drawIcon(g, skill.slots[2], x + 15 + 9, y);
        drawIcon(g, skill.slots[3], x + 30 + 9, y);
        // drawIcon leaves a 7x7 clip, so the clip is opened to the full screen before the lines
        // are drawn.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0);
        g.drawLine(x + 8, y + 3, x + 13, y + 3);
        g.drawLine(x + 32, y + 3, x + 37, y + 3);
    }

    /**
     * The strip holds 7 px frames side by side; shifting the image left by idx*7 puts frame idx
     * under the 7x7 clip, so idx 2 draws the image at x-14. The clip is left on the cell, and
     * callers reset it.
     */
    public static void drawIcon(final Graphics g, final byte idx, final int x, final int y) {
        g.setClip(x, y, 7, 7);
        g.drawImage(GameAssets.guiIcon7, x - idx * 7, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * textY is used as the text baseline offset, while the box itself always starts at y 0. With
     * align 1, the label is centred in the area right of labelX. For example, width 100 and labelX
     * 20 centre it at x+60.
     */
    public static final void drawNamedPanel(final Graphics g, final int x, final int textY, final int width, final int height, final byte[] label, final int labelX, final int align, final int bgColor, final int textColor) {
        g.setColor(bgColor);
        g.fillRect(x, 0, width, height);
        // The outline sits 1 px inside the filled area; a null label ends drawing after the box.
        g.setColor(14467940);
        g.drawRect(x + 1, 1, width - 3, height - 3);

        if (label == null) {
            return;
        }

        g.setColor(textColor);
        if (align == 1) {
            int textWidth = TextRenderer.textWidth(label);
            int centerX = x + labelX + (width - labelX) / 2;
            TextRenderer.drawText(g, centerX - textWidth / 2, textY + 3, label, 1);
        } else {
            TextRenderer.drawText(g, x + labelX, textY + 3, label, 1);
        }
    }

    /**
     * The 7x7 clip exposes the first frame of globalIcon9 at x+10; the clip is then reset to the
     * full screen.
     */
    public void drawBar(Graphics g, int amount, int x, int y) {
        GameUtils.drawNumber(g, amount, x + 8, y, 8, 0);
        g.setClip(x + 10, y, 7, 7);
        g.drawImage(GameAssets.globalIcon9, x + 10, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Draws a footered frame, a title from menuIcons, and count rows centred on the screen whose
     * text comes from menuIcons starting at itemsIconIdx. The other rows are drawn first in grey,
     * and the selected row last in white.
     */
    public void drawOptionList(Graphics g, int titleIconIdx, int itemsIconIdx, int panelX, int panelY, boolean compactFrame) {
        BasePanel.drawFrame(g, panelX, panelY, true, false);
        g.setColor(16777215);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, panelY + (compactFrame ? 0 : 2), ItemMenu.menuIcons.get(titleIconIdx), 0, 1);
        int itemHeight = 15;
        // Rows are 15 px apart and centred vertically: with 4 entries the block starts 30 px above
        // centerY.
        int panelTop = BaseCanvas.centerY - (itemHeight * this.count >> 1);
        g.setColor(0);
        for (int i = 0; i < this.count; ++i) {
            // Each row is a black bar 64 px wide and 14 px tall, leaving a 1 px gap.
            g.fillRect(BaseCanvas.centerX - 32, panelTop + itemHeight * i, 64, itemHeight - 1);
        }
        g.setColor(8355711);
        for (int i = 0; i < this.count; ++i) {
            if (i != this.selected) {
                TextRenderer.drawTextAligned(g, BaseCanvas.centerX, panelTop + 2 + itemHeight * i, ItemMenu.menuIcons.get(itemsIconIdx + i), 0, 1);
            }
        }
        g.setColor(16777215);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, panelTop + 2 + itemHeight * this.selected, ItemMenu.menuIcons.get(itemsIconIdx + this.selected), 0, 1);
    }

    /**
     * globalIconPair entry 1 marks enabled and entry 0 disabled; the box behind the number is
     * blacked out before drawing.
     */
    public final void drawToggle(Graphics g, int x, int y, int value, boolean enabled) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(x + 9, y, 24, 9);
        g.drawImage(GameAssets.globalIconPair[enabled ? 1 : 0], x, y, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawNumber(g, value, x + 22, y + 1, 1, 0);
    }

    /**
     * digitWidth of total puts the icon to its left. The image is drawn 7 px left of the clip, so
     * the second 7 px frame of globalIcon9 shows rather than the first one that drawBar uses;
     * current goes to the left of the icon.
     */
    public final void drawLabeledBar(Graphics g, int x, int y, int current, int total) {
        GameUtils.drawNumber(g, total, x, y, 8, 0);
        int width = digitWidth(total);
        g.setClip(x - width - 7, y, 7, 7);
        g.drawImage(GameAssets.globalIcon9, x - width - 7 - 7, y, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawNumber(g, current, x - width - 9, y, 8, 0);
    }

    /**
     * The result of a forge service: the done text (hero text 21) at the bottom, the title at the
     * top and the full card of the item.
     */
    public final void drawResultCard(Graphics g, int x, int y, byte[] title, Item item) {
        g.fillRect(x + 3, y + 17, 14, 14);
        g.fillRect(x + 20, y + 17, 97, 88);
        g.fillRect(x, y + 117 - 9, 120, 9);
        g.setColor(0xffffff);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 117 - 11, GameAssets.heroText.getText(21), 1, 1);
        g.setColor(0x7f7f7f);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y + 2, title, 1, 1);
        GameCanvas.drawArrow(x + 4, y + 18, item.typeCode);
        drawItemCard(g, x + 23, y + 20, item, true, false, false);
    }

    /**
     * The icon's right edge sits digitWidth(amount) left of x, leaving room for the number drawn
     * at x.
     */
    public final void drawCornerIcon(Graphics g, int x, int y, int amount) {
        int width = digitWidth(amount);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.drawImage(GameAssets.globalIcon8, x - width, y, Graphics.TOP | Graphics.RIGHT);
        GameUtils.drawNumber(g, amount, x, y, 8, 0);
    }

    public final void drawBrackets(final Graphics g, final int x, final int y, final int width, final int color, final boolean large) {
        final int depth = large ? 5 : 3;
        g.setColor(color);
        for (int i = 0; i < depth; ++i) {
            g.drawLine(x + i, y - i, x + i, y + i);
            g.drawLine(x + width - i, y - i, x + width - i, y + i);
        }
    }

    /**
     * Up-pointing triangle with its tip at x,y and rows 1, 3 and 5 px wide.
     */
    public final void drawTriangle(Graphics g, int x, int y) {
        for (int i = 0; i < 3; ++i) {
            g.drawLine(x - i, y + i, x + i, y + i);
        }
    }

    /**
     * Draws an up-pointing triangle at y and a down-pointing one at y+height.
     */
    public final void drawArrows(Graphics g, int x, int y, int height) {
        for (int i = 0; i < 3; ++i) {
            g.drawLine(x - i, y + i, x + i, y + i);
            g.drawLine(x - 2 + i, y + height + i, x + 2 - i, y + height + i);
        }
    }

    /**
     * Allows 4 px per decimal digit plus 1: 7 gives 5, 42 gives 9 and 1000 gives 17. The do-while
     * counts 0 as one digit, and a minus sign adds nothing.
     */
    private int digitWidth(int value) {
        int width = 1;
        do {
            value /= 10;
            width += 4;
        } while (value != 0);
        return width;
    }

    static {
        // levelColors must have three entries to match the colorIndex cycle. attrColors is indexed
        // by Equipment.subType.
        levelColors = new int[]{15128512, 12036759, 12574719};
        attrColors = new int[]{16777215, 16776960, 65280, 16711935};
    }
}
