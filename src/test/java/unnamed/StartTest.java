package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_splashThenTitleMenu() {
        Emu.waitFor("title screen", 20, new Emu() {
            boolean done() {
                return TitleScreen.instance != null;
            }
        });
        Emu.sleep(7000);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(2, 30);
        assertTrue(TitleMenu.instance != null);
    }
}
