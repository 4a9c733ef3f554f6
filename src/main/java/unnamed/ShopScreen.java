/*
 * A single top-level shop menu. getInstance creates it and computes a centred origin for a 120 ×
 * 117 panel. loadMenu loads the shared item lists once and reloads the text each time. Entry 0
 * opens a submenu whose first three choices create an ItemShop of type 0 to 2. The other entry
 * opens an item list when the main bag has more than one slot. close drops the instance and the
 * text, then switches to screen 3.
 */
package unnamed;

import java.util.Vector;

public class ShopScreen extends BasePanel {
   
   /**
    * Shared with ItemShop for titles and prompts; close sets it to null, and loadMenu loads it
    * again.
    */
   public  static DataFile shopText;
   
   public  static int originX;
   
   public  static int originY;
   
   public  static ShopScreen instance;
   
   /**
    * Loaded only once and kept after close; ItemShop reads row shopType * 5 + category.
    */
   public  static Vector[] shopItems;
   
   public byte[][] menuItems;
   
   public int height;
   
    public static final ShopScreen getInstance() {
        if(instance == null) {
            instance = new ShopScreen();
            // Centres the 120 × 117 panel; for example, a width of 176 gives (176 - 120) >> 1 =
            // 28.
            originX = BaseCanvas.screenWidth - 120 >> 1;
            originY = BaseCanvas.screenHeight - 117 >> 1;
        } 
        return instance;
    }
    
    public ShopScreen() {
        super(null, (byte)2);
    }
    
    public void loadMenu() {
        try {
            if(shopItems == null)
                shopItems = Item.loadShopLists();
            shopText = new DataFile("/t/shop");
            this.menuItems = shopText.getRecords3(0, 1, 2);
            this.animated = true;
            // 6 px of padding plus 16 px per entry; three entries give 54.
            this.height = 6 + 16 * this.menuItems.length;
            GameCanvas.instance.requestRedraw();
        } catch (Exception ignored) {
        } 
    }
    
    private void close() {
        // Clearing the static instance makes the next getInstance build a fresh menu.
        instance = null;
        shopText = null;
        GameManager.setScreenId(3);
        GameLoop.instance.applyFrameDelay();
        GameCanvas.needRedraw = true;
    }
    
    public boolean onKey(int action, int keyCode) {
        if(this.dispatchKey(action, keyCode))
            return true;
        if(keyCode == 8) {
            this.close();
            return true;
        }
        if(action == 8 || keyCode == 53)
            if(this.selected == 0) {
                // Four entries: the three shop types plus record 16.
                this.openSubMenu((byte)5, 3,
                        shopText.getRecords4(3, 4, 5, 16));
            } else if(GameManager.mainBag.slots.size() > 1)
                this.child = new ItemListPanel(this);
            else
                this.child = new MessageBox(this,
                        shopText.getRecord(23));
        return this.handleVertical(action, keyCode);
    }
    
    public void onSelect(byte menuId, byte choice) {
        super.onSelect(menuId, choice);
        if(menuId == 5)
            switch(choice) {
            case 0:
                this.child = new ItemShop(this, (byte)0);
                break;
            case 1:
                this.child = new ItemShop(this, (byte)1);
                break;
            case 2:
                this.child = new ItemShop(this, (byte)2);
                break;
            default:
                // Choice 4 moves the selection to 1, and choice 3, which ItemShop also sends on
                // back, resets it to 0.
                this.selected = (byte)(choice == 4 ? 1 : 0);
            } 
    }

    public void paint(int x, int y) {
        PopupMenu.drawNameList(BaseCanvas.currentGraphics, this.menuItems, this.height);
    }
    
    public void centerMenu() {
        this.update(originX, originY);
    }

    public void paintCursor(int x, int y) {
        // Cursor rows are 15 px apart, starting 22 px below the vertically centred menu top.
        drawLevelBorder(BaseCanvas.centerX - 43,
                (BaseCanvas.screenHeight - this.height >> 1) + 22
                        + 15 * this.selected,
                85, 13);
    }
}
