/*
 * loadText fetches the title record for a topic and its body record at type + 8, then cuts the
 * body into pages that fit lineWidth. paint draws the page at selected. Left and right change
 * selected2 and set dirty3, so the next paint reloads the text. Keys go to dispatchKey first and
 * to handleVertical last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Paged help text for one of eight topics
public final class HelpPanel extends BasePanel{
	public boolean dirty3;
	public byte selected2;
	private byte[] textBytes;
	private byte[] titleText;
	private short[] lineOffsets;
	public int lineWidth;
	public boolean compact;
	public HelpPanel(final BasePanel parent, boolean compact) {
		super(parent,(byte)8);
		this.compact=compact;
		this.selected = 0;
		this.selected2 = 0;
		// Width is 100 below 176 px or when compact, 120 below 240 px, and otherwise 148.
		if (this.compact || BaseCanvas.screenWidth < 176) {
			this.lineWidth = 100;
		}else if (this.compact || BaseCanvas.screenWidth < 240) {
			this.lineWidth = 120;
		}else {
			this.lineWidth = 148;
		}
		this.loadText(this.selected2);
	}
	public boolean onKey(final int action, final int keyCode) {
		boolean handled=false;
		if(dispatchKey(action, keyCode))
			return true;
		// 53, 52 and 54 are the standard number-pad 5, 4 and 6 codes; closing sets parent.selected
		// to 1 when compact, else 3.
		if (keyCode == 8 || keyCode == 53 || action== 8) {
			this.parent.selected=compact?(byte)1:(byte)3;
			this.parent.closeSubMenu(this.parent.selected);
			handled=true;
		}else if (action==2||keyCode==52) {
			// Adding 8 - 1 keeps the wrap non-negative: topic 0 goes to 7.
			this.selected2 = (byte) ((this.selected2 + 8 - 1) % 8);
			this.dirty3 = true;
			handled=true;
		}else if (action==5||keyCode==54) {
			this.selected2 = (byte) ((this.selected2 + 1) % 8);
			this.dirty3 = true;
			handled=true;
		}
		
		return handled||handleVertical(action, keyCode);
	}
	
	public void loadText(final byte type) {
		this.dirty3 = false;
		this.titleText = GameAssets.helpText.getRecord(type);
		this.textBytes = GameAssets.helpText.getRecord(type + 8);
		// There is room for 20 pages; a longer body would overrun this array.
		final short[] offsets = new short[20];
		int lineCount = 0;
		for (int pos = 0; pos < this.textBytes.length; pos += TextRenderer.visibleLength(this.textBytes, pos, this.lineWidth, 5)) {
			offsets[lineCount++] = (short)pos;
		}
		this.lineOffsets = new short[lineCount];
		System.arraycopy(offsets, 0, this.lineOffsets, 0, this.lineOffsets.length);
		// count becomes the page count and the view returns to the first page.
		this.count= (byte) this.lineOffsets.length;
		this.selected = 0;
	}
	
	public void paint(int n, int n2) {
		if (this.dirty3) {
			this.loadText(this.selected2);
		}
		final Graphics graphics = BaseCanvas.currentGraphics;
		
		int y=0;
		if(compact){
			drawFrame(graphics, n, n2, false, true);
			graphics.setColor(0);
			graphics.fillRect(n + 5, n2 + 13, 110, 15);
			graphics.fillRect(n + 5, n2 + 30, 110, 82);
			y=BaseCanvas.centerY - 36-7;
		}else{
			drawBackground(graphics);
			y=BaseCanvas.centerY-36;
			graphics.setColor(14467940);
			TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, BaseCanvas.centerY - 60, GameAssets .heroText.getRecord(3),0 , 1);
		}
		graphics.setColor(16777215);
		TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, y, this.titleText, 0, 1);
		drawBrackets(graphics, BaseCanvas.centerX-50, y+4, 100,14467940, false);
		graphics.setColor(8355711);
		if (this.count > 1) {
			drawArrows(graphics, BaseCanvas.centerX-2, y+17, 74);
		}
		// A page spans from its offset to the next one, or to the text end on the last page:
		// offsets 0, 120, 250 and length 300 give page 3 as 250–300.
		short beginIndex = this.lineOffsets[this.selected];
		final short endIndex = (this.selected == this.count- 1) ? ((short)this.textBytes.length): this.lineOffsets[this.selected + 1];
		// text starting with byte 33 skips that marker and is drawn without color markup
		if(this.textBytes[0]==33){
			if(beginIndex==0){
				beginIndex=1;
			}
			TextRenderer.useColor=false;
		}
		// Subtraction binds before >>, so x centers the block; useColor is restored afterwards for
		// later text.
		TextRenderer.drawTextRange(graphics, BaseCanvas.screenWidth- this.lineWidth >> 1, y+23, this.lineWidth, 1, this.textBytes , beginIndex, 0, endIndex - beginIndex);
		TextRenderer.useColor=true;
		// Shows the page as selected + 1 of count.
		this.drawLabeledBar(graphics, BaseCanvas.centerX + (this.lineWidth >> 1), y+15, this.selected + 1, this.count);
	}
}
