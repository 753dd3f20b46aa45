import org.junit.*;
import static org.junit.Assert.*;

public class DevelopmentCardTest {
    @Test
    public void buyingPaysAndEmptiesTheDeck() {
        Game game = BuildRulesTest.game(3);
        Item p = game.getPlayer(0);
        assertFalse(game.isHard(p));
        p.add(new int[] {0, 0, 30, 30, 30});
        assertTrue(game.isHard(p));
        int type = game.setFlag(p, true);
        assertEquals(87, p.getStrength());
        assertFalse(p.canPlay(type));
        p.resetStatus();
        assertEquals(type != 3, p.canPlay(type));
        for (int i = 1; i < 25; i++) {
            game.setFlag(p, true);
        }
        assertTrue(game.isSettingLocked());
        assertFalse(game.isHard(p));
        p.resetStatus();
        game.setItemState(p, (byte) 4);
        assertFalse(p.canPlay(4));
    }

    @Test
    public void largestArmyGoesToTheMostKnights() {
        Game game = BuildRulesTest.game(3);
        Item a = game.getPlayer(0);
        Item b = game.getPlayer(1);
        for (int i = 0; i < 3; i++) {
            game.setItemState(a, (byte) 4);
            assertEquals(i < 2 ? -1 : 0, game.getTurnNumber());
            game.setItemState(b, (byte) 4);
        }
        assertEquals(2, game.getScore(a));
        game.setItemState(b, (byte) 4);
        assertEquals(1, game.getTurnNumber());
        assertEquals(0, game.getScore(a));
        assertEquals(2, game.getScore(b));
    }
}
