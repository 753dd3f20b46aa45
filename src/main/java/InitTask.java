/**
 * Loads startup resources on its own thread, raising progress to 6, 12 and 16 as images, the menu
 * style and settings come in. A failure is recorded, and the state still switches to 31 and the
 * loading flag is cleared.
 */
public final class InitTask extends Thread {
    private final CatanCanvas canvas;

    public InitTask(CatanCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            CatanCanvas.loadGuiImages();
            AppCanvas.progress = 6;
            CatanCanvas.loadDigitImages();
            AppCanvas.progress = 12;
            CatanCanvas.menuStyle = new MenuStyle();
            CatanCanvas.loadSettings();
            AppCanvas.progress = 16;
            canvas.refreshSize();
        } catch (Throwable t) {
            AppCanvas.recordError(t);
        }
        // Reached after a failure too, so loading ends either way.
        CatanCanvas.setState(31);
        AppCanvas.loading = false;
    }
}
