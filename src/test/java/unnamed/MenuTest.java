/*
 * Drives one game session through the field menu with simulated keys, each test continuing from
 * the state the previous one left. This makes the name-ascending order essential: later tests rely
 * on the quest from b_, the sword from e_, the key bindings from f_ and g_, and the save from k_.
 * Most tests are bracketed by openTab and closeMenu. CLEAR opens screen 5, DOWN presses pick a tab
 * and FIRE opens it, and CLEAR is pressed until screen 3, the field, returns. Assertions read game
 * state straight from GameManager, Hero2 and the bags. snapshot turns saved state into a string,
 * so l_ can compare the game after continue with the state k_ saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Field menu and its tabs, skill keys, quick item, save and continue. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int FIRE = Emu.FIRE, CLEAR = Emu.CLEAR, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT,
            DOWN = Emu.DOWN;
    /**
     * Item type used as the healing potion throughout.
     */
    private static final byte POTION = 24;

    @Test
    public void a_clearOpensAndClosesFieldMenu() {
        Emu.toTitle();
        Emu.newGame(0);
        Emu.key(CLEAR);
        // Screen 5 is the field menu and screen 3 the field.
        Emu.waitScreen(5, 10);
        Emu.key(CLEAR);
        Emu.waitScreen(3, 10); // menu closed
    }

    @Test
    public void b_questLogListsQuestFromElder() throws Exception {
        // Before the elder is met, tab 5 lists no quests.
        assertEquals(0, openTab(5).count);
        closeMenu();
        // Stands beside the elder, faces left and talks. FIRE is then repeated, at most 40 times,
        // while screen 4 stays up.
        Emu.walkTo(4, 20);
        Emu.key(LEFT);
        Emu.waitIdle();
        Emu.key(FIRE);
        Emu.waitScreen(4, 10);
        for (int i = 0; i < 40 && GameManager.screenId == 4; i++) {
            Emu.key(FIRE);
        }
        Emu.waitScreen(3, 10);
        assertEquals(1, openTab(5).count);
        // White pixels in the first quest row's area show that its title was drawn.
        assertTrue("quest title drawn", Emu.whitePixels(64, 134, 112, 16) > 0);
        closeMenu();
    }

    @Test
    public void c_statusTabSpendsStatPoints() throws Exception {
        // 870 experience takes the new hero to level 5; the test polls because the level may
        // change only after addExp returns.
        GameManager.hero.addExp(870);
        Emu.waitFor("level 5", 10, new Emu() {
            boolean done() {
                return GameManager.hero.level == 5;
            }
        });
        Hero2 hero = GameManager.hero;
        // Below, strength falls by one for each point spent here and vitality by one for each
        // skill level learned in f_ and g_.
        assertEquals(12, hero.strength);
        assertEquals(2, hero.vitality);
        int weapon = hero.weaponId, defence = hero.baseDefense;
        StatusPanel panel = (StatusPanel) openTab(0);
        assertTrue(panel.expanded);
        assertTrue("stat value drawn", Emu.whitePixels(88, 196, 11, 7) > 0);
        // One point goes on the first stat and one on the second, raising weaponId and baseDefense
        // by one each: 12 - 2 leaves 10.
        press(FIRE, RIGHT, FIRE);
        assertEquals(weapon + 1, hero.weaponId);
        assertEquals(defence + 1, hero.baseDefense);
        assertEquals(10, hero.strength);
        // Spending the last point leaves the panel read-only; fire then closes it.
        Emu.keys(FIRE, 10);
        assertEquals(0, hero.strength);
        assertTrue(!panel.expanded);
        Emu.key(FIRE);
        // Closing the read-only panel leaves the menu with no child.
        assertNull(ItemMenu.instance.child);
        closeMenu();
    }

    @Test
    public void d_inventoryTabUsesShowsAndDiscards() {
        Hero2 hero = GameManager.hero;
        ItemStorage bag = GameManager.mainBag;
        // Taking 150 HP makes the potion's heal visible. at is the potion's slot, reached with
        // that many RIGHT presses from slot 0.
        hero.addHp(-150);
        bag.fill(Item.create(POTION, (byte) 0, true, false), (byte) 2);
        int at = bag.indexOf(POTION, (byte) 0);
        BasePanel tab = openTab(1);
        Emu.keys(RIGHT, at);
        Emu.key(FIRE);
        // A usable item offers three actions.
        assertEquals("use, details, discard", 3, tab.child.count);
        Emu.key(FIRE);
        // Use fills HP to max and takes the stack from 2 to 1.
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(1, bag.getAt(at).count);
        // Reopens the actions and picks details.
        press(FIRE, DOWN, FIRE);
        assertTrue(tab.child instanceof ItemDetailPanel);
        press(FIRE, FIRE, DOWN, DOWN, FIRE, LEFT, FIRE); // close details, discard, confirm
        // indexOf gives -1 once no potion stack is left.
        assertEquals(-1, bag.indexOf(POTION, (byte) 0));
        // The equipped weapon (slot 1) offers details and discard, and discard is refused.
        Emu.keys(LEFT, at - 1);
        Emu.key(FIRE);
        assertEquals(2, tab.child.count);
        // DOWN picks discard, and the refusal arrives as a MessageBox.
        press(DOWN, FIRE);
        assertTrue(tab.child instanceof MessageBox);
        // Closes the box, moves LEFT to slot 0 and opens its actions, while the weapon stays in
        // slot 1.
        press(FIRE, LEFT, FIRE);
        assertTrue(bag.getAt(1) == hero.getWeapon());
        assertEquals("guide book (slot 0): details only", 1, tab.child.count);
        Emu.key(CLEAR);
        closeMenu();
    }

    @Test
    public void e_equipTabEquipsBoughtCapAndUndoes() {
        Hero2 hero = GameManager.hero;
        // Adds one item of type 5, the cap that is equipped below.
        GameManager.mainBag.fill(Item.create((byte) 5, (byte) 0, true, false), (byte) 1);
        int defence = hero.defensePower;
        openTab(2);
        // After RIGHT and two FIRE presses, the equip tab shows an inventory picker.
        press(RIGHT, FIRE, FIRE);
        assertTrue(ItemMenu.instance.child.child instanceof InventoryPanel);
        // Picks the cap, then CLEAR and FIRE keep the change. This closes the tab but leaves the
        // menu on screen 5.
        press(FIRE, CLEAR, FIRE);
        Emu.waitScreen(5, 5);
        assertNull(ItemMenu.instance.child);
        Item cap = hero.getHelmet();
        assertEquals(5, cap.typeCode);
        assertTrue(hero.defensePower > defence);
        // Removing it and then declining to keep the change puts the cap back.
        openTab(-1);
        press(RIGHT, FIRE, DOWN, FIRE);
        assertNull(hero.getHelmet());
        // CLEAR asks whether to keep the change; RIGHT then FIRE declines, which restores the same
        // cap object.
        press(CLEAR, RIGHT, FIRE);
        assertTrue(hero.getHelmet() == cap);
        // A bought sword replaces the axe (slot 3); the picker lists both, the axe first.
        GameManager.mainBag.fill(Item.create((byte) 0, (byte) 0, true, false), (byte) 1);
        openTab(-1);
        press(DOWN, FIRE, FIRE, RIGHT, FIRE, CLEAR, FIRE);
        // Type 0, the sword, is now the weapon.
        assertEquals(0, hero.getWeapon().typeCode);
        closeMenu();
    }

    @Test
    public void f_skillsTabLearnsAndBindsHeroSkill() {
        Hero2 hero = GameManager.hero;
        // The hero skill under test is the first one past the base skills of the current level, as
        // h_ also relies on.
        int skill = Hero2.slotCounts[GameManager.currentLevel];
        byte level = hero.getSkillLevel((byte) skill);
        openTab(3);
        // Learning one level spends one vitality, from 2 to 1.
        press(RIGHT, FIRE, FIRE, FIRE);
        assertEquals(level + 1, hero.getSkillLevel((byte) skill));
        assertEquals(1, hero.vitality);
        // Rows: raise, details, keys 1, 3, 7, 9. Key 3 takes the skill from key 1.
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        // activeSlots is indexed by key, and -1 marks an unbound key, so key 1 gave its skill up
        // to key 3.
        assertEquals(1, GameManager.activeSlots[1]);
        assertEquals(-1, GameManager.activeSlots[0]);
        closeMenu();
    }

    @Test
    public void g_companionTabRaisesAndBindsSkill() {
        Companion pet = GameManager.hero.currentItem;
        openTab(4);
        // Two FIRE presses raise the first companion skill to level 1, using the last vitality.
        press(FIRE, FIRE);
        assertEquals(1, pet.levels[0]);
        assertEquals(0, GameManager.hero.vitality);
        // No points left: rows are details, keys 1, 3, 7, 9.
        Emu.key(FIRE);
        // With no points left there is no raise row: details plus four keys.
        assertEquals(5, ItemMenu.instance.child.child.count);
        // Three DOWN presses reach key 7, stored at index 2 with value 10.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(10, GameManager.activeSlots[2]);
        closeMenu();
    }

    @Test
    public void h_slotKeysFireBoundSkillsAndCoolDown() {
        final Hero2 hero = GameManager.hero;
        assertTrue(Level.SPAWN_ACTIVE);
        // Starts only once slot 1, fired by key '3', has no running timer.
        waitSlotIdle(1);
        // Skill 4 needs an axe: with the sword from e_ the key spends nothing and starts no timer.
        hero.healMpPercent(100);
        Emu.key('3');
        Emu.sleep(500);
        assertEquals(hero.maxMp, hero.mp);
        // A timer at or below zero means no cooldown was started.
        assertTrue(GameManager.slotTimers[1] <= 0);
        openTab(2);
        press(DOWN, FIRE, FIRE, FIRE, CLEAR, FIRE); // weapon slot: choose, the axe, keep
        closeMenu();
        // Type 1, the axe, is held again.
        assertEquals(1, hero.getWeapon().typeCode);
        final int mp = hero.mp;
        Emu.key('3');
        Emu.waitFor("MP spent", 5, new Emu() {
            boolean done() {
                return hero.mp < mp;
            }
        });
        // The first skill past the base ones costs its own MP, not the base cost.
        // MP was full, so a regeneration tick since then would have filled it again.
        assertEquals(mp - hero.damageFor(Hero2.slotCounts[GameManager.currentLevel]), hero.mp);
        assertTrue(GameManager.slotTimers[1] > 0);
        // While the slot cools down the key does nothing: the timer keeps falling, no MP goes.
        Emu.waitIdle();
        int timer = GameManager.slotTimers[1], spent = hero.mp;
        Emu.key('3');
        Emu.sleep(500);
        assertTrue(GameManager.slotTimers[1] < timer);
        assertTrue(hero.mp >= spent);
        // Companion skill on key 7 (slot 2, value 10): its MP cost and its own cooldown.
        waitSlotIdle(2);
        hero.healMpPercent(100);
        Companion pet = hero.currentItem;
        Emu.key('7');
        // The third argument is the allowed difference. It is hero.baseSpeed for MP and 3 for the
        // timer, which may already have ticked since the press.
        assertEquals(hero.maxMp - pet.costs[0], hero.mp, hero.baseSpeed);
        assertEquals(pet.capacities[0], GameManager.slotTimers[2], 3);
    }

    @Test
    public void i_quickItemSelectsAndUsesPotions() {
        Hero2 hero = GameManager.hero;
        ItemStorage bag = GameManager.mainBag;
        bag.fill(Item.create(POTION, (byte) 0, true, false), (byte) 2);
        bag.fill(Item.create((byte) 26, (byte) 0, true, false), (byte) 1);
        int potion = bag.indexOf(POTION, (byte) 0), mana = bag.indexOf((byte) 26, (byte) 0);
        // Presses '#' up to three times until the type 26 item is selected, so the cycle below
        // starts from a known item.
        for (int i = 0; i < 3 && bag.currentIndex != mana; i++) {
            Emu.key('#');
        }
        // '#' steps 26 -> 24 -> (no 25) -> 26.
        Emu.key('#');
        assertEquals(potion, bag.currentIndex);
        Emu.key('#');
        assertEquals(mana, bag.currentIndex);
        hero.addHp(-150);
        hero.addMp(-hero.mp);
        // '0' uses the selected item. The type 26 item restores at least 40% of max MP and, as a
        // single item, empties its stack.
        Emu.key('0');
        assertTrue(hero.mp >= hero.maxMp * 40 / 100);
        // The emptied stack moves the selection on to the potions.
        assertEquals(potion, bag.currentIndex);
        Emu.key('0');
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(1, bag.countOf(POTION, (byte) 0));
        Emu.key('0');
        assertEquals(0, bag.countOf(POTION, (byte) 0));
        // No quick item is selected once none is left.
        assertEquals(-1, bag.currentIndex);
        hero.addHp(-150);
        int hp = hero.hp;
        // With no potions left, '#' and '0' must not heal the 100 or more HP a potion gives.
        press('#', '0');
        assertTrue("no potion used", hero.hp < hp + 100);
    }

    @Test
    public void j_smallBagTabDiscards() {
        // Puts one type 34 item in the small bag's first cell.
        GameManager.smallBag.addItem(Item.create((byte) 34, (byte) 0, true, true), 1);
        BasePanel tab = openTab(6);
        // RIGHT moves to an empty cell, where FIRE opens no panel.
        press(RIGHT, FIRE);
        assertNull("empty cell opens nothing", tab.child);
        // Goes back to cell 0 and through its actions to discard, which empties the cell.
        press(LEFT, FIRE, LEFT, FIRE);
        assertNull(GameManager.smallBag.getAt(0));
        closeMenu();
    }

    @Test
    public void k_systemTabSavesSlot() {
        GameManager.smallBag.addItem(Item.create((byte) 34, (byte) 0, true, true), 1);
        Emu.walkTo(6, 21);
        // The snapshot is taken just before saving, so l_ can check that continue restores exactly
        // this state.
        saved = snapshot();
        BasePanel tab = openTab(7);
        Emu.key(FIRE);
        assertTrue(tab.child instanceof MessageBox);
        // Saving slot 0 writes the slot file g1 and the checkpoint n1.
        assertTrue(Emu.gameFile("g1").isFile());
        assertTrue(Emu.gameFile("n1").isFile());
        Emu.key(FIRE);
        closeMenu();
    }

    @Test
    public void l_continueRestoresSavedSlotAndSkipsBadOnes() throws Exception {
        // Gold, the small bag and the position are changed after the save, so a restore can be
        // seen.
        GameManager.addGold(-1000);
        GameManager.smallBag.removeAt((byte) 0);
        Emu.walkTo(9, 22);
        // Slot 2 damaged (a wrong check byte), slot 3 an empty file.
        byte[] data = Files.readAllBytes(Emu.gameFile("g1").toPath());
        // Bytes 0 and 1 hold the big-endian length L of the data that follows, so index 1 + L is
        // its last byte. For L = 300, byte 301 gets its low bit flipped.
        data[1 + ((data[0] & 255) << 8 | data[1] & 255)] ^= 1;
        Files.write(Emu.gameFile("g2").toPath(), data);
        Files.write(Emu.gameFile("g3").toPath(), new byte[0]);
        openTab(7);
        press(DOWN, DOWN, DOWN, FIRE, LEFT, FIRE); // quit to title, confirm
        Emu.waitScreen(2, 30);
        // Only g1 loads; the damaged slot and the empty slot are left null.
        assertEquals(1, GameManager.loadedCount);
        assertNull(GameManager.loadedSlots[1]);
        assertNull(GameManager.loadedSlots[2]);
        // Row 1 of the title menu, continue, opens the slot list.
        press(DOWN, FIRE);
        BasePanel slots = TitleMenu.instance.child;
        // With one loaded slot, RIGHT leaves the selection at 0.
        Emu.key(RIGHT);
        assertEquals(0, slots.selected);
        Emu.key(FIRE);
        Emu.waitScreen(3, 40);
        Emu.waitIdle();
        // Every field in the snapshot, tile and gold included, matches the state just before k_
        // saved.
        assertEquals(saved, snapshot());
    }

    @Test
    public void m_failedSaveSaysSoAndKeepsCheckpoint() throws Exception {
        byte[] checkpoint = Files.readAllBytes(Emu.gameFile("n1").toPath());
        File slot = Emu.gameFile("g1");
        // Replacing g1 with a directory of the same name makes the slot write fail.
        assertTrue(slot.delete() && slot.mkdir());
        GameManager.addGold(5);
        BasePanel tab = openTab(7);
        Emu.key(FIRE);
        // The message box carries record 38 of menuIcons, and n1 still holds the bytes read before
        // the attempt.
        assertTrue(Arrays.equals(ItemMenu.menuIcons.getRecord(38), ((MessageBox) tab.child).data));
        assertTrue(Arrays.equals(checkpoint, Files.readAllBytes(Emu.gameFile("n1").toPath())));
        Emu.key(FIRE);
        closeMenu();
    }

    /**
     * Set by k_ and compared by l_.
     */
    private static String saved;

    /** Map, tile, gold, hero, equipment, quest, bound keys, companion skill and the three bags. */
    private static String snapshot() {
        // Fields are joined with spaces, and each bag adds " |" and then "typexcount" for each
        // slot. Equal strings therefore mean equal state only for these fields.
        Hero2 h = GameManager.hero;
        String s = GameManager.worldMap.levelId + " " + h.tileX + "," + h.tileY + " " + GameManager.gold + " "
                + h.level + " " + h.strength + " " + h.vitality + " " + h.weaponId + " " + h.baseDefense + " "
                + h.getSkillLevel((byte) 4) + " " + (h.getHelmet() != null) + " " + GameManager.getState(1) + " "
                + h.currentItem.levels[0] + " " + Arrays.toString(GameManager.activeSlots);
        ItemStorage[] bags = {GameManager.mainBag, GameManager.sideBag, GameManager.smallBag};
        for (int i = 0; i < bags.length; i++) {
            s += " |";
            for (int j = 0; j < bags[i].slots.size(); j++) {
                s += " " + bags[i].getAt(j).typeCode + "x" + bags[i].getAt(j).count;
            }
        }
        return s;
    }

    private static BasePanel openTab(int tab) {
        // A negative tab skips CLEAR and the DOWN presses, so FIRE reopens whatever tab is under
        // the cursor.
        if (tab >= 0) {
            Emu.waitIdle();
            Emu.key(CLEAR);
            Emu.waitScreen(5, 10);
            // Tab n is reached by n DOWN presses from tab 0.
            Emu.keys(DOWN, tab);
        }
        Emu.key(FIRE);
        // Fails if FIRE opened no panel.
        assertTrue("tab open", ItemMenu.instance.child != null);
        return ItemMenu.instance.child;
    }

    private static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Emu.key(codes[i]);
        }
    }

    private static void waitSlotIdle(final int slot) {
        // Allows up to 40 seconds for the slot timer to reach zero or below.
        Emu.waitFor("slot " + slot + " cooled down", 40, new Emu() {
            boolean done() {
                return GameManager.slotTimers[slot] <= 0;
            }
        });
    }

    private static void closeMenu() {
        // Each CLEAR backs out one level. Up to five presses, 200 ms apart, cover nested panels
        // before the field screen is required.
        for (int i = 0; i < 5 && GameManager.screenId == 5; i++) {
            Emu.key(CLEAR);
            Emu.sleep(200);
        }
        Emu.waitScreen(3, 10);
        Emu.waitIdle();
    }
}
