public final class GameLoadTask extends Thread {
    private final Game game;

    public GameLoadTask(Game game, boolean resume) {
        this.game = game;
    }

    public void run() {
        // goes on with the saved game where it stood; one loaded from the play menu (state 6) is the campaign's
        boolean campaign = CatanCanvas.getCurrentState() == 6;
        CatanCanvas.startMatch(game, false, campaign, campaign);
        if (game.getCurrentPlayer().getKind() == 0) {
            GameController.getDirector().showPlayer(game.getCurrentPlayer());
        }
        AppCanvas.loading = false;
    }
}
