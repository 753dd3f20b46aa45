/**
 * Builds a Game for a scenario number from 1 to 16, which indexes pointsToWin. Modes above 8 use
 * the sea board, fogged above 14; lower modes use a preset or a generated HexBoard. With a human,
 * that player is added first and three computer players follow, and the mode also sets the
 * difficulty.
 */
public final class MatchFactory {
    public static final int[] pointsToWin = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

    public static Game create(int mode, Item human, boolean preset) {
        // Shuffling of the sea board is on only when no preset is asked for.
        Game game = new Game(new CardDeck(mode > 8 ? seaBoard(mode > 14, !preset) : preset ? HexBoard.presetBoard() : HexBoard.generate()));
        game.setPointsToWin(pointsToWin[mode - 1]);
        if (human != null) {
            // (mode - 1) / 6 gives 0 for modes 1-6, 1 for 7-12 and 2 for 13-16.
            game.setDifficulty((mode - 1) / 6);
            game.addPlayer(human);
            for (int i = 0; i < 3; i++) {
                // Computer types cycle through 0-7; mode 3 adds types 3, 4 and 5.
                game.addPlayer(PinEntryScreen.createComputerPlayer((mode + i) % 8));
            }
            if (mode > 14) {
                // Deck counts change only for fogged modes that have a human; without a human, no
                // players are added at all.
                game.getDeck().setCounts(new int[] {3, 4, 5, 9, 10});
            }
        }
        return game;
    }

    // scenarios 9-16: a main island and two small ones with gold across a strait; in 15 and 16 the south-east is hidden
    static HexBoard seaBoard(boolean fog, boolean shuffle) {
        byte[][] cells = {
                { -2, -2, -2, -2, -2, -2, -2, -2, -2 },
                { -2, 0, 1, 2, -2, -2, 5, -2, -2 },
                { -2, 3, 4, -1, 0, -2, 4, 2, -2 },
                { -2, 2, 3, 1, 4, -2, -2, -2, -2 },
                { -2, 0, 1, 2, 3, -2, 0, 5, -2 },
                { -2, -2, 4, 0, -2, -2, 1, 3, -2 },
                { -2, -2, -2, -2, -2, -2, -2, -2, -2 } };
        byte[][] numbers = {
                { -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                { -1, 9, 5, 4, -1, -1, 10, -1, -1 },
                { -1, 8, 6, 0, 3, -1, 9, 6, -1 },
                { -1, 2, 11, 10, 5, -1, -1, -1, -1 },
                { -1, 4, 9, 12, 8, -1, 5, 3, -1 },
                { -1, -1, 3, 10, -1, -1, 11, 4, -1 },
                { -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
        byte[][] artifacts = new byte[7][9];
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 9; x++) {
                artifacts[y][x] = 1;
                // Fog covers land cells (value 0 or more) in columns 6-8 from row 3 on, setting
                // their artifact to -2 and their number to 0.
                if (fog && x > 5 && y > 2 && cells[y][x] >= 0) {
                    artifacts[y][x] = -2;
                    numbers[y][x] = 0;
                }
            }
        }
        return HexBoard.create(cells, numbers, artifacts, new byte[][] { { 0, 2, 1, 5 }, { 2, 6, 0, 3 }, { 3, 0, 3, 1 } },
                new byte[][] { { 5, 2, 0 }, { 8, 4, 4 } }, shuffle, 0, 0);
    }
}
