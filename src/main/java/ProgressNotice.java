/**
 * A Notice titled with its item's name; the item must be non-null.
 */
public final class ProgressNotice extends Notice {
    public ProgressNotice(Item item, String text) {
        super(item, item.getName(), text, false);
    }
}
