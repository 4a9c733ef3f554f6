package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * System tab of the field menu. Rows 0 save, 1 help, 2 settings, 3 back to the title and 4 gift;
 * HelpPanel hands back 1 and SettingsScreen 2, so those rows must keep their places.
 */
public final class SystemMenu extends BasePanel {

    public SystemMenu(BasePanel parent) {
        super(parent, (byte) 5);
    }

    public boolean onKey(int action, int keyCode) {
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeSubMenu(7);
        } else if (action == 8 || keyCode == 53) {
            switch (this.selected) {
                case 0:
                    // A failed write says so. /gN is written before /nN, so a failed /nN leaves
                    // a new /gN.
                    try {
                        GameManager.instance.saveGame();
                        this.child = new MessageBox(this, ItemMenu.menuIcons.getRecord(21));
                    } catch (IOException e) {
                        this.child = new MessageBox(this, ItemMenu.menuIcons.getRecord(38));
                    }
                    break;
                case 1:
                    this.child = new HelpPanel(this, true);
                    break;
                case 2:
                    this.child = new SettingsScreen(this, true);
                    break;
                case 3:
                    // Type 10 opens on the second button, so a stray confirm keeps the game.
                    this.openSubMenu((byte) 10, 2, new byte[][]{ItemMenu.menuIcons.getRecord(22)});
                    break;
                case 4:
                    this.child = new Hero2GiftMenu(this);
                    break;
            }
        } else {
            this.handleVertical(action, keyCode);
        }
        return true;
    }

    /**
     * Only the first button of the quit prompt acts: action 7 with variant 1 closes the field
     * menu and loads the title.
     */
    public void onSelect(byte menuId, byte option) {
        super.onSelect(menuId, option);
        if (menuId == 10 && option == 0) {
            GameManager.setPendingCommand((byte) 7, (byte) 1);
        }
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        // Title is the tab name (record 12); the rows are records 0 to 4.
        this.drawOptionList(graphics, 12, 0, x, y, false);
    }
}
