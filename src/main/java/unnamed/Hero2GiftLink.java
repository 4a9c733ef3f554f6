/*
 * Bluetooth serial link that moves one warehouse item from a sending phone to a receiving phone.
 * The sender registers a service under SERVICE_UUID and waits for one connection. The receiver
 * runs an inquiry, falls back to cached or preknown devices if none turn up, searches each device
 * for that service, connects, and then reads item packets in a loop, storing each one through
 * Hero2WarehouseStore and answering with an ack. The static start methods stop the current link
 * before making a new one, keep it in `active`, and run its role on a new thread. Status and the
 * last received name are static and guarded by the class lock, while the end of discovery is
 * signalled through `lock`. Each packet is 'H', '2', 'G', a type byte, a big-endian two-byte
 * length and the payload.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class Hero2GiftLink implements DiscoveryListener, Runnable {
    private static final UUID  SERVICE_UUID = new UUID("102030405060708090A0B0C0D0E0F021", false);
    private static final int   ROLE_SEND    = 1;
    private static final int   ROLE_RECEIVE = 2;
    /**
     * Largest payload sent or accepted; the reader answers a larger incoming length with an error
     * packet and fails.
     */
    private static final int   MAX_PAYLOAD  = 2048;
    private static final int   TYPE_ITEM    = 1;
    private static final int   TYPE_ACK     = 2;
    private static final int   TYPE_ERROR   = 3;

    /**
     * The link the static methods act on; each start replaces it and stop sets it to null.
     */
    private static Hero2GiftLink active;
    private static String status = "Idle";
    /**
     * Name bytes of the last item stored on this phone; cleared by each start and handed out only
     * as a copy.
     */
    private static byte[] lastReceivedName;

    private final int role;
    private final int itemIndex;
    /**
     * Monitor for the waits on inquiry and service search; the discovery callbacks set inquiryDone
     * or serviceDone under it and wake the waiting thread.
     */
    private final Object lock = new Object();
    private final Vector devices = new Vector();

    private boolean inquiryDone;
    private boolean serviceDone;
    /**
     * Set by requestStop; the worker loops check it, and run uses it to keep quiet about errors
     * that follow a stop.
     */
    private boolean stopped;
    private boolean connected;
    private String serviceUrl;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;
    /**
     * Name of the step the worker is in, put into the error status when run catches a failure.
     */
    private String phase;

    private Hero2GiftLink(int role, int itemIndex) {
        this.role = role;
        this.itemIndex = itemIndex;
    }

    /**
     * The old link is stopped first so that its notifier and streams are closed before the new
     * worker opens its own.
     */
    public static synchronized void startHost() {
        stop();
        active = new Hero2GiftLink(ROLE_SEND, -1);
        status = "Waiting receiver";
        lastReceivedName = null;
        new Thread(active).start();
    }

    /**
     * Only checks that the slot holds an item before hosting; the item itself goes out later
     * through sendItemPayload, once a receiver has connected.
     */
    public static synchronized void startSend(int index) {
        if (Hero2WarehouseStore.itemPayload(index) == null) {
            status = "No item in slot";
            return;
        }
        startHost();
    }

    public static synchronized void startReceive() {
        stop();
        active = new Hero2GiftLink(ROLE_RECEIVE, 0);
        status = "Searching sender";
        lastReceivedName = null;
        new Thread(active).start();
    }

    /**
     * requestStop can block here until a cancelled inquiry finishes, and it keeps the class lock
     * while it waits.
     */
    public static synchronized void stop() {
        if (active != null) {
            active.requestStop();
            active = null;
        }
        status = "Idle";
    }

    public static synchronized String getStatus() {
        return status;
    }

    public static synchronized byte[] getStatusBytes() {
        return Hero2TextPatch.bytes(status);
    }

    public static synchronized byte[] getLastReceivedNameBytes() {
        if (lastReceivedName == null) {
            return null;
        }
        // Returns a copy, so callers cannot change the stored name.
        byte[] out = new byte[lastReceivedName.length];
        System.arraycopy(lastReceivedName, 0, out, 0, out.length);
        return out;
    }

    public static synchronized boolean isSenderConnected() {
        // True only after the sender's worker has accepted a connection and opened its streams;
        // close turns it false again.
        return active != null && active.role == ROLE_SEND && active.connected;
    }

    /**
     * The class lock is let go before the exchange, so status reads and stop do not wait for the
     * receiver's answer.
     */
    public static boolean sendItemPayload(byte[] payload) {
        Hero2GiftLink link;
        synchronized (Hero2GiftLink.class) {
            link = active;
            if (link == null || link.role != ROLE_SEND || !link.connected) {
                status = "Receiver not connected";
                return false;
            }
        }
        // sendGift is synchronized on the link, so two callers cannot mix their packets or read
        // each other's acks.
        return link.sendGift(payload);
    }

    /**
     * Clamps the index rather than wrapping it: with 3 items, index 7 gives slot 2 and index -1
     * gives slot 0.
     */
    public static String getItemSummary(int index) {
        int count = Hero2WarehouseStore.itemCount();
        if (count <= 0) {
            return "Warehouse empty";
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= count) {
            index = count - 1;
        }
        return Hero2WarehouseStore.itemSummary(index);
    }

    /**
     * Wraps the index around the item count: with 3 items, -1 gives 2 and 4 gives 1; an empty
     * warehouse gives 0.
     */
    public static int normalizeItemIndex(int index) {
        int count = Hero2WarehouseStore.itemCount();
        if (count <= 0) {
            return 0;
        }
        while (index < 0) {
            index += count;
        }
        while (index >= count) {
            index -= count;
        }
        return index;
    }

    /**
     * Worker threads write the status through the class lock, so readers that hold the same lock
     * see the latest value.
     */
    private static synchronized void setStatus(String next) {
        status = next;
    }

    /**
     * Sets this link's own flag, so an old worker never changes the link that replaced it.
     */
    private void setConnected(boolean value) {
        synchronized (Hero2GiftLink.class) {
            connected = value;
        }
    }

    /**
     * Errors thrown after a stop come from streams that were closed on purpose, so they leave the
     * status alone; the finally block closes the link on every path.
     */
    public void run() {
        try {
            if (role == ROLE_SEND) {
                runSender();
            } else {
                runReceiver();
            }
        } catch (Throwable t) {
            if (!stopped) {
                setStatus(phase == null ? "BT gift error" : "BT gift error: " + phase);
                t.printStackTrace();
            }
        } finally {
            close();
        }
    }

    /**
     * stopped is set before anything is closed, so the worker's failure on the closed notifier or
     * streams is treated as part of the stop and not reported.
     */
    private void requestStop() {
        stopped = true;
        close();
        synchronized (lock) {
            // A running inquiry is cancelled and its end awaited, so the next receive can start
            // its own. A cancelled inquiry always ends with inquiryCompleted.
            if (role == ROLE_RECEIVE) {
                try {
                    if (LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this)) {
                        while (!inquiryDone) {
                            lock.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Both flags are set and the lock notified even when nothing was cancelled, so a
            // worker waiting on either search wakes and sees stopped.
            inquiryDone = true;
            serviceDone = true;
            lock.notifyAll();
        }
    }

    private void runSender() throws IOException {
        phase = "sender init";
        // GIAC discoverable mode lets the receiver's general inquiry find this phone.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        String url = "btspp://localhost:" + SERVICE_UUID.toString()
                + ";name=Hero2Gift;authenticate=false;encrypt=false";
        phase = "sender open";
        // A "localhost" btspp URL opens a server notifier registered under SERVICE_UUID, which is
        // the UUID the receiver searches for.
        notifier = (StreamConnectionNotifier) Connector.open(url);
        setStatus("Waiting receiver");
        phase = "sender accept";
        // Blocks until one receiver connects; a stop closes the notifier to end the wait.
        connection = notifier.acceptAndOpen();
        openStreams();
        setConnected(true);
        setStatus("Receiver connected");
        // The worker only keeps the link open here; packets are written by whichever thread calls
        // sendItemPayload.
        while (!stopped) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends one item packet and waits for exactly one reply; only an ACK whose first byte is 1
     * counts as success. An I/O error closes the link, so isSenderConnected becomes false and the
     * sender has to host again.
     */
    private synchronized boolean sendGift(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > MAX_PAYLOAD || out == null || in == null) {
            setStatus("Bad gift data");
            return false;
        }
        try {
            setStatus("Sending item");
            sendPacket(TYPE_ITEM, payload);
            int type = readPacketType();
            byte[] ack = readPacketPayload();
            if (type == TYPE_ACK && ack.length > 0 && ack[0] == 1) {
                setStatus("Gift sent");
                return true;
            }
            setStatus("Receiver rejected");
        } catch (IOException e) {
            setStatus("Send failed");
            setConnected(false);
            close();
        }
        return false;
    }

    /**
     * Discovery callbacks arrive on the Bluetooth stack's threads, and this method waits on `lock`
     * for each search to end before it goes on.
     */
    private void runReceiver() throws Exception {
        phase = "receiver init";
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        setStatus("Searching sender");
        synchronized (lock) {
            // A link stopped before its inquiry starts never starts one.
            if (stopped) {
                return;
            }
            inquiryDone = false;
            // When startInquiry returns false no inquiryCompleted call follows, so the flag is set
            // here, otherwise the wait below would never end.
            if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                inquiryDone = true;
            }
            while (!inquiryDone) {
                lock.wait();
            }
        }
        // Devices the stack already knows are tried only when the inquiry found none.
        if (devices.size() == 0) {
            addCached(agent.retrieveDevices(DiscoveryAgent.CACHED));
            addCached(agent.retrieveDevices(DiscoveryAgent.PREKNOWN));
        }
        phase = "service search";
        findService(agent);
        if (stopped) {
            return;
        }
        if (serviceUrl == null) {
            setStatus("No sender found");
            return;
        }
        setStatus("Connecting");
        phase = "connect";
        connection = (StreamConnection) Connector.open(serviceUrl);
        openStreams();
        setConnected(true);
        setStatus("Waiting gift");
        // Reads packets until stopped or a read fails; every packet, good or bad, gets one ack.
        while (!stopped) {
            int type = readPacketType();
            byte[] payload = readPacketPayload();
            // Any packet that is not an item is answered with a failed ack and the loop keeps
            // listening.
            if (type != TYPE_ITEM) {
                sendAck(false);
                setStatus("Bad gift data");
                continue;
            }
            // A false result means the item was not stored, which is reported as a full warehouse.
            boolean ok = Hero2WarehouseStore.receiveItem(payload);
            if (ok) {
                setLastReceivedName(payload);
            }
            sendAck(ok);
            setStatus(ok ? "Gift received" : "Warehouse full");
        }
    }

    /**
     * Falls back to fixed text when the item has no name bytes, so a successful receive always
     * leaves a name to show.
     */
    private static synchronized void setLastReceivedName(byte[] payload) {
        byte[] name = itemNameBytes(payload);
        if (name == null || name.length == 0) {
            lastReceivedName = Hero2TextPatch.bytes("Item received");
        } else {
            lastReceivedName = name;
        }
    }

    /**
     * Uses the item's data field as its name bytes; any parse failure or empty data gives null.
     */
    private static byte[] itemNameBytes(byte[] payload) {
        try {
            Item item = Item.fromBytes(payload);
            if (item == null || item.data == null || item.data.length == 0) {
                return null;
            }
            byte[] out = new byte[item.data.length];
            System.arraycopy(item.data, 0, out, 0, out.length);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * retrieveDevices can return null when it has no devices; entries already found are not added
     * again.
     */
    private void addCached(RemoteDevice[] list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (!devices.contains(list[i])) {
                devices.addElement(list[i]);
            }
        }
    }

    /**
     * Searches one device at a time and stops at the first usable URL, or when the link is stopped.
     * A search that fails to start counts as finished.
     */
    private void findService(DiscoveryAgent agent) throws InterruptedException {
        UUID[] uuids = new UUID[]{SERVICE_UUID};
        // 0x0100 is the Bluetooth attribute ID for the service name in the primary language.
        int[] attrs = new int[]{0x0100};
        // Stops at the first device that yields a URL, or when the link is stopped.
        for (int i = 0; i < devices.size() && serviceUrl == null && !stopped; i++) {
            RemoteDevice device = (RemoteDevice) devices.elementAt(i);
            synchronized (lock) {
                serviceDone = false;
                try {
                    // If the search throws, no serviceSearchCompleted call will follow, so the
                    // flag is set here.
                    agent.searchServices(attrs, uuids, device, this);
                } catch (Throwable t) {
                    serviceDone = true;
                }
                while (!serviceDone) {
                    lock.wait();
                }
            }
        }
    }

    private void openStreams() throws IOException {
        in = ((InputConnection) connection).openInputStream();
        out = ((OutputConnection) connection).openOutputStream();
    }

    private void sendAck(boolean ok) throws IOException {
        sendPacket(TYPE_ACK, new byte[]{(byte) (ok ? 1 : 0)});
    }

    /**
     * Synchronized on the link, like sendGift, so each packet is written whole. It writes nothing
     * once close has cleared `out`. A 300-byte item goes out as 'H','2','G', 1, 0x01, 0x2C and
     * then the 300 bytes.
     */
    private synchronized void sendPacket(int type, byte[] payload) throws IOException {
        if (out == null) {
            return;
        }
        if (payload == null) {
            payload = new byte[0];
        }
        out.write('H');
        out.write('2');
        out.write('G');
        out.write(type & 0xff);
        writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * Skips bytes until it reads the 'H','2','G' marker and then returns the type byte that
     * follows; end of stream throws.
     */
    private int readPacketType() throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("eof");
            }
            if (b != 'H') {
                continue;
            }
            if (readUnsignedByte() == '2' && readUnsignedByte() == 'G') {
                return readUnsignedByte();
            }
        }
    }

    /**
     * Rejects a length over MAX_PAYLOAD by sending an error packet before failing.
     */
    private byte[] readPacketPayload() throws IOException {
        int length = readUnsignedShort();
        if (length < 0 || length > MAX_PAYLOAD) {
            sendPacket(TYPE_ERROR, new byte[0]);
            throw new IOException("bad length");
        }
        byte[] buf = new byte[length];
        readFully(buf, 0, length);
        return buf;
    }

    private void writeShort(int value) throws IOException {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    private int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("eof");
        }
        return b;
    }

    /**
     * Big-endian: the bytes 0x01, 0x2C give 300.
     */
    private int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * A single read may return fewer bytes than asked for, so it loops until the buffer is filled;
     * end of stream throws.
     */
    private void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException("eof");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Can run twice, from requestStop and from run's finally block; null checks and the cleared
     * fields make the second call do nothing. connected is cleared first, so isSenderConnected
     * turns false before the streams close.
     */
    private void close() {
        setConnected(false);
        closeQuietly(in);
        closeQuietly(out);
        closeQuietly(connection);
        closeQuietly(notifier);
        in = null;
        out = null;
        connection = null;
        notifier = null;
    }

    /**
     * CLDC has no common close interface for streams and connections, so each kind is cast to its
     * own type; errors on close are ignored.
     */
    private static void closeQuietly(Object closeable) {
        if (closeable == null) {
            return;
        }
        try {
            if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            } else if (closeable instanceof OutputStream) {
                ((OutputStream) closeable).close();
            } else if (closeable instanceof StreamConnection) {
                ((StreamConnection) closeable).close();
            } else if (closeable instanceof StreamConnectionNotifier) {
                ((StreamConnectionNotifier) closeable).close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called during the inquiry; a device reported more than once is kept only once.
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        if (!devices.contains(btDevice)) {
            devices.addElement(btDevice);
        }
    }

    /**
     * Wakes runReceiver and any requestStop that is waiting on a cancelled inquiry.
     */
    public void inquiryCompleted(int discType) {
        synchronized (lock) {
            inquiryDone = true;
            lock.notifyAll();
        }
    }

    /**
     * Keeps the first record that gives a URL without authentication or encryption; "Sender found"
     * is shown only when that record also carries a service name.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.length && serviceUrl == null; i++) {
            ServiceRecord record = records[i];
            String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null) {
                continue;
            }
            DataElement name = record.getAttributeValue(0x0100);
            serviceUrl = url;
            if (name != null) {
                setStatus("Sender found");
            }
        }
    }

    /**
     * Any response code, failure included, ends the wait for the current device, and findService
     * moves on to the next one.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (lock) {
            serviceDone = true;
            lock.notifyAll();
        }
    }
}
