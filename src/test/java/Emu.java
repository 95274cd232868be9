import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator headless on a 240x320 screen with the JAD's
 * properties, presses keys on its canvas as the device does, and reads the MIDlet's static state.
 * Each test class runs in its own JVM (surefire reuseForks=false), so one start per class.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emu() {
    }

    /** Starts AppTHQPiup; extra arguments go before the class name (e.g. another --propertiesjad). */
    static void start(String... extra) throws Exception {
        String[] args = new String[7 + extra.length];
        String[] base = {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "target/AppTHQPiup.jad"};
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "AppTHQPiup";
        Headless.main(all);
        if (!waitFor(() -> AppTHQPiup.instance != null, 10000)) {
            throw new AssertionError("MIDlet did not start");
        }
    }

    interface Cond {
        boolean holds() throws Exception;
    }

    /** Polls cond every 20 ms until it holds or ms pass. */
    static boolean waitFor(Cond cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return cond.holds();
    }

    /** A fresh start: waits for the first-run language list (screen 31) after the splash. */
    static void toLanguageList() throws Exception {
        assertTrue("language list", waitFor(() -> getInt("currentIndex") == 31, 20000));
    }

    /** From the language list: English, sound on, then through the notice and the title screen. */
    static void toMainMenu() throws Exception {
        press(SOFT_LEFT);
        assertTrue("sound prompt", waitFor(() -> getInt("currentIndex") == 44, 5000));
        press(SOFT_LEFT);
        assertTrue("main menu", waitFor(() -> {
            if (getInt("currentIndex") == 43 || getInt("currentIndex") == 8) {
                press(FIRE);
            }
            return getInt("currentIndex") == 23;
        }, 20000));
    }

    /** From the main menu: Play, Journey, Normal, OK, level 1, to the card of level 1 (13). */
    static void toFirstLevelCard() throws Exception {
        for (int i = 0; i < 5; i++) {
            press(FIRE);
        }
        assertTrue("level card", waitFor(() -> getInt("currentIndex") == 13, 10000));
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(AppTHQPiup.instance).getCurrent();
    }

    /** Presses and releases a key on the canvas, holding it for about three frames. */
    static void press(int key) throws Exception {
        hold(key, 200);
    }

    static void hold(int key, long ms) throws Exception {
        canvas().keyPressed(key);
        Thread.sleep(ms);
        canvas().keyReleased(key);
        Thread.sleep(100);
    }

    /** Types keypad characters ('0'..'9', '*', '#') as key codes. */
    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    static Object get(String field) throws Exception {
        Field f = AppTHQPiup.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static Object call(String method) throws Exception {
        Method m = AppTHQPiup.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
