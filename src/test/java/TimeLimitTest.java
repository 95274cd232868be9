import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finishing a level past the time limit: the clock of level 1 is moved past 10 minutes with the
 * cheat build's clock code (*9083#, one minute each), the clock stops there, and the rig driven to
 * the goal still unlocks the next level but earns no time bonus; the time tally says so (string 205).
 */
public class TimeLimitTest {
    @Test
    public void pastTenMinutesTheGoalPaysNoTimeBonus() throws Exception {
        DemoLimitTest.start("Enable-Cheats: TRUE");
        Emu.toLanguageList();
        Emu.toMainMenu();
        Emu.toFirstLevelCard();
        Emu.press(Emu.FIRE);
        assertEquals("play", 15, Emu.getInt("currentIndex"));
        for (int i = 0; i < 11; i++) {
            Emu.type("*9083#");
        }
        int stopped = Emu.getInt("scoreValue");
        assertTrue("past ten minutes", stopped > 600000);
        Emu.canvas().keyPressed(Emu.RIGHT);
        boolean left = Emu.waitFor(() -> Emu.getInt("currentIndex") != 15, 20000);
        Emu.canvas().keyReleased(Emu.RIGHT);
        assertTrue("the play screen was left", left);
        assertEquals("goal reached", 72, Emu.getInt("currentIndex"));
        assertEquals("the clock stood still", stopped, Emu.getInt("elapsedTime"));
        assertEquals("level 2 unlocked", 1, Emu.getInt("unlockedLevel"));
        assertEquals("no time bonus", 0, Emu.getInt("bonusCount"));
        assertTrue("time tally", Emu.waitFor(() -> Emu.getInt("currentIndex") == 20, 5000));
    }
}
