/*
 * A singleton panel that lists up to four companions from GameManager.companionList, with a cursor
 * row that opens action submenus or, on an empty row, a purchase dialog. getInstance builds the
 * panel once and centres a 120 by 117 area on screen. loadResources loads the text and icon data,
 * and release drops that data again. onKey opens submenus whose choices come back through onSelect
 * under menu ids 3, 2 and 10. paint and paintCursor use the same 19/29 offsets and rowHeight, so
 * the cursor boxes line up with the drawn rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CompanionScreen extends BasePanel {

	public static final CompanionScreen getInstance() {
		if (instance == null) {
			instance = new CompanionScreen();

			// Subtraction binds tighter than the shift, so the leftover width is halved: on a
			// 240-wide screen originX is (240 - 120) >> 1 = 60.
			originX = BaseCanvas.screenWidth - 120 >> 1;
			originY = BaseCanvas.screenHeight - 117 >> 1;
		}
		return instance;
	}

	public void loadResources() {
		textBundle = new DataFile("/t/bm");
		ItemMenu.menuIcons = new DataFile("/t/gm");
		ItemMenu.bottomImage = new DataFile("/t/bsk");
		ItemMenu.lastTab = 4;
		GameCanvas.instance.requestRedraw();

	}

	public void release() {
		// Once instance is cleared, the next getInstance builds a fresh panel and recomputes the
		// origin; the nulled data must be loaded again before the next paint.
		instance = null;
		textBundle = null;
		ItemMenu.menuIcons = null;
		ItemMenu.bottomImage = null;
		GameManager.setScreenId(3);
		GameLoop.instance.applyFrameDelay();
		GameCanvas.needRedraw = true;
	}

	public CompanionScreen() {
		super(null, (byte) 4);
		animated = true;
	}

	public boolean onKey(int key, int code) {
		// An open child or submenu gets the key first; only keys it does not handle reach the list
		// logic.
		if (dispatchKey(key, code)) {
			return true;
		} else if (code == 8) {
			release();
			return true;
		} else {
			if (key == 8 || code == 53) {
				// Rows at or past the list size are empty, so confirming one opens PurchaseDialog
				// instead of an action menu.
				if (selected < GameManager.companionList.size()) {
					// The companion at hero.equipIndex gets only two options (0 and 1); other
					// companions get four, which adds the select and remove confirmations.
					if (selected == GameManager.hero.equipIndex) {
						openSubMenu((byte) 3, 2, textBundle.getRecords2(1, 2));
					} else {
						openSubMenu((byte) 3, 4, textBundle.getRecords4(1, 2, 3, 4));
					}
				} else {
					child = new PurchaseDialog(this);
				}
			} else if (handleVertical(key, code))
				GameCanvas.instance.requestRedraw();
			// Keys that change nothing are still reported as handled.
			return true;
		}
	}

	public void onSelect(byte menuId, byte option) {
		super.onSelect(menuId, option);
		// Menu 3 is the action menu: 0 opens skills, 1 opens evolution, 2 asks to select, and 3
		// asks to remove through menu 10.
		if (menuId == 3) {
			switch (option) {
				case 0:
					child = new SkillMenu(this, (Companion) GameManager.companionList.elementAt(selected),
							false);
					break;
				case 1:
					// Evolution is offered only below stage 2; at stage 2 or above, text record 9
					// is shown instead.
					if (((Companion) GameManager.companionList.elementAt(selected)).getStage() < 2)
						child = new EvolvePanel(this, (Companion) GameManager.companionList
								.elementAt(selected));
					else
						child = new MessageBox(this, textBundle.getRecord(9));
					break;
				case 2:
					openSubMenu((byte) 2, 2, new byte[][] { textBundle.getRecord(6) });
					break;
				case 3:
					openSubMenu((byte) 10, 2, new byte[][] { ItemMenu.menuIcons
							.getRecord(47) });
					break;
			}
		} else if (menuId == 10) {
			if (option == 0) {
				// Removal shifts later companions down one index, and hero.syncEquip runs right
				// after the list changes.
				GameManager.companionList.removeElementAt(selected);
				GameManager.hero.syncEquip();

			}
		} else if (menuId == 2) {
			if (option == 0) {
				// The chosen companion is selected, activated and its transient slots cleared, and
				// only then is confirmation record 10 shown.
				GameManager.hero.selectEquip(selected);
				GameManager.hero.activateEquip();
				GameManager.instance.clearTransientSlots();
				child = new MessageBox(this, textBundle.getRecord(10));
			}
		}
	}

	public void updateLayout() {
		update(originX, originY);
	}

	public void paint(int x, int y) {
		Graphics gr = BaseCanvas.currentGraphics;
		BasePanel.drawFrame(gr, x, y, true, false);
		x += 19;
		y += 29;
		gr.setColor(0);
		// All four rows are drawn whatever the list size: a 14x14 icon box, then a name box
		// listWidth wide, with rows rowHeight (17) pixels apart.
		for (int i = 0; i < 4; i++) {
			gr.fillRect(x, y + i * rowHeight, 14, 14);
			gr.fillRect(x + rowHeight, y + i * rowHeight, listWidth, 14);
		}
		gr.setColor(8355711);
		TextRenderer.drawTextAligned(gr, BaseCanvas.centerX, y - 27, textBundle.getRecord(0),
				1, 1);
		// x becomes the centre of the name column: row start + 17 + 36.
		x = x + rowHeight + 36;
		for (int i = 0; i < GameManager.companionList.size(); i++) {
			// icon column sits left of the centred name column
			GameCanvas.drawArrow(x - 52, y + 1 + i * rowHeight, (byte) 23);
			TextRenderer.drawTextAligned(gr, x, y + 2 + i * rowHeight, ((Companion) GameManager.companionList
					.elementAt(i)).spriteData, 1, 1);
		}
		// Each row past the last companion, up to four, shows placeholder record 12.
		for (int i = GameManager.companionList.size(); i < 4; i++)
			TextRenderer.drawTextAligned(gr, x, y + 2 + i * rowHeight, textBundle.getRecord(12), 1,
					1);
		gr.setColor(16777215);
		// The marker is drawn 71 pixels left of the name centre, on the equipped companion's row.
		TextRenderer.drawText(gr, x - 71, y + 2 + GameManager.hero.equipIndex * rowHeight, textBundle
				.getRecord(11), 1);
	}

	public void paintCursor(int x, int y) {
		// The boxes are one pixel smaller than the 14-high boxes drawn by paint, at the same
		// offsets.
		drawLevelBorder(x + 19, y + 29 + selected * rowHeight, 14 - 1, 14 - 1);
		drawLevelBorder(x + 19 + rowHeight, y + 29 + selected * rowHeight, listWidth - 1, 14 - 1);
	}

	public static DataFile textBundle;
	public final byte iconOffset = 19;
	public final int listWidth = 72;
	public final int rowHeight = 14 + 3;
	public static int originX, originY;
	public static CompanionScreen instance;
}
