/*
 * A trade between item and target: five cost counts and five gain counts, with a state. It
 * serializes to 13 bytes, and read rebuilds it by looking up player ids in the current game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Choice {
    public Item item;
    public Item target;
    public int[] cost;
    public int[] gain;
    public int state;

    public Choice(Item item, int[] cost, int[] gain) {
        // The target starts as the offering item until it is set otherwise.
        this.item = target = item;
        this.cost = cost;
        this.gain = gain;
    }

    public final boolean isReady() {
        return state != 2;
    }

    public final boolean matches(Choice other) {
        // Only the five cost and gain counts are compared; both arrays need at least five entries,
        // and players and state are ignored.
        for (int i = 0; i < 5; i++) {
            if (cost[i] != other.cost[i] || gain[i] != other.gain[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The layout is item id, target id, state, then five cost/gain pairs interleaved; every value
     * must fit a signed byte, because read uses readByte.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(item.getId());
        out.writeByte(target.getId());
        out.writeByte(state);
        for (int i = 0; i < 5; i++) {
            out.writeByte(cost[i]);
            out.writeByte(gain[i]);
        }
    }

    public static Choice read(DataInputStream in) throws IOException {
        Game game = GameController.getGame();
        Choice choice = new Choice(game.getPlayer(in.readByte()), new int[5], new int[5]);
        choice.target = game.getPlayer(in.readByte());
        choice.state = in.readByte();
        for (int i = 0; i < 5; i++) {
            choice.cost[i] = in.readByte();
            choice.gain[i] = in.readByte();
        }
        return choice;
    }
}
