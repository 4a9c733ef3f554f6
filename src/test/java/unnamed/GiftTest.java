/*
 * Runs a gift exchange between two game processes on the emulated Bluetooth stack. a_ starts the
 * device manager and a receiving JVM that runs main, b_ hosts from this JVM's warehouse and sends
 * two stacks, and c_ waits for the receiver to exit and reads its saved warehouse. The tests share
 * static fields: the two processes, the receiver's directory and log, and the sent payloads. They
 * therefore rely on the name-ascending order fixed by the annotation. The host tells the receiver
 * to start by writing a newline to the receiver's standard input, and progress on both sides is
 * polled through Hero2GiftLink.getStatus.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The Bluetooth gift between two games on BlueCove's emulated stack. This class's game hosts
 * (sends); a second JVM runs {@link #main} as the receiver. The test starts the device manager
 * (EmuServer) on a free loopback port and both games join it.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GiftTest {
    /**
     * Both processes are set in a_, and c_ waits on them and destroys them; b_ uses the peer's
     * standard input as the start signal.
     */
    static Process server, peer;
    static File peerDir, peerLog;
    /**
     * Exact bytes of the host's first two warehouse records, captured before sending; c_ expects
     * potion as the receiver's last record and b_ expects tonic to stay here.
     */
    static byte[] potion, tonic;

    /** The receiving game: its own JVM, game files in xfile/GiftPeer. */
    public static void main(String[] args) {
        try {
            // Loads this class again through the emulator's loader for the GiftPeer game directory
            // and invokes receive reflectively, so receive and the game classes it uses are
            // resolved through that loader.
            EmulatorRunner.start("GiftPeer").loadClass(GiftTest.class.getName()).getMethod("receive").invoke(null);
            // An exit value of 0 is what c_ accepts as a successful receiver.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1); // the emulator's threads would keep the JVM alive
        }
    }

    /**
     * Receiver side: 14 items already stored, so the first gift fits and the second is refused. It
     * leaves during its first search and receives again at once.
     */
    public static void receive() throws IOException {
        Emu.toTitle();
        Emu.newGame(0);
        // Fourteen records are stored here, so the first gift makes the 15 that c_ expects and the
        // second gift is refused.
        for (int i = 0; i < 14; i++) {
            Hero2WarehouseStore.receiveItem(Item.create((byte) 20, (byte) 0, true, false).toBytes());
        }
        openGiftMenu();
        // Blocks until b_ writes a newline, which it does only once the host is discoverable.
        System.in.read(); // the host is up
        // DOWN and FIRE start a search that CLEAR abandons; the next FIRE, DOWN and FIRE go back
        // to receiving, and this second attempt is the one that connects.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.CLEAR);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // The 90 seconds cover inquiry, connection and the host's first send.
        waitStatus("Warehouse full", 90); // after the first gift was stored
        Emu.key(Emu.CLEAR);
        // The output goes to peer.log, which c_ prints when it fails.
        System.out.println("PEER done, /wh items " + Hero2WarehouseStore.itemCount());
    }

    /** Field -> CLEAR opens the field menu -> tab 7 (system) -> row 4 (gift). */
    static void openGiftMenu() {
        Emu.key(Emu.CLEAR);
        // Screen 5 is the field menu; waiting first keeps the UP presses from reaching the field.
        Emu.waitScreen(5, 10);
        // One UP reaches tab 7 and another reaches row 4, so both lists are entered from the end.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
    }

    /**
     * Polls until the link reports exactly this status. The message's "now" part is built once,
     * when the call is made, so it shows the status before the wait began.
     */
    static void waitStatus(final String status, int seconds) {
        Emu.waitFor("gift status " + status + " (now " + Hero2GiftLink.getStatus() + ")", seconds, new Emu() {
            boolean done() {
                return status.equals(Hero2GiftLink.getStatus());
            }
        });
    }

    @Test
    public void a_startDeviceManagerAndReceiver() throws Exception {
        // The device manager runs in a gift directory beside the game classes. Its properties file
        // limits inquiry to 2 seconds with no random delay, so searches end at a known time.
        File dir = new File(System.getProperty("game.classes"), "../gift").getCanonicalFile();
        dir.mkdirs();
        write(new File(dir, "bluecove.emulator.properties"), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed so EmuServer
        // can use that number, which also serves as the RMI registry port below.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(probe.getLocalPort());
        probe.close();
        String java = System.getProperty("java.home") + "/bin/java";
        String cp = System.getProperty("surefire.test.class.path"); // one-argument form: the loader rewrites it
        String rmi = "-Djava.rmi.server.hostname=127.0.0.1";
        server = new ProcessBuilder(java, rmi, "-cp", cp, "com.intel.bluetooth.emu.EmuServer", "--port", port)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        // Polls every 100 ms and fails after 100 attempts, about 10 seconds, if nothing accepts on
        // the port.
        for (int i = 0; !listening(Integer.parseInt(port)); i++) {
            assertTrue("device manager not listening", i < 100);
            Emu.sleep(100);
        }
        // These settings select the emulator stack for this JVM's game and point it at the
        // registry port; they must be in place before b_ touches LocalDevice.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        peerDir = new File(System.getProperty("game.classes"), "../xfile/GiftPeer").getCanonicalFile();
        peerLog = new File(dir, "peer.log");
        // The receiver gets the same stack and port on its command line. Its standard input stays
        // a pipe for the start signal, and its output goes to peer.log.
        peer = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + port, rmi, "-Dgame.classes=" + System.getProperty("game.classes"),
                "-cp", cp, GiftTest.class.getName()).redirectErrorStream(true).redirectOutput(peerLog).start();
    }

    @Test
    public void b_hostSendsFromWarehouse() throws Exception {
        Emu.toTitle();
        Emu.newGame(0);
        // The host's warehouse holds two stacks, five potions and two tonics, plus 70 gold.
        ItemStorage box = new ItemStorage((byte) 15);
        box.fill(Item.create((byte) 24, (byte) 0, true, false), (byte) 5);
        box.fill(Item.create((byte) 27, (byte) 1, true, false), (byte) 2);
        Hero2WarehouseStore.save(box.serialize(), 70);
        potion = Hero2WarehouseStore.itemPayload(0);
        tonic = Hero2WarehouseStore.itemPayload(1);
        openGiftMenu();
        Emu.key(Emu.FIRE); // host
        // General discoverable mode (GIAC) shows that hosting has begun; any error from the stack
        // counts as not yet.
        Emu.waitFor("discoverable", 10, new Emu() {
            boolean done() {
                try {
                    return LocalDevice.getLocalDevice().getDiscoverable() == DiscoveryAgent.GIAC;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The newline releases the receiver's blocking read in receive.
        OutputStream go = peer.getOutputStream();
        go.write('\n');
        go.flush();
        Emu.waitFor("receiver connected and gift list open", 90, new Emu() {
            boolean done() {
                return ConnectScreen.kmWhIsGift();
            }
        });
        // Both warehouse stacks are offered.
        assertEquals(2, ConnectScreen.kmWhGiftCount());
        Emu.key(Emu.FIRE); // stack under the cursor: 5 potions
        waitStatus("Gift sent", 20);
        // Sending moves the whole stack, so one record is left, the tonic, and the gold is
        // untouched.
        assertEquals(1, Hero2WarehouseStore.itemCount());
        assertArrayEquals(tonic, Hero2WarehouseStore.itemPayload(0));
        assertEquals(70, Hero2WarehouseStore.loadGold());
        // The receiver now holds 15 items: it answers ACK 0, and the tonic stays here.
        Emu.key(Emu.FIRE);
        // Once refused, the tonic stays both in the warehouse and in the gift list.
        waitStatus("Receiver rejected", 20);
        assertEquals(1, Hero2WarehouseStore.itemCount());
        assertEquals(1, ConnectScreen.kmWhGiftCount());
        // CLEAR leaves the gift screen, which returns the link to Idle and closes the list.
        Emu.key(Emu.CLEAR);
        assertEquals("Idle", Hero2GiftLink.getStatus());
        assertTrue(!ConnectScreen.kmWhIsGift());
    }

    @Test
    public void c_receiverKeepsGiftAndAllStops() throws Exception {
        boolean passed = false;
        try {
            // Waits up to 60 seconds; exit value 0 means receive returned without throwing.
            assertTrue("receiver still running", peer.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, peer.exitValue());
            // The receiver's game directory holds its warehouse as the file wh.
            Vector items = readWarehouse(new File(peerDir, "wh"));
            assertEquals(15, items.size());
            // The gift is appended after the 14 stored records, so it is the last.
            assertArrayEquals(potion, (byte[]) items.lastElement());
            // The host's gift thread is found through thread stacks, and it may still be ending
            // after the link closed.
            Emu.waitFor("gift thread to end", 10, new Emu() {
                boolean done() {
                    return !giftThreadAlive();
                }
            });
            passed = true;
        } finally {
            // Both processes are destroyed even when an assertion fails. When the test fails, the
            // flag also causes the last 4000 characters of the receiver log to be printed.
            peer.destroy();
            server.destroy();
            if (!passed) {
                String log = new String(Files.readAllBytes(peerLog.toPath()));
                System.out.println("receiver log:\n" + log.substring(Math.max(0, log.length() - 4000)));
            }
        }
        // Runs only on success, after the finally has asked the server to stop.
        assertTrue("device manager still running", server.waitFor(10, TimeUnit.SECONDS));
    }

    /** Reads /wh as Hero2WarehouseStore does: magic, gold, block length, count, {len, record}. */
    static Vector readWarehouse(File file) throws IOException {
        byte[] d = Files.readAllBytes(file.toPath());
        // The first four bytes, big-endian, must equal the store's magic. Bytes 4 to 7 (gold) are
        // skipped, and bytes 8 and 9 give the length of everything after the 10-byte header.
        assertEquals(0x48325748, ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff));
        assertEquals(d.length - 10, ((d[8] & 0xff) << 8) | (d[9] & 0xff));
        Vector items = new Vector();
        // Byte 10 is the count. Each record is a length byte followed by that many bytes, and pos
        // steps by 1 + length: records of 12 and 9 bytes start at 11 and 24.
        for (int i = 0, pos = 11; i < (d[10] & 0xff); i++, pos += 1 + (d[pos] & 0xff)) {
            byte[] item = new byte[d[pos] & 0xff];
            System.arraycopy(d, pos + 1, item, 0, item.length);
            items.addElement(item);
        }
        return items;
    }

    static boolean giftThreadAlive() {
        // Looks in every live thread's stack for a frame from a class whose name ends in
        // Hero2GiftLink.
        StackTraceElement[][] stacks = (StackTraceElement[][]) Thread.getAllStackTraces().values().toArray(new StackTraceElement[0][]);
        for (int i = 0; i < stacks.length; i++) {
            for (int j = 0; j < stacks[i].length; j++) {
                if (stacks[i][j].getClassName().endsWith("Hero2GiftLink")) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean listening(int port) {
        try {
            // A completed connect means EmuServer is accepting; any IOException, including a
            // refusal, reads as not yet.
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void write(File file, String text) throws IOException {
        OutputStream out = new java.io.FileOutputStream(file);
        // Uses the platform default charset.
        out.write(text.getBytes());
        out.close();
    }
}
