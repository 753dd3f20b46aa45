public final class ScoreScreen extends BaseScreen {
    public ScoreScreen(Item item) {
        super(item, true);
    }

    public final void onShow() {
        super.onShow();
        close();
    }
}
