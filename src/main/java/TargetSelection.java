/**
 * An action that records the board object a move touched, applies the move to the game, and when
 * shown points the input highlight at that object for the item; closing clears the highlight.
 * Build calls pass type 2 for a settlement and 3 for a city, then check for victory. The two
 * robber moves differ only in the flag given to moveRobber, and showCorner only records its
 * corner. One of these calls must come before onShow, or the highlight target is null.
 */
public final class TargetSelection extends Action {
    private final Item item;
    private Object target;

    public TargetSelection(Item item) {
        super(1000L);
        this.item = item;
    }

    private void build(Object place, int type, boolean pay) {
        target = place;
        GameController.getGame().build(item, place, type, pay);
        GameController.checkVictory(item);
    }

    public final void buildRoadOrShip(Battle battle, int type, boolean pay) {
        build(battle, type, pay);
    }

    public final void buildSettlement(Move move, boolean pay) {
        build(move, 2, pay);
    }

    public final void buildCity(Move move, boolean pay) {
        build(move, 3, pay);
    }

    public final void showCorner(Move move) {
        target = move;
    }

    public final void setBattle(Battle battle) {
        target = battle;
        GameController.getGame().resolveBattle(battle, item);
    }

    public final void moveRobber(Card card) {
        target = card;
        GameController.getGame().moveRobber(card, false);
    }

    public final void addCard(Card card) {
        target = card;
        GameController.getGame().moveRobber(card, true);
    }

    public final void placeNumber(Card card, int amount) {
        target = card;
        card.setNumber(amount);
    }

    public final void moveNumber(Card card, int amount) {
        placeNumber(card, amount);
    }

    public final void onShow() {
        super.onShow();
        GameController.getInputHandler().setTarget(target, item.getId());
    }

    public final void close() {
        GameController.getInputHandler().clear();
        super.close();
    }
}
