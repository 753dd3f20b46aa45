/**
 * A screen of GameController's screen queue (it may also wait in the action queue).
 * showBoard: the board is drawn behind it.
 */
public abstract class BaseScreen extends Action {
    protected Item item;

    public BaseScreen(Item item, boolean showBoard) {
        // A zero duration keeps a screen from closing itself on a timer.
        super(0);
        this.item = item;
        this.showBoard = showBoard;
    }

    public BaseScreen(boolean showBoard) {
        this(null, showBoard);
    }

    public void close() {
        // Only the screen currently shown is skipped; otherwise it closes the way an action does.
        if (GameController.getCurrentScreen() == this) {
            GameController.skipCurrentScreen();
        } else {
            super.close();
        }
    }
}
