/**
 * A screen of GameController's screen queue (it may also wait in the action queue).
 * board: the board is drawn behind it.
 */
public abstract class BaseScreen extends Action {
    protected Item item;

    public BaseScreen(Item item, boolean board) {
        super(0);
        this.item = item;
        this.board = board;
    }

    public BaseScreen(boolean board) {
        this(null, board);
    }

    public void close() {
        if (GameController.getCurrentScreen() == this) {
            GameController.skipCurrentScreen();
        } else {
            super.close();
        }
    }
}
