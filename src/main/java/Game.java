/*
 * Holds the match state over a CardDeck board: players in seat order, the development deck, the
 * turn position (current, stage, subStage), the largest army and whether the dice were rolled.
 * build, the card methods and moveRobber change that state, and the static can checks test limits
 * and costs before a move. write and read carry the whole state as one byte stream whose field
 * order read must follow exactly. read rebuilds the board through HexBoard and CardDeck, recreates
 * each player by kind and replays ownership with build, without payment.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class Game {
    /**
     * Each cost array holds one count per resource in the game's resource order, as Item.subtract
     * and canAfford take them.
     */
    public static final int[] ROAD_COST = {1, 1, 0, 0, 0};
    public static final int[] SHIP_COST = {1, 0, 1, 0, 0};
    public static final int[] SETTLEMENT_COST = {1, 1, 1, 1, 0};
    public static final int[] CITY_COST = {0, 0, 0, 2, 3};
    public static final int[] DEVELOPMENT_CARD_COST = {0, 0, 1, 1, 1};
    /**
     * One shared generator serves the dice, the deck shuffle and the computer's choices.
     */
    public static final Random random = new TimeSeededRandom();
    /**
     * Indexed by a cell number from 0 to 12; pickRobberHex adds the entry to a cell's weight.
     */
    public static final int[] values = {0, 0, 1, 2, 3, 4, 5, 0, 5, 4, 3, 2, 1};
    private final CardDeck deck;
    private final Vector players = new Vector(4);
    private Vector developmentCards;
    private int current;
    private int stage;
    private int subStage;
    private boolean started;
    boolean rolled;
    private int pointsToWin = 10;
    private int difficulty;
    private int largestArmy = -1;
    private final int[] counts = new int[5];

    public Game(CardDeck deck) {
        this.deck = deck;
    }

    public final void addPlayer(Item item) {
        // id is set to the seat index, so ids match positions while players are only appended.
        item.game = this;
        item.id = players.size();
        players.addElement(item);
    }

    public final int getPlayerCount() {
        return players.size();
    }

    public final Item getPlayer(int seat) {
        return (Item) players.elementAt(seat);
    }

    public final Vector getPlayers() {
        return players;
    }

    public final Item getCurrentPlayer() {
        return getPlayer(current);
    }

    public final void setCurrentPlayer(Item item) {
        current = players.indexOf(item);
    }

    /**
     * The other players in turn order after the current one: with 4 players and current 2 this
     * gives seats 3, 0, 1.
     */
    public final Vector getTradePartners() {
        Vector slots = new Vector(3);
        for (int i = 1; i < players.size(); i++) {
            slots.addElement(getPlayer((current + i) % players.size()));
        }
        return slots;
    }

    public final CardDeck getDeck() {
        return deck;
    }

    public final int getStage() {
        return stage;
    }

    public final int getSubStage() {
        return subStage;
    }

    public final void setupBoard() {
    }

    public final void setupPlayers() {
    }

    public final void setupDeck() {
        if (developmentCards == null) {
            developmentCards = new Vector(25);
            for (int i = 0; i < 25; i++) {
                // Each card goes to a random place among i + 1, so the deck ends shuffled: 14 of
                // type 4, 5 of type 3, and i % 3 for i = 19..24 adds two each of types 0, 1 and 2.
                developmentCards.insertElementAt(new Integer(i < 14 ? 4 : i < 19 ? 3 : i % 3), random.nextInt(i + 1));
            }
        }
    }

    public final void resetTurn() {
        int n = players.size();
        // rolled is cleared on every call but the first.
        rolled &= !started;
        // The first call only marks the game started. Later calls count subStage; when it reaches
        // the player count before stage 2, the stage advances and current stays, so the last
        // player also starts the next stage. Otherwise current moves on, backwards in stage 1:
        // with 4 players, seat 3 goes to 2.
        if (!started) {
            started = true;
        } else if (++subStage == n && stage < 2) {
            stage++;
            subStage = 0;
        } else {
            current = (current + (stage == 1 ? n - 1 : 1)) % n;
        }
    }

    public final void build(Item item, Object place, int type, boolean pay) {
        // Types 0 and 1 claim a Battle and record the type; 2 and 3 claim a Move, type 3 as a
        // city.
        if (type < 2) {
            ((Battle) place).owner = item;
            ((Battle) place).type = type;
        } else {
            ((Move) place).owner = item;
            ((Move) place).city = type == 3;
        }
        if (pay) {
            // Pays the cost that matches the type only when pay is set; read replays ownership
            // without it.
            item.subtract(type == 0 ? ROAD_COST : type == 1 ? SHIP_COST : type == 2 ? SETTLEMENT_COST : CITY_COST);
        }
    }

    public final void moveRobber(Card card, boolean flag) {
        deck.robber = card;
    }

    public final Status rollDice() {
        return new Status(random.nextInt(6) + 1, random.nextInt(6) + 1);
    }

    public final int getPointsToWin() {
        return pointsToWin;
    }

    public final void setPointsToWin(int pointsToWin) {
        this.pointsToWin = pointsToWin;
    }

    public final int getScore(Item item) {
        // A settlement counts 1, a city 2 and the largest army 2, plus 1 per type-3 card held: 3
        // settlements, 1 city and one such card make 6.
        int score = item.getSettlements().size() + 2 * item.getCities().size() + (largestArmy == item.id ? 2 : 0);
        for (int i = 0; i < item.developmentCards.size(); i++) {
            if (((Integer) item.developmentCards.elementAt(i)).intValue() == 3) {
                score++;
            }
        }
        return score;
    }

    public final int getRank(Item item) {
        int rank = 0;
        for (int i = 0; i < players.size(); i++) {
            // Only strictly higher scores count, so tied players share a rank and the leader gets
            // 0.
            if (getScore(getPlayer(i)) > getScore(item)) {
                rank++;
            }
        }
        return rank;
    }

    public final int getLargestArmy() {
        return largestArmy;
    }

    public final void playDevelopmentCard(Item item, byte type) {
        int i = item.developmentCards.indexOf(new Integer(type));
        if (i >= 0) {
            item.developmentCards.removeElementAt(i);
            // playableCards counts the front of the list that may be played; removing a card from
            // that range shrinks it by one.
            item.playableCards -= i < item.playableCards ? 1 : 0;
        }
        item.playedCard = true;
        // A type-4 card adds a knight; the army passes to this item at three or more knights and
        // only with strictly more than the holder, so a tie leaves it where it is.
        if (type == 4 && ++item.knights >= 3 && (largestArmy < 0 || item.knights > getPlayer(largestArmy).knights)) {
            largestArmy = item.id;
        }
    }

    public final int drawDevelopmentCard(Item item, boolean pay) {
        // Draws from the end of the shuffled deck, which must not be empty; removeElement drops
        // the first Integer of equal value, leaving the same remaining cards.
        Integer type = (Integer) developmentCards.lastElement();
        developmentCards.removeElement(type);
        item.developmentCards.addElement(type);
        if (pay) {
            item.subtract(DEVELOPMENT_CARD_COST);
        }
        return type.intValue();
    }

    public final void setItemDone(int seat) {
    }

    public final void setCounts(int seat, int[] lost) {
    }

    public final int[] getCounts() {
        return counts;
    }

    public final int countOwned(Item item) {
        return 0;
    }

    public final void setItem(Item item) {
    }

    public final void advance(int roll, boolean flag) {
    }

    public final int getAliveCount() {
        return 0;
    }

    public final int rollOutcome(Item item) {
        // A value from 0 to 4.
        return random.nextInt(5);
    }

    public final Card pickRobberHex(Item item, boolean flag) {
        Card best = null;
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < deck.cards.size(); i++) {
            Card card = (Card) deck.cards.elementAt(i);
            // nextInt needs a positive bound, so difficulty stays within 0..2: 0 adds noise of
            // 0..7, 2 only 0..1.
            int score = random.nextInt(8 - 3 * difficulty);
            for (int j = 0; j < 6; j++) {
                Move move = card.getMove(j);
                if (move.owner != null) {
                    // An own building subtracts 99; an opponent's adds values[number] + 2, or 1
                    // when number is 0 or less, doubled for a city: an opponent city on 6 adds 14.
                    score += move.owner == item ? -99 : (card.number > 0 ? values[card.number] + 2 : 1) * (move.city ? 2 : 1);
                }
            }
            // Only land cells other than the robber's are chosen, null when none; with equal
            // scores the earlier cell stays.
            if (card.isLand() && card != deck.robber && score > top) {
                best = card;
                top = score;
            }
        }
        return best;
    }

    public final Vector getVictims(Item item, Card card) {
        Vector victims = new Vector(3);
        for (int j = 0; j < 6; j++) {
            Item owner = card.getMove(j).owner;
            // Each opponent holding cards is listed once, in corner order.
            if (owner != null && owner != item && owner.getHandSize() > 0 && !victims.contains(owner)) {
                victims.addElement(owner);
            }
        }
        return victims;
    }

    public final void resolveBattle(Battle battle, Item item) {
    }

    public final boolean canRetreat() {
        return false;
    }

    public final boolean hasExtraModes() {
        return stage >= 2;
    }

    public static boolean canBuildRoadOrShip(Item item, int type, boolean pay) {
        // Type 0 is a road and other types use SHIP_COST: the item must have fewer than 15 pieces
        // of that type and a place from CardDeck.getCards, and can afford it only when pay is set.
        return item.slotCount(type) < 15 && !CardDeck.getCards(type, item).isEmpty() && (!pay || item.canAfford(type == 0 ? ROAD_COST : SHIP_COST));
    }

    public static boolean canBuildSettlement(Item item) {
        return item.getSettlements().size() < 5 && !item.getSettlementSites().isEmpty() && item.canAfford(SETTLEMENT_COST);
    }

    public static boolean canBuildCity(Item item) {
        // A city replaces a settlement, so one must exist, and at most four cities are allowed.
        return item.getCities().size() < maxCities() && !item.getSettlements().isEmpty() && item.canAfford(CITY_COST);
    }

    public final boolean canBuyDevelopmentCard(Item item) {
        return !isDevelopmentDeckEmpty() && item.canAfford(DEVELOPMENT_CARD_COST);
    }

    public final boolean isDevelopmentDeckEmpty() {
        return developmentCards.isEmpty();
    }

    public static int maxRoads() {
        return 15;
    }

    public static int maxCities() {
        return 4;
    }

    public final int getDifficulty() {
        return difficulty;
    }

    public final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public final int getSeed() {
        return pointsToWin;
    }

    public final void setRandom(boolean flag) {
    }

    public final void setNeutral(int neutral) {
    }

    public final void setLevel(int level) {
    }

    public static void write(Game game, DataOutputStream out) throws IOException {
        CardDeck deck = game.deck;
        // Board layout: width, height, then level, number and flags of each cell row by row; an
        // empty cell is written as -3, -1, 0.
        out.writeByte(deck.width);
        out.writeByte(deck.height);
        for (int y = 0; y < deck.height; y++) {
            for (int x = 0; x < deck.width; x++) {
                Card card = deck.getCell(x, y);
                out.writeByte(card == null ? -3 : card.level);
                out.writeByte(card == null ? -1 : card.number);
                out.writeByte(card == null ? 0 : card.flags);
            }
        }
        // Placements and the non-null extras are written raw; read takes them back as rows of 4
        // and 3 bytes.
        byte[][] placements = deck.board.placements;
        out.writeByte(placements.length);
        for (int i = 0; i < placements.length; i++) {
            out.write(placements[i]);
        }
        byte[][] extras = deck.board.extras == null ? new byte[0][] : deck.board.extras;
        int n = 0;
        for (int i = 0; i < extras.length; i++) {
            n += extras[i] == null ? 0 : 1;
        }
        out.writeByte(n);
        for (int i = 0; i < extras.length; i++) {
            if (extras[i] != null) {
                out.write(extras[i]);
            }
        }
        writeTypes(deck.pending, out);
        // The robber is stored as its index in deck.cards, -1 for none.
        out.writeByte(deck.robber == null ? -1 : deck.cards.indexOf(deck.robber));
        out.writeByte(game.players.size());
        for (int i = 0; i < game.players.size(); i++) {
            Item item = game.getPlayer(i);
            // For each player: kind, name (empty when null), index, connection, knights, five
            // pairs of resource count and rating (the first three ratings of a Unit, zeros
            // otherwise), then the development cards.
            out.writeByte(item.getKind());
            out.writeUTF(item.name == null ? "" : item.name);
            out.writeByte(item.index);
            out.writeByte(item.getConnection());
            out.writeByte(item.knights);
            int[] ratings = item instanceof Unit ? ((Unit) item).ratings : new int[3];
            for (int j = 0; j < 5; j++) {
                out.writeByte(item.counts[j]);
                out.writeByte(j < 3 ? ratings[j] : 0);
            }
            writeTypes(item.developmentCards, out);
        }
        for (int i = 0; i < deck.moves.size(); i++) {
            Move move = (Move) deck.moves.elementAt(i);
            // Owner id plus 8 for a city, -1 when free: a city of seat 2 is stored as 10.
            out.writeByte(move.owner == null ? -1 : move.owner.id + (move.city ? 8 : 0));
        }
        for (int i = 0; i < deck.battles.size(); i++) {
            Battle battle = (Battle) deck.battles.elementAt(i);
            // Owner id plus type times 8: a type-1 piece of seat 1 is stored as 9.
            out.writeByte(battle.owner == null ? -1 : battle.owner.id + battle.type * 8);
        }
        writeTypes(game.developmentCards, out);
        out.writeByte(game.current);
        out.writeByte(game.stage);
        out.writeByte(game.subStage);
        out.writeByte(game.pointsToWin);
        out.writeByte(game.difficulty);
        out.writeByte(game.largestArmy);
        out.writeBoolean(game.rolled);
    }

    private static void writeTypes(Vector types, DataOutputStream out) throws IOException {
        out.writeByte(types.size());
        for (int i = 0; i < types.size(); i++) {
            out.writeByte(((Integer) types.elementAt(i)).intValue());
        }
    }

    private static Vector readTypes(DataInputStream in) throws IOException {
        Vector types = new Vector(25);
        // A count byte, then one byte per card, each read back as an Integer.
        for (int n = in.readByte(); n > 0; n--) {
            types.addElement(new Integer(in.readByte()));
        }
        return types;
    }

    public static Game read(DataInputStream in) throws IOException {
        HexBoard board = new HexBoard();
        board.width = in.readByte();
        board.height = in.readByte();
        // The board arrays are indexed [y][x], in the same row-by-row order write used.
        board.cells = new byte[board.height][board.width];
        board.numbers = new byte[board.height][board.width];
        board.flags = new byte[board.height][board.width];
        for (int y = 0; y < board.height; y++) {
            for (int x = 0; x < board.width; x++) {
                board.cells[y][x] = in.readByte();
                board.numbers[y][x] = in.readByte();
                board.flags[y][x] = in.readByte();
            }
        }
        board.placements = new byte[in.readByte()][4];
        for (int i = 0; i < board.placements.length; i++) {
            in.readFully(board.placements[i]);
        }
        board.extras = new byte[in.readByte()][3];
        for (int i = 0; i < board.extras.length; i++) {
            in.readFully(board.extras[i]);
        }
        CardDeck deck = new CardDeck(board);
        deck.pending = readTypes(in);
        int robber = in.readByte();
        // -1 restores no robber; other values index the cells that CardDeck built from the board.
        deck.robber = robber < 0 ? null : (Card) deck.cards.elementAt(robber);
        Game game = new Game(deck);
        for (int i = in.readByte(); i > 0; i--) {
            int kind = in.readByte();
            String name = in.readUTF();
            int index = in.readByte();
            int connection = in.readByte();
            int knights = in.readByte();
            int[] counts = new int[5];
            int[] ratings = new int[5];
            for (int j = 0; j < 5; j++) {
                counts[j] = in.readByte();
                ratings[j] = in.readByte();
            }
            // computer keeps whether the seat was a computer before kind is replaced below.
            boolean computer = kind == 1;
            // On a client, the seat whose connection matches this device's slot becomes kind 0 and
            // every other seat kind 2; kind 1 builds a Unit from the first three ratings, kind 2 a
            // BlankItem.
            if (GameController.overlay != null && !GameController.overlay.isServer()) kind = connection == GameController.overlay.getSlot() ? 0 : 2;
            Item item = kind == 0 ? new Option(name, index) : kind == 1 ? (Item) new Unit(name, ratings[0], ratings[1], ratings[2], index) : new BlankItem();
            if (kind == 2) ((BlankItem) item).computer = computer;
            item.name = name;
            item.index = index;
            item.setConnection(connection);
            item.knights = knights;
            // The stored resource counts are added to the new player's empty hand.
            item.add(counts);
            item.developmentCards = readTypes(in);
            game.addPlayer(item);
        }
        for (int i = 0; i < deck.moves.size(); i++) {
            int owner = in.readByte();
            if (owner >= 0) {
                // owner & 7 gives the seat and 8 marks a city: 10 rebuilds a city for seat 2.
                game.build(game.getPlayer(owner & 7), deck.moves.elementAt(i), owner < 8 ? 2 : 3, false);
            }
        }
        for (int i = 0; i < deck.battles.size(); i++) {
            int owner = in.readByte();
            if (owner >= 0) {
                // owner / 8 gives the type: 9 rebuilds a type-1 piece for seat 1.
                game.build(game.getPlayer(owner & 7), deck.battles.elementAt(i), owner / 8, false);
            }
        }
        // The remaining deck and turn fields follow in the order write used.
        game.developmentCards = readTypes(in);
        game.current = in.readByte();
        game.stage = in.readByte();
        game.subStage = in.readByte();
        game.pointsToWin = in.readByte();
        game.difficulty = in.readByte();
        game.largestArmy = in.readByte();
        game.rolled = in.readBoolean();
        return game;
    }
}
