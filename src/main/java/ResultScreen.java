/*
 * Holds the game set-up choices in a static array of eight values and edits them through a Menu of
 * choice rows. load and save move the array as eight bytes in index order, so both sides must
 * agree on it. show rebuilds the menu from the values. handleInput copies the selections back,
 * rebuilds the menu when the set-up type moves to or from 2, and either backs out to state 12 or
 * saves the settings and enters game set-up.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResultScreen {
    // set-up type, points, random, difficulty, speed, turn time, board, start player (random, speed and turn time not shown)
    private static int[] values = new int[8];
    private static int defaultPointsToWin;
    private static final int[] OPTIONS = {70, 0, 0, 69, 0, 0, 72, 0};
    private final MenuItem[] items = new MenuItem[8];
    private MenuItem startItem;
    private Menu menu;
    private String[] names;

    public static void load(DataInputStream in) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readByte();
        }
    }

    public static void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            out.writeByte(values[i]);
        }
    }

    public static void reset() {
        values = new int[8];
    }

    public static void setDefaultPointsToWin(int size) {
        defaultPointsToWin = size;
    }

    public static int getSetupType() {
        return values[0];
    }

    public static int getPointsToWin() {
        // A stored 0 means the default given to setDefaultPointsToWin.
        return values[1] == 0 ? defaultPointsToWin : values[1];
    }

    public static boolean isRandom() {
        return values[2] != 0;
    }

    public static int getDifficulty() {
        return values[3];
    }

    public static int getSpeed() {
        return values[4];
    }

    public static int getTurnTime() {
        return values[5];
    }

    public static int getBoardType() {
        return values[6];
    }

    public static int getStartPlayerIndex() {
        return values[7];
    }

    public void setPlayerNames(String[] names) {
        this.names = names;
        // Valid indexes run from 0 to names.length because option 0 is string 328; anything higher
        // falls back to 0.
        if (values[7] > names.length) {
            values[7] = 0;
        }
    }

    public void show() {
        if (menu != null) {
            menu.hide();
        }
        menu = new Menu(Strings.get(331), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        for (int i = 0; i < items.length; ++i) {
            String[] options;
            int selected = values[i];
            if (i == 1) {
                options = new String[18];
                for (int j = 0; j < options.length; ++j) {
                    options[j] = String.valueOf(j + 3);
                }
                // The options run from 3 to 20, so the index is the points minus 3, clamped to
                // 0-17; 10 points selects index 7.
                selected = Math.max(0, Math.min(getPointsToWin() - 3, 17));
            } else if (i == 7) {
                options = new String[names.length + 1];
                options[0] = Strings.get(328);
                System.arraycopy(names, 0, options, 1, names.length);
            } else {
                options = Strings.getArray(OPTIONS[i]);
            }
            items[i] = null;
            // Rows 0, 6 and 7 always appear, and points and difficulty appear only for set-up type
            // 2; the other entries stay null and keep their stored values.
            if (i == 0 || i > 5 || values[0] == 2 && (i == 1 || i == 3)) {
                (items[i] = MenuItem.createChoice(Strings.get(320 + i), options)).selected = selected;
                menu.addItem(items[i]);
            }
        }
        startItem = MenuItem.create(null, Strings.get(83));
        menu.addItem(startItem);
        menu.show();
    }

    public void handleInput() {
        final int type = values[0];
        if (Capabilities.isPressed(10)) {
            menu.hide();
            CatanCanvas.setState(12);
        } else if (menu.handleInput() && menu.getSelected() == startItem || Capabilities.isPressed(9)) {
            menu.hide();
            CatanCanvas.saveSettings();
            CatanCanvas.enterGameSetup();
        } else {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    // Adds 3 back to the points index so values[1] holds the points themselves.
                    values[i] = items[i].selected + (i == 1 ? 3 : 0);
                }
            }
            // Set-up type 2 shows extra rows, so crossing into or out of it rebuilds the menu.
            if (values[0] != type && (type == 2 || values[0] == 2)) {
                show();
            }
        }
    }
}
