import java.io.*;
import java.util.Vector;
import org.junit.*;
import static org.junit.Assert.*;

public class GameStateTest {
    @Test
    public void setupRoundsSnakeThenPlayInOrder() {
        Game game = BuildRulesTest.game(3);
        String seats = "";
        for (int i = 0; i < 9; i++) {
            game.resetTurn();
            seats += game.getStage() + "" + game.getCurrentPlayer().getId() + " ";
        }
        assertEquals("00 01 02 12 11 10 20 21 22 ", seats);
    }

    @Test
    public void productionPaysCitiesTwiceAndNotUnderTheRobber() {
        Game game = BuildRulesTest.game(3);
        CardDeck deck = game.getDeck();
        Card six = deck.getCell(4, 3);
        assertEquals(6, six.number);
        assertTrue(deck.cardsFor(6).contains(six));
        assertFalse(deck.cardsFor(5).contains(six));
        game.build(game.getPlayer(0), six.getMove(0), 2, false);
        game.build(game.getPlayer(1), six.getMove(3), 3, false);
        assertTrue(six.getMove(0).isPresent() && !six.getMove(0).isDouble());
        assertTrue(six.getMove(3).isDouble());
        assertSame(game.getPlayer(1), six.getMove(3).getOwner());
        game.moveRobber(six, false);
        assertFalse(deck.cardsFor(6).contains(six));
    }

    @Test
    public void writeAndReadGiveTheSameGame() throws IOException {
        Game game = BuildRulesTest.game(3);
        game.getPlayer(0).add(new int[] {1, 2, 3, 4, 5});
        Move m = (Move) game.getPlayer(0).getDecks().elementAt(5);
        game.build(game.getPlayer(0), m, 3, false);
        game.build(game.getPlayer(0), CardDeck.getCards(0, game.getPlayer(0)).elementAt(0), 0, false);
        game.resetTurn();
        game.resetTurn();
        byte[] saved = save(game);
        Game copy = Game.read(new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(saved, save(copy));
        assertEquals(1, copy.getCurrentPlayer().getId());
        assertEquals(15, copy.getPlayer(0).getStrength());
        assertEquals(2, copy.getScore(copy.getPlayer(0)));
        assertEquals(1, copy.getPlayer(0).slotCount(0));
    }

    static byte[] save(Game game) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Game.write(game, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
