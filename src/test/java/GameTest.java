/*
 * Plays the game end to end in MicroEmulator's headless host on a 176 by 208 device, pressing keys
 * through the canvas and reading and setting the static fields of DCMIDlet and the menus directly.
 * One MIDlet runs for the whole class: startMidlet brings it to the main menu, and the tests run
 * in name order, a to i, each starting and ending there. Later tests depend on earlier ones: c
 * deletes the records, so in d the course and hole lists hold one entry each. Waiting polls the
 * state, as the game loop runs on the display's thread, apart from the test's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Drives the real MIDlet in MicroEmulator's headless host through GameCanvas.keyPressed, as a player would.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * UP, DOWN and FIRE are the MIDP key codes of keys 2, 8 and 5; here RIGHT serves as back and
     * pause, and LEFT sends the purchase message.
     */
    private static final int LEFT = -6, RIGHT = -7, UP = 50, DOWN = 56, FIRE = 53;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The splash (20) and the intro (21) each leave on a key, then RIGHT leaves 6437 for the
        // main menu (3).
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "DCMIDlet"});
        waitFor(20);
        press(FIRE);
        waitFor(21);
        press(FIRE);
        waitFor(6437);
        press(RIGHT);
        waitFor(3);
    }

    @Before
    public void atMainMenu() throws Exception {
        // Each test must end on the main menu; the cursor goes back to the first item.
        assertEquals(3, DCMIDlet.state);
        MenuScreen.selectedIndex = 0;
        Thread.sleep(100);
    }

    // Keys reach the canvas on the MIDlet's event thread, between the game loop's ticks, as the host's keys do.
    static void key(final int key, final boolean down) {
        Display.getDisplay(DCMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                if (down)
                    DCMIDlet.canvas.keyPressed(key);
                else
                    DCMIDlet.canvas.keyReleased(key);
            }
        });
    }

    static void press(int key) throws InterruptedException {
        key(key, true);
        key(key, false);
        // 100 ms is two to three 40 ms ticks, so the key is handled before the next one.
        Thread.sleep(100);
    }

    // Held for a few ticks of the game loop, as turning and looking around want.
    static void hold(int key) throws InterruptedException {
        key(key, true);
        // 150 ms is about four ticks, each turning the aim 3 degrees or moving the view 6 pixels.
        Thread.sleep(150);
        key(key, false);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 300 × 20 ms = 6 s, then fails with the state, power, speed and held
        // keys.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue("state " + DCMIDlet.state + " power " + DCMIDlet.power + " charging " + DCMIDlet.charging + " speed " + DCMIDlet.speedX + "," + DCMIDlet.speedY + " keys " + GameCanvas.keyState, condition.getAsBoolean());
    }

    static void waitFor(final int state) throws InterruptedException {
        until(() -> DCMIDlet.state == state);
        Thread.sleep(100);
    }

    static void menu(int item) throws InterruptedException {
        // Steps down until the cursor reaches item, wrapping past the last entry when item lies
        // above.
        while (MenuScreen.selectedIndex != item)
            press(DOWN);
        press(FIRE);
    }

    // Key 5 on a dialog, once its box has grown, until it hands on to the next state.
    static void closeDialog(int next) throws InterruptedException {
        int dialog = DCMIDlet.state;
        // A press that comes too early does nothing, so up to 30 are tried, about 3 s.
        for (int i = 0; i < 30 && DCMIDlet.state == dialog; i++)
            press(FIRE);
        waitFor(next);
    }

    // Holds 5 until the power reaches the given value, releases it, and waits for the ball to stop.
    static void shoot(int power) throws InterruptedException {
        int state = DCMIDlet.state;
        key(FIRE, true);
        // Power grows by 2 per tick, so polling every millisecond releases it at the first even
        // value at or above power. The second loop ends when the ball stops or the state moves on.
        while (DCMIDlet.power < power && DCMIDlet.state == state)
            Thread.sleep(1);
        key(FIRE, false);
        Thread.sleep(100);
        while (DCMIDlet.state == state && (DCMIDlet.speedX != 0 || DCMIDlet.speedY != 0))
            Thread.sleep(5);
        Thread.sleep(100);
    }

    // The power that stops the ball a little past the hole, rolled straight at it from where it lies.
    static int powerToHole() {
        double dx = DCMIDlet.scene.holeX - (DCMIDlet.ballX >> 8), dy = DCMIDlet.scene.holeY - (DCMIDlet.ballY >> 8);
        double distance = Math.sqrt(dx * dx + dy * dy) + 6;
        double friction = 102 / 256.0;
        // Each tick the ball travels its speed v pixels and then loses f = 102/256, so it covers
        // about v²/(2f) + v/2; solving that for the distance gives v, and * 100 / 16 undoes play's
        // speed formula. For a hole 94 pixels away: d = 100, v ≈ 8.73, power 55.
        double speed = -friction / 2 + Math.sqrt(friction * friction / 4 + 2 * friction * distance);
        return (int) Math.ceil(speed * 100 / 16);
    }

    static void missHole() throws InterruptedException {
        // shoot(2) gives speed 2 * 16 * 256 / 100 = 81, less than one tick's friction of 102, so
        // the ball creeps a fraction of a pixel and stops; nine such strokes end the hole unholed.
        for (int i = 0; i < 9; i++)
            shoot(2);
    }

    static void holeIt() throws InterruptedException {
        // roll re-aims at the hole after each stop, so each shot is measured afresh from where the
        // ball lies.
        while (DCMIDlet.state == 36)
            shoot(powerToHole());
    }

    // Pause in play, then the pause menu's last item.
    static void quitToMainMenu() throws InterruptedException {
        press(RIGHT);
        waitFor(0);
        menu(3);
        waitFor(3);
    }

    // Single play as 莫飞, course 0, up to map select.
    static void mapSelect() throws InterruptedException {
        mode(0);
        waitFor(15);
        menu(0);
        waitFor(13);
        press(FIRE);
        waitFor(14);
    }

    // Main menu → mode menu → the given mode's item.
    static void mode(int item) throws InterruptedException {
        menu(0);
        waitFor(11);
        menu(item);
    }

    @Test
    public void a_startUpReachesMainMenuWhere2And8MoveTheCursor() throws Exception {
        // From item 0, DOWN gives 1, and two UPs go back past 0 to 7, the last of eight items.
        press(DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        press(UP);
        press(UP);
        assertEquals(7, MenuScreen.selectedIndex);
        assertEquals(3, MenuScreen.screen);
    }

    @Test
    public void b_mainMenuItemsOpenTheirScreensAndGoBack() throws Exception {
        // Each main menu item opens its screen: 0 the mode menu (11), 2 state 110, 4 help (5),
        // whose text scrolls while 8 is held, 5 state 10; RIGHT brings each back to 3, and item 6
        // leaves the state at 3.
        menu(0);
        waitFor(11);
        press(RIGHT);
        waitFor(3);
        menu(2);
        waitFor(110);
        press(RIGHT);
        waitFor(3);
        menu(4);
        waitFor(5);
        key(DOWN, true);
        Thread.sleep(300);
        key(DOWN, false);
        assertTrue(MenuScreen.helpText.scrollY > 0);
        press(RIGHT);
        waitFor(3);
        menu(5);
        waitFor(10);
        press(RIGHT);
        waitFor(3);
        menu(6);
        assertEquals(3, DCMIDlet.state);
    }

    @Test
    public void c_settingsSwitchSoundAndDeleteRecordsButNotSmsFlags() throws Exception {
        // A high score and a purchase flag are set first, so deletion can be seen to clear the one
        // and keep the other.
        MenuScreen.updateHighScore(700);
        SaveStore.setFlag("SMS_SAVE_GAME", 1);
        menu(3);
        waitFor(4);
        // Item 1 switches sound on and a second press off; item 0 deletes the records.
        press(DOWN);
        press(FIRE);
        until(() -> MenuScreen.soundOn && DCMIDlet.musicEnabled);
        press(FIRE);
        until(() -> !MenuScreen.soundOn && !DCMIDlet.musicEnabled);
        press(UP);
        press(FIRE);
        waitFor(114);
        // The deleted-records dialog (114) waits for a key rather than closing by itself.
        Thread.sleep(500);
        assertEquals(114, DCMIDlet.state);
        assertEquals(0, MenuScreen.highScore);
        assertEquals(null, GameCanvas.loadRecord("hs"));
        assertEquals(1, SaveStore.getFlag("SMS_SAVE_GAME"));
        // The flag is cleared again so that the purchase test starts unpaid.
        SaveStore.setFlag("SMS_SAVE_GAME", 0);
        closeDialog(4);
        press(RIGHT);
        waitFor(3);
    }

    @Test
    public void d_singlePlayScoresHolesAndUnlocksTheNext() throws Exception {
        // Player item 1 picks the second player; with nothing unlocked each list has one entry, so
        // DOWN leaves the cursor on 0.
        mode(0);
        waitFor(15);
        menu(1);
        waitFor(13);
        assertEquals(2, DCMIDlet.modePlayers[0]);
        press(DOWN);
        assertEquals(0, MenuScreen.selectedIndex);
        press(FIRE);
        waitFor(14);
        press(DOWN);
        assertEquals(0, MenuScreen.selectedIndex);
        press(FIRE);
        waitFor(33);
        closeDialog(36);
        holeIt();
        waitFor(34);
        int strokes = DCMIDlet.roundStats[1], coins = DCMIDlet.roundStats[2];
        // Holed within four strokes, so the first four entries of the stroke table apply, plus 50
        // per coin.
        int score = new int[] {1000, 800, 600, 500}[strokes - 1] + 50 * coins;
        assertTrue(coins >= 1);
        assertEquals(score, DCMIDlet.modeScores[0]);
        closeDialog(37);
        assertEquals(4, DCMIDlet.menuMode);
        assertEquals(score, DCMIDlet.levelScores[0]);
        // Finishing hole 0, the newest unlocked one, unlocks hole 1 and sets its best and the high
        // score.
        assertEquals(1, DCMIDlet.unlockedTracks);
        assertEquals(score, MenuScreen.highScore);
        press(FIRE);
        waitFor(33);
        assertEquals(1, DCMIDlet.curTrack);
        closeDialog(36);
        press(RIGHT);
        waitFor(0);
        press(RIGHT);
        waitFor(36);
        // Showing another screen during play, as a call would, brings the game to the pause state
        // (0); RIGHT resumes it.
        Display display = Display.getDisplay(DCMIDlet.instance);
        display.setCurrent(new Form("来电"));
        Thread.sleep(300);
        display.setCurrent(DCMIDlet.canvas);
        waitFor(0);
        press(RIGHT);
        waitFor(36);
        // Nine strokes without holing: only coins score, and hole 1 was the newest, so 2 holes are
        // unlocked.
        missHole();
        waitFor(34);
        assertEquals(9, DCMIDlet.roundStats[1]);
        assertEquals(50 * DCMIDlet.roundStats[2], DCMIDlet.modeScores[0]);
        assertEquals(2, DCMIDlet.unlockedTracks);
        closeDialog(37);
        press(FIRE);
        waitFor(33);
        closeDialog(36);
        quitToMainMenu();
    }

    @Test
    public void e_doublePlayTakesTurnsAndSlidesThePlayersWhenTheLeadChanges() throws Exception {
        mode(1);
        waitFor(13);
        press(FIRE);
        waitFor(14);
        press(FIRE);
        waitFor(33);
        assertEquals(1, DCMIDlet.modePlayers[0]);
        closeDialog(36);
        // Player 1 misses and scores only coins, then player 2 holes it, so the lead passes from 1
        // to 2 and the slide starts; the next hole goes back to player 1.
        missHole();
        waitFor(34);
        closeDialog(37);
        assertEquals(1, DCMIDlet.menuMode);
        press(FIRE);
        waitFor(33);
        assertEquals(2, DCMIDlet.modePlayers[0]);
        closeDialog(36);
        holeIt();
        waitFor(34);
        closeDialog(37);
        assertEquals(2, DCMIDlet.leader);
        assertEquals(1, DCMIDlet.previousLeader);
        assertTrue(ProgressScreen.animOffset > 0);
        press(FIRE);
        waitFor(33);
        assertEquals(1, DCMIDlet.modePlayers[0]);
        assertEquals(1, DCMIDlet.curTrack);
        closeDialog(36);
        quitToMainMenu();
    }

    @Test
    public void f_tutorialWalksThroughItsSteps() throws Exception {
        // Dialogs 100 and 101 lead on, turning with key 4 (52) ends 102, a shot's stop ends 104,
        // looking with key 1 (49) ends 106, and the last dialog leads to the board with menuMode
        // 5.
        mode(2);
        waitFor(100);
        closeDialog(101);
        closeDialog(102);
        hold(52);
        waitFor(103);
        closeDialog(104);
        shoot(20);
        waitFor(105);
        closeDialog(106);
        hold(49);
        waitFor(107);
        closeDialog(37);
        assertEquals(5, DCMIDlet.menuMode);
        press(FIRE);
        waitFor(3);
    }

    @Test
    public void g_quickStartPlaysOneTrialHole() throws Exception {
        mode(3);
        waitFor(33);
        // Unpaid, quick start picks from holes 0 to 3.
        assertTrue(DCMIDlet.trackIndex <= 3);
        closeDialog(36);
        missHole();
        waitFor(34);
        closeDialog(37);
        assertEquals(6, DCMIDlet.menuMode);
        press(FIRE);
        waitFor(3);
    }

    @Test
    public void h_savedGameIsContinuedAndRestored() throws Exception {
        mapSelect();
        press(FIRE);
        waitFor(33);
        closeDialog(36);
        holeIt();
        closeDialog(37);
        int total = DCMIDlet.roundStats[0];
        press(FIRE);
        waitFor(33);
        closeDialog(36);
        // After a shot, the pause menu's item 2 puts the ball back on the tee with no strokes.
        shoot(30);
        press(RIGHT);
        waitFor(0);
        menu(2);
        waitFor(36);
        assertEquals(0, DCMIDlet.roundStats[1]);
        assertEquals(DCMIDlet.scene.teeX, DCMIDlet.ballX >> 8);
        quitToMainMenu();
        // The hole and total in memory are spoiled, so continuing (main menu item 1) must read
        // them back from the save written when hole 1 began.
        DCMIDlet.curTrack = 7;
        DCMIDlet.roundStats[0] = 0;
        menu(1);
        waitFor(33);
        assertEquals(1, DCMIDlet.curTrack);
        assertEquals(total, DCMIDlet.roundStats[0]);
        closeDialog(36);
        quitToMainMenu();
    }

    // Opens the fifth hole from map select, which the trial keeps behind the SMS purchase.
    static void fifthHole() throws InterruptedException {
        mapSelect();
        menu(4);
        waitFor(2464);
        // startHole sets smsState back to 0 on each visit to the gate.
        assertEquals(0, SaveStore.smsState);
    }

    @Test
    public void i_purchaseOpensTheFifthHoleOnlyWhenPaid() throws Exception {
        // With four holes unlocked, the fifth, index 4, appears on the hole list.
        DCMIDlet.unlockedTracks = 4;
        fifthHole();
        press(RIGHT);
        waitFor(3);
        fifthHole();
        // Unpaid, the send ends in smsState 2 and sets neither flag.
        press(LEFT);
        until(() -> SaveStore.smsState == 2);
        press(RIGHT);
        waitFor(3);
        assertEquals(0, SaveStore.getFlag("SMS_FOUR_SMALL_LEVEL") + SaveStore.getFlag("SMS_THREE_BIG_STAGE"));

        // Once paid, two sends are needed: after the first, smsPoint is 1, and after the second
        // the fifth hole opens with both flags set.
        SmsSender.setPaid(true, 0);
        fifthHole();
        press(LEFT);
        until(() -> SaveStore.smsState == 1);
        press(RIGHT);
        assertEquals(1, GameCanvas.smsPoint);
        press(LEFT);
        until(() -> SaveStore.smsState == 1);
        press(RIGHT);
        waitFor(33);
        assertEquals(4, DCMIDlet.trackIndex);
        assertEquals(2, SaveStore.getFlag("SMS_FOUR_SMALL_LEVEL") + SaveStore.getFlag("SMS_THREE_BIG_STAGE"));
    }
}
