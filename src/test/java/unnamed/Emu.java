package unnamed;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import rpg.RPGHero2;

/**
 * Drives the running game from a test: keys go through the emulator's event queue like a user's,
 * and waits poll the game state.
 */
abstract class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    /** The condition a wait is for. */
    abstract boolean done();

    /** Presses and releases a key on the event thread, as the emulator does for a user. */
    static void key(final int code) {
        Display.getDisplay(RPGHero2.instance).callSerially(new Runnable() {
            public void run() {
                Displayable current = Display.getDisplay(RPGHero2.instance).getCurrent();
                if (current instanceof GameCanvas) {
                    ((GameCanvas) current).keyPressed(code);
                    ((GameCanvas) current).keyReleased(code);
                } else if (current instanceof TitleScreen) {
                    ((TitleScreen) current).keyPressed(code);
                }
            }
        });
        sleep(150);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Waits up to the given seconds for the condition; fails the test when it never holds. */
    static void waitFor(String what, int seconds, Emu condition) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.done(); sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void waitScreen(final int screenId, int seconds) {
        waitFor("screen " + screenId + " (now " + GameManager.screenId + ")", seconds, new Emu() {
            boolean done() {
                return GameManager.screenId == screenId;
            }
        });
    }

    /** From the splash, a key on the prompt, until the title menu (screen 2) shows. */
    static void toTitle() {
        waitFor("splash", 20, new Emu() {
            boolean done() {
                return TitleScreen.instance != null;
            }
        });
        for (int i = 0; i < 80 && GameManager.screenId != 2; i++) {
            key(FIRE);
            sleep(350);
        }
        waitScreen(2, 30);
    }

    /** From the title menu: new game in slot 0 with hero class job, until the field shows. */
    static void newGame(int job) {
        key(FIRE);
        key(FIRE);
        keys(RIGHT, job);
        key(FIRE);
        waitScreen(3, 40);
        waitIdle();
    }

    /** Waits until the hero stands still on a whole tile. */
    static void waitIdle() {
        waitFor("hero idle", 10, new Emu() {
            boolean done() {
                Hero2 hero = GameManager.hero;
                return hero.state == 1 && !hero.alignedX && !hero.alignedY;
            }
        });
    }

    /** Walks the hero tile by tile, x first, to the given tile of the current map. */
    static void walkTo(int tx, int ty) {
        for (int i = 0; i < 100 && GameManager.screenId == 3; i++) {
            Hero2 hero = GameManager.hero;
            if (hero.tileX == tx && hero.tileY == ty) {
                return;
            }
            key(hero.tileX < tx ? RIGHT : hero.tileX > tx ? LEFT : hero.tileY < ty ? DOWN : UP);
            waitIdle();
        }
        throw new AssertionError("hero stuck at " + GameManager.hero.tileX + "," + GameManager.hero.tileY);
    }

    /**
     * Counts the white pixels in a rectangle of the emulator's screen, a few frames from now. The
     * screen belongs to the emulator's own classes, which the MIDlet class loader loads apart.
     */
    static int whitePixels(int x, int y, int w, int h) throws Exception {
        sleep(300);
        int[] rgb = new int[w * h];
        Object device = ClassLoader.getSystemClassLoader().loadClass("org.microemu.device.DeviceFactory")
                .getMethod("getDevice").invoke(null);
        Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        ((Image) display.getClass().getMethod("getDisplayImage").invoke(display)).getRGB(rgb, 0, w, x, y, w, h);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            count += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    /** A game file (cf, g1, n1, wh ...) in this game's folder. */
    static File gameFile(String name) {
        return new File(System.getProperty("xfile.dir"), name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
