/**
 * Starts a random match at the given level for the player from PinEntryScreen, then clears the
 * loading flag.
 */
public final class PreloadTask extends Thread {
    private final int level;

    public PreloadTask(int level) {
        this.level = level;
    }

    public void run() {
        CatanCanvas.startMatch(CatanCanvas.createRandomMatch(
                new Option(PinEntryScreen.getPlayerName(), PinEntryScreen.getPlayerValue()), level), false, true, true);
        AppCanvas.loading = false;
    }
}
