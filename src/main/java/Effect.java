/*
 * The single sound player, channels[0]. It plays the attached Sprite from the bytes in
 * AppTHQPiup.loadedObjects through an MMAPI Player, one new Player per start or resume. A sound
 * the device cannot play is kept as a silent, finished sound, so sound never stops the game. The
 * value field of events (a fade time) is accepted but not used: sounds start and stop at once.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Effect implements PlayerListener {
    /** The attached sound, or null; the loader clears it directly after stop(). */
    Sprite source;
    private volatile Player player;
    /** Volume in percent from the lane field of the start or update event. */
    private int lane;
    /** Volume level (0 to 100) last set for the player, kept also when it has no VolumeControl. */
    private int volume;
    /** Started and not stopped since; stays true while paused and after the sound's end. */
    private boolean active;
    /** Set by pause, cleared by resume once the channel level is above 0. */
    private boolean paused;
    /** Media time in microseconds at which pause stopped the sound. */
    private long position;
    /** The sound reached its end, or no player could be made for it. */
    private volatile boolean finished;
    /** 0, 1 after DEVICE_UNAVAILABLE, 2 when the device came back after that. */
    private volatile int device;

    Sprite getSprite() {
        return source;
    }

    /** Stops whatever plays and attaches sprite for the next start. */
    void setSprite(Sprite sprite) {
        stop(0);
        source = sprite;
    }

    /**
     * Plays the attached sound from its beginning at lane percent. False when there is no sound
     * or its bytes are not loaded yet, so the event stays queued and is tried again.
     */
    boolean start(int value, int lane) {
        if (source == null || AppTHQPiup.loadedObjects[source.getId()] == null) {
            return false;
        }
        this.lane = lane;
        active = true;
        paused = false;
        source.ended = false;
        open(0);
        return true;
    }

    /** Changes the volume of the sound in place. */
    void update(int value, int lane) {
        this.lane = lane;
        applyVolume();
    }

    /**
     * The loader's busy test before loading: true would mean a start or stop is still in progress.
     * This player starts and stops at once, so it is never busy.
     */
    boolean isBusy(boolean wait) {
        return false;
    }

    void stop(int value) {
        close();
        active = false;
    }

    void stop() {
        stop(0);
    }

    /** Event group 7: stops the sound and forgets any pause. */
    void reset(int value) {
        stop(value);
        paused = false;
        device = 0;
    }

    /**
     * True while a started sound has not been stopped. With held true a paused or finished sound
     * counts too; every caller passes true, so the owner of channel 1 or 2 is found until its stop
     * event.
     */
    boolean isActive(boolean held) {
        return source != null && active && (held || !paused && !finished);
    }

    int getPriority() {
        return source.getPriority();
    }

    /** Volume in percent (0 to 127), for the lane field of the event that starts it again. */
    int getVolume() {
        return lane;
    }

    /**
     * Stops the sound and keeps its media time for resume. game is true when the game pauses and
     * false when the sound's channel is switched off; both are handled alike.
     */
    void pause(boolean game) {
        Player p = player;
        if (p != null) {
            position = p.getMediaTime();
            close();
        }
        paused = true;
    }

    /** Plays a paused sound on from where it stopped, unless its channel level is 0. */
    void resume() {
        if (paused && (source == null || AppTHQPiup.getChannelLevel(source.getChannel()) != 0)) {
            paused = false;
            if (active && !finished) {
                open(position);
            }
        }
    }

    /** Started and neither stopped nor paused, whether or not it is still audible. */
    boolean isPlaying() {
        return active && !paused;
    }

    /** The current Player, or null. */
    Player getClip() {
        return player;
    }

    /**
     * Polled every logic frame. Applies a channel level that changed this frame, then reports a
     * device event: with back false, the device was taken away (DEVICE_UNAVAILABLE); with back
     * true, it came back, so the sound should restart.
     */
    boolean hasDeviceEvent(boolean back) {
        if (source != null && AppTHQPiup.isSlotActive(source.getChannel())) {
            applyVolume();
        }
        return device == (back ? 2 : 1);
    }

    /** Duration of the current clip in microseconds, or -1 (TIME_UNKNOWN). */
    long getDuration() {
        Player p = player;
        return p == null ? Player.TIME_UNKNOWN : p.getDuration();
    }

    /** Plays the sound on with a new Player after the device came back. */
    void restart() {
        device = 0;
        if (active && !paused && !finished) {
            Player p = player;
            open(p == null ? 0 : p.getMediaTime());
        }
    }

    /** Called by the Player, possibly on another thread; events of an old Player are ignored. */
    public void playerUpdate(Player p, String event, Object data) {
        if (p != player) {
            return;
        }
        if (END_OF_MEDIA.equals(event)) {
            finished = true;
            Sprite s = source;
            if (s != null && s.isLooping()) {
                s.ended = true;
            }
        } else if (DEVICE_UNAVAILABLE.equals(event)) {
            device = 1;
        } else if (DEVICE_AVAILABLE.equals(event) && device == 1) {
            device = 2;
        }
    }

    /**
     * Makes a new Player for the attached sound and starts it at time microseconds. Data starting
     * with "MThd" plays as MIDI, all other data as WAV. On any failure the sound is finished and
     * silent.
     */
    private void open(long time) {
        close();
        finished = true;
        device = 0;
        try {
            byte[] data = (byte[]) AppTHQPiup.loadedObjects[source.getId()];
            boolean midi = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), midi ? "audio/midi" : "audio/x-wav");
            player = p;
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            if (time > 0) {
                p.setMediaTime(time);
            }
            finished = false;
            applyVolume();
            p.start();
        } catch (Throwable e) {
            close();
            finished = true;
        }
    }

    private void close() {
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }

    /** Level = lane % of the sprite's volume % of channel level / 4. */
    private void applyVolume() {
        if (source == null) {
            return;
        }
        volume = lane * source.getVolume() * AppTHQPiup.getChannelLevel(source.getChannel()) / 400;
        Player p = player;
        if (p != null) {
            try {
                VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            } catch (Exception e) {
            }
        }
    }
}
