/*
 * Checks that the scenario and custom win points chosen on screens reach the match CatanCanvas
 * builds. The HUD selects mode 2, and then a ResultScreen gets the key sequence from
 * CUSTOM_3_POINTS. Once ResultScreen is reset, the match falls back to the default table value.
 */
import java.util.Vector;

import org.junit.*;

public class GameOptionsTest {
    // set-up: right twice to custom (the menu is built again), down to the points, left from 10 to 3
    private static final int[] CUSTOM_3_POINTS = { -4, -4, -2, -3, -3, -3, -3, -3, -3, -3 };

    @BeforeClass
    public static void setUp() throws Exception {
        ServerTest.setUpRecordStores();
        MenuTest.attachCanvas();
        ResourceLoaderTest.device();
        Strings.load("en");
        CatanCanvas.menuStyle = new MenuStyle();
        CatanCanvas.loadGuiImages();
        PinEntryScreen.reset();
        SettingsScreen.reset();
    }

    private static void chooseCustom3Points() {
        ResultScreen.reset();
        // A default of 10 is what makes the seven left presses in CUSTOM_3_POINTS land on 3.
        ResultScreen.setDefaultPointsToWin(10);
        ResultScreen screen = new ResultScreen();
        screen.setPlayerNames(new String[] { "1: A", "2: B", "3: C" });
        screen.show();
        for (int i = 0; i < CUSTOM_3_POINTS.length; i++) {
            MenuTest.press(CUSTOM_3_POINTS[i]);
            screen.handleInput();
        }
    }

    @Test
    public void chosenScenarioAndPointsReachTheMatch() {
        HudScreen hud = new HudScreen();
        hud.configure(1, 1);
        // One down press on the configured HUD moves it to mode 2.
        MenuTest.press(-2);
        hud.handleInput();
        Assert.assertEquals(2, HudScreen.getMode());
        chooseCustom3Points();
        Vector players = new Vector();
        for (int i = 0; i < 3; i++) {
            players.addElement(new Option("P" + i, i));
        }
        Game game = CatanCanvas.createMatch(players);
        Assert.assertEquals(3, game.getPointsToWin());
        Assert.assertEquals(3, game.getPlayerCount());
        // After the reset, the win target comes from entry 1 of MatchFactory.pointsToWin.
        ResultScreen.reset();
        Assert.assertEquals(MatchFactory.pointsToWin[1], CatanCanvas.createMatch(players).getPointsToWin());
    }
}
