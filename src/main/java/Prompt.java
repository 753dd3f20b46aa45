public final class Prompt extends BaseScreen {
    public Prompt(Item item) {
        super(item, true);
    }
}
