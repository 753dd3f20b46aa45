/*
 * Keeps up to five serialized games in memory and persists them together as one record through
 * Server.read and Server.write. init loads the record, update serializes the running game into
 * either the campaign entry or the front of the free list, and store rewrites the whole record
 * after every change. show and handleInput list the free saves by their player names and start the
 * chosen one, either as a networked game when remote players are picked or as a plain load. mode
 * is set by start or setMode before update and is reset to zero afterwards, which isDone reports.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameRules {
    /**
     * Name of the single record that holds all five entries.
     */
    private static final String STORE = "CATAN2_SAVEGAMES";
    // slots 0..3: free games, newest first; slot 4: the campaign
    private static final byte[][] saves = new byte[5][];
    private Menu menu;
    /**
     * saved and slot remember which list entry the running game came from, so update can overwrite
     * that entry instead of pushing a new copy.
     */
    private Game saved;
    private int slot;
    private int mode;

    /**
     * Record layout, repeated for each entry: a signed short length, then that many bytes, where
     * zero means empty. A read failure ends the loop, leaving the entry being read null and the
     * later ones unchanged.
     */
    public static void init() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Server.read(STORE)));
            for (int i = 0; i < saves.length; i++) {
                int n = in.readShort();
                saves[i] = null;
                if (n > 0) {
                    in.readFully(saves[i] = new byte[n]);
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean hasSavedGame() {
        return saves[4] != null;
    }

    public static boolean canLoad() {
        return saves[0] != null;
    }

    public static Game loadGame(int slot) {
        try {
            return Game.read(new DataInputStream(new ByteArrayInputStream(saves[slot])));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes all five entries in the layout init reads, rewriting the whole record even when only
     * one entry changed.
     */
    private static void store() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < saves.length; i++) {
                out.writeShort(saves[i] == null ? 0 : saves[i].length);
                if (saves[i] != null) {
                    out.write(saves[i]);
                }
            }
        } catch (IOException e) {
        }
        Server.write(STORE, bytes.toByteArray());
    }

    public void show(int mode) {
        menu = new Menu(Strings.get(1), AppCanvas.centerX, AppCanvas.centerY + AppCanvas.splash.lineHeight, 3, CatanCanvas.menuStyle);
        // Stops at the first empty free entry, so entries 0 to 3 are expected to be filled from
        // the front, which update's shifting keeps.
        for (int i = 0; i < 4 && saves[i] != null; i++) {
            Vector players = loadGame(i).getPlayers();
            String label = ((Item) players.elementAt(0)).getName();
            for (int j = 1; j < players.size(); j++) {
                label += ", " + ((Item) players.elementAt(j)).getName();
            }
            menu.addItem(MenuItem.create(null, label));
        }
        menu.show();
        CatanCanvas.setSelection(0, 3);
    }

    public void handleInput() {
        if (Capabilities.isPressed(10)) {
            menu.hide();
            CatanCanvas.setState(7);
        } else if (menu.handleInput()) {
            menu.hide();
            slot = menu.getSelectedIndex();
            // The loaded object is kept so update can recognise this game by identity.
            Game game = saved = loadGame(slot);
            Vector remote = PinEntryScreen.selectBluetoothPlayers(game.getPlayers());
            if (!remote.isEmpty()) {
                try {
                    // If the server overlay can't be created, the list comes back with a dialog
                    // and no game starts.
                    GameController.overlay = Overlay.createServer(game.getPlayer(0).getName(), remote.size());
                } catch (Exception e) {
                    menu.show();
                    CatanCanvas.showDialog(Strings.get(26), Strings.get(27));
                    return;
                }
                CatanCanvas.startNewGame(game, null);
            } else {
                CatanCanvas.startGameLoad(game, true);
            }
        }
    }

    public void clearSavedGame() {
        saves[4] = null;
        store();
    }

    public void start() {
        mode = 4;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void update() {
        Game game = GameController.getGame();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            Game.write(game, new DataOutputStream(bytes));
        } catch (IOException e) {
        }
        if (mode == 4) {
            // The campaign only ever overwrites entry 4.
            saves[4] = bytes.toByteArray();
        } else {
            // a game loaded from the list replaces its own entry, any other drops the oldest
            System.arraycopy(saves, 0, saves, 1, game == saved ? slot : 3);
            saves[0] = bytes.toByteArray();
            saved = game;
            slot = 0;
        }
        // Mode 0 marks the save finished for isDone; another save needs start or setMode first.
        mode = 0;
        store();
    }

    public boolean isDone() {
        return mode == 0;
    }
}
