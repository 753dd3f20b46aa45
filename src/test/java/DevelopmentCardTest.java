/*
 * Checks development-card buying, the deck running out, when a drawn card can be played, and how
 * the largest army changes hands.
 */
import org.junit.*;
import static org.junit.Assert.*;

public class DevelopmentCardTest {
    @Test
    public void buyingPaysAndEmptiesTheDeck() {
        Game game = BuildRulesTest.game(3);
        Item p = game.getPlayer(0);
        assertFalse(game.canBuyDevelopmentCard(p));
        // 90 cards are added. One purchase costs 3, leaving 87.
        p.add(new int[] {0, 0, 30, 30, 30});
        assertTrue(game.canBuyDevelopmentCard(p));
        int type = game.drawDevelopmentCard(p, true);
        assertEquals(87, p.getHandSize());
        assertFalse(p.canPlay(type));
        p.resetStatus();
        // A card drawn this turn is blocked until resetStatus. After that it becomes playable,
        // except for type 3.
        assertEquals(type != 3, p.canPlay(type));
        // 24 more draws empty the deck, so it holds 25 cards in all.
        for (int i = 1; i < 25; i++) {
            game.drawDevelopmentCard(p, true);
        }
        assertTrue(game.isDevelopmentDeckEmpty());
        assertFalse(game.canBuyDevelopmentCard(p));
        p.resetStatus();
        // Playing type 4 once after a reset uses up that turn's play.
        game.playDevelopmentCard(p, (byte) 4);
        assertFalse(p.canPlay(4));
    }

    @Test
    public void largestArmyGoesToTheMostKnights() {
        Game game = BuildRulesTest.game(3);
        Item a = game.getPlayer(0);
        Item b = game.getPlayer(1);
        for (int i = 0; i < 3; i++) {
            game.playDevelopmentCard(a, (byte) 4);
            // a reaches 3 knights on the third round and takes the army (seat 0). b's matching
            // third knight is only a tie, so a keeps it and scores 2. b's fourth knight moves the
            // army, together with its 2 points, to b.
            assertEquals(i < 2 ? -1 : 0, game.getLargestArmy());
            game.playDevelopmentCard(b, (byte) 4);
        }
        assertEquals(2, game.getScore(a));
        game.playDevelopmentCard(b, (byte) 4);
        assertEquals(1, game.getLargestArmy());
        assertEquals(0, game.getScore(a));
        assertEquals(2, game.getScore(b));
    }
}
