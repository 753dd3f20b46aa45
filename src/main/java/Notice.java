/**
 * A timed screen that shows a dialog with a title and text, over the item's portrait when there is
 * an item. OK or select closes it, and closing hides the dialog.
 */
public class Notice extends BaseScreen {
    private final String title;
    private final String text;
    private Menu dialog;

    public Notice(Item item, String title, String text, boolean styled) {
        super(item, true);
        duration = 3000;
        this.title = title;
        this.text = text;
    }

    public Notice(String title, String text) {
        // With no item, no portrait is drawn.
        this(null, title, text, false);
    }

    public void onShow() {
        super.onShow();
        dialog = DialogFactory.create(title, text, 33);
        dialog.show();
        CatanCanvas.setSelection(0, -1);
    }

    public void handleInput() {
        if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            close();
        }
    }

    protected void drawScreen() {
        if (item != null) {
            AppCanvas.graphics.drawImage(CatanCanvas.getPortrait(item.getIndex(), false), AppCanvas.centerX, AppCanvas.centerY, 33);
        }
    }

    public void close() {
        // The dialog is null if the screen closes before it is shown.
        if (dialog != null) {
            dialog.hide();
        }
        super.close();
    }
}
