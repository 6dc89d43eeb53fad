import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game session: builds the running scene, feeds it time and keys, keeps the score and the
 * progress over the 24 levels, and paints the scene with its HUD line.
 */
public final class FixedMath {

    // 3 once every target of the level is hit
    public static int mode;
    // The scene clock runs only while this is set
    public static boolean active;
    public static BaseScene currentLevel;
    public static int[] levelOrder = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23
    };
    public static boolean[] levelUnlocked = new boolean[24];
    // Fewest shots that cleared each level; 0 = not cleared
    public static int[] levelScores = new int[24];
    public static int[][] levelCounters = new int[4][6];
    public static int[][][] levelRecords = new int[4][6][2];
    public static int[][] rankings = new int[4][2];
    public static boolean[] trophies = new boolean[30];
    public static int progress;
    public static String progressText = "0%";
    public static int credits = 15;
    public static boolean showHints = true;
    public static boolean showTips = true;
    public static boolean introShown;
    public static boolean helpShown;
    public static boolean levelAborted;
    public static boolean gameFinished;
    public static boolean trainingMode;
    // Set by resumeTimers so the first update after being hidden plays no time
    private static boolean timersReset;

    public int level;
    private TextRenderer font;
    private AimGame scene;
    private int shots;

    static {
        // A first start looks like a progress reset (GameFlow's action 5)
        for (int i = 0; i < 24; i += 6) {
            levelUnlocked[i] = true;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                levelRecords[i][j][1] = -1;
            }
            rankings[i][1] = -1;
        }
    }

    public FixedMath(TextRenderer font) {
        this.font = font;
    }

    public static void resumeTimers() {
        timersReset = true;
    }

    public final void startLevel(int group, int item) {
        // Groups below 4 are the pages of the level select; 21 is the training menu; any other
        // (Continue) plays the current level.
        if (group < 4) {
            this.level = group * 6 + item;
        }
        trainingMode = group == 21;
        this.build(trainingMode ? item : this.level);
    }

    public final void restartLevel() {
        this.build(this.scene.level);
    }

    public final void resumeLevel() {
        levelAborted = false;
        active = true;
    }

    public final void release() {
        this.scene = null;
        currentLevel = null;
        trainingMode = false;
    }

    private void build(int sceneLevel) {
        levelAborted = false;
        mode = 0;
        active = true;
        this.shots = 0;
        this.scene = new AimGame(0, 0);
        this.scene.game = this;
        this.scene.level = sceneLevel;
        // The size is known only once the background is loaded, so the centring comes after.
        this.scene.layout(AppEngine.getWidth() - this.scene.width >> 1,
                AppEngine.getHeight() - this.scene.height >> 1);
        this.scene.reset();
        currentLevel = this.scene;
    }

    /** 0 while the level goes on, 1 when the pause was asked, 2 once the level is complete. */
    public final int update(int dt) {
        if (levelAborted) {
            return 1;
        }
        if (this.scene == null) {
            return 0;
        }
        if (timersReset) {
            timersReset = false;
        } else if (active && this.scene.isActive(mode)) {
            this.scene.tick += dt;
            this.scene.update(dt);
            for (int i = 0; i < this.scene.burstTime.length; i++) {
                if (this.scene.burstTime[i] > 0) {
                    this.scene.burstTime[i] -= dt;
                }
            }
        }
        // The flow leaves the game screen on the 2, so it is reported once.
        if (mode == 3) {
            return 2;
        }
        return 0;
    }

    public final void handleKey(int x, int y) {
        if (this.scene == null || mode == 3 || y != 0) {
            return;
        }
        // Right softkey or '#'
        if (x == -7 || x == Canvas.KEY_POUND) {
            levelAborted = true;
            active = false;
            return;
        }
        if (this.scene.phase == 1 && AppEngine.toKeyCode(x) == Canvas.KEY_NUM5) {
            this.shots++;
            if (showHints) {
                showHints = false;
                GameFlow.saveRequested = true;
            }
        }
        if (this.scene.handleInput(x) == 0) {
            this.complete();
        }
    }

    private void complete() {
        mode = 3;
        if (trainingMode) {
            return;
        }
        if (levelScores[this.level] == 0 || this.shots < levelScores[this.level]) {
            levelScores[this.level] = this.shots;
        }
        levelCounters[this.level / 6][this.level % 6]++;
        if (this.level + 1 < 24) {
            levelUnlocked[this.level + 1] = true;
        }
        int cleared = 0;
        for (int i = 0; i < 24; i++) {
            if (levelScores[i] != 0) {
                cleared++;
            }
        }
        progress = cleared * 100 / 24;
        progressText = progress + "%";
        if (this.level == 23) {
            gameFinished = true;
        } else {
            this.level++;
        }
    }

    public final void paint(Graphics g) {
        int width = AppEngine.getWidth();
        int height = AppEngine.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (this.scene == null) {
            return;
        }
        // render leaves the background to the caller
        this.scene.background.draw(g, this.scene.originX, this.scene.originY);
        this.scene.render(g);
        g.setColor(16777215);
        for (int i = 0; i < this.scene.burstTime.length; i++) {
            if (this.scene.burstTime[i] > 0) {
                int r = 2 + (BaseScene.BURST_TIME - this.scene.burstTime[i]) * 12 / BaseScene.BURST_TIME;
                g.drawArc(this.scene.burstX[i] - r, this.scene.burstY[i] - r, r * 2, r * 2, 0, 360);
            }
        }
        // The scene's level, not this.level, which already points past a level just cleared
        String label = trainingMode ? AppEngine.getText(501)
                : AppEngine.formatText(AppEngine.getText(500), new String[] {"" + (this.scene.level + 1)});
        this.font.drawString(g, label, 2, 2, Graphics.TOP | Graphics.LEFT);
        this.font.drawString(g, this.scene.hits + "/" + this.scene.targetCount, width >> 1, 2,
                Graphics.TOP | Graphics.HCENTER);
        this.font.drawString(g, progressText, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (showHints) {
            this.font.drawString(g, AppEngine.getText(502), width >> 1,
                    height - AppEngine.getSoftkeyHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
