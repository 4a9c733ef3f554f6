package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The NPC services on map 0 (shop, forge, sage, companion keeper) and the warehouse
 * from the title. Stand spots: merchant (3,16), smith (5,18), keeper (9,18) facing up; elder
 * (3,19), sage (11,19) facing down. Row 19 is free of NPCs, so every walk goes through it.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest {
    static final int F = Emu.FIRE, C = Emu.CLEAR, U = Emu.UP, D = Emu.DOWN, L = Emu.LEFT, R = Emu.RIGHT;
    static final int SHOP = 7, FORGE = 8, KEEPER = 9, SAGE = 6;

    /** Walks to the stand spot, faces the NPC and talks until its screen (or the field) shows. */
    private static void visit(int x, int y, int face, int screen) {
        if (GameManager.hero.tileX != x || GameManager.hero.tileY != y) {
            Emu.walkTo(GameManager.hero.tileX, 19);
            Emu.walkTo(x, y);
        }
        Emu.key(face);
        Emu.waitIdle();
        Emu.key(F);
        Emu.waitScreen(4, 10);
        for (int i = 0; i < 40 && GameManager.screenId != screen; i++) {
            Emu.key(F);
            Emu.sleep(300);
        }
        Emu.waitScreen(screen, 10);
        Emu.sleep(300);
    }

    private static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Emu.key(codes[i]);
        }
        Emu.sleep(400);
    }

    private static BasePanel top(BasePanel p) {
        while (p.child != null) {
            p = p.child;
        }
        return p;
    }

    /** Text of the message box on top of the panel chain, or the top panel's class name. */
    private static String shown(BasePanel p) {
        p = top(p);
        return p instanceof MessageBox ? new String(((MessageBox) p).data) : p.getClass().getSimpleName();
    }

    private static int bag(int type) {
        return GameManager.mainBag.countOf((byte) type, (byte) 0);
    }

    /** Cursor steps down to the first stack of type in a list of main bag slots 1.. */
    private static void toRow(int type) {
        Emu.keys(D, GameManager.mainBag.indexOf((byte) type, (byte) 0) - 1);
    }

    /** A quantity selector (starting at 1), if one is open, is set to qty and confirmed. */
    private static void quantity(int qty) {
        if (top(ShopScreen.instance) instanceof QuantitySelector) {
            Emu.keys(R, qty - 1);
            press(F);
        }
    }

    /** The last keys close the NPC's screen; the field shows again. */
    private static void leave(int... codes) {
        press(codes);
        Emu.waitScreen(3, 5);
    }

    /** In the shop menu: buys row of category 0-2 (qty through the selector); returns the message. */
    private static String buy(int category, int row, int qty) {
        press(F);
        Emu.keys(D, category);
        press(F);
        Emu.keys(D, row);
        press(F, F);
        quantity(qty);
        String text = shown(ShopScreen.instance);
        press(F, C);
        return text;
    }

    /** In the shop menu: sells qty of the first stack of type; leaves the cursor on Sell. */
    private static String sell(int type, int qty) {
        press(D, F);
        toRow(type);
        press(F);
        if (top(ShopScreen.instance) instanceof PopupMenu) {
            press(F);
        }
        quantity(qty);
        String text = shown(ShopScreen.instance);
        press(F, C);
        return text;
    }

    @Test
    public void a_servicesRefuseWithoutGold() {
        Emu.toTitle();
        Emu.newGame(0);
        assertEquals(0, GameManager.gold);
        visit(3, 16, U, SHOP);
        assertEquals("Not enough gold.", buy(0, 0, 1));
        assertEquals(2, GameManager.mainBag.slots.size());
        assertEquals("Take it off first.", sell(1, 1)); // the equipped axe
        assertEquals(2, GameManager.mainBag.slots.size());
        leave(C);
        visit(9, 18, U, KEEPER);
        press(D, F, F);
        assertEquals("Not enough gold.", shown(CompanionScreen.instance));
        assertEquals(1, GameManager.companionList.size());
        leave(F, C, C);
        visit(5, 18, U, FORGE);
        press(F);
        assertEquals("Nothing needs repair.", shown(ForgeScreen.instance));
        leave(F);
        visit(5, 18, U, FORGE);
        press(D, F);
        assertEquals("You have no recipes.", shown(ForgeScreen.instance));
        leave(F);
        visit(11, 19, D, SAGE);
        assertEquals("Nothing can be upgraded.", shown(ItemUpgradeScreen.getInstance()));
        leave(F);
    }

    @Test
    public void b_shopBuysAndSellsWithQuantity() {
        visit(3, 19, D, 3); // the elder's gifts
        visit(3, 16, U, SHOP);
        assertEquals("Bought.", buy(0, 0, 1)); // short sword 200
        assertEquals("Bought.", buy(1, 0, 1)); // cap 150
        assertEquals("Bought.", buy(2, 0, 11)); // 11 potions at 20
        buy(2, 6, 1); // recipe 100, to the side bag
        buy(2, 5, 2); // 2 pet stones at 500
        assertEquals(30000 - 200 - 150 - 220 - 100 - 1000, GameManager.gold);
        assertEquals(11, bag(24));
        assertEquals(2, GameManager.sideBag.countOf((byte) 23, (byte) 0));
        assertEquals(2, bag(22));
        assertEquals(1, bag(5));
        assertEquals("Sold.", sell(24, 5)); // 5 x 20/4
        assertEquals(6, bag(24));
        press(U);
        assertEquals("Sold.", sell(5, 1)); // 150/4
        assertEquals(0, bag(5));
        assertEquals(28330 + 25 + 37, GameManager.gold);
        leave(C);
    }

    @Test
    public void c_shopChecksGoldAndRoom() {
        int gold = GameManager.gold;
        GameManager.gold = 100;
        visit(3, 16, U, SHOP);
        assertEquals("Not enough gold.", buy(2, 0, 6)); // 6 x 20 > 100
        assertEquals(100, GameManager.gold);
        assertEquals(6, bag(24));
        GameManager.gold = gold;
        int size = GameManager.mainBag.slots.size();
        while (GameManager.mainBag.slots.size() < 28) {
            GameManager.mainBag.addItem(Item.create((byte) 6, (byte) 0, true, false), 1);
        }
        String full = new String(GameAssets.itemTypeText.getRecord(7));
        assertEquals(full, buy(0, 0, 1)); // a sword needs a free slot
        assertEquals("Bought.", buy(2, 0, 2)); // potions join their stack
        assertEquals(8, bag(24));
        assertEquals("Bought.", buy(2, 6, 1)); // a recipe goes to the side bag, which has room
        assertEquals(3, GameManager.sideBag.countOf((byte) 23, (byte) 0));
        assertEquals(gold - 140, GameManager.gold);
        while (GameManager.mainBag.slots.size() > size) {
            GameManager.mainBag.removeAt((byte) size);
        }
        leave(C);
    }

    @Test
    public void d_forgeCraftsFromRecipe() {
        int gold = GameManager.gold;
        visit(5, 18, U, FORGE);
        press(D, F, F, F); // craft, first recipe, confirm
        assertEquals(gold - 1000, GameManager.gold);
        assertEquals(2, GameManager.sideBag.countOf((byte) 23, (byte) 0));
        assertEquals(0, bag(20));
        assertEquals(9, bag(24));
        leave(F);
        visit(5, 18, U, FORGE);
        press(D, F, F, F); // no ore left
        assertEquals("Materials are missing.", shown(ForgeScreen.instance));
        assertEquals(gold - 1000, GameManager.gold);
        leave(F, R, F);
    }

    @Test
    public void e_forgeRepairsAndSageUpgrades() {
        StatsRecord sword = (StatsRecord) GameManager.mainBag.getAt(GameManager.mainBag.indexOf((byte) 0, (byte) 0));
        sword.durability = 10; // worn (nothing in play lowers it yet)
        int gold = GameManager.gold;
        visit(5, 18, U, FORGE);
        press(F, F, F); // repair, the sword, confirm
        assertEquals(sword.defense, sword.durability);
        assertEquals(gold - 1000, GameManager.gold);
        leave(F);
        visit(11, 19, D, SAGE);
        press(F, F); // the sword, upgrade
        assertEquals(1, sword.level);
        assertEquals(13, ((Weapon) sword).getAttackPower());
        assertEquals(gold - 2000, GameManager.gold);
        leave(F, C);
    }

    @Test
    public void f_keeperSellsAndManagesCompanions() {
        int gold = GameManager.gold;
        visit(9, 18, U, KEEPER);
        press(D, F, F); // empty row 1: buy
        assertEquals(2, GameManager.companionList.size());
        assertEquals(gold - 10000, GameManager.gold);
        Companion bought = (Companion) GameManager.companionList.elementAt(1);
        press(F, D, D, F, F); // make active, yes
        assertEquals(1, GameManager.hero.equipIndex);
        assertTrue(GameManager.hero.currentItem == bought);
        press(F, F, F, F); // skills, first skill's details
        assertEquals("SkillInfoPanel", shown(CompanionScreen.instance));
        press(F, C, F, D, F, F, F, D, F); // equipment: a stone, confirm
        assertEquals(0, bought.getStage());
        assertEquals(1, bag(22));
        assertEquals("SkillMenu", shown(CompanionScreen.instance));
        press(F, U, F, D, D, D, F, L, F); // row 0: release, yes
        assertEquals(1, GameManager.companionList.size());
        assertEquals(0, GameManager.hero.equipIndex);
        assertTrue(GameManager.hero.currentItem == bought);
        leave(C);
    }

    @Test
    public void g_warehouseGoldFromTheTitle() throws Exception {
        visit(3, 16, U, SHOP);
        buy(2, 4, 3); // 3 iron ore
        leave(C);
        for (int i = 0; i < 2; i++) { // two finds in the small bag
            GameManager.smallBag.addItem(Item.create((byte) 34, (byte) 0, true, false), 1);
        }
        press(C); // field menu
        Emu.waitScreen(5, 5);
        press(U, F, F); // system tab, save
        assertEquals("Game saved.", shown(ItemMenu.instance));
        press(F, D, D, D, F, L, F); // quit to the title, yes
        Emu.waitScreen(2, 30);
        byte[] checkpoint = Files.readAllBytes(Emu.gameFile("n1").toPath());
        assertTrue(Files.readAllBytes(Emu.gameFile("g1").toPath()).length > 0);
        press(U, F, F, F); // warehouse row, slot 1, yes
        assertTrue(top(TitleMenu.instance) instanceof WarehouseMenu);
        int gold = GameManager.gold;
        assertTrue(gold > 1000);
        press(F, D, F); // gold: withdraw with nothing stored
        assertEquals("No gold", shown(TitleMenu.instance));
        press(F, U, F, D, F); // deposit all but 1
        assertEquals(1, GameManager.gold);
        assertEquals(gold - 1, Hero2WarehouseStore.loadGold());
        press(D, F, L, L, L, D, F); // withdraw all but 1000
        assertEquals(gold - 1000, GameManager.gold);
        assertEquals(1000, Hero2WarehouseStore.loadGold());
        assertFalse(Arrays.equals(checkpoint, Files.readAllBytes(Emu.gameFile("n1").toPath())));
        press(C);
    }

    @Test
    public void h_warehouseItems() {
        press(D, F); // items
        press(R); // bag tab
        toRow(0);
        press(F, D, F); // sword: deposit
        assertEquals(0, bag(0));
        assertEquals(1, Hero2WarehouseStore.itemCount());
        press(R);
        toRow(20);
        press(F, D, F, R, F); // ore: deposit 2 of 3
        assertEquals(1, bag(20));
        assertEquals(2, ConnectScreen.itemList.size());
        press(F, D, F); // stored sword: withdraw
        assertEquals(1, bag(0));
        assertEquals(1, Hero2WarehouseStore.itemCount());
        press(F, F, L, F); // stored ore: discard, yes
        assertEquals(0, Hero2WarehouseStore.itemCount());
        assertEquals(1, bag(20));
        press(R);
        toRow(24);
        press(F, F, L, F); // potions in the bag: discard, yes
        assertEquals(0, bag(24));
        press(C);
    }

    @Test
    public void i_warehouseSmallBag() throws Exception {
        byte[] checkpoint = Files.readAllBytes(Emu.gameFile("n1").toPath());
        press(D, F, F, F); // small bag, first find: discard
        assertEquals(1, GameManager.smallBag.slots.size());
        assertFalse(Arrays.equals(checkpoint, Files.readAllBytes(Emu.gameFile("n1").toPath())));
        press(F, D, F); // the other: send to storage
        assertEquals(0, GameManager.smallBag.slots.size());
        assertEquals(1, Hero2WarehouseStore.itemCount());
        assertEquals(34, ((Item) ConnectScreen.itemList.elementAt(0)).typeCode);
        press(C, C, C);
        assertTrue(TitleMenu.instance.child == null);
    }
}
