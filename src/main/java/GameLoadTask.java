public final class GameLoadTask extends Thread {
    private final Game game;
    private final boolean resume;

    public GameLoadTask(Game game, boolean resume) {
        this.game = game;
        this.resume = resume;
    }

    public void run() {
        CatanCanvas.startMatch(game, resume, false, false);
        if (resume) {
            CatanCanvas.setState(15);
        }
        AppCanvas.loading = false;
    }
}
