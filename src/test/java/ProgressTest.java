import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Progress kept in the record store "piupgd" across starts of the MIDlet: what one start saves, the
 * next start loads, reset progress saves a new game's progress, and a damaged store gives a new
 * game's progress. The record stores are files (--rms file) under target/progress-home. The first
 * start is Emu.start(); a restart runs Headless.main again without the system class loader, so
 * MicroEmulator loads the MIDlet through a new MIDlet class loader and its static fields start anew,
 * as in a new process. The MIDlet's fields are then read through that class.
 */
public class ProgressTest {
    private static final File HOME = new File("target/progress-home").getAbsoluteFile();
    /** The built JAD with Enable-Cheats: TRUE, for the unlock code. */
    private static final String JAD = "target/progress-cheats.jad";
    /** The fields that the "gd" record holds, in the order loadRecord reads them. */
    private static final String[] SAVED = {"flagS", "autoMode", "altLabels", "flagR", "expertMode", "fastMode",
        "unlockedLevel", "coins", "progress", "flagMask", "counterF", "bestCounter", "bonusCount", "counterH",
        "channelLevel", "levelCollected"};

    private static MIDlet midlet;

    @Test
    public void progressAndOptionsComeBackAndResetProgressStays() throws Exception {
        setUpHome();
        Emu.start("--rms", "file", "--propertiesjad", JAD);
        midlet = AppTHQPiup.instance;
        toMainMenu(true);
        // Play, journey, first difficulty, its note: the level list. No level can be played to its
        // goal yet, so the unlock code of the cheat build (*6398#) opens the next level, twice.
        press(Emu.FIRE, 56);
        press(Emu.FIRE, 73);
        press(Emu.FIRE, 74);
        press(Emu.FIRE, 49);
        Emu.type("*6398#");
        Emu.type("*6398#");
        assertEquals("unlocked by the cheat", 2, getInt("unlockedLevel"));
        press(Emu.SOFT_RIGHT, 56);
        press(Emu.SOFT_RIGHT, 23);
        // Options: one step left on the volume row, then Back saves the changed options.
        press(Emu.DOWN, 23);
        press(Emu.FIRE, 62);
        int volume = ((int[]) get("channelLevel"))[1];
        press(Emu.LEFT, 62);
        assertEquals("volume one step lower", volume - 1, ((int[]) get("channelLevel"))[1]);
        press(Emu.SOFT_RIGHT, 23);
        Map<String, Object> saved = savedFields();
        quit();

        restart();
        toMainMenu(false);
        assertEquals("language from piupla", "de", get("currentLabel"));
        Map<String, Object> loaded = savedFields();
        assertEquals("the progress and options loaded", saved.toString(), loaded.toString());
        assertEquals(2, getInt("unlockedLevel"));
        assertEquals(volume - 1, ((int[]) get("channelLevel"))[1]);

        // Options, down to Reset progress, Yes, OK, Back.
        press(Emu.DOWN, 23);
        press(Emu.FIRE, 62);
        press(Emu.DOWN, 62);
        press(Emu.DOWN, 62);
        press(Emu.DOWN, 62);
        press(Emu.FIRE, 35);
        press(Emu.SOFT_LEFT, 36);
        press(Emu.FIRE, 62);
        press(Emu.SOFT_RIGHT, 23);
        quit();

        restart();
        toMainMenu(false);
        assertNewGameProgress();
        assertEquals("options survive the reset", volume - 1, ((int[]) get("channelLevel"))[1]);
        quit();
    }

    @Test
    public void damagedStoreStartsANewGame() throws Exception {
        setUpHome();
        restart();
        assertTrue("sound prompt", Emu.waitFor(() -> {
            if (getInt("currentIndex") == 3) {
                keyOn(Emu.SOFT_LEFT);
            }
            return getInt("currentIndex") == 44;
        }, 20000));
        // This start takes the device's language. The "gd" record is read after the sound prompt;
        // before that its store file is cut short.
        RecordStore store = RecordStore.openRecordStore("piupgd", true);
        store.addRecord(new byte[40], 0, 40);
        store.closeRecordStore();
        Path file;
        try (Stream<Path> files = Files.walk(HOME.toPath())) {
            file = files.filter(p -> p.endsWith("piupgd.rs")).findFirst().get();
        }
        Files.write(file, Arrays.copyOf(Files.readAllBytes(file), 20));
        toMainMenu(true);
        assertNewGameProgress();
    }

    private static void assertNewGameProgress() throws Exception {
        assertEquals("unlocked levels", 0, getInt("unlockedLevel"));
        assertArrayEquals("level limits", new byte[] {0, -1}, (byte[]) get("progress"));
        assertArrayEquals("per-level bests", new byte[12], (byte[]) get("levelCollected"));
        assertEquals("level picked in the list", 0, getInt("coins"));
        assertEquals("high score", 0, getInt("counterH"));
        assertEquals("run total", 0, getInt("bonusCount"));
    }

    /** Empties the throwaway home and writes the JAD with Enable-Cheats beside the built one. */
    private static void setUpHome() throws Exception {
        System.setProperty("user.home", HOME.getPath());
        if (HOME.exists()) {
            try (Stream<Path> files = Files.walk(HOME.toPath())) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        byte[] jad = Files.readAllBytes(Paths.get("target/AppTHQPiup.jad"));
        Files.write(Paths.get(JAD), ("Enable-Cheats: TRUE\n" + new String(jad, "UTF-8")).getBytes("UTF-8"));
    }

    /** Starts the MIDlet again in this JVM through a new MIDlet class loader (fresh static fields). */
    private static void restart() throws Exception {
        MIDlet old = midlet;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", JAD, "--rms", "file",
            "AppTHQPiup"});
        assertTrue("MIDlet started again", Emu.waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || m == old || !m.getClass().getName().equals("AppTHQPiup")) {
                return false;
            }
            midlet = m;
            return get("instance") == m;
        }, 10000));
        assertTrue("fresh class", midlet.getClass() != AppTHQPiup.class);
    }

    /** Exit in the main menu, Yes: the MIDlet destroys itself. */
    private static void quit() throws Exception {
        press(Emu.SOFT_RIGHT, 34);
        keyOn(Emu.SOFT_LEFT);
        assertTrue("MIDlet quit", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000));
    }

    /** From start-up to the main menu: skips the splash, picks Deutsch if asked, sound on. */
    private static void toMainMenu(boolean chooseLanguage) throws Exception {
        assertTrue("main menu", Emu.waitFor(() -> {
            switch (getInt("currentIndex")) {
                case 31:
                    assertTrue("language list only on the first start", chooseLanguage);
                    keyOn(Emu.DOWN);
                    keyOn(Emu.SOFT_LEFT);
                    break;
                case 3: case 44: case 43: case 8:
                    keyOn(Emu.SOFT_LEFT);
                    break;
                default:
                    break;
            }
            return getInt("currentIndex") == 23;
        }, 30000));
    }

    /** Presses a key and waits until the screen is the expected one. */
    private static void press(int key, int screen) throws Exception {
        keyOn(key);
        assertTrue("screen " + screen, Emu.waitFor(() -> getInt("currentIndex") == screen, 5000));
    }

    /** Presses and releases a key on the current MIDlet's canvas, as Emu.press does. */
    private static void keyOn(int key) throws Exception {
        Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, key);
        Thread.sleep(200);
        released.invoke(canvas, key);
        Thread.sleep(100);
    }

    private static Object get(String name) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** The saved fields as text (arrays by content; of channelLevel only slot 1, the saved one). */
    private static Map<String, Object> savedFields() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String name : SAVED) {
            Object v = get(name);
            if (name.equals("channelLevel")) {
                v = Array.get(v, 1);
            } else if (v instanceof byte[]) {
                v = Arrays.toString((byte[]) v);
            }
            m.put(name, v);
        }
        return m;
    }
}
