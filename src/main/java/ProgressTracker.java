/**
 * Shows a "loaded out of total" progress dialog while remote players' data arrives, then starts
 * the game load once all of it is in. onItemLoaded counts arrivals and redraws the dialog. update
 * handles keys: in phase 0, key 10 switches to a quit prompt (phase 1); there, key 9 sends the
 * quit and waits, and key 10 goes back to the progress view. An open overlay dialog takes all
 * input first.
 */
public final class ProgressTracker {
    private final Game game;
    private final boolean autoAdvance;
    private Menu statusDialog;
    private final int total;
    private int loaded = 0;
    private int phase = 0;

    public ProgressTracker(Game game, boolean autoAdvance) {
        this.game = game;
        this.autoAdvance = autoAdvance;
        // total counts only the players picked by selectBluetoothPlayers; with 3 of them, the
        // dialog starts at 0 of 3.
        total = PinEntryScreen.selectBluetoothPlayers(game.getPlayers()).size();
        String[] values = {String.valueOf(loaded), String.valueOf(total)};
        showStatus(Strings.get(85), Strings.get(13, values));
    }

    public final void hideStatus() {
        if (statusDialog != null) {
            statusDialog.hide();
        }
    }

    private void showStatus(String title, String message) {
        if (statusDialog != null) {
            statusDialog.hide();
        }
        // Each call builds a new dialog after hiding the old one, so at most one status dialog is
        // shown.
        statusDialog = DialogFactory.create(title, message, 3);
        statusDialog.show();
    }

    public final void update() {
        if (GameController.overlay != null && Overlay.isDialogShown()) {
            Overlay.handleDialogInput();
            return;
        }
        if (phase == 0) {
            if (Capabilities.isPressed(10)) {
                phase = 1;
                showStatus(Strings.get(28), Strings.get(86));
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(1);
                return;
            } else if (statusDialog.handleInput()) {
                ;
                return;
            }
        } else if (phase == 1) {
            if (Capabilities.isPressed(9)) {
                statusDialog.hide();
                GameController.overlay.sendQuitAndWait();
                CatanCanvas.setState(5);
                return;
            } else if (Capabilities.isPressed(10)) {
                phase = 0;
                String[] values = {String.valueOf(loaded), String.valueOf(total)};
                showStatus(Strings.get(85), Strings.get(13, values));
                CatanCanvas.setSelectionA(-1);
                CatanCanvas.setSelectionB(1);
                return;
            } else if (statusDialog.handleInput()) {
                ;
            }
        }
    }

    public final void onItemLoaded() {
        loaded++;
        String[] values = {String.valueOf(loaded), String.valueOf(total)};
        showStatus(Strings.get(85), Strings.get(13, values));
        // Loading starts only on the exact arrival that makes loaded equal total, e.g. the third
        // call when total is 3.
        if (loaded == total) {
            statusDialog.hide();
            CatanCanvas.startGameLoad(game, autoAdvance);
        }
    }
}
