public final class HudScreen {
    private static int mode = 1;
    private int kind;

    public static int getMode() {
        return mode;
    }

    public void configure(int kind, int initial) {
        this.kind = kind;
        CatanCanvas.setSelection(0, 3);
    }

    public void paint() {
        CatanCanvas.drawTitleBackground();
    }

    public void handleInput() {
        if (Capabilities.isPressed(10)) {
            CatanCanvas.setState(kind == 1 ? 10 : 6);
        } else if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            CatanCanvas.setState(14);
        }
    }
}
