/*
 * Implements the full-screen canvas and a set of static helpers that the midlet's state machine
 * calls, with `DCMIDlet.state` deciding what each key event and paint does. Key presses go into a
 * 16-entry queue and, in some states, into a bitmask (`keyState`); they are also passed straight
 * to the menu, score, SMS or access-dialog handler. Other parts cover staged resource loading,
 * MIDI music and sound players, record-store persistence and packed-id lookups for strings and
 * resources. They also handle soft-key slot assignment and the paid-SMS dialog. `initCaches` must
 * run before `loadResources` step 0, because command registration writes into the hashtables it
 * creates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    /**
     * The midlet is shared by every static helper, and it must be set by the constructor before
     * any player, request or `callSerially` call uses it.
     */
    public static DCMIDlet midlet;
    /**
     * `leftSlot` and `rightSlot` hold the command ids bound to the two soft keys, with -1 meaning
     * empty. `lineHeight` is the font height plus 6 pixels of padding, set in `initCaches`.
     */
    private static int leftSlot, rightSlot, lineHeight;
    /**
     * `soundId` and `soundLoop` are remembered so that `resumeSound` can rebuild a closed player.
     * `soundOn` and `musicOn` are 0 when off and 3 when on, as set by `setMusicEnabled`.
     */
    private static int soundId, soundLoop, soundOn, musicOn;
    private static Player musicPlayer, soundPlayer;
    /**
     * `commandTable` stores four entries per command under different high-byte prefixes of the id.
     * `imageCache` maps packed resource ids to loaded images.
     */
    private static Hashtable commandTable, imageCache;
    /**
     * These hold the priorities of the commands in the two slots. `selectSlot` compares them to
     * decide placement, and they are only meaningful while the matching slot is not -1.
     */
    private static int leftPriority, rightPriority;

    public static boolean keyEventPending;
    public static int keyState;
    /**
     * `keyQueue` and `keyActions` are parallel arrays holding the translated code and the action.
     * The action is 0 for press, 1 for release, 2 for repeat and 3 for a soft-key command.
     * `keyQueueSize` counts the valid entries.
     */
    public static int[] keyQueue, keyActions;
    public static int keyQueueSize;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image[] images;

    public GameCanvas(DCMIDlet aMidlet) {
        // Full-screen mode lets paint code draw over the whole 176x208 area it assumes, soft-key
        // labels included.
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        midlet = aMidlet;
        // Both arrays are 16 long, matching the limit checked in `queueKey`; events arriving past
        // it are dropped.
        keyQueue = new int[16];
        keyActions = new int[16];
    }

    /**
     * Resumes the game loop by queuing the midlet on the display thread, but only after
     * `hideNotify` paused it. States 2464 (SMS dialog) and 6437 (access dialog) are skipped in
     * both directions, so the canvas never pauses or resumes on visibility changes while they are
     * shown.
     */
    public final void showNotify() {
        if (DCMIDlet.paused && DCMIDlet.state != 2464 && DCMIDlet.state != 6437) {
            Display.getDisplay(midlet).callSerially(midlet);
            DCMIDlet.paused = false;
        }
    }

    public final void hideNotify() {
        if(DCMIDlet.paused || DCMIDlet.state == 2464 || DCMIDlet.state == 6437) return;
        // The sound player is only stopped, not closed, so `resumeSound` can later restart the
        // same player. The music player is closed and cleared.
        stopCurrentSound();
        stopMusic();
        // Clearing the held-key bits and the queue stops keys that were down when the canvas was
        // hidden from staying pressed after it returns.
        keyState = 0;
        keyQueueSize = 0;
        DCMIDlet.interrupted = true;
        DCMIDlet.paused = true;
    }

    public final void paint(Graphics g) {
        if (DCMIDlet.paused)
            return;
        // The splash is drawn whenever an image is set, whatever the state, and then `paintScreen`
        // may draw over it. The white fill is fully covered by the orange one that follows.
        if (DCMIDlet.splashImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xff9000);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(DCMIDlet.splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (DCMIDlet.canPaint) {
            g.setFont(font);
            paintScreen(g);
        }
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is ignored in every key handler.
        if (keyCode == -10)
            return;
        // The soft keys (-6 left, -7 right) queue the command id bound to their slot with action
        // 3, not the key code. A soft key with an empty slot queues nothing but is still
        // dispatched below.
        if (keyCode == -6 ) {
            if(leftSlot!=-1)
                queueKey(leftSlot, 3);
        } else if (keyCode == -7) {
            if (rightSlot != -1)
                queueKey(rightSlot, 3);
        } else
            queueKey(keyCode, 0);
        // Menu states 0..19 receive the key translated to a digit, so arrow and fire keys drive
        // menus the same as 2/4/6/8/5. The score screen, SMS dialog and access dialog receive the
        // raw code.
        if (DCMIDlet.state >= 0 && DCMIDlet.state <= 19) {
            MenuScreen.handleKey(translateKey(keyCode));
        }
        if (DCMIDlet.state == 110) {
            MenuScreen.handleScoreKey(keyCode);
        }
        if (DCMIDlet.state == 2464) {
            handleSmsKey(keyCode);
        }
        if (DCMIDlet.state == 6437) {
            handleSoftKey(keyCode);
        }
    }

    /**
     * Maps a key code for menu handlers. Soft keys, digits, * and # pass unchanged. Other codes
     * with a game action become the matching digit character, for example UP gives '2'. A game
     * action outside the five handled gives 0, and codes without any game action pass through
     * unchanged.
     */
    private static int translateKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7)
            return keyCode;
        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && (keyCode != KEY_STAR) && (keyCode != KEY_POUND)) {
            int gameAction = 0;
            // `getGameAction` throws `IllegalArgumentException` for codes that are not valid keys;
            // catching it leaves `gameAction` 0, so the raw code is returned.
            try {
                gameAction = DCMIDlet.canvas.getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (gameAction != 0) {
                int key = 0;
                if (gameAction == FIRE)
                    key = '5';
                else if (gameAction == UP)
                    key = '2';
                else if (gameAction == DOWN)
                    key = '8';
                else if (gameAction == LEFT)
                    key = '4';
                else if (gameAction == RIGHT)
                    key = '6';
                return key;
            } else {
                return keyCode;
            }
        } else {
            return keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -10)
            return;
        // Soft keys do not queue release or repeat events, so only their press reaches the queue,
        // as action 3.
        if ((keyCode != -6) && (keyCode != -7))
            queueKey(keyCode, 1);
    }

    public final void keyRepeated(int keyCode) {
        if (keyCode == -10)
            return;
        if ((keyCode != -6) && (keyCode != -7))
            queueKey(keyCode, 2);
    }

    /**
     * Taps in the bottom band (y > 128) act as soft keys. Because the left test is checked first,
     * the left key covers x < 120 and the right key only x >= 120. For example, (100,150) gives
     * left and (150,180) gives right.
     */
    public final void pointerPressed(int x, int y) {
        if (x < 120 && y > 128) {
            keyPressed(-6);
        } else {
            if (x > 56 && y > 128)
                keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (x < 120 && y > 128) {
            keyReleased(-6);
        } else {
            if (x > 56 && y > 128)
                keyReleased(-7);
        }
    }

    /**
     * Runs one loading step per call, so callers can repaint progress between steps. Each call
     * advances `loadStep`, and steps without a case (12..21, 23, 26) only advance. After step 27,
     * `loadStep` becomes -1 to signal completion, so callers must stop calling once it is -1.
     */
    public static void loadResources() {
        switch (DCMIDlet.loadStep) {
        case 0:
            initCommands();
            break;

        case 1:
            SceneRenderer.reset();
            // The image array is created only once, so reloading keeps images that were already
            // loaded.
            if (images == null)
                images = new Image[127];
            break;

        case 2:
            // `loadImageFile` also stores each image in the `MenuScreen` cache under its path.
            // That is how `drawBackground` later finds bg.png, so step 8 must run before any
            // progress bar is painted with a background.
            loadImageFile("/res/menu/title.png");
            break;
        case 3:
            loadImageFile("/res/menu/title2.png");
            break;

        case 4:
            loadImageFile("/res/menu/menu.png");
            break;
        case 5:
            loadImageFile("/res/menu/menu2.png");
            break;

        case 6:
            loadImageFile("/res/menu/menucur.png");
            break;
        case 7:
            loadImageFile("/res/menu/menu2cur.png");
            break;

        case 8:
            loadImageFile("/res/menu/bg.png");
            break;

        case 9:
            loadImageFile("/res/menu/name.png");
            loadImageFile("/res/menu/namecur.png");
            loadImageFile("/res/menu/score.png");
            break;

        case 10:
            loadImageFile("/res/menu/gamemenu.png");
            loadImageFile("/res/menu/gamemenucur.png");
            loadImageFile("/res/menu/onff.png");
            loadImageFile("/res/menu/onoffcur.png");
            MenuScreen.highlightImage = loadImageFile("/res/menu/cur.png");
            break;
        case 11:
            loadImageFile("/res/menu/set.png");
            loadImageFile("/res/menu/setcur.png");
            break;
       case 22:
            // Packed ids split into a resource group (high 16 bits) and an index (low 16 bits).
            // For example, 0x360003 loads "/res/r54_3.png".
            images[0] = loadImage(0x360000);
            images[1] = loadImage(0x360001);
            images[2] = loadImage(0x360002);
            images[3] = loadImage(0x360003);
            images[4] = loadImage(0x360004);
            images[5] = loadImage(0x360005);
            break;


        case 24:
            DCMIDlet.scene = new SceneRenderer(0, 0, getScreenWidth(), getScreenHeight());
            break;

        case 25:
            // Index 0 is left null; only entries 1 and 2 are filled here, and the same holds for
            // `playerNames` below.
            DCMIDlet.playerImages = new Image[3];
            DCMIDlet.playerImages[1] = loadImage(0x260003);
            DCMIDlet.playerImages[2] = loadImage(0x260004);
            break;

        case 27:
            String[] strArgs = new String[1];
            DCMIDlet.playerNames = new String[3];
            DCMIDlet.playerNames[1] = getString(144);
            DCMIDlet.playerNames[2] = getString(145);
            DCMIDlet.playerTags = new String[2];
            // Builds one tag per player: string 156 has its "%U" replaced by "1" and then "2".
            for (int i = 0; i < 2; i++) {
                strArgs[0] = "" + (i + 1);
                DCMIDlet.playerTags[i] = formatString(getString(156), strArgs);
            }

            break;
        }
        DCMIDlet.loadStep++;
        if (DCMIDlet.loadStep >= 28)
            DCMIDlet.loadStep = -1;
    }

    private static void drawBackground(Graphics g) {
        g.drawImage(MenuScreen.getImage("/res/menu/bg.png"), 0, 0, 0);
    }

    /**
     * Records a key event twice. In the listed game and dialog states, press and release set or
     * clear the key's bits in `keyState`; every event is also appended to the queue when there is
     * room. Repeat (2) and soft-key (3) actions never change `keyState`.
     */
    private static void queueKey(int keyCode, int action) {
        keyEventPending = true;
        // This uses the game-key mapping, which turns unmapped codes into 0 so that they get no
        // mask bits.
        int gameKey = translateGameKey(keyCode);
        int mask = 0;
        switch (gameKey) {
        case KEY_NUM1:
            mask = 1;
            break;

        case KEY_NUM9:
            mask = 8;
            break;

        case KEY_NUM7:
            mask = 4;
            break;

        case KEY_NUM3:
            mask = 2;
            break;

        // Keys 2 and 8 set two bits each (0x110 and 0x220), and 4 and 6 also set two. The SMS
        // dialog tests 0x110 and 0x220 to scroll while 2/UP or 8/DOWN is held.
        case KEY_NUM2:
            mask = 272;
            break;

        case KEY_NUM4:
            mask = 0x400040;
            break;

        case KEY_NUM8:
            mask = 544;
            break;

        case KEY_NUM6:
            mask = 0x800080;
            break;

        case KEY_NUM5:
            mask = 1024;
            break;

        case KEY_NUM0:
            mask = 2048;
            break;

        // # contributes a bit only while `hashKeyEnabled` is set. Otherwise its mask stays 0 and
        // it only reaches the queue.
        case KEY_POUND:
            if (DCMIDlet.hashKeyEnabled)
                mask = 4096;
            break;

        }
        if (DCMIDlet.state == 36 || DCMIDlet.state == 102 || DCMIDlet.state == 104 || DCMIDlet.state == 106 || DCMIDlet.state == 20
                || DCMIDlet.state == 21 || DCMIDlet.state == 5 || DCMIDlet.state == 10 || DCMIDlet.state == 2464
                || DCMIDlet.state == 4643) {
            switch (action) {
            case 0:
                keyState |= mask;
                break;

            case 1:
                keyState &= ~mask;
                break;
            }
        }
        if (keyQueueSize < 16) {
            // The queue stores the menu translation, not the game one, so unmapped codes keep
            // their raw value there.
            keyQueue[keyQueueSize] = translateKey(keyCode);
            keyActions[keyQueueSize] = action;
            keyQueueSize++;
        }
    }

    /**
     * Same as `translateKey`, except that soft keys and codes with no matching game action map to
     * 0 instead of passing through.
     */
    private static int translateGameKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND))
            return keyCode;
        int gameAction = 0;
        try {
            gameAction = DCMIDlet.canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction != 0) {
            int key = 0;
            if (gameAction == FIRE)
                key = '5';
            else if (gameAction == UP)
                key = '2';
            else if (gameAction == DOWN)
                key = '8';
            else if (gameAction == LEFT)
                key = '4';
            else if (gameAction == RIGHT)
                key = '6';
            return key;
        } else {
            return 0;
        }
    }

    /**
     * Picks the tune for the current state and tracks the playing one in `gameData[0]`. Menu
     * states 3..18 and score state 110 use tune 0, and game states 28..107 choose by
     * `gameData[2]`. With music disabled the tune is -1, which stops playback.
     */
    public static final void updateMusic() {
        System.out.println("音乐载入状态:" + DCMIDlet.state);
        int tune = -1;
        if (DCMIDlet.musicEnabled) {
            if ((DCMIDlet.state >= 3 && DCMIDlet.state <= 18) || DCMIDlet.state == 110) {
                tune = DCMIDlet.musicIds[0];
            } else if (DCMIDlet.state >= 28 && DCMIDlet.state <= 107) {
                // For example, `gameData[2]` = 5 selects `musicIds[1]`, which is 0x220000 and
                // plays "/res/r34_0.mid". A value outside 0..10 leaves the tune at -1.
                switch (DCMIDlet.gameData[2]) {
                case 0:
                case 3:
                case 7:
                    tune = DCMIDlet.musicIds[2];
                    break;

                case 1:
                case 5:
                case 9:
                    tune = DCMIDlet.musicIds[1];
                    break;

                case 2:
                case 6:
                case 10:
                    tune = DCMIDlet.musicIds[3];
                    break;

                case 4:
                case 8:
                    tune = DCMIDlet.musicIds[4];
                    break;
                }
            }
        }
        // In menu states the tune is restarted on every call, even when it is unchanged, and
        // `gameData[0]` is updated. The change check below then finds nothing to do.
        if ((DCMIDlet.state >= 3 && DCMIDlet.state <= 18) || DCMIDlet.state == 110) {
            stopSound();
            // Music is played through the sound player with a loop count of -1, so it is gated by
            // `soundOn` and, per MMAPI, loops indefinitely.
            playSound(tune, -1);
            DCMIDlet.gameData[0] = tune;
        }
        // Outside menu states the player is only touched when the chosen tune differs from the
        // recorded one, which avoids restarting a track on every state change.
        if (tune != DCMIDlet.gameData[0]) {
            if (tune == -1) {
                stopSound();
                DCMIDlet.gameData[0] = -1;
            } else {
                stopSound();
                playSound(tune, -1);
                DCMIDlet.gameData[0] = tune;
            }
        }
    }

    public static void initMusicIds() {
        DCMIDlet.musicIds = new int[5];
        DCMIDlet.musicIds[0] = 0x210000;
        DCMIDlet.musicIds[1] = 0x220000;
        DCMIDlet.musicIds[2] = 0x230000;
        DCMIDlet.musicIds[3] = 0x240000;
        DCMIDlet.musicIds[4] = 0x250000;
    }

    /**
     * Linear congruential step: multiply and add, then shift right 16 so the well-mixed upper bits
     * are used. The mask limits the result to 0..65535 whatever the sign of the seed, and the
     * shifted value becomes the next seed.
     */
    public static final int nextRandom() {
        DCMIDlet.randomSeed = DCMIDlet.randomSeed * 0x19660d + 0x3c6ef35f;
        DCMIDlet.randomSeed = DCMIDlet.randomSeed >> 16;
        return DCMIDlet.randomSeed & 0xffff;
    }

    /**
     * Both flags are switched together, so sound and music cannot be toggled separately.
     * `updateMusic` then starts or stops the track for the current state.
     */
    public static void setMusicEnabled(boolean enabled) {
        DCMIDlet.musicEnabled = enabled;
        if (enabled) {
            setMusicFlag(3);
            setSoundFlag(3);
        } else {
            setMusicFlag(0);
            setSoundFlag(0);
        }
        updateMusic();
    }

    /**
     * Registers commands 0..16, each with a string id and a priority. Priorities 0 and 1 prefer
     * the left soft key and higher values the right (see `selectSlot`).
     */
    private static void initCommands() {
        registerCommand(0, 3, null, 0);
        registerCommand(1, 2, null, 0);
        registerCommand(2, 4, null, 0);
        registerCommand(3, 5, null, 1);
        registerCommand(4, 6, null, 1);
        registerCommand(5, 7, null, 2);
        registerCommand(6, 8, null, 3);
        registerCommand(7, 9, null, 2);
        registerCommand(8, 10, null, 4);
        registerCommand(9, 11, null, 2);
        registerCommand(10, 12, null, 0);
        registerCommand(11, 13, null, 2);
        registerCommand(12, 15, null, 0);
        registerCommand(13, 16, null, 2);
        registerCommand(14, 17, null, 0);
        registerCommand(15, 18, null, 0);
        registerCommand(16, 19, null, 0);
    }

    public static int getScreenHeight() {
        return DCMIDlet.canvas.getHeight();
    }

    public static int getScreenWidth() {
        return DCMIDlet.canvas.getWidth();
    }

    /**
     * Reads record 1 of the named store. A missing store or any other failure returns null, so
     * callers must treat null as "no saved data".
     */
    public static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * The store is deleted first, so the saved data is always the single record 1 that
     * `loadRecord` reads. Passing null only deletes, and a failed delete of a missing store is
     * ignored.
     */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            if (data == null)
                return;
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same delete-then-add as `saveRecord`, except that a failed delete, such as a store that does
     * not exist yet, is printed rather than silently ignored.
     */
    public static void rewriteRecord(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (data == null) return;
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With one argument, the placeholder is "%U". With several, they are "%0U", "%1U" and so on.
     * Only the first occurrence of each is replaced, and an empty array returns the text
     * unchanged.
     */
    public static String formatString(String text, String[] args) {
        final int length = args.length;
        if (length == 1) {
            text = replacePlaceholder(text, "%U", args[0]);
        } else {
            for (int i = 0; i < length; i++)
                text = replacePlaceholder(text, "%" + i + "U", args[i]);

        }
        return text;
    }

    /**
     * When the placeholder is absent, the text is returned unchanged.
     */
    private static String replacePlaceholder(String text, String placeholder, String value) {
        int index = text.indexOf(placeholder);
        if (index >= 0)
            text = text.substring(0, index) + value + text.substring(index + placeholder.length());
        return text;
    }

    /**
     * Must run before `loadResources` step 0 and before any `selectSlot` or `loadImage` call,
     * because those use these tables without null checks.
     */
    public static void initCaches() {
        imageCache = new Hashtable();
        commandTable = new Hashtable();
        leftSlot = rightSlot = -1;
        lineHeight = font.getHeight() + 2 + 2 + 2;
    }

    public static void resetSlots() {
        leftSlot = rightSlot = -1;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static void stopSound() {
        closePlayer(soundPlayer);
        soundId = -1;
        soundPlayer = null;
    }

    /**
     * Resource paths use the packed id; for example, 0x210000 opens "/res/r33_0.mid". On failure
     * this returns null, and `startPlayer` then fails inside its own try and returns null.
     */
    private static Player createMusicPlayer(int id) {
        try {
            InputStream inputstream = midlet.getClass().getResourceAsStream("/res/r" + (id >>> 16) + "_"
                    + (id & 0xffff) + ".mid");
            return Manager.createPlayer(inputstream, "audio/midi");

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Prefetches, sets the loop count and a volume of 50, then starts the player. Any exception is
     * printed and the player, possibly null or not started, is still returned.
     */
    private static Player startPlayer(int id, int loop) {

        Player player = null;
        try {
            player = createMusicPlayer(id);
            if (player.getState() != Player.PREFETCHED) {

                player.prefetch();
            }
            player.setLoopCount(loop);
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            if (volumecontrol != null) {
                volumecontrol.setLevel(50);
            }
            player.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return player;
    }

    public static void stopCurrentSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.stop();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Starts a track on the music player only when music is on and the id is valid. Both players
     * are stopped first, so at most one plays at a time.
     */
    public static void playMusic(int id, int loop) {
        if (musicOn != 0 && id != -1) {
            stopSound();
            stopMusic();
            musicPlayer = startPlayer(id, loop);
        }
    }

    /**
     * The id and loop count are stored so that `resumeSound` can recreate this player after it is
     * closed.
     */
    private static void playSound(int id, int loop) {
        if (soundOn != 0 && id != -1) {
            stopMusic();
            stopSound();
            soundLoop = loop;
            soundPlayer = startPlayer(id, loop);
            soundId = id;
        }
    }

    /**
     * Restarts the paused sound player. A closed player is rebuilt from the stored id and loop
     * count; with no player, or with sound off, nothing happens.
     */
    public static void resumeSound() {
        if (soundOn != 0 && soundPlayer != null) {
            try {
                if (soundPlayer.getState() == Player.CLOSED) {
                    soundPlayer = startPlayer(soundId, soundLoop);
                    return;
                }
                soundPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    private static void setMusicFlag(int value) {
        musicOn = value;
        if (musicOn == 0)
            stopMusic();
    }

    /**
     * Turning sound on closes the current player and then resumes. Because the player is now
     * closed, `resumeSound` rebuilds it from `soundId` and starts it from the beginning.
     */
    private static void setSoundFlag(int value) {
        soundOn = value;
        if (soundOn == 0) {
            stopSound();
        } else {
            closePlayer(soundPlayer);
            resumeSound();
        }
    }

    public static void stopMusic() {
        closePlayer(musicPlayer);
        musicPlayer = null;
    }

    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Each command uses four keys in one table. The plain id maps to the text id, 0x1000000|id to
     * the resolved string, 0x2000000|id to the optional image, and 0x3000000|id to the priority.
     * The prefixes keep ids up to 0xFFFFFF from colliding.
     */
    private static void registerCommand(int id, int textId, Image image, int priority) {
        commandTable.put(new Integer(id), new Integer(textId));
        commandTable.put(new Integer(0x1000000 | id), getString(textId));
        if (image != null)
            commandTable.put(new Integer(0x2000000 | id), image);
        commandTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * Binds a command to a soft key. `side` 1 forces left, and any value other than 0 or 1 forces
     * right. With `side` 0, priority 0 or 1 goes left and higher goes right. When the preferred
     * slot is taken, priority decides: the new command may move the old one to the other slot, or
     * the new command takes the other slot itself.
     */
    public static void selectSlot(int commandId, int side) {
        commandTable.get(new Integer(0x1000000 | commandId));
        commandTable.get(new Integer(0x2000000 | commandId));
        // The priority lookup throws `NullPointerException` for a command id that was never
        // registered.
        int priority = ((Integer) commandTable.get(new Integer(0x3000000 | commandId))).intValue();
        boolean onLeft = true;
        int oldSlot = -1;
        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftSlot != -1) {
                    // For example, with the left slot holding priority 1 and a priority 0 command
                    // arriving, 0 < 1 evicts the old command. With priority 1 arriving instead,
                    // the new command goes right.
                    if (priority < leftPriority)
                        oldSlot = leftSlot;
                    else
                        onLeft = false;
                }
            } else if (rightSlot == -1)
                onLeft = false;
            else if (priority > rightPriority) {
                oldSlot = rightSlot;
                onLeft = false;
            }
            if (oldSlot != -1) {
                // Both slots are cleared before the evicted command is re-placed on the other side
                // with a forced `side`. Whatever was in that other slot is therefore dropped.
                resetSlots();
                if (onLeft)
                    selectSlot(oldSlot, 3);
                else
                    selectSlot(oldSlot, 1);
            }
        } else if (side != 1)
            onLeft = false;
        if (onLeft) {
            leftSlot = commandId;
            leftPriority = priority;
        } else {
            rightSlot = commandId;
            rightPriority = priority;
        }
    }

    public static void clearImageCache() {
        imageCache.clear();
    }

    /**
     * Returns the cached image for a packed id, loading "/res/r<group>_<index>.png" on first use.
     * An id of -1 returns null without a lookup.
     */
    private static Image loadImage(int id) {
        Image img = null;
        if (id != -1 && (img = (Image) imageCache.get(new Integer(id))) == null) {
            try {
                img = Image.createImage("/res/r" + (id >>> 16) + "_" + (id & 0xffff) + ".png");
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
            imageCache.put(new Integer(id), img);
        }
        return img;
    }

    /**
     * Resolves a packed string id. -1 gives null and -2 gives an empty string. Group 1 indexes the
     * table from 167 onward, and every other group uses the low 16 bits directly. For example,
     * 0x10005 reads `texts[172]`, and 144 reads `texts[144]`.
     */
    public static String getString(int id) {
        if (id == -1)
            return null;
        if (id == -2)
            return "";
        int type = id >>> 16;
        int slot = id & 0xffff;
        if (type == 1)
            return StringTable.texts[167 + slot];
        else
            return StringTable.texts[slot];
    }

    /**
     * Opens "/map/r<group>_<index>.dat" for the packed map id. The stream is wrapped without a
     * null check, so a missing resource fails on the first read.
     */
    public static DataInputStream openMapStream(int mapId) {
        InputStream inputstream = DCMIDlet.canvas.getClass().getResourceAsStream(
                "/map/r" + (mapId >>> 16) + "_" + (mapId & 0xffff) + ".dat");
        return new DataInputStream(inputstream);
    }

    private static void paintScreen(Graphics g) {
        // A pending progress value is drawn once and then cleared, replacing the whole frame for
        // that paint.
        if (DCMIDlet.pendingProgress > 0) {
            paintProgressBar(g, DCMIDlet.pendingProgress, false);
            DCMIDlet.pendingProgress = 0;
            return;
        }

        if (DCMIDlet.state == 123)
            return;
        // While a progress message is set, this method draws nothing.
        if (ProgressScreen.message != null)
            return;
        switch (DCMIDlet.state) {
        case 20:
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xff9000);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(DCMIDlet.splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 21:
            g.setColor(0xffffff);
            g.fillRect(0, 0, DCMIDlet.screenWidth, DCMIDlet.screenHeight);
            g.drawImage(DCMIDlet.introImage, DCMIDlet.screenWidth >> 1, DCMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 37:
            g.setColor(0xffffff);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            ProgressScreen.paintMenu(g);
            break;

        case 36:
        case 102:
        case 104:
        case 106:
            SceneRenderer.drawScene(g);
            MenuScreen.resetGraphics(g);
            if(DCMIDlet.state == 102){
                // The frame alternates every 1024 timer units. For example, `timer` 1100 gives 1
                // and 3000 gives 0. The pairs are images 0/1 for state 102, 4/5 for 104 and 2/3
                // for 106, drawn centered with their bottom at 7/8 of the height (182 on a
                // 208-pixel screen).
                int frame = (DCMIDlet.timer >> 10) & 1;
                g.drawImage(images[0+frame], DCMIDlet.screenWidth >> 1, DCMIDlet.screenHeight - (DCMIDlet.screenHeight >> 3), Graphics.HCENTER | Graphics.BOTTOM);
            }else if(DCMIDlet.state == 104){
                int frame = (DCMIDlet.timer >> 10) & 1;
                g.drawImage(images[4+frame], DCMIDlet.screenWidth >> 1, DCMIDlet.screenHeight - (DCMIDlet.screenHeight >> 3), Graphics.HCENTER | Graphics.BOTTOM);
            }else if(DCMIDlet.state == 106){
                int frame = (DCMIDlet.timer >> 10) & 1;
                g.drawImage(images[2+frame], DCMIDlet.screenWidth >> 1, DCMIDlet.screenHeight - (DCMIDlet.screenHeight >> 3), Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;

        case 33:
        case 34:
        case 40:
        case 100:
        case 101:
        case 103:
        case 105:
        case 107:
            SceneRenderer.drawScene(g);
            ProgressScreen.paintDialog(g);
            break;
        case 114:
            MenuScreen.screen = 4;
            MenuScreen.paint(g);
            ProgressScreen.paintDialog(g);
            break;
        default:
            if(DCMIDlet.state>=0 && DCMIDlet.state<=19){
                MenuScreen.screen = DCMIDlet.state;
                MenuScreen.paint(g);
            }
            if (DCMIDlet.state == 15)
                return;
            break;
        case 110:
            MenuScreen.paintScore(g);
            break;
        case 120:
            // The first paint in this state only loads the two logos. They are drawn from the next
            // paint on, and the cached reference prevents reloading.
            if(DCMIDlet.logoImage == null){
                DCMIDlet.logoImage = loadImageFile("/res/menu/logo.png");
                DCMIDlet.operatorLogoImage = loadImageFile("/res/menu/dx.png");
                return;
            }
            g.drawImage(DCMIDlet.logoImage, 0, 0, 0);
            g.drawImage(DCMIDlet.operatorLogoImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
            break;
        case 123:
            // Each load step counts as 10 percent, and a finished load (`loadStep` -1) shows 100.
            int progress = DCMIDlet.loadStep * 10;
            if (DCMIDlet.loadStep == -1)
                progress = 100;
            paintProgressBar(g, progress, false);
            break;

        case 2464:
            paintSmsDialog(g);
            break;

        case 6437:
            paintAccessDialog(g);
            break;
        }

    }



    /**
     * Draws a two-line yes/no prompt over the menu background, or over a flat color if bg.png is
     * not cached. Each line is centered using the small system font's width, and the second line
     * sits one font height plus 5 pixels below the first.
     */
    private static void paintAccessDialog(Graphics g) {
        Image bg = MenuScreen.getImage("/res/menu/bg.png");
        if(bg != null){
            g.drawImage(bg, 0, 0, 0);
        }else{
            g.setColor(0xeb9c93);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0x000000);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String line1 = "是否访问";
        String line2 = "QQ游戏中心";
        g.drawString(line1, (176-f.stringWidth(line1))/2, 69, 0);
        g.drawString(line2, (176-f.stringWidth(line2))/2, 69+f.getHeight()+5, 0);
        MenuScreen.drawSoftKeyLabel(g, "是", true, -1, 0);
        MenuScreen.drawSoftKeyLabel(g, "否", false, -1, 0);
    }



    /**
     * In the access dialog, the left soft key asks the platform to open `SaveStore.gameCenterUrl`.
     * A `ConnectionNotFoundException` is printed and does not stop the return. Both soft keys then
     * go back to menu state 3 with the first of 8 items selected and the sound resumed.
     */
    public static void handleSoftKey(int keyCode) {
        System.out.println("keyCode : " + keyCode);
        if(keyCode == -6){
            System.out.println("QQ游戏中心:" + DCMIDlet.state);
            try {
                midlet.platformRequest(SaveStore.gameCenterUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            SceneRenderer.reset();
            resumeSound();
            DCMIDlet.setState(3);
            MenuScreen.selectedIndex = 0;
            MenuScreen.maxIndex = 7;
        } else if(keyCode == -7){
            SceneRenderer.reset();
            resumeSound();
            DCMIDlet.setState(3);
            MenuScreen.selectedIndex = 0;
            MenuScreen.maxIndex = 7;
        }
    }

    /**
     * Prompt texts: index 0 is the first of two messages, 1 is the second and 2 is the
     * single-message variant. `startSms` picks by `smsPoint` in send mode 0, or uses index 2 in
     * mode 1.
     */
    public static String[] messages = {
        "尊敬的用户，感谢您使用《梦幻高尔夫》正版，游戏试玩已结束，开启后续所有关卡，需支付信息费4元，需发送2条短信，2元/条。（不含通信费），是否支付？",
        "准备发送第2条短信息，（2元/条，不含通信费），是否支付？",
        "尊敬的用户，感谢您使用《梦幻高尔夫》正版，游戏试玩已结束，开启后续所有关卡，需支付信息费4元，需发送1条短信，4元/条。（不含通信费），是否支付？",
    };
    /**
     * Purchase flags mirrored from `SaveStore`, where 0 (`SMS_POINT_WAIT`) means not yet paid and
     * 1 (`SMS_POINT_PASS`) means paid.
     */
    public static int fourSmallLevelSent = 0;
    public static int threeBigStageSent = 0;
    public static int saveGameSent = 0;
    private static int sendMode = -1;
    private static final int SMS_POINT_WAIT = 0;
    private static final int SMS_POINT_PASS = 1;

    private static SmsSender smsHelper;
    public static TextPanel messagePanel = new TextPanel(" ", font, 164, 196);
    /**
     * The purchase point being processed (0, 1 or 2), or -1 when no SMS dialog is active. It is
     * used as an index into `messages` in send mode 0, so it must be 0..2 before `startSms`.
     */
    public static int smsPoint = -1;
    public static void loadSmsFlags(){
        fourSmallLevelSent = SaveStore.getFlag("SMS_FOUR_SMALL_LEVEL");
        threeBigStageSent = SaveStore.getFlag("SMS_THREE_BIG_STAGE");
        saveGameSent = SaveStore.getFlag("SMS_SAVE_GAME");
    }

    private static void saveSmsFlags(){
        SaveStore.setFlag("SMS_FOUR_SMALL_LEVEL", fourSmallLevelSent);
        SaveStore.setFlag("SMS_THREE_BIG_STAGE", threeBigStageSent);
        SaveStore.setFlag("SMS_SAVE_GAME", saveGameSent);
    }

    /**
     * Prepares the dialog text for the current send mode. Any mode other than 0 or 1 sets
     * `smsState` to 2, so the dialog opens already showing failure.
     */
    public static void startSms() {
        smsHelper = new SmsSender(midlet);
        sendMode = SmsSender.getSendMode();
        if(sendMode == 0){
            messagePanel.setText(messages[smsPoint]);
        }else if(sendMode == 1){
            messagePanel.setText(messages[2]);
        }else
            SaveStore.smsState = 2;
    }




    /**
     * `smsState` selects the text: 1 is success, 2 failure and 3 sending, while 0 keeps the prompt
     * set by `startSms`. Soft-key labels are hidden while sending, and the confirm label appears
     * only at the prompt.
     */
    private static void paintSmsDialog(Graphics g) {
        String back = "返回";
        switch (SaveStore.smsState) {
            case 1:
                messagePanel.setText("发送成功，右软键返回");
                break;
            case 2:
                messagePanel.setText("发送失败，右软键返回");
                break;

            case 3:
                messagePanel.setText("发送中...");
                break;

            default:
                break;
        }
        messagePanel.marginX = 6;
        messagePanel.marginY = 6;
        // Holding 2/UP (bits 0x110) scrolls up and 8/DOWN (0x220) scrolls down, 5 pixels per step.
        // `keyState` is only updated in the listed states, which include 2464.
        if ((keyState & 0x110) != 0) {
            messagePanel.scroll(-5);
        } else if ((keyState & 0x220) != 0) {
            messagePanel.scroll(5);
        }

        messagePanel.color = 0x808080;

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        messagePanel.paint(g);
        if(SaveStore.smsState != 3){
            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);
            if(SaveStore.smsState == 0)
                MenuScreen.drawSoftKeyLabel(g, "确定", true, -1, 0xffffff);
            MenuScreen.drawSoftKeyLabel(g, back, false, -1, 0xffffff);
        }
        if ((keyState & 0x110) != 0) {
            messagePanel.scroll(-5);
        } else if ((keyState & 0x220) != 0) {
            messagePanel.scroll(5);
        }

    }


    /**
     * The left soft key acts only at the prompt (`smsState` 0): it sends with the point and
     * point+1 as strings and switches to sending. The right key is ignored while sending, records
     * the purchase after success, and leaves the dialog after a cancel or failure.
     */
    private static void handleSmsKey(int keyCode) {
        if (keyCode == -6) {
            switch (SaveStore.smsState) {
                case 0:
                    switch (smsPoint) {
                        case 0:

                        case 1:

                        case 2:

                            // Points 0, 1 and 2 fall through to the same send call.
                            SaveStore.send(String.valueOf(smsPoint), String.valueOf(smsPoint + 1));
                            break;
                    }
                    // State 3 blocks further left-key sends and hides the soft-key labels until
                    // the send result changes `smsState`.
                    SaveStore.smsState = 3;
                    return;
            }

        } else if (keyCode == -7) {

            switch (SaveStore.smsState) {

                case 3:
                    System.out.println("SMS Sending...");
                    return;
                case 1:
                    switch (smsPoint) {
                        case 0:
                            fourSmallLevelSent = SMS_POINT_PASS;
                            System.out.println("SMS_FOUR_SMALL_LEVEL OK");
                            saveSmsFlags();
                            loadSmsFlags();

                            SaveStore.smsState = -1;
                            smsPoint = -1;
                            // In single-message mode, one send pays for both points. Both flags
                            // are set, and the game goes through the loading state 123 into state
                            // 33.
                            if (sendMode == 1) {
                                threeBigStageSent = SMS_POINT_PASS;
                                System.out.println("SMS_THREE_BIG_STAGE OK");
                                saveSmsFlags();
                                loadSmsFlags();

                                DCMIDlet.nextState = 33;
                                DCMIDlet.setState(123);
                                break;
                            }else if(sendMode == 0){
                                // In two-message mode, the dialog is reopened for point 1 and the
                                // method returns, skipping the shared reset below that would clear
                                // `smsPoint`.
                                smsPoint = 1;
                                SaveStore.smsState = 0;
                                DCMIDlet.setState(2464);
                                return;
                            }
                            break;

                        case 1:
                            threeBigStageSent = SMS_POINT_PASS;
                            System.out.println("SMS_THREE_BIG_STAGE OK");
                            saveSmsFlags();
                            loadSmsFlags();

                            SaveStore.smsState = -1;
                            smsPoint = -1;

                            DCMIDlet.nextState = 33;
                            DCMIDlet.setState(123);
                            break;

                        case 2:
                            saveGameSent = SMS_POINT_PASS;
                            saveSmsFlags();
                            // The local value is set to 0 but is overwritten straight away by
                            // `loadSmsFlags`, so after this call it holds the stored value.
                            saveGameSent = SMS_POINT_WAIT;
                            loadSmsFlags();

                            System.out.println("SMS_SAVE_GAME_flag = " + (saveGameSent == SMS_POINT_PASS ? "SMS_POINT_PASS" : "SMS_POINT_WAIT"));
                            SaveStore.smsState = -1;
                            smsPoint = -1;

                            System.out.println("SMS_SAVE_GAME OK");
                            System.out.println("DCMIDlet.saveCurGame()");
                            DCMIDlet.saveCurGame();
                            System.out.println("DCMIDlet.saveCurGame()");

                            DCMIDlet.setState(33);
                            break;

                    }
                    break;
                case 0:
                case 2:
                    switch (smsPoint) {
                        case 0:

                        case 1:

                            // Cancelling or failing at points 0 and 1 returns to menu state 3 with
                            // selection reset.
                            SceneRenderer.reset();
                            resumeSound();
                            DCMIDlet.setState(3);
                            MenuScreen.selectedIndex = 0;
                            MenuScreen.maxIndex = 7;
                            break;
                        case 2:
                            int[] command = new int[2];
                            command[0] = 1;
                            command[1] = 102;
                            // Held keys and queued events are cleared before handing over, so the
                            // launcher does not see the press that closed the dialog.
                            keyState = 0;
                            keyQueueSize = 0;
                            GameLauncher.handleCommand(command);
                            break;
                    }

            }
            // Unless an earlier branch returned, the flags are persisted and the dialog state is
            // cleared, so the next purchase must set `smsPoint` and `smsState` again.
            saveSmsFlags();
            SaveStore.smsState = -1;
            smsPoint = -1;

        }
    }

    /**
     * Bar geometry scales with the screen. On 176x208, x = 22 + 11 = 33, width = 176 - 66 = 110,
     * height = 6 + 3 = 9 and y = 104 + 3 + 5 = 112. A progress of 50 fills 55 pixels, and the
     * filled width is progress*w/100, so values above 100 overrun the frame.
     */
    private static void paintProgressBar(Graphics g, int progress, boolean full) {
        int x = (DCMIDlet.screenWidth >> 3) + (DCMIDlet.screenWidth >> 4);
        int y = (DCMIDlet.screenHeight >> 1) + (DCMIDlet.screenHeight >> 6) + 3 + 2;

        int w = DCMIDlet.screenWidth - (x << 1);
        final int h= (w >> 4) + (w >> 5);

        int w2 = progress * w / 100;
        if (!full) {
            // The non-full style draws over the cached menu background, then adds a shadow box,
            // two fill layers and three nested outlines.
            drawBackground(g);
            //边
            g.setColor(0x140c0c);
            g.fillRect(x - 3 + 1, y - 3 + 1, w + 6, h + 6);
            //底
            g.setColor(0xff5e45);
            g.fillRect(x, y, w2, h);
            //上
            g.setColor(0xeb1f00);
            g.fillRect(x, y + 2, w2, h - 3);
            //边框
            g.setColor(0x2c225a);
            g.drawRect(x - 3, y - 3, w + 6 - 1, h + 6 - 1);
            g.setColor(0xa6ffff);
            g.drawRect(x - 3 + 1, y - 3 + 1, w + 6 - 3, h + 6 - 3);
            g.setColor(0x800404);
            g.drawRect(x - 3 + 2, y - 3 + 2, w + 6 - 5, h + 6 - 5);
        }
        else {

            // The full style clears the screen to white and draws a black outline and black fill.
            g.setColor(0xffffff);
            g.fillRect(0, 0, DCMIDlet.screenWidth, DCMIDlet.screenHeight);

            g.setColor(0);
            g.drawRect(x - 2, y - 2, w + 4 - 1, h + 4 - 1);
            g.fillRect(x, y, w2, h);
        }
    }

    /**
     * Draws a `width` x `height` frame whose top-left corner is at (`left`, `top`) inside a sprite
     * sheet. It clips to the target rectangle and offsets the whole image so that only that frame
     * shows. HCENTER shifts the rectangle left by half the width, and BOTTOM shifts it up by the
     * height. For example, (88,100) with a 20x30 frame and HCENTER|BOTTOM clips to (78,70,20,30).
     */
    public static final void drawSprite(Graphics g, Image img, int x, int y, int left, int top, int width, int height,
            int anchor) {
        // Sprites anchored past the fixed 176x208 area are skipped, but a negative position is
        // still drawn and clipped.
        if (x >= 176 || y >= 208)
            return;
        int minusX = 0;
        int minusY = 0;
        if ((anchor & Graphics.HCENTER) != 0)
            minusX = -(width / 2);
        if ((anchor & Graphics.BOTTOM) != 0)
            minusY = -height;
        g.setClip(x + minusX, minusY + y, width, height);
        g.drawImage(img, x + minusX - left, (y + minusY) - top, 0);
        // The clip is reset to the full screen afterwards, so later drawing is not cut to the
        // sprite rectangle.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Loads an image by path and stores it in the `MenuScreen` cache under that path. A load
     * failure is printed and null is returned and cached.
     */
    public static final Image loadImageFile(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        MenuScreen.cacheImage(name, image);
        return image;
    }
}
