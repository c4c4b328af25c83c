/*
 * Runs the game as a state machine stepped by run, which requeues itself on the display's serial
 * queue about every 40 ms, together with the golf play and the saved records. setState enters a
 * state and does its entry work at once, while other code may set nextState and let the next tick
 * switch. In play, play turns held keys into looking, turning and charging, roll moves the ball
 * until it stops, and endHole scores the hole and writes progress. Everything lives in static
 * fields shared with the canvas, menus and SceneRenderer, and teeUp needs DCMIDlet.scene built for
 * the current hole first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DCMIDlet extends MIDlet implements Runnable {
    public static DCMIDlet instance;
    public static GameCanvas canvas;
    public static SceneRenderer scene;
    /**
     * state is -1 until startApp calls setState(20). While state is 123, the loading state,
     * nextState holds where to go once loading ends, and loadStep counts its steps, with -1
     * meaning done.
     */
    public static int state = -1, nextState = -1, loadStep = -1, timer, pendingProgress;
    public static int screenWidth, screenHeight, randomSeed;
    public static boolean paused, interrupted, canPaint, musicEnabled, hashKeyEnabled;
    public static Image splashImage, introImage, logoImage, operatorLogoImage;
    public static Image[] playerImages;
    public static String[] playerNames, playerTags;
    // gameData[0] the tune playing, gameData[2] the course.
    public static int[] musicIds, gameData = {-1, 0, 0};
    public static int gameMode, menuMode, menuIndex, curCourse, curTrack, trackIndex, unlockedTracks, maxCourse;
    public static int leader = 1, previousLeader = 1;
    // modePlayers[0] the player at the tee (1 莫飞, 2 贾茹), modeScores[0] the last hole's score.
    public static int[] modePlayers = {1}, modeScores = new int[1], playerScores = new int[2];
    // The round total, then the strokes and coins of the hole in play.
    public static int[] roundStats = new int[3];
    /**
     * Best score per hole, indexed by course * 9 + track; 99 entries cover indexes 0 to 98.
     */
    public static short[] levelScores = new short[99];

    // The ball in play: position and speed in 1/256 pixel, aim as a unit vector, power 0..100.
    static int ballX, ballY, speedX, speedY, power, lookX, lookY;
    /**
     * Aim points straight right until teeUp turns it toward the hole.
     */
    static double aimX = 1, aimY;
    static boolean charging, holed;
    /**
     * One flag per coin of the current scene; teeUp makes a fresh array for each hole.
     */
    static boolean[] coinTaken;
    /**
     * The state that a pause or an interruption returns to.
     */
    static int resumeState = 36;
    private static int stateTime;
    private static long lastTick;
    /**
     * Points for holing out, indexed by strokes - 1: one stroke gives 1000, nine give 50.
     */
    private static final int[] STROKE_SCORES = {1000, 800, 600, 500, 400, 300, 200, 100, 50};

    protected void startApp() {
        // Setup runs only on the first start; a startApp after pauseApp only resumes the loop.
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas(this);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            GameCanvas.initCaches();
            GameCanvas.initMusicIds();
            loadProgress();
            MenuScreen.loadHighScore();
            GameCanvas.loadSmsFlags();
            randomSeed = (int) System.currentTimeMillis();
            splashImage = GameCanvas.loadImageFile("/res/menu/splash.png");
            introImage = GameCanvas.loadImageFile("/res/menu/intro.png");
            canPaint = true;
            setState(20);
            Display.getDisplay(this).setCurrent(canvas);
        }
        paused = false;
        // lastTick is reset so that the first tick after a resume does not count the paused time.
        lastTick = System.currentTimeMillis();
        // run requeues itself only while not paused, so after pauseApp this call is what restarts
        // the loop.
        Display.getDisplay(this).callSerially(this);
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
        GameCanvas.stopMusic();
    }

    /**
     * Clears held keys, slots and stateTime, then does the entry work of the few states that have
     * any. For 123 nextState is left alone as the target after loading; for any other s, nextState
     * = s stops run from switching again on the next tick.
     */
    public static void setState(int s) {
        state = s;
        if (s == 123)
            loadStep = 0;
        else
            nextState = s;
        stateTime = 0;
        GameCanvas.keyState = 0;
        GameCanvas.resetSlots();
        switch (s) {
        case 33:
            // Each hole starts from the tee, and in gameMode 4 and 1 the game is saved at the
            // start of every hole.
            teeUp();
            resumeState = 36;
            if (gameMode == 4 || gameMode == 1)
                saveCurGame();
            // The dialog's command 102 goes to resumeState, set to 36 just above, so closing it
            // starts play.
            ProgressScreen.setMessage(MenuScreen.courseNames[curCourse] + " 第" + (curTrack + 1) + "洞\n"
                    + playerNames[modePlayers[0]], 102);
            break;
        case 36:
            GameCanvas.selectSlot(9, 3);
            break;
        case 100:
            teeUp();
            // Command 170 on this dialog moves the tutorial on to state 101.
            ProgressScreen.setMessage("欢迎来到游戏教程！", 170);
            break;
        case 114:
            ProgressScreen.setMessage("记录已删除", 115);
            break;
        case 2464:
            GameCanvas.startSms();
            break;
        }
        GameCanvas.updateMusic();
        ProgressScreen.handleAction();
    }

    public void run() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTick);
        lastTick = now;
        timer += elapsed;
        stateTime += elapsed;
        // A nextState set by other code, as the menus do, is taken at the start of a tick; during
        // loading nextState is the target and must not be taken early.
        if (nextState != state && state != 123)
            setState(nextState);
        if (interrupted) {
            interrupted = false;
            // An interruption in play saves the state and pauses (0); elsewhere only the sound is
            // resumed.
            if (inPlay()) {
                resumeState = state;
                setState(0);
            } else
                GameCanvas.resumeSound();
        }
        switch (state) {
        case 20:
            // The splash leaves after 2 s or on any key, and its image is dropped once it is no
            // longer shown.
            if (stateTime > 2000 || GameCanvas.keyQueueSize > 0) {
                splashImage = null;
                setState(120);
            }
            break;
        case 120:
            if (stateTime > 1500) {
                nextState = 21;
                setState(123);
            }
            break;
        case 123:
            if (loadStep == -1) {
                setState(nextState);
            } else {
                // One loading step per tick. Progress is out of 28 steps, e.g. loadStep 14 gives
                // 50; if this call finished loading, loadStep is -1 and 100 is shown.
                GameCanvas.loadResources();
                pendingProgress = loadStep == -1 ? 100 : loadStep * 100 / 28;
            }
            break;
        case 21:
            if (stateTime > 2000 || GameCanvas.keyQueueSize > 0)
                setState(6437);
            break;
        case 28:
            // State 28 takes the mode, player and scores from the save, then starts its hole.
            readSave(true);
            startHole();
            break;
        case 36:
        case 102:
        case 104:
        case 106:
            play();
            break;
        case 37:
            // The leader slide counts down in milliseconds on the score board only.
            if (ProgressScreen.animOffset > 0)
                ProgressScreen.animOffset -= elapsed;
            break;
        }
        // A pending message is turned into a dialog once and then cleared.
        if (ProgressScreen.message != null) {
            ProgressScreen.showDialog(ProgressScreen.message);
            ProgressScreen.message = null;
        }
        ProgressScreen.tick(elapsed);
        // Keys queued since the last tick go first to the dialog layer; on the score board (37)
        // they are also its commands, and in play an action of 3 goes to GameLauncher as command
        // key. Emptying the queue means each key is handled on one tick only.
        for (int i = 0; i < GameCanvas.keyQueueSize; i++) {
            int key = GameCanvas.keyQueue[i];
            int action = GameCanvas.keyActions[i];
            ProgressScreen.keyPressed(key, action);
            if (state == 37)
                ProgressScreen.sendKeyCommand(key, action);
            else if (action == 3 && inPlay())
                GameLauncher.handleCommand(new int[] {1, key});
        }
        GameCanvas.keyQueueSize = 0;
        canvas.repaint();
        canvas.serviceRepaints();
        if (!paused) {
            // Paces ticks to 40 ms: a tick that took 15 ms sleeps 25 ms, one that took over 40 ms
            // does not sleep.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                if (wait > 0)
                    Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
            Display.getDisplay(this).callSerially(this);
        }
    }

    // Starts the hole curCourse/curTrack: behind the trial gate from the fifth hole on, else loading, then its intro.
    static void startHole() {
        // Holes count across courses, e.g. course 0, track 4 gives 4 and course 1, track 0 gives
        // 9. Indexes 0 to 3 are free; from 4 on both purchase flags are needed.
        trackIndex = curCourse * 9 + curTrack;
        if (trackIndex >= 4 && !purchased()) {
            GameCanvas.smsPoint = 0;
            SaveStore.smsState = 0;
            setState(2464);
            return;
        }
        // The hole loads first (123) and then opens its intro (33).
        nextState = 33;
        setState(123);
    }

    private static boolean inPlay() {
        return state == 36 || state == 102 || state == 104 || state == 106;
    }

    static boolean purchased() {
        return GameCanvas.fourSmallLevelSent == 1 && GameCanvas.threeBigStageSent == 1;
    }

    static int playerTotal() {
        // Double play (1) shows the current player's sum, any other mode the round total.
        return gameMode == 1 ? playerScores[modePlayers[0] - 1] : roundStats[0];
    }

    private static void teeUp() {
        roundStats[1] = 0;
        roundStats[2] = 0;
        holed = charging = false;
        power = speedX = speedY = lookX = lookY = 0;
        // Positions are kept in 1/256 pixel, so << 8 turns a field pixel into that unit.
        ballX = scene.teeX << 8;
        ballY = scene.teeY << 8;
        coinTaken = new boolean[scene.coinX.length];
        aimAtHole();
        gameData[2] = curCourse;
    }

    private static void aimAtHole() {
        double dx = scene.holeX - (ballX >> 8);
        double dy = scene.holeY - (ballY >> 8);
        double length = Math.sqrt(dx * dx + dy * dy);
        // With the ball on the hole the length is 0, and the previous aim is kept.
        if (length > 0) {
            aimX = dx / length;
            aimY = dy / length;
        }
    }

    // One tick of play: look around with 1/3/7/9, turn with 4/6, hold 5 for power and release to shoot.
    private static void play() {
        int keys = GameCanvas.keyState;
        if ((keys & 0xf) != 0) {
            // Each of the four low bits is one diagonal: bit 1 moves the view up-left, 2 up-right,
            // 4 down-left and 8 down-right, 6 pixels per tick.
            lookX += ((keys & 0xa) != 0 ? 6 : 0) - ((keys & 0x5) != 0 ? 6 : 0);
            lookY += ((keys & 0xc) != 0 ? 6 : 0) - ((keys & 0x3) != 0 ? 6 : 0);
            // The view may move at most one field width or height away from the ball.
            lookX = Math.max(-scene.fieldW, Math.min(scene.fieldW, lookX));
            lookY = Math.max(-scene.fieldH, Math.min(scene.fieldH, lookY));
            // Looking around ends tutorial step 106.
            if (state == 106)
                setState(107);
        } else {
            // Letting go of the look keys snaps the view back onto the ball.
            lookX = lookY = 0;
        }
        // While the ball rolls, turning and charging are ignored.
        if (speedX != 0 || speedY != 0) {
            roll();
            return;
        }
        // Each turn direction answers to either of two bits; -1 turns by -3 degrees.
        int turn = (keys & 0x400040) != 0 ? -1 : (keys & 0x800080) != 0 ? 1 : 0;
        if (turn != 0 && !charging) {
            // A rotation by 3 degrees per tick, which keeps the aim a unit vector.
            double sin = Math.sin(Math.toRadians(3 * turn)), cos = Math.cos(Math.toRadians(3 * turn));
            double x = aimX * cos - aimY * sin;
            aimY = aimX * sin + aimY * cos;
            aimX = x;
            // Turning ends tutorial step 102.
            if (state == 102)
                setState(103);
        }
        if ((keys & 1024) != 0) {
            charging = true;
            // Power grows by 2 per tick, so full power takes 50 ticks, about 2 s.
            power = Math.min(100, power + 2);
        } else if (charging) {
            // Full power gives 100 * 16 * 256 / 100 = 4096, 16 pixels per tick; the stroke is
            // counted on release.
            int speed = power * 16 * 256 / 100;
            speedX = (int) (aimX * speed);
            speedY = (int) (aimY * speed);
            roundStats[1]++;
            charging = false;
            power = 0;
        }
    }

    // Moves the ball one tick in four steps, so that it passes no coin or hole by, then slows it.
    private static void roll() {
        // Speed is taken before moving, and is used both for the hole test and for friction.
        double speed = Math.sqrt((double) speedX * speedX + (double) speedY * speedY);
        for (int step = 0; step < 4 && !holed; step++) {
            // Four quarter moves: at speed 4096 each is 1024, 4 pixels.
            ballX += speedX / 4;
            ballY += speedY / 4;
            // At a field edge the ball bounces back and is put on the edge.
            if (ballX < 0 || ballX > scene.fieldW << 8) {
                speedX = -speedX;
                ballX = Math.max(0, Math.min(scene.fieldW << 8, ballX));
            }
            if (ballY < 0 || ballY > scene.fieldH << 8) {
                speedY = -speedY;
                ballY = Math.max(0, Math.min(scene.fieldH << 8, ballY));
            }
            for (int i = 0; i < coinTaken.length; i++) {
                // Coins are taken within 7 pixels, each once, and counted for the hole.
                if (!coinTaken[i] && near(scene.coinX[i], scene.coinY[i], 7)) {
                    coinTaken[i] = true;
                    roundStats[2]++;
                }
            }
            // The ball drops only within 5 pixels and at 5 * 256 = 1280 or slower, 5 pixels per
            // tick; a faster ball rolls over the hole.
            if (near(scene.holeX, scene.holeY, 5) && speed <= 5 * 256) {
                holed = true;
                ballX = scene.holeX << 8;
                ballY = scene.holeY << 8;
                // Zero speed makes the friction step below stop the ball.
                speed = 0;
            }
        }
        // Friction takes 102 off the speed each tick and scales both parts to match: speed 1024
        // becomes 922. Math.max keeps a speed of 0 from dividing by zero.
        double slower = Math.max(0, speed - 102);
        speedX = (int) (speedX * slower / Math.max(speed, 1));
        speedY = (int) (speedY * slower / Math.max(speed, 1));
        if (speedX == 0 && speedY == 0) {
            // On stopping, play ends the hole once holed or after 9 strokes, ends tutorial step
            // 104, or else re-aims at the hole for the next shot.
            if (state == 36 && (holed || roundStats[1] >= 9))
                endHole();
            else if (state == 104)
                setState(105);
            else
                aimAtHole();
        }
    }

    private static boolean near(int x, int y, int distance) {
        int dx = (ballX >> 8) - x;
        int dy = (ballY >> 8) - y;
        // Compares squared whole-pixel distances, so no square root is needed.
        return dx * dx + dy * dy <= distance * distance;
    }

    // The hole is over: score it by the stroke table and coins, keep progress, show the result (34).
    private static void endHole() {
        int strokes = roundStats[1];
        // Holed in 2 strokes with 1 coin gives 800 + 50 = 850; not holed, only the coins count.
        int score = (holed ? STROKE_SCORES[strokes - 1] : 0) + 50 * roundStats[2];
        modeScores[0] = score;
        if (gameMode == 1) {
            playerScores[modePlayers[0] - 1] += score;
            // A tie keeps the current leader, so the lead changes only when the other player is
            // strictly ahead.
            int newLeader = playerScores[0] > playerScores[1] ? 1 : playerScores[1] > playerScores[0] ? 2 : leader;
            if (newLeader != leader) {
                previousLeader = leader;
                // A lead change starts a 1500 ms slide, counted down on the score board.
                ProgressScreen.animOffset = 1500;
            }
            leader = newLeader;
        } else {
            roundStats[0] += score;
        }
        // Each hole keeps its best score.
        if (score > levelScores[trackIndex])
            levelScores[trackIndex] = (short) score;
        // Only finishing the newest unlocked hole unlocks the next, up to index 98.
        if (trackIndex == unlockedTracks && unlockedTracks < 98)
            unlockedTracks++;
        saveProgress();
        MenuScreen.updateHighScore(playerTotal());
        ProgressScreen.setMessage("杆数：" + strokes + "\n钱币：" + roundStats[2] + "\n得分：" + score, 121);
        setState(34);
    }

    private static void loadProgress() {
        try {
            // Layout is one int of unlocked holes, then 99 shorts of best scores, 202 bytes. If
            // anything fails, the values read so far stay and the rest keep their defaults.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("progress")));
            unlockedTracks = in.readInt();
            for (int i = 0; i < levelScores.length; i++)
                levelScores[i] = in.readShort();
        } catch (Exception e) {
        }
    }

    private static void saveProgress() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(unlockedTracks);
            for (int i = 0; i < levelScores.length; i++)
                out.writeShort(levelScores[i]);
            GameCanvas.saveRecord("progress", bout.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveCurGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // Eight ints, 32 bytes, in the order readSave reads them back.
            out.writeInt(gameMode);
            out.writeInt(curCourse);
            out.writeInt(curTrack);
            out.writeInt(modePlayers[0]);
            out.writeInt(roundStats[0]);
            out.writeInt(playerScores[0]);
            out.writeInt(playerScores[1]);
            out.writeInt(leader);
            GameCanvas.saveRecord("save", bout.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads the saved game's hole into curCourse/curTrack, and with all its mode, player and scores too.
    private static boolean readSave(boolean all) {
        try {
            // On a failed read it returns false, and any fields read before the failure keep their
            // new values.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("save")));
            int mode = in.readInt();
            curCourse = in.readInt();
            curTrack = in.readInt();
            // Without all, only the first three ints are read, yet curCourse and curTrack still
            // change, so hasSavedGame moves the current hole to the saved one.
            if (all) {
                gameMode = mode;
                modePlayers[0] = in.readInt();
                roundStats[0] = in.readInt();
                playerScores[0] = in.readInt();
                playerScores[1] = in.readInt();
                previousLeader = leader = in.readInt();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasSavedGame() {
        return readSave(false);
    }

    public static void restoreGame() {
        if (readSave(true)) {
            trackIndex = curCourse * 9 + curTrack;
            // The scene for the restored hole must exist before teeUp reads its tee and coins.
            scene = new SceneRenderer(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            teeUp();
            resumeState = 36;
        }
    }

    public static void resetRecords() {
        // Progress and the high score are cleared in memory, and the three records are written
        // with null.
        unlockedTracks = 0;
        levelScores = new short[99];
        MenuScreen.highScore = 0;
        GameCanvas.saveRecord("progress", null);
        GameCanvas.saveRecord("save", null);
        GameCanvas.saveRecord(MenuScreen.recordName, null);
    }
}
