/*
 * Shows the quest entries whose GameManager.getState value is 1 among ids 0 to 51, one at a time.
 * Left and right change entries and set entryChanged, so the next paint reloads the text through
 * loadEntry; up and down switch between title and description and the bonus and effect view. Each
 * entry reads five records from questText, and some ids add a progress counter taken from
 * GameManager.itemCounts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestLogPanel extends BasePanel {
    private byte[] availableIds;
    private byte[] titleBytes;
    private byte[] descBytes;
    private int bonus;
    private byte[] effectBytes;
    private boolean hasImage;
    public boolean showDetail = true;

    public boolean entryChanged = false;

    public QuestLogPanel(BasePanel parent) {
        super(parent, (byte) 0);
        availableIds = new byte[52];
        count = 0;
        selected = 0;
        showDetail = true;
        for (byte i = 0; i < 52; i++) {
            if (GameManager.getState(i) == 1) {
                availableIds[count] = i;
                count++;
            }
        }
        // With no entries nothing is loaded, and paint shows text 43 instead.
        if (count > 0) {
            loadEntry(selected);
            animated = true;
        }
        GameManager.pruneItems();
    }

    public boolean onKey(int val, int type) {
        if (dispatchKey(val, type)) {
            return true;
        }
        // Confirm and back both close the log, leaving the parent on item 5.
        if (type == 8 || val == 8 || type == 53) {
            parent.selected = 5;
            parent.closeSubMenu(5);
            return true;
        }
        // Returns false even after handling up, down or a sideways move.
        if (val == 1 || val == 6 || type == 50 || type == 56) {
            showDetail = !showDetail;
            return false;
        } else if (handleHorizontal(val, type)) {
            // Moving sideways sets entryChanged so the next paint loads text for the new entry.
            // loadEntry clears it again, so it loads once per move.
            if (count > 1 && !entryChanged) {
                entryChanged = true;
            }
            return false;
        }
        return false;
    }

    public void paint(int x, int y) {
        if (entryChanged) {
            loadEntry(selected);
        }
        Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, false, true);
        g.setColor(0x000000);
        y += 14;
        g.fillRect(x + 4, y, 112, 16);
        g.fillRect(x + 4, y + 19, 112, 80);
        GameCanvas.drawArrow(x + 15, y + 2, (byte) 33);
        if (count > 0) {
            drawLabeledBar(g, x + 110, y + 5, selected + 1, count);
            if (hasImage) {
                g.drawImage(GameAssets.globalIcon16, x + 60, y + 5, 0x14);
            }
            drawFrameSides(g, x + 12, y + 27);
        } else {
            g.setColor(0xffffff);
            TextRenderer.drawTextWrapped(g, x + 12, y + 27, 96, 1, ItemMenu.menuIcons.getText(43));
        }
    }

    public void drawFrameSides(Graphics g, int x, int y) {
        if (showDetail) {
            g.setColor(0xffffff);
            if (titleBytes != null) {
                TextRenderer.drawTextWrapped(g, x, y, 96, 1, titleBytes);
            }
            g.setColor(0x7f7f7f);
            if (descBytes != null) {
                TextRenderer.drawTextWrapped(g, x, y + 17, 96, 1, descBytes);
            }
        } else {
            int offset = y;
            g.setColor(0x7f7f7f);
            if (bonus > 0) {
                TextRenderer.drawTextWrapped(g, x, offset, 96, 1, ItemMenu.menuIcons.getText(76));
                // The bonus already includes the step multiplier applied in loadEntry.
                GameUtils.drawNumber(g, bonus, x + 30, offset + 2, 4, 0);
                offset += 15;
            }
            if (effectBytes != null) {
                TextRenderer.drawTextWrapped(g, x, offset, 96, 1, effectBytes);
            }
        }
    }

    public void loadEntry(int index) {
        // Records start at (id - 1) * 5; id 3 reads records 10 to 14. Id 0 gives -1 and returns,
        // keeping the previous text.
        int i = availableIds[index] - 1;
        if (i < 0) return;
        // each entry has five records: marker, title, description, bonus, effect
        int key = i * 5;
        hasImage = false;
        byte[] raw = GameAssets.questText.getRecord(key);
        if (raw.length > 0) {
            // A first byte of 109 marks entries that show an image.
            hasImage = raw[0] == 109;
        }
        titleBytes = GameAssets.questText.getRecord(key + 1);
        descBytes = GameAssets.questText.getRecord(key + 2);
        byte[] bonusBytes = GameAssets.questText.getRecord(key + 3);
        bonus = 0;
        if (bonusBytes.length > 0) {
            // Decimal text, then multiplied by the current step value: 20 with a step of 3 gives
            // 60.
            bonus = Integer.parseInt(new String(bonusBytes));
        }
        bonus *= GameManager.stepValues[GameManager.bonusTier];
        effectBytes = GameAssets.questText.getRecord(key + 4);
        entryChanged = false;
        showDetail = true;
        // i is back to the entry id; only ids 5, 40, 44 and 48 get a counter, with maxima 15, 40,
        // 20 and 20.
        i++;
        int grp = 0;
        int max = 0;
        switch (i) {
        default:
            return;
        case 5:
            max = 15;
            break;
        case 40:
            max = 40;
            break;
        case 44:
        case 48:
            max = 20;
            break;
        }
        // itemCounts entries are [id, count]; the first match is used and capped at max, and no
        // match leaves 0. Id 5 with a count of 17 shows "(15/15)".
        for (int x = 0; x < GameManager.itemCounts.size(); x++) {
            byte[] entry = (byte[]) GameManager.itemCounts.elementAt(x);
            if (entry[0] == i) {
                grp = entry[1];
                if (grp > max) {
                    grp = max;
                }
                break;
            }
        }
        String text = new String(new StringBuffer().append("(").append(grp).append("/").append(max).append(")").toString());
        titleBytes = GameUtils.concat(titleBytes, Hero2TextPatch.bytes(text));
    }

    public void paintCursor(int x, int y) {
        Graphics g = BaseCanvas.currentGraphics;
        // Side brackets are drawn only when there is more than one entry to move between.
        if (count > 1) {
            drawBrackets(g, x + 7, y + 22, 26, BasePanel.levelColors[colorIndex], false);
        } else {
            g.setColor(BasePanel.levelColors[colorIndex]);
        }
        // The arrow marks the detail view and the triangle the bonus view.
        if (showDetail) {
            paintArrow(g, x + 60, y + 103);
        } else {
            drawTriangle(g, x + 60, y + 103);
        }
    }

    private void paintArrow(Graphics g, int x, int y) {
        int i;
        int y2;
        // Rows 5, 3 and 1 pixels wide form a small downward triangle.
        for (i = 0; i < 3; i++) {
            y2 = y + i;
            g.drawLine(x - 2 + i, y2, x + 2 - i, y2);
        }
    }
}
