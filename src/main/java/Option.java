/**
 * An Item whose game callbacks hand each decision to the interface by queuing a screen or action
 * through GameController. attach must run before countDown, which switches the attached trade
 * screen to mode 1. applyChoice ignores choices aimed at this item, and skipTurn queues a roster
 * of its settlement sites ahead of a board screen.
 */
public final class Option extends Item {
    private SelectScreen2 tradeScreen;

    public Option(String name, int portrait) {
        super(name, portrait, 0);
    }

    public final void attach(SelectScreen2 tradeScreen) {
        this.tradeScreen = tradeScreen;
    }

    public final void countDown() {
        tradeScreen.setMode(1);
    }

    public final void applyChoice(Choice choice) {
        if (choice.target != this) {
            GameController.enqueueAction(new SelectScreen2(this, choice));
        }
    }

    public final void discard(int n) {
        GameController.enqueueAction(new Prompt(this, n, true));
    }

    public final void adjust(int n, boolean gold) {
        Prompt prompt = new Prompt(this, n, false);
        prompt.gold = gold;
        GameController.enqueueAction(prompt);
    }

    public final void applyDelta() {
        GameController.enqueueAction(new RobberScreen(this));
    }

    public final void skipTurn() {
        GameController.queueScreen(new RosterScreen(this, getSettlementSites(), false, false, false));
        GameController.queueScreen(new BoardScreen(this, 0, false, false));
    }

    public final void takeTurn() {
        GameController.queueScreen(new OptionScreen(this));
    }
}
