/*
 * Builds a match from the given players and starts it on its own thread, then clears the loading
 * flag.
 */
import java.util.Vector;

public final class SetupTask extends Thread {
    private final Vector players;

    public SetupTask(Vector players) {
        this.players = players;
    }

    public void run() {
        CatanCanvas.startMatch(CatanCanvas.createMatch(players), false, false, false);
        AppCanvas.loading = false;
    }
}
