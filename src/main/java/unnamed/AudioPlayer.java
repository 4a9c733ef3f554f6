/*
 * Plays one audio clip on a thread that the constructor starts. openClip loads bytes into the
 * clip, setLooping chooses loop or single play, and signal wakes the thread, which starts one
 * playback per signal. The thread and signal share the ready flag and the lock object, and
 * stopClip clears a pending signal before it stops the clip. Exceptions are swallowed everywhere,
 * so a failed call leaves the player silent instead of throwing.
 */
package unnamed;

import com.skt.m.AudioClip;
import com.skt.m.AudioSystem;

public class AudioPlayer implements Runnable
{
    /**
     * -1 means not yet known. The first successful query is cached; if the query throws, the
     * method returns -1 and tries again on the next call.
     */
    private static int maxVolume = -1;
    private Thread thread;
    private boolean running;
    private Object lock;
    private boolean ready;
    private AudioClip clip;
    private int volume;
    private boolean looping;

    public static final int getMaxVolume()
    {
        try
        {
            if (AudioPlayer.maxVolume == -1)
            {
                AudioPlayer.maxVolume = AudioSystem.getMaxVolume("mmf");
            }
        }
        catch (Exception ex)
        {
        }
        return AudioPlayer.maxVolume;
    }

    public AudioPlayer()
    {
        // If no clip is obtained, clip stays null and later calls fail inside their own catch
        // blocks.
        try { this.clip = AudioSystem.getAudioClip("mmf"); } catch (Exception ex) {}
        this.lock = new Object();
        this.thread = new Thread(this);
        this.running = true;
        this.ready = false;
        this.volume = -1;
        this.thread.start();
    }

    public void openClip(byte[] data)
    {
        try
        {
            this.clip.open(data, 0, data.length);
        }
        catch (Exception ex) {}
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public void run()
    {
        while (this.running)
        {
            try
            {
                synchronized (this.lock)
                {
                    while (!this.ready)
                    {
                        // The timeout only makes the thread recheck ready every 100000 ms; it
                        // still plays only once ready is set.
                        this.lock.wait(100000L);
                    }
                    // Clearing ready before playback starts makes each signal play once, and a
                    // signal that comes during the start is kept for the next round.
                    this.ready = false;
                }
                if (this.looping)
                {
                    this.clip.loop();
                }
                else
                {
                    this.clip.play();
                }
            }
            catch (Exception ex) {}
        }
    }

    public void signal()
    {
        this.ready = true;
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }

    public void stopClip()
    {
        try {
            this.ready = false;
            this.clip.stop();
        }
        catch (Exception ex) {}
    }
}
