/*
 * Shows a small modal menu whose type picks the layout and key handling: types 2, 10 and 11 are
 * prompts with left and right buttons, and types 3 to 8 are vertical lists. Keys go to the child
 * panel first, then move the selection. Confirm reports (type, selected) to the parent's onSelect,
 * and back reports (type, -1) except for type 2. Every box is centered on the screen, so the x and
 * y passed to paint are not used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PopupMenu extends BasePanel
{
    
    private byte type;
    private byte[][] options;
    private int panelHeight;

    public PopupMenu(final BasePanel parent, final byte type, final byte count, final byte[][] options) {
        super(parent, count, (byte)1, (byte)1);
        this.type = type;
        this.options = options;
        switch (this.type) {
            case 2:
            case 10:
            case 11: {
                // Prompt types reserve two extra 16-pixel rows for the buttons, e.g. one line
                // gives 48 pixels.
                this.panelHeight = 16 * (2 + this.options.length);
                break;
            }
            // Types 4 and 5 also animate, then fall through to the list height; e.g. 3 entries
            // give 54.
            case 5:
            case 4: {
                super.animated = true;
            }
            default: {
                this.panelHeight = 6 + 16 * options.length;
                break;
            }
        }
        // Type 10 starts on the right-hand button.
        if (type == 10) {
            super.selected = 1;
        }
    }

    public boolean onKey(final int action, final int keyCode) {
        if (super.dispatchKey(action, keyCode)) {
            return true;
        }
        switch (this.type) {
            case 2:
            case 10:
            case 11: {
                if (super.handleHorizontal(action, keyCode)) {
                    return true;
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (super.handleVertical(action, keyCode)) {
                    return true;
                }
                break;
            }
        // Other types swallow every key and never report.
        default:
            return true;
        }
        if (keyCode == 53 || action == 8) {
            super.parent.onSelect(this.type, super.selected);
        }
        else if (keyCode == 8) {
            // Any type other than 2 reports -1 and then falls through into case 2's return; type 2
            // ignores back.
            switch (this.type) {
                default: {
                    super.parent.onSelect(this.type, (byte)(-1));
                }
                case 2: {
                    return true;
                }
            }
        }
        return true;
    }

    public void paint(final int n, final int n2) {
        final Graphics g = BaseCanvas.currentGraphics;
        // Removes the parent's clip so the centered box can draw anywhere on the screen.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        switch (this.type) {
            case 10:
            case 11: {
                drawOptionList(g, this.options, this.panelHeight,
                        super.selected == 0);
                break;
            }
            case 4:
            case 5: {
                drawNameList(g, this.options, this.panelHeight);
                break;
            }
            case 2:
                drawOptionList(g, this.options, this.panelHeight,
                        super.selected == 0);
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                // centered box with one row per option; selected row in white
                final int top = drawPanelBox(g, 74, this.panelHeight) + 6;

                g.setColor(8355711);
                for (int row = 0; row < this.options.length; ++row) {
                    if (super.selected != row) {
                        TextRenderer.drawTextAligned(g, BaseCanvas.centerX,
                                top + 16 * row, this.options[row], 1, 1);
                    }
                }
                // The selected option is drawn last, in white, among the grey ones.
                g.setColor(16777215);
                TextRenderer.drawTextAligned(g, BaseCanvas.centerX,
                        top + 16 * super.selected, this.options[super.selected], 1, 1);
                break;
        }
    }

    // draw centered dark panel; return top Y
    public static int drawPanelBox(final Graphics g, final int width, final int height) {
        // Centered by halving the free space, e.g. width 74 on a 176-wide screen gives x 51.
        final int x = BaseCanvas.screenWidth - width >> 1;
        final int y = BaseCanvas.screenHeight - height >> 1;

        g.setColor(0);
        g.fillRect(x, y, width, height);

        g.setColor(BasePanel.levelColors[0]);
        // drawRect outlines width+1 by height+1 pixels, so the border sits just past the fill's
        // right and bottom edges.
        g.drawRect(x, y, width, height);

        return y;
    }

    // draw the two side-by-side choice buttons; activeSide=true highlights the left one
    public static final void drawSideButtons(final Graphics g, final int y, final boolean activeSide) {
        // The left button spans centerX-44 to centerX-2 and the right one starts at centerX+2; the
        // 46-pixel shift moves the outline from one to the other.
        final int x = BaseCanvas.centerX - 42 - 2;
        g.setColor(0);
        g.fillRect(x, y, 42, 15);
        g.fillRect(BaseCanvas.centerX + 2, y, 42, 15);
        g.setColor(BasePanel.levelColors[0]);
        g.drawRect(x + (activeSide ? 0 : 46), y, 42, 15);
        g.setColor(16777215);
        // Record 14 always sits on the left and record 15 on the right; only which of them is
        // white changes.
        TextRenderer.drawText(g, BaseCanvas.centerX + (activeSide ? -27 : 10),
                y + 3, GameAssets.heroText.getRecord(14 + (activeSide ? 0 : 1)), 1);
        g.setColor(8355711);
        TextRenderer.drawText(g, BaseCanvas.centerX + (activeSide ? 10 : -27),
                y + 3, GameAssets.heroText.getRecord(14 + (activeSide ? 1 : 0)), 1);
    }

    // draw option lines followed by the choice buttons; isYesHighlight=true highlights the left button
    public static final void drawOptionList(final Graphics g, final byte[][] items, final int panelHeight, final boolean isYesHighlight) {
        final int n2 = items.length;
        // The width is the widest of entries 0 to length-2; the text block is centered on it and
        // moved right by 2.
        int w1 = TextRenderer.textWidth(items[0]);
        for (int j = 1; j < n2 - 1; ++j) {
            final int w2 = TextRenderer.textWidth(items[j]);
            if (w2 > w1) {
                w1 = w2;
            }
        }
        int x = BaseCanvas.screenWidth - w1 >> 1;
        x += 2;
        int y = drawCenteredBox(g, panelHeight, 0) + 12;
        g.setColor(16777215);
        for (int k = 0; k < items.length; ++k) {
            TextRenderer.drawText(g, x, y, items[k], 1);
            y += 16;
        }
        // The buttons sit one pixel below the last line.
        y += 1;
        drawSideButtons(g, y, isYesHighlight);
    }

    // draw a list of names under a title (first entry)
    public static final void drawNameList(final Graphics g, final byte[][] array, final int panelHeight) {
        // Entry 0 is the title; each later entry gets a black 86×14 row, 15 pixels apart, starting
        // 22 pixels below the box top.
        int y0 = drawCenteredBox(g, panelHeight, 6970180);
        g.setColor(15128512);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y0 + 7, array[0], 1, 1);
        final int x = BaseCanvas.centerX - 43;
        int y1 = y0 + 12 + 10;
        g.setColor(0);
        for (int k = 0; k < array.length - 1; ++k) {
            g.fillRect(x, y1 + 15 * k, 86, 14);
        }
        g.setColor(16777215);
        for (int k2 = 0; k2 < array.length - 1; ++k2) {
            TextRenderer.drawTextAligned(g, BaseCanvas.centerX,
                    y1 + 2 + 15 * k2, array[k2 + 1], 1, 1);
            y0 += 15;
        }

    }

    // highlight the selected row of a name list
    public void paintCursor(final int n, final int n2) {
        // Types 4 and 5 outline the selected name row with the same 22-pixel offset and 15-pixel
        // step as drawNameList, taking the box top as half the free screen height; selected 0
        // marks entry 1, the first name.
        switch (this.type) {
            case 2: {
                break;
            }
            case 4:
            case 5:
                drawLevelBorder(BaseCanvas.centerX - 43,
                        ((BaseCanvas.screenHeight - this.panelHeight >> 1) + 12 + 10) + 15 * super.selected,
                        85, 13);
            case 10: {
                break;
            }
        }
    }
}
