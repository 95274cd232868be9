import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finishing a level: the rig driven to the landing field of level 1 reaches the goal (action 56),
 * command 15 unlocks the next level and adds the time bonus (20000 less 30 per second) to the run's
 * score, and the results lead through the time tally, remaining time, rating and summary to the
 * level-done screen and on to the card of the next level's bonus stage.
 */
public class ResultsTest {
    @Test
    public void reachingTheGoalUnlocksTheNextLevelAndPaysTheTimeBonus() throws Exception {
        Emu.start();
        Emu.toLanguageList();
        Emu.toMainMenu();
        Emu.toFirstLevelCard();
        Emu.press(Emu.FIRE);
        assertEquals("play", 15, Emu.getInt("currentIndex"));
        Emu.canvas().keyPressed(Emu.RIGHT);
        boolean left = Emu.waitFor(() -> Emu.getInt("currentIndex") != 15, 30000);
        Emu.canvas().keyReleased(Emu.RIGHT);
        assertTrue("the play screen was left", left);
        assertEquals("goal reached: the level is settled", 72, Emu.getInt("currentIndex"));
        int elapsed = Emu.getInt("elapsedTime");
        assertEquals("level 2 unlocked", 1, Emu.getInt("unlockedLevel"));
        assertEquals("time bonus", 20000 - elapsed * 30 / 1000, Emu.getInt("bonusCount"));
        assertTrue("results", Emu.waitFor(() -> Emu.getInt("currentIndex") == 20, 5000));
        // remaining time, rating with the run's bonus (9), summary, level done
        int[] flow = {21, 9, 64, 14};
        for (int next : flow) {
            Emu.press(Emu.FIRE);
            assertEquals(next, Emu.getInt("currentIndex"));
        }
        Emu.press(Emu.FIRE);
        assertTrue("next level's bonus card", Emu.waitFor(() -> Emu.getInt("currentIndex") == 7, 10000));
        assertEquals(1, Emu.getInt("textOffset"));
    }
}
