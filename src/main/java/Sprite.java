/**
 * One sound of the /audio table, built by loadAudioTable: its id, channel, priority, volume and
 * looping, and where its data sits in /audio. The bytes themselves are kept in
 * AppTHQPiup.loadedObjects[getId()]. Apart from the ended flag, which Effect sets, it is plain
 * data.
 */
public class Sprite {
    private final int id;
    private final int priority;
    private final int loop;
    private final int volume;
    private final int channel;
    private final int sourceId;
    private final int offset;
    /**
     * Set by Effect when this sound loops and its playback reached the end; start clears it.
     */
    volatile boolean ended;

    /**
     * Fields in /audio order: priority, loop (0 plays once, any other value loops), volume in
     * percent, the two flags that pick the channel (channelOne gives channel 1, else channelTwo
     * gives channel 2, else channel 0), the entry whose data this one uses and the byte offset of
     * that data's length prefix.
     */
    Sprite(int id, int priority, int loop, int volume, boolean channelOne, boolean channelTwo, int sourceId, int offset) {
        this.id = id;
        this.priority = priority;
        this.loop = loop;
        this.volume = volume;
        this.channel = channelOne ? 1 : channelTwo ? 2 : 0;
        this.sourceId = sourceId;
        this.offset = offset;
    }

    /** Entry index, 0 to 18; also the event kind that plays it. */
    int getId() {
        return id;
    }

    /** Channel 0 to 2; start events use group channel + 1, stop events group channel + 4. */
    int getChannel() {
        return channel;
    }

    int getPriority() {
        return priority;
    }

    /** Volume in percent, applied on top of the event's lane and the channel level. */
    int getVolume() {
        return volume;
    }

    /** Absolute offset in /audio of the 4-byte length in front of the data. */
    int getOffset() {
        return offset;
    }

    /** Entry whose data this entry plays; its own id when it has its own data. */
    int getSourceId() {
        return sourceId;
    }

    boolean isLooping() {
        return loop != 0;
    }

    /** True when this looping sound reached its end and waits to be started again as getEnd(). */
    boolean hasEnded() {
        return ended;
    }

    /** Kind to start when this sound reached its end: the sound itself, which makes it loop. */
    int getEnd() {
        return id;
    }
}
