/**
 * Clears the canvas's loading flag when this thread runs.
 */
public final class SplashTask extends Thread {
    public void run() {
        AppCanvas.loading = false;
    }
}
