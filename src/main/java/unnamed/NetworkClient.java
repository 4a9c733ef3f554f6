package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Client of the online storage server. Frames are a 4-byte big-endian length that counts the
 * length bytes, then the packet type and its arguments. PacketReader queues the frames that
 * arrive (without their length); ConnectScreen takes them one at a time. The system properties
 * "server.host" and "server.port", when set, replace the address the game asks for.
 */
public final class NetworkClient {
    public static InputStream inputStream;
    private static OutputStream outputStream;
    private static StreamConnection connection;
    private static boolean busy;
    private static boolean loggedIn;
    private static Vector packets = new Vector();

    private NetworkClient() {
    }

    /** Leaves the client disconnected with an empty queue. */
    public static void applyDefaults() {
        disconnect();
    }

    /**
     * Connects and returns when done; isLoggedIn() then tells whether it worked. secure selects
     * an SSL connection.
     */
    public static synchronized void connectByMode(String host, String port, boolean secure) {
        disconnect();
        busy = true;
        String h = System.getProperty("server.host");
        String p = System.getProperty("server.port");
        try {
            connection = (StreamConnection) Connector.open((secure ? "ssl://" : "socket://")
                    + (h != null ? h : host) + ":" + (p != null ? p : port));
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
            loggedIn = true;
        } catch (Exception e) {
            disconnect();
        }
        busy = false;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean hasPendingPackets() {
        return !packets.isEmpty();
    }

    public static void disconnect() {
        loggedIn = false;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        inputStream = null;
        outputStream = null;
        connection = null;
        packets.removeAllElements();
    }

    public static byte[] makePacket(byte type) {
        return makePacket(type, (byte[]) null);
    }

    public static byte[] makePacket(byte type, byte value) {
        return makePacket(type, new byte[] {value});
    }

    public static byte[] makePacket(byte type, int value) {
        byte[] args = new byte[4];
        GameUtils.writeIntBE(value, args, 0);
        return makePacket(type, args);
    }

    public static byte[] makePacket(byte type, byte[] args) {
        int n = args == null ? 0 : args.length;
        byte[] frame = new byte[5 + n];
        GameUtils.writeIntBE(frame.length, frame, 0);
        frame[4] = type;
        if (n > 0) {
            System.arraycopy(args, 0, frame, 5, n);
        }
        return frame;
    }

    /** Writes the frame in one write; a failed write drops the connection. */
    public static synchronized void sendPacket(byte[] frame) {
        if (!loggedIn) {
            return;
        }
        try {
            outputStream.write(frame);
            outputStream.flush();
        } catch (IOException e) {
            disconnect();
        }
    }

    public static void queuePacket(byte[] packet) {
        packets.addElement(packet);
    }

    public static byte[] dequeuePacket() {
        if (packets.isEmpty()) {
            return null;
        }
        byte[] packet = (byte[]) packets.elementAt(0);
        packets.removeElementAt(0);
        return packet;
    }
}
