/*
 * Shows a long text page by page under a fixed title. splitLines cuts the text into chunks that
 * fit the width, stores each chunk's start offset and sets the page count. The up and down keys
 * page through the chunks. Confirm or back reports type 12 to the parent, with 100 or 0 from
 * isRight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel extends BasePanel
{

    private byte[] text;
    private short[] lineStarts;
    public int lineWidth = 100;
    public boolean isRight;

    public TextPanel(final BasePanel d, final byte[] text, final boolean isRight) {
        super(d, (byte)0);
        this.text = text;
        this.isRight = isRight;
        this.splitLines();
    }

    public boolean onKey(final int n, final int n2) {
        if (super.dispatchKey(n, n2)) {
            return true;
        }
        if (n2 == 53 || n == 8 || n2 == 8) {

            super.parent.onSelect((byte)12, (byte)(isRight ? 100 : 0));
        }

        else {
            super.handleVertical(n, n2);
        }
        return true;
    }

    public void splitLines() {
        // The text must split into at most 20 chunks to fit this buffer.
        final short[] starts = new short[20];
        short n = 0;
        int pos = 0;
        while (pos < this.text.length) {
            starts[n++] = (short)pos;
            // Each start is the previous start plus the length visibleLength reports for
            // lineWidth.
            pos += TextRenderer.visibleLength(this.text, pos, this.lineWidth, 5);
        }
        // Trims the array to the chunks found; count and selected then treat each chunk as one
        // page.
        this.lineStarts = new short[n];
        System.arraycopy(starts, 0, this.lineStarts, 0, this.lineStarts.length);
        super.count = (byte)this.lineStarts.length;
        super.selected = 0;
    }

    public void paint(final int x, final int y) {
        final Graphics g = BaseCanvas.currentGraphics;
        BasePanel.drawFrame(g, x, y, false, true);
        // black panels inside the frame: title and text area
        g.setColor(0);
        g.fillRect(x + 5, y + 13, 110, 15);
        g.fillRect(x + 5, y + 30, 110, 82);
        final int top = BaseCanvas.centerY - 43;
        g.setColor(16777215);
        TextRenderer.drawTextAligned(g, BaseCanvas.centerX, top, ConnectScreen.texts.getRecord(23), 0, 1);
        g.setColor(8355711);
        // page arrows when the text spans several pages
        if (super.count > 1) {
            drawArrows(g, BaseCanvas.centerX - 2, top + 17, 74);
        }
        // A page ends at the next start or, on the last page, at the end of the text; e.g. starts
        // 0, 40 and 85 in a 120-byte text make page 3 run from 85 to 120.
        final short start = this.lineStarts[super.selected];
        short end;
        if (super.selected == super.count - 1) {
            end = (short)this.text.length;
        }
        else {
            end = this.lineStarts[super.selected + 1];
        }
        // The text column is lineWidth wide and centered on the screen.
        TextRenderer.drawTextRange(g, BaseCanvas.screenWidth - this.lineWidth >> 1, top + 23,
                this.lineWidth, 1, this.text, start, 0, end - start);
        TextRenderer.useColor = true;
        // The 1-based page counter sits at the right edge of the column.
        drawLabeledBar(g, BaseCanvas.centerX + (this.lineWidth >> 1),
                top + 15, super.selected + 1, super.count);
    }
}
