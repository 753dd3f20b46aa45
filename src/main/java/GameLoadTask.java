public final class GameLoadTask extends Thread {
    private final Game game;

    public GameLoadTask(Game game, boolean resume) {
        this.game = game;
    }

    public void run() {
        // startMatch's first flag is GameController's "multi" (no turns taken), not a resume; the play menu loads the campaign
        boolean campaign = CatanCanvas.getCurrentState() == 6;
        CatanCanvas.startMatch(game, false, campaign, campaign);
        if (game.getCurrentPlayer().getKind() == 0) {
            GameController.getDirector().showPlayer(game.getCurrentPlayer());
        }
        AppCanvas.loading = false;
    }
}
