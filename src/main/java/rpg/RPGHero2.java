/*
 * MIDlet entry point that sets up the game loop on this MIDlet's display and forwards lifecycle
 * calls to it. The first startApp starts the game, and later startApp calls stop the background
 * music and resume the game. pauseApp pauses the game. startApp and resumeApp also apply the same
 * three device calls each time.
 */
package rpg;

import com.skt.m.BackLight;
import com.skt.m.Device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.SoundManager;

public class RPGHero2 extends MIDlet {
    public static RPGHero2 instance;

    /** The display for the application. */
    private Display display;
    /**
     * Tells the first startApp apart from later ones after a pause; it is static, so the
     * constructor resets it.
     */
    private static boolean kmStarted;

    public RPGHero2() {
        instance = this;
        display = Display.getDisplay(this);
        GameLoop.initialize(display);
        kmStarted = false;
    }

    public void startApp() {
        if (!kmStarted) {
            kmStarted = true;
            if (GameLoop.instance != null) {
                GameLoop.instance.startGame();
            }
        } else {
            SoundManager.stopBgm();
            if (GameLoop.instance != null) {
                GameLoop.instance.resume();
            }
        }

        // Runs on every startApp, not only the first, so these device settings are applied again
        // after each return from pause.
        Device.setBacklightEnabled(false);
        BackLight.on(0);
        Device.setKeyToneEnabled(false);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        if (GameLoop.instance != null) {
            GameLoop.instance.pause();
        }
    }

    public void resumeApp() {
        Device.setBacklightEnabled(false);
        BackLight.on(0);
        Device.setKeyToneEnabled(false);
        SoundManager.stopBgm();
        if (GameLoop.instance != null) {
            GameLoop.instance.resume();
        }
    }
}
