/*
 * Single forge panel reached through getInstance(), which builds it and the origin that centres a
 * 120 by 117 area. loadResources() reads "/t/rf" and opens a pop-up menu with id 4 from three of
 * its entries. onSelect() answers that menu by opening a craft menu or a purchase panel.
 * Cancelling or any other menu id calls dispose(), which drops the singleton and returns to screen
 * id 3.
 */
package unnamed;

public class ForgeScreen extends BasePanel
{
    public DataFile resource;
    
    public static int originX;
    
    public static int originY;
    
    public static ForgeScreen instance;
    
    public static ForgeScreen getInstance() {
        if (ForgeScreen.instance == null) {
            ForgeScreen.instance = new ForgeScreen();
            // Subtraction binds before the shift, so a width of 240 gives (240-120)>>1 = 60.
            ForgeScreen.originX = BaseCanvas.screenWidth - 120 >> 1;
            ForgeScreen.originY = BaseCanvas.screenHeight - 117 >> 1;
        }
        return ForgeScreen.instance;
    }
    
    public ForgeScreen() {
        super(null, (byte)2);
    }
    
    public void loadResources() {
        try {
            this.resource = new DataFile("/t/rf");
            GameCanvas.instance.requestRedraw();
            // The menu is built from entries 0, 1 and 2 of the file and reports back with id 4.
            super.child = new PopupMenu(this, (byte)4, (byte)2, this.resource.getEntries(0, 1, 2));
        }
        catch (Exception ex) {
            // Loading failures are ignored; the menu is simply not opened
        }
    }
    
    public void dispose() {
        // Clearing the singleton makes the next getInstance() build a new panel and recompute the
        // origin.
        ForgeScreen.instance = null;
        this.resource = null;
        GameManager.setScreenId(3);
        GameLoop.instance.applyFrameDelay();
        GameCanvas.needRedraw = true;
    }
    
    public boolean onKey(final int n, final int n2) {
        // An open child panel gets the key first.
        if (this.dispatchKey(n, n2)) {
            return true;
        }
        if (n2 == 8) {
            this.dispose();
            return true;
        }
        return this.handleGrid(n, n2);
    }
    
    public void onSelect(final byte b, final byte b2) {
        super.onSelect(b, b2);
        // For menu 4, -1 closes the forge, 0 opens crafting, and any other index opens purchasing.
        if (b == 4) {
            if (b2 == -1) {
                this.dispose();
            }
            else if (b2 == 0) {
                super.child = new CraftMenu(this);
            }
            else {
                super.child = new PurchasePanel(this);
            }
        }
        else {
            this.dispose();
        }
    }
    
    public void paintAtOrigin() {
        this.update(ForgeScreen.originX, ForgeScreen.originY);
    }
    
    @Override
    public void paint(final int n, final int n2) {
    }
}
