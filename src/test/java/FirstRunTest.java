import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * First start on an empty record store: splash, the language list (no language saved), the sound
 * prompt, then the main menu; the chosen language is stored in "piupla".
 */
public class FirstRunTest {
    @Test
    public void languageChoiceLeadsToMainMenuAndIsStored() throws Exception {
        Emu.start();
        assertTrue("splash first", Emu.waitFor(() -> Emu.getInt("currentIndex") == 3, 10000));
        assertTrue("language list", Emu.waitFor(() -> Emu.getInt("currentIndex") == 31, 20000));
        Emu.press(Emu.DOWN);
        assertEquals("cursor on Deutsch", 1, Emu.getInt("languageIndex"));
        Emu.press(Emu.SOFT_LEFT);
        assertTrue("sound prompt", Emu.waitFor(() -> Emu.getInt("currentIndex") == 44, 5000));
        Emu.press(Emu.SOFT_LEFT);
        assertTrue("main menu", Emu.waitFor(() -> {
            if (Emu.getInt("currentIndex") == 8) {
                Emu.press(Emu.SOFT_LEFT);
            }
            return Emu.getInt("currentIndex") == 23;
        }, 20000));
        assertEquals("de", Emu.get("currentLabel"));
        RecordStore store = RecordStore.openRecordStore("piupla", false);
        assertEquals("stored language index", 1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
