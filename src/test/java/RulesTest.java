/*
 * Checks a level session's rules by driving a FixedMath of its own directly, with no keys pressed
 * through the emulator and no screens waited for. Each test starts level one through play, puts
 * the shot where it wants by writing AimGame fields, and reads the outcome from update's return
 * and FixedMath's statics. Those statics are shared with the running program. Because JUnit makes
 * a new instance for each test, the field initialisers snapshot them before every test, and
 * restore writes them back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game session's rules on a session of its own: shots, hits, misses, completion, pause. */
public class RulesTest {

    /**
     * Copies are needed because the tests change these arrays in place; restore copies 24 entries
     * back.
     */
    private final boolean[] unlocked = FixedMath.levelUnlocked.clone();
    private final int[] scores = FixedMath.levelScores.clone();
    private final int counter = FixedMath.levelCounters[0][0];
    private final int progress = FixedMath.progress;
    private final FixedMath game = new FixedMath(null);
    private AimGame scene;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void play() {
        // Group 0, item 0 is level one.
        play(0, 0);
    }

    @After
    public void restore() {
        this.game.release();
        System.arraycopy(this.unlocked, 0, FixedMath.levelUnlocked, 0, 24);
        System.arraycopy(this.scores, 0, FixedMath.levelScores, 0, 24);
        FixedMath.levelCounters[0][0] = this.counter;
        FixedMath.progress = this.progress;
        FixedMath.progressText = this.progress + "%";
        FixedMath.gameFinished = false;
        GameFlow.saveRequested = false;
    }

    private void play(int group, int item) {
        this.game.startLevel(group, item);
        this.scene = (AimGame) FixedMath.currentLevel;
        // The first update after the app was shown plays no time.
        this.game.update(0);
    }

    /** Stops the flying shot on target i for one frame. */
    private int hit(int i) {
        // Phase 2 with zero velocity keeps the shot resting on the target, so update(0) finds the
        // hit without moving it.
        this.scene.phase = 2;
        this.scene.velX = 0;
        this.scene.velY = 0;
        this.scene.posX = this.scene.targetXs[i];
        this.scene.posY = this.scene.targetYs[i];
        return this.game.update(0);
    }

    private int clear() {
        // One FIRE launches a shot; the hit calls then down every target with it, so a cleared
        // level counts one shot.
        this.game.handleKey(Phone.FIRE, 0);
        int result = 0;
        // The returned value is that of the last update, 2 once the final target falls.
        for (int i = 0; i < this.scene.targetCount; i++) {
            result = hit(i);
        }
        return result;
    }

    @Test
    public void aShotHitsATargetAndAMissReturnsToAimingWithTheHitKept() {
        FixedMath.showHints = true;
        this.game.handleKey(Phone.FIRE, 0);
        assertEquals(2, this.scene.phase);
        assertFalse(FixedMath.showHints);
        assertTrue(GameFlow.saveRequested);
        // Targets may lie close together; these are set apart so that one stop hits one.
        for (int i = 1; i < this.scene.targetCount; i++) {
            // Each target goes 40 << 12 further down than the one before, so a shot resting on
            // target 0 touches no other.
            this.scene.targetYs[i] = this.scene.targetYs[0] + (40 << 12) * i;
        }
        assertEquals(0, hit(0));
        assertEquals(1, this.scene.hits);
        assertFalse(this.scene.targetAlive[0]);
        // Moving the shot far above the playfield makes update treat it as a miss.
        this.scene.posY = -100 << 12;
        this.game.update(0);
        assertEquals(1, this.scene.phase);
        assertEquals(1, this.scene.hits);
        assertFalse(this.scene.targetAlive[0]);
    }

    @Test
    public void theSweepTurnsAtItsLimits() {
        this.scene.phase = 1;
        // One below the limit 224 << 12 = 917504; a 100 ms update must stop exactly on the limit
        // and turn the lean the other way.
        this.scene.aimAngle = 917503;
        this.scene.leaningRight = true;
        this.scene.leaningLeft = false;
        this.game.update(100);
        assertEquals(917504, this.scene.aimAngle);
        assertTrue(this.scene.leaningLeft);
        assertFalse(this.scene.leaningRight);
    }

    @Test
    public void clearingALevelKeepsTheFewestShotsAndUnlocksTheNext() {
        FixedMath.levelUnlocked[1] = false;
        // A stored 5 must give way to the one shot clear takes, so the best score is the lowest.
        FixedMath.levelScores[0] = 5;
        assertEquals(2, clear());
        assertEquals(3, FixedMath.mode);
        assertEquals(1, FixedMath.levelScores[0]);
        assertEquals(this.counter + 1, FixedMath.levelCounters[0][0]);
        assertTrue(FixedMath.levelUnlocked[1]);
        assertEquals(1, this.game.level);
        // The percentage text is rebuilt from progress when a level is cleared.
        assertEquals(FixedMath.progress + "%", FixedMath.progressText);
    }

    @Test
    public void clearingTheLastLevelFinishesTheGameAndStaysOnIt() {
        // Group 3, item 5 opens level 23, the last; clearing it sets gameFinished and keeps the
        // session on level 23.
        play(3, 5);
        assertEquals(6, this.scene.targetCount);
        assertEquals(2, clear());
        assertTrue(FixedMath.gameFinished);
        assertEquals(23, this.game.level);
    }

    @Test
    public void trainingPlaysItsDifficultyAndLeavesProgressAlone() {
        int level = this.game.level;
        // Group 21 is training, and the item becomes the scene's level; clearing it must leave
        // scores, unlocks and the session level as they were.
        play(21, 2);
        assertTrue(FixedMath.trainingMode);
        assertEquals(2, this.scene.level);
        assertEquals(2, clear());
        assertEquals(level, this.game.level);
        assertEquals(this.scores[2], FixedMath.levelScores[2]);
        assertEquals(this.unlocked[3], FixedMath.levelUnlocked[3]);
    }

    @Test
    public void pauseAbortsTheLevelUntilResumedOrRestarted() {
        this.game.handleKey('#', 0);
        assertTrue(FixedMath.levelAborted);
        // While aborted, update returns 1; after resumeLevel it returns 0 again.
        assertEquals(1, this.game.update(20));
        this.game.resumeLevel();
        assertFalse(FixedMath.levelAborted);
        assertEquals(0, this.game.update(20));
        this.game.handleKey(Phone.SOFT_RIGHT, 0);
        assertEquals(1, this.game.update(20));
        this.game.restartLevel();
        assertFalse(FixedMath.levelAborted);
    }
}
