/*
 * A corner point shared by up to three cards, linked by up to three Battles to the neighbouring
 * corners. It has an owner, a city flag and a harbour value. It is identified on the wire by the
 * card that created it plus the corner index, which CardDeck.read resolves back to the same
 * object.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public final class Move {
    final Card card;
    final int corner;
    /**
     * Slots are filled by CardDeck.link by corner; a slot stays null where there is no card.
     */
    final Card[] cards = new Card[3];
    /**
     * Indexed by edge direction as set in CardDeck; a slot stays null where the corner has no
     * edge.
     */
    final Battle[] battles = new Battle[3];
    public Item owner;
    public boolean city;
    /**
     * -1 means no harbour; CardDeck sets the value for both ends of a placed edge.
     */
    public int harbour = -1;

    Move(Card card, int corner) {
        this.card = card;
        this.corner = corner;
    }

    public final Card getCard(int i) {
        return cards[i];
    }

    public final Battle getBattle(int i) {
        return battles[i];
    }

    public final int getParity() {
        // The parity is taken from the corner on the creating card.
        return corner % 2;
    }

    public final Item getOwner() {
        return owner;
    }

    public final boolean isPresent() {
        return owner != null;
    }

    public final boolean isDouble() {
        return city;
    }

    final boolean touches(Card other) {
        return cards[0] == other || cards[1] == other || cards[2] == other;
    }

    public final boolean isLand() {
        // True when any card around the corner is land.
        return cards[0] != null && cards[0].isLand() || cards[1] != null && cards[1].isLand() || cards[2] != null && cards[2].isLand();
    }

    /**
     * Finds the edge whose other end is other; null means the two are not joined yet, which
     * CardDeck uses to avoid making a second Battle.
     */
    public final Battle read(Move other) {
        for (int i = 0; i < 3; i++) {
            if (battles[i] != null && battles[i].nextMove(this) == other) {
                return battles[i];
            }
        }
        return null;
    }

    public final void write(DataOutputStream out) throws IOException {
        // The card's x and y must fit in a byte.
        out.writeByte(card.x);
        out.writeByte(card.y);
        out.writeByte(corner);
    }
}
