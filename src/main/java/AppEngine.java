/*
 * Provides the phone services the game calls (texts, images, sounds, record stores, key and
 * pointer mapping) and drives a table-driven screen flow. SCREENS, ITEMS, EVENTS and NODES
 * describe each screen, its selectable rows, the GameFlow results that leave it and the
 * conditional branches between screens. The View thread calls step once per frame: step drains the
 * input queued by the canvas callbacks, lets GameFlow update, matches the result against EVENTS,
 * and then turns a MenuScreen choice into a call to go. go runs the action, resolves condition
 * nodes and PREV, and calls enter, which swaps resource groups and builds or reuses the
 * MenuScreen. current, previous, menu and loadedGroups are shared by these steps, and start must
 * run before the first step.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The phone-side services that the game calls statically, and the screen-flow driver that moves
 * between GameFlow's numbered screens. The services work before the canvas exists, because
 * GameFlow's constructor already uses them.
 */
public final class AppEngine {

    /**
     * Target frame length in ms: run sleeps for whatever remains of it, and paint advances the
     * spinner by it.
     */
    private static final int FRAME_TIME = 20;
    /**
     * Height of the bottom strip kept for softkeys; pointer areas and the message bar are placed
     * against it.
     */
    private static final int SOFTKEY_HEIGHT = 18;
    private static final int BACKGROUND = 0xC8D8F0;

    // Screen flags.
    private static final int CUSTOM = 1;
    /**
     * Flags are bits ORed into a screen's first column: CUSTOM screens get no MenuScreen and
     * GameFlow paints them alone, POPUP sets menu type 4, and LIST preselects the current
     * language.
     */
    private static final int POPUP = 2;
    private static final int LIST = 4;
    // Item kinds.
    private static final int ITEM = 0;
    /**
     * STATIC rows are added with -1 instead of 0 as their last argument and carry no target or
     * action.
     */
    private static final int STATIC = 1;
    /**
     * A SLIDER row runs its action in place and never leaves the screen.
     */
    private static final int SLIDER = 2;
    // Targets: a screen id, PREV for the screen the current one came from, or NODE + n for
    // condition node n. Item index ROWS stands for every row of a list, OK for a popup's OK.
    private static final int PREV = 100;
    /**
     * Any target at or above NODE indexes NODES, so PREV and all screen ids (0 to 45) must stay
     * below 200.
     */
    private static final int NODE = 200;
    /**
     * findItem matches a ROWS entry for any index of 0 or more, so one entry serves every row of a
     * list.
     */
    private static final int ROWS = 99;
    /**
     * OK has the same value as NONE, so findItem with index -1 finds a popup's OK entry, and build
     * skips it because it is negative.
     */
    private static final int OK = -1;
    private static final int NONE = -1;

    // {condition, then-target, else-target}
    private static final int[][] NODES = {
        {36, 8, 7},
        {39, NODE + 2, 24},
        {38, 35, 25},
        {40, 12, 14},
        {37, 32, NODE + 5},
        {44, 38, NODE + 3},
        {45, 33, 12},
    };

    // By screen id: {flags, resource groups as a bit mask, title text, back target, back action}.
    private static final int[][] SCREENS = new int[46][];

    // {screen, item index, text, kind, target, action}
    private static final int[] ITEMS = {
        8, ROWS, 0, ITEM, 7, 10,
        7, 0, 522, ITEM, 28, 11,
        7, 1, 523, ITEM, 28, 12,
        0, 0, 524, ITEM, 34, NONE,
        0, 1, 525, ITEM, 12, NONE,
        0, 2, 526, ITEM, 4, NONE,
        0, 3, 527, ITEM, 31, NONE,
        0, 4, 528, ITEM, 30, NONE,
        0, 5, 529, ITEM, NONE, 9,
        26, 0, 530, STATIC, NONE, NONE,
        4, 1, 531, SLIDER, NONE, 2,
        4, 3, 532, ITEM, 9, NONE,
        9, ROWS, 0, ITEM, 4, 0,
        12, 0, 533, ITEM, 19, 14,
        12, 1, 534, ITEM, 14, NONE,
        12, 2, 535, ITEM, 13, NONE,
        12, 3, 536, ITEM, 21, NONE,
        12, 4, 537, ITEM, 23, NONE,
        13, 0, 167, STATIC, NONE, NONE,
        13, 1, 522, ITEM, 12, 5,
        13, 2, 523, ITEM, 12, NONE,
        23, 0, 538, STATIC, NONE, NONE,
        23, OK, 0, ITEM, 12, NONE,
        21, 0, 539, ITEM, 19, 14,
        21, 1, 540, ITEM, 19, 14,
        21, 2, 541, ITEM, 19, 14,
        14, ROWS, 0, ITEM, 19, 6,
        19, 0, 436, STATIC, NONE, NONE,
        19, OK, 0, ITEM, NODE + 1, NONE,
        24, 0, 445, STATIC, NONE, NONE,
        24, OK, 0, ITEM, 14, NONE,
        25, 0, 446, STATIC, NONE, NONE,
        25, OK, 0, ITEM, 35, NONE,
        11, 0, 543, ITEM, 35, 15,
        11, 1, 544, ITEM, 35, 13,
        11, 2, 526, ITEM, 10, NONE,
        11, 3, 545, ITEM, NODE + 3, NONE,
        10, 2, 531, SLIDER, NONE, 17,
        37, 0, 546, STATIC, NONE, NONE,
        37, OK, 0, ITEM, NODE + 4, NONE,
        38, 0, 547, STATIC, NONE, NONE,
        38, OK, 0, ITEM, NODE + 6, NONE,
    };

    // {screen, result of GameFlow.update, target}
    private static final int[] EVENTS = {
        28, -2, 29,
        29, -2, 0,
        0, -1000, 26,
        26, -3, 0,
        34, -2, 0,
        34, 19, 0,
        31, -3, 0,
        30, -3, 0,
        35, 7, 11,
        35, 8, 37,
        32, -2, NODE + 5,
        32, 19, NODE + 5,
        33, -2, 12,
        33, 19, 12,
    };

    static {
        // Every id that a target, back link or node can reach needs a row here, since enter reads
        // SCREENS[id] without a null check. Group masks name bits: 1 << 9 | 1 is groups 0 and 9.
        screen(8, LIST, 0, 532, NONE, NONE);
        screen(7, 0, 0, 521, NONE, NONE);
        screen(28, CUSTOM, 1 << 9, NONE, NONE, NONE);
        screen(29, CUSTOM, 1 << 9 | 1, NONE, NONE, NONE);
        screen(0, 0, 1, NONE, NONE, NONE);
        screen(26, POPUP, 1, NONE, NONE, NONE);
        screen(34, CUSTOM, 1, NONE, NONE, NONE);
        screen(31, CUSTOM, 1, NONE, NONE, NONE);
        screen(30, CUSTOM, 1, NONE, NONE, NONE);
        screen(4, 0, 1, 526, 0, NONE);
        screen(9, LIST, 1, 532, 4, NONE);
        screen(12, 0, 1, 525, 0, NONE);
        screen(13, POPUP, 1, NONE, 12, NONE);
        screen(23, POPUP, 1, 537, 12, NONE);
        screen(21, 0, 1, 536, 12, NONE);
        // 1 | 1 << 5 | 1 << 6 is 97, groups 0, 5 and 6; screens 19 and 24 use the same set, so
        // moving between them loads nothing.
        screen(14, 0, 1 | 1 << 5 | 1 << 6, NONE, 12, NONE);
        screen(19, POPUP, 1 | 1 << 5 | 1 << 6, NONE, PREV, NONE);
        screen(24, POPUP, 1 | 1 << 5 | 1 << 6, NONE, 14, NONE);
        screen(25, POPUP, 1, NONE, NONE, NONE);
        screen(35, CUSTOM, 1 << 2, NONE, NONE, NONE);
        screen(11, 0, 1 | 1 << 2, 542, 35, 15);
        screen(10, 0, 1 | 1 << 2, 526, 11, NONE);
        screen(37, POPUP, 1, NONE, NONE, NONE);
        screen(32, CUSTOM, 1, NONE, NONE, NONE);
        screen(38, POPUP, 1, NONE, NONE, NONE);
        screen(33, CUSTOM, 1, NONE, NONE, NONE);
    }

    /**
     * Column order {flags, groups, title, back, back action} is what step and enter index as
     * screen[0] to screen[4].
     */
    private static void screen(int id, int flags, int groups, int title, int back, int backAction) {
        SCREENS[id] = new int[] {flags, groups, title, back, backAction};
    }

    /**
     * Created by start; until then getWidth and getHeight fall back to fixed sizes.
     */
    static View canvas;
    private static GameFlow flow;
    /**
     * Screen id shown now; NONE until the first step resolves node 0.
     */
    static int current = NONE;
    /**
     * The screen left when current was entered; go uses it for PREV.
     */
    private static int previous = NONE;
    static MenuScreen menu;
    /**
     * Bit mask of the resource groups currently loaded, compared with each new screen's mask by
     * changeGroups.
     */
    private static int loadedGroups;
    /**
     * Events of {code, type} added by the canvas callbacks on the UI thread and removed by step on
     * the loop thread.
     */
    static final Vector input = new Vector();

    private static final Hashtable images = new Hashtable();
    /**
     * Volumes run 0 to 5 and become 0 to 100 percent in setVolume; 0 plays nothing.
     */
    private static int soundVolume = 3;
    private static int musicVolume = 3;
    private static Player music;
    private static boolean busy;
    static String message;
    /**
     * Remaining ms of the message bar, counted down by step.
     */
    private static int messageTime;
    private static SubMenu subMenu;

    /**
     * The canvas must exist and be shown before the thread starts, because step and paint both use
     * it.
     */
    static void start(GameFlow gameFlow) {
        flow = gameFlow;
        canvas = new View();
        canvas.setFullScreenMode(true);
        show(canvas);
        new Thread(canvas).start();
    }

    /** One frame of the flow: queued input, then GameFlow's update, then the menu's event. */
    static void step(int dt) {
        // The first frame enters through node 0: condition 36 picks screen 8 or screen 7.
        if (current == NONE) {
            go(NODE, NONE);
        }
        while (!input.isEmpty()) {
            int[] event = (int[]) input.elementAt(0);
            input.removeElementAt(0);
            // Show and hide notices go straight to GameFlow and never reach the menu.
            if (event[1] == View.HIDE) {
                flow.onHide();
            } else if (event[1] == View.SHOW) {
                flow.onShow();
            } else {
                if (menu != null) {
                    // The menu sees a tap before GameFlow does; key events are also passed to it,
                    // but it only acts on pointer data.
                    menu.handlePointer(event[0], event[1]);
                }
                flow.handleInput(current, event[0], event[1]);
                // A press (type 0) of the right softkey (-7) on screens 32 to 34 also asks
                // GameFlow to go back.
                if (event[1] == 0 && event[0] == -7 && current >= 32 && current <= 34) {
                    flow.requestBack();
                }
            }
        }
        if (messageTime > 0) {
            messageTime -= dt;
        }
        // The first EVENTS row that matches wins and ends the frame, so no menu key is taken in
        // that frame. Example: screen 35 returning 7 goes to 11, returning 8 to 37.
        int result = flow.update(current, dt);
        for (int i = 0; i < EVENTS.length; i += 3) {
            if (EVENTS[i] == current && EVENTS[i + 1] == result) {
                go(EVENTS[i + 2], NONE);
                return;
            }
        }
        int[] event;
        // processKey yields {item index, type} or null; type 5 is the back request.
        if (menu != null && (event = menu.processKey(dt)) != null) {
            int[] screen = SCREENS[current];
            // Back follows the screen's back link and action; screen 11 goes back to 35 and runs
            // action 15. With no back link the request is dropped.
            if (event[1] == 5) {
                if (screen[3] != NONE) {
                    go(screen[3], screen[4]);
                }
                return;
            }
            // Example: row 1 of screen 4 is a slider, so choosing it runs action 2 and stays on 4.
            int item = findItem(current, event[0]);
            if (item >= 0 && ITEMS[item + 3] == SLIDER) {
                flow.performAction(ITEMS[item + 5]);
            } else if (item >= 0 && (ITEMS[item + 4] != NONE || ITEMS[item + 5] != NONE)) {
                go(ITEMS[item + 4], ITEMS[item + 5]);
            }
        }
    }

    /**
     * Returns the offset of the first matching entry in ITEMS (a multiple of 6), or NONE. Entry
     * order decides when both an exact index and ROWS could match.
     */
    private static int findItem(int screen, int index) {
        for (int i = 0; i < ITEMS.length; i += 6) {
            if (ITEMS[i] == screen
                    && (ITEMS[i + 1] == index || ITEMS[i + 1] == ROWS && index >= 0)) {
                return i;
            }
        }
        return NONE;
    }

    private static void go(int target, int action) {
        // The action runs before the nodes are resolved, so the conditions see its effect.
        if (action != NONE) {
            flow.performAction(action);
        }
        // Nodes chain: NODE + 1 tests 39; if true it goes on to NODE + 2, which tests 38 and gives
        // 35, else 25.
        while (target >= NODE) {
            int[] node = NODES[target - NODE];
            target = flow.checkCondition(node[0]) ? node[1] : node[2];
        }
        // PREV is resolved after the nodes, so a node could also lead to PREV. A NONE target only
        // runs the action.
        if (target == PREV) {
            target = previous;
        }
        // Once quitting is requested no screen is entered, so run can end the loop.
        if (target != NONE && !GameApp.getInstance().quitRequested) {
            enter(target);
        }
    }

    private static void enter(int id) {
        // The old screen is released before the new groups load; leaving 14 also detaches the
        // level buttons that entering 14 attached.
        if (current != NONE) {
            flow.releaseScreen(current);
            if (current == 14) {
                flow.detachButtons(MenuScreen.screens);
            }
        }
        if (id == 19) {
            flow.restoreScreen();
        }
        int[] screen = SCREENS[id];
        // 0 as the last argument: unloading here is a screen change, not the shutdown call run
        // makes with 1.
        changeGroups(screen[1], 0);
        if (flow.getPreloadCount(id) > 0) {
            // preload blocks the loop thread, so the spinner is painted now with serviceRepaints;
            // waiting for the next frame's paint would show it only after loading.
            setBusy(true);
            canvas.repaint();
            canvas.serviceRepaints();
        }
        flow.preload(id);
        busy = false;
        MenuScreen built = null;
        if ((screen[0] & CUSTOM) == 0) {
            // Built screens are cached by id; DCPack.setLanguage clears this array so the next
            // entry builds them with the new texts.
            built = MenuScreen.screens[id];
            if (built == null) {
                built = MenuScreen.screens[id] = build(id, screen);
            }
        }
        if (id == 14) {
            for (int page = 0; page < 4; page++) {
                // Level pages are rebuilt on every entry so the lock and cleared marks reflect the
                // latest progress. Slots: page 0 goes to 15, page 1 to 18, page 2 to 17, page 3 to
                // 16.
                MenuScreen.screens[15 + (4 - page) % 4] = buildLevels(page);
            }
            flow.attachButtons(MenuScreen.screens);
        }
        if (built != null) {
            built.show();
            int item = findItem(id, ROWS);
            // Only screens 8 and 9 are LIST, and both have a ROWS entry, so item is never NONE
            // here.
            if ((screen[0] & LIST) != 0 && flow.isDefaultOption(ITEMS[item + 5], 1)) {
                built.setSelection(DCPack.language);
            }
        }
        flow.enterScreen(id, built);
        // Entering the same screen again keeps previous, so PREV never leads back to the screen
        // itself.
        if (id != current) {
            previous = current;
        }
        current = id;
        menu = built;
    }

    /** Unloads each loaded group that the new set lacks, then loads the ones it adds. */
    private static void changeGroups(int groups, int arg) {
        // Bits 0 to 15: old groups are unloaded before new ones load. From 29 (513) to 0 (1),
        // group 9 is unloaded and nothing loads. A group being added gets loadResources called
        // getLoadCount(g) times.
        for (int g = 0; g < 16; g++) {
            if ((loadedGroups & ~groups & 1 << g) != 0) {
                flow.unloadResources(g, arg);
            }
        }
        for (int g = 0; g < 16; g++) {
            if ((groups & ~loadedGroups & 1 << g) != 0) {
                for (int n = flow.getLoadCount(g); n > 0; n--) {
                    flow.loadResources(g);
                }
            }
        }
        loadedGroups = groups;
    }

    /**
     * count is the highest fixed row index plus one; for screen 4 (rows 1 and 3) it is 4, so rows
     * 0 and 2 get no ITEMS entry. GameFlow is consulted before the rows are added (phase 1) and
     * again after the softkeys (phase 2), then lays the menu out.
     */
    private static MenuScreen build(int id, int[] screen) {
        MenuScreen m = new MenuScreen();
        int count = 0;
        for (int i = 0; i < ITEMS.length; i += 6) {
            if (ITEMS[i] == id && ITEMS[i + 1] != ROWS) {
                count = Math.max(count, ITEMS[i + 1] + 1);
            }
        }
        flow.setupList(id, m, 0, count, 0);
        flow.configureScreen(id, m, 1);
        // A title of NONE gives null; only the main menu (0) gets the menu image.
        flow.setTitle(m, screen[2] == NONE ? null : getText(screen[2]),
                id == 0 ? MenuScreen.menuImage : null, 1);
        for (int i = 0; i < ITEMS.length; i += 6) {
            if (ITEMS[i] == id && ITEMS[i + 1] >= 0 && ITEMS[i + 1] != ROWS) {
                String text = flow.filterText(getText(ITEMS[i + 2]));
                if (ITEMS[i + 3] == SLIDER) {
                    // Sliders get bounds 0 and 5 and start at 0.
                    flow.addSlider(id, m, ITEMS[i + 1], text, (Sprite) null, 0, 5, 0);
                } else {
                    flow.addItem(id, m, ITEMS[i + 1], 1, text, (Sprite) null,
                            ITEMS[i + 3] == STATIC ? -1 : 0);
                }
            }
        }
        if ((screen[0] & POPUP) != 0) {
            flow.setType(m, 4);
        }
        flow.setMargins(m, 6, 4);
        if (flow.showsSoftkeys(id)) {
            m.setCommand(1, 0);
            m.setCommand(5, 1);
        }
        flow.configureScreen(id, m, 2);
        flow.layoutScreen(m);
        return m;
    }

    /** Page p of the level select: six numbered levels, each marked locked or cleared. */
    private static MenuScreen buildLevels(int page) {
        // Level = page * 6 + i, so row 3 of page 2 is level 15. A lock marks a level not yet
        // unlocked, a cleared mark one with a score, and otherwise no icon is shown.
        MenuScreen m = new MenuScreen();
        m.init(0, 6, 0);
        for (int i = 0; i < 6; i++) {
            int level = page * 6 + i;
            Image icon = !FixedMath.levelUnlocked[level] ? MenuScreen.lockIcon
                    : FixedMath.levelScores[level] > 0 ? MenuScreen.doneIcon : null;
            m.setItem(i, 1, "" + (MenuScreen.firstLevel + 1 + level * MenuScreen.levelStep),
                    new Image[] {icon}, 0);
        }
        m.show();
        return m;
    }

    public static int getWidth() {
        // 176 by 220 is used until the canvas exists.
        return canvas == null ? 176 : canvas.getWidth();
    }

    public static int getHeight() {
        return canvas == null ? 220 : canvas.getHeight();
    }

    public static int getSoftkeyHeight() {
        return SOFTKEY_HEIGHT;
    }

    public static String getText(int id) {
        return DCPack.getText(id);
    }

    /** Replaces %0, %1... by the arguments. */
    public static String formatText(String text, String[] args) {
        // Each %i is replaced wherever it occurs, in order of i, and only two characters are cut,
        // so placeholders are single digits. "Level %0" with {"3"} gives "Level 3". Replaced text
        // is scanned again for later indexes.
        for (int i = 0; i < args.length; i++) {
            int at;
            while ((at = text.indexOf("%" + i)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + 2);
            }
        }
        return text;
    }

    public static Image getImage(int id) {
        // A failed load is not cached and returns null, so the next call tries again.
        Image image = (Image) images.get(Integer.valueOf(id));
        if (image == null) {
            try {
                image = Image.createImage("/res/" + id + ".png");
                images.put(Integer.valueOf(id), image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    /** Rows of {name, hint}. */
    public static String[][] getLanguages() {
        String[][] rows = new String[DCPack.languages.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] {DCPack.languages[i][1], DCPack.languages[i][2]};
        }
        return rows;
    }

    public static int getDefaultLanguage() {
        // The first language whose code starts the locale wins; "de-DE" matches code "de". With no
        // locale, or no match, row 0 is used.
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < DCPack.languages.length; i++) {
            if (locale.startsWith(DCPack.languages[i][0])) {
                return i;
            }
        }
        return 0;
    }

    public static String getFeature(int id) {
        // Read from the application properties; null when the property is absent.
        return GameApp.getInstance().getAppProperty("Feature-" + id);
    }

    public static SubMenu getSubMenu() {
        if (subMenu == null) {
            subMenu = new SubMenu();
        }
        return subMenu;
    }

    /** Game actions become the digit that stands for them; digits and softkeys stay. */
    public static int toKeyCode(int raw) {
        // Digits skip getGameAction, so 2 stays 2. Codes the canvas rejects, such as negative
        // softkey codes on some phones, throw here, leave action 0, and are returned unchanged.
        int action = 0;
        try {
            if (canvas != null && (raw < Canvas.KEY_NUM0 || raw > Canvas.KEY_NUM9)) {
                action = canvas.getGameAction(raw);
            }
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
        }
        return raw;
    }

    /** 0 for the content, 1 for the left softkey bar, 2 for the right; x is px << 16 | py. */
    public static int getPointerArea(int x) {
        // The low 16 bits hold y. On 176 by 220, y below 202 is content; otherwise x below 88 is
        // the left softkey, else the right.
        if ((x & 0xFFFF) < getHeight() - SOFTKEY_HEIGHT) {
            return 0;
        }
        return x >>> 16 < getWidth() >> 1 ? 1 : 2;
    }

    /** loops -1 plays a music track, one at a time; anything else a sound effect. */
    public static void playSound(int id, int loops) {
        // A new track stops the old one even at volume 0, so muting music still ends it.
        int volume = loops == -1 ? musicVolume : soundVolume;
        if (loops == -1) {
            stopMusic();
        }
        if (volume == 0) {
            return;
        }
        try {
            // Each call opens the WAV anew; sound effects are not kept or closed here.
            InputStream in = AppEngine.class.getResourceAsStream("/res/" + id + ".wav");
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            setVolume(player, volume);
            player.setLoopCount(loops);
            player.start();
            if (loops == -1) {
                music = player;
            }
        } catch (Exception e) {
            // A phone without an audio device plays nothing.
        }
    }

    private static void setVolume(Player player, int volume) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // Volume 3 gives level 60.
            control.setLevel(volume * 20);
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    public static void setSoundVolume(int volume) {
        soundVolume = volume;
    }

    public static int getSoundVolume() {
        return soundVolume;
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        // Only the running music is adjusted; effects already playing keep their level.
        if (music != null) {
            setVolume(music, volume);
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            // Each store holds one record: the first addRecord gets id 1, and later saves
            // overwrite it. Failures are ignored.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            // false makes a missing store throw, which returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The busy mark is painted on the canvas, so the canvas takes the place of a shown Form. */
    public static void setBusy(boolean on) {
        busy = on;
        if (on && canvas != null && !canvas.isShown()) {
            hideForm();
        }
    }

    public static void resetDisplay() {
        busy = false;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void showMessage(int type, String text) {
        // type is not used; the text shows for 2000 ms.
        message = text;
        messageTime = 2000;
    }

    /** Drops queued keys and taps; the show and hide notices stay. */
    public static void clearState() {
        // Walks backwards so removals do not skip entries; types 0, 1 and 3 lie below HIDE and are
        // dropped.
        for (int i = input.size() - 1; i >= 0; i--) {
            if (((int[]) input.elementAt(i))[1] < View.HIDE) {
                input.removeElementAt(i);
            }
        }
    }

    public static void show(Displayable displayable) {
        Display.getDisplay(GameApp.getInstance()).setCurrent(displayable);
    }

    public static void hideForm() {
        show(canvas);
    }

    /** The full-screen canvas: it runs the loop, takes the input and paints the flow. */
    static final class View extends Canvas implements Runnable {

        /**
         * Above the input types 0, 1 and 3, so clearState can keep these notices.
         */
        static final int HIDE = 10;
        static final int SHOW = 11;

        public final void run() {
            // dt is wall time since the last frame. If a frame takes 8 ms, the thread sleeps 12;
            // at 30 ms it still sleeps 1.
            long last = System.currentTimeMillis();
            while (!GameApp.getInstance().quitRequested) {
                long now = System.currentTimeMillis();
                step((int) (now - last));
                last = now;
                repaint();
                serviceRepaints();
                long rest = FRAME_TIME - (System.currentTimeMillis() - now);
                try {
                    Thread.sleep(Math.max(1, rest));
                } catch (InterruptedException e) {
                }
            }
            // On quit every group is unloaded with 1 as the last argument before the application
            // exits.
            changeGroups(0, 1);
            GameApp.getInstance().exit();
        }

        protected final void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // The clip is set again after the flow paints, so the message and spinner always cover
            // the whole screen.
            g.setClip(0, 0, w, h);
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, w, h);
            if (current != NONE) {
                flow.paint(current, g);
                if (menu != null) {
                    flow.paintScreen(g, menu);
                }
            }
            g.setClip(0, 0, w, h);
            if (messageTime > 0 && message != null) {
                TextRenderer font = GameApp.getInstance().itemFont;
                // The message bar sits just above the softkey strip, 4 px taller than the font.
                int y = h - SOFTKEY_HEIGHT - font.getHeight() - 4;
                g.setColor(0xFFFFE0);
                g.fillRect(0, y, w, font.getHeight() + 4);
                font.drawString(g, message, w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (busy) {
                if (MenuScreen.spinner != null) {
                    // The spinner advances by one frame time per paint, not by elapsed time.
                    MenuScreen.spinner.update(FRAME_TIME);
                    MenuScreen.spinner.draw(g, (w >> 1) - 8, (h >> 1) - 8);
                } else {
                    g.setColor(0x203080);
                    g.fillRect((w >> 1) - 6, (h >> 1) - 6, 12, 12);
                }
            }
        }

        protected final void keyPressed(int keyCode) {
            // Callbacks only queue events; step handles them on the loop thread. Types: 0 press, 1
            // release, 3 tap.
            input.addElement(new int[] {keyCode, 0});
        }

        protected final void keyReleased(int keyCode) {
            input.addElement(new int[] {keyCode, 1});
        }

        protected final void pointerReleased(int x, int y) {
            // Packs the tap point as x << 16 | y, the form getPointerArea reads.
            input.addElement(new int[] {x << 16 | y, 3});
        }

        protected final void hideNotify() {
            input.addElement(new int[] {0, HIDE});
        }

        protected final void showNotify() {
            input.addElement(new int[] {0, SHOW});
        }
    }
}
