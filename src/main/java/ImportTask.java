/*
 * Builds a game from received bytes on its own thread, starts the match and answers over the
 * overlay with an empty message of type 3. A read failure switches to state 5 instead, and the
 * loading flag is cleared in both cases.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ImportTask extends Thread {
    private final byte[] data;
    private final boolean resume;

    public ImportTask(byte[] data, boolean resume) {
        this.data = data;
        this.resume = resume;
    }

    public void run() {
        try {
            // Offset 1 with length data.length - 1 skips the leading byte.
            CatanCanvas.startMatch(Game.read(new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1))),
                    false, false, false);
            GameController.overlay.sendEmpty(3);
        } catch (IOException e) {
            CatanCanvas.setState(5);
        }
        AppCanvas.loading = false;
    }
}
