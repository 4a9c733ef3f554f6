/*
 * Drives one game session through keys sent via Emu while reading game state directly, with
 * helpers for walking, talking and waiting on screens and event modes. Tests run in name order and
 * each starts where the previous one left the hero, so they depend on one another: a_ leaves a
 * job-1 hero at the start tile, b_ ends beside the elder for c_, and e_ starts from there. Several
 * tests also write game state directly, such as bag contents, exp, hp and drops, to set up a case
 * quickly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** One game session on map 0: new games, walking, fire, the elder, the slime, warps, ending. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * GameManager.hero is read on each call, so the helper follows a hero replaced by a new game.
     */
    static Hero2 hero() {
        return GameManager.hero;
    }

    /** A private number field (EventScript.matchMode, GameCanvas.messageTimer). */
    static int field(Class c, Object o, String name) {
        // Pass null as o for a static field; any lookup or cast failure becomes an AssertionError
        // that carries the cause.
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(o)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the static EventScript.matchMode for up to 10 seconds; the talk helpers expect 2
     * during speech and 3 at the yes/no question.
     */
    static void waitMode(final int mode) {
        Emu.waitFor("event mode " + mode, 10, new Emu() {
            boolean done() {
                return field(EventScript.class, null, "matchMode") == mode;
            }
        });
    }

    /** Talks to the NPC ahead, closes the speech if any and answers its yes/no question. */
    static void talkAndAnswer(boolean yes, boolean speechFirst) {
        // Fire on the NPC ahead must open screen 4 within 5 seconds.
        Emu.key(Emu.FIRE);
        Emu.waitScreen(4, 5);
        if (speechFirst) {
            waitMode(2);
            // Each fire press takes about 150 ms, and presses stop once the speech leaves mode 2.
            while (field(EventScript.class, null, "matchMode") == 2) {
                Emu.key(Emu.FIRE);
            }
        }
        waitMode(3);
        // The question opens on "yes", so "no" takes one RIGHT before fire.
        if (!yes) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.FIRE);
    }

    static void at(int tx, int ty) {
        // Both coordinates go into one number so a failure shows the whole tile, e.g. (7,22) gives
        // 722.
        assertEquals("tile", tx * 100 + ty, hero().tileX * 100 + hero().tileY);
    }

    /**
     * The facing check also holds when the move is blocked; here 1 is up, 2 down, 3 left and 4
     * right.
     */
    static void step(int key, int tx, int ty, int dir) {
        Emu.key(key);
        Emu.waitIdle();
        at(tx, ty);
        assertEquals("facing", dir, hero().startDir);
    }

    /** Field menu, system tab, row 3; the prompt opens on "no", so a stray fire keeps the game. */
    static void quitToTitle() {
        Emu.key(Emu.CLEAR);
        Emu.waitScreen(5, 10);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.keys(Emu.DOWN, 3);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // The second fire answered the prompt's default "no", so the field menu must still be
        // open.
        assertEquals(5, GameManager.screenId);
        // Fire reopens the prompt, LEFT moves to "yes", and the last fire quits.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(2, 30);
    }

    /** On the slot choice: fire on the occupied slot, "yes" to overwrite, pick the job. */
    static void overwriteSlot(int job) {
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        // After "yes" the title menu's child is type 11, the class choice; a_ sees type 10 after
        // "no".
        assertEquals(11, ((MenuScreen) TitleMenu.instance.child).type);
        Emu.keys(Emu.RIGHT, job);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(3, 40);
        Emu.waitIdle();
    }

    /**
     * From a_, job 0 gives Hero3 with weapon 1, job 1 gives Hero with weapon 2, and job 2 gives
     * BattleHero with weapon 3; all start on map 0 at (7,22) with one companion and no gold.
     */
    static void checkNewHero(Class cls, int weaponType) {
        Hero2 h = hero();
        assertSame(cls, h.getClass());
        assertEquals(0, GameManager.worldMap.levelId);
        at(7, 22);
        assertEquals(weaponType, h.getWeapon().typeCode);
        assertEquals(1, GameManager.companionList.size());
        assertEquals(0, GameManager.gold);
    }

    /** Gold plus every unit in the three bags. */
    static int owned() {
        // Unit counts of every item type are added to the gold, so any pickup raises the total
        // whatever it is.
        int n = GameManager.gold;
        ItemStorage[] bags = {GameManager.mainBag, GameManager.sideBag, GameManager.smallBag};
        for (int b = 0; b < 3; b++) {
            for (int i = 0; i < bags[b].slots.size(); i++) {
                n += ((Item) bags[b].slots.elementAt(i)).count;
            }
        }
        return n;
    }

    static boolean onMap(int id) {
        Level l = GameManager.worldMap;
        // The null check lets this be polled while a map is loading.
        return GameManager.screenId == 3 && l != null && l.levelId == id;
    }

    static void waitMap(final int id, int tx, int ty) {
        Emu.waitFor("map " + id, 20, new Emu() {
            boolean done() {
                return onMap(id);
            }
        });
        Emu.waitIdle();
        at(tx, ty);
    }

    /**
     * Scans row by row and returns the first Creature found, or null once none is left, which f_
     * waits for.
     */
    static Creature monster() {
        for (int y = 0; y < Level.MAP_H; y++) {
            for (int x = 0; x < Level.MAP_W; x++) {
                if (GameManager.worldMap.occupancy[y][x] instanceof Creature) {
                    return (Creature) GameManager.worldMap.occupancy[y][x];
                }
            }
        }
        return null;
    }

    /**
     * The three arrays share an index: 0 up, 1 down, 2 left, 3 right.
     */
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0}, KEY = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};

    /** One step on the shortest path over plain floor (no walls, NPCs, monsters or trigger tiles). */
    static void stepTo(int tx, int ty) {
        // Breadth-first search runs from the target outward, with cell index y * w + x and -1 for
        // unreached; each step then only compares the hero's four neighbours.
        int w = Level.MAP_W, h = Level.MAP_H;
        int[] dist = new int[w * h], queue = new int[w * h];
        java.util.Arrays.fill(dist, -1);
        // The target is seeded even when a creature stands on it, so closeIn can path toward the
        // slime's own tile.
        dist[ty * w + tx] = 0;
        queue[0] = ty * w + tx;
        for (int head = 0, tail = 1; head < tail; head++) {
            int c = queue[head];
            for (int d = 0; d < 4; d++) {
                int nx = c % w + DX[d], ny = c / w + DY[d];
                // A cell joins the search only if it is on the map, unvisited, has collision value
                // 0 and holds no Creature.
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && dist[ny * w + nx] < 0
                        && GameManager.worldMap.collisionMap[ny][nx] == 0
                        && !(GameManager.worldMap.occupancy[ny][nx] instanceof Creature)) {
                    dist[ny * w + nx] = dist[c] + 1;
                    queue[tail++] = ny * w + nx;
                }
            }
        }
        // 999 marks no reachable neighbour; the strict less-than gives ties to the earlier
        // direction in DX order.
        int best = 0, bestDist = 999;
        for (int d = 0; d < 4; d++) {
            int n = dist[(hero().tileY + DY[d]) * w + hero().tileX + DX[d]];
            if (n >= 0 && n < bestDist) {
                best = d;
                bestDist = n;
            }
        }
        if (bestDist == 999) {
            // The wandering slime closes the only way (the gap in the wall): wait for it to move.
            Emu.sleep(300);
            return;
        }
        Emu.key(KEY[best]);
        // The wait also ends on state 6 or more, which closeIn treats as dying, or when the field
        // screen is left, as after a warp or a death.
        Emu.waitFor("hero idle or down", 10, new Emu() {
            boolean done() {
                Hero2 h = hero();
                return h.state >= 6 || GameManager.screenId != 3 || h.state == 1 && !h.alignedX && !h.alignedY;
            }
        });
    }

    static void go(int tx, int ty) {
        // After at most 120 steps, the final check turns a failed path into a wrong-tile failure.
        for (int i = 0; i < 120 && (hero().tileX != tx || hero().tileY != ty); i++) {
            stepTo(tx, ty);
        }
        at(tx, ty);
    }

    /** Walks next to the monster; false once it is dying. */
    static boolean closeIn(Creature m) {
        // A Manhattan distance of 1 means adjacent; the loop stops after 80 steps or once the
        // monster's state reaches 6.
        for (int i = 0; i < 80 && m.state < 6; i++) {
            if (Math.abs(m.tileX - hero().tileX) + Math.abs(m.tileY - hero().tileY) == 1) {
                return true;
            }
            stepTo(m.tileX, m.tileY);
        }
        return false;
    }

    @Test
    public void a_newGameForEachClassInOneSession() throws Exception {
        Emu.toTitle();
        Emu.newGame(0);
        checkNewHero(Hero3.class, 1);
        // Saving directly makes the later fire on slot 0 bring up the overwrite prompt.
        GameManager.instance.saveGame(); // slot 0 is now occupied
        quitToTitle();
        assertEquals(1, GameManager.loadedCount);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE); // overwrite prompt opens on "no": back to the slot choice
        assertEquals(2, GameManager.screenId);
        assertEquals(10, ((MenuScreen) TitleMenu.instance.child).type);
        overwriteSlot(2);
        checkNewHero(BattleHero.class, 3);
        quitToTitle();
        Emu.key(Emu.FIRE);
        overwriteSlot(1);
        checkNewHero(Hero.class, 2);
        assertTrue("luck 12 raises the block chance above 8", hero().blockChance > 8);
    }

    @Test
    public void b_walkWithArrowsAndDigitsWallsAndNpcsBlock() {
        // The digit keys follow the keypad layout ('2' up, '4' left, '6' right, '8' down) and are
        // checked on the same tiles as the arrows.
        step(Emu.UP, 7, 21, 1);
        step('2', 7, 20, 1);
        step(Emu.RIGHT, 8, 20, 4);
        step('4', 7, 20, 3);
        step('6', 8, 20, 4);
        step(Emu.LEFT, 7, 20, 3);
        step('8', 7, 21, 2);
        step(Emu.DOWN, 7, 22, 2);
        step(Emu.DOWN, 7, 22, 2); // border wall
        go(4, 13);
        step(Emu.UP, 4, 13, 1); // wall row 12, both corners blocked
        go(4, 20);
        step(Emu.LEFT, 4, 20, 3); // the elder stands on (3,20)
    }

    @Test
    public void c_elderScript() {
        int gold = GameManager.gold;
        talkAndAnswer(false, true); // "no" skips to the end
        Emu.waitScreen(3, 5);
        assertEquals(gold, GameManager.gold);
        assertEquals(0, GameManager.getState(1));

        ItemStorage side = GameManager.sideBag;
        // 28 stacks of 99 of item 23 leave the side bag unable to take the gift.
        for (int i = 0; i < 28; i++) {
            side.addItem(Item.create((byte) 23, (byte) 0, true, true), 99);
        }
        talkAndAnswer(true, true); // full side bag: the gift is refused and the event ends
        waitMode(4);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(3, 5);
        assertEquals(gold, GameManager.gold);
        assertEquals(0, GameManager.mainBag.countOf((byte) 20, (byte) 0));
        // Emptying the side bag lets the third talk succeed.
        side.slots.removeAllElements();

        talkAndAnswer(true, true);
        // Fire presses continue, up to 40, until the field returns.
        for (int i = 0; i < 40 && GameManager.screenId != 3; i++) {
            Emu.key(Emu.FIRE);
        }
        assertEquals(gold + 30000, GameManager.gold);
        assertEquals(1, side.countOf((byte) 23, (byte) 0));
        assertEquals(1, GameManager.mainBag.countOf((byte) 20, (byte) 0));
        assertEquals(1, GameManager.getState(1));
    }

    @Test
    public void d_mapOverlayAnyKeyBack() {
        Emu.key('*');
        Emu.waitScreen(11, 5);
        Emu.key(Emu.RIGHT);
        Emu.waitScreen(3, 5);
        Emu.waitIdle();
        assertEquals(4, hero().tileX); // the key only closed the overlay
    }

    @Test
    public void e_fireOnDropsGoldAndEachBag() {
        step(Emu.RIGHT, 5, 20, 4);
        Level l = GameManager.worldMap;
        byte x = 5, y = 20;
        int gold = GameManager.gold;
        // One fire picks up the 325 gold on the hero's tile.
        l.addMoneyDrop(x, y, (short) 325);
        Emu.key(Emu.FIRE);
        assertEquals(gold + 325, GameManager.gold);
        l.addDrop(x, y, (byte) 24, (byte) 0);
        l.addDrop(x, y, (byte) 34, (byte) 0);
        l.addDrop(x, y, (byte) 23, (byte) 0);
        // Three drops on one tile need one press each, and '5' works like fire; the side bag shows
        // 2 of item 23 because the elder's gift already put one there.
        Emu.keys('5', 3);
        assertFalse(l.hasDrop(x, y));
        assertEquals(1, GameManager.mainBag.countOf((byte) 24, (byte) 0));
        assertEquals(1, GameManager.smallBag.countOf((byte) 34, (byte) 0));
        assertEquals(2, GameManager.sideBag.countOf((byte) 23, (byte) 0));

        ItemStorage bag = GameManager.mainBag;
        int size = bag.slots.size();
        // Fills the main bag to 28 slots with item 5.
        while (bag.slots.size() < 28) {
            bag.addItem(Item.create((byte) 5, (byte) 0, true, true), 1);
        }
        l.addDrop(x, y, (byte) 5, (byte) 0);
        Emu.key(Emu.FIRE); // full bag: the cap stays on the ground with a message
        assertTrue(l.hasDrop(x, y));
        assertEquals(28, bag.slots.size());
        assertTrue(field(GameCanvas.class, GameCanvas.instance, "messageTimer") > 0);
        assertEquals(3, GameManager.screenId);
        // setSize drops the filler slots, so the next fire can take the cap.
        bag.slots.setSize(size);
        Emu.key(Emu.FIRE);
        assertFalse(l.hasDrop(x, y));
    }

    @Test
    public void f_slimeFightsBackDiesDropsAndHeroLevelsUp() {
        Hero2 h = hero();
        Creature m = monster();
        assertTrue(closeIn(m));
        // Exp one short of the next level makes the slime's kill raise the hero to level 2.
        h.exp = h.expToNext - 1;
        short strength = h.strength, vitality = h.vitality;
        h.hp = h.maxHp;
        // Each round walks back beside the slime and waits 300 ms, up to 60 rounds, until the hero
        // has taken damage.
        for (int i = 0; i < 60 && h.hp == h.maxHp; i++) {
            closeIn(m);
            Emu.sleep(300);
        }
        assertTrue(h.hp < h.maxHp); // the slime fights back
        // job 1 skill 6 knocks the target back the way the hero faces
        boolean hit = false;
        for (int i = 0; i < 60 && !hit && closeIn(m); i++) {
            // Direction index from where the slime lies: right 3, left 2, below 1, above 0; the
            // blocked step turns the hero toward it before tryAttack(6).
            int d = m.tileX > hero().tileX ? 3 : m.tileX < hero().tileX ? 2 : m.tileY > hero().tileY ? 1 : 0;
            Emu.key(KEY[d]);
            Emu.waitIdle();
            hit = ((Hero) h).tryAttack((byte) 6);
        }
        assertTrue(hit);
        assertEquals(h.startDir, m.direction);

        // Fire attacks continue while the slime is alive and reachable, up to 100 presses.
        for (int i = 0; i < 100 && m.state < 6 && closeIn(m); i++) {
            Emu.key(Emu.FIRE);
            Emu.sleep(200);
        }
        Emu.waitFor("slime gone", 10, new Emu() {
            boolean done() {
                return monster() == null;
            }
        });
        Emu.waitIdle();
        assertEquals(2, h.level);
        assertEquals(strength + 3, h.strength);
        assertEquals(vitality, h.vitality); // only odd levels add a skill point
        assertEquals(h.maxHp, h.hp);
        assertTrue(h.exp > 0);
        assertTrue(GameManager.worldMap.hasDrop(m.tileX, m.tileY));

        int owned = owned();
        // The dead slime's tile is still read from m to find its drop.
        go(m.tileX, m.tileY);
        Emu.keys(Emu.FIRE, 5);
        assertFalse(GameManager.worldMap.hasDrop(m.tileX, m.tileY));
        assertTrue(owned() > owned);

        // Setting exp to expToNext raises the level on a later frame, hence the wait.
        h.exp = h.expToNext;
        Emu.waitFor("level 3", 5, new Emu() {
            boolean done() {
                return hero().level == 3;
            }
        });
        // Across levels 2 and 3, strength gained 3 each time and vitality 1 in total.
        assertEquals(vitality + 1, h.vitality);
        assertEquals(strength + 6, h.strength);
    }

    @Test
    public void g_floorWarpToMap1AndBack() {
        // Each try walks to (7,2), steps UP onto (7,1) and waits 1.5 s; at most 5 tries.
        for (int i = 0; i < 5 && onMap(0); i++) { // a slime may stand on (7,1)
            go(7, 2);
            Emu.key(Emu.UP);
            Emu.sleep(1500);
        }
        // The hero arrives at (6,9) on map 1, and the warp at (6,10) leads back to (7,3) on map 0.
        waitMap(1, 6, 9);
        Emu.key(Emu.DOWN); // onto the warp back at (6,10)
        waitMap(0, 7, 3);
    }

    @Test
    public void h_endingStaffRollThenNewGamePlus() {
        go(7, 13);
        go(12, 14);
        step(Emu.DOWN, 12, 14, 2); // the ending NPC stands on (12,15)
        talkAndAnswer(false, false);
        Emu.waitScreen(3, 5);
        assertEquals(0, GameManager.bonusTier);

        Hero2 h = hero();
        // Level, gold and slot count are saved to compare after New Game+, and hp is halved to see
        // it refilled.
        int level = h.level, gold = GameManager.gold, items = GameManager.mainBag.slots.size();
        h.hp = h.maxHp / 2;
        talkAndAnswer(true, false);
        // Screen 12 must show record 0 of textData as its first dialog line; fire then runs
        // through screens 13 and 14 back to the field.
        Emu.waitScreen(12, 10);
        Emu.waitFor("an ending line", 5, new Emu() {
            boolean done() {
                return EventScript.dialogText != null;
            }
        });
        assertArrayEquals("first line first", GameCanvas.instance.textData.getRecord(0), EventScript.dialogText);
        for (int i = 0; i < 30 && GameManager.screenId == 12; i++) {
            Emu.key(Emu.FIRE);
        }
        Emu.waitScreen(13, 10);
        Emu.waitScreen(14, 60);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(3, 40);
        Emu.waitIdle();
        // The same hero object keeps its level, gold and items, now with bonusTier 1, full hp and
        // the start tile of map 0.
        assertEquals(1, GameManager.bonusTier);
        assertSame(h, hero());
        assertEquals(level, h.level);
        assertEquals(gold, GameManager.gold);
        assertEquals(items, GameManager.mainBag.slots.size());
        assertEquals(h.maxHp, h.hp);
        assertEquals(0, GameManager.worldMap.levelId);
        at(7, 22);
    }

    @Test
    public void i_heroDeathGameOverThenTitle() {
        quitToTitle();
        Emu.key(Emu.FIRE);
        overwriteSlot(1); // a level-1 hero, before New Game+
        // Standing near the slime, the hero waits up to 120 half-second rounds for the field to
        // end or the hero's state to reach 6.
        go(7, 11);
        Creature m = monster();
        // The hero stands by the slime and never fights back.
        for (int i = 0; i < 120 && GameManager.screenId == 3 && hero().state < 6; i++) {
            closeIn(m);
            Emu.sleep(500);
        }
        // Death leads to screen 10 and then to the title menu, screen 2.
        Emu.waitScreen(10, 20);
        Emu.waitScreen(2, 30);
    }
}
