/*
 * Shows one item's card inside a titled frame, with an arrow icon chosen from the item's typeCode.
 * Keys go to dispatchKey first; otherwise codes 8 or 53 close the panel through the parent, and
 * every key counts as handled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemDetailPanel extends BasePanel {
	public Item item;

	public ItemDetailPanel(final BasePanel parent, final Item item) {
		super(parent, (byte) 0);
		this.item = item;
	}

	@Override
	public boolean onKey(final int n, final int n2) {
		if (this.dispatchKey(n, n2)) {
			return true;
		}
		if (n2 == 8 || n == 8 || n2 == 53) {
			this.parent.closeSubMenu(0);
		}
		return true;
	}

	@Override
	public void paint(final int n, final int n2) {
		final Graphics currentGraphics = BaseCanvas.currentGraphics;
		drawTitledFrame(currentGraphics, n, n2);
		drawItemCard(currentGraphics, n + 24, n2 + 18, this.item, true, false, false);
		GameCanvas.drawArrow(n + 4, n2 + 16, (this.item.typeCode == 23) ? 29 : this.item.typeCode);
	}
}
