import java.util.Vector;

public final class Unit extends Item {
    final int[] ratings;

    public Unit(String name, int d0, int d1, int d2, int portrait) {
        super(name, portrait, 1);
        ratings = new int[] {d0, d1, d2};
    }

    private static Object any(Vector options) {
        return options.isEmpty() ? null : options.elementAt(Game.random.nextInt(options.size()));
    }

    public final void skipTurn() {
        Move move = (Move) any(getDecks());
        if (move != null) {
            GameController.sendSlotChange(move, this, false);
            for (int i = 0; i < 3; i++) {
                Battle battle = move.getBattle(i);
                if (battle != null && battle.owner == null && battle.borders(true)) {
                    GameController.sendCardUpdate(battle, 0, this, false);
                    return;
                }
            }
        }
    }

    public final void takeTurn() {
        GameController.sendRemoval(this);
        if (Game.checkRoster(this)) {
            GameController.sendSlotUpdate((Move) any(getPages()), this, true);
        } else if (Game.checkDecks(this)) {
            GameController.sendSlotChange((Move) any(getDecks()), this, true);
        } else if (Game.checkSlot(this, 0, true)) {
            GameController.sendCardUpdate((Battle) any(CardDeck.getCards(0, this)), 0, this, true);
        }
    }

    public final void setStrength(int n) {
        int[] lost = new int[5];
        for (int i = 0; i < n; i++) {
            int type;
            while (counts[type = Game.random.nextInt(5)] <= lost[type]) {
            }
            lost[type]++;
        }
        GameController.sendCounts(this, lost);
    }

    public final void applyDelta() {
        GameController.sendUnitUpdate(this, false);
    }

    public final void adjust(int n, boolean gold) {
        int[] gain = new int[5];
        gain[Game.random.nextInt(5)] = n;
        add(gain);
    }

    public final void applyChoice(Choice choice) {
        if (choice.target != this) {
            Choice reply = new Choice(this, choice.cost, choice.gain);
            reply.target = choice.target;
            reply.state = 2;
            GameController.sendChoice(this, reply);
        }
    }
}
