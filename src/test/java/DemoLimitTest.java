import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The demo build (Demo-Mode: TRUE in the JAD): play stops at the trial's play-time limit with the
 * demo-over screen (action 57, screen 59), and the limit holds again on the next level start, so
 * counting demo stages (command 16) does not lift it.
 */
public class DemoLimitTest {
    @Test
    public void playStopsAtTheLimitOnEveryLevelStart() throws Exception {
        start("Demo-Mode: TRUE");
        Emu.toLanguageList();
        Emu.toMainMenu();
        for (int round = 0; round < 2; round++) {
            // Play, Journey, Normal, OK, level 1
            for (int i = 0; i < 5; i++) {
                Emu.press(Emu.FIRE);
            }
            assertTrue("play", Emu.waitFor(() -> Emu.getInt("currentIndex") == 15, 15000));
            Thread.sleep(500);
            assertEquals("play goes on before the limit", 15, Emu.getInt("currentIndex"));
            // a minute of play is too long for a test: the clock is moved to ten frames before it
            set("playTime", Emu.getInt("demoTimeLimit") - 600);
            assertTrue("demo over at the limit", Emu.waitFor(() -> Emu.getInt("currentIndex") == 59, 5000));
            Emu.press(Emu.SOFT_RIGHT);
            assertTrue("back in the main menu", Emu.waitFor(() -> Emu.getInt("currentIndex") == 23, 10000));
        }
    }

    /** Starts the MIDlet with a copy of the JAD that carries one more property line. */
    static void start(String property) throws Exception {
        String jad = "target/codes-test.jad";
        Files.copy(Paths.get("target/AppTHQPiup.jad"), Paths.get(jad), StandardCopyOption.REPLACE_EXISTING);
        try (FileWriter w = new FileWriter(jad, true)) {
            w.write(property + "\n");
        }
        // the later --propertiesjad wins
        Emu.start("--propertiesjad", jad);
    }

    static void set(String field, int value) throws Exception {
        Field f = AppTHQPiup.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
