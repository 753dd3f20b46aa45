/**
 * Animates a frame image for a card's level as it slides from a Move's screen position to an
 * Item's position. On close, unless gold is set, it credits amount to the item's count for that
 * level.
 */
public final class CardAction extends Action {
    private final Card card;
    private final Move move;
    private final Item item;
    private final int amount;
    private final boolean gold;

    public CardAction(Card card, Move move, Item item, int amount, boolean gold) {
        super(1000L);
        this.card = card;
        this.move = move;
        this.item = item;
        this.amount = amount;
        this.gold = gold;
    }

    protected final void drawScreen() {
        InputHandler view = GameController.getInputHandler();
        Director director = GameController.getDirector();
        // Clamping t holds the image on the target once elapsed passes duration; with duration
        // 1000 and elapsed 500 it sits halfway between the Move and the item.
        long t = Math.min(elapsed, duration);
        int x = view.getX(move);
        int y = view.getY(move);
        x += (int) ((director.xOf(item) - x) * t / duration);
        y += (int) ((director.yOf(item) - y) * t / duration);
        AppCanvas.graphics.drawImage(Director.frameImage(card.level), x, y, 3);
    }

    public final void close() {
        if (!gold) {
            // Only slot card.level is non-zero, so the level must lie in 0 to 4, and the item
            // gains amount of that one kind.
            int[] counts = new int[5];
            counts[card.level] = amount;
            item.add(counts);
        }
        super.close();
    }
}
