import org.junit.*;

public class BoardViewTest {
    private final CardDeck deck = new CardDeck(HexBoard.presetBoard());
    private final InputHandler view = new InputHandler(deck);

    // every corner lies one radius from the centre of each hex it belongs to, in the direction of its corner number
    @Test
    public void cornersSitOnTheirHexes() {
        int[] dx = {-12, 12, 24, 12, -12, -24};
        int[] dy = {-21, -21, 0, 21, 21, 0};
        for (int i = 0; i < deck.cards.size(); i++) {
            Card card = (Card) deck.cards.elementAt(i);
            for (int k = 0; k < 6; k++) {
                Assert.assertEquals(view.pixelX(card.x) + dx[k], view.getX(card.getMove(k)));
                Assert.assertEquals(view.pixelY(card.x, card.y) + dy[k], view.getY(card.getMove(k)));
            }
        }
    }

    // scrolling stops with the board's far edges still on the screen
    @Test
    public void cameraStopsAtTheBoard() {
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
}
