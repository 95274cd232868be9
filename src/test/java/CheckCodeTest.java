import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Keypad codes in the full build: *787# runs the text-fit check and shows its report (every
 * string of /$check fits its LayoutConfig limit, so the report is empty and the top half of the
 * screen is green), *787# again dismisses it; a cheat code does nothing without Enable-Cheats.
 */
public class CheckCodeTest {
    @Test
    public void textFitReportShowsAndGoes() throws Exception {
        Emu.start();
        Emu.toLanguageList();
        Emu.toMainMenu();
        Emu.type("*787#");
        assertEquals("every string fits", "", Emu.get("checkResult"));
        int[] rgb = paint();
        assertEquals("green top half", 0x00ff00, rgb[10 * 240 + 10] & 0xffffff);
        assertFalse("bottom half not covered", (rgb[300 * 240 + 10] & 0xffffff) == 0x00ff00);
        Emu.type("*787#");
        assertNull("dismissed", Emu.get("checkResult"));
        Emu.type("*2383#");
        assertFalse("no cheats in the full build", (Boolean) Emu.get("flagR"));
        assertEquals("levels stay locked", 0, ((byte[]) Emu.get("progress"))[0]);
    }

    private static int[] paint() {
        Image shot = Image.createImage(240, 320);
        AppTHQPiup.paintScreen(shot.getGraphics(), 240, 320);
        int[] rgb = new int[240 * 320];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
