public final class CardScreen extends BaseScreen {
    private final BaseScreen menu;

    public CardScreen(Item item, BaseScreen menu, BaseScreen parent) {
        super(item, true);
        this.menu = menu;
    }

    public final void handleInput() {
        if (Capabilities.isPressed(10)) {
            GameController.pushScreen(menu);
            close();
        }
    }
}
