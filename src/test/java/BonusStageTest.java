import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bonus stage: in mode 0 a finished level (here by the cheat *6837#) leads from the
 * level-done screen to the alternate stage of the next level (command 7, screens 46, 7, 1). The
 * game tick drains its fuel (bonusPoints); at its goal command 15 pays 2500 plus 75 per 16 fuel
 * units into the run total (screen 2), and command 6 leads on to the next level's main stage.
 */
public class BonusStageTest {
    @Test
    public void theBonusStageDrainsItsFuelAndPaysAsComputed() throws Exception {
        DemoLimitTest.start("Enable-Cheats: TRUE");
        Emu.toLanguageList();
        Emu.toMainMenu();
        Emu.toFirstLevelCard();
        Emu.press(Emu.FIRE);
        Emu.type("*6837#");
        assertTrue("results", Emu.waitFor(() -> Emu.getInt("currentIndex") == 20, 5000));
        // remaining time, rating, summary, level done, then the bonus stage
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.FIRE);
        }
        assertTrue("bonus card", Emu.waitFor(() -> Emu.getInt("currentIndex") == 7, 10000));
        assertTrue("alternate stage of level 2", (Boolean) Emu.get("alternateStage") && (Boolean) Emu.get("fastMode"));
        assertEquals(1, Emu.getInt("currentLevel"));
        Emu.press(Emu.FIRE);
        assertEquals("bonus play", 1, Emu.getInt("currentIndex"));
        // the pickup beside the start fills the tank, which the tick then drains
        assertTrue("fuel taken", Emu.waitFor(() -> Emu.getInt("bonusPoints") > 0, 3000));
        int fuel = Emu.getInt("bonusPoints");
        assertTrue("fuel drains", Emu.waitFor(() -> Emu.getInt("bonusPoints") < fuel - 100, 3000));
        int total = Emu.getInt("bonusCount");
        // The rig is set at the landing field (tile 31).
        boolean left = Emu.waitFor(() -> {
            ((int[]) Emu.get("posX"))[0] = Emu.getInt("goalX");
            ((int[]) Emu.get("posY"))[0] = Emu.getInt("goalY");
            return Emu.getInt("currentIndex") != 1;
        }, 5000);
        assertTrue("the goal was reached", left);
        assertEquals("settled", 2, Emu.getInt("currentIndex"));
        int pay = 2500 + 75 * (Emu.getInt("bonusPoints") >> 4);
        assertEquals("the pay", pay, Emu.getInt("bestCounter"));
        assertEquals("into the run total", total + pay, Emu.getInt("bonusCount"));
        assertEquals("2500 into the score", 2500, Emu.getInt("scoreBonus"));
        assertEquals("no unlock for a bonus stage", 1, Emu.getInt("unlockedLevel"));
        assertTrue("next level card", Emu.waitFor(() -> Emu.getInt("currentIndex") == 13, 10000));
        assertFalse("main stage", (Boolean) Emu.get("alternateStage") || (Boolean) Emu.get("bonusLevel"));
        assertEquals(1, Emu.getInt("textOffset"));
    }
}
