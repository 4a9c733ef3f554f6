/*
 * Skill panel with two grid layouts. Left and right switch layouts while the focus is on the
 * bottom bar, and up or confirm moves the focus into the grid. Confirm on a cell opens menu 3,
 * whose entries depend on the skill's level, its maximum and ItemMenu stock. onSelect then
 * upgrades the skill at the cost of one vitality, opens a SkillInfoPanel, or assigns the skill to
 * an active slot. updateLayout rewrites static sizes shared by every instance, and currentIndex
 * maps the grid cell to a skill index using Hero2's per-level counts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends BasePanel {
   
   /**
    * Static and rewritten by updateLayout; the superclass constructor receives the current values
    * before the layout is recomputed.
    */
   public static byte maxUnits = 9;
   
   public static byte unitsPerRow = 5;
   
   public static byte splitDefault = 2;
   
   /**
    * True while the cursor is on the bottom bar; grid keys are ignored then.
    */
   public boolean inMenu;
   
   public boolean leftSide;
   
   /**
    * Cells in the first column: Hero2.slotCounts for the level in the left layout, 4 in the right
    * one.
    */
   public byte split = 0;
   
   public Hero2 player;
   
    public SkillScreen(BasePanel parentPanel) {
        super(parentPanel, maxUnits, unitsPerRow, splitDefault);
        this.leftSide = true;
        this.inMenu = true;
        this.player = GameManager.hero;
        // The filled count is refreshed first, since select compares index with filledSlots.
        this.player.recountFilled();
        this.updateLayout();
        this.animated = true;
    }
    
    public boolean onKey(int action, int keyCode) {
        if(this.dispatchKey(action, keyCode))
            return true;
        if(keyCode == 8)
            this.parent.closeSubMenu(1);
        else if(this.inMenu) {
            // Switching layouts recomputes the sizes, so the grid shape changes immediately.
            if(action == 2 || action == 5 || keyCode == 52 || keyCode == 54) {
                this.leftSide = !this.leftSide;
                this.updateLayout();
            } else if(action == 1 || action == 8 || keyCode == 53) {
                this.selected = 0;
                this.inMenu = false;
            } 
        } else if(action == 8 || keyCode == 53) {
            byte index = this.currentIndex();
            // The grid cell is mapped to a skill index before its level and maximum are read.
            return this.select(index, this.player.getSkillLevel(index),
                    this.player.maxSkillLevel(index));
        } else {
            if(this.moveHorizontal(action, keyCode))
                return true;
            // moveHorizontal returns false in every case, so the vertical handler always runs
            // after it.
            return this.handleNumberKey(action, keyCode);
        } 
        return true;
    }
    
    public boolean select(byte index, byte level, byte maxLevel) {
        // A negative level opens nothing, but the key still counts as handled.
        if(index >= 0 && level >= 0)
            if(this.leftSide)
                if(index < this.split) {
                    if(ItemMenu.stockAvailable && level < maxLevel
                            && index <= this.player.filledSlots)
                        this.openSubMenu((byte)3, new byte[][]{ItemMenu.menuIcons.getRecord(32)});
                } else if(ItemMenu.stockAvailable && level < maxLevel)
                    this.openSubMenu((byte)3, ItemMenu.menuIcons.getRecords2(32, 33));
                else
                    this.child = new SkillInfoPanel(this, index, false);
            else if(level < 1) {
                // In the right layout at level 0: with stock, an upgrade and info menu opens;
                // without it, the info panel opens directly.
                if(ItemMenu.stockAvailable)
                    this.openSubMenu((byte)3, ItemMenu.menuIcons.getRecords2(32, 33));
                else
                    this.child = new SkillInfoPanel(this, index, false);
            } else if(ItemMenu.stockAvailable && level < maxLevel)
                this.openSubMenu((byte)3, ItemMenu.menuIcons.getRecords6(32, 33, 34, 35, 36, 37));
            else
                this.openSubMenu((byte)3, ItemMenu.menuIcons.getRecords5(33, 34, 35, 36, 37));
        return true;
    }
    
    /**
     * Spends one vitality and refreshes the stock after the decrement, then upgrades the skill.
     */
    public void confirm(byte index) {
        this.player.vitality--;
        ItemMenu.instance.updateStock();
        this.player.upgradeSkill(index);
    }
    
    public void onSelect(byte menuId, byte choice) {
        // The submenu closes before the choice is acted on.
        this.closeSubMenu(choice);
        byte index = this.currentIndex();
        boolean canUpgrade = this.player.getSkillLevel(
                index) < this.player.maxSkillLevel(index);
        // In the left layout, choice 0 is always the upgrade entry and any other choice shows
        // info.
        if(this.leftSide && menuId == 3) {
            if(choice == 0)
                this.confirm(index);
            else
                this.child = new SkillInfoPanel(this, index, false);
        } else if(menuId == 3 && choice == 0) {
            if(ItemMenu.stockAvailable && canUpgrade)
                this.confirm(index);
            else
                this.child = new SkillInfoPanel(this, index, false);
        } else if(menuId == 3 && choice == 1 && ItemMenu.stockAvailable
                && canUpgrade)
            this.child = new SkillInfoPanel(this, index, false);
        else if(choice > 0)
            GameManager.instance.setActiveSlot(
                    choice - (ItemMenu.stockAvailable && canUpgrade ? 2 : 1),
                    this.selected + 1, false);
    }
    
    /**
     * Jumps between columns by split and stays put if the target does not exist; for example, with
     * split 4 and count 6, cell 1 goes to 5, while cell 3 would reach 7 and returns to 3.
     */
    public boolean moveHorizontal(int action, int keyCode) {
        if(keyCode == 52 || action == 2 || keyCode == 54 || action == 5)
            if(this.selected >= this.split) {
                this.selected = (byte)(this.selected - this.split);
                if(this.selected >= this.split)
                    this.selected = (byte)(this.selected + this.split);
            } else {
                this.selected = (byte)(this.selected + this.split);
                if(this.selected >= this.count)
                    this.selected = (byte)(this.selected - this.split);
            } 
        return false;
    }
    
    public boolean handleNumberKey(int action, int keyCode) {
        if(keyCode == 50 || action == 1) {
            this.moveVertical((byte)1);
            return true;
        } 
        if(keyCode == 56 || action == 6) {
            this.moveVertical((byte)2);
            return true;
        } 
        return false;
    }
    
    /**
     * Down past a column's end or past count returns the focus to the bottom bar; up from 0 wraps
     * to columnSize - 1. Up from the first cell of the second column jumps to the last cell; for
     * example, with split 4 and count 6, cell 4 goes to 5.
     */
    public void moveVertical(byte direction) {
        byte columnSize = this.split;
        if(!this.leftSide)
            columnSize = 4;
        if(direction == 2) {
            this.selected++;
            if(this.selected >= this.count || this.selected == columnSize)
                this.inMenu = true;
        } else {
            this.selected--;
            if(this.selected < 0)
                this.selected = (byte)(columnSize - 1);
            else if(this.selected == columnSize - 1)
                this.selected = (byte)(this.count - 1);
        } 
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        drawFrame(graphics, x, y, true, true);
        int left = x + 5;
        int top = y + 12;
        // The four-per-row layout moves the grid down 10 px; paintCursor applies the same shift.
        if(unitsPerRow == 4)
            top += 10;
        int offset = 0;
        if(this.leftSide) {
            this.drawRows(graphics, left, top, this.split, 53);
            this.drawRows(graphics, left + 53 + 4, top, maxUnits - this.split,
                    53);
            graphics.setColor(16777215);
            TextRenderer.drawText(graphics, left + 10, top + 2,
                    ItemMenu.menuIcons.getRecord(25), 0);
            graphics.drawImage(GameAssets.guiIcons[1], left + 48, top + 14, 20);
            // Numbered rows start at 1; row 0 holds the header text and an icon instead, and each
            // row gets level + 1 star slots.
            for(byte level = 1; level < this.split; level++)
                this.paintRow(graphics, left, top + level * 19, level + 1,
                        GameManager.hero.getSkillLevel(level),
                        (byte)(level + 1), true);
            int rightRows = maxUnits - this.split;
            // Right-column skill indexes start at 10 on level 1 and at 11 otherwise.
            int firstSkill = GameManager.currentLevel == 1 ? 10 : 11;
            for(int row = 0; row < rightRows; row++)
                this.paintRow(graphics, left + 57, top + row * 19,
                        row + (GameManager.currentLevel == 2 ? 6 : 7),
                        GameManager.hero.getSkillLevel(
                                (byte)(firstSkill + row)),
                        GameManager.hero.maxSkillLevel(
                                firstSkill + row),
                        false);
        } else {
            // Four rows on the left and 3 or 2 on the right, matching the 7 or 6 cells set in
            // updateLayout.
            int rightRows = GameManager.currentLevel == 0 ? 3 : 2;
            this.drawRows(graphics, left, top, 4, 14);
            this.drawRows(graphics, left + 53 + 4, top, rightRows, 14);
            this.drawRows(graphics, left + 14 + 1, top, 4, 39);
            this.drawRows(graphics, left + 53 + 4 + 14 + 1, top, rightRows,
                    39);
            // Skill indexes start at slotCounts for the level, the same offset currentIndex adds
            // in this layout.
            int firstSkill = Hero2.slotCounts[GameManager.currentLevel];
            for(int row = 0; row < 4; row++)
                this.paintRow(graphics, left, top + row * 19, row,
                        GameManager.hero.getSkillLevel(
                                (byte)(firstSkill + row)),
                        GameManager.hero.maxSkillLevel(firstSkill + row),
                        false);
            firstSkill += 4;
            for(int row = 0; row < rightRows; row++)
                this.paintRow(graphics, left + 57, top + row * 19,
                        4 + row,
                        GameManager.hero.getSkillLevel(
                                (byte)(firstSkill + row)),
                        GameManager.hero.maxSkillLevel(
                                firstSkill + row),
                        false);
        } 
        // The clip is reset to the whole screen before the bar and its label are drawn.
        graphics.setClip(0, 0,
                BaseCanvas.screenWidth,
                BaseCanvas.screenHeight);
        drawBrackets(graphics, x + 8, y + 112, 62,
                this.inMenu ? 16777215 : 8355711, false);
        TextRenderer.drawTextAligned(graphics, x + 40, y + 106,
                ItemMenu.menuIcons.getRecord(23
                                + (this.leftSide ? 0 : 1)),
                0, 1);
        // Vitality is shown only when ItemMenu reports stock.
        if(ItemMenu.instance.hasStock())
            drawToggle(graphics, x + 82, y + 108,
                    this.player.vitality, true);
    }
    
    private void paintRow(Graphics graphics, int x, int y,
            int index, byte level, byte maxLevel, boolean numbered) {
        // A negative level draws only the locked icon, shifted 9 px in the right layout.
        if(level < 0) {
            graphics.drawImage(GameAssets.instance.guiIcon6, x + 26
                            + (this.leftSide ? 0 : 9),
                    y + 2,
                    17);
        } else {
            graphics.setColor((level > 0 ? 16777215
                            : 8355711));
            if(numbered) {
                TextRenderer.drawText(graphics, x + 8, y + 2,
                        ItemMenu.menuIcons.getRecord(26), 0);
                TextRenderer.drawText(graphics, x + 30, y,
                        Hero2TextPatch.bytes("" + index), 0);
                TextRenderer.drawText(graphics, x + 38, y + 2,
                        ItemMenu.menuIcons.getRecord(27), 0);
            } else
                TextRenderer.drawTextAligned(graphics, x + 28
                                + (this.leftSide ? 0 : 8),
                        y + 2,
                        ItemMenu.instance.skinImage.getRecord(
                                index * 2), 0, 1);
            int star;
            // Stars are drawn right to left, 6 px apart, filled up to level and empty up to
            // maxLevel; for example, level 2 of 4 gives filled stars at x + 47 and x + 41 and
            // empty ones at x + 35 and x + 29.
            for(star = 0; star < level; star++)
                graphics.drawImage(GameAssets.guiIcons[1],
                        x + 47 - 6 * star, y + 14, 20);
            for(star = level; star < maxLevel; star++)
                graphics.drawImage(GameAssets.guiIcons[0],
                        x + 47 - 6 * star, y + 14, 20);
            // The right layout also draws an icon and a marker numbered index + 1.
            if(!this.leftSide) {
                GameCanvas.instance.drawHeartIcon((byte)index, x + 1,
                        y + 1);
                drawMarker(graphics, x + 5, y + 9, index + 1, false);
            } 
        } 
    }

    public void paintCursor(int x, int y) {
        if(this.inMenu)
            drawBrackets(BaseCanvas.currentGraphics, x + 8, y
                    + 112, 62,
                    this.colorIndex == 0 ?
                            8355711 : 16777215,
                    false);
        else {
            // Splits selected into column and row; for example, left layout with split 3 and
            // selected 5 gives column 1, row 2.
            int row = this.selected;
            byte column = 0;
            if(this.leftSide) {
                if(this.selected >= this.split) {
                    column = 1;
                    row -= this.split;
                } 
            } else if(this.selected >= 4) {
                column = 1;
                row = this.selected - 4;
            } 
            int cursorX = x + 5 + column * 57
                    + (this.leftSide ? 0 : 15);
            int cursorY = y + 12 + row * 19;
            if(unitsPerRow == 4)
                cursorY += 10;
            // The box is 14 px narrower in the right layout and starts 15 px further right,
            // matching its indented rows.
            drawLevelBorder(cursorX, cursorY, 52 + (this.leftSide ? 0 : -14),
                    13);
        } 
    }
    
    /**
     * Left layout: 8 cells with 5 per row, changed to 4 per row on level 0 and 9 cells on level 2.
     * Right layout: 7 or 6 cells with 4 per row. Both then copy the values into count and columns.
     */
    private void updateLayout() {
        if(this.leftSide) {
            maxUnits = 8;
            unitsPerRow = 5;
            if(GameManager.currentLevel == 0)
                unitsPerRow = 4;
            else if(GameManager.currentLevel == 2)
                maxUnits = 9;
            this.split = (byte)Hero2.slotCounts[GameManager.currentLevel];
        } else {
            maxUnits = (byte)(GameManager.currentLevel == 0 ? 7 :
                    6);
            unitsPerRow = 4;
            this.split = 4;
        } 
        this.count = maxUnits;
        this.columns = unitsPerRow;
    }
    
    /**
     * Left layout cells at or past slotCounts skip ahead by altSlotCounts, while right layout
     * cells all shift by slotCounts; for example, with slotCounts 3, right cell 2 maps to skill 5.
     */
    public byte currentIndex() {
        byte index = this.selected;
        if(this.leftSide) {
            if(this.selected >= Hero2.slotCounts[GameManager.currentLevel])
                index = (byte)(index + Hero2.altSlotCounts[GameManager.currentLevel]);
        } else
            index = (byte)(index + Hero2.slotCounts[GameManager.currentLevel]);
        return index;
    }
}
