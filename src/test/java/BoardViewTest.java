/*
 * Exercises InputHandler's view of a preset board. Scrolling must be clamped at the board's edges.
 * drawTerrain and drawPieces must fill an off-screen 240 by 320 image with terrain and owner
 * colours, which are read back pixel by pixel.
 */
import javax.microedition.lcdui.Image;

import org.junit.*;

public class BoardViewTest {
    private final CardDeck deck = new CardDeck(HexBoard.presetBoard());
    private final InputHandler view = new InputHandler(deck);

    // scrolling stops with the board's far edges still on the screen
    @Test
    public void cameraStopsAtTheBoard() {
        // A hundred steps is taken as enough to reach each clamp.
        for (int i = 0; i < 100; i++) {
            view.moveBy(1, 1);
        }
        Assert.assertTrue(view.pixelX(deck.width - 1) + 24 <= AppCanvas.width);
        Assert.assertTrue(view.pixelY(0, deck.height - 1) + 21 <= AppCanvas.height);
        for (int i = 0; i < 100; i++) {
            view.moveBy(-1, -1);
        }
        Assert.assertTrue(view.pixelX(0) - 24 >= 0);
        Assert.assertTrue(view.pixelY(0, 0) - 21 >= 0);
    }

    // the picture: each hex in its terrain's colour, a settlement in its owner's colour
    @Test
    public void boardIsPainted() throws Exception {
        ResourceLoaderTest.device();
        Image image = Image.createImage(240, 320);
        // Drawing goes to AppCanvas.graphics, so pointing it at the image lets getRGB read what
        // was painted.
        AppCanvas.graphics = image.getGraphics();
        AppCanvas.splash = new BitmapFont("/font");
        Game game = new Game(deck);
        game.addPlayer(new Option("A", 0));
        game.addPlayer(new Option("B", 1));
        Move move = ((Card) deck.cards.elementAt(20)).getMove(3);
        move.owner = game.getPlayer(1);
        view.drawTerrain();
        view.drawPieces();
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < deck.cards.size(); i++) {
            Card card = (Card) deck.cards.elementAt(i);
            int x = view.pixelX(card.x);
            int y = view.pixelY(card.x, card.y) - 18;
            // Hexes whose sample point falls off the image are skipped.
            if (x >= 0 && x < 240 && y >= 0 && y < 320) {
                // Adding 8 and then taking % 8 keeps negative levels in range: level -1 uses
                // colour 7.
                Assert.assertEquals(Director.colours[(card.level + 8) % 8], rgb[y * 240 + x] & 0xffffff);
            }
        }
        Assert.assertEquals(Director.colour(1), rgb[view.getY(move) * 240 + view.getX(move)] & 0xffffff);
    }
}
