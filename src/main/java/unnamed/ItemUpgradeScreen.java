package unnamed;

/**
 * NPC screen 6 (script command 31): holds the forge's repair panel, CraftMenu, in its upgrade
 * form, the way the forge (ForgeScreen) holds it for repair. Texts come from the forge table
 * /t/rf.
 */
public final class ItemUpgradeScreen extends ForgeScreen {
    private static ItemUpgradeScreen instance;

    public static final ItemUpgradeScreen getInstance() {
        if (ItemUpgradeScreen.instance == null) {
            ItemUpgradeScreen.instance = new ItemUpgradeScreen();
        }
        return ItemUpgradeScreen.instance;
    }

    public void loadResources() {
        this.resource = new DataFile("/t/rf");
        GameCanvas.instance.requestRedraw();
        this.child = new CraftMenu(this);
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh screen.
     */
    public void dispose() {
        ItemUpgradeScreen.instance = null;
        super.dispose();
    }

    /**
     * Centres the 120x117 panel, as the forge does.
     */
    public void draw() {
        this.update(BaseCanvas.screenWidth - 120 >> 1, BaseCanvas.screenHeight - 117 >> 1);
    }
}
