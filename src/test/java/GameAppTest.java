/*
 * Drives the whole program through MicroEmulator with simulated key presses and reads the outcome
 * from the static state of AppEngine, FixedMath and GameFlow. Phone.start launches the emulator
 * once, and the tests run in name order against that one running program. Each test begins on the
 * screen and with the stored progress the one before left; d, for example, ends on screen 12,
 * where e starts. Moving on is a key press followed by Phone.waitFor on a screen number, which
 * fails if that screen is not current within about ten seconds. Some tests write FixedMath statics
 * directly to set up a case, and newStart reloads stored progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program as a user meets it, from the first start to Exit, in one MicroEmulator run: each
 * test starts where the one before it left the flow.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAppTest {

    /**
     * Phone.start returns at once if the app already runs, so RulesTest and this class can share
     * one emulator in the same JVM.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Chooses item n of the current menu. */
    private static void choose(int n) {
        // Unlike Phone.choose, this reads the menu's selection and stops moving once it equals n,
        // so it works whatever item was highlighted before.
        MenuScreen menu = AppEngine.menu;
        // The limit of 10 presses keeps a wrong n from looping forever; FIRE is then pressed on
        // whatever item is selected.
        for (int i = 0; i < 10 && menu.selection != n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Fires across the whole sweep, again and again, until every target is down. */
    private static void clearLevel() {
        // Mode 3 is the state RulesTest sees after the last target falls, so the loop stops as
        // soon as the level is cleared, or after 334 shots.
        for (int angle = 0; angle < 1000 && FixedMath.mode != 3; angle += 3) {
            AimGame scene = (AimGame) FixedMath.currentLevel;
            // The addition binds before the shift, so angle 3 gives (160 + 3) << 12 = 667648; the
            // angles cycle through 160..223 << 12, below the sweep limit of 224 << 12 that
            // RulesTest checks.
            scene.aimAngle = 160 + angle % 64 << 12;
            Phone.press(Phone.FIRE);
            // Phase 2 is a shot in flight; waiting for it to land keeps the next FIRE from
            // arriving before aiming is possible again.
            while (scene.phase == 2 && FixedMath.mode != 3) {
                Phone.sleep(20);
            }
        }
        // Screen 37 follows a cleared level, before the FIRE presses in the tests move on.
        Phone.waitFor(37);
    }

    private static void newStart() {
        // Constructing a GameFlow reloads the stored language and progress into the statics, which
        // stands in for starting the app again.
        new GameFlow(new DCPack(), null, null, null);
    }

    @Test
    public void a_firstStartAsksLanguageAndSoundThenLoadsTheMainMenu() {
        // DOWN moves the language list to its second entry, and the prompt message then shows that
        // entry's text.
        Phone.press(Phone.DOWN);
        assertEquals(AppEngine.getLanguages()[1][1], AppEngine.message);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        // Text 521 is the sound question on screen 7, now read in the language chosen just before.
        assertEquals("Ton einschalten?", AppEngine.getText(521));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
        assertEquals("Player One", AppEngine.menu.texts[0]);
        // A second start finds the language stored and skips the list.
        assertFalse(new GameFlow(new DCPack(), null, null, null).checkCondition(36));
    }

    @Test
    public void b_mainMenuOpensEachScreenAndBackReturns() {
        // Main-menu items 0 to 4 in order, each mapped to the screen it opens; SOFT_RIGHT must
        // bring each back to screen 0.
        int[] targets = {34, 12, 4, 31, 30};
        for (int i = 0; i < targets.length; i++) {
            choose(i);
            Phone.waitFor(targets[i]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(0);
        }
    }

    @Test
    public void c_optionsChangeTheVolumeAndTheLanguage() {
        choose(2);
        Phone.waitFor(4);
        int volume = AppEngine.getSoundVolume();
        // LEFT on the options screen lowers the sound volume by exactly one step.
        Phone.press(Phone.LEFT);
        assertEquals(volume - 1, AppEngine.getSoundVolume());
        choose(3);
        // Screen 9 lists the languages with the one in use, the second, preselected; UP and FIRE
        // then switch to the first.
        Phone.waitFor(9);
        assertEquals(1, AppEngine.menu.selection);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(4);
        assertEquals("Play", AppEngine.getText(525));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
    }

    @Test
    public void d_playMenuScreensAndLevelPages() {
        choose(1);
        Phone.waitFor(12);
        choose(1);
        Phone.waitFor(14);
        // On the level select, RIGHT and LEFT move the selection by one each, which the two
        // asserts count.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, AppEngine.menu.selection);
        Phone.press(Phone.LEFT);
        assertEquals(1, AppEngine.menu.selection);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(12);
        // Play-menu items 2 to 4 and the screens they open.
        int[] targets = {13, 21, 23};
        for (int i = 0; i < targets.length; i++) {
            choose(i + 2);
            Phone.waitFor(targets[i]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(12);
        }
    }

    @Test
    public void e_clearingLevelOneUnlocksLevelTwoForContinue() {
        // The music track changes between the play menu, the level select and a running level, and
        // these values tell the three apart.
        assertEquals(65548, GameFlow.currentMusicTrack);
        choose(1);
        Phone.waitFor(14);
        assertEquals(65550, GameFlow.currentMusicTrack);
        Phone.press(Phone.FIRE);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor(25);
        Phone.press(Phone.FIRE);
        Phone.waitFor(35);
        assertEquals(65551, GameFlow.currentMusicTrack);
        // Level one has three targets, the fewest clearLevel has to hit.
        assertEquals(3, ((AimGame) FixedMath.currentLevel).targetCount);
        clearLevel();
        // From the result screen two FIREs lead through screen 32 back to the play menu, where the
        // next level is now unlocked.
        Phone.press(Phone.FIRE);
        Phone.waitFor(32);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        assertTrue(FixedMath.levelUnlocked[1]);
        // Play-menu item 0 continues at the newest unlocked level, checked by its index 1.
        choose(0);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor(35);
        assertEquals(1, FixedMath.currentLevel.level);
    }

    @Test
    public void f_pauseResumesRestartsAndQuitsToTheLevelSelect() {
        BaseScene scene = FixedMath.currentLevel;
        // Hidden, as when a call comes in.
        AppEngine.canvas.hideNotify();
        // Hiding the canvas must open the pause menu, screen 11; its item 0 resumes the same scene
        // object.
        Phone.waitFor(11);
        choose(0);
        Phone.waitFor(35);
        assertSame(scene, FixedMath.currentLevel);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(11);
        // Pause item 1 restarts, which builds a new scene, so assertNotSame checks that a restart
        // did not just resume.
        choose(1);
        Phone.waitFor(35);
        assertNotSame(scene, FixedMath.currentLevel);
        // '#' pauses as well as SOFT_RIGHT and a hide do.
        Phone.press('#');
        Phone.waitFor(11);
        // Pause item 2 opens screen 10, whose back key returns to the pause menu rather than to
        // the game.
        choose(2);
        Phone.waitFor(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(11);
        // Pause item 3 quits to the level select, screen 14.
        choose(3);
        Phone.waitFor(14);
        // Level 3 is locked, and quitting left nothing that lets it start.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        // Screen 24 then leads back to the level select instead of into the game.
        Phone.waitFor(24);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(12);
    }

    @Test
    public void g_progressOutlivesARestartAndResetClearsIt() {
        // Clearing the flag only in memory; the newStart after it must restore it from what e
        // stored.
        FixedMath.levelUnlocked[1] = false;
        newStart();
        assertTrue(FixedMath.levelUnlocked[1]);
        // Play-menu item 2 asks on screen 13; FIRE confirms the reset, which clears unlocks and
        // scores.
        choose(2);
        Phone.waitFor(13);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        assertFalse(FixedMath.levelUnlocked[1]);
        assertEquals(0, FixedMath.levelScores[0]);
        // Setting the flag again and reloading shows the reset was also written to storage, not
        // just applied in memory.
        FixedMath.levelUnlocked[1] = true;
        newStart();
        assertFalse(FixedMath.levelUnlocked[1]);
    }

    @Test
    public void h_trainingPlaysTheChosenDifficulty() {
        // Play-menu item 3 opens training, screen 21, whose item 2 picks the difficulty that
        // becomes the scene's level.
        choose(3);
        Phone.waitFor(21);
        choose(2);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor(25);
        Phone.press(Phone.FIRE);
        Phone.waitFor(35);
        assertTrue(FixedMath.trainingMode);
        assertEquals(2, FixedMath.currentLevel.level);
        Phone.press('#');
        Phone.waitFor(11);
        choose(3);
        Phone.waitFor(14);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(12);
    }

    @Test
    public void i_clearingTheLastLevelShowsAllCompleted() {
        // Unlocking the last of the 24 levels directly, so that the final level can be played
        // without clearing the others first.
        FixedMath.levelUnlocked[23] = true;
        choose(1);
        Phone.waitFor(14);
        Phone.press(Phone.LEFT, Phone.UP, Phone.FIRE);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor(35);
        AimGame scene = (AimGame) FixedMath.currentLevel;
        assertEquals(23, scene.level);
        // All but the first target down already, so one hit ends the level.
        for (int i = 1; i < scene.targetCount; i++) {
            scene.targetAlive[i] = false;
        }
        scene.hits = scene.targetCount - 1;
        clearLevel();
        Phone.press(Phone.FIRE);
        Phone.waitFor(32);
        Phone.press(Phone.FIRE);
        // Screens 38 and 33 come only after the last level and precede the return to the play
        // menu.
        Phone.waitFor(38);
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
    }

    @Test
    public void j_extrasShowTheChosenEntry() {
        choose(3);
        Phone.waitFor(31);
        // FIRE on an extras entry shows it without leaving screen 31; a second FIRE leaves for the
        // main menu.
        Phone.press(Phone.FIRE);
        assertEquals(31, AppEngine.current);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
    }

    private static Form openForm() {
        choose(4);
        Phone.waitFor(30);
        Phone.press(Phone.FIRE);
        // Main-menu item 4 and FIRE replace the game canvas with an LCDUI Form, read back from the
        // Display.
        return (Form) Display.getDisplay(GameApp.getInstance()).getCurrent();
    }

    private static void command(Form form, String name) throws Exception {
        // The commands are private static fields of SmsSender, so they are fetched by reflection;
        // commandAction then runs as if the user chose them.
        java.lang.reflect.Field field = SmsSender.class.getDeclaredField(name);
        field.setAccessible(true);
        new SmsSender().commandAction((Command) field.get(null), form);
        // Gives the command time to act before the caller checks the screen or the outbox.
        Phone.sleep(300);
    }

    @Test
    public void k_tellAFriendSendsTheMessage() throws Exception {
        File outbox = new File("target/sms-outbox.txt");
        // Deleting the outbox first means both what is read and what exists come from this test
        // alone.
        outbox.delete();
        Form form = openForm();
        ((TextField) form.get(0)).setString("+4912345");
        // The form's field 0 holds the number; the outbox line shows what was sent and to whom.
        command(form, "sendCommand");
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
        // SmsCenter appends one line per message to this file, named by the sms.outbox property
        // set in Phone.start.
        List<String> lines = Files.readAllLines(outbox.toPath());
        assertEquals("to +4912345: " + AppEngine.formatText(AppEngine.getText(39), new String[] {"0"}),
                lines.get(lines.size() - 1));
    }

    @Test
    public void l_tellAFriendRefusesEmptyAndBadNumbersAndCancels() throws Exception {
        File outbox = new File("target/sms-outbox.txt");
        outbox.delete();
        Form form = openForm();
        // With no number typed, sending leaves a Form on screen whose item 1 still shows the
        // message text.
        command(form, "sendCommand");
        Phone.press(Phone.FIRE);
        form = (Form) Display.getDisplay(GameApp.getInstance()).getCurrent();
        assertEquals(AppEngine.formatText(AppEngine.getText(39), new String[] {"0"}),
                ((javax.microedition.lcdui.StringItem) form.get(1)).getText());
        command(form, "cancelCommand");
        Phone.waitFor(0);
        form = openForm();
        ((TextField) form.get(0)).setString("12ab");
        // A number with letters is refused too; the outbox file must not exist after both
        // attempts.
        command(form, "sendCommand");
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
        choose(4);
        Phone.waitFor(30);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
        assertFalse(outbox.exists());
    }

    @Test
    public void m_profileShowsTheOfflinePanelUntilAKey() {
        choose(0);
        Phone.waitFor(34);
        // Any key closes the off-line profile panel and returns to the main menu.
        Phone.press('5');
        Phone.waitFor(0);
    }

    @Test
    public void y_unlockCodeOpensEveryLevel() {
        // This key sequence on the main menu opens screen 26, which returns to screen 0 with every
        // level unlocked.
        Phone.press('7', '8', '7', '3', '7', '2', '7', '2', '4', '6');
        Phone.waitFor(26);
        Phone.waitFor(0);
        for (int i = 0; i < 24; i++) {
            assertTrue(FixedMath.levelUnlocked[i]);
        }
        // From now on nothing is saved: a reset leaves the stored progress as it was.
        choose(1);
        Phone.waitFor(12);
        choose(2);
        Phone.waitFor(13);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        // The reset clears the last level's score in memory, and the newStart after it brings back
        // the score i stored, so the reset was not saved.
        assertEquals(0, FixedMath.levelScores[23]);
        newStart();
        assertTrue(FixedMath.levelScores[23] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
    }

    @Test
    public void z_exitEndsTheProgram() {
        // Main-menu item 5 is Exit and sets quitRequested on the app.
        choose(5);
        assertTrue(GameApp.getInstance().quitRequested);
        // The loop has ended: nothing takes a key from the queue any more.
        AppEngine.canvas.keyPressed(Phone.FIRE);
        Phone.sleep(500);
        // After a pause long enough for the loop to take a key, the pressed key is still queued,
        // showing the loop has stopped.
        assertFalse(AppEngine.input.isEmpty());
    }
}
