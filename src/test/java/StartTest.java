import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator: the canvas is shown and paintScreen runs frame after frame. */
public class StartTest {
    @Test
    public void startsAndPaintsFrames() throws Exception {
        Emu.start();
        assertTrue("frames are painted", Emu.waitFor(() -> Emu.getInt("cursor") > 10, 10000));
        assertEquals("running", 1, Emu.getInt("appState"));
        assertEquals(240, Config.displayWidth);
        assertEquals(320, Config.displayHeight);
    }
}
