/*
 * Static front end for sound playback, backed by a single subclass instance. Public calls only
 * record requests in static fields: pending clip, pending level, stop and volume flags. flush
 * later applies them through the abstract startLoop, stopTone and applyVolume hooks in a fixed
 * order. Volume runs over levelCount steps, and muting saves the old level to restore later. A
 * range playlist picks random clips that never repeat the previous one, and playNext or
 * onSoundEnded advances it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class SoundPlayer {

    // ===== Core Fields =====
    // number of volume levels
    private static int levelCount;
    private static boolean ready;

    /**
     * Parallel to fileExtensions and indexed by getFormatIndex.
     */
    protected static final String[] mimeTypes = {"audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf"};

    private static String[] fileExtensions = {".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf"};
    /**
     * One entry per clip: 0 for the first group and 1 for the second, which selects the file
     * format.
     */
    private int[] levelFlags;
    private static SoundPlayer instance;

    // ===== Pending Requests =====
    private static int pendingLevel;
    /**
     * Clip to start on the next flush, or -1.
     */
    private static int pendingPlay;
    /**
     * Set when the next flush must call stopTone.
     */
    private static boolean levelDirty;
    /**
     * Set when the next flush must push the volume.
     */
    private static boolean volumeDirty;
    /**
     * When set, flush passes -1 instead of 1 to startLoop.
     */
    private static boolean reverse;

    // ===== Accessor State =====
    private static int volume;
    /**
     * Volume saved while muted, or -1 when not muted.
     */
    private static int savedVolume;
    private static int currentSound;
    /**
     * Entering state 1 flags a stop and leaving it queues the current clip again, so clips are
     * started only outside state 1.
     */
    private static int playState;
    private static Random random;
    private static boolean playing;
    /**
     * Playlist position: the clip last queued, and the start and length of its range.
     */
    private static int currentIndex;
    private static int rangeStart;
    private static int rangeLength;

    // ===== Static Constructor =====
    static {
        levelCount = -1;
        pendingLevel = -1;
        pendingPlay = -1;
        levelDirty = false;
        // Starts true so the first flush pushes the initial volume.
        volumeDirty = true;
        reverse = false;
        volume = 0;
        savedVolume = -1;
        currentSound = -1;
        playState = 2;
        random = new Random();
        instance = null;
        playing = false;
        currentIndex = -1;
        rangeStart = -1;
        rangeLength = -1;
        ready = false;
    }

    protected SoundPlayer(MIDlet midlet, int numFirstSounds, int numSecondSounds,
            boolean isSE, boolean flag) {

        levelCount = 4;
        // The start volume is level 2 of 0..3.
        setVolume(levelCount / 2);
        ready = true;
        levelFlags = new int[numFirstSounds + numSecondSounds];

        for (int idx = 0; idx < numFirstSounds; idx++) {
            levelFlags[idx] = 0;
        }

        for (int idx = numFirstSounds; idx < numFirstSounds + numSecondSounds; idx++) {
            levelFlags[idx] = 1;
        }
    }

    public static void create(MIDlet midlet, int numFirst, int numSecond) {
        // Replaces any earlier instance.
        instance = new SoundPlayerImpl(midlet, numFirst, numSecond);
    }

    public static void setPlayState(int newState) {
        if (currentSound != -1) {
            if (playState == 1 && newState != 1) {
                pendingPlay = currentSound;
            } else if (playState != 1 && newState == 1) {
                levelDirty = true;
            }
        }
        playState = newState;
    }

    public static void playSound(int level) {
        try {
            // Every Throwable is swallowed, including the one raised when no instance exists yet.
            instance.startTone(level);
        } catch (Throwable ex) {
            // Ignore
        }
    }

    public static void setPendingVolume(int volume) {
        // The parameter hides the field, so the class name is needed to read the current volume.
        if (SoundPlayer.volume > 0 && (playState == 2 || playState == 1)) {
            pendingLevel = volume;
        }
    }

    public static void queueSound(int clipId, boolean isOneShot) {
        // Asking again for the current clip does not restart it. The clip is still recorded while
        // muted, so raising the volume later starts it.
        if (clipId != currentSound) {
            if (volume > 0 && (playState == 2 || playState == 0)) {
                pendingPlay = clipId;
                reverse = isOneShot;
            }
            currentSound = clipId;
        }

        // A direct request ends the range playlist; the playlist methods set the flag again after
        // calling this.
        playing = false;
    }

    public static void playRandomInRange(int startIdx, int count) {
        int clipId;
        // Example: start 10, count 4, last clip 12. nextInt(3) gives 10..12, and 12 is bumped to
        // 13, so 12 never repeats. With count 1 the clip is always the start index.
        if (startIdx == rangeStart && count > 1) {
            clipId = startIdx + random.nextInt(count - 1);
            if (clipId >= currentIndex) {
                clipId++;
            }
        } else {
            clipId = startIdx + random.nextInt(count);
        }
        queueSound(clipId, !ready);
        rangeStart = startIdx;
        rangeLength = count;
        currentIndex = clipId;
        playing = true;
    }

    public static void playNext() {
        if (playing) {
            int nextId = currentIndex + 1;
            // Wraps to the start of the range. Example: start 10, length 4, clip 13 gives 14,
            // which wraps to 10.
            if (nextId >= rangeStart + rangeLength) {
                nextId = rangeStart;
            }
            queueSound(nextId, !ready);
            currentIndex = nextId;
            playing = true;
        }
    }

    protected static void onSoundEnded(int clipId) {
        // Only the end of the current playlist clip starts another random pick.
        if (playing && clipId == currentIndex) {
            playRandomInRange(rangeStart, rangeLength);
        }
    }

    public static void stopAll() {
        levelDirty = true;
        // The stop takes effect on the next flush.
        currentSound = -1;
        pendingPlay = -1;
        playing = false;
    }

    public static int getLevelCount() {
        return levelCount;
    }

    public static void setVolume(int vol) {
        // Raising from 0 queues the current clip again when playback is allowed, and dropping to 0
        // flags a stop.
        if (volume == 0 && vol > 0) {
            if (playState == 2 || playState == 0) {
                pendingPlay = currentSound;
            }
        } else if (volume > 0 && vol == 0) {
            levelDirty = true;
        }
        volume = vol;
        volumeDirty = true;
    }

    public static int getVolume() {
        // Reports the saved level while muted, so callers see the volume from before muting.
        return savedVolume != -1 ? savedVolume : volume;
    }

    public static void setMuted(boolean muted) {
        if (muted) {
            // Muting twice keeps the first saved level, because -1 marks "not muted".
            if (savedVolume == -1) {
                savedVolume = volume;
                setVolume(0);
            }
        } else if (savedVolume != -1) {
            setVolume(savedVolume);
            savedVolume = -1;
        }
    }

    public static void flush() {
        if (instance != null) {
            // The order is stop first, then volume, then the pending level, then the pending clip,
            // so a clip started in the same flush is not cut off by the stop.
            if (levelDirty) {
                instance.stopTone();
                levelDirty = false;
            }
            if (volumeDirty) {
                // Maps the level to a percentage. Example: with 4 levels, level 2 gives 200/3 =
                // 66.
                instance.applyVolume(volume * 100 / (levelCount - 1));
                volumeDirty = false;
            }
            if (pendingLevel != -1) {
                instance.startLoop(pendingLevel, 1);
                pendingLevel = -1;
            }
            if (pendingPlay != -1) {
                instance.startLoop(pendingPlay, reverse ? -1 : 1);
                pendingPlay = -1;
            }
        }
    }

    public abstract void startTone(int l);

    protected abstract void applyVolume(int v);

    protected abstract void startLoop(int l, int flag);

    protected abstract void stopTone();

    protected final int getFormatIndex(int clipId) {
        // Group 0 uses ".mid" and "audio/midi" at index 0, and group 1 uses ".amr" and "audio/amr"
        // at index 4.
        return levelFlags[clipId] == 0 ? 0 : 4;
    }

    protected final byte[] loadResource(int clipId) {
        try {
            InputStream stream = null;
            ByteArrayOutputStream buffer = null;
            try {
                // The resource name is the clip id plus its extension; for example, clip 7 in the
                // first group reads "/7.mid".
                stream = this.getClass().getResourceAsStream("/" + clipId + fileExtensions[getFormatIndex(clipId)]);
                if (stream == null) {
                    throw new IOException("resource /" + clipId + fileExtensions[getFormatIndex(clipId)] + " not found");
                }
                buffer = new ByteArrayOutputStream();
                int bytesRead;
                byte[] chunk = new byte[512];
                // Reads 512 bytes at a time until end of stream.
                while ((bytesRead = stream.read(chunk, 0, 512)) != -1) {
                    buffer.write(chunk, 0, bytesRead);
                }
                return buffer.toByteArray();
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
                // Runs after both streams are closed, on success and on failure.
                System.gc();
            }
        } catch (IOException ex) {
            // The IOException passes to the caller unchecked.
            throw rethrowUnchecked(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so the cast does not check at run time and the original exception is thrown
        // unchanged. The return type only lets callers write "throw".
        throw (T) thrown;
    }
}
