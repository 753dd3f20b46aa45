/*
 * Holds the sound and notice settings as static values that outlive any one menu. load and save
 * stream them, and reset restores the defaults. A SettingsScreen instance copies them into its
 * menu on show and back out when the menu reports a choice.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsScreen {
    public static int soundMode = 2;
    private static boolean notices = true;
    private static boolean speech = true;

    private final Menu menu;
    private final MenuItem volumeItem, soundModeItem, noticesItem, speechItem;

    public SettingsScreen() {
        final String[] onOff = Strings.getArray(5);
        menu = new Menu(Strings.get(12), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        menu.addItem(volumeItem = MenuItem.createChoice(Strings.get(89), Strings.getArray(2)));
        menu.addItem(soundModeItem = MenuItem.createChoice(Strings.get(90), Strings.getArray(4)));
        menu.addItem(noticesItem = MenuItem.createChoice(Strings.get(91), onOff));
        menu.addItem(speechItem = MenuItem.createChoice(Strings.get(92), onOff));
    }

    /**
     * The field order must match save: volume byte, sound mode byte, then the two flags.
     */
    public static void load(DataInputStream in) throws IOException {
        SoundPlayer.setVolume(in.readByte());
        soundMode = in.readByte();
        notices = in.readBoolean();
        speech = in.readBoolean();
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeByte(SoundPlayer.getVolume());
        out.writeByte(soundMode);
        out.writeBoolean(notices);
        out.writeBoolean(speech);
    }

    /**
     * Volume is left as it is; only the three static values go back to their defaults.
     */
    public static void reset() {
        soundMode = 2;
        notices = true;
        speech = true;
    }

    public static boolean isNoticesEnabled() {
        return notices;
    }

    public static boolean isSpeechEnabled() {
        return speech;
    }

    public void show() {
        volumeItem.selected = SoundPlayer.getVolume();
        soundModeItem.selected = soundMode;
        // The flags map to choice index 1 for on and 0 for off, the same mapping handleInput reads
        // back.
        noticesItem.selected = notices ? 1 : 0;
        speechItem.selected = speech ? 1 : 0;
        menu.refresh();
        menu.show();
        CatanCanvas.setSelection(-1, 3);
    }

    public void handleInput() {
        if (menu.handleInput()) {
            SoundPlayer.setVolume(volumeItem.selected);
            soundMode = soundModeItem.selected;
            notices = noticesItem.selected == 1;
            speech = speechItem.selected == 1;
            // In state 15 the new sound mode is applied to the player straight away.
            if (CatanCanvas.getCurrentState() == 15) {
                SoundPlayer.setPlayState(soundMode);
            }
        }
    }

    public void hide() {
        menu.hide();
        // Settings are written on hide except in state 15.
        if (CatanCanvas.getCurrentState() != 15) {
            CatanCanvas.saveSettings();
        }
    }
}
