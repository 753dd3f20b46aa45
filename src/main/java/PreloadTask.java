public final class PreloadTask extends Thread {
    public PreloadTask(int level) {
    }

    public void run() {
        AppCanvas.loading = false;
    }
}
