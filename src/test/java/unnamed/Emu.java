package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
