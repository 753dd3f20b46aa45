import javax.microedition.lcdui.Graphics;

public final class StoryScreen {
    public static void start(int m) {
    }

    public static void update() {
    }

    public static void paint(Graphics g) {
        CatanCanvas.drawTitleBackground();
    }

    public static void handleInput() {
        if (Capabilities.isPressed(10)) {
            CatanCanvas.setState(6);
        }
    }
}
