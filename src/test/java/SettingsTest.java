/*
 * Drives the settings screen with key presses, then reloads settings from the record store. It
 * checks that the changed option persists and that an untouched one keeps its default.
 */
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
        // The reset wipes the in-memory values, so the checks after loadSettings read what was
        // stored.
        SettingsScreen.reset();
        CatanCanvas.loadSettings();
        Assert.assertFalse(SettingsScreen.isNoticesEnabled());
        // Speech was never touched, so it is expected to come back enabled.
        Assert.assertTrue(SettingsScreen.isSpeechEnabled());
    }
}
