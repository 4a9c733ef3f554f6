package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    @Test
    public void a_newGame() {
        Emu.toTitle();
        Emu.newGame(0);
        assertTrue(GameManager.hero instanceof Hero3);
        assertEquals(7, GameManager.hero.tileX);
        assertEquals(22, GameManager.hero.tileY);
        assertEquals(0, GameManager.worldMap.LEVEL_ID);
    }

    @Test
    public void b_walk() {
        Emu.walkTo(7, 20);
        Emu.walkTo(9, 20);
        assertEquals(9, GameManager.hero.tileX);
    }
}
