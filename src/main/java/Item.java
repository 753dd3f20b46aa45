/*
 * Holds one player's state: name, portrait index, connection data, five resource counts,
 * development cards, a board cursor and a selected edge. Board questions such as owned pieces and
 * legal settlement corners are answered by scanning the game deck's moves and battles and
 * comparing each owner with this object. Many turn and resource hooks are empty in this class,
 * which is not final. takeFreeDevelopmentCard draws a card from the game and sends the result
 * through the controller's sender.
 */
import java.util.Vector;

public class Item {
    Game game;
    int id;
    int index;
    private final int kind;
    String name;
    /**
     * Stays at -10 until setConnection assigns a value.
     */
    private int connection = -10;
    private String connectionName;
    public int status;
    public int cycle;
    private final Vector labels = new Vector();
    /**
     * One count per resource type; add, subtract and canAfford each walk exactly these five.
     */
    final int[] counts = new int[5];
    Vector developmentCards = new Vector();
    int knights;
    int playableCards;
    boolean playedCard;
    private Move cursor;
    private Battle selected;

    Item(String name, int index, int kind) {
        this.name = name;
        this.index = index;
        this.kind = kind;
    }

    public final int getKind() {
        return kind;
    }

    public final int getId() {
        return id;
    }

    public final int getIndex() {
        return index;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * The portrait is stored in index, replacing the value given to the constructor.
     */
    public final void setPortrait(byte portrait) {
        index = portrait;
    }

    public final int getConnection() {
        return connection;
    }

    public final void setConnection(int connection) {
        this.connection = connection;
    }

    public final String getConnectionName() {
        return connectionName;
    }

    public final void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public boolean isRemoteComputer() {
        return false;
    }

    public final Vector getLabels() {
        return labels;
    }

    public final void setLabel(String label) {
        labels.removeAllElements();
        // An empty label clears the list without adding an entry.
        if (label.length() > 0) {
            labels.addElement(label);
        }
    }

    public final int[] getCounts() {
        return counts;
    }

    public final int getResource(int type) {
        return counts[type];
    }

    public final int getHandSize() {
        // Hand size comes from BluetoothConnector.sumArray over the five counts.
        return BluetoothConnector.sumArray(counts);
    }

    public void discard(int n) {
    }

    public final void add(int[] delta) {
        for (int i = 0; i < 5; i++) {
            counts[i] += delta[i];
        }
    }

    /**
     * Counts have no floor, so taking more than is held leaves them negative.
     */
    public final void subtract(int[] delta) {
        for (int i = 0; i < 5; i++) {
            counts[i] -= delta[i];
        }
    }

    /**
     * For example, counts {1, 0, 2, 0, 0} against cost {1, 1, 0, 0, 0} fail on type 1.
     */
    public final boolean canAfford(int[] cost) {
        for (int i = 0; i < 5; i++) {
            if (counts[i] < cost[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts this player's edges of the given type across the whole deck.
     */
    public final int slotCount(int type) {
        int n = 0;
        Vector battles = game.getDeck().battles;
        for (int i = 0; i < battles.size(); i++) {
            Battle battle = (Battle) battles.elementAt(i);
            if (battle.owner == this && battle.type == type) {
                n++;
            }
        }
        return n;
    }

    private Vector getBuildings(boolean city) {
        Vector result = new Vector();
        Vector moves = game.getDeck().moves;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.elementAt(i);
            if (move.owner == this && move.city == city) {
                result.addElement(move);
            }
        }
        return result;
    }

    public final Vector getSettlements() {
        return getBuildings(false);
    }

    public final Vector getCities() {
        return getBuildings(true);
    }

    public final Vector getSettlementSites() {
        Vector result = new Vector();
        Vector moves = game.getDeck().moves;
        // Stages 0 and 1 need no link to an owned edge.
        boolean setup = game.getStage() < 2;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.elementAt(i);
            // A site must be unowned land, and the far corner of every edge at it must be unowned
            // too; after setup, one of those edges must also belong to this player.
            boolean free = move.owner == null && move.isLand();
            boolean linked = setup;
            for (int j = 0; j < 3; j++) {
                Battle battle = move.getBattle(j);
                if (battle != null) {
                    free &= battle.nextMove(move).owner == null;
                    linked |= battle.owner == this;
                }
            }
            if (free && linked) {
                result.addElement(move);
            }
        }
        return result;
    }

    /**
     * During setup, any other own edge at the corner rules it out, and only a corner this player
     * owns qualifies. Otherwise the corner qualifies when this player owns it, or when it is
     * unowned and another own edge of the same type, not battle itself, meets it.
     */
    final boolean reaches(Move move, Battle battle, int type, boolean setup) {
        boolean linked = false;
        for (int j = 0; j < 3; j++) {
            Battle other = move.getBattle(j);
            if (other != null && other != battle && other.owner == this) {
                if (setup) {
                    return false;
                }
                linked |= other.type == type;
            }
        }
        return move.owner == this || !setup && move.owner == null && linked;
    }

    public final Move getCursor() {
        if (cursor == null) {
            // Defaults lazily to the middle entry of the deck's corner list.
            cursor = (Move) game.getDeck().moves.elementAt(game.getDeck().moves.size() / 2);
        }
        return cursor;
    }

    public final void setCursor(Move move) {
        cursor = move;
    }

    public final Battle getSelectedBattle() {
        return selected;
    }

    public final void setSelectedBattle(Battle battle) {
        selected = battle;
    }

    public void takeTurn() {
    }

    public void skipTurn() {
    }

    public void finishTurn() {
    }

    public final void resetStatus() {
        playedCard = false;
        // Only cards within the first playableCards entries at this moment count as playable until
        // the next reset.
        playableCards = developmentCards.size();
    }

    public final boolean canPlay(int type) {
        // Looks up the first copy of the type, which must lie within the first playableCards
        // entries; no card may have been played yet, and type 3 is never playable.
        int i = developmentCards.indexOf(new Integer(type));
        return !playedCard && type != 3 && i >= 0 && i < playableCards;
    }

    public void markReady() {
    }

    public void markDone() {
    }

    public void countDown() {
    }

    public void applyChoice(Choice choice) {
    }

    public void applyDelta() {
    }

    public final void adjust(int n) {
        adjust(n, false);
    }

    public void adjust(int n, boolean gold) {
    }

    public final void applyDelta(int n, boolean gold) {
        adjust(n, gold);
    }

    public final void addCard(Card card) {
    }

    // a surprise found at a special corner: a development card without paying, sent by the phone that owns the player
    public final void takeFreeDevelopmentCard() {
        // Skipped for kind 2 and when the development deck is empty; otherwise the drawn card is
        // encoded and delivered through the sender.
        if (kind != 2 && !game.isDevelopmentDeckEmpty()) {
            GameController.getSender().deliver(GameMessageHandler.encodeFlag(this, game.drawDevelopmentCard(this, false), false));
        }
    }
}
