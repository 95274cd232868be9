import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/**
 * The options menu as a player uses it: with sound on, a level starts its music (an MMAPI Player
 * made from /audio); in the options the sound level reaches the player's volume, switching sound
 * off stops the music and keeps it off after leaving and coming back, and every change is stored in
 * the "gd" record when the options are left. A sideways key on a row without an action does
 * nothing. The host has no sound device, so the test lends Java Sound a silent one (Audio).
 */
public class OptionsTest {
    @Test
    public void soundSettingsReachThePlayerAndAreStored() throws Exception {
        Audio.on = true;
        Emu.start();
        Emu.toLanguageList();
        Emu.toMainMenu();

        // Play, mode, difficulty, note, level 1: loading the level starts its music.
        go(Emu.FIRE, 56);
        go(Emu.FIRE, 73);
        go(Emu.FIRE, 74);
        go(Emu.FIRE, 49);
        Emu.press(Emu.FIRE);
        Effect effect = ((Effect[]) Emu.get("channels"))[0];
        assertTrue("music plays", Emu.waitFor(() -> Audio.playing() == 1, 15000));
        int track = effect.getSprite().getId();
        assertTrue("a music track of startMusic", track >= 1 && track <= 3);
        assertNotNull("its bytes from /audio", AppTHQPiup.loadedObjects[track]);
        assertNotNull("player", effect.getClip());

        // Pause, quit, yes: back in the main menu the music goes on; open the options.
        assertTrue("playing", Emu.waitFor(() -> Emu.getInt("currentIndex") == 15, 10000));
        go(Emu.SOFT_LEFT, 84);
        go(Emu.SOFT_RIGHT, 85);
        go(Emu.SOFT_LEFT, 23);
        Emu.press(Emu.DOWN);
        go(Emu.FIRE, 62);

        // Right on the sound on/off row, which has no sideways action, changes nothing.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        assertEquals(62, Emu.getInt("currentIndex"));
        assertEquals("level kept", 3, level());
        assertFalse("nothing to save", (Boolean) Emu.get("optionsChanged"));
        assertEquals("music goes on", 1, Audio.playing());

        // Left on the volume row: level 2 of 4 is half volume.
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        assertEquals(2, level());
        assertTrue("volume 50", Emu.waitFor(() -> volume(effect) == 50, 2000));

        // Sound off stops the music; leaving stores level 0 (off).
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("music stopped", 0, Audio.playing());
        go(Emu.SOFT_RIGHT, 23);
        assertEquals("stored off", 0, storedLevel());

        // Back in the options the sound is still off; sound on plays at level 2 again, stored.
        go(Emu.FIRE, 62);
        Thread.sleep(500);
        assertEquals("still off", 0, Audio.playing());
        assertEquals(0, level());
        Emu.press(Emu.FIRE);
        assertEquals("music again", 1, Audio.playing());
        assertEquals(2, level());
        assertEquals(50, volume(effect));
        go(Emu.SOFT_RIGHT, 23);
        assertEquals("stored level", 2, storedLevel());
    }

    private static void go(int key, int screen) throws Exception {
        Emu.press(key);
        assertTrue("screen " + screen, Emu.waitFor(() -> Emu.getInt("currentIndex") == screen, 10000));
    }

    private static int level() throws Exception {
        return ((int[]) Emu.get("channelLevel"))[1];
    }

    private static int volume(Effect effect) throws Exception {
        Field f = Effect.class.getDeclaredField("volume");
        f.setAccessible(true);
        return f.getInt(effect);
    }

    /** The sound level byte of record 1 of "piupgd", at its place in saveRecord's order. */
    private static int storedLevel() throws Exception {
        int at = 6 + 2 + ((byte[]) Emu.get("progress")).length + 1 + 16;
        RecordStore store = RecordStore.openRecordStore("piupgd", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[at];
    }

    /**
     * A silent Java Sound device (registered in META-INF/services, offered only while on is set):
     * one mixer whose clips only note whether they were started and not yet closed.
     */
    public static final class Audio extends MixerProvider implements InvocationHandler {
        static volatile boolean on;
        private static final Set<Object> started = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        private static final Mixer.Info INFO = new Mixer.Info("test", "test", "silent", "1") {
        };

        static int playing() {
            return started.size();
        }

        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) make(Mixer.class);
        }

        private Object make(Class<?> type) {
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, this);
        }

        public Object invoke(Object self, Method m, Object[] args) {
            switch (m.getName()) {
                case "isLineSupported":
                    return true;
                case "getMaxLines":
                    return AudioSystem.NOT_SPECIFIED;
                case "getLine":
                    return make(Clip.class);
                case "start":
                    started.add(self);
                    return null;
                case "close":
                    started.remove(self);
                    return null;
                default:
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                            : r == float.class ? (Object) 0f : null;
            }
        }
    }
}
