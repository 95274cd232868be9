/*
 * Plays packed sound events on a single effect player, streams per-language strings and data
 * blocks out of packed resources, and checks that each string fits its layout limits. Audio events
 * pack group, kind, lane and value into one int; tryAssignUnit decodes them to start, update or
 * pre-empt playback, releaseSlot stops it, and setChannelActive mutes or restores a channel. The
 * loaders share one forward-only stream: imageIndex is the entry cursor and levelIndex the byte
 * position, so block loading and string loading must not run at the same time. runCheck loads
 * every string, scans a check resource and builds a text report in checkResult, then reloads the
 * strings for the current language.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {
    /**
     * Used to open resources by absolute path and to read application properties, so it must be
     * set before any loader runs.
     */
    static AppTHQPiup instance;

    private static Object lock = new Object();

    private static byte[] audioData;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int buttonMask;
    private static int focusIndex;
    private static int[] colorTable = new int[72];
    private static int cursorIndex;
    /**
     * Pending events in the same packed layout that tryAssignUnit decodes; only the first
     * commandCount entries are scanned.
     */
    private static final int[] commandQueue = new int[16];
    private static int commandCount;
    /**
     * Per-sprite data blocks, indexed like sprites; entries that share a source hold the same
     * array reference, so each block is read only once.
     */
    protected static final Object[] loadedObjects = new Object[19];
    private static Sprite[] sprites = new Sprite[19];
    /**
     * Every loop over this array runs once and reads index 0, so all playback goes through this
     * single player.
     */
    private static Effect[] channels = new Effect[1];
    /**
     * channelEnabled, channelLevel, savedLevel, activeFlags and channelOwner are all indexed by
     * channel 0 to 2, which is the event group minus one.
     */
    private static boolean[] channelEnabled = new boolean[]{false, true, false};
    private static boolean audioLoaded;
    private static boolean audioReady;
    private static int[] channelLevel = new int[]{0, 3, 0};
    private static int[] savedLevel = new int[]{0, 3, 0};
    private static boolean[] activeFlags = new boolean[3];
    /**
     * Kind currently playing on channel 1 or 2, or -1 when none; channel 0 is never given an
     * owner.
     */
    private static int[] channelOwner = new int[]{-1, -1, -1};
    private static String[] stringTable = new String[253];
    /**
     * Byte position of each string's length field in the string resource; 0 means the string has
     * no record there.
     */
    private static final int[] recordIds = new int[253];
    /**
     * Report text left by runCheck; null means no report, and a non-null value makes the next
     * runCheck call clear it.
     */
    static String checkResult;
    private static int[] pixelBuffer = new int[129];
    /**
     * Index 1 is bumped once for each data block or string loaded, so callers can track progress.
     */
    private static int[] eventCounters;
    private static byte[] dataBlob;
    private static DataInputStream dataStream;
    private static int langIndex;
    private static int savedLangIndex;
    /**
     * Shared entry cursor for advanceLoad and the string loader; it reaches 253 or
     * loadedObjects.length when a pass is finished.
     */
    private static int imageIndex;
    /**
     * Number of bytes already consumed from dataStream; every skip is computed as target offset
     * minus this value.
     */
    private static int levelIndex;
    private static boolean paused;
    private static byte[][] audioExtras;
    private static int frameIndex;
    private static short[][] charWidths;
    private static byte[][] animFrames;
    private static String titleText;
    private static int pageIndex;
    private static int cameraX;
    private static int cameraY;
    private static int scrollPos;
    private static String currentLabel;
    private static int activeSlot;
    private static boolean busy;
    private static int tickBase;

    // packed: group (bits 28-31) | kind (22-27) | lane (15-21) | value (0-14)
    private static final boolean tryAssignUnit(int packed) {
        // Example: (2 << 28) | (5 << 22) | (3 << 15) | 100 gives group 2, kind 5, lane 3, value
        // 100 and channel index i = 1.
        int kind = (packed & 0xFC00000) >> 22;
        int lane = (packed & 0x3F8000) >> 15;
        int value = (packed & 0x7FFF);
        int group = (packed & 0xF0000000) >> 28;
        // Channel index for the enable, level and owner arrays, which are only read with it when
        // group is 1 to 3.
        int i = group - 1;

        // A kind with no sprite counts as handled, so the caller gets true and nothing plays.
        if (sprites[kind] == null) {
            return true;
        }

        if (group == 1) {
            if (audioReady) {
                return true;
            }
        } else {
            // When this kind already owns channel 1 or 2, the running sound is updated in place
            // instead of being restarted.
            if (kind == channelOwner[1] || kind == channelOwner[2]) {
                if (audioReady) {
                    return false;
                }
                Effect animation = findPlayer(kind);
                if (animation != null) {
                    animation.update(value, lane);
                    return true;
                }
                return false;
            } else {
                for (int k = 0; k < 1; k++) {
                    // findPlayer tests the same conditions as this line, so here it returns
                    // channels[0] and the update cannot hit null.
                    if (channels[0] != null && channels[0].isActive(true) && channels[0].getSprite().getId() == kind) {
                        Effect animation = findPlayer(kind);
                        animation.update(value, lane);
                        channelOwner[i] = kind;
                        return true;
                    }
                }
            }
        }

        // New playback needs audio not to be ready, the channel enabled and its level above zero;
        // otherwise control drops to the last return.
        if (!audioReady && channelEnabled[i] && channelLevel[i] != 0) {
            Effect slot = null;
            Effect channel = null;

            // A sound owning channel 1 or 2 with a higher priority than the new sprite keeps
            // playing; the new event is dropped but still reported as handled.
            if (i != 0 && channelOwner[i] != -1
                    && findPlayer(channelOwner[i]).getPriority() > sprites[kind].getPriority()) {
                return true;
            }

            // An idle player is reused. When it already holds this sprite it is started at once;
            // otherwise it is kept as the slot that gets the new sprite.
            for (int k = 0; k < 1; k++) {
                if ((channel = channels[0]) != null && !channel.isActive(true)) {
                    if (channel.getSprite() == sprites[kind]) {
                        if (channel.start(value, lane)) {
                            if (i != 0) {
                                channelOwner[i] = kind;
                            }

                            return true;
                        }
                        return false;
                    }
                    slot = channel;
                }
            }

            // With no idle player, the running sound may be displaced according to its channel and
            // priority.
            if (slot == null) {
                Sprite newItem = sprites[kind];
                int currentPriority = newItem.getPriority();
                int currentType = newItem.getChannel();
                boolean foundSameGroup = false;
                int bestPriority = Integer.MAX_VALUE;

                for (int k = 0; k < 1; k++) {
                    if (channels[0] != null && channels[0].isActive(true)) {
                        int runningPriority = channels[0].getPriority();
                        int runningType = channels[0].getSprite().getChannel();
                        // A running channel-0 sound gives way to one of equal or higher priority.
                        // A running sound on another channel gives way to a channel-0 sound only
                        // at strictly higher priority, and to a non-zero channel sound at equal or
                        // higher. Example: running channel 1 at priority 5 is not displaced by
                        // channel 0 at 5, but is displaced by channel 2 at 5. bestPriority is
                        // never lowered, so its terms never reject.
                        if (runningType == 0 && runningPriority <= currentPriority && runningPriority <= bestPriority
                                || runningType != 0 && currentType == 0
                                && runningPriority < currentPriority && runningPriority < bestPriority
                                || runningType != 0 && currentType != 0
                                && runningPriority <= currentPriority && runningPriority < bestPriority) {
                            foundSameGroup = true;
                        }
                    }
                }

                // Captures the displaced sound's state before the stop event clears it; group
                // runningType + 4 makes releaseSlot stop exactly that channel.
                if (foundSameGroup) {
                    boolean looping = channels[0].getSprite().isLooping();
                    int previousKind = channels[0].getSprite().getId();
                    int runningType = channels[0].getSprite().getChannel();
                    int position = channels[0].getPosition();
                    releaseSlot(encodeEvent(runningType + 4, previousKind, 0, 0));
                    // A looping sound pushed off by a sound on another channel is queued to
                    // restart at its saved position, as a start event with group runningType + 1.
                    if (looping && runningType != currentType) {
                        boolean isSameGrp = true;

                        // Skips the restart if the queue already holds a group-7 event, a stop for
                        // that channel and kind, or a start for the same kind, so duplicates never
                        // pile up.
                        for (int k = 0; k < commandCount; k++) {
                            int runningGroup = (commandQueue[k] & 0xF0000000) >> 28;
                            int eventKind = (commandQueue[k] & 0xFC00000) >> 22;
                            if (runningGroup == 7
                                    || runningGroup == runningType + 4
                                    && (eventKind == -1 || eventKind == previousKind)
                                    || runningGroup == runningType + 1 && eventKind == previousKind) {
                                isSameGrp = false;
                                break;
                            }
                        }

                        if (isSameGrp) {
                            queueEvent(runningType + 1, previousKind, position, 0);
                        }
                    }
                    slot = channels[0];
                }
            }

            // Only channels 1 and 2 record an owner, and only after start succeeds.
            if (slot != null) {
                slot.setSprite(sprites[kind]);
                if (slot.start(value, lane)) {
                    if (i != 0) {
                        channelOwner[i] = kind;
                    }
                } else {
                    return false;
                }
                return true;
            }
            return false;
        }

        // Reached when playback is blocked; only a looping sprite reports false.
        return !sprites[kind].isLooping() ? true : false;
    }

    /**
     * Groups 4 to 6 map to channels 0 to 2, kind 63 matches any sprite on the channel, and value
     * is passed to stop. Ownership of channels 1 and 2 is cleared even when nothing was stopped.
     */
    private static final void releaseSlot(int packed) {
        int kind = (packed & 0xFC00000) >> 22;
        int value = (packed & 0x7FFF);
        int group = (packed & 0xF0000000) >> 28;
        int channel = group - 4;

        for (int i = 0; i < 1; i++) {
            if (channels[0] != null
                    && channels[0].isActive(true)
                    && channels[0].getSprite().getChannel() == channel
                    && (kind == 63 || channels[0].getSprite().getId() == kind)) {
                channels[0].stop(value);
            }
        }

        if (channel != 0) {
            channelOwner[channel] = -1;
        }
    }

    static boolean isSlotActive(int slot) {
        return activeFlags[slot];
    }

    /**
     * Runs at most once: audioLoaded is set even when parsing throws, and players are only created
     * when the whole table parses.
     */
    private static void loadAudioTable() {
        if (!audioLoaded) {
            DataInputStream is = null;
            int count = 0;

            try {
                is = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/audio"));
                // The header is three skipped bytes and an entry count; pos tracks the absolute
                // byte offset so that offsets stored in sprites can be used later by readBlock.
                is.skipBytes(3);

                int done = is.readUnsignedByte();
                int pos = 4;

                for (int i = 0; i < done; i++) {
                    pos++;

                    // Each entry starts with a presence flag; absent entries take one byte and
                    // leave sprites[i] null.
                    if (is.readBoolean()) {
                        boolean allowMidi = is.readBoolean();
                        int priority = is.readUnsignedByte();
                        int loop = is.readUnsignedByte();
                        int volume = is.readUnsignedByte();
                        boolean collision = is.readBoolean();
                        byte extractOffs = is.readByte();
                        // Six field bytes follow the flag, so pos now points at this entry's
                        // 4-byte length prefix, which readBlock reads.
                        pos += 6;

                        int extractFile = extractOffs;

                        if (extractOffs == -1) {
                            extractFile = i; // identity
                        }

                        int offset = pos;

                        // An entry that names another entry reuses that entry's offset, so the
                        // named entry must come earlier in the table and be present.
                        if (extractFile != i) {
                            offset = sprites[extractFile].getOffset();
                        }

                        sprites[i] = new AudioSprite(
                                i,
                                priority,
                                loop,
                                volume,
                                allowMidi,
                                collision,
                                extractFile,
                                offset);

                        // Only entries that own their data carry a length int and payload inline;
                        // these are skipped to reach the next entry.
                        if (extractOffs == -1) {
                            count = is.readInt();
                            is.skipBytes(count);
                            pos += 4 + count;
                        }
                    }
                }

                is.close();

                for (int i = 0; i < 1; i++) {
                    channels[i] = new AudioEffect();
                }
            } catch (Exception e) {
            }

            audioLoaded = true;
        }

    }

    /**
     * The stream only moves forward, so blocks must be requested in non-decreasing offset order.
     * Any failure, including a short read, returns null. Afterwards levelIndex points just past
     * the payload: offset + 4 + length.
     */
    private static final byte[] readBlock(Sprite sprite) {
        try {
            dataStream.skipBytes(sprite.getOffset() - levelIndex);
            byte[] data = new byte[dataStream.readInt()];
            readExactly(dataStream, data, 0, data.length);
            levelIndex = sprite.getOffset() + 4 + data.length;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A later slot can take slot `type`'s block when it is still unloaded and its sprite's source
     * id equals type.
     */
    private static final boolean matchesType(int type, int slot) {
        return loadedObjects[slot] == null && sprites[slot] != null && sprites[slot].getSourceId() == type;
    }

    /**
     * Handles one entry per call and returns true once every entry is done, closing the stream, so
     * it is meant to be called repeatedly until it returns true.
     */
    private static boolean advanceLoad() {
        if (imageIndex < loadedObjects.length) {
            boolean needsSound = canUseChannel(imageIndex);
            boolean needsLoad = loadedObjects[imageIndex] == null && needsSound;
            boolean isShared = false;

            for (int j = imageIndex + 1; j < loadedObjects.length; j++) {
                if (matchesType(imageIndex, j)) {
                    isShared = true;
                    break;
                }
            }
            if (needsLoad || isShared) {
                // One read serves both uses. Example: entry 2 is enabled and unloaded, and entry 5
                // has source id 2, so one block is stored in both. If entry 2 is disabled but
                // shared and still unloaded, the block is read and given only to entry 5.
                Object sound = (!needsLoad && (!isShared || loadedObjects[imageIndex] != null)) ? loadedObjects[imageIndex] : readBlock(sprites[imageIndex]);
                if (needsLoad) {
                    loadedObjects[imageIndex] = sound;
                }
                if (isShared) {
                    for (int j = imageIndex + 1; j < loadedObjects.length; j++) {
                        if (matchesType(imageIndex, j)) {
                            loadedObjects[j] = sound;
                        }
                    }
                }
            }
            // Only entries enabled for the current language count toward progress.
            if (needsSound) {
                eventCounters[1]++;
            }
            imageIndex++;
        }
        if (imageIndex == loadedObjects.length) {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {
                }

                dataStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Restarts the owner of channel 1 or 2: every sound on the channel is stopped (kind 63), then
     * a looping owner is queued to resume at its position. Example for channel 2: a stop with
     * group 6, then a start with group 3.
     */
    static final void resetChannel(int channel) {
        if (channel == 1 || channel == 2) {
            int kind = channelOwner[channel];

            if (kind != -1) {
                Sprite item = sprites[kind];
                if (item != null) {
                    Effect animation = findPlayer(kind);
                    if (animation != null) {
                        int position = animation.getPosition();
                        queueEvent(channel + 4, 63, 0, 0);
                        if (item.isLooping()) {
                            queueEvent(channel + 1, kind, position, 0);
                        }

                    }
                }
            }
        }
    }

    private static boolean canUseChannel(int type) {
        // True when the sprite exists and the value from readPackedValue(7, type, 0) has the flag
        // for the current langIndex.
        return sprites[type] != null && hasFlag(readPackedValue(7, type, 0), langIndex) ? true : false;
    }

    /**
     * Returns the player only while it is active and holds this kind; otherwise null, so callers
     * must check.
     */
    private static final Effect findPlayer(int kind) {
        for (int i = 0; i < 1; i++) {
            Effect animation = channels[0];

            if (animation != null
                    && animation.getSprite() != null
                    && animation.getSprite().getId() == kind
                    && animation.isActive(true)) {
                return animation;
            }
        }

        return null;
    }

    /**
     * Does nothing unless the state changes. Channel 0 is muted by queueing a stop for all of its
     * sounds, while channels 1 and 2 pause and later resume the player and update activeFlags.
     */
    private static final void setChannelActive(boolean active, int channel) {
        if (active != channelEnabled[channel]) {
            channelEnabled[channel] = active;

            if (active) {
                // restore
                if (savedLevel[channel] != 0) {
                    // A saved level of zero would leave the channel silent, so the default is used
                    // instead.
                    channelLevel[channel] = savedLevel[channel];
                } else {
                    channelLevel[channel] = 3; // default level
                }

                if (channel != 0) {
                    for (int i = 0; i < 1; i++) {
                        if (channels[0] != null
                                && channels[0].getSprite() != null
                                && channels[0].getSprite().getChannel() == channel) {
                            channels[0].resume();
                            activeFlags[channel] = true;
                        }
                    }
                }

            } else {
                // remember && mute
                savedLevel[channel] = channelLevel[channel];
                channelLevel[channel] = 0;

                if (channel == 0) {
                    queueEvent(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 1; i++) {
                        if (channels[0] != null
                                && channels[0].getSprite() != null
                                && channels[0].getSprite().getChannel() == channel) {
                            channels[0].pause(false);
                            activeFlags[channel] = false;
                        }
                    }
                }
            }
        }
    }

    static final int getChannelLevel(int channel) {
        return channelLevel[channel];
    }

    /**
     * Negative indexes give null; indexes must stay below 253.
     */
    private static String getString(int index) {
        if (index < 0) return null;
        return stringTable[index];
    }

    private static String lookupString(int id) {
        // Example: id 43 maps to localizedText(3), and id 0 maps to stringTable[5].
        if (id >= 43) {
            return localizedText(id + 3 - 43);
        }
        return stringTable[id + 5];
    }

    private static void readStringOffsets() {
        DataInputStream dis = null;

        try {
            // The resource path is built from currentLabel, so that must be set first.
            dis = new DataInputStream(((Object) instance).getClass().getResourceAsStream(new StringBuffer().append("/piup").append(currentLabel).toString()));
            // Layout: three header bytes, a record count, then records of an index short, a length
            // short and payload; recordIds keeps the offset of each record's length short, so the
            // first possible value is 7 and 0 can mean missing.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();

            int bb = dis.readUnsignedShort();
            int pos = 5;

            for (int i = 0; i < bb; i++) {
                int index = dis.readUnsignedShort();
                pos += 2;
                recordIds[index] = pos;

                int len = dis.readUnsignedShort();
                dis.skipBytes(len);
                pos += 2 + len;
            }

            // Read errors are swallowed, leaving the offsets recorded so far.
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Strings not flagged for the current language are dropped from the table. The count covers
     * flagged strings that have a record but are not loaded yet.
     */
    private static int countMissingStrings() {
        int count = 0;
        for (int i = 0; i < 253; i++) {
            if (hasFlag(readPackedValue(5, i, 0), langIndex)) {
                if (stringTable[i] == null && recordIds[i] != 0) {
                    count++;
                }
            } else {
                stringTable[i] = null;
            }
        }
        return count;
    }

    /**
     * Positions the cursor on the first string wanted for the current language; an already open
     * stream is left untouched.
     */
    private static void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(new StringBuffer().append("/piup").append(currentLabel).toString()));
            levelIndex = 0;
            imageIndex = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one new string per call and skips ones already loaded. It returns true after
     * passing index 253 and closing the stream.
     */
    private static boolean readNextString() {
        boolean done = false;

        while (imageIndex < 253 && !done) {
            try {
                dataStream.skipBytes(recordIds[imageIndex] - levelIndex);
                int len = dataStream.readUnsignedShort();

                if (stringTable[imageIndex] == null) {
                    // levelIndex below assumes readUTF consumed exactly len bytes, so the stored
                    // length must cover the whole UTF record including its own prefix.
                    stringTable[imageIndex] = dataStream.readUTF();
                    eventCounters[1]++;
                    done = true;
                } else {
                    dataStream.skipBytes(len);
                }

                levelIndex = recordIds[imageIndex] + 2 + len;
                advanceIndex();
            } catch (Exception ioe) {
            }
        }

        if (imageIndex == 253) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }

    }

    /**
     * A second call dismisses the previous report. Otherwise every string is loaded with langIndex
     * -1, the check resource is scanned, and the strings for the saved language are reloaded.
     */
    static final void runCheck() {
        DataInputStream is;
        int ix;
        String string;
        int err;
        boolean isBounded;
        boolean useTruncate;
        int f1;
        int f2;
        int ft;
        int maxLines;
        int maxWidth;
        long limits;
        byte count;
        byte val;
        short next;

        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
            return;
        }

        savedLangIndex = langIndex;

        langIndex = -1;
        countMissingStrings();
        openStringStream();

        while (!readNextString()) {
        }

        StringBuffer res = new StringBuffer();
        StringBuffer b = new StringBuffer();

        try {
            // Records are a string id short (-1 ends the list), an entry count, and per entry a
            // mode byte, a layout byte and a font byte, plus a second font byte when mode is
            // non-zero; with mode 0 f2 equals f1.
            for (is = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/$check")), next = is.readShort(); next != -1; next = is.readShort()) {
                count = is.readByte();
                b.setLength(0);

                for (int i = 0; i < count; i++) {
                    val = is.readByte();
                    ft = is.readUnsignedByte();
                    f1 = f2 = is.readByte();

                    if (val != 0) {
                        f2 = is.readByte();
                    }

                    string = getString(next);

                    if (string != null) {
                        switch (ft) {
                            case 65:
                                limits = LayoutConfig.textLimit65;
                                break;
                            case 67:
                                limits = LayoutConfig.textLimit67;
                                break;
                            case 78:
                                limits = LayoutConfig.textLimit78;
                                break;
                            case 84:
                                limits = LayoutConfig.textLimit84;
                                break;
                            case 50:
                                limits = LayoutConfig.textLimit50;
                                break;
                            case 69:
                                limits = LayoutConfig.textLimit69;
                                break;
                            case 104:
                                limits = LayoutConfig.textLimit104;
                                break;
                            case 108:
                                limits = LayoutConfig.textLimit108;
                                break;
                            case 2:
                                limits = LayoutConfig.textLimit2;
                                break;
                            case 68:
                                limits = LayoutConfig.textLimit68;
                                break;
                            case 76:
                                limits = LayoutConfig.textLimit76;
                                break;
                            case 49:
                                limits = LayoutConfig.textLimit49;
                                break;
                            case 60:
                                limits = LayoutConfig.textLimit60;
                                break;
                            default:
                                limits = -1;
                                break;
                        }

                        // Unknown layout bytes give -1, which makes both fields 65535. The low
                        // field is compared with measureLines and font heights, the high field
                        // with showText and checkTextFit.
                        maxWidth = (int) limits & 0xFFFF;
                        maxLines = (int) (limits >> 16) & 0xFFFF;
                        isBounded = (val != 0);
                        useTruncate = (val == 2);

                        // Each failing test sets err and breaks out of the block, so err = 0 is
                        // reached only when every test passes.
                        checked:
                        {
                            if (isBounded) {
                                if (!useTruncate) {
                                    if (measureLines(maxLines, maxWidth, string, f2, f1) > maxWidth) {
                                        err = 5;
                                        break checked;
                                    }
                                } else {
                                    // In mode 2 the height test uses font f2 only when the string
                                    // contains "{h}".
                                    ix = string.indexOf("{h}");

                                    if (getFontHeight(ix < 0 ? f1 : f2) > maxWidth && maxWidth > 0) {
                                        err = 5;
                                        break checked;
                                    }
                                }

                                // Arguments are passed as (f2, f1) to parameters named (f1, f2),
                                // so checkTextFit's f1 is this entry's second font.
                                err = checkTextFit(string, maxLines, f2, f1, useTruncate);

                                if (err != 0) {
                                    break checked;
                                }
                            } else if (animFrames[f1][0] == 1 && hasMissingGlyph(string, 0, string.length(), f1)) {
                                err = 2;
                                break checked;
                            } else if (showText(f1, string) > maxLines && maxLines > 0) {
                                err = 4;
                                break checked;
                            } else if (getFontHeight(f1) > maxWidth && maxWidth > 0) {
                                err = 5;
                                break checked;
                            }

                            err = 0; // standard case
                        }

                        // Entries that pass add nothing. Failures build the report as
                        // "id=entry:err,..." joined by "; ", for example "12=0:5,2:3".
                        if (err != 0) {
                            if (b.length() != 0) {
                                b.append(",");
                            }

                            b.append(i);
                            b.append(":");
                            b.append(err);
                        }

                    }
                }

                if (b.length() != 0) {
                    if (res.length() != 0) {
                        res.append("; ");
                    }

                    res.append(next);
                    res.append("=");
                    res.append(b);
                }
            }

            is.close();

            System.gc();

            try {
                Thread.sleep(50L);
            } catch (Exception tie) {
            }
        } catch (Exception e1) {
        }

        // Runs even after a failed scan, so the language and its strings are always restored and
        // any partial report is kept.
        langIndex = savedLangIndex;
        countMissingStrings();
        openStringStream();

        while (!readNextString()) {
        }

        checkResult = res.toString();
    }

    /**
     * Stops at 253 or at the next string that is flagged for the current language and has a
     * record.
     */
    private static void advanceIndex() {
        imageIndex++;
        while (imageIndex < 253 && (!hasFlag(readPackedValue(5, imageIndex, 0), langIndex) || recordIds[imageIndex] == 0)) {
            imageIndex++;
        }
    }

    /**
     * Returns 0 when the string fits, 2 for a missing glyph, 3 for a bad break, or 6 for too many
     * lines (over 20, or over 131 when useWork is set). An empty string returns 0.
     */
    private static final int checkTextFit(String str, int maxLines, int f1, int f2, boolean useWork) {
        int len = str.length(),
                i = 0,
                offset = -1,
                lineWidth, count;

        if (len <= 0) {
            return 0;
        } else for (count = 0; i < len && (lineWidth = measureLineLength(offset = selectBreakOffset(offset, str, i, f1, f2), maxLines, str, i)) != 0; ) {
            count++;

            if (animFrames[offset][0] == 1 && hasMissingGlyph(str, i, lineWidth, offset)) {
                return 2;
            }

            if ((i += lineWidth) >= len) {
                break;
            } else {
                // a line may only end after a space, hyphen, soft hyphen, zero-width space or '|'
                char delim = str.charAt(i - 1);
                // Example: "ab cd" broken after 3 characters ends on ' ' and passes; broken after
                // 2 it ends on 'b' and returns 3.
                if (delim != ' ' && delim != '-' && delim != '\u00ad' && delim != '\u200B' && delim != '|') {
                    return 3;
                }
            }
        }

        if (!useWork && count > 20 || useWork && count > 131) {
            return 6;
        }

        return 0;
    }

    private static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int clamp(int i, int a, int b) {
        return i < a ? a : (i > b ? b : i);
    }

    private static int getCosine(int i, int factor) {
        return getSine(i + 128, factor);
    }

    // quarter-wave table lookup, 512 steps per full turn, 16.16 fixed point
    private static int getSine(int phi, int factor) {
        // 129 table entries cover a quarter turn, and index >> 7 picks the quadrant. Example: phi
        // 200 reads pixelBuffer[56]; phi 300 reads -pixelBuffer[44].
        int index = phi & 511;
        long value = 0L;

        switch (index >> 7) {
            case 0:
                value = pixelBuffer[index];
                break;
            case 1:
                value = (long) pixelBuffer[256 - index];
                break;
            case 2:
                value = (long) (-pixelBuffer[index - 256]);
                break;
            case 3:
                value = (long) (-pixelBuffer[512 - index]);
                break;
        }

        return (int) (value * (long) factor >> 16);
    }

    private static int randomBelow(int i) {
        // i must be non-zero, since modulo by zero throws ArithmeticException.
        return (abs(Clock.nextInt()) % i);
    }

    // replaces each "{n}" whose number equals index with str
    private static void replaceArgument(StringBuffer s, int index, String str) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {

                int j = 0;
                int k = i + 1;

                // At most three characters after '{' are examined, so only zero to two digits
                // followed by '}' can match: "{12}" matches index 12, "{}" matches index 0, and
                // "{123}" is left unchanged.
                while (k < i + 4 && k < s.length()) {
                    int digit = s.charAt(k) - '0';

                    if (digit < 0 || digit >= 10) {
                        // 'M' == '}' - '0'
                        if (digit == 'M' && j == index) {
                            k++;
                            s.delete(i, k);
                            s.insert(i, str);
                            // Moves i past the inserted text, so braces inside str are never
                            // replaced.
                            i += str.length() - 1;
                        }
                        break;
                    }

                    j = j * 10 + digit;
                    k++;
                }
            }
        }
    }

    private static String getCsvField(String text, int value, char delimeter) {
        int length = text.length();
        int pos = 0;

        for (pos = 0; pos <= length - 1; pos++) {
            // Fields are split on ',' (character 44) only. Example: "a,bb,c" with value 1 returns
            // "bb"; a value past the last field, or an empty trailing field after a final comma,
            // returns null.
            int n = text.indexOf(44, pos);
            n = (n == -1) ? length : n;

            if (value == 0) {
                return text.substring(pos, n);
            } else {
                pos = n;
                value--;
            }
        }
        return null;
    }

    private static int bitCount(int i) {
        int count = 0;
        while (i != 0) {
            // Clears the lowest set bit on each pass, so 12 (binary 1100) gives 2; negative inputs
            // end after at most 32 passes.
            i &= i - 1;
            count++;
        }
        return count;
    }

    // reads an application property and decodes its "\\uXXXX" sequences
    private static String getAppPropertyUnescaped(String key) {
        String value;

        if ((value = ((MIDlet) instance).getAppProperty(key)) != null) {
            String src = value;
            StringBuffer buffer;
            buffer = new StringBuffer();
            String pattern = "\\u";

            int len;
            int pos;
            int last = -2;

            if (src != null) {
                for (pos = src.indexOf(pattern), len = src.length(); pos >= 0 && pos < len; pos = src.indexOf(pattern, (pos + 1))) {
                    if (pos > 0) {
                        buffer.append(src.substring((last >= 0 ? last + 6 : 0), pos));
                    }

                    buffer.append(String.valueOf((char) (Short.parseShort(src.substring(pos + 2, pos + 6).trim(), (int) 16))));
                    last = pos;
                }

                if (last > 0) {
                    buffer.append(src.substring(last + 6));
                } else if (last == -2) {
                    buffer.append(src);
                }
            }

            value = buffer.toString();
        }

        return value;
    }

    private static int getDirectionX(int direction) {
        // Bit 0x2 gives +1 and bit 0x8 gives -1, and both together cancel; for example, direction
        // 0x6 gives x = 1 and y = 1.
        return (((direction & 0x2) >> 1) - ((direction & 0x8) >> 3));
    }

    private static int getDirectionY(int direction) {
        // Bit 0x4 gives +1 and bit 0x1 gives -1.
        return (((direction & 0x4) >> 2) - (direction & 0x1));
    }
}
