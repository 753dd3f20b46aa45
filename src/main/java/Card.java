/**
 * One board cell at x, y with a level, a number and flag bits: bit 0 hides it and the higher bits
 * give its type when number is at most 1 and level is not negative. moves holds the Move of each
 * of six corners, and isLand counts level -1 and up.
 */
public final class Card {
    public final int x, y;
    public int level;
    public int number;
    public int flags;
    final Move[] moves = new Move[6];

    Card(int x, int y, int level, int number, int flags) {
        this.x = x;
        this.y = y;
        this.level = level;
        this.number = number;
        this.flags = flags;
    }

    public final Move getMove(int corner) {
        return moves[corner];
    }

    public final boolean isLand() {
        return level >= -1;
    }

    public final boolean isHidden() {
        return (flags & 1) != 0;
    }

    public final void setHidden(boolean hidden) {
        flags = hidden ? flags | 1 : flags & ~1;
    }

    public final int getType() {
        return number > 1 || level < 0 ? 0 : flags >> 1;
    }

    public final int getNumber() {
        return number;
    }

    public final void setNumber(int amount) {
        number = amount;
    }
}
