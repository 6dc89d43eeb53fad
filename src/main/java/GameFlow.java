/*
 * Runs the menu and in-game screens of a MIDP game through public callbacks that take a numeric
 * screen id: update, paint, handleInput, screen building, branch conditions and menu actions. It
 * remembers the current and previous screen id, and uses them to restore menu selections and to
 * pick music. It also holds the level-select state (selectedIndex, selectedItem), which it hands
 * to startLevel when resource group 2 loads. Settings (language slot and volume) go to one record,
 * and game progress kept in static FixedMath arrays goes to another; both are read in the
 * constructor and written after actions, level results and save requests.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow {

    private DCPack pack;
    /**
     * Holds the running level; calls on screen 35 are forwarded to it, and its level field is the
     * index checkCondition uses against the 24 unlock flags.
     */
    private FixedMath gameState;
    private Image splashImage;
    /**
     * Set to 3000 on entering screen 28 and reduced by each update's value; update returns -2 only
     * once it drops below zero.
     */
    private int countdown;
    /**
     * Same pattern as countdown but for screen 29: starts at 2000 and also drives the shared
     * spinner.
     */
    private int idleTimer;
    private MenuScreen currentScreen;
    /**
     * A screen kept to draw under or in place of another one. restoreScreen and the unlock
     * sequence set it. It is drawn on screen 26 and beneath screen 19, reused once as the page in
     * buildLevelPage, and cleared on entering screen 0 or unloading group 5.
     */
    private MenuScreen overlayScreen;
    private int screenId;
    /**
     * Changes only when a different id is entered, so entering the same screen twice keeps the
     * screen before it.
     */
    private int previousScreenId;
    /**
     * Set by onHide during play and consumed by update on screen 35, which then returns 7 exactly
     * once.
     */
    public static boolean pendingPopup;
    /**
     * Music plays only while this is true. It is set by the first confirm input or an event of
     * type 3, and by performAction 15. onHide clears it.
     */
    public static boolean musicAllowed;
    private boolean showOverlayText;
    /**
     * -1 means no track; updateMusic compares the wanted track against this so the same track is
     * not restarted.
     */
    public static int currentMusicTrack = -1;
    /**
     * Set when the extras screen update returns 1; the next enterScreen then skips its updateMusic
     * call and clears the flag.
     */
    private boolean skipNextTransition;
    /**
     * Language index, -1 until chosen or read from the settings record; checkCondition 36 is true
     * only while it is -1.
     */
    private int selectedSlot = -1;
    private static boolean soundEnabled;
    // Key sequence that unlocks every level when typed on the first screen
    private static final int[] cheatSequence = {7, 8, 7, 3, 7, 2, 7, 2, 4, 6};
    /**
     * Once true, saveGameData writes nothing for the rest of the run, so the unlocked state is
     * never stored.
     */
    private boolean cheatUnlocked;
    /**
     * Ring buffer of the last ten key values; it starts all zero, and the sequence contains no
     * zero, so fewer than ten keys can never match.
     */
    private int[] cheatInput = new int[cheatSequence.length];
    /**
     * Counts every key taken on screen 0; modulo the sequence length it gives the next slot to
     * overwrite.
     */
    private int cheatIndex;
    /**
     * Counts down on screen 26 after the unlock sequence; while positive, update on screen 0
     * returns -1000.
     */
    private int introTimer;
    private boolean hasSmsSupport;
    private boolean hasExtraScreen;
    private boolean hasAdvancedUi;
    /**
     * Read once here; a profile created later is not seen until a new GameFlow is built.
     */
    private boolean hasSavedProfile;
    private SubMenu subScreen;
    private MenuScreen confirmScreen;
    private MenuScreen selectScreen;
    /**
     * One-shot flag: update returns 19 on its next call and clears it before any screen logic
     * runs.
     */
    private boolean backRequested;
    private boolean rankingsOpen;
    /**
     * Stays null if its construction throws, and performAction 11 and 12 also set it to null;
     * configureScreen passes it to setFonts as it is.
     */
    private TextRenderer textBox;
    /**
     * Checks the same feature as hasAdvancedUi, but as a static value fixed when the class loads;
     * saveSettings uses it.
     */
    private static final boolean storageAvailable = AppEngine.getFeature(10) != null;
    /**
     * Tracks whether group 0 is loaded; getLoadCount returns 0 for that group while it is set.
     */
    private boolean commonLoaded;
    /**
     * Built once on the first setupExtras and kept across instances; the fourth entry is null.
     */
    private static Image[] menuIcons;
    /**
     * The page or list chosen; after performAction 6 on a screen other than 14 it holds that
     * screen's id, so it can exceed 3.
     */
    private int selectedIndex;
    /**
     * The entry within selectedIndex. On page 14 it is the level within the page; enterScreen 21
     * uses it once as the selection and then resets it to 0.
     */
    public static int selectedItem;
    /**
     * Set outside this class and consumed on the next screen-35 update, which writes the game
     * record at once.
     */
    public static boolean saveRequested;
    private boolean tutorialSeen = false;
    /**
     * Cleared at the start of every handleInput; onHide sets it together with pendingPopup so
     * repeated hides before the next input raise the popup only once.
     */
    public boolean actionConsumed;
    /**
     * The four level-page child screens, filled by attachButtons; buildLevelPage needs them
     * present.
     */
    private MenuScreen[] menuButtons;

    /**
     * Builds the level object and reads the optional features. Game data is loaded before
     * settings, and settings also apply the stored language and volume.
     */
    public GameFlow(DCPack pack, TextRenderer titleFont, TextRenderer gameFont, TextRenderer itemFont) {
        this.pack = pack;
        gameState = new FixedMath(gameFont);
        hasSmsSupport = AppEngine.getFeature(6) != null;
        hasExtraScreen = AppEngine.getFeature(5) != null;
        hasAdvancedUi = AppEngine.getFeature(10) != null;
        if (hasAdvancedUi) {
            // The sub menu and the saved-profile check exist only when feature 10 is present; code
            // paths that use subScreen check hasAdvancedUi or run on screens reached through it.
            subScreen = AppEngine.getSubMenu();
            hasSavedProfile = subScreen.getProfileName() != null;
        }
        try {
            textBox = new TextRenderer(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        loadGameData();
        currentMusicTrack = -1;
        loadSettings();
    }

    private static void layoutCentered(MenuScreen screen) {
        // Three quarters of each dimension, less the softkey bar in height. Example: 240x320 with
        // a 20-pixel bar gives width 180 and height 320 - 80 - 20 = 220.
        int width = AppEngine.getWidth() - (AppEngine.getWidth() >> 2);
        int height = AppEngine.getHeight() - (AppEngine.getHeight() >> 2) - AppEngine.getSoftkeyHeight();
        // Shift binds looser than minus, so this is (total - size) / 2; in the example that gives
        // left 30 and top 50.
        screen.setBounds(AppEngine.getWidth() - width >> 1, AppEngine.getHeight() - height >> 1, width, height);
    }

    public final void onHide() {
        // Leaving play when the mode is not 3 pauses the level and queues one popup; with mode 3
        // the level is kept active instead.
        if (screenId == 35 && FixedMath.mode != 3) {
            if (!actionConsumed) {
                pendingPopup = true;
                actionConsumed = true;
            }
            FixedMath.active = false;
        } else if (FixedMath.mode == 3) {
            FixedMath.active = true;
        }
        // Resetting the track to -1 without stopping music makes the next updateMusic call start
        // its track again, even if it is the same one.
        musicAllowed = false;
        currentMusicTrack = -1;
    }

    public final void onShow() {
        // Resumes the sub-flow matching the screen that was showing, but only if the feature that
        // screen needs is present; timers resume in every case.
        if (screenId == 30) {
            if (hasSmsSupport) {
                SmsSender.initScreens();
            }
        } else if (screenId == 31) {
            if (hasExtraScreen) {
                setupExtras();
            }
        } else if (screenId == 34 && hasAdvancedUi) {
            subScreen.resume();
        }
        FixedMath.resumeTimers();
    }

    /**
     * Returns -1 when nothing happens. Otherwise it returns a code chosen by the screen: -2 when a
     * timer or sub screen ends, -3 when intro, message or extras finish, -1000 to hold screen 0
     * during the intro, 7 or 8 from play, and 19 for a queued back request.
     */
    public final int update(int id, int value) {
        if (hasAdvancedUi && backRequested) {
            backRequested = false;
            return 19;
        }
        switch (id) {
            case 0:
                if (introTimer > 0) {
                    return -1000;
                }
                break;
            case 26:
                // Example: introTimer 2000 with a value of 50 per call ends after 40 calls;
                // handleInput's shortcut sets it to 1, so the next call with value 1 or more ends
                // it.
                if (introTimer > 0) {
                    introTimer -= value;
                    if (introTimer <= 0) {
                        return -3;
                    }
                }
                break;
            case 28:
                countdown -= value;
                // Strictly below zero, so a shortcut that sets countdown to 0 ends the splash only
                // on a later call whose value is positive.
                if (countdown < 0) {
                    return -2;
                }
                break;
            case 29:
                idleTimer -= value;
                MenuScreen.spinner.update(value);
                if (idleTimer < 0) {
                    return -2;
                }
                break;
            case 30:
                if (SmsSender.update(value) != 0) {
                    return -3;
                }
                break;
            case 31:
                int result;
                // Any non-zero result ends the screen; result 1 also keeps the music unchanged on
                // the next enterScreen.
                if ((result = MenuScreen2.update(value)) != 0) {
                    if (result == 1) {
                        skipNextTransition = true;
                    }
                    return -3;
                }
                break;
            case 32:
            case 33:
                // Screens 32 and 33 end on any non-zero result, but screen 34 ends only on result
                // 4.
                if (hasAdvancedUi && subScreen.update(value) != 0) {
                    return -2;
                }
                break;
            case 34:
                if (subScreen.update(value) == 4) {
                    return -2;
                }
                break;
            case 35:
                // A popup queued by onHide takes priority over the level update for this call.
                if (pendingPopup) {
                    pendingPopup = false;
                    return 7;
                }
                int action = gameState.update(value);
                // A save requested during this update is written before the action is checked, so
                // the progress is stored even if play ends here.
                if (saveRequested) {
                    saveRequested = false;
                    saveGameData();
                }
                if (action == 1) {
                    AppEngine.stopMusic();
                    return 7;
                }
                if (action == 2) {
                    // Saved before returning 8 so the finished level's results are in the record
                    // before the next screen appears.
                    saveGameData();
                    return 8;
                }
                break;
        }
        return -1;
    }

    public final void paint(int id, Graphics graphics) {
        switch (id) {
            case 26:
                if (overlayScreen != null) {
                    overlayScreen.paint(graphics);
                }
                break;
            case 28:
                // 16777215 is 0xFFFFFF, white; the splash image is drawn centred on it.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
                graphics.drawImage(splashImage,
                        AppEngine.getWidth() >> 1,
                        AppEngine.getHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 29:
                // Draws the overlay with -10 as its first argument, unlike the final overlay call,
                // which passes 50.
                DCPack.drawOverlay(graphics, -10, 28);
                break;
            case 30:
                SmsSender.paint(graphics);
                break;
            case 31:
                MenuScreen2.paint(graphics);
                break;
            case 32:
            case 33:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
                subScreen.paint(graphics);
                break;
            case 34:
                subScreen.paint(graphics);
                break;
            case 35:
                gameState.paint(graphics);
                break;
        }
        if (showOverlayText) {
            DCPack.drawOverlay(graphics, 50, screenId);
        }
    }

    /**
     * Sets up the given screen for id, starts the matching music, then records the screen and id.
     * The previous id is recorded before the selection is restored, because the restore rules
     * depend on where navigation came from.
     */
    public final void enterScreen(int id, MenuScreen screen) {
        switch (id) {
            case 0:
                overlayScreen = null;
                break;
            case 13:
                screen.setItem(0, 1,
                        AppEngine.getText(167),
                        (Image[]) null, -1);
                // Dialog placed 6 pixels from each side, starting one eighth down and one third of
                // the height tall; screens 19, 24 and 25 vary only the top and height.
                screen.setBounds(6, AppEngine.getHeight() / 8,
                        AppEngine.getWidth() - 12,
                        AppEngine.getHeight() / 3);
                screen.setFrame(true, true, true);
                break;
            case 14:
                buildLevelPage(screen, selectedIndex);
                break;
            case 19:
                screen.setItem(0, 1,
                        AppEngine.getText(436),
                        (Image[]) null, -1);
                screen.setBounds(6, AppEngine.getHeight() / 7,
                        AppEngine.getWidth() - 12,
                        AppEngine.getHeight() / 2);
                break;
            case 21:
                // selectedItem was stored by performAction 6 or 14; it is cleared after use so it
                // applies only on this entry.
                screen.setSelection(selectedItem);
                selectedItem = 0;
                break;
            case 24:
                screen.setType(5);
                screen.setItem(0, 1,
                        AppEngine.getText(445),
                        (Image[]) null, -1);
                screen.setBounds(6, AppEngine.getHeight() / 8,
                        AppEngine.getWidth() - 12,
                        AppEngine.getHeight() / 2);
                screen.setFrame(true, true, true);
                break;
            case 25:
                screen.setType(5);
                screen.setItem(0, 1,
                        AppEngine.getText(446),
                        (Image[]) null, -1);
                screen.setBounds(6, AppEngine.getHeight() / 8,
                        AppEngine.getWidth() - 12,
                        AppEngine.getHeight() / 4);
                screen.setFrame(true, true, true);
                break;
            case 26:
                layoutCentered(screen);
                screen.setFrame(false, false, false);
                break;
            case 28:
                countdown = 3000;
                break;
            case 29:
                idleTimer = 2000;
                break;
            case 30:
                // The message text gets "0" as its only format argument.
                String[] args = {"" + 0};
                SmsSender.setMessageText(
                        AppEngine.formatText(
                                AppEngine.getText(39), args));
                break;
            case 34:
                subScreen.open(4);
                break;
            case 37:
                if (hasAdvancedUi) {
                    // rankingsOpen takes the result of open(2); checkCondition 37 and 45 read it
                    // later.
                    rankingsOpen = subScreen.open(2);
                }
                break;
        }
        if (skipNextTransition) {
            skipNextTransition = false;
        } else {
            updateMusic(id);
        }
        currentScreen = screen;
        if (screenId != id) {
            previousScreenId = screenId;
        }
        // Coming back restores a fixed selection: 4 after screen 23, and on screen 12 entry 3
        // after 21 or entry 1 after 14.
        if (previousScreenId == 23) {
            currentScreen.setSelection(4);
        } else if (previousScreenId == 21 && id == 12) {
            currentScreen.setSelection(3);
        } else if (previousScreenId == 14 && id == 12) {
            currentScreen.setSelection(1);
        }
        screenId = id;
        if (currentScreen != null) {
            currentScreen.setScreenId(id);
        }
    }

    private void markCommonLoaded() {
        commonLoaded = true;
    }

    private void markCommonReleased() {
        commonLoaded = false;
    }

    private static void initResources() {
        MenuScreen.leftArrow = new Sprite(Sprite.load(65594), true);
        MenuScreen.rightArrow = new Sprite(Sprite.load(65598), true);
        // firstLevel starts at -1 so that the pre-increment loop tests index 0 first; levelOrder
        // must hold a non-negative entry, or the scan goes past the array's end.
        MenuScreen.firstLevel = -1;
        MenuScreen.levelStep = 1;
        // Find the first level that is present in the level order
        do {
            MenuScreen.firstLevel++;
        } while (FixedMath.levelOrder[MenuScreen.firstLevel] < 0);
    }

    /**
     * Undoes initResources; both arrow sprites must exist, so the group 6 unload has to follow a
     * group 6 load.
     */
    private static void releaseResources() {
        MenuScreen.leftArrow.release();
        MenuScreen.leftArrow = null;
        MenuScreen.rightArrow.release();
        MenuScreen.rightArrow = null;
    }

    public final void handleInput(int id, int x, int y) {
        // y is the event type: 0 is a key press, and 3 is a pointer event, checked against area 0.
        int keyCode = AppEngine.toKeyCode(x);
        // The confirm action is either key 5 pressed, or a type-3 event in pointer area 0.
        int actionFlag =
                keyCode == Canvas.KEY_NUM5
                && y == 0
                        ? 1
                        : AppEngine.getPointerArea(x) == 0
                                && y == 3 ? 1 : 0;
        // Music waits for the first confirm or pointer-type event, so nothing plays before the
        // user interacts.
        if (!musicAllowed && (actionFlag != 0 || y == 3)) {
            musicAllowed = true;
        }
        actionConsumed = false;
        switch (id) {
            case 0:
                if (y == 0 && AppEngine.getFeature(16) != null) {
                    // Only the low four bits are stored, so a key value of 55 is stored as 7.
                    cheatInput[cheatIndex % cheatSequence.length] = x & 0xF;
                    boolean mismatch = false;
                    // Reads the ring from the oldest slot to the newest. With cheatIndex 13, i = 0
                    // reads slot 4 and i = 9 reads slot 3, the key just stored, so the last ten
                    // keys must equal the sequence in order.
                    for (int i = 0;
                            i < cheatSequence.length && !mismatch;
                            i++) {
                        if (cheatInput[(cheatIndex
                                + i + 1)
                                % cheatSequence.length]
                                != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatUnlocked = true;
                        // Unlocks all 24 levels and every trophy, but only in memory, because
                        // cheatUnlocked now blocks saveGameData.
                        for (int i = 0; i < 24; i++) {
                            FixedMath.levelUnlocked[i] = true;
                        }
                        for (int i = 0; i < FixedMath.trophies.length; i++) {
                            FixedMath.trophies[i] = true;
                        }
                        // Starts the intro timer that update() counts down for screen 26, and keeps
                        // the current screen as the overlay to paint meanwhile.
                        introTimer = 2000;
                        overlayScreen = currentScreen;
                    }
                    cheatIndex++;
                    // Keys on screen 0 stop here only when feature 16 is present; otherwise the
                    // key falls through to the normal handling.
                    return;
                }
                break;
            case 8:
                if (y == 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)) {
                    // Keys 2 and 8 on the language list show a message built from the highlighted
                    // language's second column.
                    int idx = confirmScreen.selection;
                    AppEngine.showMessage(0, AppEngine.getLanguages()[idx][1]);
                    return;
                }
                break;
            case 26:
                if (actionFlag != 0) {
                    // Sets the timer to 1 rather than 0, so update's decrement is what ends the
                    // intro.
                    introTimer = 1;
                }
                break;
            case 28:
                if (actionFlag != 0) {
                    countdown = 0;
                    return;
                }
                break;
            case 29:
                if (actionFlag != 0) {
                    idleTimer = 0;
                    return;
                }
                break;
            case 30:
                SmsSender.handlePointer(x, y);
                return;
            case 31:
                MenuScreen2.handleKey(x, y);
                return;
            case 32:
            case 33:
                subScreen.handleKey(x, y);
                return;
            case 34:
                subScreen.handleKey(x, y);
                return;
            case 35:
                gameState.handleKey(x, y);
                return;
        }
    }

    /**
     * Answers the framework's branch questions by condition id; cases 38, 40 and 44 also change
     * state, so they must be asked once per decision.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 36:
                if (selectedSlot == -1) {
                    return true;
                }
                return false;
            case 37:
                if (hasAdvancedUi && rankingsOpen) {
                    return true;
                }
                return false;
            case 38:
                boolean previous = tutorialSeen;
                // Returns the old value, so the first call after a reset or a load with the flag
                // false returns false and every later call returns true.
                tutorialSeen = true;
                return previous;
            case 39:
                // Coming from screen 12 or 21, or after an abort, a finish or training, counts as
                // true without looking at the unlock flags.
                if (previousScreenId == 12 || previousScreenId == 21) {
                    return true;
                }
                if (FixedMath.levelAborted || FixedMath.gameFinished || FixedMath.trainingMode) {
                    return true;
                }
                // Levels above 23 return before the index into the 24 unlock flags, so only 0..23
                // ever reach it.
                if (gameState.level > 23) {
                    return true;
                }
                return FixedMath.levelUnlocked[gameState.level];
            case 40:
                // A finished or aborted run answers false and clears the abort flag; gameFinished
                // is left for case 44 to consume.
                if (FixedMath.gameFinished || FixedMath.levelAborted) {
                    FixedMath.levelAborted = false;
                    return false;
                }
                if (gameState.level < 24) {
                    return true;
                }
                return false;
            case 41:
                if (selectedIndex == 1) {
                    return true;
                }
                return false;
            case 42:
                if (selectedIndex == 2) {
                    return true;
                }
                return false;
            case 43:
                if (selectedIndex == 0) {
                    return true;
                }
                return false;
            case 44:
                if (FixedMath.gameFinished) {
                    FixedMath.gameFinished = false;
                    return true;
                }
                return false;
            case 45:
                if (hasAdvancedUi && rankingsOpen) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Screen 14 is painted only through paintAt at the origin. Screen 19 first draws the kept
     * overlay screen, so the dialog appears over it.
     */
    public final void paintScreen(Graphics graphics, MenuScreen screen) {
        if (screenId == 14) {
            screen.paintAt(graphics, 0, 0);
            return;
        }
        if (overlayScreen != null && screenId == 19) {
            overlayScreen.paintAt(graphics, 0, 0);
        }
        screen.paint(graphics);
    }

    /**
     * Runs the effect of a chosen menu entry by action id; ids with an empty case, and ids not
     * listed, do nothing.
     */
    public final void performAction(int action) {
        switch (action) {
            case 0:
                // Stores the highlighted language, applies it, reloads the menu image for that
                // language and writes the settings record; selectScreen was kept by
                // configureScreen in phase 1.
                selectedSlot = selectScreen.selection;
                pack.setLanguage(selectedSlot);
                MenuScreen.menuImage = AppEngine.getImage(65536);
                saveSettings(true);
                selectScreen = null;
                break;
            case 1:
                break;
            case 2: {
                // The volume comes from option 1 of this screen; zero means sound is off, and any
                // other value plays a confirmation sound at that level.
                int volume = currentScreen.getOptionValue(1);
                soundEnabled = volume != 0;
                AppEngine.setSoundVolume(volume);
                AppEngine.setMusicVolume(volume);
                if (soundEnabled) {
                    AppEngine.playSound(65549, 1);
                }
                // With storageAvailable true, saveSettings(false) returns without writing, so the
                // volume record is not stored on that path.
                saveSettings(false);
                break;
            }
            case 3:
                break;
            case 5:
                int i = 0;
                for (i = 0; i < FixedMath.levelRecords.length; i++) {
                    for (int j = 0;
                            j < FixedMath.levelRecords[i].length;
                            j++) {
                        for (int k = 0;
                                k < FixedMath.levelRecords[i][j].length;
                                k++) {
                            // Slot 0 of each record becomes 0 and the rest become -1, the same
                            // empty pattern used for rankings below.
                            FixedMath.levelRecords[i][j][k] = k == 0 ? 0 : -1;
                        }
                    }
                }
                for (i = 0;
                        i < FixedMath.levelCounters.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.levelCounters[i].length;
                            j++) {
                        FixedMath.levelCounters[i][j] = 0;
                    }
                }
                for (i = 0;
                        i < FixedMath.rankings.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.rankings[i].length;
                            j++) {
                        FixedMath.rankings[i][j] = j == 0 ? 0 : -1;
                    }
                }
                FixedMath.introShown = false;
                FixedMath.helpShown = false;
                for (i = 0; i < 24; i++) {
                    FixedMath.levelUnlocked[i] = false;
                    FixedMath.levelScores[i] = 0;
                }
                // Reopens the first level of each six-level group, matching level = index * 6 +
                // item in case 6: indices 0, 6, 12 and 18.
                FixedMath.levelUnlocked[0] = true;
                FixedMath.levelUnlocked[6] = true;
                FixedMath.levelUnlocked[12] = true;
                FixedMath.levelUnlocked[18] = true;
                for (i = 0; i < 30; i++) {
                    FixedMath.trophies[i] = false;
                }
                FixedMath.progress = 0;
                // Kept in the same form loadGameData builds, progress followed by "%".
                FixedMath.progressText = "0%";
                FixedMath.credits = 15;
                FixedMath.showHints = true;
                FixedMath.showTips = true;
                tutorialSeen = false;
                selectedIndex = 0;
                selectedItem = 0;
                // The reset is stored at once, unless the unlock sequence was used, in which case
                // saveGameData skips it.
                saveGameData();
                break;
            case 6:
                if (screenId == 14) {
                    selectedIndex = currentScreen.selection;
                    selectedItem = currentScreen.getSubSelection();
                    // Example: page 2, entry 3 gives level 2 * 6 + 3 = 15, which group 2 loading
                    // passes on as startLevel(2, 3).
                    gameState.level =
                            selectedIndex
                                    * 6
                                    + selectedItem;
                    break;
                }
                // Outside page 14, the screen id itself becomes selectedIndex.
                selectedIndex = screenId;
                selectedItem = currentScreen.selection;
                break;
            case 9:
                GameApp.getInstance().quitRequested = true;
                break;
            case 10:
                selectedSlot = confirmScreen.selection;
                pack.setLanguage(selectedSlot);
                saveSettings(true);
                confirmScreen = null;
                break;
            case 11:
                // Turning sound on restores volume 3 when it was 0; both branches also drop
                // textBox.
                setSoundEnabled(true);
                textBox = null;
                break;
            case 12:
                setSoundEnabled(false);
                textBox = null;
                break;
            case 13:
                gameState.restartLevel();
                break;
            case 14:
                selectedIndex = screenId;
                selectedItem = currentScreen.selection;
                break;
            case 15:
                gameState.resumeLevel();
                musicAllowed = true;
                break;
            case 16:
                break;
            case 17: {
                // Same as action 2 but reads option 2, the slider index configureScreen seeds for
                // screen 10.
                int volume = currentScreen.getOptionValue(2);
                soundEnabled = volume != 0;
                AppEngine.setSoundVolume(volume);
                AppEngine.setMusicVolume(volume);
                if (soundEnabled) {
                    AppEngine.playSound(65549, 1);
                }
                saveSettings(false);
                break;
            }
            case 18:
                break;
        }
    }

    public final String filterText(String text) {
        return text;
    }

    /**
     * Phase 1 keeps references that performAction reads later (confirmScreen, selectScreen). Phase
     * 2 seeds the volume sliders, at option 1 for screen 4 and option 2 for screen 10, the same
     * indices performAction 2 and 17 read back.
     */
    public final void configureScreen(int id, MenuScreen screen, int phase) {
        // Phase 1 runs before the screen's values are seeded; the fonts for screens 7 and 8 come
        // from textBox.
        if (phase == 1) {
            switch (id) {
                case 8:
                    confirmScreen = screen;
                    screen.setFonts(null, textBox, textBox);
                    break;
                case 9:
                    selectScreen = screen;
                    break;
                case 7:
                    screen.setFonts(null, textBox, textBox);
                    break;
            }
        }
        if (phase == 2) {
            switch (id) {
                case 4:
                    // Seeds the slider with the current sound volume so the value shown matches
                    // what performAction reads back.
                    screen.setValue(1, AppEngine.getSoundVolume());
                    break;
                case 10:
                    screen.setValue(2, AppEngine.getSoundVolume());
                    break;
            }
        }
    }

    /**
     * Only action 0 in state 1 counts as the default option.
     */
    public final boolean isDefaultOption(int action, int state) {
        if (action == 0 && state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Group 0 loads the common resources only while they are not loaded; loadResources marks them
     * loaded, and unloadResources clears the mark unless arg is 1.
     */
    public final int getLoadCount(int group) {
        switch (group) {
            case 0:
                if (!commonLoaded) {
                    return 1;
                }
                return 0;
            case 9:
                return 1;
            case 2:
            case 5:
            case 6:
                return 1;
        }
        return 0;
    }

    public final void loadResources(int group) {
        switch (group) {
            case 0:
                if (!commonLoaded) {
                    // loadCommon runs on every group-0 load; only the loaded mark is set just
                    // once.
                    markCommonLoaded();
                }
                MenuScreen.loadCommon();
                break;
            case 9:
                // Loads the splash image for screen 28; releaseScreen(28) clears it.
                splashImage = Sprite.loadImage(983101, 0, 1);
                MenuScreen.loadSplash();
                MenuScreen.menuImage = AppEngine.getImage(65536);
                break;
            case 6:
                initResources();
                break;
            case 5:
                MenuScreen.loadListImages();
                break;
            case 2:
                // Starts the level from the pair stored by performAction 6 or 14, so that action
                // must run before this group loads.
                gameState.startLevel(selectedIndex, selectedItem);
                break;
        }
    }

    public final void unloadResources(int group, int arg) {
        switch (group) {
            case 2:
                if (gameState != null) {
                    gameState.release();
                }
                break;
            case 6:
                releaseResources();
                break;
            case 5:
                MenuScreen.releaseListImages();
                overlayScreen = null;
                break;
            case 0:
                // An arg of 1 keeps the common-loaded mark, so the next getLoadCount(0) returns 0.
                if (arg != 1) {
                    markCommonReleased();
                }
                break;
        }
    }

    /**
     * Screens 31 and 28 report one preload step each. preload also acts on 35, whose count here is
     * 0.
     */
    public final int getPreloadCount(int id) {
        switch (id) {
            case 31:
                return 1;
            case 28:
                return 1;
        }
        return 0;
    }

    public final void preload(int id) {
        switch (id) {
            case 31:
                setupExtras();
                break;
            case 28:
                break;
            case 35:
                MenuScreen.resetGameCache();
                break;
        }
    }

    public final void releaseScreen(int id) {
        switch (id) {
            case 28:
                splashImage = null;
                break;
        }
    }

    /**
     * Enabling keeps a volume that is already non-zero and sets 3 only when it is 0; disabling
     * sets both volumes to 0. Music is then updated for the screen that is showing.
     */
    private void setSoundEnabled(boolean enabled) {
        GameFlow.soundEnabled = enabled;
        if (enabled) {
            if (AppEngine.getSoundVolume() == 0) {
                AppEngine.setMusicVolume(3);
                AppEngine.setSoundVolume(3);
            }
        } else {
            AppEngine.setMusicVolume(0);
            AppEngine.setSoundVolume(0);
        }
        updateMusic(screenId);
    }

    /**
     * Clears the track as well, so the next updateMusic will start its track even if it is the
     * same one as before.
     */
    public static void stopSound() {
        AppEngine.stopMusic();
        currentMusicTrack = -1;
    }

    /**
     * Picks one track per screen id and switches only when it differs from the current one. Menu
     * screens share track 65548. Level screens use the current level's music, or 65550 when there
     * is no level. Any other screen, or sound off, or music not yet allowed, gives -1 and stops
     * the music.
     */
    private static void updateMusic(int id) {
        int track = -1;
        if (soundEnabled && musicAllowed) {
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 12:
                case 13:
                case 20:
                case 21:
                case 22:
                case 23:
                case 27:
                case 38:
                    track = 65548;
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 35:
                    if (FixedMath.currentLevel != null) {
                        track = FixedMath.currentLevel.getMusicId();
                        break;
                    }
                    track = 65550;
                    break;
            }
        }
        if (track != currentMusicTrack) {
            if (track == -1) {
                AppEngine.stopMusic();
            } else {
                // Passes 0xFFFFFFFF, which is -1 as an int, as the second argument; the sound
                // effects in performAction pass 1.
                AppEngine.playSound(track, 0xFFFFFFFF);
            }
            currentMusicTrack = track;
        }
    }

    /**
     * Writes the language slot and then the volume as two ints. When storageAvailable is false it
     * always writes. When it is true, it writes only for saveConfig true, and marks the engine
     * busy while doing so.
     */
    private void saveSettings(boolean saveConfig) {
        if (storageAvailable) {
            if (!saveConfig) {
                return;
            }
            AppEngine.setBusy(true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(selectedSlot);
            dos.writeInt(AppEngine.getSoundVolume());
            dos.close();
            AppEngine.saveRecord("settings", baos.toByteArray());
        } catch (IOException e) {
        }
        if (storageAvailable) {
            AppEngine.setBusy(false);
        }
    }

    private void loadSettings() {
        // The feature's default language is only a fallback; a stored settings record replaces it
        // below.
        if (AppEngine.getFeature(7) != null) {
            selectedSlot = AppEngine.getDefaultLanguage();
        }
        byte[] data;
        if ((data = AppEngine.loadRecord("settings")) != null) {
            try {
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Fields are read in the same order saveSettings writes them; a short record
                // throws and leaves the values read so far applied.
                selectedSlot = dis.readInt();
                pack.setLanguage(selectedSlot);
                int volume = dis.readInt();
                AppEngine.setSoundVolume(volume);
                AppEngine.setMusicVolume(volume);
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The stream has no lengths or version, so the loops here and in loadGameData must visit the
     * same arrays in the same order with the same sizes. Any change to a FixedMath array shape
     * changes the format.
     */
    private void saveGameData() {
        if (!cheatUnlocked) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                int i = 0;
                for (i = 0;
                        i < FixedMath.levelRecords.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.levelRecords[i].length;
                            j++) {
                        for (int k = 0;
                                k < FixedMath.levelRecords[i][j].length;
                                k++) {
                            dos.writeInt(FixedMath.levelRecords[i][j][k]);
                        }
                    }
                }
                for (i = 0;
                        i < FixedMath.levelCounters.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.levelCounters[i].length;
                            j++) {
                        dos.writeInt(FixedMath.levelCounters[i][j]);
                    }
                }
                for (i = 0;
                        i < FixedMath.rankings.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.rankings[i].length;
                            j++) {
                        dos.writeInt(FixedMath.rankings[i][j]);
                    }
                }
                dos.writeBoolean(FixedMath.introShown);
                dos.writeBoolean(FixedMath.helpShown);
                // Each level's unlock flag and score are written side by side, 24 pairs in all,
                // followed by the 30 trophy flags.
                for (i = 0; i < 24; i++) {
                    dos.writeBoolean(FixedMath.levelUnlocked[i]);
                    dos.writeInt(FixedMath.levelScores[i]);
                }
                for (i = 0; i < 30; i++) {
                    dos.writeBoolean(FixedMath.trophies[i]);
                }
                dos.writeInt(FixedMath.progress);
                dos.writeInt(FixedMath.credits);
                dos.writeBoolean(FixedMath.showHints);
                dos.writeBoolean(FixedMath.showTips);
                dos.writeBoolean(tutorialSeen);
                dos.close();
                AppEngine.saveRecord("gamedata", baos.toByteArray());
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the record in exactly the order saveGameData writes it; the array sizes decide how
     * many values each loop reads.
     */
    private void loadGameData() {
        byte[] data;
        if ((data = AppEngine.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int i = 0;
                for (i = 0;
                        i < FixedMath.levelRecords.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.levelRecords[i].length;
                            j++) {
                        for (int k = 0;
                                k < FixedMath.levelRecords[i][j].length;
                                k++) {
                            FixedMath.levelRecords[i][j][k] = dis.readInt();
                        }
                    }
                }
                for (i = 0;
                        i < FixedMath.levelCounters.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.levelCounters[i].length;
                            j++) {
                        FixedMath.levelCounters[i][j] = dis.readInt();
                    }
                }
                for (i = 0;
                        i < FixedMath.rankings.length;
                        i++) {
                    for (int j = 0;
                            j < FixedMath.rankings[i].length;
                            j++) {
                        FixedMath.rankings[i][j] = dis.readInt();
                    }
                }
                FixedMath.introShown = dis.readBoolean();
                FixedMath.helpShown = dis.readBoolean();
                for (i = 0; i < 24; i++) {
                    FixedMath.levelUnlocked[i] = dis.readBoolean();
                    FixedMath.levelScores[i] = dis.readInt();
                }
                for (i = 0; i < 30; i++) {
                    FixedMath.trophies[i] = dis.readBoolean();
                }
                FixedMath.progress = dis.readInt();
                // progressText is not stored, so it is rebuilt from progress here, for example 40
                // becomes "40%".
                FixedMath.progressText = FixedMath.progress + "%";
                FixedMath.credits = dis.readInt();
                FixedMath.showHints = dis.readBoolean();
                FixedMath.showTips = dis.readBoolean();
                tutorialSeen = dis.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    public final void requestBack() {
        // Without feature 10 the request is ignored, because only that path makes update return
        // 19.
        if (hasAdvancedUi) {
            backRequested = true;
        }
    }

    private static boolean isSplitLayout(MenuScreen screen) {
        // Layouts 4 and 5 are sized to their preferred size and centred; all other layouts fill
        // the display.
        if (screen.layout == 4 || screen.layout == 5) {
            return true;
        }
        return false;
    }

    /**
     * Returns true unless (id, index) is one of the listed hidden pairs, e.g. screen 4 item 3 is
     * hidden when only one language exists. addItem, addChoice and addSlider all filter through
     * this check.
     */
    private boolean isActionEnabled(int id, int index) {
        // Item 0 of screen 0 stays hidden unless both the advanced UI and a saved profile exist;
        // when shown, addItem replaces its text with the profile name.
        if (!(id == 4 && index == 2
                || id == 10 && index == 3
                || AppEngine.getLanguages().length <= 1
                        && id == 4
                        && index == 3
                || !hasSmsSupport
                        && id == 0
                        && index == 4
                || !hasExtraScreen
                        && id == 0
                        && index == 3
                || id == 4 && index == 0
                || id == 10 && index == 1
                || (!hasAdvancedUi
                        || !hasSavedProfile)
                        && id == 0
                        && index == 0
                || id == 0 && index == 7)) {
            return true;
        }
        return false;
    }

    public final void setupList(int id, MenuScreen screen, int layout, int count, int gap) {
        // Screens 8 and 9 list one row per language from getLanguages(), ignoring count; screen 8 rows
        // get item type 10.
        if (id == 8 || id == 9) {
            String[][] labels = AppEngine.getLanguages();
            screen.init(layout, labels.length, gap);
            // Screen 8 rows get item type 10 and screen 9 rows type 0; each label is the first
            // column of a language entry.
            int type = id == 8 ? 10 : 0;
            for (int m = 0; m < labels.length; m++) {
                screen.setItem(m, 0, labels[m][0],
                        (Image[]) null, type);
            }
            return;
        }
        screen.init(layout, count, gap);
    }

    public final void setTitle(MenuScreen menu, String text, Sprite sprite,
            int align) {
        // Text is shown only when no sprite is given; with a sprite the text is passed as null.
        menu.setTitle(sprite == null ? text : null, sprite, align);
    }

    public final void setTitle(MenuScreen menu, String text, Image image,
            int align) {
        menu.setTitle(image == null ? text : null, image, align);
    }

    public final void setMargins(MenuScreen menu, int x, int y) {
        menu.setMargins(x, y);
    }

    public final void addItem(int id, MenuScreen menu, int index, int align,
            String text, Sprite sprite, int type) {
        if (isActionEnabled(id, index)) {
            // Replaces the label of screen 0's first item with the saved profile name.
            if (id == 0 && index == 0 && hasAdvancedUi && hasSavedProfile) {
                text = subScreen.getProfileName();
            }
            menu.setItem(index, align, text, sprite, type);
        }
    }

    public final void addItem(int id, MenuScreen menu, int index, int align,
            String text, Image[] icon, int type) {
        if (isActionEnabled(id, index)) {
            menu.setItem(index, align, text, icon, type);
        }
    }

    public final void addChoice(int id, MenuScreen menu, int index, String left,
            Sprite leftIcon, String[] right, Sprite rightIcon, int type) {
        if (isActionEnabled(id, index)) {
            menu.setChoice(index, left, leftIcon, right, rightIcon, type);
        }
    }

    public final void addChoice(int id, MenuScreen menu, int index, String left,
            Image[] leftIcon, String[] right, Image[] rightIcon, int type) {
        if (isActionEnabled(id, index)) {
            menu.setChoice(index, left, leftIcon, right, rightIcon, type);
        }
    }

    public final void addSlider(int id, MenuScreen menu, int index, String label,
            Sprite icon, int current, int max, int type) {
        if (isActionEnabled(id, index)) {
            menu.setSlider(index, label, icon, current, max, type);
        }
    }

    public final void addSlider(int id, MenuScreen menu, int index, String label,
            Image[] icon, int current, int max, int type) {
        if (isActionEnabled(id, index)) {
            menu.setSlider(index, label, icon, current, max, type);
        }
    }

    public final void setType(MenuScreen menu, int layout) {
        menu.setType(layout);
    }

    public final void layoutScreen(MenuScreen screen) {
        int width;
        int height;
        int left;
        int top;
        if (isSplitLayout(screen)) {
            int screenWidth = AppEngine.getWidth();
            // The softkey bar is taken off the height before centring, so the dialog is centred in
            // the space above it.
            int areaHeight = AppEngine.getHeight() - AppEngine.getSoftkeyHeight();
            int preferredWidth = screen.getPreferredWidth(screenWidth);
            int preferredHeight = screen.getPreferredHeight(preferredWidth, areaHeight);
            width = preferredWidth;
            height = preferredHeight;
            // Example: width 240, preferred width 200, area height 300 and preferred height 180
            // give left 20 and top 60.
            left = screenWidth - width >> 1;
            top = areaHeight - height >> 1;
        } else {
            width = AppEngine.getWidth();
            height = AppEngine.getHeight();
            left = 0;
            top = 0;
        }
        screen.setBounds(left, top, width, height);
    }

    public final boolean showsSoftkeys(int id) {
        // Screens 7, 8, 28 and 29 have no softkeys; all others have them.
        if (id == 8 || id == 7 || id == 28 || id == 29) {
            return false;
        }
        return true;
    }

    private static void setupExtras() {
        // Four label pairs, each with an icon taken from the shared menuIcons array; the last pair
        // has a null icon.
        String[] affirmative = {
            AppEngine.getText(49), AppEngine.getText(50),
            AppEngine.getText(51), AppEngine.getText(41)
        };
        String[] negative = {
            AppEngine.getText(52), AppEngine.getText(53),
            AppEngine.getText(54), AppEngine.getText(48)
        };
        if (menuIcons == null) {
            menuIcons = new Image[] {
                AppEngine.getImage(65545),
                AppEngine.getImage(65546),
                AppEngine.getImage(65547), null
            };
        }
        MenuScreen2.setup(affirmative, null, negative, menuIcons);
    }

    /**
     * Builds the four-tab level page with activeSlot selected; attachButtons must already have
     * filled menuButtons. A page kept by restoreScreen replaces the given one once and is then
     * cleared.
     */
    public final void buildLevelPage(MenuScreen page, int activeSlot) {
        if (overlayScreen != null) {
            page = overlayScreen;
            overlayScreen = null;
        }
        page.init(3, 4, 9);
        page.setTitle(
                AppEngine.getText(71),
                (Image) null, 3);
        page.setType(3);
        for (int i = 0; i < 4; i++) {
            menuButtons[i].setType(7);
            menuButtons[i].setMargins(5, 1);
            menuButtons[i].setTitle(
                    null, (Image) null, 0);
            menuButtons[i].setSize(
                    AppEngine.getWidth(),
                    AppEngine.getHeight());
        }
        // selectedIndex may hold a screen id, so the saved entry is applied only when the slot is
        // a real tab.
        if (activeSlot < menuButtons.length) {
            menuButtons[activeSlot].setSelection(selectedItem);
        }
        // Each tab gets the screen id of the slot it was taken from in attachButtons, so later
        // callbacks see ids 15 to 18.
        menuButtons[0].setScreenId(15);
        menuButtons[1].setScreenId(18);
        menuButtons[2].setScreenId(17);
        menuButtons[3].setScreenId(16);
        page.setChild(0, menuButtons[0]);
        page.setChild(1, menuButtons[1]);
        page.setChild(2, menuButtons[2]);
        page.setChild(3, menuButtons[3]);
        page.setMargins(1, 0);
        // Any slot above 3 falls back to the first tab for the page selection.
        if (activeSlot > 3) {
            activeSlot = 0;
        }
        page.setSelection(activeSlot);
        page.setSize(
                AppEngine.getWidth(),
                AppEngine.getHeight());
    }

    /**
     * Buttons are taken only once; the slot order 15, 18, 17, 16 must match the screen ids given
     * in buildLevelPage. detachButtons clears both references so the next attach takes fresh ones.
     */
    public final void attachButtons(MenuScreen[] pageSlots) {
        if (menuButtons == null) {
            menuButtons = new MenuScreen[4];
            menuButtons[0] = pageSlots[15];
            menuButtons[1] = pageSlots[18];
            menuButtons[2] = pageSlots[17];
            menuButtons[3] = pageSlots[16];
        }
    }

    /**
     * Keeps the current screen so that the next buildLevelPage reuses it, or so screen 19 can draw
     * it beneath itself.
     */
    public final void restoreScreen() {
        overlayScreen = currentScreen;
    }

    /**
     * Clears the four slots in the caller's array as well as this class's copies, so neither side
     * keeps the child screens.
     */
    public final void detachButtons(MenuScreen[] pageSlots) {
        pageSlots[15] = null;
        pageSlots[18] = null;
        pageSlots[17] = null;
        pageSlots[16] = null;
        if (menuButtons != null) {
            menuButtons[0] = null;
            menuButtons[1] = null;
            menuButtons[2] = null;
            menuButtons[3] = null;
            menuButtons = null;
        }
    }
}
