/*
 * Checks the set-up turn order and resource production from a roll in a three-player game. save
 * writes a Game to bytes through Game.write.
 */
import java.io.*;
import org.junit.*;
import static org.junit.Assert.*;

public class GameStateTest {
    @Test
    public void setupRoundsSnakeThenPlayInOrder() {
        Game game = BuildRulesTest.game(3);
        String seats = "";
        // Each resetTurn advances one seat, so nine calls cover three stages of three players.
        // Stage 0 runs 0,1,2, stage 1 runs in reverse, and stage 2 runs in order again.
        for (int i = 0; i < 9; i++) {
            game.resetTurn();
            seats += game.getStage() + "" + game.getCurrentPlayer().getId() + " ";
        }
        assertEquals("00 01 02 12 11 10 20 21 22 ", seats);
    }

    // a roll of 6 through the queue: the land numbered 6 pays its settlement 1 and its city 2
    @Test
    public void rollPaysSettlementsOnceAndCitiesTwice() throws Exception {
        TurnTest.attach();
        Game game = TurnTest.start(3);
        Card six = game.getDeck().getCell(4, 3);
        game.build(game.getPlayer(0), six.getMove(0), 2, false);
        game.build(game.getPlayer(1), six.getMove(3), 3, false);
        BuildRulesTest.toMainStage(game);
        // The last two bytes are the dice, 2 and 4, which make the 6.
        GameController.getSender().deliver(new byte[] {10, (byte) game.getCurrentPlayer().getId(), 2, 4});
        TurnTest.run();
        assertEquals(1, game.getPlayer(0).getResource(six.level));
        assertEquals(2, game.getPlayer(1).getResource(six.level));
    }

    static byte[] save(Game game) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Game.write(game, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
