import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The about screen, with the name's escape decoded, and the exit from the main menu. One MIDlet
 * start serves both tests, so the exit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoTest {
    /** Starts the MIDlet once and brings it to the main menu (23). */
    private static void toMainMenu() throws Exception {
        if (AppTHQPiup.instance == null) {
            // a name whose one escape, of a character above 0x7fff, starts it
            DemoLimitTest.start("MIDlet-Name: \\uac00 Games");
        }
        assertTrue("main menu", Emu.waitFor(() -> {
            switch (Emu.getInt("currentIndex")) {
                case 3: case 43: Emu.press(Emu.FIRE); break;
                case 31: case 44: case 8: Emu.press(Emu.SOFT_LEFT); break;
                case 86: Emu.press(Emu.SOFT_RIGHT); break;
                default: break;
            }
            return Emu.getInt("currentIndex") == 23;
        }, 30000));
    }

    /** A short tap: one page turn, not the auto-repeat of a held key. */
    private static void tap(int key) throws Exception {
        Emu.hold(key, 80);
        Thread.sleep(200);
    }

    @Test
    public void aboutShowsNameAndVersionFromPropertiesAndTurnsPages() throws Exception {
        toMainMenu();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue("about", Emu.waitFor(() -> Emu.getInt("currentIndex") == 86, 3000));
        String name = "\uac00 Games";
        String version = AppTHQPiup.instance.getAppProperty("MIDlet-Version");
        String page0 = MenuItem.getCurrentText();
        assertTrue(page0, page0.indexOf(name) >= 0 && page0.indexOf("Version " + version) >= 0);

        tap(Emu.RIGHT);
        assertEquals("one tap, one page", 1, Emu.getInt("aboutPage"));
        assertFalse("page 1 has its own text", MenuItem.getCurrentText().equals(page0));
        tap(Emu.LEFT);
        assertEquals(0, Emu.getInt("aboutPage"));
        assertEquals("page 0 again", page0, MenuItem.getCurrentText());
        tap(Emu.LEFT);
        assertEquals("left of page 0 wraps to the last page", 2, Emu.getInt("aboutPage"));

        Emu.press(Emu.SOFT_RIGHT);
        assertTrue("back to the menu", Emu.waitFor(() -> Emu.getInt("currentIndex") == 23, 3000));
    }

    @Test
    public void exitFromTheMenuDestroysTheMidlet() throws Exception {
        toMainMenu();
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue("exit question", Emu.waitFor(() -> Emu.getInt("currentIndex") == 34, 3000));
        GameCanvas canvas = Emu.canvas();
        // The MIDlet is gone before the key comes up, so the release goes to the same canvas.
        canvas.keyPressed(Emu.SOFT_LEFT);
        canvas.keyReleased(Emu.SOFT_LEFT);
        assertTrue("notifyDestroyed: the emulator's launcher is current",
                Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != AppTHQPiup.instance, 5000));
        assertNull("destroyApp ended the frame loop", ((Thread[]) Emu.get("workerThreads"))[1]);
    }
}
