import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Choosing what to play, from the main menu to a loaded level, with saved progress of levels 0..3
 * unlocked in mode 0 and mode 1 still locked: the locked mode is refused, mode 0 leads through the
 * difficulty to the list of all 12 levels, where a locked level cannot be started and the chosen
 * one is the level that loads, and its cells' background gradient stays within the cell.
 */
public class LevelLoadTest {
    @Test
    public void chosenLevelOfChosenModeLoads() throws Exception {
        Emu.start();
        Emu.toLanguageList();
        saveProgress();
        Emu.toMainMenu();

        Emu.press(Emu.FIRE);
        assertEquals("mode list", 56, Emu.getInt("currentIndex"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("mode 1 is locked", 57, Emu.getInt("currentIndex"));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertEquals("difficulty", 73, Emu.getInt("currentIndex"));
        assertEquals("the prompt box shows the current row", "Normal", boxText());
        Emu.press(Emu.DOWN);
        assertEquals("and follows the selection", "Hard", boxText());
        Emu.press(Emu.FIRE);
        assertEquals("difficulty note", 74, Emu.getInt("currentIndex"));
        assertEquals("hard", true, Emu.get("hardMode"));
        Emu.press(Emu.FIRE);
        assertEquals("level list", 49, Emu.getInt("currentIndex"));
        assertEquals("all twelve levels listed", 12, Emu.getInt("listSize"));
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Thread.sleep(300);
        assertEquals("locked level 5 does not start", 49, Emu.getInt("currentIndex"));
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.UP);
        }
        Emu.press(Emu.FIRE);
        assertEquals("the chosen level loads", 2, loadedLevelWidth() - 40 >> 1);
        assertEquals(0, Emu.getInt("mode"));
        assertEquals("the level card names it", 2, Emu.getInt("textOffset"));
        Emu.press(Emu.FIRE);
        assertEquals("game screen", 15, Emu.getInt("currentIndex"));
        // the game screen (map, rig, HUD) paints without a fault
        AppTHQPiup.paintScreen(Image.createImage(240, 320).getGraphics(), 240, 320);
        // a map cell's background gradient (drawTile) stays within the cell's 36 rows
        Image cell = Image.createImage(36, 60);
        Method fillGradient = AppTHQPiup.class.getDeclaredMethod("fillGradient", Graphics.class,
                int.class, int.class, int.class, int.class, int.class, int.class);
        fillGradient.setAccessible(true);
        fillGradient.invoke(null, cell.getGraphics(), 0, 0, 36, 36, 0, 0);
        int[] below = new int[36];
        cell.getRGB(below, 0, 36, 0, 40, 36, 1);
        assertEquals("nothing painted below the cell", 0xffffff, below[0] & 0xffffff);
    }

    /** The "gd" record as saveRecord writes it (40 bytes): levels 0..3 unlocked, mode 0 only. */
    private static void saveProgress() throws Exception {
        byte[] gd = new byte[40];
        gd[6] = 3;      // unlockedLevel
        gd[8] = 3;      // progress[0]: levels 0..3 open in mode 0
        gd[9] = -1;     // progress[1]: no level finished
        gd[10] = 1;     // flagMask: mode 0 only
        RecordStore store = RecordStore.openRecordStore("piupgd", true);
        store.addRecord(gd, 0, gd.length);
        store.closeRecordStore();
    }

    /** Text of the current screen's text box (getCurrentMenuItem). */
    private static String boxText() throws Exception {
        java.lang.reflect.Field text = MenuItem.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(AppTHQPiup.getCurrentMenuItem());
    }

    /** Waits for the level card after the loading screen; the width of level L's map is 40 + 2L. */
    private static int loadedLevelWidth() throws Exception {
        assertEquals("loading screen", 10, Emu.getInt("currentIndex"));
        assertTrue("level card", Emu.waitFor(() -> Emu.getInt("currentIndex") == 13, 10000));
        return Emu.getInt("mapWidth");
    }
}
