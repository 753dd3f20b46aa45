public final class GameRules {
    public static void init() {
    }

    public static boolean hasSavedGame() {
        return false;
    }

    public static boolean canLoad() {
        return false;
    }

    public static Game loadGame(int slot) {
        return null;
    }

    public void show(int mode) {
    }

    public void handleInput() {
        CatanCanvas.setState(7);
    }

    public void clearSavedGame() {
    }

    public void start() {
    }

    public void setMode(int mode) {
    }

    public void update() {
    }

    public boolean isDone() {
        return true;
    }
}
