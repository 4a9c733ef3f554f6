/*
 * Tests the start-up path of the game in one emulator session: JUnit runs them in name order and
 * each test starts on the screen the previous one left, so a test cannot run alone. Keys go
 * through Emu, and private fields such as screenState, needsInit and titleText are read by
 * reflection through get. The title menu has five rows; before any save, rows 1 and 4 are skipped,
 * and h_ makes a save so that all five can be checked. f_ and g_ check the bytes of the cf
 * settings file and how loadSettings reads it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import rpg.RPGHero2;

/** Start/pause/resume, splash and prompt, title menu, help, settings and /cf. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * The settings file; f_ reads its bytes, g_ deletes it and then writes a short one.
     */
    private static final File CF = Emu.gameFile("cf");

    @Test
    public void a_pauseStopsFramesAndStartOrResumeRestartsThem() {
        // A frameTick above 0 shows the frame loop is running, so the pause checks below compare
        // real ticks.
        Emu.waitFor("title screen", 20, new Emu() {
            boolean done() {
                return TitleScreen.instance != null && TitleScreen.instance.frameTick > 0;
            }
        });
        assertTrue(Display.getDisplay(RPGHero2.instance).getCurrent() instanceof TitleScreen);
        RPGHero2.instance.pauseApp();
        assertNoFramesWhilePaused();
        RPGHero2.instance.startApp();
        assertFalse(GameLoop.paused);
        waitFor("frames after startApp", "frameTick", TitleScreen.instance);
        RPGHero2.instance.pauseApp();
        assertNoFramesWhilePaused();
        RPGHero2.instance.resumeApp();
        assertFalse(GameLoop.paused);
        waitFor("frames after resumeApp", "frameTick", TitleScreen.instance);
    }

    @Test
    public void b_splashKeyAfter30FramesThenPromptKeyOpensTitleMenu() {
        final TitleScreen title = TitleScreen.instance;
        // The first FIRE must land before frame 30 so that it is ignored and screenState stays 2
        // (splash).
        assertTrue("still early in the splash", title.frameTick < 25);
        Emu.key(Emu.FIRE);
        assertEquals("key before 30 frames ignored", 2, ((Byte) get(title, "screenState")).intValue());
        Emu.waitFor("30 splash frames", 10, new Emu() {
            boolean done() {
                return title.frameTick > 30;
            }
        });
        // Past frame 30 a key would be taken, so this checks that pausing alone blocks it.
        RPGHero2.instance.pauseApp();
        Emu.key(Emu.FIRE);
        assertEquals("key while paused ignored", 2, ((Byte) get(title, "screenState")).intValue());
        RPGHero2.instance.resumeApp();
        // The first FIRE moves the splash to the prompt (state 1); the second opens the title menu
        // (screen 2).
        Emu.key(Emu.FIRE);
        assertEquals("prompt", 1, ((Byte) get(title, "screenState")).intValue());
        Emu.key(Emu.FIRE);
        Emu.waitScreen(2, 30);
        assertTrue(Display.getDisplay(RPGHero2.instance).getCurrent() instanceof GameCanvas);
        assertNull("title screen released", TitleScreen.instance);
        assertEquals(0, GameManager.loadedCount);
    }

    @Test
    public void c_pauseOnTitleMenuIgnoresKeysUntilResumeRedraws() {
        // Both keys are pressed while paused or just after the redraw; UP undoes DOWN, so row 0
        // must hold either way.
        RPGHero2.instance.pauseApp();
        Emu.key(Emu.DOWN);
        assertEquals(0, TitleMenu.instance.selected);
        RPGHero2.instance.startApp();
        Emu.waitFor("redraw after resume", 5, new Emu() {
            boolean done() {
                return !((Boolean) get(GameCanvas.instance, "needsInit")).booleanValue();
            }
        });
        Emu.key(Emu.DOWN);
        Emu.key(Emu.UP);
        assertEquals(0, TitleMenu.instance.selected);
    }

    @Test
    public void d_titleRowsSkipContinueAndWarehouseWithoutSaveAndBackKeepsRow() {
        // With no save, rows 1 and 4 are skipped: DOWN from 0 gives 2, 3, then wraps to 0; UP
        // gives 3, 2, 0.
        int[] down = {2, 3, 0};
        for (int i = 0; i < down.length; i++) {
            Emu.key(Emu.DOWN);
            assertEquals(down[i], TitleMenu.instance.selected);
        }
        int[] up = {3, 2, 0};
        for (int i = 0; i < up.length; i++) {
            Emu.key(Emu.UP);
            assertEquals(up[i], TitleMenu.instance.selected);
        }
        openAndBack(0, MenuScreen.class);
        // The first FIRE opens the new-game MenuScreen and the second moves it to the hero choice
        // (type 11); one CLEAR then closes the whole chain.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertEquals("hero choice", 11, ((MenuScreen) TitleMenu.instance.child).type);
        Emu.key(Emu.CLEAR);
        assertNull(TitleMenu.instance.child);
        assertEquals(0, TitleMenu.instance.selected);
        openAndBack(2, SettingsScreen.class);
        openAndBack(3, HelpPanel.class);
    }

    @Test
    public void e_helpTopicsWrapBothWaysAndFireReturnsToHelpRow() {
        toRow(3);
        Emu.key(Emu.FIRE);
        final HelpPanel help = (HelpPanel) TitleMenu.instance.child;
        // Nine steps over eight topics, so the ninth RIGHT wraps topic 7 back to 0 (topic % 8) and
        // the loop ends on topic 1.
        for (int topic = 0; topic < 9; topic++) {
            Emu.waitFor("topic loaded", 5, new Emu() {
                boolean done() {
                    return !help.dirty3;
                }
            });
            assertEquals(topic % 8, help.selected2);
            assertEquals(new String(GameAssets.helpText.getRecord(topic % 8)), new String((byte[]) get(help, "titleText")));
            assertTrue("pages", help.count >= 1);
            Emu.key(Emu.DOWN);
            // For a one-page topic 1 % count is 0, so DOWN must wrap back to page 0.
            assertEquals("next page wraps", 1 % help.count, help.selected);
            Emu.key(Emu.UP);
            assertEquals(0, help.selected);
            Emu.key(Emu.RIGHT);
        }
        // From topic 1, LEFT gives 0 and then wraps to 7.
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(7, help.selected2);
        Emu.key(Emu.FIRE);
        assertNull(TitleMenu.instance.child);
        assertEquals(3, TitleMenu.instance.selected);
    }

    @Test
    public void f_settingsEditSaveCfAndReadBackLikeARestart() throws Exception {
        toRow(2);
        Emu.key(Emu.FIRE);
        SettingsScreen settings = (SettingsScreen) TitleMenu.instance.child;
        int max = SoundManager.maxVolume;
        int stage = GameLoop.volume;
        boolean sound = GameLoop.soundOn, vibrate = GameLoop.vibrateOn, fx = GameLoop.fxOn;
        // LEFT pressed stage times brings the volume to 0; one more wraps to max-1, RIGHT wraps to
        // 0, and three more give 3.
        Emu.keys(Emu.LEFT, stage);
        assertEquals(0, GameLoop.volume);
        Emu.key(Emu.LEFT);
        assertEquals("volume wraps down", max - 1, GameLoop.volume);
        Emu.key(Emu.RIGHT);
        Emu.keys(Emu.RIGHT, 3);
        assertEquals("volume wraps up", 3, GameLoop.volume);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals(!sound, GameLoop.soundOn);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT);
        assertEquals(!vibrate, GameLoop.vibrateOn);
        Emu.key(Emu.DOWN);
        assertEquals(2, GameLoop.speedLevel);
        // Speed starts at 2: RIGHT gives 3 and then wraps to 0; LEFT wraps back to 3.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals("speed wraps up", 0, GameLoop.speedLevel);
        Emu.key(Emu.LEFT);
        assertEquals("speed wraps down", 3, GameLoop.speedLevel);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals(!fx, GameLoop.fxOn);
        // DOWN from the last row wraps the cursor to row 0, where FIRE saves and closes.
        Emu.key(Emu.DOWN);
        assertEquals(0, settings.selected);
        Emu.key(Emu.FIRE);
        assertNull(TitleMenu.instance.child);
        assertEquals(2, TitleMenu.instance.selected);
        byte[] cf = Files.readAllBytes(CF.toPath());
        assertEquals(10, cf.length);
        // cf[0] holds the volume in its high nibble (3 gives 0x30) and a bit for each setting that
        // is now on: 8 vibrate, 4 music, 2 sound, 1 fx; cf[1] holds the speed in its high nibble.
        int flags = 0x30 | (!vibrate ? 8 : 0) | (GameLoop.musicOn ? 4 : 0) | (!sound ? 2 : 0) | (!fx ? 1 : 0);
        assertEquals(flags, cf[0] & 255);
        assertEquals(0x30, cf[1] & 0xF0);
        // The fields are set to other values, so loadSettings must bring back the saved ones, as a
        // restart would.
        setSettings(7, sound, vibrate, fx, 1);
        GameLoop.instance.loadSettings();
        assertSettings(3, !sound, !vibrate, !fx, 3);
    }

    @Test
    public void g_missingCfIsWrittenFromCurrentValuesAndShortCfReadsWhatItHas() throws Exception {
        // With no file, loadSettings keeps the current values and writes them: volume 4 gives
        // 0x40, sound, music and fx give 2, 4 and 1, and speed 1 gives 0x10.
        assertTrue(CF.delete());
        setSettings(4, true, false, true, 1);
        GameLoop.instance.loadSettings();
        assertSettings(4, true, false, true, 1);
        byte[] cf = Files.readAllBytes(CF.toPath());
        assertEquals(10, cf.length);
        assertEquals(0x40 | 4 | 2 | 1, cf[0] & 255);
        assertEquals(0x10, cf[1] & 0xF0);
        // 0x2C is volume 2 with the vibrate and music bits set; 0x20 is speed 2. Sound and fx bits
        // are clear, so both read as off.
        FileOutputStream out = new FileOutputStream(CF);
        out.write(new byte[] {0x2C, 0x20});
        out.close();
        GameLoop.instance.playTime = 99;
        GameLoop.instance.loadSettings();
        assertSettings(2, false, true, false, 2);
        // A short file also resets playTime to 0 and is not written back, so it stays 2 bytes
        // long.
        assertEquals(0, GameLoop.instance.playTime);
        assertEquals(2, Files.readAllBytes(CF.toPath()).length);
    }

    @Test
    public void h_afterASaveContinueAndWarehouseRowsOpenAndBackKeepsRow() {
        // Starts a game, opens the field menu, saves from row 7 and quits back to the title; g1
        // must exist.
        toRow(0);
        Emu.newGame(0);
        Emu.key(Emu.CLEAR);
        Emu.waitScreen(5, 10);
        ItemMenu menu = ItemMenu.getInstance();
        for (int i = 0; i < 8 && menu.selected != 7; i++) {
            Emu.key(Emu.UP);
        }
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertTrue("saved", Emu.gameFile("g1").isFile());
        Emu.key(Emu.FIRE);
        Emu.keys(Emu.DOWN, 3);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(2, 40);
        assertEquals(1, GameManager.loadedCount);
        // After the save no row is skipped: DOWN steps 1 to 4, then wraps to 0.
        for (int row = 1; row <= 5; row++) {
            Emu.key(Emu.DOWN);
            assertEquals(row % 5, TitleMenu.instance.selected);
        }
        MenuScreen load = (MenuScreen) openAndBack(1, MenuScreen.class);
        assertEquals(1, load.type);
        assertEquals("on the saved slot", 0, load.selected);
        assertEquals(4, ((MenuScreen) openAndBack(4, MenuScreen.class)).type);
    }

    /**
     * Opens a row, checks the panel class, closes it with CLEAR and checks the row is still
     * selected; it returns the closed panel so callers can read its type.
     */
    private static BasePanel openAndBack(int row, Class<?> type) {
        toRow(row);
        Emu.key(Emu.FIRE);
        BasePanel child = TitleMenu.instance.child;
        assertEquals(type, child.getClass());
        Emu.key(Emu.CLEAR);
        assertNull(TitleMenu.instance.child);
        assertEquals(row, TitleMenu.instance.selected);
        return child;
    }

    /**
     * Six DOWNs cover a full cycle of five rows; if the row is skipped, the assertion fails.
     */
    private static void toRow(int row) {
        for (int i = 0; i < 6 && TitleMenu.instance.selected != row; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(row, TitleMenu.instance.selected);
    }

    private static void setSettings(int stage, boolean sound, boolean vibrate, boolean fx, int speed) {
        GameLoop.volume = (byte) stage;
        GameLoop.soundOn = sound;
        GameLoop.vibrateOn = vibrate;
        GameLoop.fxOn = fx;
        // Speed goes through setSpeedLevel, while the other settings are set as plain fields.
        GameLoop.instance.setSpeedLevel((byte) speed);
    }

    private static void assertSettings(int stage, boolean sound, boolean vibrate, boolean fx, int speed) {
        assertEquals(stage, GameLoop.volume);
        assertEquals(sound, GameLoop.soundOn);
        assertEquals(vibrate, GameLoop.vibrateOn);
        assertEquals(fx, GameLoop.fxOn);
        assertEquals(speed, GameLoop.speedLevel);
    }

    /**
     * The tick is read after a first wait and then must not change over the next 700 ms.
     */
    private static void assertNoFramesWhilePaused() {
        assertTrue(GameLoop.paused);
        Emu.sleep(300);
        int tick = TitleScreen.instance.frameTick;
        Emu.sleep(700);
        assertEquals("frames while paused", tick, TitleScreen.instance.frameTick);
    }

    /**
     * Takes the field's value first, then waits until equals reports a different value.
     */
    private static void waitFor(String what, final String field, final Object o) {
        final Object before = get(o, field);
        Emu.waitFor(what, 5, new Emu() {
            boolean done() {
                return !get(o, field).equals(before);
            }
        });
    }

    /**
     * getDeclaredField looks only at the object's own class, so an inherited field is not found;
     * any failure becomes an AssertionError and fails the test.
     */
    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
