public final class MatchFactory {
    public static final int[] sizes = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

    public static Game create(int mode, Item human, boolean preset) {
        Game game = new Game(new CardDeck(preset ? HexBoard.presetBoard() : HexBoard.generate()));
        game.setSize(sizes[mode - 1]);
        if (human != null) {
            game.setDifficulty((mode - 1) / 6);
            game.addPlayer(human);
            for (int i = 0; i < 3; i++) {
                game.addPlayer(PinEntryScreen.createItem((mode + i) % 8));
            }
        }
        return game;
    }
}
