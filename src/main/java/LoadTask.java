public final class LoadTask extends Thread {
    private final int mode;

    public LoadTask(int mode) {
        this.mode = mode;
    }

    public void run() {
        GameController.shutdown();
        GameController.release();
        AppCanvas.progress = 1;
        CatanCanvas.loadTitleImages();
        AppCanvas.progress = 2;
        CatanCanvas.saveSettings();
        AppCanvas.progress = 3;
        CatanCanvas.setState(mode);
        AppCanvas.loading = false;
    }
}
