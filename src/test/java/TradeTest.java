/*
 * Plays trade offers through the controller with four players. The offerer fills the shared trade
 * panel from getTracker, each partner's answer becomes a pending Choice, and a later confirm
 * carries out the accepted trade. TurnTest.run drains queued screens, and TurnTest.key feeds one
 * key to the current screen.
 */
import org.junit.*;

public class TradeTest {
    @BeforeClass
    public static void attach() throws Exception {
        TurnTest.attach();
    }

    // 1 lumber for 1 ore: the people on the phone answer in turn (accept, a counter-offer the offerer cannot pay, no);
    // the offerer takes the accepted one
    @Test
    public void peopleAnswerAndTheAcceptedTradeIsMade() {
        // Four players leave three trade partners.
        Game game = TurnTest.start(4);
        BuildRulesTest.toMainStage(game);
        Item p = game.getCurrentPlayer();
        // The offerer holds 2 of resource 0 and each partner 1 of resource 4, so the 1-for-1 offer
        // is payable on both sides.
        p.add(new int[] {2, 0, 0, 0, 0});
        Item[] others = new Item[3];
        for (int i = 0; i < 3; i++) {
            (others[i] = (Item) game.getTradePartners().elementAt(i)).add(new int[] {0, 0, 0, 0, 1});
        }
        GameController.queueScreen(new SelectScreen2(p, (MainMenuScreen) null));
        GameController.skipCurrentScreen();
        GameController.handleConfirm();
        MenuPanel panel = GameController.getTracker();
        // Writing into the panel's arrays sets the offer directly: it gives 1 of resource 0 and
        // asks 1 of resource 4.
        panel.getCost()[0] = 1;
        panel.getGain()[4] = 1;
        TurnTest.key(-5);
        TurnTest.run();
        TurnTest.key(-5);
        TurnTest.run();
        // The second partner's counter asks 3 of resource 0, more than the offerer's 2.
        GameController.getTracker().getGain()[0] = 3;
        TurnTest.key(-5);
        TurnTest.run();
        TurnTest.key(-7);
        Assert.assertEquals(3, GameController.getPendingChoices().size());
        for (int i = 0; i < 3; i++) {
            Choice reply = (Choice) GameController.getPendingChoices().elementAt(i);
            // Replies come in no fixed order, so each partner's index is recovered from the
            // replying item.
            int n = reply.item == others[0] ? 0 : reply.item == others[1] ? 1 : 2;
            // Partners 0 and 1 (accept and counter) are ready. Partners 0 and 2 match the original
            // offer, and their cost is one the offerer can afford.
            Assert.assertEquals(n < 2, reply.isReady());
            Assert.assertEquals(n != 1, reply.matches(new Choice(p, new int[] {1, 0, 0, 0, 0}, new int[] {0, 0, 0, 0, 1})));
            Assert.assertEquals(n != 1, p.canAfford(reply.cost));
        }
        TurnTest.run();
        TurnTest.key(-5);
        TurnTest.run();
        // Trace: the offerer goes from {2,0,0,0,0} to {1,0,0,0,1}, partner 0 goes from {0,0,0,0,1}
        // to {1,0,0,0,0}, and partner 1 is left untouched.
        Assert.assertArrayEquals(new int[] {1, 0, 0, 0, 1}, p.getCounts());
        Assert.assertArrayEquals(new int[] {1, 0, 0, 0, 0}, others[0].getCounts());
        Assert.assertArrayEquals(new int[] {0, 0, 0, 0, 1}, others[1].getCounts());
    }

    // answering an offer fills the shared trade panel, and one that cannot be paid names the offerer;
    // an offer of one's own then opens empty
    @Test
    public void aNewOfferOpensEmpty() throws Exception {
        Game game = TurnTest.start(4);
        BuildRulesTest.toMainStage(game);
        Item p = game.getCurrentPlayer();
        Item other = (Item) game.getTradePartners().elementAt(0);
        // Here the partner answers an offer that p made.
        GameController.queueScreen(new SelectScreen2(other, new Choice(p, new int[] {1, 0, 0, 0, 0}, new int[] {0, 0, 0, 0, 1})));
        GameController.skipCurrentScreen();
        GameController.handleConfirm();
        MenuPanel panel = GameController.getTracker();
        // The offer's 1 cost plus 1 gain fill the shared panel.
        Assert.assertEquals(2, panel.getCostTotal() + panel.getGainTotal());
        TurnTest.key(-5);
        // The dialog field is private, so it is read by reflection.
        java.lang.reflect.Field note = CatanCanvas.class.getDeclaredField("dialog");
        note.setAccessible(true);
        Assert.assertEquals(Strings.get(51, p.getName()), ((Menu) note.get(null)).getItem(0).label);
        // A new screen opened with no offer clears the shared panel, so both totals drop to 0.
        new SelectScreen2(other, (MainMenuScreen) null);
        Assert.assertEquals(0, panel.getCostTotal() + panel.getGainTotal());
    }
}
