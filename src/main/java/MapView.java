/*
 * Draws the board at a small scale with an InputHandler set to a 16 px hex radius, then a legend
 * of one coloured swatch, name and score per player stacked above the bottom bar. refresh does
 * nothing until setActive(true), and it re-centres the camera on every call through reset. The
 * player passed to setup gets a white frame around its swatch.
 */
import javax.microedition.lcdui.Graphics;

// the whole board at a small scale, with each player's colour, name and points
public final class MapView {
    private final Game game;
    private final BitmapFont font;
    private final InputHandler view;
    private boolean active;
    private Item item;

    public MapView(Game game, BitmapFont font) {
        this.game = game;
        this.font = font;
        view = new InputHandler(game.getDeck());
        view.hexRadius = 16;
        view.hexHalfHeight = 14;
    }

    public final void setAnimated(boolean animated) {
    }

    public final void setup(Item item, boolean animated) {
        this.item = item;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    // fits the board to the screen
    public final void reset() {
        // The board is width * 24 + 8 pixels wide, and half its surplus over the screen centres
        // it; width 9 on a 240 px screen gives camX = (224 - 240) / 2 = -8.
        view.camX = (game.getDeck().width * 24 + 8 - AppCanvas.width) / 2;
        view.camY = -8;
    }

    public final void refresh() {
        if (!active) {
            return;
        }
        reset();
        view.drawTerrain();
        view.drawPieces();
        Graphics g = AppCanvas.graphics;
        int n = game.getPlayerCount();
        for (int i = 0; i < n; i++) {
            Item other = game.getPlayer(i);
            // Rows stack upward so the last player sits directly above the bottom bar; with 4
            // players and lineHeight 10, player 0 is 48 px above it.
            int y = AppCanvas.height - CatanCanvas.getBottomBarHeight() - (n - i) * (font.lineHeight + 2);
            g.setColor(Director.colour(i));
            g.fillRect(4, y, 10, font.lineHeight);
            if (other == item) {
                g.setColor(0xffffff);
                g.drawRect(3, y - 1, 11, font.lineHeight + 1);
            }
            font.drawString(g, other.getName() + ": " + game.getScore(other), 18, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
