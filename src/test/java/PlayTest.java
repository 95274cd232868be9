import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Playing the first level: a timed effect ends once its time of play is over, a spark drifting
 * just past the view stays in the active window, a held drive key moves the rig's wheels and stops
 * with its release, and passing the first gate shows its message on the HUD for two seconds of
 * play, and a jump takes the first pickup; the in-game pause (left
 * soft key, screen 84) and the system pause (pauseApp, the canvas hidden) show their screen and
 * freeze the world and the game time while a drive key is held, and the game goes on after Resume
 * or the left soft key.
 */
public class PlayTest {
    @Test
    public void driveKeyMovesThePlayerAndPausesFreezeIt() throws Exception {
        Emu.start();
        Emu.toLanguageList();
        Emu.toMainMenu();
        Emu.toFirstLevelCard();
        Emu.press(Emu.FIRE);
        assertEquals("play", 15, Emu.getInt("currentIndex"));
        Thread.sleep(1000);
        // the effect a creature's hit spawns (type 32) ends after its 1800 ms of game time
        Method spawnEffect = AppTHQPiup.class.getDeclaredMethod("spawnEffect", int.class, int.class);
        spawnEffect.setAccessible(true);
        synchronized (Emu.get("lock")) {
            spawnEffect.invoke(null, 0, 0);
        }
        assertTrue("effect shown", effects() == 1);
        assertTrue("effect ended", Emu.waitFor(() -> effects() == 0, 4000));
        // a drifting spark (type 33) two tiles past the view's right edge is still in the active window
        Method spawnObject = AppTHQPiup.class.getDeclaredMethod("spawnObject", byte.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class);
        spawnObject.setAccessible(true);
        int spark;
        synchronized (Emu.get("lock")) {
            int column = Emu.getInt("viewX") / 36 + Emu.getInt("cacheCols") + 1;
            int row = Emu.getInt("viewY") / 36 + 1;
            spark = (Integer) spawnObject.invoke(null, (byte) 33, column * 49152, row * 49152, 0, 0, 0, 0, 0);
        }
        Thread.sleep(500);
        assertEquals("the spark drifts on", 33, ((byte[]) Emu.get("entityTypes"))[spark]);

        int start = wheelX();
        Emu.hold(Emu.RIGHT, 1500);
        assertTrue("the wheels drove right a tile or more", wheelX() - start > 49152);
        assertEquals("the released key no longer drives", 0L, Emu.get("heldMask"));
        assertEquals("no life lost", 15, Emu.getInt("currentIndex"));
        // on to the first pickup (column 8, four rows up): a jump under it takes it
        Emu.canvas().keyPressed(Emu.RIGHT);
        assertTrue("near the first pickup", Emu.waitFor(() -> wheelX() > 6 * 49152 + 32768, 5000));
        assertEquals("the first gate (column 6) queued its message", 237, ((int[]) Emu.get("eventTexts"))[0]);
        assertTrue("the HUD shows it", showsMessage());
        Emu.press(Emu.UP);
        Emu.canvas().keyReleased(Emu.RIGHT);
        assertTrue("pickup taken", Emu.waitFor(() -> Emu.getInt("carriedCount") == 1, 3000));
        // held back short of the goal, two seconds of play later the message is gone
        Emu.canvas().keyPressed(Emu.LEFT);
        assertTrue(Emu.waitFor(() -> Emu.getInt("playTime") - Emu.getInt("eventStartTime") > 2000, 3000));
        Emu.canvas().keyReleased(Emu.LEFT);
        assertTrue("the message is gone", !showsMessage());

        Emu.press(Emu.SOFT_LEFT);
        assertEquals("in-game pause", 84, Emu.getInt("currentIndex"));
        assertTrue("the pause screen shows its prompt", drawsSomething());
        assertStill();
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("resumed", 15, Emu.getInt("currentIndex"));
        assertRuns();

        Method pauseApp = AppTHQPiup.class.getDeclaredMethod("pauseApp");
        Method hideNotify = GameCanvas.class.getDeclaredMethod("hideNotify");
        pauseApp.setAccessible(true);
        hideNotify.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                pauseApp.invoke(AppTHQPiup.instance);
            } else {
                hideNotify.invoke(Emu.canvas());
            }
            assertEquals("system pause", 2, Emu.getInt("appState"));
            assertTrue("the paused screen shows its notice", drawsSomething());
            assertStill();
            Emu.press(Emu.SOFT_LEFT);
            assertEquals("running", 1, Emu.getInt("appState"));
            assertRuns();
        }
    }

    /** Paints the current screen into a blank white image and tells whether anything was drawn. */
    private static boolean drawsSomething() {
        return paints(rgb -> rgb != 0xffffff);
    }

    /** Paints the current screen and tells whether it shows text in the HUD message's font 0 colour. */
    private static boolean showsMessage() {
        return paints(rgb -> rgb == 0x1e2a78);
    }

    /** Paints the current screen into a blank white image and tells whether a pixel passes the test. */
    private static boolean paints(IntPredicate pixel) {
        Image shot = Image.createImage(240, 320);
        AppTHQPiup.paintScreen(shot.getGraphics(), 240, 320);
        int[] rgb = new int[240 * 320];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            if (pixel.test(rgb[i] & 0xffffff)) {
                return true;
            }
        }
        return false;
    }

    private static int effects() throws Exception {
        int count = 0;
        for (byte type : (byte[]) Emu.get("entityTypes")) {
            count += type == 32 ? 1 : 0;
        }
        return count;
    }

    private static int wheelX() throws Exception {
        return ((int[]) Emu.get("posX"))[2];
    }

    /** With a drive key held, no body moves and no game time passes. */
    private static void assertStill() throws Exception {
        Thread.sleep(200);
        int[] x = ((int[]) Emu.get("posX")).clone();
        int[] y = ((int[]) Emu.get("posY")).clone();
        int time = Emu.getInt("playTime");
        String clock = new String((char[]) Emu.get("altHintChars"));
        Emu.hold(Emu.RIGHT, 600);
        assertArrayEquals(x, (int[]) Emu.get("posX"));
        assertArrayEquals(y, (int[]) Emu.get("posY"));
        assertEquals(time, Emu.getInt("playTime"));
        assertEquals(clock, new String((char[]) Emu.get("altHintChars")));
    }

    private static void assertRuns() throws Exception {
        int time = Emu.getInt("playTime");
        assertTrue("game time passes again", Emu.waitFor(() -> Emu.getInt("playTime") > time, 2000));
    }
}
