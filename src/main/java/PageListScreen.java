import java.util.Vector;

public final class PageListScreen extends RosterScreen {
    public PageListScreen(Item item, Vector moves) {
        super(item, moves, true, true, true);
        city = true;
    }
}
