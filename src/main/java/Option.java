public final class Option extends Item {
    private SelectScreen2 screen;

    public Option(String name, int portrait) {
        super(name, portrait, 0);
    }

    public final void attach(SelectScreen2 screen) {
        this.screen = screen;
    }

    public final void countDown() {
        screen.setMode(1);
    }

    public final void applyChoice(Choice choice) {
        if (choice.target != this) {
            Choice reply = new Choice(this, choice.cost, choice.gain);
            reply.target = choice.target;
            reply.state = 2;
            GameController.sendChoice(this, reply);
        }
    }

    public final void skipTurn() {
        GameController.queueScreen(new RosterScreen(this, getDecks(), false, false, false));
        GameController.queueScreen(new BoardScreen(this, 0, false, false));
    }

    public final void takeTurn() {
        GameController.queueScreen(new OptionScreen(this));
    }
}
