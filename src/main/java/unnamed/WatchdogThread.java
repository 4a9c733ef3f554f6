/*
 * Keep-alive thread: while logged in, it wakes every 2 seconds and sends a prebuilt packet if more
 * than 12 seconds have passed since the last touch. touch stamps the most recently constructed
 * instance and does nothing before one exists.
 */
package unnamed;

public class WatchdogThread extends Thread
{
    private static WatchdogThread instance = null;
    private long lastBeat;
    private static final byte[] keepAliveData = NetworkClient.makePacket((byte)1, null);
    public WatchdogThread()
    {
        instance = this;
        WatchdogThread.touch();
    }

    public void run()
    {
        while (NetworkClient.isLoggedIn())
        {
            if (this.isTimedOut())
            {
                NetworkClient.sendPacket(WatchdogThread.keepAliveData);
            }
            try
            {
                Thread.sleep(2000L);
            }
            catch (Exception ex) {}
        }
    }

    public static final void touch()
    {
        if (instance != null)
        {
            instance.lastBeat = System.currentTimeMillis();
        }
    }

    private final boolean isTimedOut()
    {
        return System.currentTimeMillis() - this.lastBeat > 12000L;
    }
}
