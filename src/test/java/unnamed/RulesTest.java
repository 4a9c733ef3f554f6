/*
 * Checks game rules and error paths through static game state and simulated keys, in one session
 * run in name order. b_ starts a new game, c_ makes the pickup that g_ finds after loading, f_
 * saves slot 0, g_ loads it, and h_ damages that save's checkpoint. Item records are round-tripped
 * and tampered with, bag stack limits filled, gold clamped, settings saved and reloaded, and the
 * warehouse store written and read. k_ plays the server end of the warehouse login on a loopback
 * socket. Its frames carry a 4-byte big-endian length that counts itself, and frame skips one-byte
 * keep-alive bodies.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import rpg.RPGHero2;

/** Rules and error paths the jobs rest on: slots, items, bags, warehouse, gold, settings, network. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Set in f_ and compared in g_ to show the loaded weapon is the same item.
     */
    static long weaponUid;

    @Test
    public void b_itemRecords() {
        Emu.toTitle();
        Emu.newGame(0);
        Item potion = Item.create((byte) 24, (byte) 0, true, false);
        // result holds the price, 20 for a potion.
        assertEquals(20, potion.result);
        assertEquals("Potion", new String(potion.data));
        potion.count = 42;
        assertEquals(42, Item.fromBytes(potion.toBytes()).count);
        potion.data = new byte[0]; // an item without a name reads back and saves again
        assertArrayEquals(potion.toBytes(), Item.fromBytes(potion.toBytes()).toBytes());
        int[][] gear = {{1, 200}, {8, 150}, {11, 300}}; // weapon, armour, charm: type, price
        for (int i = 0; i < gear.length; i++) {
            Item item = Item.create((byte) gear[i][0], (byte) 0, true, true);
            assertEquals(gear[i][1], item.result);
            byte[] bytes = item.toBytes();
            Item back = Item.fromBytes(bytes);
            assertNotNull("type " + gear[i][0] + " rejected", back);
            assertEquals(item.getClass(), back.getClass());
            assertArrayEquals(bytes, back.toBytes());
            // Per the comment, offset 11 + name length + 8 + 5 is the first Equipment stat.
            // Changing that one byte must make fromBytes reject the record.
            bytes[11 + item.data.length + 8 + 5]++; // first stat of the Equipment block
            assertNull("tampered type " + gear[i][0] + " accepted", Item.fromBytes(bytes));
        }
    }

    @Test
    public void c_bagRules() {
        ItemStorage bag = new ItemStorage((byte) 28);
        // fill returns how many it placed, and a stack holds at most 99: 95 + 10 fills the first
        // stack to 99 and starts a second with 6.
        assertEquals(95, bag.fill(item(24), (byte) 95));
        assertEquals(10, bag.fill(item(24), (byte) 10));
        assertEquals(99, bag.getAt(0).count);
        assertEquals(6, bag.getAt(1).count);
        // Each single type 8 item takes its own slot until canAdd refuses at 28 slots.
        while (bag.canAdd((byte) 8, (byte) 0, 1)) {
            bag.fill(item(8), (byte) 1);
        }
        assertEquals(28, bag.slots.size());
        // A full bag places no new item, yet 93 potions still fit because 6 + 93 brings the second
        // stack to 99.
        assertEquals(0, bag.fill(item(8), (byte) 1));
        assertEquals(93, bag.fill(item(24), (byte) 93));
        assertEquals(0, bag.fill(item(24), (byte) 1));
        assertEquals(28, bag.slots.size());

        // a quick-use drop goes to the side bag
        pickUp(23);
        assertEquals(1, GameManager.sideBag.countOf((byte) 23, (byte) 0));
        assertEquals(0, GameManager.mainBag.countOf((byte) 23, (byte) 0));
    }

    @Test
    public void d_goldRules() {
        GameManager.gold = 999999000;
        // 999999000 + 1234 passes the cap of 999999999, so gold stops there; a large negative
        // amount floors it at 0.
        GameManager.worldMap.addMoneyDrop(GameManager.hero.tileX, GameManager.hero.tileY, (short) 1234);
        Emu.key(Emu.FIRE);
        Emu.waitIdle();
        assertEquals(999999999, GameManager.gold);
        GameManager.addGold(-1000000000);
        assertEquals(0, GameManager.gold);
    }

    @Test
    public void e_settings() throws Exception {
        GameLoop loop = GameLoop.instance;
        // The current volume and speed are kept and restored at the end so later tests run with
        // them; vibrate is reset to true.
        byte stage = GameLoop.volume, speed = GameLoop.speedLevel;
        GameLoop.volume = 3;
        GameLoop.vibrateOn = false;
        loop.setSpeedLevel((byte) 1);
        loop.savedMode = 5;
        // As an int, the low word 0x89ABCDEF is negative, so it survives only if it is read back
        // without sign extension.
        loop.playTime = 0x12389ABCDEFL; // a low word with its top bit set
        loop.saveSettings();
        // Other values are put in so the assertions prove loadSettings brought back the saved
        // ones.
        GameLoop.volume = 0;
        GameLoop.vibrateOn = true;
        loop.setSpeedLevel((byte) 3);
        loop.savedMode = 0;
        loop.playTime = 0;
        loop.loadSettings();
        assertEquals(3, GameLoop.volume);
        assertFalse(GameLoop.vibrateOn);
        assertEquals(1, GameLoop.speedLevel);
        assertEquals(5, loop.savedMode);
        assertEquals(0x12389ABCDEFL, loop.playTime);
        GameLoop.volume = stage;
        GameLoop.vibrateOn = true;
        loop.setSpeedLevel(speed);
    }

    @Test
    public void f_saveThenSlotsAtTitle() throws Exception {
        Emu.walkTo(7, 20);
        GameManager.gold = 4321;
        GameManager.mainBag.fill(item(24), (byte) 7);
        // The uid of the type 1 weapon identifies it after the reload.
        weaponUid = GameManager.mainBag.getAt(GameManager.mainBag.indexOf((byte) 1, (byte) 0)).uid;
        GameManager.saveSlot = 0;
        GameManager.instance.saveGame();
        assertTrue(Emu.gameFile("n1").isFile());
        quitToTitle();
        assertNotNull(GameManager.loadedSlots[0]);
        assertEquals(0, ((byte[]) GameManager.loadedSlots[0])[1]);
        assertNull("empty slot", GameManager.loadedSlots[1]);
        assertEquals(1, GameManager.loadedCount);
    }

    @Test
    public void g_loadRoundTrip() {
        // Gold is zeroed first, so 4321 can only come from the save.
        GameManager.gold = 0;
        loadSlot0();
        assertEquals(4321, GameManager.gold);
        assertEquals(7, GameManager.mainBag.countOf((byte) 24, (byte) 0));
        // The type 23 item in the side bag comes from c_'s pickup.
        assertEquals(1, GameManager.sideBag.countOf((byte) 23, (byte) 0));
        Item weapon = GameManager.mainBag.getAt(GameManager.mainBag.indexOf((byte) 1, (byte) 0));
        assertEquals(weaponUid, weapon.uid);
        assertEquals(3, ((Equipment) weapon).marker);
        // tileY 20 comes from the walk to (7, 20) before saving.
        assertEquals(20, GameManager.hero.tileY);
    }

    @Test
    public void h_damagedCheckpointStartsNewGame() throws Exception {
        byte[] saved = Files.readAllBytes(Emu.gameFile("n1").toPath());
        byte[] n = saved.clone();
        // With the big-endian length L in bytes 0 and 1, index 2 + L - 1 is the last data byte;
        // XOR with 0x55 changes four of its bits.
        n[2 + ((n[0] & 255) << 8 | n[1] & 255) - 1] ^= 0x55;
        Files.write(Emu.gameFile("n1").toPath(), n);
        quitToTitle();
        // g1 still loads.
        assertEquals(1, GameManager.loadedCount);
        loadSlot0();
        // The good checkpoint is written back right after loading, before any assertion can fail.
        Files.write(Emu.gameFile("n1").toPath(), saved);
        // The damaged checkpoint gives a new game: no gold, no potions, and tileY 22.
        assertEquals(0, GameManager.gold);
        assertEquals(0, GameManager.mainBag.countOf((byte) 24, (byte) 0));
        assertEquals(22, GameManager.hero.tileY);
    }

    @Test
    public void i_warehouseStore() {
        ItemStorage box = new ItemStorage((byte) 15);
        box.fill(item(24), (byte) 12);
        box.fill(item(8), (byte) 1);
        Hero2WarehouseStore.save(box.serialize(), 777);
        assertEquals(777, Hero2WarehouseStore.loadGold());
        ItemStorage back = new ItemStorage((byte) 15);
        back.deserialize(Hero2WarehouseStore.loadItems());
        assertEquals(12, back.countOf((byte) 24, (byte) 0));
        assertEquals(1, back.countOf((byte) 8, (byte) 0));
        // A negative gold amount is stored as 0, and null items are accepted.
        Hero2WarehouseStore.save(null, -5);
        assertEquals(0, Hero2WarehouseStore.loadGold());
    }

    @Test
    public void k_warehouseLoginOverTheNetwork() throws Exception {
        quitToTitle();
        // Four DOWN presses and three FIRE presses lead to the warehouse menu, which home finds
        // through TitleMenu.
        Emu.keys(Emu.DOWN, 4);
        Emu.keys(Emu.FIRE, 3);
        Emu.waitFor("warehouse", 10, new Emu() {
            boolean done() {
                return home() != null;
            }
        });
        final WarehouseMenu home = home();
        Emu.key(Emu.DOWN); // a key on the warehouse starts its idle timer, as a user's does
        // Points the client at this listener through the server.host and server.port properties.
        ServerSocket server = loopbackServer();
        try {
            // Runs on the display's event thread. kmWhLocal is not reachable directly, so
            // reflection sets it to false before changeState(1) makes the client connect to the
            // listener.
            Display.getDisplay(RPGHero2.instance).callSerially(new Runnable() {
                public void run() {
                    try {
                        java.lang.reflect.Field local = ConnectScreen.class.getDeclaredField("kmWhLocal");
                        local.setAccessible(true);
                        local.setBoolean(null, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    home.changeState((byte) 1);
                }
            });
            Socket peer = accept(server);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The login frame is 42 bytes: types 2 and 1, a 10-byte version string at 18, and the
            // save token as a big-endian int at 38.
            byte[] login = frame(in);
            assertEquals(42, login.length);
            assertEquals(2, login[0]);
            assertEquals(1, login[1]);
            assertEquals("S_V.1.0.20", new String(login, 18, 10));
            assertEquals(GameManager.saveToken, GameUtils.readIntBE(login, 38));
            // The reply's phase is one above the hero's, so a changed phase shows it was applied.
            byte phase = (byte) (GameManager.hero.phase + 1);
            byte[] reply = new byte[20];
            reply[0] = 2;
            reply[1] = 1;
            reply[3] = phase; // blob length 0, then the phase and 16 unused bytes
            send(peer, reply);
            // After the reply the client sends its equipment (type 6) and then a one-byte type 5
            // frame.
            assertEquals(6, frame(in)[0]); // equipment
            assertArrayEquals(new byte[] {5}, frame(in));
            assertEquals(phase, GameManager.hero.phase);
            // A type 5 frame ending in "Hi" must appear as a TextPanel with ConnectScreen.state 3.
            send(peer, new byte[] {5, 0, 0, 0, 0, 2, 'H', 'i'});
            Emu.waitFor("notice", 5, new Emu() {
                boolean done() {
                    return home.child instanceof TextPanel && ConnectScreen.state == 3;
                }
            });
            // A refused small-bag send puts the whole stack back.
            GameManager.smallBag.slots.removeAllElements();
            GameManager.smallBag.addItem(item(34), 2);
            Emu.key(Emu.FIRE); // the notice
            Emu.key(Emu.DOWN);
            Emu.keys(Emu.FIRE, 2); // small bag, first stack
            Emu.key(Emu.DOWN);
            Emu.key(Emu.FIRE); // send to storage
            byte[] sent = frame(in);
            // The send goes out as type 19 and removes the stack at once, before any answer.
            assertEquals(19, sent[0]);
            assertEquals(0, GameManager.smallBag.slots.size());
            // Answer 1 refuses the send, and both items must come back.
            send(peer, new byte[] {19, 1});
            Emu.waitFor("refund", 5, new Emu() {
                boolean done() {
                    return GameManager.smallBag.slots.size() == 1;
                }
            });
            assertEquals(2, GameManager.smallBag.countOf((byte) 34, (byte) 0));
            // Closing the socket must log the client out and put ConnectScreen in state 10.
            peer.close();
            Emu.waitFor("disconnect", 10, new Emu() {
                boolean done() {
                    return !NetworkClient.isLoggedIn() && ConnectScreen.state == 10;
                }
            });
        } finally {
            // The listener is closed whatever the outcome.
            server.close();
        }
    }

    private static Item item(int type) {
        return Item.create((byte) type, (byte) 0, true, false);
    }

    /** A drop of the type on the hero's tile, then fire as a user picks it up. */
    private static void pickUp(int type) {
        GameManager.worldMap.addDrop(GameManager.hero.tileX, GameManager.hero.tileY, (byte) type, (byte) 0);
        Emu.key(Emu.FIRE);
        Emu.waitIdle();
    }

    private static void quitToTitle() {
        // Command 7 with argument 1 leads to title screen 2; the pause lets the title settle
        // before its loaded slots are read.
        GameManager.setPendingCommand((byte) 7, (byte) 1);
        Emu.waitScreen(2, 40);
        Emu.sleep(500);
    }

    /** Title menu row 1 (continue), the first saved slot, until the field shows. */
    private static void loadSlot0() {
        Emu.key(Emu.DOWN);
        Emu.keys(Emu.FIRE, 2);
        Emu.waitScreen(3, 40);
        Emu.waitIdle();
    }

    private static WarehouseMenu home() {
        // Null until the title menu shows a slot list whose child is the warehouse menu.
        BasePanel slots = TitleMenu.instance == null ? null : TitleMenu.instance.child;
        return slots != null && slots.child instanceof WarehouseMenu ? (WarehouseMenu) slots.child : null;
    }

    private static ServerSocket loopbackServer() throws Exception {
        // Backlog 1 on loopback with an OS-chosen port; accept and reads time out after 10 seconds
        // instead of hanging.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        System.setProperty("server.host", "127.0.0.1");
        System.setProperty("server.port", String.valueOf(server.getLocalPort()));
        return server;
    }

    private static Socket accept(ServerSocket server) throws Exception {
        Socket peer = server.accept();
        peer.setSoTimeout(10000);
        return peer;
    }

    /** The length goes out in two pieces, as a socket may deliver it. */
    private static void send(Socket peer, byte[] body) throws Exception {
        byte[] frame = new byte[4 + body.length];
        // The length counts its own 4 bytes: a 2-byte body is sent as 6.
        GameUtils.writeIntBE(frame.length, frame, 0);
        System.arraycopy(body, 0, frame, 4, body.length);
        OutputStream out = peer.getOutputStream();
        // Two bytes go first, then after 200 ms the rest, so the client must assemble a split
        // length.
        out.write(frame, 0, 2);
        out.flush();
        Emu.sleep(200);
        out.write(frame, 2, frame.length - 2);
        out.flush();
    }

    /** The next frame without its length, keep-alives skipped. */
    private static byte[] frame(DataInputStream in) throws Exception {
        while (true) {
            // readInt gives the big-endian length including itself, hence minus 4.
            byte[] body = new byte[in.readInt() - 4];
            in.readFully(body);
            // A body of the single byte 1 is a keep-alive and is skipped.
            if (body.length != 1 || body[0] != 1) {
                return body;
            }
        }
    }
}
