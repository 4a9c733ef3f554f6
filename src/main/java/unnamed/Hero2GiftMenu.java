/*
 * Runs a gift-exchange dialog in which the user picks between sending as host and receiving, then
 * the matching Hero2GiftLink mode starts. The mode field drives both input and drawing. Mode 0
 * takes up/down/fire to choose. Modes 1 and 2 show link status. While hosting, paint and
 * paintCursor poll the link, and once a sender connects, the menu opens the gift warehouse and
 * attaches a Hero2GiftList child. The clear key (8) stops the link from any mode and asks the
 * parent to close the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Hero2GiftMenu extends BasePanel {

	/**
	 * 0 is the choice list, 1 is hosting and waiting, 2 is receiving, and 3 is set once the
	 * warehouse child is open; only mode 0 reacts to navigation keys.
	 */
	private int mode;

	public Hero2GiftMenu(BasePanel parent) {
		super(parent, (byte) 2);
		mode = 0;
		animated = true;
	}

	public boolean onKey(int action, int key) {
		// Keys that the base dispatch consumes never reach the handling below.
		if (dispatchKey(action, key)) return true;

		// This works in every mode and also resets the gift flag that enterWarehouse sets; without
		// a parent the link still stops but the panel stays open.
		if (key == 8) {
			Hero2GiftLink.stop();
			ConnectScreen.kmWhSetGift(false);
			if (parent != null) parent.closeSubMenu(0);
			return true;
		}

		if (mode == 0) {
			if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
				selected = 0;
				dirty = true;
				return true;
			}
			if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
				selected = 1;
				dirty = true;
				return true;
			}
			// Any non-zero selection counts as the receive option, which matches the highlight
			// test in paint.
			if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
				if (selected == 0) {
					Hero2GiftLink.startHost();
					mode = 1;
				} else {
					Hero2GiftLink.startReceive();
					mode = 2;
				}
			}
		}
		// Unhandled keys are still reported as consumed, so they never fall through to the parent.
		dirty = true;
		return true;
	}

	public void paint(int originX, int originY) {
		// Checked before drawing so the frame that sees the connection opens the warehouse instead
		// of painting the dialog.
		if (mode == 1 && Hero2GiftLink.isSenderConnected()) {
			enterWarehouse();
			return;
		}

		Graphics gr = BaseCanvas.currentGraphics;
		// The 120x100 box is centred: a centre of (120,160) gives a top-left corner of (60,110).
		int x = BaseCanvas.centerX - 60;
		int y = BaseCanvas.centerY - 50;

		gr.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		gr.setColor(0);
		gr.fillRect(x, y, 120, 100);
		gr.setColor(0x666666);
		gr.drawRect(x, y, 119, 99);

		gr.setColor(0xffffff);
		byte[] title = Hero2TextPatch.bytes("\u8d60\u9001\u793c\u7269");
		Hero2TextPatch.drawDialog(gr, x + 10, y + 8, 120, 16, title, 0, 0, title.length);

		if (mode == 0) {
			drawChoice(gr, x + 14, y + 30, "\u8d60\u9001\u793c\u7269(\u4e3b\u673a)", selected == 0);
			drawChoice(gr, x + 14, y + 46, "\u63a5\u6536\u793c\u7269(\u5ba2\u673a)", selected != 0);
			gr.setColor(0x888888);
			byte[] help = Hero2TextPatch.bytes("OK \u9009\u62e9  CLR \u8fd4\u56de");
			Hero2TextPatch.drawDialog(gr, x + 10, y + 78, 120, 16, help, 0, 0, help.length);
			return;
		}

		gr.setColor(0xffffff);
		// Mode 2 shows the receiving text; modes 1 and 3 show the waiting text.
		byte[] info = Hero2TextPatch.bytes(mode == 2 ? "\u6b63\u5728\u63a5\u6536\u793c\u7269..." : "\u7b49\u5f85\u5ba2\u673a\u52a0\u5165...");
		Hero2TextPatch.drawDialog(gr, x + 10, y + 34, 120, 16, info, 0, 0, info.length);
		gr.setColor(0x88ff88);
		byte[] status = Hero2GiftLink.getStatusBytes();
		Hero2TextPatch.drawDialog(gr, x + 10, y + 54, 120, 16, status, 0, 0, status.length);
		gr.setColor(0xffffff);
		byte[] received = Hero2GiftLink.getLastReceivedNameBytes();
		// The name stays null until something arrives, and the line is skipped until then.
		if (received != null) Hero2TextPatch.drawDialog(gr, x + 10, y + 66, 120, 16, received, 0, 0, received.length);
		gr.setColor(0x888888);
		byte[] help = Hero2TextPatch.bytes("CLR \u8fd4\u56de");
		Hero2TextPatch.drawDialog(gr, x + 10, y + 82, 120, 16, help, 0, 0, help.length);
	}

	/**
	 * Re-marking dirty in modes 1 to 3 keeps the status text repainting each cycle.
	 */
	public void paintCursor(int originX, int originY) {
		if (mode != 0) {
			dirty = true;
			if (mode == 1 && Hero2GiftLink.isSenderConnected()) {
				enterWarehouse();
			}
		}
	}

	/**
	 * Setting mode 3 last makes this run once, because both callers require mode 1.
	 */
	private void enterWarehouse() {
		ConnectScreen.kmWhOpenGift();
		ConnectScreen.kmWhSetGift(true);
		child = new Hero2GiftList(this);
		invalidate();
		dirty = true;
		mode = 3;
	}

	private static void drawChoice(Graphics gr, int x, int y, String s, boolean sel) {
		gr.setColor(sel ? 0xffff00 : 0xffffff);
		byte[] b = Hero2TextPatch.bytes(sel ? ("> " + s) : s);
		Hero2TextPatch.drawDialog(gr, x, y, 120, 16, b, 0, 0, b.length);
	}
}
