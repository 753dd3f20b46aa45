/**
 * A player with no local control: skipping or taking its turn only queues a MenuScreen(0), and
 * computer keeps the seat's earlier kind.
 */
public final class BlankItem extends Item {
    boolean computer;

    public BlankItem() {
        super(null, 0, 2);
    }

    public final boolean isRemoteComputer() {
        return computer;
    }

    public final void refresh() {
    }

    public final void skipTurn() {
        takeTurn();
    }

    public final void takeTurn() {
        GameController.queueScreen(new MenuScreen(0));
    }
}
