/**
 * Runs as its own thread: it shuts down and releases the game, loads title images and saves
 * settings, stepping AppCanvas.progress from 1 to 3, then switches to nextState and clears the
 * loading flag.
 */
public final class LoadTask extends Thread {
    private final int nextState;

    public LoadTask(int nextState) {
        this.nextState = nextState;
    }

    public void run() {
        GameController.shutdown();
        GameController.release();
        AppCanvas.progress = 1;
        CatanCanvas.loadTitleImages();
        AppCanvas.progress = 2;
        CatanCanvas.saveSettings();
        AppCanvas.progress = 3;
        CatanCanvas.setState(nextState);
        AppCanvas.loading = false;
    }
}
