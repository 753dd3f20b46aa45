/*
 * Plays a computer seat. takeTurn resets the turn flags and queues a Step screen. Each confirmed
 * Step calls step, which does one thing (roll, answer a pending robber, play a card, build or
 * trade) and queues another Step while it still finds something to do. Between steps, controller
 * callbacks flag robber moves, pick discards and gains, answer other players' offers and settle
 * replies to its own offer. Skill drives wise, trading drives offers and replies, and risk drives
 * knights and card purchases.
 */
import java.util.Vector;

public final class Unit extends Item {
    final int[] ratings;
    private boolean rolled;
    private boolean robberPending;
    private boolean offered;
    private boolean waiting;

    public Unit(String name, int skill, int trading, int risk, int portrait) {
        super(name, portrait, 1);
        ratings = new int[] {skill, trading, risk};
    }

    private boolean wise() {
        // True with chance (skill + 2 × difficulty)/8: skill 2 at difficulty 1 gives 4 in 8, and a
        // sum of 8 or more is always true.
        return Game.random.nextInt(8) < ratings[0] + 2 * game.getDifficulty();
    }

    private int rate(Object place) {
        int r = 0;
        if (place instanceof Battle) {
            for (int i = 0; i < 2; i++) {
                Move move = ((Battle) place).getMove(i);
                r = Math.max(r, move.owner == null ? rate(move) : 0);
            }
            return r;
        }
        Move move = (Move) place;
        for (int i = 0; i < 3; i++) {
            Card card = move.getCard(i);
            if (card != null && card.level >= 0 && card.level < 5 && card.number > 0 && card != game.getDeck().robber) {
                // Each usable neighbour card adds its Game.values weight, plus 1 when the unit
                // holds none of that resource. For example, weights 3 and 2, one missing resource
                // and a harbour give 3+2+1+1 = 7.
                r += Game.values[card.number] + (counts[card.level] == 0 ? 1 : 0);
            }
        }
        return r + (move.harbour >= 0 ? 1 : 0);
    }

    private Object pick(Vector options) {
        // Starts from a random option, so options must not be empty. wise is re-rolled on every
        // pass, so a weak unit stops scanning early and keeps a near-random choice.
        Object best = options.elementAt(Game.random.nextInt(options.size()));
        for (int i = 0; wise() && i < options.size(); i++) {
            if (rate(options.elementAt(i)) > rate(best)) {
                best = options.elementAt(i);
            }
        }
        return best;
    }

    private int[] goal() {
        // Returns the shared cost arrays themselves, which build relies on when it compares with
        // ==. The order of priority is settlement, then city, then road when the development deck
        // is empty, else a development card.
        return !getSettlementSites().isEmpty() && getSettlements().size() < 5 ? Game.SETTLEMENT_COST : getCities().size() < 4 && !getSettlements().isEmpty() ? Game.CITY_COST
                : game.isDevelopmentDeckEmpty() ? Game.ROAD_COST : Game.DEVELOPMENT_CARD_COST;
    }

    private int bankRate(int type) {
        int r = 4;
        Vector moves = game.getDeck().moves;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.elementAt(i);
            if (move.owner == this && (move.harbour == type || move.harbour == 5)) {
                // Starts at 4; an owned harbour of 5 lowers it to 3, and one matching the type
                // lowers it to 2, keeping the lowest rate.
                r = Math.min(r, move.harbour == 5 ? 3 : 2);
            }
        }
        return r;
    }

    public final void skipTurn() {
        Vector spots = getSettlementSites();
        if (!spots.isEmpty()) {
            GameController.sendSettlement((Move) pick(spots), this, false);
        }
        Vector roads = CardDeck.getCards(0, this);
        if (!roads.isEmpty()) {
            GameController.sendRoadOrShip((Battle) pick(roads), 0, this, false);
        }
    }

    public final void takeTurn() {
        rolled = offered = false;
        GameController.queueScreen(new Step());
    }

    final boolean step() {
        if (!rolled) {
            rolled = true;
            GameController.sendRoll(this);
            return true;
        }
        if (robberPending) {
            robberPending = false;
            GameController.sendComputerRobber(this, false);
            Vector victims = game.getVictims(this, game.getDeck().robber);
            Item victim = null;
            for (int i = 0; i < victims.size(); i++) {
                Item other = (Item) victims.elementAt(i);
                // Robs the highest scorer; ties keep the earlier victim.
                if (victim == null || game.getScore(other) > game.getScore(victim)) {
                    victim = other;
                }
            }
            if (victim != null) {
                GameController.sendSteal(this, victim);
            }
            return true;
        }
        // While its own offer is waiting, the step reports work without acting, so Steps keep
        // coming until countDown clears the flag. When nothing else acts, false ends the turn.
        return waiting || playDevelopmentCard() || build() || trade();
    }

    private boolean playDevelopmentCard() {
        Card card = game.getDeck().robber;
        boolean hit = false;
        for (int j = 0; card != null && j < 6; j++) {
            hit |= card.getMove(j).owner == this;
        }
        if (canPlay(4) && (hit || Game.random.nextInt(6) < ratings[2])) {
            GameController.sendPlayKnight(this);
        } else if (canPlay(0) && CardDeck.getCards(0, this).size() > 1) {
            GameController.sendPlayDevelopmentCard(this, 0);
            for (int i = 0; i < 2 && !CardDeck.getCards(0, this).isEmpty(); i++) {
                GameController.sendRoadOrShip((Battle) pick(CardDeck.getCards(0, this)), 0, this, false);
            }
        } else if (canPlay(1)) {
            GameController.sendPlayDevelopmentCard(this, 1);
            adjust(2, false);
        } else {
            int[] held = new int[5];
            int type = 0;
            for (int j = 0; j < 5; j++) {
                for (int i = 0; i < game.getPlayerCount(); i++) {
                    held[j] += game.getPlayer(i) == this ? 0 : game.getPlayer(i).getResource(j);
                }
                type = held[j] > held[type] ? j : type;
            }
            if (!canPlay(2) || held[type] < 3) {
                return false;
            }
            GameController.sendPlayDevelopmentCard(this, 2);
            GameController.playMonopoly(this, type);
        }
        return true;
    }

    private boolean build() {
        if (Game.canBuildCity(this)) {
            GameController.sendCity((Move) pick(getSettlements()), this, true);
        } else if (Game.canBuildSettlement(this)) {
            GameController.sendSettlement((Move) pick(getSettlementSites()), this, true);
        } else if (Game.canBuildRoadOrShip(this, 0, true) && getSettlementSites().isEmpty()) {
            GameController.sendRoadOrShip((Battle) pick(CardDeck.getCards(0, this)), 0, this, true);
        } else if (game.canBuyDevelopmentCard(this) && (goal() == Game.DEVELOPMENT_CARD_COST || Game.random.nextInt(9) < ratings[2])) {
            GameController.getSender().deliver(GameMessageHandler.encodeFlag(this, game.drawDevelopmentCard(this, true), true));
        } else {
            return false;
        }
        return true;
    }

    private boolean trade() {
        int[] goal = goal();
        int need = -1;
        int spare = 0;
        for (int i = 0; i < 5; i++) {
            if (counts[i] < goal[i]) {
                need = i;
            } else if (counts[i] - goal[i] > counts[spare] - goal[spare]) {
                spare = i;
            }
        }
        int[] give = new int[5];
        int[] get = new int[5];
        get[need < 0 ? 0 : need] = 1;
        give[spare] = 1;
        // There is nothing to trade when nothing is missing or spare has no surplus; this also
        // covers spare staying at type 0 when type 0 is short.
        if (need < 0 || counts[spare] <= goal[spare]) {
            return false;
        }
        // At most one offer to players per turn, with chance trading/5; waiting keeps step idle
        // until replies are settled.
        if (!offered && Game.random.nextInt(5) < ratings[1]) {
            offered = waiting = true;
            GameController.sendTradeOffer(this, new Choice(this, give, get));
            return true;
        }
        give[spare] = bankRate(spare);
        // A bank trade needs a surplus of at least the harbour rate, and below 8 cards in hand it
        // also needs a wise roll.
        if (counts[spare] - goal[spare] < give[spare] || getHandSize() < 8 && !wise()) {
            return false;
        }
        GameController.sendTargetedTransfer(this, give, this, null, true);
        GameController.sendTargetedTransfer(this, get, null, this, false);
        return true;
    }

    public final void countDown() {
        Vector replies = GameController.getPendingChoices();
        for (int i = 0; i < replies.size(); i++) {
            Choice reply = (Choice) replies.elementAt(i);
            // Takes a ready reply only if both sides can pay and it gives no more cards than it
            // gets. Clearing waiting blocks any second acceptance in this pass.
            if (waiting && reply.isReady() && canAfford(reply.cost) && reply.item.canAfford(reply.gain)
                    && BluetoothConnector.sumArray(reply.cost) <= BluetoothConnector.sumArray(reply.gain)) {
                GameController.sendTargetedTransfer(this, reply.cost, this, reply.item, true);
                GameController.sendTargetedTransfer(this, reply.gain, reply.item, this, false);
                waiting = false;
            }
        }
        replies.removeAllElements();
        waiting = false;
    }

    public final void discard(int n) {
        int[] lost = new int[5];
        // Each card comes from the type with the most left, ties going to the lower index: counts
        // {4,1,4,0,0} with n = 3 give {2,0,1,0,0}.
        for (int i = 0; i < n; i++) {
            int type = 0;
            for (int j = 1; j < 5; j++) {
                if (counts[j] - lost[j] > counts[type] - lost[type]) {
                    type = j;
                }
            }
            lost[type]++;
        }
        GameController.sendDiscard(this, lost);
    }

    public final void applyDelta() {
        robberPending = true;
    }

    public final void adjust(int n, boolean gold) {
        int[] goal = goal();
        int[] gain = new int[5];
        for (int k = 0; k < n; k++) {
            int type = Game.random.nextInt(5);
            for (int i = 0; i < 5; i++) {
                // Each gained card goes to the highest type still short of goal, counting earlier
                // gains, or to a random type if none is short.
                if (counts[i] + gain[i] < goal[i]) {
                    type = i;
                }
            }
            gain[type]++;
        }
        GameController.sendExtendedCounts(this, gain);
        if (gold && GameController.getSender().isMultiplayer()) {
            GameController.sendSingleValue(this, n);
        }
    }

    public final void applyChoice(Choice choice) {
        if (choice.target != this) {
            Choice reply = new Choice(this, choice.cost, choice.gain);
            reply.target = choice.target;
            int get = BluetoothConnector.sumArray(choice.cost);
            // Accepts (state 1) only when it receives something, can pay its part, and the
            // proposer is more than 2 points from winning. Twice the received sum plus a random
            // bonus below trading must also beat twice the given sum; otherwise the state is 2.
            // With one card each way and trading 3, it accepts unless the bonus is 0.
            reply.state = get > 0 && canAfford(choice.gain) && game.getScore(choice.target) + 2 < game.getPointsToWin()
                    && 2 * get + Game.random.nextInt(ratings[1]) > 2 * BluetoothConnector.sumArray(choice.gain) ? 1 : 2;
            GameController.sendTradeReply(this, reply);
        }
    }

    private final class Step extends BaseScreen {
        Step() {
            super(Unit.this, true);
        }

        public final void onShow() {
            super.onShow();
            CatanCanvas.setSelection(-1, -1);
        }

        public final void handleConfirm() {
            // A lost unit or a step with nothing to do stops the chain; this Step closes either
            // way.
            if (!GameController.isUnitLost() && step()) {
                GameController.queueScreen(new Step());
            }
            close();
        }
    }
}
