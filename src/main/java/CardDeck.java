/*
 * Turns a HexBoard into a linked graph in four ordered passes: a Card per used cell, one shared
 * Move per corner, a Battle per edge between consecutive corners, then harbour values. Each pass
 * needs the one before it; battles read the Moves that the corner pass stored in every card. After
 * that the deck answers game queries: land cards for a dice roll, free edges an item can reach,
 * pending draws popped from a shuffled stack, and special corners that pay out once.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class CardDeck {
    public static byte[][] cardLayout = { { 3, 0, 3, 5 }, { 5, 1, 4, 3 }, { 6, 3, 4, 5 }, { 6, 5, 5, 5 }, { 4, 6, 0, 4 },
            { 2, 6, 0, 0 }, { 0, 5, 1, 5 }, { 0, 3, 2, 2 }, { 1, 1, 2, 1 } };
    /**
     * Maps a card's corner to the slot that card takes in the Move's three cards. For a Move made
     * at corner 0, the owning card takes slot 1, the neighbour in direction 0 (at corner 4) takes
     * slot 0, and the neighbour in direction 5 (at corner 2) takes slot 2, so the three never
     * collide.
     */
    private static final int[] cardSlot = {1, 2, 2, 0, 0, 1};
    public final HexBoard board;
    public final int width, height;
    private final Card[][] cells;
    public final Vector cards = new Vector();
    public final Vector moves = new Vector();
    public final Vector battles = new Vector();
    /**
     * The first card of level -1 in row-major order; cardsFor skips it.
     */
    public Card robber;
    /**
     * A stack of draw counts, popped from its end by getPendingDraw.
     */
    Vector pending = new Vector();

    public CardDeck(HexBoard board) {
        this.board = board;
        width = board.width;
        height = board.height;
        cells = new Card[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Cells of -3 hold no card, so getCell returns null there and link skips them.
                if (board.cells[y][x] != -3) {
                    // The board's flags are optional; each card gets 0 when there are none.
                    Card card = cells[y][x] = new Card(x, y, board.cells[y][x], board.numbers[y][x], board.flags == null ? 0 : board.flags[y][x]);
                    cards.addElement(card);
                    if (card.level == -1 && robber == null) {
                        robber = card;
                    }
                }
            }
        }
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            for (int c = 0; c < 6; c++) {
                // A corner already filled by a neighbour's link is skipped, so the two or three
                // cards around a point share one Move.
                if (card.moves[c] == null) {
                    Move move = new Move(card, c);
                    moves.addElement(move);
                    link(card, c, move);
                    // The same point is corner (c+4)%6 of the neighbour in direction c and corner
                    // (c+2)%6 of the neighbour in direction (c+5)%6; for c = 1 these are corner 5
                    // of neighbour 1 and corner 3 of neighbour 0.
                    link(neighbour(card, c), (c + 4) % 6, move);
                    link(neighbour(card, (c + 5) % 6), (c + 2) % 6, move);
                }
            }
        }
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            for (int e = 0; e < 6; e++) {
                Move a = card.moves[e];
                Move b = card.moves[(e + 1) % 6];
                // A non-null result means the adjacent card already made this edge, so each edge
                // gets exactly one Battle.
                if (a.read(b) == null) {
                    Battle battle = new Battle(a, b);
                    battles.addElement(battle);
                    // Each end files the edge by its direction; for e = 0, a stores it at index 1
                    // and b at index 2.
                    a.battles[(e / 2 + 1) % 3] = battle;
                    b.battles[((e + 1) / 2 + 2) % 3] = battle;
                }
            }
        }
        for (int i = 0; i < board.placements.length; i++) {
            byte[] p = board.placements[i];
            // A placement holds x, y, a corner and a harbour value; it marks the corner and the
            // next one, which are the two ends of one edge.
            Card card = cells[p[1]][p[0]];
            card.moves[p[2]].harbour = card.moves[(p[2] + 1) % 6].harbour = p[3];
        }
    }

    private static void link(Card card, int corner, Move move) {
        // A missing neighbour, off the board or a -3 cell, is null and left unlinked.
        if (card != null) {
            card.moves[corner] = move;
            move.cards[cardSlot[corner]] = card;
        }
    }

    private Card neighbour(Card card, int direction) {
        int x = card.x;
        int y = card.y;
        // Odd and even columns are offset by half a cell, so the diagonal neighbours shift by
        // column parity; from (2,3), direction 1 gives (3,2), while from (3,3) it gives (4,3).
        int up = x % 2 == 0 ? 1 : 0;
        switch (direction) {
        case 0:
            return getCell(x, y - 1);
        case 1:
            return getCell(x + 1, y - up);
        case 2:
            return getCell(x + 1, y + 1 - up);
        case 3:
            return getCell(x, y + 1);
        case 4:
            return getCell(x - 1, y + 1 - up);
        default:
            return getCell(x - 1, y - up);
        }
    }

    public final Vector cardsFor(int roll) {
        Vector result = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            // Only land cards that carry the rolled number count, and the robber's card yields
            // nothing.
            if (card.isLand() && card.number == roll && card != robber) {
                result.addElement(card);
            }
        }
        return result;
    }

    public static Vector getCards(int type, Item item) {
        Vector result = new Vector();
        Vector battles = item.game.getDeck().battles;
        // Stages 0 and 1 count as setup, and the flag is passed to each reach test.
        boolean setup = item.game.getStage() < 2;
        for (int i = 0; i < battles.size(); i++) {
            Battle battle = (Battle) battles.elementAt(i);
            // Returns free Battles, not cards: an edge qualifies when no one owns it, it borders
            // land for type 0 (non-land for any other type), and the item reaches either of its
            // ends.
            if (battle.owner == null && battle.borders(type == 0) && (item.reaches(battle.getMove(0), battle, type, setup) || item.reaches(battle.getMove(1), battle, type, setup))) {
                result.addElement(battle);
            }
        }
        return result;
    }

    public final int getPendingDraw() {
        // An empty stack yields 0 instead of throwing.
        if (pending.isEmpty()) {
            return 0;
        }
        int n = ((Integer) pending.lastElement()).intValue();
        pending.removeElementAt(pending.size() - 1);
        return n;
    }

    // a special corner pays out once, to the first player whose edge reaches it
    public final boolean canPlay(Move move) {
        // The entries live in board.extras itself, so nulling one removes it for every reader of
        // the board; each entry gives x, y and a corner taken mod 6, and that cell must hold a
        // card.
        byte[][] extras = board.extras;
        for (int i = 0; extras != null && i < extras.length; i++) {
            byte[] e = extras[i];
            if (e != null && getCell(e[0], e[1]).getMove(e[2] % 6) == move) {
                extras[i] = null;
                return true;
            }
        }
        return false;
    }

    public final void setCounts(int[] counts) {
        // Replaces any draws still pending with a new shuffled stack.
        pending = BluetoothConnector.toVector(counts);
        BluetoothConnector.shuffle(pending);
    }

    public final Move read(DataInputStream in) throws IOException {
        // Reads the x, y and corner bytes in the same order that Move.write emits them.
        return getCell(in.readByte(), in.readByte()).getMove(in.readByte());
    }

    public final Card getCell(int x, int y) {
        // Coordinates outside the grid give null, the same as an empty cell.
        return x < 0 || y < 0 || x >= width || y >= height ? null : cells[y][x];
    }
}
