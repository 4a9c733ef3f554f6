/*
 * Drives the frame loop and holds the global options. initialize must run before startGame.
 * startGame shows the title screen and starts a thread whose run repaints the current screen and
 * re-queues itself with Display.callSerially until paused is set; resume starts a fresh thread.
 * The frame interval comes from setFps, either from the speedLevel table or from fixed slow and
 * fast rates, and waitForFrame sleeps off whatever is left of it. Options and play time are packed
 * into a ten-byte record in "/cf" by encodeSettings and restored by decodeSettings through
 * loadSettings.
 */
package unnamed;

import com.braberex.io.XFile;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class GameLoop implements Runnable {

    /**
     * Frames per second for each speedLevel from 0 to 3; speedLevel 2 gives 14 fps, an interval of
     * 1000 / 14 = 71 ms.
     */
    private static final byte[] frameRates = {6, 10, 14, 18};
    public static GameLoop instance = null;

    public static boolean paused;
    public static byte speedLevel = 2;
    public static byte volume = 5;
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    public static boolean fxOn = true;
    public static boolean musicOn = true;
    public byte savedMode = 0;

    public long playTime = 0;
    public boolean needsSave = false;

    private Display display;

    private BaseCanvas currentScreen;
    private int frameRate;
    /**
     * Milliseconds per frame, always 1000 divided by the rate last given to setFps.
     */
    private int frameInterval;

    /**
     * Time at which the current frame's run began; waitForFrame measures against it.
     */
    private long frameStart;

    public static final void initialize(Display display) {
        instance = new GameLoop(display);
    }

    private GameLoop(Display display) {
        this.display = display;
        this.frameRate = frameRates[speedLevel];
        applyFrameDelay();
    }

    public void run() {
        if (!paused) {
            SoundManager.updateBgm();
            this.frameStart = System.currentTimeMillis();
            this.currentScreen.releaseKey();
            ((Canvas) this.currentScreen).repaint(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // Queuing this object again after the repaint keeps the loop going; once paused is
            // true, run returns without queuing and the loop stops until resume.
            this.display.callSerially(this);
        }
    }

    public final void waitForFrame() {
        // For example, with a 71 ms interval and 30 ms already spent, it sleeps 41 ms; a frame
        // that overran only yields. An interrupt just ends the sleep early.
        long remaining = this.frameInterval - (System.currentTimeMillis() - this.frameStart);
        if (remaining <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(remaining);
        } catch (InterruptedException e) {
        }
    }

    public final void startGame() {
        useSlowFps();
        SoundManager.loadVolume();
        this.currentScreen = TitleScreen.getInstance();
        this.display.setCurrent(this.currentScreen);
        // The thread runs instance, so initialize must have been called first.
        new Thread(instance).start();
    }

    public synchronized void pause() {
        paused = true;
        SoundManager.stopBgm();
        if (this.currentScreen != null) {
            this.currentScreen.onShow();
        }
    }

    public synchronized void resume() {
        // Because of the paused check, a second resume without a pause in between starts no extra
        // loop thread.
        if (paused) {
            paused = false;
            new Thread(instance).start();
        }
        if (this.currentScreen != null) {
            this.currentScreen.onInit();
        }
    }

    public final void showMenu() {
        this.currentScreen = GameCanvas.getInstance();
        GameManager.instance.runIntroScene();
        this.display.setCurrent(this.currentScreen);
        if (TitleScreen.instance != null) {
            TitleScreen.instance.images = null;
            TitleScreen.instance = null;
            // The title screen's images are dropped only after the game canvas is current, and a
            // collection is then requested to reclaim them.
            System.gc();
        }
    }

    public final void setFps(int i) {
        // A rate of 0 would throw ArithmeticException; the callers here pass 5, 20 or a frameRates
        // entry.
        this.frameInterval = 1000 / i;
    }

    public final void applyFrameDelay() {
        setFps(this.frameRate);
    }

    public final void useSlowFps() {
        setFps(5);
    }

    public final void useFastFps() {
        setFps(20);
    }

    public final void setSpeedLevel(byte speed) {
        speedLevel = speed;
        // Only records the rate; the interval changes on the next applyFrameDelay. A level outside
        // 0 to 3 throws ArrayIndexOutOfBoundsException.
        this.frameRate = frameRates[speedLevel];
    }

    public final void loadSettings() {
        setFps(20);
        try {
            // Any failure to read or decode, including a stored speed above 3, writes the current
            // values back as a fresh record; a failed write is ignored.
            readSettings();
        } catch (Exception e) {
            try {
                saveSettings();
            } catch (Exception e2) {
            }
        }
    }

    public final void saveSettings() throws IOException {
        byte[] encodeSettings = encodeSettings();
        XFile xFile = new XFile("/cf", 2);
        try {
            xFile.write(encodeSettings, 0, encodeSettings.length);
        } finally {
            xFile.close();
        }
    }

    private void readSettings() throws IOException {
        byte[] data = new byte[10];
        XFile xFile = new XFile("/cf", 1);
        try {
            xFile.read(data, 0, data.length);
        } finally {
            xFile.close();
        }
        decodeSettings(data);
    }

    /**
     * Ten bytes. Byte 0 holds volume in the high nibble, plus flags for vibrate (8), music (4),
     * sound (2) and fx (1). Byte 1 holds speedLevel in the high nibble and savedMode in the low
     * nibble, so savedMode must stay within 0 to 15. Bytes 2 to 9 hold playTime.
     */
    private byte[] encodeSettings() {
        byte[] data = new byte[10];
        int flags = (volume & 15) << 4;
        if (vibrateOn) {
            flags |= 8;
        }
        if (musicOn) {
            flags |= 4;
        }
        if (soundOn) {
            flags |= 2;
        }
        if (fxOn) {
            flags |= 1;
        }
        data[0] = (byte) flags;
        // Example: speedLevel 2 and savedMode 1 give 32 | 1 = 33.
        data[1] = (byte) (this.savedMode | ((speedLevel & 15) << 4));
        writeLong(this.playTime, data, 2);
        return data;
    }

    private void decodeSettings(byte[] data) {
        // Masking before the shift treats the byte as unsigned, so a stored 0x5F gives volume 5
        // with all four flags set.
        volume = (byte) ((data[0] & 240) >> 4);
        vibrateOn = (data[0] & 8) != 0;
        musicOn = (data[0] & 4) != 0;
        soundOn = (data[0] & 2) != 0;
        fxOn = (data[0] & 1) != 0;
        speedLevel = (byte) ((data[1] & 240) >> 4);
        this.savedMode = (byte) (data[1] & 15);
        this.playTime = readLong(data, 2);
        SoundManager.setVolume((int) volume);
        // Re-applying the speed looks up its frame rate, but the interval stays as set until
        // applyFrameDelay.
        setSpeedLevel(speedLevel);
    }

    private void writeLong(long value, byte[] data, int offset) {
        // Stores the high word and then the low word, big-endian, in data[offset] to data[offset +
        // 7].
        GameUtils.writeIntBE((int) ((value >> 32) & -1), data, offset);
        GameUtils.writeIntBE((int) (value & -1), data, offset + 4);
    }

    private long readLong(byte[] data, int offset) {
        // Masking the low word stops its sign from filling the high bits; without it, a low word
        // of -1 would make the whole value -1.
        return (long) GameUtils.readIntBE(data, offset) << 32 | (GameUtils.readIntBE(data, offset + 4) & 0xFFFFFFFFL);
    }
}
