/*
 * Draws a Status's two values side by side in dark-red rounded boxes with white outlines, centered
 * on the canvas, as an Action built with 1500.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusView extends Action {
    private final Status status;

    public StatusView(Status status) {
        super(1500L);
        this.status = status;
    }

    protected final void drawScreen() {
        Graphics g = AppCanvas.graphics;
        for (int i = 0; i < 2; i++) {
            // Boxes are 32 wide with a 4-pixel gap, so x is centerX-34 and centerX+2.
            int x = AppCanvas.centerX - 34 + i * 36;
            g.setColor(0x800000);
            g.fillRoundRect(x, AppCanvas.centerY - 16, 32, 32, 8, 8);
            g.setColor(0xffffff);
            g.drawRoundRect(x, AppCanvas.centerY - 16, 32, 32, 8, 8);
            AppCanvas.splash.drawString(g, String.valueOf(i == 0 ? status.first : status.second), x + 16, AppCanvas.centerY, 3);
        }
    }
}
