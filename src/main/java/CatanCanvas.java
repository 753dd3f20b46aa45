/*
 * Runs the application's screen flow as one static state machine on top of AppCanvas: renderGame
 * draws the background for the current state, afterRender adds menus, the side bar and the bottom
 * bar with its soft key symbols, update advances timed animations, and afterLoad routes key input
 * to the menu, dialog or screen object that owns the current state. Every state change goes
 * through setState, which first tears down what the old state built and then sets up the new one.
 * Long work such as startup, loading, imports and match setup is handed to task objects after the
 * shared loading flag and progress counters are set; while loading is on, update does nothing and
 * input is ignored. Static fields hold the fonts, GUI images, menus, dialogs and the soft key
 * pair, which pushSelection and popSelection save and restore around dialogs. Settings and
 * campaign progress go to a record store behind a leading version byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost everything is static, so there is one screen flow per process; the instance supplies the
 * AppCanvas callbacks initGame, renderGame, afterRender, update, afterLoad and drawLogo.
 */
public final class CatanCanvas extends AppCanvas {
    /**
     * State ids compared throughout the class; afterRender draws the bottom bar for every id from
     * STATE_SOUND_PROMPT upward except STATE_OUTRO, so intro and title get none and the numeric
     * order matters.
     */
    private static final int STATE_INTRO = 2;
    private static final int STATE_TITLE = 3;
    private static final int STATE_SOUND_PROMPT = 4;
    private static final int STATE_MAIN_MENU = 5;
    private static final int STATE_PLAY_MENU = 6;
    private static final int STATE_MULTIPLAYER_MENU = 7;
    private static final int STATE_HELP_MENU = 8;
    private static final int STATE_SETTINGS = 9;
    private static final int STATE_PLAYER_SELECT = 10;
    private static final int STATE_PLAYER_EDIT = 11;
    private static final int STATE_BOARD_SELECT = 12;
    private static final int STATE_LEVEL_SELECT = 13;
    private static final int STATE_GAME_SETUP = 14;
    private static final int STATE_GAME = 15;
    private static final int STATE_SAVED_GAMES = 16;
    private static final int STATE_PROFILE = 18;
    private static final int STATE_START_PLAYER = 19;
    private static final int STATE_BLUETOOTH_SEARCH = 20;
    private static final int STATE_BLUETOOTH_LOBBY = 21;
    private static final int STATE_BLUETOOTH_SYNC = 22;
    private static final int STATE_TUTORIAL = 23;
    private static final int STATE_ABOUT = 24;
    private static final int STATE_HELP_FIRST_PAGE = 25;
    private static final int STATE_HELP_SECOND_PAGE = 26;
    private static final int STATE_BLUETOOTH_PLAYER = 27;
    private static final int STATE_OUTRO = 28;
    private static final int STATE_STORY = 29;
    private static final int STATE_RESTART_CONFIRM = 30;
    private static final int STATE_BLANK = 31;
    private static final int STATE_QUIT_CONFIRM = 32;
    private static final int STATE_CONTINUE_CONFIRM = 33;

    // hue shifts of the four player bar colours
    public static final int layout[] = {0, -160, 124, 40};

    /**
     * Turn numbers for which checkLevelUp raises maxTurnCount without showing the unlock notice;
     * reaching turn 6, for example, is recorded silently.
     */
    public static final int prizeMinimum[] = {3, 6, 7};

    /**
     * The four general fonts share the /font glyph description; loadDigitImages builds them from
     * one read of the PNG bytes, decoded with different extra parameters for each font.
     */
    public static BitmapFont fontMain;
    public static BitmapFont fontSmall;
    public static BitmapFont fontMedium;
    public static BitmapFont fontLarge;

    /**
     * Digit fonts: the small one is built from the path alone, the large and extra large ones from
     * the same PNG bytes decoded with different parameters.
     */
    public static BitmapFont digitFontSmall;
    public static BitmapFont digitFontLarge;
    public static BitmapFont digitFontXL;

    /**
     * Further digit fonts, also built in loadDigitImages; miniDigitsB reuses the /minidigits
     * glyphs with a separately decoded image.
     */
    public static BitmapFont miniDigitsA;
    public static BitmapFont miniDigitsB;
    public static BitmapFont mediumDigits;

    /**
     * Style passed to the menus built in buildMenus; its shadow size narrows the menu area in
     * drawSideBar and its border and shadow narrow the outro text.
     */
    public static MenuStyle menuStyle;

    /**
     * Starts at -1 so the first setState call can never match the current state, and the exit
     * switch falls through to its default case.
     */
    private static int state = -1;

    /**
     * Soft key symbols drawn by afterRender as guiSymbols[3 + value] at the left and right edges;
     * -1 hides the symbol on that side.
     */
    private static int lastMenuSelectionA = -1;
    private static int lastMenuSelectionB = -1;

    /**
     * One saved soft key pair, written by pushSelection and restored by popSelection or when
     * afterLoad closes the message dialog or the pause dialog.
     */
    private static int lastMenuSelectionA2;
    private static int lastMenuSelectionB2;

    /**
     * afterLoad decides what to do by comparing the selected item with these references, so the
     * labels can change without affecting the branches.
     */
    private static Menu mainMenu;
    private static MenuItem mmiPlay;
    private static MenuItem mmiMultiplayer;
    private static MenuItem mmiHelp;
    private static MenuItem mmiAbout;
    private static MenuItem mmiSettings;
    private static MenuItem mmiQuit;

    /**
     * Multiplayer menu; its saved games item is enabled on each entry according to
     * GameRules.canLoad.
     */
    private static Menu multiplayerMenu;
    private static MenuItem miPlayerSelect;
    private static MenuItem miBluetooth;
    private static MenuItem miSavedGames;

    /**
     * Campaign menu; the continue and load labels and enabled flags are set again from turnCount
     * and the saved game on every entry to STATE_PLAY_MENU.
     */
    private static Menu playMenu;
    private static MenuItem miNewCampaign;
    private static MenuItem miContinueCampaign;
    private static MenuItem miLoadGame;
    /**
     * One options item object is added to the play, multiplayer and help menus, so afterLoad tells
     * the cases apart by the current state and passes the matching return state to the profile
     * screen.
     */
    private static MenuItem miOptions;
    private static MenuItem miPlayer;

    /**
     * Shown for STATE_HELP_MENU; its three own items open the two help pages and the tutorial.
     */
    private static Menu aboutMenu;
    private static MenuItem aboutMi1;
    private static MenuItem aboutMi2;
    private static MenuItem aboutMi3;

    /**
     * Screen objects created once in buildMenus and reused; setState shows, hides or reconfigures
     * them instead of creating new ones.
     */
    private static Cutscene cutscene;
    private static SettingsScreen settingsScreen;
    protected static PinEntryScreen playerManager;
    private static HudScreen hudScreen;
    private static ProfileScreen profileScreen;
    private static ResultScreen resultScreen;
    protected static GameRules gameRules;

    /**
     * Created on entering STATE_ABOUT or either help page and set to null on leaving them;
     * linkDialog is non-null only while the about screen asks whether to open the link.
     */
    private static Menu infoDialog;
    private static Menu linkDialog;
    /**
     * Shared by the restart, quit and continue confirmations; each of those states creates a fresh
     * dialog on entry.
     */
    private static Menu confirmDialog;
    /**
     * Built at the end of startMatch and set to null when STATE_GAME is left.
     */
    private static MapView mapView;
    /**
     * General message dialog from showDialog; while it is non-null afterLoad sends all input to it
     * and the current state receives none.
     */
    private static Menu dialog;
    /**
     * Non-null while the pause notice from gcAndResume is up; update then does nothing and
     * afterLoad only waits for a key to dismiss it.
     */
    private static Menu pauseDialog = null;

    /**
     * Built by startNewGame, shown on entering STATE_START_PLAYER and hidden and set to null on
     * leaving it.
     */
    public static ChoiceList driverList;
    /**
     * Created from wallet on entering STATE_BLUETOOTH_SEARCH; entering STATE_BLUETOOTH_LOBBY reads
     * its selected device and discovery.
     */
    public static DeviceListMenu checkList;
    /**
     * Created on entering STATE_BLUETOOTH_LOBBY, receives input there, and is dismissed and set to
     * null on leaving.
     */
    public static BluetoothConnector lineUp;
    /**
     * Created by resumeGame before switching to STATE_BLUETOOTH_SYNC, where afterLoad calls its
     * update each frame.
     */
    public static ProgressTracker tournament;

    /**
     * Created when the Bluetooth item is chosen; it stays null when the constructor throws, which
     * makes afterLoad show an error dialog instead.
     */
    private static BluetoothDiscovery wallet;

    /**
     * Campaign turn, stored as a single byte in the settings record; resetFirstTurn sets it to 1,
     * nextTurn increments it and resetToStart sets it to 0.
     */
    public static int turnCount;
    /**
     * Highest turn reached; only checkLevelUp raises it, and never above 16, so it fits the byte
     * written by saveSettings.
     */
    public static int maxTurnCount = 1;

    /**
     * Loaded together with the title images and released by startMatch, so it exists only outside
     * a running match.
     */
    public static Image[] scenarioPreviews = null;

    /**
     * Five strips decoded from one PNG: indexes 0 to 3 use the matching layout hue shift, index 4
     * its own parameters; outside the game afterRender draws strip 3.
     */
    public static Image[] playerBar;

    // [0] bottom bar, [1]/[2] bottom corners, [3..] soft key symbols, [20]-[22] top bar parts
    protected static Image[] guiSymbols;

    /**
     * The portrait getters index this archive: large portraits at the player number, small ones
     * eight entries further, and further portrait types in blocks of eight from 17.
     */
    private static Image[] portraits;

    /**
     * Drawn by afterRender at the bottom right, just above the bottom bar, whenever sideBarVisible
     * is set by drawSideBar.
     */
    public static Image sideBarImage;
    private static boolean sideBarVisible = false;

    /**
     * Shared animation frame recomputed at the end of every update that is not skipped.
     */
    public static int animFrame = 0;
    private static int animTimer = 0;

    private static int subTitleX;
    private static int subTitleY;
    private static int specialTitleX;
    private static Image[] titleImages;
    private static Image subTitleImage;
    private static Image specialTitleImage;
    /**
     * ARGB pixels of the title image with the sub and special titles blended in, built on entering
     * the intro and passed to ResourceLoader.fadeRgb on each frame of the fade; null when building
     * it failed.
     */
    private static int[] titleRgb;
    private static Image logoImage;

    private static long introTime; // given in milliseconds
    /**
     * Index of the intro string whose wrapped lines are cached in introLines; -1 forces the next
     * intro frame to wrap again. The outro reuses introLines for its closing text.
     */
    private static int introLine = -1;
    private static Vector introLines;
    /**
     * Makes loadTitleImages load only once; startMatch clears it after releasing the images so the
     * next intro reloads them.
     */
    private static boolean titleLoaded = false;

    /**
     * Colours of the four outro stars; particle i takes colour i modulo the array length.
     */
    private static final int playerColors[] = {0xffff00, 0xffdd00, 0xffbb00, 0xffffff};
    /**
     * Milliseconds since the outro started, advanced by update and reset on entry.
     */
    private static long endTime;

    /**
     * Four outro star slots used round robin; a slot timer of 0 means idle, otherwise it counts
     * elapsed milliseconds until update resets it at 2000.
     */
    private static int nextStar;
    private static int nextStarTime;
    private static int starTimers[];
    private static int[] starX;
    private static int[] starY;
    private static int[] starSize;

    /**
     * Sixteen outro particles with positions and velocities in fixed point scaled by 1024;
     * particleTimers hold each particle's remaining life and particleTimer the milliseconds since
     * the last burst.
     */
    private static int particleX[];
    private static int particleY[];
    private static int particleVx[];
    private static int particleVy[];
    private static int particleTimers[];
    private static int particleTimer;

    /**
     * Index of the large portrait drawn in the outro inside the frame image guiSymbols[25].
     */
    public static int selectedPortrait;

    /**
     * renderGame scales these offsets by size / 40, so a star of size 40 uses them unchanged and
     * one of size 20 is half as large.
     */
    private static final int[][] starShape = {   // star outline, each point joined to the next
            {0, -21},
            {5, -7},
            {20, -7},
            {8, 2},
            {13, 18},
            {0, 8},
            {-13, 18},
            {-8, 2},
            {-19, -7},
            {-5, -7},
            {0, -21}
    };

    static {
        // Opened from the about screen after the user confirms, with "&l=" and the current locale
        // appended.
        baseUrl = "http://r.publisher.example/i/?p=catanboard2&v=1.0.5&c=pub&g=N6300&j=1";
        backColor = 0;
        foreColor = 0xffffff;
    }

    public CatanCanvas(MIDlet parent) {
        super(parent, 0x05, 0x06);
    }

    public static Cutscene getCutscene() {
        return cutscene;
    }

    public static MapView getMapView() {
        return mapView;
    }

    public static SettingsScreen getSettingsScreen() {
        return settingsScreen;
    }

    public static GameRules getGameRules() {
        return gameRules;
    }

    /**
     * A dialog that exists but is hidden does not count; only a visible message or pause dialog
     * returns true.
     */
    public static boolean isDialogShowing() {
        if ((dialog != null && dialog.isVisible()) || (pauseDialog != null && pauseDialog.isVisible())) {
            return true;
        }

        return false;
    }

    /**
     * Replaces any visible message dialog, shows the new one, saves the current soft key pair and
     * sets the left symbol to 0 with the right one hidden; afterLoad restores the saved pair when
     * the dialog is closed.
     */
    public static void showDialog(String title, String text) {
        // Only a visible dialog is hidden; a hidden one is simply replaced by the new reference.
        if (dialog != null && dialog.isVisible()) {
            dialog.hide();
            dialog = null;
        }

        dialog = DialogFactory.create(title, text, 33);
        dialog.show();
        pushSelection();
        setSelection(0, -1);
    }

    /**
     * Only a screen exactly 240 pixels wide is accepted; every other width returns false.
     */
    @Override
    public boolean acceptsWidth(int width) {
        if (width == 240) {
            return true;
        }

        return false;
    }

    /**
     * True only while the pause dialog is visible; afterLoad also uses this to decide whether a
     * key press may dismiss it.
     */
    @Override
    protected boolean canSleep() {
        if (pauseDialog != null && pauseDialog.isVisible()) {
            return true;
        }

        return false;
    }

    /**
     * Called when the application resumes: collects garbage, clears pending keys and, outside
     * loading and the Bluetooth and start player states, puts up the pause dialog. Sound is
     * unmuted here only when no pause dialog exists; otherwise afterLoad unmutes when the dialog
     * is dismissed.
     */
    @Override
    public void gcAndResume() {
        System.gc();

        Capabilities.clearKeys();

        // An existing pause dialog is not stacked a second time, and the listed states keep
        // running without one in front.
        if (pauseDialog == null && !loading && state != STATE_BLUETOOTH_SYNC && state != STATE_START_PLAYER
                && state != STATE_BLUETOOTH_SEARCH && state != STATE_BLUETOOTH_LOBBY) {
            // A visible message dialog is hidden but kept so afterLoad can show it again after the
            // pause; its soft key pair was already saved by showDialog.
            if (dialog != null && dialog.isVisible()) {
                dialog.hide();
            } else {
                // Without a visible message dialog any hidden one is dropped and the current soft
                // key pair is saved now, so afterLoad can restore it after the pause.
                dialog = null;
                pushSelection();
                setSelection(0, -1);
            }

            pauseDialog = DialogFactory.create(Strings.get(1), Strings.get(2), 33);
            pauseDialog.show();
        }

        if (pauseDialog == null) {
            SoundPlayer.setMuted(false);
        }
    }

    /**
     * Saves a single level; a second push before the pop overwrites the first saved pair.
     */
    public static void pushSelection() {
        lastMenuSelectionB2 = lastMenuSelectionB;
        lastMenuSelectionA2 = lastMenuSelectionA;
    }

    public static void popSelection() {
        setSelection(lastMenuSelectionA2, lastMenuSelectionB2);
    }

    public static void setSelectionA(int a) {
        lastMenuSelectionA = a;
    }

    public static void setSelectionB(int b) {
        lastMenuSelectionB = b;
    }

    public static void setSelection(int a, int b) {
        lastMenuSelectionA = a;
        lastMenuSelectionB = b;
    }

    /**
     * Draw the bottom player bar using
     * the image for a certain player number
     *
     * @param player
     */
    public static void drawPlayerBar(int player) {
        // Draws the bar base flush with the bottom edge and the chosen player strip directly above
        // it, both horizontally centred.
        final int barHeight = guiSymbols[0].getHeight();
        graphics.drawImage(guiSymbols[0], centerX, height - barHeight, Graphics.TOP | Graphics.HCENTER);
        // The strip is placed using the height of strip 0, the same height getBottomBarHeight
        // adds, so all five strips are laid out as if they had that height.
        graphics.drawImage(playerBar[player], centerX, height - barHeight - playerBar[0].getHeight(),
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * @return height of the bottom player bar
     */
    public static int getBottomBarHeight() {
        // Combined height of the bar base and a player strip; menus, the side bar and the outro
        // layout stop above this.
        return guiSymbols[0].getHeight() + playerBar[0].getHeight();
    }

    /**
     * @return the maximum top bar width
     */
    public static int getBarMaxWidth() {
        // Screen width minus one bottom corner image on each side.
        return width - (2 * guiSymbols[1].getWidth());
    }

    /**
     * Draw the top bar at y position y with
     * an additional anchor (the left anchor is always added)
     *
     * @param y
     * @param anchor
     */
    public static void drawTopBar(int y, int anchor) {
        anchor |= Graphics.LEFT;
        // The left cap goes at x 0, the middle piece is tiled after it and the right cap is drawn
        // last at the right edge.
        graphics.drawImage(guiSymbols[20], 0, y, anchor);
        final int leftBarWidth = guiSymbols[20].getWidth();
        int x = leftBarWidth;
        final Image middleBar = guiSymbols[21];
        final int middleBarWidth = middleBar.getWidth();
        final int rightBarWidth = guiSymbols[22].getWidth();
        // Clips to the span between the caps so the last tile cannot cover the right cap; e.g.
        // with 10 pixel caps and a 16 pixel middle on 240 pixels, tiles start at 10, 26 up to 218,
        // and the tile at 218 is cut at 230.
        graphics.setClip(leftBarWidth, 0, width - leftBarWidth - rightBarWidth, height);
        while (x < width - rightBarWidth) {
            graphics.drawImage(middleBar, x, y, anchor);
            x += middleBarWidth;
        }
        // Restores the full screen clip before the right cap, and later drawing relies on it.
        graphics.setClip(0, 0, width, height);
        graphics.drawImage(guiSymbols[22], width - rightBarWidth, y, anchor);
    }

    /**
     * Sets the menu area: with the side bar, the width becomes the screen width minus the side bar
     * width plus the shadow size plus 4, otherwise width minus 3; both stop 3 pixels above the
     * bottom bar. Passing true without a side bar image acts like false.
     */
    public static void drawSideBar(boolean show) {
        if (show && sideBarImage != null) {
            sideBarVisible = true;
            Menu.setBounds(2, 2, width - sideBarImage.getWidth() + menuStyle.getShadowSize() + 4,
                    height - getBottomBarHeight() - 3);
        } else {
            sideBarVisible = false;
            Menu.setBounds(2, 2, width - 3, height - getBottomBarHeight() - 3);
        }
    }

    public static Image getGuiSymbol(int nr) {
        return guiSymbols[nr];
    }

    /**
     * @param playerNr  player number (0-8)
     * @param large     flag for large/small portraits
     */
    public static Image getPortrait(int playerNr, boolean large) {
        // Player numbers 0 to 8 pass the check; a large portrait is taken at the player number, a
        // small one eight entries further on.
        Debug.check(playerNr >= 0 && playerNr < 9);

        if (large) {
            return portraits[playerNr];
        }

        return portraits[playerNr + 8];
    }

    public static Image getSmallPortrait(int portraitNr) {
        return portraits[portraitNr + 17];
    }

    public static Image getPlayerPortrait(int portraitNr, int portraitType) {
        // portrait offset
        int offset = 0;
        if (portraitType > 0) {
            // Type 0 indexes from the start of the archive and type t above 0 starts at 17 + 8 *
            // (t - 1); e.g. type 2 with portrait 3 gives 17 + 8 + 3 = 28. Type 1 gives the same
            // image as getSmallPortrait.
            offset = 17 + ((portraitType - 1) << 3);
        }
        return portraits[offset + portraitNr];
    }

    protected final void initGame() {
        // A preliminary font lets progress text be drawn before InitTask loads the rest; if it
        // cannot be created the error is swallowed and splash keeps its previous value.
        try {
            // create preliminary font for some strings
            splash = new BitmapFont("/font");
        } catch (Throwable e) {
            // silent exception
        }

        // InitTask reports against a 16 step range; loading stays on so update and input are
        // skipped during startup.
        progress = 0;
        progressMax = 16;

        loading = true;

        InitTask init = new InitTask(this);
        init.start();
    }

    /**
     * Loads the locale strings and builds all menus.
     */
    protected final void buildMenus() {
        try {
            // A locale that cannot be read becomes a GameException carrying the IOException
            // message, so startup does not continue without strings.
            Strings.load(Strings.locale);
        } catch (IOException e) {
            throw new GameException("Error while loading locale file: " + e.getMessage());
        }

        // create "more games" link
        setupMoreLink();

        // create main menu
        mainMenu = new Menu(Strings.get(7), centerX, centerY + splash.lineHeight, 3, menuStyle);
        {
            mmiPlay = MenuItem.create(null, Strings.get(8));
            mmiMultiplayer = MenuItem.create(null, Strings.get(9));
            mmiHelp = MenuItem.create(null, Strings.get(10));
            mmiAbout = MenuItem.create(null, Strings.get(11));
            mmiSettings = MenuItem.create(null, Strings.get(12));
            mmiQuit = MenuItem.create(null, Strings.get(13));

            // Items are added in a different order from their creation: play, multiplayer,
            // settings, help, the optional more link, about, quit.
            mainMenu.addItem(mmiPlay);
            mainMenu.addItem(mmiMultiplayer);
            mainMenu.addItem(mmiSettings);
            mainMenu.addItem(mmiHelp);

            // The more link exists only when setupMoreLink produced one; afterLoad checks for null
            // before comparing with it.
            if (moreCommand != null) {
                mainMenu.addItem(moreCommand);
            }

            mainMenu.addItem(mmiAbout);
            mainMenu.addItem(mmiQuit);
        }

        playMenu = new Menu(Strings.get(8), centerX, centerY + splash.lineHeight, 3, menuStyle);
        {
            miNewCampaign = MenuItem.create(null, Strings.get(14));
            miContinueCampaign = MenuItem.create(null, Strings.get(0, "42"));
            miLoadGame = MenuItem.create(null, Strings.get(1, "42"));
            miOptions = MenuItem.create(null, Strings.get(15));
            // The player item starts with an empty label; PinEntryScreen styles it here and again
            // each time STATE_PLAY_MENU is entered.
            PinEntryScreen.styleItem(miPlayer = MenuItem.create(null, ""));

            playMenu.addItem(miNewCampaign);
            playMenu.addItem(miContinueCampaign);
            playMenu.addItem(miLoadGame);
            playMenu.addItem(miPlayer);
            playMenu.addItem(miOptions);
        }

        multiplayerMenu = new Menu(Strings.get(9), centerX, centerY + splash.lineHeight, 3, menuStyle);
        {
            miPlayerSelect = MenuItem.create(null, Strings.get(16));
            miBluetooth = MenuItem.create(null, Strings.get(17));
            miSavedGames = MenuItem.create(null, Strings.get(1));

            multiplayerMenu.addItem(miPlayerSelect);
            multiplayerMenu.addItem(miBluetooth);
            multiplayerMenu.addItem(miSavedGames);
            // The same options item object as in the play menu.
            multiplayerMenu.addItem(miOptions);
        }

        aboutMenu = new Menu(Strings.get(10), centerX, centerY + splash.lineHeight, 3, menuStyle);
        {
            aboutMi1 = MenuItem.create(null, Strings.get(18));
            aboutMi2 = MenuItem.create(null, Strings.get(19));
            aboutMi3 = MenuItem.create(null, Strings.get(20));

            aboutMenu.addItem(aboutMi1);
            aboutMenu.addItem(aboutMi2);
            aboutMenu.addItem(aboutMi3);
            aboutMenu.addItem(miOptions);
        }

        // Screen objects are created after the menus and reused for the rest of the run.
        playerManager = new PinEntryScreen();
        hudScreen = new HudScreen();
        resultScreen = new ResultScreen();
        settingsScreen = new SettingsScreen();
        cutscene = new Cutscene();
        profileScreen = new ProfileScreen(menuStyle);
        gameRules = new GameRules();

        // Initial menu area, identical to drawSideBar(false).
        Menu.setBounds(2, 2, width - 3, height - getBottomBarHeight() - 3);

        // Ends by moving to the sound prompt, whichever path called buildMenus.
        setState(STATE_SOUND_PROMPT);
    }

    /**
     * Loads the GUI symbol archive, the five player bar strips and the portrait archive;
     * drawPlayerBar, drawTopBar and afterRender index these arrays directly, so they must be
     * loaded before any of them draws.
     */
    protected static void loadGuiImages() {
        guiSymbols = ResourceLoader.loadArchive("/gui_symbols.xpak");

        // The PNG bytes are read once and decoded five times: layout[i] for strips 0 to 3, and
        // different parameters for strip 4.
        final byte[] playerBarData = ResourceLoader.readBytes("/playerbar.png");
        playerBar = new Image[5];
        for (int i = 0; i < 4; i++) {
            playerBar[i] = ResourceLoader.createImage(playerBarData, 0, playerBarData.length, layout[i], 0, 0);
        }
        playerBar[4] = ResourceLoader.createImage(playerBarData, 0, playerBarData.length, 0, -100, 0);

        portraits = ResourceLoader.loadArchive("/portraits.xpak");
        System.gc();
    }

    protected static void loadDigitImages() {
        miniDigitsA = new BitmapFont("/minidigits");

        final byte[] fontDataSmallB = ResourceLoader.readBytes("/minidigits.png");
        // Same glyph layout as miniDigitsA, with an image decoded from the PNG bytes using extra
        // parameters.
        miniDigitsB = new BitmapFont("/minidigits", ResourceLoader.createImage(fontDataSmallB,
                0, fontDataSmallB.length, 0, 0, -40, -40));

        mediumDigits = new BitmapFont("/medidigits");

        final byte[] fontData = ResourceLoader.readBytes("/font.png");
        // fontMain uses the plain decoded image; the next three fonts use the same bytes decoded
        // with different parameter sets.
        fontMain = new BitmapFont("/font", ResourceLoader.createImage(fontData, 0, fontData.length));
        fontSmall = new BitmapFont("/font", ResourceLoader.createImage(fontData, 0, fontData.length,
                0, 0, -30, -100));
        fontMedium = new BitmapFont("/font", ResourceLoader.createImage(fontData, 0, fontData.length,
                0, -50, -50, -50));
        fontLarge = new BitmapFont("/font", ResourceLoader.createImage(fontData, 0, fontData.length,
                0, -30, -40, -70));

        // digitFontSmall loads from the path alone; the larger digit fonts reuse one read of the
        // PNG bytes.
        digitFontSmall = new BitmapFont("/digits");
        final byte[] digitFontData = ResourceLoader.readBytes("/digits.png");
        digitFontLarge = new BitmapFont("/digits", ResourceLoader.createImage(digitFontData, 0, digitFontData.length,
                0, 0, -100, -100));
        digitFontXL = new BitmapFont("/digits", ResourceLoader.createImage(digitFontData, 0, digitFontData.length,
                0, -100, -10, -100));

        System.gc();
    }

    /**
     * Sets loading with a three step progress range and starts LoadTask; update and input stay off
     * until loading is cleared again.
     */
    public static void startLoadTask(int mode) {
        loading = true;
        progress = 0;
        progressMax = 3;

        LoadTask load = new LoadTask(mode);
        load.start();
    }

    /**
     * Same pattern with a single step range; the map bytes and resume flag go to ImportTask
     * unchanged.
     */
    public static void startImport(byte[] map, boolean resume) {
        loading = true;
        progress = 0;
        progressMax = 1;

        ImportTask importTask = new ImportTask(map, resume);
        importTask.start();
    }

    /**
     * Starts a new match with the players of the given game, or with the
     * given players if no game is passed.
     *
     * @param previousGame
     * @param players
     */
    public static void startNewGame(Game previousGame, Vector players) {
        // When a previous game is given its player list replaces the passed one, so players is
        // unused in that case.
        if (previousGame != null) {
            players = previousGame.getPlayers();
        }

        // The overlay must already exist here, since setItems is called on it without a null
        // check.
        GameController.overlay.setItems(players);

        // The choice list is built from the game when there is one and from the player list
        // otherwise; entering STATE_START_PLAYER shows it.
        if (previousGame != null) {
            driverList = new ChoiceList(previousGame);
        } else {
            driverList = new ChoiceList(players);
        }
        setState(STATE_START_PLAYER);
    }

    /**
     * If any Bluetooth players are among the items, opens a server overlay named after the first
     * item and sized by the number selected, then goes to the start player choice; otherwise
     * SetupTask prepares a local match while loading is on.
     */
    public static void enterGameSetup() {
        final Vector gameItems = playerManager.buildItems();
        Vector selected = PinEntryScreen.selectBluetoothPlayers(gameItems);

        if (!selected.isEmpty()) {
            try {
                GameController.overlay = Overlay.createServer(((Item) gameItems.elementAt(0)).getName(), selected.size());
            } catch (Exception ioe) {
                // If the server cannot be created the result screen is shown again with an error
                // dialog and no match starts.
                resultScreen.show();
                showDialog(Strings.get(26), Strings.get(27));
                return;
            }

            // With the overlay in place startNewGame receives the full item list and no previous
            // game.
            startNewGame(null, gameItems);
            return;
        }

        // Local match setup runs through SetupTask with a single step range.
        loading = true;
        progress = 0;
        progressMax = 1;

        SetupTask matchSetup = new SetupTask(gameItems);
        matchSetup.start();
    }

    /**
     * Same loading pattern as the other starters, with SplashTask doing the work.
     */
    public static void startSplash() {
        loading = true;
        progress = 0;
        progressMax = 1;

        SplashTask task = new SplashTask();
        task.start();
    }

    /**
     * @param startingPlayerItem
     */
    public static void startPreload(int startingPlayerItem) {
        loading = true;
        progress = 0;
        progressMax = 1;

        PreloadTask task = new PreloadTask(startingPlayerItem);
        task.start();
    }

    /**
     * Frees the title graphics, then loads match resources in 19 steps, starts the game, builds
     * the map view and, unless resuming, enters STATE_GAME.
     */
    protected static void startMatch(Game previousGame, boolean resume, boolean tournament, boolean custom) {
        SoundPlayer.stopAll();

        // free all graphics that no longer are needed in game
        titleRgb = null;
        // Everything released here is reloaded by loadTitleImages once titleLoaded is false again.
        ResourceLoader.release(titleImages);
        ResourceLoader.release(logoImage);
        ResourceLoader.release(scenarioPreviews);

        titleImages = null;
        subTitleImage = null;
        specialTitleImage = null;
        logoImage = null;
        scenarioPreviews = null;
        // Cleared so the next intro reloads the title graphics.
        titleLoaded = false;

        System.gc();

        // Steps 0 to 6 load Director images, 7 to 17 load SoundBank entries 0 to 10, and step 18
        // initializes GameController; e.g. progress 9 loads sound entry 2.
        progress = 0;
        progressMax = 19;

        // load images, then sounds, then the game itself step by step
        while (progress < progressMax) {
            if (progress >= 0 && progress < 7) {
                Director.load(progress);
            } else if (progress >= 7 && progress < 18) {
                SoundBank.load(progress - 7);
            } else {
                GameController.initialize(previousGame);
            }

            ++progress;
            // Each step yields so other threads get a chance to run between loading steps.
            Thread.yield();
        }

        GameController.startGame(previousGame, resume, tournament, custom);

        mapView = new MapView(previousGame, splash);
        mapView.setAnimated(false);

        // A resumed match does not switch to STATE_GAME here.
        if (!resume) {
            setState(STATE_GAME);
        }
    }

    public static void resumeGame(Vector previousPlayers, Game previousGame) {
        // restore records whether an existing game was passed; without one, a fresh match is built
        // from the players and its deck prepared.
        boolean restore = previousGame != null;

        if (previousGame == null) {
            previousGame = createMatch(previousPlayers);
            previousGame.setupDeck();
        }

        try {
            // The game state is written through the overlay before the progress tracker is made;
            // an IOException from either leaves the state unchanged.
            GameController.overlay.writeState(previousGame, restore);
            tournament = new ProgressTracker(previousGame, restore);
            setState(STATE_BLUETOOTH_SYNC);

            // In the sync state the left soft key symbol is hidden and the right one is symbol 3.
            lastMenuSelectionA = -1;
            lastMenuSelectionB = 3;
        } catch (IOException e) {
        }
    }

    /**
     * Resets progress and sets loading, then hands the game and resume flag to GameLoadTask.
     */
    public static void startGameLoad(Game previousGame, boolean resume) {
        progress = 0;
        loading = true;

        GameLoadTask task = new GameLoadTask(previousGame, resume);
        task.start();
    }

    public static void handleUpdate(Message message) {
        final byte[] data = message.getData();
        // The first data byte is the resume flag, non-zero meaning resume, and the whole array
        // including that byte is passed on; an empty array throws ArrayIndexOutOfBoundsException.
        startImport(data, data[0] != 0);
    }

    /**
     * Hands the message to ProcessingTask with progress reset and loading set.
     */
    public static void startProcessing(Message message) {
        progress = 0;
        loading = true;

        ProcessingTask task = new ProcessingTask(message);
        task.start();
    }

    /**
     * Creates a new match from the given players.
     *
     * @param players
     */
    protected static Game createMatch(Vector players) {
        // A board type of 0 is passed to MatchFactory as true; the mode comes from HudScreen.
        Game game = MatchFactory.create(HudScreen.getMode(), null, ResultScreen.getBoardType() == 0);

        // Modes 15 and 16 get fixed deck counts, with one entry fewer for a three player game.
        if (HudScreen.getMode() == 15 || HudScreen.getMode() == 16) {
            CardDeck boardCardsDeck = game.getDeck();
            int[] pircesCount;

            if (players.size() == 3) {
                pircesCount = new int[]{3, 5, 9, 10};
            } else {
                pircesCount = new int[]{3, 4, 5, 9, 10};
            }
            boardCardsDeck.setCounts(pircesCount);
        }

        int player;
        // Players are added in list order, so the index chosen below refers to the same order.
        for (player = 0; player < players.size(); ++player) {
            game.addPlayer((Item) players.elementAt(player));
        }

        player = ResultScreen.getStartPlayerIndex();

        // A start player setting of 0 means random; any other value n picks index n - 1, so 2
        // selects the second player.
        if (player == 0) {
            // random start player
            player = Game.random.nextInt(players.size());
        } else {
            --player;
        }
        game.setCurrentPlayer((Item) players.elementAt(player));

        // Setup type 2 copies every value from the result screen; type 1 uses the mode's default
        // points minus 3, random on, and neutral and level set to 1; any other type keeps only the
        // default points.
        if (ResultScreen.getSetupType() == 2) {
            game.setPointsToWin(ResultScreen.getPointsToWin());
            game.setRandom(ResultScreen.isRandom());
            game.setDifficulty(ResultScreen.getDifficulty());
            game.setNeutral(ResultScreen.getSpeed());
            game.setLevel(ResultScreen.getTurnTime());
        } else if (ResultScreen.getSetupType() == 1) {
            // Modes index pointsToWin from 1, so mode 1 reads entry 0.
            game.setPointsToWin(MatchFactory.pointsToWin[HudScreen.getMode() - 1] - 3);
            game.setRandom(true);
            game.setNeutral(1);
            game.setLevel(1);
        } else {
            game.setPointsToWin(MatchFactory.pointsToWin[HudScreen.getMode() - 1]);
        }

        return game;
    }

    /**
     * Creates a new match with the given size and player and a random start player.
     *
     * @param players
     * @param mapSize
     */
    public static Game createRandomMatch(Item players, int mapSize) {
        // The player list comes from the game MatchFactory builds around the given item, and the
        // start player is chosen at random from it.
        Game randomGame = MatchFactory.create(mapSize, players, false);

        Vector randomPlayers = randomGame.getPlayers();
        Item startPlayer = (Item) randomPlayers.elementAt(Game.random.nextInt(randomPlayers.size()));
        randomGame.setCurrentPlayer(startPlayer);

        return randomGame;
    }

    protected final void renderGame() {
        switch (state) {
            case STATE_INTRO: {
                // The gradient top starts 1.5 screen heights down and rises linearly to 0 over 20
                // s; e.g. with a height of 320, at 10 s titleY = 480 - 10000 * 480 / 20000 = 240.
                int gradientHeight = (height * 3 / 2);
                int titleY = Math.max(0, (int) (gradientHeight - introTime * gradientHeight / 20000L));
                final int horizon = centerY;

                drawGradient(titleY, horizon);

                // top image
                if (titleImages != null) {
                    // The top image hangs at titleY; the area below it is filled with backColor
                    // only while the image's bottom is still on screen.
                    graphics.drawImage(titleImages[1], 0, titleY, Graphics.TOP | Graphics.LEFT);
                    titleY += titleImages[1].getHeight();
                    // only visible in transition
                    if (titleY <= height) {
                        graphics.setColor(backColor);
                        graphics.fillRect(0, titleY, width, height - titleY);
                    }
                } else {
                    // Without title images the area below titleY is filled in whatever colour the
                    // last gradient band left set.
                    graphics.fillRect(0, titleY, width, height - titleY);
                }

                // From 25 s the title fades in over 3 s while the logo slides up from below over
                // the same 3 s, ending as update switches to the title at 28 s.
                if (introTime >= 25000L) {
                    if (titleImages != null) {
                        if (titleRgb != null) {
                            // Alpha rises linearly and is clamped at 255; e.g. at 26.5 s it is
                            // 1500 * 255 / 3000 = 127.
                            int alpha = Math.min(255, (int) ((introTime - 25000L) * 255L / 3000L));
                            ResourceLoader.fadeRgb(titleRgb, titleImages[0].getWidth(), alpha);

                            graphics.drawRGB(titleRgb, 0, titleImages[0].getWidth(), 0, 0,
                                    titleImages[0].getWidth(), titleImages[0].getHeight(), true);
                        } else {
                            // If the RGB buffer could not be built the title is drawn at once
                            // without fading.
                            drawTitleBackground();
                        }
                    }

                    if (logoImage != null) {
                        final int logoHeight = logoImage.getHeight();
                        graphics.drawImage(logoImage, 0, height - (int) ((introTime - 25000L) * logoHeight / 3000L),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                int stringIndex;
                // Each intro string gets an equal share of 25 s and is only drawn after the first
                // sixth of its slot; e.g. with five strings each slot is 5000 ms and text appears
                // from 834 ms into it.
                final int duration = 25000 / Strings.getArray(0).length;
                final int offset = duration / 6;

                if (introTime % duration > offset && (stringIndex = (int) (introTime / duration)) < Strings.getArray(0).length) {
                    // Lines are wrapped to 95% of the width only when the string index changes, so
                    // wrapping is not repeated every frame.
                    if (introLine != stringIndex) {
                        introLine = stringIndex;
                        introLines = splash.wrap(Strings.getArray(0)[stringIndex], width * 19 / 20);
                    }

                    final int iHeight = splash.lineHeight * introLines.size();
                    // The wrapped block is centred on a point two line heights below the screen
                    // centre.
                    int stringY = centerY + (splash.lineHeight << 1) - iHeight / 2;
                    for (int i = 0; i < introLines.size(); ++i) {
                        splash.drawString(graphics, (String) introLines.elementAt(i), centerX, stringY + i * splash.lineHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                break;
            }

            case STATE_TITLE: {
                drawTitleBackground();

                if (logoImage != null) {
                    graphics.drawImage(logoImage, 0, height - logoImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                // The prompt blinks, shown only in the second half of every two second period of
                // introTime.
                if (introTime % 2000L > 1000L) {
                    splash.drawString(graphics, Strings.get(2), centerX, height * 5 / 6,
                            Graphics.VCENTER | Graphics.HCENTER);
                }

                break;
            }

            case STATE_SOUND_PROMPT:

                graphics.setColor(backColor);
                graphics.fillRect(0, 0, width, height);

                splash.drawString(graphics, Strings.get(21), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case STATE_PLAYER_SELECT:
            case STATE_PLAYER_EDIT:
            case STATE_BLUETOOTH_PLAYER:
                playerManager.paint();
                break;

            case STATE_BOARD_SELECT:
            case STATE_LEVEL_SELECT:
                hudScreen.paint();
                break;

            case STATE_GAME: {
                if (!loading) {
                    GameController.handleAlternate();
                }
                break;
            }

            case STATE_OUTRO: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);

                int titleY;
                final int horizon = centerY;

                if (titleImages != null && titleImages[1] != null) {
                    // The title image moves down from just above the screen across 30 s; e.g. at
                    // 15 s its top is at (height + centerY - image height) / 2.
                    titleY = -titleImages[1].getHeight() + (int) ((height + titleImages[1].getHeight() + centerY) * endTime / 30000L);
                    drawGradient(titleY, horizon);

                    graphics.drawImage(titleImages[1], 0, titleY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Without the title image the gradient rises as in the intro, but over 30 s
                    // instead of 20.
                    titleY = (height * 3 / 2);
                    titleY = Math.max(0, (int) (titleY - endTime * titleY / 30000L));

                    drawGradient(titleY, horizon);

                    graphics.fillRect(0, titleY, width, height - titleY);
                }

                for (int i = 0; i < 4; ++i) {
                    if (starTimers[i] > 0) {
                        int frame = starSize[i];
                        final int animDuration = starTimers[i];
                        // grow during the first second, shrink during the second
                        if (starTimers[i] < 1000) {
                            // Stars grow for a second and shrink for the next; e.g. size 30 at 500
                            // ms gives 2 * 500 * 30 / 2000 = 15, at 1000 ms the full 30, and 0
                            // again at 2000.
                            frame = (animDuration << 1) * frame / 2000;
                        } else {
                            frame = ((2000 - animDuration) << 1) * frame / 2000;
                        }

                        graphics.setColor(playerColors[i]);
                        final int originX = starX[i];
                        final int originY = starY[i];
                        final int size = frame;

                        // Consecutive points are joined by lines, which closes the outline because
                        // the last point repeats the first.
                        for (int j = 0; j < starShape.length - 1; ++j) {
                            final int x1 = starShape[j][0];
                            final int y1 = starShape[j][1];

                            final int x2 = starShape[j + 1][0];
                            final int y2 = starShape[j + 1][1];
                            graphics.drawLine(originX + x1 * size / 40, originY + y1 * size / 40,
                                    originX + x2 * size / 40, originY + y2 * size / 40);
                        }
                    }
                }

                // Live particles are drawn as 2 by 2 squares at their fixed point positions
                // divided back to pixels.
                if (particleTimer > 0) {
                    for (int i = 0; i < 16; ++i) {
                        if (particleTimers[i] > 0) {
                            // positions are fixed point values scaled by 1024
                            final int px = particleX[i] / 1024;
                            final int py = particleY[i] / 1024;
                            graphics.setColor(playerColors[i % playerColors.length]);
                            graphics.fillRect(px, py, 2, 2);
                        }
                    }
                }

                // The closing block of first line, portrait frame and remaining lines scrolls up
                // from the bottom over 15 s until it is vertically centred, then stays there.
                final int symbolHeight = guiSymbols[25].getHeight();
                final int lineCount = introLines.size();
                final int iHeight = symbolHeight + lineCount * splash.lineHeight;
                final int distance = height - (centerY - iHeight / 2);
                titleY = height - (int) Math.min(distance, endTime * distance / 15000L);

                // The first wrapped line goes above the portrait frame and the rest below it, so
                // introLines must hold at least one line.
                splash.drawString(graphics, (String) introLines.elementAt(0), centerX, titleY, Graphics.TOP | Graphics.HCENTER);

                titleY += splash.lineHeight;

                graphics.drawImage(guiSymbols[25], centerX, titleY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(getPortrait(selectedPortrait, true), centerX, titleY + (symbolHeight >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);
                titleY += symbolHeight;

                for (int i = 1; i < lineCount; ++i) {
                    splash.drawString(graphics, (String) introLines.elementAt(i), centerX, titleY,
                            Graphics.TOP | Graphics.HCENTER);
                    titleY += splash.lineHeight;
                }

                break;
            }

            case STATE_STORY:
                StoryScreen.paint(graphics);
                break;

            case STATE_BLANK:
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, width, height);
                break;

            // All states not listed show the title background, with their menus and dialogs added
            // by afterRender.
            default:
                drawTitleBackground();
                break;
        }
    }

    /**
     * Ticks and paints every menu each frame, then, when not loading, adds the side bar and, for
     * states from the sound prompt on except the outro, the bottom bar with corners and soft key
     * symbols; outside the game it draws player strip 3.
     */
    protected final void afterRender() {
        Menu.tick(timeStep);
        Menu.paint(graphics);

        if (!loading) {
            if (sideBarVisible) {
                graphics.drawImage(sideBarImage, width, height - getBottomBarHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }

            if (state >= STATE_SOUND_PROMPT && state != STATE_OUTRO) {
                if (state != STATE_GAME) {
                    drawPlayerBar(3);
                }

                // bottom corners and soft key symbols
                final int barWidth = guiSymbols[1].getWidth();
                final int barHeight = guiSymbols[1].getHeight();

                graphics.drawImage(guiSymbols[0x01], 0, height - barHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(guiSymbols[0x02], width - barWidth, height - barHeight, Graphics.TOP | Graphics.LEFT);

                // Soft key symbols are centred 5/14 of a corner image's width in from each edge;
                // e.g. a 28 pixel wide corner puts them 10 pixels in.
                final int getvalue = barWidth * 0x05 / 14;
                if (lastMenuSelectionA != -1) {
                    graphics.drawImage(guiSymbols[0x03 + lastMenuSelectionA], getvalue, height, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (lastMenuSelectionB != -1) {
                    graphics.drawImage(guiSymbols[0x03 + lastMenuSelectionB], width - getvalue, height,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Nothing advances while loading, while the pause dialog exists or while paused is set; the
     * shared animation frame then stops as well.
     */
    protected final void update() {
        if (loading) {
            return;
        }

        if (pauseDialog != null) {
            return;
        }

        if (paused) {
            return;
        }

        switch (state) {
            case STATE_INTRO: {
                introTime += timeStep;
                // The intro ends at 28 s, when the 3 s fade that renderGame starts at 25 s has
                // finished.
                if (introTime >= 28000L) {
                    setState(STATE_TITLE);
                }
                break;
            }

            case STATE_TITLE: {
                // On the title screen introTime only keeps running for the blinking prompt.
                introTime += timeStep;
                break;
            }

            case STATE_GAME: {
                GameController.handleConfirm();
                break;
            }

            case STATE_OUTRO: {
                endTime += timeStep;

                // Running star timers count up and the slot becomes idle again at 2000 ms.
                for (int i = 0; i < 4; ++i) {
                    if (starTimers[i] > 0) {
                        starTimers[i] += timeStep;
                        if (starTimers[i] >= 2000) {
                            starTimers[i] = 0;
                        }
                    }
                }

                // From 5 s and before 28 s a new star starts every 400 ms in the next slot, but
                // only if that slot is idle; otherwise the same slot is retried every frame. Sizes
                // run from width/16 to width/16 + width/8 - 1, e.g. 15 to 44 on a 240 pixel
                // screen.
                if (endTime > nextStarTime && starTimers[nextStar] == 0 && endTime < 28000L) {
                    nextStarTime += 400;
                    starTimers[nextStar] = 1;
                    starX[nextStar] = Game.random.nextInt(width);
                    starY[nextStar] = Game.random.nextInt(height);
                    starSize[nextStar] = width / 16 + Game.random.nextInt(width / 8);

                    nextStar = (nextStar + 1) % 4;
                }

                // A burst fires once more than 3 s have passed since the last one and the outro is
                // past 10 s; setting particleTimer to 1 below restarts that clock.
                if (particleTimer > 3000 && endTime > 10000L) {
                    // The burst origin lies within the middle three quarters of the width.
                    final int x = Game.random.nextInt(width * 3 / 4) + width / 8;
                    final int y = Game.random.nextInt(height / 2) + width / 8;

                    for (int i = 0; i < 16; ++i) {
                        particleX[i] = x << 10;
                        particleY[i] = y << 10;
                        // Velocities are in 1/1024 pixels per second scaled by width / 176; since
                        // nextInt() % n can be negative, the horizontal term runs from -24 to 24
                        // and the vertical one from -49 to 9, so bursts mostly move upward. Each
                        // particle lives 2000 to 2999 ms.
                        particleVx[i] = ((Game.random.nextInt() % 25) << 10) * width / 176;
                        particleVy[i] = ((Game.random.nextInt() % 30 - 20) << 10) * width / 176;
                        particleTimers[i] = Game.random.nextInt(1000) + 2000;
                        particleTimer = 1;
                    }
                }

                for (int i = 0; i < 16; ++i) {
                    if (particleTimers[i] > 0) {
                        // Position is advanced before velocity on each step; the gravity term adds
                        // 40 pixels per second squared in the same fixed point scale.
                        particleX[i] += particleVx[i] * timeStep / 1000;
                        particleY[i] += particleVy[i] * timeStep / 1000;
                        particleVy[i] += (1 << 10) * 40 * timeStep / 1000; // force down
                        particleTimers[i] -= timeStep;
                    }
                }

                particleTimer += timeStep;

                // The outro ends in the main menu at 30 s; afterLoad ends it earlier on any key.
                if (endTime >= 30000L) {
                    setState(STATE_MAIN_MENU);
                }
                break;
            }

            case STATE_STORY: {
                StoryScreen.update();
                break;
            }

            case STATE_BLANK: {
                // The blank state builds the menus on the first update in which they are not
                // ready, which then moves on to the sound prompt.
                if (!Menu.isReady()) {
                    buildMenus();
                }
                break;
            }

            default: {
                break;
            }
        }

        // animation frame cycles once per second
        animTimer = (int) (animTimer + timeStep) % 1000;
        // The timer wraps at 1000 ms; in the first half the frame is the timer divided by 250,
        // e.g. 300 ms gives 1, and in the second half it counts down as 2 minus that quotient,
        // e.g. 600 ms gives 0.
        if (animTimer < 500) {
            animFrame = animTimer / 250;
        } else {
            animFrame = 2 - animTimer / 250;
        }
    }

    /**
     * Reports the failure through the general message dialog, which saves and later restores the
     * soft keys.
     */
    protected final void onOpenFailed() {
        showDialog(Strings.get(22), Strings.get(23));
    }

    /**
     * Handles input once per frame in strict priority: pause dialog, loading, message dialog, then
     * the current state; each earlier stage returns so later stages see no input in that frame.
     */
    protected final void afterLoad() {
        // the pause dialog is on top of everything
        if (pauseDialog != null) {
            // Any key dismisses the pause dialog, unmutes sound and either restores the saved soft
            // keys or shows again the message dialog that gcAndResume hid.
            if (Capabilities.isAnyKeyPressed()) {
                if (canSleep()) {
                    SoundPlayer.setMuted(false);
                    pauseDialog.hide();
                    pauseDialog = null;
                    if (dialog == null) {
                        setSelection(lastMenuSelectionA2, lastMenuSelectionB2);
                    } else {
                        dialog.show();
                    }
                }
            }
            return;
        } else if (loading) {
            // all user input forbidden during loading of data
            return;
        }

        if (dialog != null) {
            // Keys 4 and 9 close the message dialog and restore the soft key pair saved by
            // showDialog; all other input goes to the dialog.
            if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
                setSelection(lastMenuSelectionA2, lastMenuSelectionB2);
                dialog.hide();
                dialog = null;
            } else {
                dialog.handleInput();
            }
            return;
        }

        MenuItem selected;
        switch (state) {
            case STATE_INTRO:
                if (Capabilities.isAnyKeyPressed()) {
                    setState(STATE_TITLE);
                }
                return;

            case STATE_TITLE:
                if (Capabilities.isAnyKeyPressed()) {
                    setState(STATE_MAIN_MENU);
                }
                return;

            case STATE_SOUND_PROMPT:
                // back key: start without sound
                if (Capabilities.isPressed(10)) {
                    SoundPlayer.setVolume(0);
                    setState(STATE_INTRO);
                    return;
                }

                // Keys 4 and 9 start with sound; a volume of 0 is raised to half the level count,
                // e.g. 2 of 5 levels by integer division, while any other volume is kept.
                if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
                    if (SoundPlayer.getVolume() == 0) {
                        SoundPlayer.setVolume(SoundPlayer.getLevelCount() / 2);
                    }
                    setState(STATE_INTRO);
                    return;
                }
                break;

            case STATE_ABOUT:

                // While the link dialog is up, key 10 cancels and key 9 or 4 confirms; both close
                // it, show the info dialog again with soft keys 2 and 3, and only confirming opens
                // the link.
                if (linkDialog != null) {
                    if (Capabilities.isPressed(10)) {
                        // cancel
                        linkDialog.hide();
                        linkDialog = null;
                        infoDialog.show();
                        setSelection(0x02, 0x03);
                    } else if (Capabilities.isPressed(9) || Capabilities.isPressed(4)) {
                        // yes
                        linkDialog.hide();
                        linkDialog = null;
                        infoDialog.show();
                        setSelection(0x02, 0x03);
                        openUrl(baseUrl + "&l=" + Strings.locale);
                    } else {
                        infoDialog.handleInput();
                    }
                } else {
                    // Without the link dialog key 10 leaves, and key 9 offers the link unless
                    // noMobi is set; when noPlatformRequest is set a notice is shown instead of
                    // the question.
                    if (Capabilities.isPressed(10)) {
                        setState(STATE_MAIN_MENU);
                    } else if (Capabilities.isPressed(9) && !noMobi) {
                        if (noPlatformRequest) {
                            showDialog(Strings.get(22), Strings.get(24));
                        } else {
                            infoDialog.hide();
                            linkDialog = DialogFactory.create(Strings.get(22), Strings.get(25), 3);
                            linkDialog.show();
                            setSelection(0x00, 0x01);
                        }
                    } else {
                        infoDialog.handleInput();
                    }
                }

                break;

            case STATE_MAIN_MENU:

                // Backing out of the main menu replays the intro.
                if (Capabilities.isPressed(10)) {
                    setState(STATE_INTRO);
                    return;
                }

                // Branches compare item references; the more link is checked for null first
                // because it may not exist.
                if (mainMenu.handleInput()) {
                    selected = mainMenu.getSelected();

                    if (selected == mmiPlay) {
                        setState(STATE_PLAY_MENU);
                    } else if (selected == mmiMultiplayer) {
                        setState(STATE_MULTIPLAYER_MENU);
                    } else if (selected == mmiHelp) {
                        setState(STATE_HELP_MENU);
                    } else if (selected == mmiAbout) {
                        setState(STATE_ABOUT);
                    } else if (selected == mmiSettings) {
                        setState(STATE_SETTINGS);
                    } else if (moreCommand != null && selected == moreCommand) {
                        openMoreUrl();
                    } else if (selected == mmiQuit) {
                        setState(STATE_QUIT_CONFIRM);
                    }
                }
                break;

            case STATE_PLAY_MENU:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_MAIN_MENU);
                    return;
                }

                // Here the item is read before handleInput; when nothing is activated the left
                // soft key shows symbol 4 for the player item and 0 for the others.
                selected = playMenu.getSelected();

                if (playMenu.handleInput()) {
                    if (selected == miNewCampaign) {
                        // A new campaign starts at once only when nothing has been played or
                        // saved; otherwise the restart confirmation is shown first, since
                        // resetFirstTurn clears the saved game.
                        if (turnCount <= 1 && !GameRules.hasSavedGame()) {
                            resetFirstTurn();
                            StoryScreen.start(0);
                            setState(STATE_STORY);
                        } else {
                            setState(STATE_RESTART_CONFIRM);
                        }
                    } else if (selected == miContinueCampaign) {
                        // Continuing asks first only when past turn 1 with a saved game; otherwise
                        // the menu is hidden and story 0 starts directly.
                        if (turnCount > 1 && GameRules.hasSavedGame()) {
                            setState(STATE_CONTINUE_CONFIRM);
                        } else {
                            playMenu.hide();
                            StoryScreen.start(0);
                            setState(STATE_STORY);
                        }
                    } else if (selected == miLoadGame) {
                        playMenu.hide();
                        // The game returned by GameRules.loadGame goes through the resume path of
                        // startGameLoad.
                        startGameLoad(GameRules.loadGame(4), true);
                    } else if (selected == miOptions) {
                        // The profile screen is told where to return, since three menus share the
                        // options item.
                        profileScreen.setReturnState(STATE_PLAY_MENU);
                        setState(STATE_PROFILE);
                    } else if (selected == miPlayer) {
                        setState(STATE_PLAYER_EDIT);
                    }
                } else {
                    setSelection(selected == miPlayer ? 4 : 0, 3);
                }

                break;

            case STATE_MULTIPLAYER_MENU:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_MAIN_MENU);
                    return;
                }

                if (multiplayerMenu.handleInput()) {
                    selected = multiplayerMenu.getSelected();

                    if (selected == miPlayerSelect) {
                        setState(STATE_PLAYER_SELECT);
                    } else if (selected == miBluetooth) {
                        // wallet is reset first so a failed construction leaves it null, which
                        // shows the error dialog instead of opening the Bluetooth player screen.
                        wallet = null;
                        try {
                            wallet = new BluetoothDiscovery();
                        } catch (Exception e) {
                        }

                        if (wallet == null) {
                            showDialog(Strings.get(26), Strings.get(27));
                        } else {
                            setState(STATE_BLUETOOTH_PLAYER);
                        }
                    } else if (selected == miSavedGames) {
                        setState(STATE_SAVED_GAMES);
                    } else if (selected == miOptions) {
                        profileScreen.setReturnState(STATE_MULTIPLAYER_MENU);
                        setState(STATE_PROFILE);
                    }
                }
                break;

            case STATE_HELP_MENU:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_MAIN_MENU);
                    return;
                }

                // Menu of the help state; choosing the options item returns to the help menu
                // afterwards.
                if (aboutMenu.handleInput()) {
                    selected = aboutMenu.getSelected();

                    if (selected == aboutMi1) {
                        setState(STATE_HELP_FIRST_PAGE);
                    } else if (selected == aboutMi2) {
                        setState(STATE_HELP_SECOND_PAGE);
                    } else if (selected == aboutMi3) {
                        setState(STATE_TUTORIAL);
                    } else if (selected == miOptions) {
                        profileScreen.setReturnState(STATE_HELP_MENU);
                        setState(STATE_PROFILE);
                    }
                }
                break;

            case STATE_SETTINGS:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_MAIN_MENU);
                    return;
                }

                settingsScreen.handleInput();
                break;

            case STATE_PLAYER_SELECT:
            case STATE_PLAYER_EDIT:
            case STATE_BLUETOOTH_PLAYER:
                playerManager.handleInput();
                break;

            case STATE_BOARD_SELECT:
            case STATE_LEVEL_SELECT:
                hudScreen.handleInput();
                break;

            case STATE_GAME_SETUP:
                resultScreen.handleInput();
                break;

            case STATE_GAME:
                GameController.handleInput();
                break;

            case STATE_SAVED_GAMES:
                gameRules.handleInput();
                break;

            case STATE_PROFILE:
                profileScreen.handleInput();
                break;

            case STATE_START_PLAYER:
                driverList.handleInput();
                break;

            case STATE_BLUETOOTH_SEARCH:
                checkList.handleInput();
                break;

            case STATE_BLUETOOTH_LOBBY:
                lineUp.onSelect();
                break;

            case STATE_BLUETOOTH_SYNC:
                tournament.update();
                break;

            // Input goes to the cutscene first, and a cutscene that finishes returns to the help
            // menu in the same frame.
            case STATE_TUTORIAL:
                cutscene.handleInput();
                if (cutscene.isFinished()) {
                    setState(STATE_HELP_MENU);
                }
                break;

            case STATE_HELP_FIRST_PAGE:
            case STATE_HELP_SECOND_PAGE:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_HELP_MENU);
                    return;
                }

                infoDialog.handleInput();
                break;

            case STATE_OUTRO:
                if (Capabilities.isAnyKeyPressed()) {
                    setState(STATE_MAIN_MENU);
                }
                break;

            case STATE_STORY:
                StoryScreen.handleInput();
                break;

            case STATE_RESTART_CONFIRM:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_PLAY_MENU);
                    return;
                }

                // Key 10 backs out, keys 9 and 4 confirm, and any other input goes to the dialog.
                if (!Capabilities.isPressed(9) && !Capabilities.isPressed(4)) {
                    confirmDialog.handleInput();
                    break;
                }

                // Confirming wipes campaign progress and starts story 0.
                resetFirstTurn();
                StoryScreen.start(0);
                setState(STATE_STORY);
                break;

            case STATE_QUIT_CONFIRM:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_MAIN_MENU);
                    return;
                }

                if (!Capabilities.isPressed(4) && !Capabilities.isPressed(9)) {
                    confirmDialog.handleInput();
                    break;
                }

                // Sound is stopped and flushed before the application quits.
                SoundPlayer.stopAll();
                SoundPlayer.flush();
                quit();
                break;

            case STATE_CONTINUE_CONFIRM:
                if (Capabilities.isPressed(10)) {
                    setState(STATE_PLAY_MENU);
                    return;
                }

                if (!Capabilities.isPressed(9) && !Capabilities.isPressed(4)) {
                    confirmDialog.handleInput();
                    break;
                }

                // Continuing starts the story without resetting turnCount or the saved game.
                StoryScreen.start(0);
                setState(STATE_STORY);
                break;

            default:
                break;
        }
    }

    /**
     * Reads the settings record: version byte 0x2a, turnCount, maxTurnCount, then the result
     * screen, settings screen and player data, the same order saveSettings writes. A missing
     * record, a different version byte or any IOException while reading resets those three to
     * defaults instead.
     */
    protected static void loadSettings() {
        try {
            GameRules.init();

            // read settings from record store, fall back to defaults if that fails
            final byte[] data = Server.read("CATAN2_CONFIG");
            if (data != null) {
                final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                final DataInputStream dataInputStream = new DataInputStream(inputStream);
                int version = dataInputStream.readByte();
                // Any other version is treated as outdated and sent to the reset path.
                if (version != 0x2a) {
                    dataInputStream.close();
                    throw new IOException("outdated RMS version: settings");
                }
                // Both counters are read as signed bytes; checkLevelUp keeps maxTurnCount at 16 or
                // less, so they stay positive.
                turnCount = dataInputStream.readByte();
                maxTurnCount = dataInputStream.readByte();
                ResultScreen.load(dataInputStream);
                SettingsScreen.load(dataInputStream);
                PinEntryScreen.load(dataInputStream);
                // The Bluetooth cache is kept in a record of its own.
                BluetoothDiscovery.load("CATAN2_BLUETOOTH_CACHE");
                dataInputStream.close();
            } else {
                throw new IOException("RMS error: recordstore settings does not exist or is empty.");
            }
        } catch (IOException ioe) {
            // Only the three screens are reset here; values already read before the failure stay
            // as they are.
            ResultScreen.reset();
            SettingsScreen.reset();
            PinEntryScreen.reset();
        }
    }

    /**
     * Saves all player items and settings to
     * a record store.
     */
    public static void saveSettings() {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeByte(0x2a); // version

            // Written in the same order loadSettings reads; writeByte keeps only the low eight
            // bits of each counter.
            dataOutputStream.writeByte(turnCount);
            dataOutputStream.writeByte(maxTurnCount);
            ResultScreen.save(dataOutputStream);
            SettingsScreen.save(dataOutputStream);
            PinEntryScreen.save(dataOutputStream);
            BluetoothDiscovery.save("CATAN2_BLUETOOTH_CACHE");

            // A failed record write becomes a GameException, as does an IOException while building
            // the data.
            if (!Server.write("CATAN2_CONFIG", outputStream.toByteArray())) {
                throw new GameException("error while saving all to record store");
            }

            // Saving also ends any open overlay connection.
            if (GameController.overlay != null) {
                GameController.overlay.disconnect();
            }

            dataOutputStream.close();
        } catch (IOException e) {
            throw new GameException("CatanCanvas.saveAllToRecordStore() failed to write");
        }
    }

    public static int getCurrentState() {
        return state;
    }

    /**
     * Ignores a change to the current state; otherwise sets the shared stateChanged flag, runs
     * exit actions for the old state, entry actions for the new one, and only then stores the new
     * id.
     */
    public static void setState(int newState) {
        if (state == newState) {
            return;
        }

        Catan2.stateChanged = true;

        // Exit actions run while state still holds the old id.
        switch (state) {
            case STATE_INTRO:
                introLines = null;
                titleRgb = null;
                break;

            case STATE_MAIN_MENU:
                mainMenu.hide();
                break;

            case STATE_PLAY_MENU:
                playMenu.hide();
                break;

            case STATE_MULTIPLAYER_MENU:
                multiplayerMenu.hide();
                break;

            case STATE_HELP_MENU:
                aboutMenu.hide();
                break;

            case STATE_SETTINGS:
                settingsScreen.hide();
                break;

            // Leaving the game drops the map view and stops all sound before collecting garbage.
            case STATE_GAME:
                // dispose game
                mapView = null;
                SoundPlayer.stopAll();
                System.gc();
                break;

            case STATE_PROFILE:
                profileScreen.getMenu().hide();
                break;

            // The list is set to null, so startNewGame has to build a new one before this state is
            // entered again.
            case STATE_START_PLAYER:
                driverList.hideList();
                driverList = null;
                break;

            case STATE_BLUETOOTH_SEARCH:
                checkList.dispose();
                break;

            case STATE_BLUETOOTH_LOBBY: {
                lineUp.dismiss();
                lineUp = null;
                break;
            }

            // These three states share infoDialog, which is created again on entry to each.
            case STATE_ABOUT:
            case STATE_HELP_FIRST_PAGE:
            case STATE_HELP_SECOND_PAGE:
                infoDialog.hide();
                infoDialog = null;
                break;

            case STATE_OUTRO:

                starTimers = null;
                starX = null;
                starY = null;
                starSize = null;
                introLines = null;

                particleX = null;
                particleY = null;
                particleVx = null;
                particleVy = null;
                particleTimers = null;

                SoundPlayer.stopAll();

                break;

            case STATE_RESTART_CONFIRM:
            case STATE_CONTINUE_CONFIRM:
                confirmDialog.hide();
                confirmDialog = null;
                break;

            // The quit dialog is hidden but kept; the next confirmation state replaces it.
            case STATE_QUIT_CONFIRM:
                confirmDialog.hide();
                break;

            default:
                break;
        }

        // Entry actions run before state is updated, so anything called from here that asks
        // getCurrentState still sees the old state.
        switch (newState) {
            case STATE_INTRO: {
                // Title graphics are loaded only once until startMatch releases them.
                loadTitleImages();

                introTime = 0L;
                introLine = -1;

                // combine title, subtitle and special title into one RGB buffer for fading
                if (titleImages != null) {
                    // These locals shadow the canvas width and height within this block and hold
                    // the title image size.
                    int width = titleImages[0].getWidth();
                    int height = titleImages[0].getHeight();

                    try {
                        titleRgb = new int[width * height];
                        titleImages[0].getRGB(titleRgb, 0, width, 0, 0, width, height);
                        int tempWidth = subTitleImage.getWidth();
                        int tempHeight = subTitleImage.getHeight();
                        int[] subRgb = new int[tempWidth * tempHeight];
                        subTitleImage.getRGB(subRgb, 0, tempWidth, 0, 0, tempWidth, tempHeight);
                        // The sub title is blended at its on-screen position and the special title
                        // at the top, so the faded image matches what drawTitleBackground draws.
                        ResourceLoader.blend(subRgb, tempWidth, titleRgb, width, subTitleX, subTitleY);

                        if (specialTitleImage != null) {
                            tempWidth = specialTitleImage.getWidth();
                            tempHeight = specialTitleImage.getHeight();
                            int[] specialRgb = new int[tempWidth * tempHeight];
                            specialTitleImage.getRGB(specialRgb, 0, tempWidth, 0, 0, tempWidth, tempHeight);
                            ResourceLoader.blend(specialRgb, tempWidth, titleRgb, width, specialTitleX, 0);
                        }
                    } catch (Throwable error) {
                        // just skip this effect, it is optional
                        titleRgb = null;
                    }
                }

                SoundPlayer.setPlayState(2);
                SoundPlayer.queueSound(0, false);
                timeStep = 1L;
                break;
            }

            case STATE_TITLE: {
                SoundPlayer.queueSound(1, true);
                break;
            }

            case STATE_SOUND_PROMPT:
                setSelection(0, 1);
                break;

            case STATE_MAIN_MENU: {
                // Returning to the main menu always ends any open overlay connection.
                if (GameController.overlay != null) {
                    GameController.overlay.disconnect();
                    GameController.overlay = null;
                }

                mainMenu.show();
                setSelection(0x00, 0x03);
                SoundPlayer.setPlayState(2);
                SoundPlayer.queueSound(1, true);
                break;
            }

            case STATE_PLAY_MENU: {
                playerManager.setMode(3);
                PinEntryScreen.styleItem(miPlayer);

                // Labels show at least turn 1; e.g. with turnCount 0 they read turn 1 while
                // continue is disabled, and load is enabled only when a saved game exists.
                final int level = Math.max(1, turnCount);
                miContinueCampaign.label = Strings.get(0, Integer.toString(level));
                miContinueCampaign.enabled = turnCount >= 1;
                miLoadGame.label = Strings.get(1, Integer.toString(level));
                miLoadGame.enabled = GameRules.hasSavedGame();

                playMenu.show();
                break;
            }

            case STATE_MULTIPLAYER_MENU: {
                miSavedGames.enabled = GameRules.canLoad();
                multiplayerMenu.show();
                setSelection(0x00, 0x03);
                break;
            }

            case STATE_HELP_MENU: {
                aboutMenu.show();
                setSelection(0x00, 0x03);
                break;
            }

            case STATE_SETTINGS:
                settingsScreen.show();
                break;

            case STATE_PLAYER_SELECT:
                playerManager.setMode(0);
                break;

            case STATE_PLAYER_EDIT:
                playerManager.setMode(3);
                break;

            case STATE_BOARD_SELECT:
                // The board selection starts from the current mode, the level selection from
                // turnCount.
                hudScreen.configure(0x01, HudScreen.getMode());
                break;

            case STATE_LEVEL_SELECT:
                hudScreen.configure(0x00, turnCount);
                break;

            case STATE_GAME_SETUP: {
                // The default points to win come from the current mode, indexed from 1.
                String[] names = playerManager.getItemLabels();
                ResultScreen.setDefaultPointsToWin(MatchFactory.pointsToWin[HudScreen.getMode() - 1]);
                resultScreen.setPlayerNames(names);
                resultScreen.show();
                setSelection(0x00, 0x03);
                break;
            }

            case STATE_GAME: {
                GameController.start();

                // In game the sound mode from the settings screen replaces the menu play state.
                SoundPlayer.setPlayState(SettingsScreen.soundMode);
                SoundPlayer.playRandomInRange(2, 3);
                break;
            }

            case STATE_SAVED_GAMES:
                gameRules.show(1);
                break;

            case STATE_PROFILE:
                profileScreen.getMenu().show();
                setSelection(0x00, 0x03);
                break;

            case STATE_START_PLAYER:
                driverList.showList();
                break;

            case STATE_BLUETOOTH_SEARCH:
                checkList = new DeviceListMenu(wallet);
                break;

            // Requires the search screen: the connector is built from its selected device and
            // discovery, and devices already found are handed over so the lobby does not search
            // again.
            case STATE_BLUETOOTH_LOBBY: {
                Debug.check(checkList != null);

                // devices already found by the search
                Vector currentDevices = checkList.discovery.getFoundDevices();

                BluetoothConnector connector = new BluetoothConnector(checkList.selectedDevice, checkList.discovery);
                lineUp = connector;
                connector.setState(5);

                // do not discover twice
                if (!currentDevices.isEmpty()) {
                    lineUp.setDevices(currentDevices);
                }
                break;
            }

            case STATE_TUTORIAL:
                cutscene.start();
                break;

            case STATE_ABOUT: {
                // With noMobi set the dialog uses string 2 and hides the left soft key; otherwise
                // it uses string 3 and left symbol 2, which afterLoad treats as the link offer.
                if (noMobi) {
                    infoDialog = DialogFactory.create(Strings.get(11),
                            Strings.get(2, getProperty("MIDlet-Version")), 3);
                    setSelection(-1, 0x03);
                } else {
                    infoDialog = DialogFactory.create(Strings.get(11),
                            Strings.get(3, getProperty("MIDlet-Version")), 3);
                    setSelection(0x02, 0x03);
                }
                infoDialog.show();
                break;
            }

            case STATE_HELP_FIRST_PAGE: {
                infoDialog = DialogFactory.create(Strings.get(18), Strings.get(30), 3);
                infoDialog.show();
                setSelection(-1, 0x03);
                break;
            }

            case STATE_HELP_SECOND_PAGE: {
                infoDialog = DialogFactory.create(Strings.get(19), Strings.get(31), 3);
                infoDialog.show();
                setSelection(-1, 0x03);
                break;
            }

            case STATE_BLUETOOTH_PLAYER:
                playerManager.setMode(4);
                break;

            case STATE_OUTRO: {
                // Star scheduling starts with slot 0 and the first star at 5 s.
                endTime = 0L;

                nextStar = 0;
                nextStarTime = 5000;

                starTimers = new int[4];
                starX = new int[4];
                starY = new int[4];
                starSize = new int[4];

                // The closing text is wrapped to the width minus the menu border and shadow; these
                // arrays exist only during the outro and are freed when it is left.
                introLines = splash.wrap(Strings.get(35), width - menuStyle.getBorderSize() - menuStyle.getShadowSize());

                particleTimer = 100000;

                particleX = new int[16];
                particleY = new int[16];
                particleVx = new int[16];
                particleVy = new int[16];
                particleTimers = new int[16];

                particleTimer = 0;

                SoundPlayer.setPlayState(2);
                SoundPlayer.queueSound(0, false);
                timeStep = 1L;
                break;
            }

            case STATE_RESTART_CONFIRM:
                // Restart and continue confirmations use the same soft key pair, 0 and 1.
                confirmDialog = DialogFactory.create(Strings.get(14), Strings.get(32), 2);
                confirmDialog.show();
                setSelection(0, 1);
                break;

            case STATE_QUIT_CONFIRM:
                // The quit confirmation shows symbol 3 on the right.
                confirmDialog = DialogFactory.create(Strings.get(28), Strings.get(29), 3);
                confirmDialog.show();
                setSelection(0, 3);
                break;

            case STATE_CONTINUE_CONFIRM: {
                // Title and text both show the turn, at least 1.
                final int level = Math.max(1, turnCount);
                confirmDialog = DialogFactory.create(Strings.get(0, Integer.toString(level)),
                        Strings.get(4, Integer.toString(level)), 2);
                confirmDialog.show();
                setSelection(0, 1);
                break;
            }

            default:
                break;
        }

        state = newState;
    }

    public static Image[] buildCostIcons(int[] c) {
        // Expands counts into one image per unit; e.g. counts {2, 0, 1} give image 0 twice and
        // image 2 once. The array size comes from BluetoothConnector.sumArray, which must equal
        // the sum of the counts for the fill to fit.
        Image dashboard[] = new Image[BluetoothConnector.sumArray(c)];
        int pos = 0;
        for (int i = 0; i < c.length; ++i) {
            for (int j = 0; j < c[i]; ++j) {
                dashboard[pos++] = Director.getImage(i);
            }
        }
        return dashboard;
    }

    protected final void drawLogo() {
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xff0000);
        int cx = getWidth() >> 1;
        int cy = getHeight() >> 1;
        // Builds the menus first if the strings are not loaded yet, since buildMenus loads the
        // locale.
        if (!Strings.isLoaded()) {
            buildMenus();
        }
        if (Strings.isLoaded() && splash != null) {
            final Vector info = splash.wrap(Strings.get(33), getWidth());
            // Lifts the start by half the height of the text plus one line so text and arrow sit
            // around the centre.
            cy -= ((info.size() + 1) * splash.lineHeight) >> 1;
            for (int i = 0; i < info.size(); ++i) {
                splash.drawString(graphics, (String) info.elementAt(i), cx, cy, Graphics.TOP | Graphics.HCENTER);
                cy += splash.lineHeight;
            }
        }
        // arrow below the text
        final int ty = cy + 10 + splash.lineHeight;
        // Four lines form an L with an arrowhead pointing up at its right end, placed 10 pixels
        // plus a line below the text.
        graphics.drawLine(cx - 10, ty + 10, cx + 10, ty + 10);
        graphics.drawLine(cx + 10, ty + 10, cx + 10, ty - 10);
        graphics.drawLine(cx + 10, ty - 10, cx + 4, ty - 4);
        graphics.drawLine(cx + 10, ty - 10, cx + 16, ty - 4);
    }

    private static void resetFirstTurn() {
        // Starting over also clears the saved game.
        turnCount = 1;
        gameRules.clearSavedGame();
    }

    public static void nextTurn() {
        // The saved game is cleared before the turn advances.
        gameRules.clearSavedGame();
        ++turnCount;
    }

    public static void checkLevelUp() {
        final int current = turnCount + 1;

        // Looks at the turn after the current one; nothing changes unless it exceeds maxTurnCount
        // and is 16 or less.
        if (current <= maxTurnCount || current > 0x10) {
            return;
        }

        maxTurnCount = current;

        // only display if not in the milestone turn list
        boolean display = true;

        // e.g. turnCount 4 gives turn 5, not in prizeMinimum, so a notice is pushed; turnCount 5
        // gives turn 6, which is recorded silently.
        for (int i = 0; i < prizeMinimum.length; ++i) {
            if (current == prizeMinimum[i]) {
                display = false;
                break;
            }
        }

        if (display) {
            DialogFactory notice = new DialogFactory(Strings.get(34), Strings.get(5, Integer.toString(maxTurnCount)));
            GameController.pushScreen(notice);
        }
    }

    public static void resetToStart() {
        turnCount = 0;

        // Resetting the campaign plays the outro, which ends in the main menu.
        setState(STATE_OUTRO);
    }

    protected static void loadTitleImages() {
        // Each group is loaded in its own try block so one failure does not stop the rest;
        // titleLoaded is set even after failures, so nothing is retried until startMatch clears
        // it.
        if (!titleLoaded) {
            try {
                titleImages = ResourceLoader.loadArchive("/title.xpak");
                subTitleImage = Image.createImage(Strings.get("/sub.png"));

                subTitleX = centerX - subTitleImage.getWidth() / 2;
                // The sub title is centred horizontally with its bottom at 36% of the width; e.g.
                // on a 240 pixel wide screen its bottom is at y 86.
                subTitleY = width * 36 / 100 - subTitleImage.getHeight();

                try {
                    specialTitleImage = Image.createImage(Strings.get("/specialtitle.png"));
                    specialTitleX = centerX - specialTitleImage.getWidth() / 2;
                } catch (Throwable e) {
                    // optional
                    specialTitleImage = null;
                }
            } catch (Throwable e) {
                // A failed title archive or sub title clears both, and the intro and title screens
                // then fall back to the gradient.
                titleImages = null;
                subTitleImage = null;
            }

            try {
                logoImage = ResourceLoader.loadImage("/logos.png");
            } catch (Throwable e) {
                logoImage = null;
            }

            try {
                scenarioPreviews = ResourceLoader.loadArchive("/scenario_preview.xpak");
            } catch (Throwable e) {
                scenarioPreviews = null;
            }

            titleLoaded = true;
        }
    }

    public static void drawTitleBackground() {
        if (titleImages != null) {
            // When the title image is shorter than the screen, the rest below it is filled with a
            // solid colour.
            if (titleImages[0].getHeight() < height) {
                graphics.setColor(0x174375);
                graphics.fillRect(0, titleImages[0].getHeight(), width, height - titleImages[0].getHeight());
            }

            graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            if (specialTitleImage != null) {
                graphics.drawImage(specialTitleImage, specialTitleX, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (subTitleImage != null) {
                graphics.drawImage(subTitleImage, subTitleX, subTitleY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // With no title images a full-screen gradient is drawn instead.
            drawGradient(height, height);
        }
    }

    private static void drawGradient(int gradientY1, int gradientY2) {
        // A solid block covers the top down to y1 = gradientY1 - gradientY2 + 1, and the bands
        // follow from there; e.g. (480, 160) gives y1 = 321, bands 8 apart and 9 high, the last
        // starting at 473.
        int y1 = gradientY1 - (gradientY2 - 1);
        if (y1 > 0) {
            graphics.setColor(0x003264);
            graphics.fillRect(0, 0, width, y1);
        }

        // 20 bands blending from (0, 50, 100) to (202, 224, 241)
        for (int i = 0; i < 20; ++i) {
            // Band i uses 5 * (i + 1) percent of the light colour; e.g. the first band is (10, 58,
            // 107) by integer division.
            int percentage = 5 * (i + 1);
            graphics.setColor(percentage * 202 / 100 + 0 * (100 - percentage) / 100,
                    percentage * 224 / 100 + 50 * (100 - percentage) / 100,
                    percentage * 241 / 100 + 100 * (100 - percentage) / 100);

            // Each band is one pixel taller than the spacing so rounding leaves no gaps between
            // bands.
            graphics.fillRect(0, y1 + i * gradientY2 / 20, width, gradientY2 / 20 + 1);
        }
    }
}
