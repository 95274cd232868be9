import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Losing: on level 3 body 0 below deathLine loses a life (the test puts it there: the rig driven
 * into the pit at times hangs on the pit's wall for a long while); with lives left the level is reloaded (screen
 * 24, then its card), and losing the last of the 3 attempts ends the game (screen 19), which goes
 * back to the main menu.
 */
public class GameOverTest {
    @Test
    public void fallingIntoThePitThreeTimesEndsTheGame() throws Exception {
        Emu.start();
        Emu.toLanguageList();
        saveProgress();
        Emu.toMainMenu();
        // Play, Journey, Normal, OK, then level 3 of the list
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.FIRE);
        }
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        for (int life = 3; life > 0; life--) {
            assertTrue("level card", Emu.waitFor(() -> Emu.getInt("currentIndex") == 13, 10000));
            assertEquals("level 3", 2, Emu.getInt("textOffset"));
            Emu.press(Emu.FIRE);
            assertEquals("play", 15, Emu.getInt("currentIndex"));
            // The fall is set: body 0 below deathLine.
            boolean left = Emu.waitFor(() -> {
                ((int[]) Emu.get("posY"))[0] = Emu.getInt("deathLine") + 49152;
                return Emu.getInt("currentIndex") != 15;
            }, 5000);
            assertTrue("the play screen was left", left);
            assertEquals("a life lost", life - 1, Emu.getInt("livesLeft"));
        }
        assertEquals("game over", 19, Emu.getInt("currentIndex"));
        Emu.press(Emu.FIRE);
        assertTrue("main menu", Emu.waitFor(() -> Emu.getInt("currentIndex") == 23, 10000));
    }

    /** The "gd" record as saveRecord writes it (40 bytes): levels 0..2 unlocked, mode 0 only. */
    private static void saveProgress() throws Exception {
        byte[] gd = new byte[40];
        gd[6] = 2;      // unlockedLevel
        gd[8] = 2;      // progress[0]: levels 0..2 open in mode 0
        gd[9] = -1;     // progress[1]: no level finished
        gd[10] = 1;     // flagMask: mode 0 only
        RecordStore store = RecordStore.openRecordStore("piupgd", true);
        store.addRecord(gd, 0, gd.length);
        store.closeRecordStore();
    }
}
