package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title menu (screen 2). One row is shown at a time where the title prompt stands. Rows are fixed
 * by what the children hand back in selected: 0 new game, 1 continue, 2 settings, 3 help and
 * 4 warehouse. Rows 1 and 4 are skipped while no slot could be read.
 */
public final class TitleMenu extends BasePanel {

    public static TitleMenu instance;

    private static int originX;

    private static int originY;

    /**
     * The origin centres a 120x117 panel, which the warehouse panels draw at.
     */
    public static final TitleMenu getInstance() {
        if (TitleMenu.instance == null) {
            TitleMenu.instance = new TitleMenu();
            TitleMenu.originX = BaseCanvas.screenWidth - 120 >> 1;
            TitleMenu.originY = BaseCanvas.screenHeight - 117 >> 1;
        }
        return TitleMenu.instance;
    }

    /**
     * The slot summaries must be read before the menu shows, since MenuScreen reads loadedSlots
     * and the continue row depends on loadedCount.
     */
    private TitleMenu() {
        super(null, (byte) 5);
        GameManager.instance.loadAllSlots();
    }

    public static final void release() {
        TitleMenu.instance = null;
        Hero2TextPatch.releaseTitleResources();
    }

    public final void redrawAll() {
        this.invalidateChild();
    }

    public final void update() {
        this.update(TitleMenu.originX, TitleMenu.originY);
    }

    public boolean onKey(int action, int keyCode) {
        if (this.dispatchKey(action, keyCode)) {
            return true;
        }
        if (action == 8 || keyCode == 53) {
            switch (this.selected) {
                case 0:
                    this.child = new MenuScreen(this, (byte) 10);
                    break;
                case 1:
                    this.child = new MenuScreen(this, (byte) 1);
                    break;
                case 2:
                    this.child = new SettingsScreen(this, false);
                    break;
                case 3:
                    this.child = new HelpPanel(this, false);
                    break;
                case 4:
                    this.child = new MenuScreen(this, (byte) 4);
                    break;
            }
            return true;
        }
        if (this.handleVertical(action, keyCode)) {
            // Continue and warehouse both pick a saved slot, so while no slot could be read a
            // further step in the same direction passes over them.
            while ((this.selected == 1 || this.selected == 4) && GameManager.loadedCount < 1) {
                this.handleVertical(action, keyCode);
            }
        }
        return true;
    }

    /**
     * The row stands where the title prompt is drawn: at the patch layout's menu line when it has
     * one, otherwise at the prompt line of TitleScreen.
     */
    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        GameCanvas.instance.drawTitle(graphics);
        int rowY = Hero2TextPatch.titleMenuY();
        if (rowY < 0) {
            rowY = BaseCanvas.centerY + (BaseCanvas.centerY >> 1) - 14 + 3;
        }
        this.drawTopBar(graphics, BaseCanvas.centerX, rowY - 2, true);
        graphics.setColor(16777215);
        TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, rowY, GameAssets.heroText.getRecord(this.selected), 0, 1);
        graphics.setColor(14467940);
        this.drawArrows(graphics, BaseCanvas.centerX, rowY - 7, 20);
    }
}
