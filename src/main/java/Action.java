/**
 * An item of GameController's queues: a timed board animation, or (as BaseScreen) a screen.
 * handleConfirm updates it every frame, handleAlternate paints it.
 */
public abstract class Action {
    /**
     * Set by onShow; elapsed restarts from zero each time the action is shown.
     */
    public boolean started;
    protected long duration;
    protected long elapsed;
    protected boolean showBoard = true;

    public Action(long ms) {
        duration = ms;
    }

    public void onShow() {
        started = true;
        elapsed = 0;
    }

    public void handleInput() {
    }

    /**
     * Runs once per frame. A duration of zero or less never times out, so such an action stays
     * until close() is called.
     */
    public void handleConfirm() {
        elapsed += AppCanvas.timeStep;
        if (duration > 0 && elapsed >= duration) {
            close();
        }
    }

    /**
     * The board, pieces and HUD are painted first when showBoard is set, so drawScreen draws on
     * top of them.
     */
    public void handleAlternate() {
        if (showBoard) {
            InputHandler view = GameController.getInputHandler();
            view.drawTerrain();
            view.drawPieces();
            GameController.getDirector().paintHud();
        }
        drawScreen();
    }

    protected void drawScreen() {
    }

    public void close() {
        GameController.dismissAction();
    }

    public void onHide() {
    }

    public void refresh() {
    }

    public void hideDialogs() {
    }
}
