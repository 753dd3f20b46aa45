/*
 * A RosterScreen built with all three flags set and city marked true.
 */
import java.util.Vector;

public final class PageListScreen extends RosterScreen {
    public PageListScreen(Item item, Vector corners) {
        super(item, corners, true, true, true);
        city = true;
    }
}
