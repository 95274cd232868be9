import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The build with cheats (Enable-Cheats: TRUE): *2383# on the level list unlocks every level, and
 * *6837# in play finishes the level (action 56, the goal), which survives the key's own "any key"
 * action 55; the unlock marks the progress as cheated (flagR).
 */
public class CheatTest {
    @Test
    public void unlockAllAndFinishTheLevel() throws Exception {
        DemoLimitTest.start("Enable-Cheats: TRUE");
        Emu.toLanguageList();
        Emu.toMainMenu();
        // Play, Journey, Normal, OK
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.FIRE);
        }
        assertTrue("level list", Emu.waitFor(() -> Emu.getInt("currentIndex") == 49, 5000));
        Emu.type("*2383#");
        assertEquals("all 12 levels open", 11, ((byte[]) Emu.get("progress"))[0]);
        assertTrue("cheated", (Boolean) Emu.get("flagR"));
        Emu.press(Emu.FIRE);
        assertTrue("play", Emu.waitFor(() -> Emu.getInt("currentIndex") == 15, 15000));
        Emu.type("*6837#");
        assertTrue("level finished: the goal screen 72 leads to the time tally 20",
                Emu.waitFor(() -> Emu.getInt("currentIndex") == 20, 5000));
    }
}
