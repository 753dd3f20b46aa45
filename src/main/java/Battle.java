/**
 * An edge joining two corner Moves, with an owner and a type. nextMove returns the end opposite
 * the one given, and borders checks the cards the two ends share.
 */
public final class Battle {
    final Move[] moves;
    public Item owner;
    public int type;

    Battle(Move a, Move b) {
        moves = new Move[] {a, b};
    }

    public final Move getMove(int i) {
        return moves[i];
    }

    public final Move nextMove(Move move) {
        return moves[0] == move ? moves[1] : moves[0];
    }

    public final boolean borders(boolean land) {
        // Only cards touching the first end are tried, and a card counts only if the second end
        // touches it too, so only a card lying along this edge can match.
        for (int i = 0; i < 3; i++) {
            Card card = moves[0].getCard(i);
            if (card != null && card.isLand() == land && moves[1].touches(card)) {
                return true;
            }
        }
        return false;
    }
}
