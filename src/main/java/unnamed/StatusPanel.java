/*
 * Shows the hero's status screen and lets the player spend the upgrade points held in strength on
 * five stats. The constructor refreshes the derived stats and picks three text records. paint lays
 * out level, experience, HP, MP, attack, defense and two bars above a five-slot stat grid, and
 * paintCursor outlines the selected slot and draws the hero sprite. onKey passes keys to the
 * shared dispatcher first, then closes, spends or moves. Spending goes through useUpgrade, which
 * raises one base stat and calls recalcStats so the next paint shows the new totals.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel extends BasePanel {

    /**
     * Taken from GameManager.hero when the panel is built; paintCursor reads GameManager.hero
     * directly instead.
     */
    public Hero2 player = GameManager.hero;
    private byte[] titleText;
    private byte[] jobText;
    private byte[] rankText;
    /**
     * True while strength holds points to spend; it enables the slot cursor, grid movement and
     * spending on confirm.
     */
    public boolean expanded;

    public StatusPanel(BasePanel parent) {
        super(parent, (byte) 5, (byte) 2, (byte) 3);
        this.player.recalcStats();
        this.titleText = GameAssets.heroTextTable.getRecord(0);
        byte phase = GameManager.hero.phase;
        // Phases 0 to 13 map to records 4 to 17, and any phase of 14 or more shares record 28;
        // e.g. phase 3 reads record 7.
        this.rankText = GameAssets.heroTextTable.getRecord((phase >= 14)?28:4 + phase);
        int recordIndex = 1 + GameManager.currentLevel;
        // Record follows the current level, e.g. level 2 reads record 3.
        this.jobText = GameAssets.heroTextTable.getRecord(recordIndex);
        if(this.player.strength > 0) {
            this.expanded = true;
        }

        super.animated = true;
    }

    public boolean onKey(int gameAction, int keyCode) {
        // The shared handler gets first refusal; only keys it leaves unhandled reach this panel's
        // own rules.
        if(this.dispatchKey(gameAction, keyCode)) {
            return true;
        } else if(keyCode == 8) {
            super.parent.selected = 0;
            super.parent.closeSubMenu(0);
            return true;
        } else if(gameAction == 8 || keyCode == 53) {
            if(this.expanded) {
                return this.useUpgrade();
            } else {
                super.parent.selected = 0;
                super.parent.closeSubMenu(0);
                return true;
            }
        } else if(!this.expanded) {
            return false;
        } else {
            // Horizontal movement is tried first, then grid movement; with nothing to spend,
            // movement keys are reported as unhandled.
            return this.handleHorizontal(gameAction, keyCode)?true:this.handleGrid(gameAction, keyCode);
        }
    }

    // Spends one point on the selected stat
    private boolean useUpgrade() {
        if(!this.expanded) {
            return false;
        } else {
            // The point is taken before the switch; an unknown slot gives it back and returns
            // false without recalculating.
            --this.player.strength;
            if(this.player.strength < 1) {
                this.expanded = false;
            }

            // Slot order matches the cursor grid in paintCursor: slots 0 to 2 on the top row, 3
            // and 4 below.
            switch(super.selected) {
                case 0:
                    ++this.player.weaponId;
                    break;
                case 1:
                    ++this.player.baseDefense;
                    break;
                case 2:
                    ++this.player.baseAttack;
                    break;
                case 3:
                    ++this.player.baseSpeed;
                    break;
                case 4:
                    ++this.player.baseLuck;
                    break;
                default:
                    ++this.player.strength;
                    return false;
            }

            this.player.recalcStats();
            return true;
        }
    }

    public void paint(int x, int y) {
        Graphics g = BaseCanvas.currentGraphics;
        drawFrame(g, x, y, false, true);
        g.setColor(0);
        y += 14;
        g.fillRect(x + 4, y, 112, 16);
        byte statsOffset = 29;
        g.fillRect(x + 4, y + statsOffset, 112, 48);
        g.setColor(16777215);
        TextRenderer.drawText(g, x + 10, y + 3, this.titleText, 1);
        TextRenderer.drawTextAligned(g, x + 61, y + 3, this.rankText, 1, 1);
        g.setColor(14467940);
        TextRenderer.drawTextAligned(g, x + 113, y + 3, this.jobText, 1, 8);
        byte columnWidth = 37;
        x += 10;
        y += 19;
        g.drawImage(GameAssets.globalIcon1, x, y, 20);
        GameUtils.drawNumber(g, this.player.level, x + 28, y, 8, 0);
        x += 34;
        y -= 2;
        g.setColor(3742777);
        g.fillRect(x, y, 66, 3);
        g.setColor(16777215);
        // The bar is 64 px wide, e.g. exp 30 of 120 gives 64*30/120 = 16 px; a negative result
        // shows as 1 px.
        int expWidth = 64 * this.player.exp / this.player.expToNext;
        if(expWidth < 0) {
            expWidth = 1;
        } else if(expWidth > 64) {
            expWidth = 64;
        }

        g.drawLine(x + 1, y + 1, x + 1 + expWidth, y + 1);
        y += 4;
        drawLabeledBar(g, x + 66, y, this.player.exp, this.player.expToNext);
        y += 11;
        g.drawImage(GameAssets.globalIcon3, x, y, 20);
        drawLabeledBar(g, x + 66, y, this.player.hp, this.player.maxHp);
        y += 8;
        g.drawImage(GameAssets.globalIcon4, x, y, 20);
        drawLabeledBar(g, x + 66, y, this.player.mp, this.player.maxMp);
        y += 11;
        g.drawImage(GameAssets.globalIcon5, x, y, 20);
        GameUtils.drawNumber(g, this.player.attackPower, x + 32, y, 8, 0);
        g.drawImage(GameAssets.globalIcon6, x + 37, y, 20);
        GameUtils.drawNumber(g, this.player.defensePower, x + 69, y, 8, 0);
        y += 8;
        g.drawImage(GameAssets.globalIcon2, x, y, 20);
        drawBar(g, this.player.hitChance, x + 50, y);
        y += 8;
        // Accuracy adjusted by level, kept between 8 and 90
        int adjustedAccuracy = this.player.accuracy - this.player.level - this.player.level / 10;
        if(adjustedAccuracy > 90) {
            adjustedAccuracy = 90;
        } else if(adjustedAccuracy < 8) {
            adjustedAccuracy = 8;
        }

        g.drawImage(GameAssets.globalIcon0, x, y, 20);
        drawBar(g, adjustedAccuracy, x + 50, y);
        x -= 38;
        y += 11;
        // Each slot shows its base value plus its bonuses entry; columns are 37 px apart and rows
        // 12 px, the same spacing paintCursor uses.
        drawSkillSlot(g, x, y, 4, this.player.weaponId + this.player.bonuses[0]);
        drawSkillSlot(g, x, y + 12, 2, this.player.baseSpeed + this.player.bonuses[3]);
        x += columnWidth;
        drawSkillSlot(g, x, y, 0, this.player.baseDefense + this.player.bonuses[2]);
        drawSkillSlot(g, x, y + 12, 3, this.player.baseLuck + this.player.bonuses[4]);
        x += columnWidth;
        drawSkillSlot(g, x, y, 1, this.player.baseAttack + this.player.bonuses[1]);
        if(this.expanded) {
            // The remaining point count fills the empty sixth cell of the grid.
            drawToggle(g, x, y + 13, this.player.strength, false);
        }

    }

    private void drawSkillSlot(Graphics g, int x, int y, int iconIndex, int value) {
        // The clip keeps one 21 by 11 cell of the icon strip; shifting the image left by
        // iconIndex*21 brings cell iconIndex into view.
        g.setClip(x, y, 21, 11);
        g.drawImage(GameAssets.globalIcon7, x - iconIndex * 21, y, 20);
        GameUtils.drawNumber(g, value, x + 32, y + 3, 8, 0);
    }

    public void paintCursor(int x, int y) {
        int offset;
        if(this.expanded) {
            offset = super.selected / 3;
            // E.g. selected 4 gives column 1, row 1, so the border starts at x+42, y+103.
            drawLevelBorder(x + 5 + super.selected % 3 * 37, y + 91 + offset * 12, 34, 13);
        }

        Graphics g = BaseCanvas.currentGraphics;
        g.setColor(0);
        g.fillRect(x + 4, y + 50, 40, 30);
        // The sprite's x offset starts at 23 and moves right by 10 on level 0, or by 3 on other
        // levels, when Level.SPAWN_ACTIVE is set.
        offset = 23;
        if(Level.SPAWN_ACTIVE) {
            if(GameManager.currentLevel == 0) {
                offset += 10;
            } else {
                offset += 3;
            }
        }

        GameManager.hero.drawFrame(x + offset, y + 78, (int)super.colorIndex);
    }
}
