package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pages through text in chunks of at most lineWidth, with a back key reporting type 12.
 */
public final class TextPanel extends MenuPanel2
{

    private byte[] text;
    private short[] lineStarts;
    public int lineWidth = 100;
    public boolean isRight;

    public TextPanel(final MenuPanel2 d, final byte[] text, final boolean isRight) {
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

            // Reports 100 for the right-hand variant and 0 otherwise.
            super.parent.onSelect((byte)12, (byte)(isRight ? 100 : 0));
        }

        else {
            super.handleVertical(n, n2);
        }
        return true;
    }

    public void splitLines() {
        // Holds at most 20 chunk starts. Longer text overflows this array.
        final short[] array = new short[20];
        short n = 0;
        int n2 = 0;
        // visibleLength must return at least 1 or this loop never ends. Empty text yields no
        // chunks, and paint would then index past lineStarts.
        while (n2 < this.text.length) {
            array[n++] = (short)n2;
            n2 += TextRenderer.visibleLength(this.text, n2, this.lineWidth, 5);
        }
        this.lineStarts = new short[n];
        System.arraycopy(array, 0, this.lineStarts, 0, this.lineStarts.length);
        super.count = (byte)this.lineStarts.length;
        super.selected = 0;
    }

    public void paint(final int n, final int n2) {
        final Graphics unnamed = BaseCanvas.currentGraphics;
        final int n3 = 0;
        MenuPanel2.drawFrame(unnamed, n, n2, false, true);
        // black panels inside the frame: title and text area
        unnamed.setColor(0);
        unnamed.fillRect(n + 5, n2 + 13, 110, 15);
        unnamed.fillRect(n + 5, n2 + 30, 110, 82);
        final int n4 = BaseCanvas.centerY - 43;
        unnamed.setColor(16777215);
        TextRenderer.drawTextAligned(unnamed, BaseCanvas.centerX, n4, ConnectScreen.texts.getRecord(23), 0, 1);
        unnamed.setColor(8355711);
        // page arrows when the text spans several pages
        if (super.count > 1) {
            drawArrows(unnamed, BaseCanvas.centerX - 2, n4 + 17, 74);
        }
        final short start = this.lineStarts[super.selected];
        short n5;
        // The last chunk runs to the end of the text. Others end where the next begins.
        if (super.selected == super.count - 1) {
            n5 = (short)this.text.length;
        }
        else {
            n5 = this.lineStarts[super.selected + 1];
        }
        // Centres the text column, e.g. screen 176 and width 100 give x 38.
        TextRenderer.drawTextRange(unnamed, BaseCanvas.screenWidth - this.lineWidth >> 1, n4 + 23,
                this.lineWidth, 1, this.text, start, n3, n5 - start);
        TextRenderer.useColor = true;
        drawLabeledBar(unnamed, BaseCanvas.centerX + (this.lineWidth >> 1),
                n4 + 15, super.selected + 1, super.count);
    }
}
