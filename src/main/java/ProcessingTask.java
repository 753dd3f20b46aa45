/**
 * Runs a thread whose only step clears the loading flag.
 */
public final class ProcessingTask extends Thread {
    public ProcessingTask(Message message) {
    }

    public void run() {
        AppCanvas.loading = false;
    }
}
