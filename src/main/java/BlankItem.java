public final class BlankItem extends Item {
    boolean flagged;

    public BlankItem() {
        super(null, 0, 2);
    }

    public final boolean isFlagged() {
        return flagged;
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
