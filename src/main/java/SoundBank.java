/**
 * Preloads the sound clips while a match loads.
 */
public final class SoundBank {

    public static void load(int clip) {
        SoundPlayerImpl.current.prepare(clip);
    }
}
