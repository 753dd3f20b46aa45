import org.junit.*;

public class SettingsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ServerTest.setUpRecordStores();
        MenuTest.attachCanvas();
        Strings.load("en");
        CatanCanvas.menuStyle = new MenuStyle();
        PinEntryScreen.reset();
    }

    @Test
    public void startUpReadsTheSavedSettings() {
        CatanCanvas.turnCount = 3;
        CatanCanvas.maxTurnCount = 5;
        SettingsScreen.soundMode = 1;
        CatanCanvas.saveSettings();
        CatanCanvas.turnCount = 0;
        CatanCanvas.maxTurnCount = 1;
        SettingsScreen.reset();
        CatanCanvas.loadSettings();
        Assert.assertEquals(3, CatanCanvas.turnCount);
        Assert.assertEquals(5, CatanCanvas.maxTurnCount);
        Assert.assertEquals(1, SettingsScreen.soundMode);
    }

    @Test
    public void settingsScreenKeepsAChange() {
        SettingsScreen.reset();
        SettingsScreen screen = new SettingsScreen();
        screen.show();
        int[] keys = { -2, -2, -3 }; // down to the notices, then left: off
        for (int i = 0; i < keys.length; i++) {
            MenuTest.press(keys[i]);
            screen.handleInput();
        }
        Assert.assertFalse(SettingsScreen.isNoticesEnabled());
        screen.hide();
        SettingsScreen.reset();
        CatanCanvas.loadSettings();
        Assert.assertFalse(SettingsScreen.isNoticesEnabled());
        Assert.assertTrue(SettingsScreen.isEnabled());
    }
}
