/*
 * Shows one shop's item list for one category and handles buying from it. The list comes from
 * ShopScreen.shopItems, indexed by shopType and category. Up and down move the selection with
 * wraparound. Left and right only flag a category change, and paint reloads the list on the next
 * frame. Confirm opens a one-entry buy menu. onSelect checks gold and bag space, then either buys
 * one item or, for shop type 2, opens a QuantitySelector. A menuId of 50 carries the chosen
 * quantity, and buy adds the item to a bag and subtracts cost from gold.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemShop extends BasePanel {
   
   /**
    * Type 2 has one category and lets the player pick a quantity; other types have five categories
    * and buy one item at a time.
    */
   public byte shopType;
   
   public byte categoryCount;
   
   public int itemCount;
   
   public byte category;
   
   /**
    * Set by key handling and cleared by paint, so the list is swapped at the start of the next
    * frame rather than mid-input.
    */
   public boolean categoryChanged;
   
   /**
    * Total price of the pending purchase; it must be set before buy is called, since buy subtracts
    * it from gold.
    */
   public int cost;
   
   public int selection;
   
   public Vector items;
   
    public ItemShop(BasePanel parentPanel, byte type) {
        super(parentPanel, (byte)6);
        this.shopType = 0;
        this.categoryCount = 0;
        this.itemCount = 0;
        this.category = 0;
        this.cost = 0;
        this.selection = 0;
        this.animated = true;
        this.categoryChanged = false;
        this.shopType = type;
        this.selection = 0;
        this.category = 0;
        // With one category, left and right keep category at 0: (0 + 1 - 1) % 1 = 0.
        if(this.shopType == 2)
            this.categoryCount = 1;
        else
            this.categoryCount = 5;
        // Must come after shopType and category are set, because both pick the list row.
        this.loadItems();
    }
    
    public boolean onKey(int action, int keyCode) {
        // An open child panel or menu gets keys first.
        if(this.dispatchKey(action, keyCode))
            return true;
        // Back reports choice 3 of menu 5 to the parent; in ShopScreen that reaches the default
        // case and resets its selection to 0.
        if(keyCode == 8)
            this.parent.onSelect((byte)5, (byte)3);
        else {
            if(action == 8 || keyCode == 53) {
                // Opens menu id 2 with a single entry, so picking it returns through onSelect as
                // menuId 2, choice 0.
                this.openSubMenu((byte)2, 2, new byte[][]{ShopScreen.shopText.getRecord(17)});
                return true;
            }
            
            // Adding itemCount - 1 steps back without going negative; for example, with 5 items, 0
            // becomes 4.
            if(action == 1 || keyCode == 50)
                this.selected = (byte)((this.selected + this.itemCount - 1) % this.itemCount);
            else if(action == 6 || keyCode == 56)
                this.selected = (byte)((this.selected + 1) % this.itemCount);
            else if(action == 2 || keyCode == 52) {
                // The list itself is reloaded later in paint, not here.
                this.category = (byte)((this.category + this.categoryCount - 1) % this.categoryCount) ;
                this.categoryChanged = true;
            } else if(action == 5 || keyCode == 54) {
                this.category = (byte)((this.category + 1) % this.categoryCount) ;
                this.categoryChanged = true;
            }
        } 
        return true;
    }
    
    public void onSelect(byte menuId, byte choice) {
        super.onSelect(menuId, choice);
        Item item = this.itemAt(this.selected);
        // The bag that buy fills.
        ItemStorage bag = ItemStorage.isQuickUseType(item.typeCode) ? GameManager.sideBag : GameManager.mainBag;
        boolean isBuyMenu = menuId == 2;
        // item.result is used as the unit price.
        if(isBuyMenu & choice == 0) {
            // Gold is checked first, then space in the bag that buy fills; shops other than type 2
            // buy a single item at once.
            this.cost = item.result;
            if(this.cost > GameManager.gold)
                this.child = new MessageBox(this,
                        ShopScreen.shopText.getRecord(18));
            else if(!bag.canAdd(item.typeCode, item.tabId, 1))
                this.child = new MessageBox(this,
                        GameAssets.itemTypeText.getRecord(7));
            else if(this.shopType == 2)
                this.child = new QuantitySelector(this, item.result, 99);
            else
                this.buy(item.typeCode, item.tabId, 1);
        } else if(menuId == 50) {
            // Here choice is the quantity, so the total is price times count; for example, 12 gold
            // × 3 = 36.
            byte quantity = choice;
            this.cost = item.result * quantity;
            if(this.cost > GameManager.gold)
                this.child = new MessageBox(this,
                        ShopScreen.shopText.getRecord(18));
            else if(!bag.canAdd(item.typeCode, item.tabId, quantity))
                this.child = new MessageBox(this,
                        GameAssets.itemTypeText.getRecord(7));
            else
                this.buy(item.typeCode, item.tabId, quantity);
        } 
    }
    
    /**
     * Creates a new Item and fills the quick-use side bag or the main bag, the same choice
     * onSelect used for its space check; quantity is narrowed to a byte.
     */
    public void buy(byte type, byte subtype, int quantity) {
        if(ItemStorage.isQuickUseType(type))
            GameManager.sideBag.fill(Item.create(type, subtype, true, false), (byte)quantity);
        else
            GameManager.mainBag.fill(Item.create(type, subtype, true, false), (byte)quantity);
        GameManager.gold -= this.cost;
        this.child = new MessageBox(this, ShopScreen.shopText.getRecord(20));
    }

    public void loadItems() {
        // Lists are stored in blocks of five per shop type; for example, type 1, category 3 reads
        // row 8.
        this.items = ShopScreen.shopItems[this.shopType * 5 + this.category];
        this.itemCount = this.items.size();
    }

    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        if(this.categoryChanged) {
            this.loadItems();
            this.selected = 0;
            this.categoryChanged = false;
        } 
        // Six rows per page: with selected 8, page 1 shows items 6 to 11 and highlights row 8 % 6
        // = 2.
        int page = this.selected / 6;
        drawFrame(graphics, x, y, false, false);
        this.drawFrameSides(graphics, x + 16, y);
        int detailX = x + 4 + 14 + 1;
        int detailY = y + 20;
        graphics.setColor(0);
        // The detail area is cleared each frame before the selected item's card is drawn into it.
        graphics.fillRect(detailX, detailY, 96, 89);
        for(int row = 0; row < 6; row++) {
            Item item = this.itemAt(row + page * 6);
            // itemAt returns null past the end, so the last page may show fewer than six rows.
            if(item != null) {
                graphics.setColor(0);
                graphics.fillRect(x + 4, y + 20 + row * 15, 14, 14);
                if(row == this.selected % 6)
                    this.drawItemCard(graphics, detailX + 2, detailY + 2, item, true, true,
                            false);
                GameCanvas.drawArrow(x + 1 + 4,
                        y + 1 + 20 + row * 15, item.typeCode);
            } 
        }
        // Shows the 1-based position out of itemCount, with the player's gold in the lower corner.
        int counterX = x + 120 - 7;
        this.drawLabeledBar(graphics, counterX, y + 13, this.selected + 1,
                this.itemCount);
        this.drawCornerIcon(graphics, counterX, y + 117 - 7, GameManager.gold);
    }
    
    public void drawFrameSides(Graphics graphics, int x, int y) {
        graphics.setColor(6970180);
        graphics.fillRect(x, y, 40, 13);
        graphics.setColor(15128512);
        // The title record uses the same shopType * 5 + category layout as the item lists, offset
        // by 6.
        TextRenderer.drawTextAligned(graphics, x + 20, y + 2,
                ShopScreen.shopText.getRecord(6 + this.shopType * 5
                                + this.category), 1, 1);
        // The brackets mark category switching, so they are left out for type 2, which has one
        // category.
        if(this.shopType != 2)
            drawBrackets(graphics, x - 12, y + 6, 63, 8355711, true);
    }
    
    public Item itemAt(int index) {
        // Only the upper bound is checked; callers pass non-negative indexes.
        if(index < this.items.size())
            return (Item)this.items.elementAt(index);
        else
            return null;
    }
    
    public void paintCursor(int x, int y) {
        // The cursor box sits over the icon cell of row selected % 6, 15 px per row.
        drawLevelBorder(x + 4, y + 20 + this.selected % 6 * 15,
                14, 14);
    }
}
