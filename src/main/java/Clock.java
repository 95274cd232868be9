import java.util.Random;

/**
 * Pausable game time in milliseconds. A root clock runs on real time from its creation; a child
 * clock runs on its parent's running time, so pausing the parent also freezes the child.
 * getTime() is the value latched by the last tick(); millis() is the live value.
 */
final class Clock {

    private static final long START = System.currentTimeMillis();
    private static final Random RANDOM = new Random();

    private final Clock parent;
    // Running time accumulated up to mark, and the source time at the last start.
    private int run;
    private int mark;
    // Running time that reads as 0 after reset() or stop().
    private int zero;
    private boolean running;
    private int time;

    Clock() {
        this(null);
    }

    Clock(Clock parent) {
        this.parent = parent;
        mark = source();
        running = true;
    }

    /** Real milliseconds since this class was loaded. */
    static int now() {
        return (int) (System.currentTimeMillis() - START);
    }

    static int nextInt() {
        return RANDOM.nextInt();
    }

    // A root counts real time; a child counts its parent's running time, which reset and stop
    // do not move back.
    private int source() {
        return parent == null ? now() : parent.runTime();
    }

    private int runTime() {
        return running ? run + source() - mark : run;
    }

    /** Live time of this clock. */
    int millis() {
        return runTime() - zero;
    }

    /** Time latched by the last tick() (or 0 after reset/stop). */
    int getTime() {
        return time;
    }

    /** Called once per logic frame: latches the time that getTime() returns. */
    void tick() {
        time = millis();
    }

    /** Resumes a paused clock; after stop() it counts from zero again. */
    void start() {
        if (!running) {
            mark = source();
            running = true;
        }
    }

    void pause() {
        if (running) {
            run = runTime();
            running = false;
        }
    }

    /** Pauses and sets the time to zero, so the next start() counts from zero. */
    void stop() {
        pause();
        zero = run;
        time = 0;
    }

    /** Sets the time to zero and keeps running or paused as before. */
    void reset() {
        zero = runTime();
        time = 0;
    }
}
