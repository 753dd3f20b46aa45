/*
 * Keeps one Player per clip id, created and prefetched on first use by prepare, which SoundBank
 * also calls to preload clips. A clip of format index 0 counts as music: starting it stops the
 * current music and takes its place. The volume goes to the music at once and to any other clip
 * when it starts. END_OF_MEDIA events are mapped back to the clip id for onSoundEnded.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the clips with the media API; a clip that cannot play stays silent.
 */
public class SoundPlayerImpl extends SoundPlayer implements PlayerListener {

    static SoundPlayerImpl current;
    private final Player[] players;
    private Player music;
    private int level;

    public SoundPlayerImpl(MIDlet midlet, int numFirst, int numSecond) {
        super(midlet, numFirst, numSecond, false, false);
        // One slot for every clip of both groups, so ids run from 0 to numFirst+numSecond-1.
        players = new Player[numFirst + numSecond];
        current = this;
    }

    // creates and prefetches the player of a clip
    Player prepare(int id) {
        // If creation fails the slot stays null, so a later call tries again and returns null
        // meanwhile.
        if (players[id] == null) {
            try {
                Player p = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), mimeTypes[getFormatIndex(id)]);
                p.addPlayerListener(this);
                p.realize();
                p.prefetch();
                players[id] = p;
            } catch (Throwable e) {
                // no sound
            }
        }
        return players[id];
    }

    public void startTone(int id) {
        // A tone plays once.
        startLoop(id, 1);
    }

    protected void applyVolume(int v) {
        level = v;
        // Only the music changes right away; other clips take the level when they next start.
        setLevel(music);
    }

    private void setLevel(Player p) {
        // Covers a null music player and a player without a volume control.
        try {
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
            // no volume control
        }
    }

    protected void startLoop(int id, int loops) {
        try {
            // A null player from prepare fails on stop, and the clip stays silent.
            Player p = prepare(id);
            if (getFormatIndex(id) == 0) {
                stopTone();
                music = p;
            }
            // Stopping and rewinding makes a clip that is already playing restart from the
            // beginning.
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            setLevel(p);
            p.start();
        } catch (Throwable e) {
            // no sound
        }
    }

    protected void stopTone() {
        try {
            // Before any music has started this is null, and the error is ignored.
            music.stop();
        } catch (Throwable e) {
            // nothing playing
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            // Maps the finished player back to its clip id.
            for (int i = 0; i < players.length; i++) {
                if (players[i] == p) {
                    onSoundEnded(i);
                }
            }
        }
    }
}
