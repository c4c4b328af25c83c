/*
 * Runs the game's menu screens through static state. handleKey routes each key code by the current
 * screen: it moves the cursor within bounds, sends a two-int command to
 * GameLauncher.handleCommand, or changes DCMIDlet state. paint draws the same screen, cutting
 * cursor highlights out of sprite sheets by row. Both share screen, selectedIndex and maxIndex,
 * and paint also resets maxIndex for the screen it draws. A single high-score int is kept in the
 * record store under recordName.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Id of the active menu. It chooses the branch in handleKey, paint and getMenuItems. Values
     * handled are 0 (four-row menu), 3 (main), 4 (settings), 5 (help), 10 (about), 11 (mode), 13
     * (course), 14 (map) and 15 (player).
     */
    public static int screen;

    public static final String[] mainMenuItems;

    public static final String[] modeMenuItems;

    public static final String[] playerNames;

    public static final String[] courseNames;

    public static final String[] mapNames;

    public static TextPanel aboutInfo;

    public static TextPanel helpText;

    /**
     * Cursor row on the current screen, shared by all key handlers and paint. paint sets it back
     * to 0 whenever it falls outside 0..maxIndex.
     */
    public static int selectedIndex;

    public static boolean soundOn;

    /**
     * Highest row the cursor may reach. handleKey clamps selectedIndex to it after every key. The
     * value 100 is larger than any list here, so it leaves the cursor free until paint sets the
     * real bound for the new screen.
     */
    public static int maxIndex;

    public static int[] courseScores;

    public static int[] trackScores;

    /**
     * Read with no null check when screens 13 and 14 are painted, so it must be set before either
     * is shown.
     */
    public static Image highlightImage;

    /**
     * Maps a resource path to its Image. Only cacheImage adds entries, and getImage never stores
     * what it loads.
     */
    public static Hashtable imageCache;

    public static String recordName;

    public static int highScore;

    /**
     * Registers a preloaded image so getImage returns it instead of reading the file. Hashtable
     * rejects a null key or value with NullPointerException.
     */
    public static void cacheImage(String key, Image image) {
        imageCache.put(key, image);
    }

    /**
     * On a cache miss this loads the file again every call, so an uncached path is reloaded on
     * each paint.
     */
    public static Image getImage(String path) {
        Image image = (Image) imageCache.get(path);
        if (image == null)
            image = GameCanvas.loadImageFile(path);
        return image;
    }

    // Key codes: 50 = key 2 (up), 56 = key 8 (down), 53 = key 5 (select), -6 = left soft key, -7 = right soft key.
    public static void handleKey(int keyCode) {
        // Each screen either moves the cursor, sends a {1, code} command, or sets
        // DCMIDlet.nextState or the state directly. The clamp after the switch runs for every
        // screen.
        switch (screen) {
            case 0:
                // Four rows, indices 0 to 3.
                maxIndex = 3;
                // The right soft key sends the same command 102 as row 0. keyState and
                // keyQueueSize are cleared first so keys held now do not carry into what follows.
                if (keyCode == -7) {
                    int[] command = new int[2];
                    command[0] = 1;
                    command[1] = 102;
                    GameCanvas.keyState = 0;
                    GameCanvas.keyQueueSize = 0;
                    GameLauncher.handleCommand(command);
                    break;
                }
                // The cursor wraps: up from row 0 goes to row 3, and down from row 3 goes to row
                // 0.
                if (keyCode == Canvas.KEY_NUM2) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = maxIndex;
                    break;
                }
                if (keyCode == Canvas.KEY_NUM8) {
                    selectedIndex++;
                    if (selectedIndex > maxIndex)
                        selectedIndex = 0;
                    break;
                }
                // Key 5 and the left soft key both confirm the highlighted row.
                if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    int[] command = new int[2];
                    command[0] = 1;
                    if (selectedIndex == 0) {
                        command[1] = 102;
                        GameCanvas.keyState = 0;
                        GameCanvas.keyQueueSize = 0;
                        GameLauncher.handleCommand(command);
                        break;
                    }
                    if (selectedIndex == 1) {
                        // Row 1 flips soundOn and sends command 196. Unlike rows 0 and 2, it
                        // leaves the key state untouched.
                        command[1] = 196;
                        soundOn = !soundOn;
                        GameLauncher.handleCommand(command);
                        break;
                    }
                    if (selectedIndex == 2) {
                        // restoreGame is skipped in game modes 5 and 6; every mode then sends the
                        // same resume command 102 with cleared keys.
                        if (DCMIDlet.gameMode != 5 && DCMIDlet.gameMode != 6)
                            DCMIDlet.restoreGame();
                        command[1] = 102;
                        System.out.println("继续游戏:" + GameCanvas.keyState);
                        GameCanvas.keyState = 0;
                        GameCanvas.keyQueueSize = 0;
                        GameLauncher.handleCommand(command);
                        break;
                    }
                    if (selectedIndex == 3) {
                        // Row 3 resets the scene, resumes sound and switches to state 3 at once.
                        // It also sets the cursor for the main menu: row 0, bound 7 for its eight
                        // entries.
                        SceneRenderer.reset();
                        GameCanvas.resumeSound();
                        DCMIDlet.setState(3);
                        selectedIndex = 0;
                        maxIndex = 7;
                    }
                }
                break;
            case 3:
                handleMainKey(keyCode);
                break;
            case 4:
                // The right soft key schedules state 3 with the cursor on row 3. There is no
                // break, but -7 matches none of the checks below, so control reaches the final
                // break.
                if (keyCode == -7) {
                    DCMIDlet.nextState = 3;
                    selectedIndex = 3;
                }
                // The settings menu has two rows, and both directions wrap between them.
                if (keyCode == Canvas.KEY_NUM2) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 1;
                    break;
                }
                if (keyCode == Canvas.KEY_NUM8) {
                    selectedIndex++;
                    if (selectedIndex > 1)
                        selectedIndex = 0;
                    break;
                }
                if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    int[] command = new int[2];
                    command[0] = 1;
                    if (selectedIndex == 0) {
                        // Row 0 switches to state 114 first and then calls resetRecords.
                        DCMIDlet.setState(114);
                        DCMIDlet.resetRecords();
                        break;
                    }
                    if (selectedIndex == 1) {
                        // Row 1 toggles sound here with command 180, not the 196 used on screen 0.
                        command[1] = 180;
                        soundOn = !soundOn;
                        GameLauncher.handleCommand(command);
                        break;
                    }
                }
                break;
            case 5:
                // Help and about only react to the right soft key. Their scrolling is done in
                // paint from keyState.
                if (keyCode == -7)
                    DCMIDlet.nextState = 3;
                break;

            case 10:
                if (keyCode == -7)
                    DCMIDlet.nextState = 3;
                if (keyCode == -7)
                    DCMIDlet.nextState = 3;
                break;
            case 11:
                if (keyCode == -7) {
                    DCMIDlet.nextState = 3;
                    // maxIndex is raised to 100 so the clamp below cannot cut the cursor before
                    // the main menu's paint sets 7. handleModeKey then still receives -7, which it
                    // ignores.
                    maxIndex = 100;
                }
                handleModeKey(keyCode);
                break;
            case 13:
                if (keyCode == -7) {
                    // The way back depends on gameMode: mode 1 returns to screen 11, any other
                    // mode to screen 15.
                    if (DCMIDlet.gameMode == 1) {
                        DCMIDlet.nextState = 11;
                    } else {
                        DCMIDlet.nextState = 15;
                    }
                    maxIndex = 100;
                }
                handleCourseKey(keyCode);
                break;
            case 14:
                if (keyCode == -7) {
                    DCMIDlet.nextState = 13;
                    // Returning to the course list bounds the cursor by whole groups of nine
                    // unlocked tracks. For example, 20 unlocked tracks gives 20/9 = 2, so only
                    // course rows 0 to 2 are reachable.
                    maxIndex = DCMIDlet.unlockedTracks / 9;
                }
                handleMapKey(keyCode);
                break;
            case 15:
                if (keyCode == -7) {
                    DCMIDlet.nextState = 11;
                    maxIndex = 100;
                }
                handlePlayerKey(keyCode);
                break;

        }
        if (selectedIndex > maxIndex)
            selectedIndex = maxIndex;
    }

    /**
     * Cursor moves do not wrap on this screen; they stop at row 0 and at the last course name
     * (index 10).
     */
    private static void handleCourseKey(int keyCode) {
        String[] items = getMenuItems(screen);
        if (keyCode == Canvas.KEY_NUM2) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = 0;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = items.length - 1;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            int[] command = new int[2];
            command[0] = 1;
            command[1] = 111;
            GameLauncher.handleCommand(command);
            // Checked after command 111 has been sent. If curCourse is below unlockedTracks/9 the
            // bound becomes 9, so every map row can be reached; otherwise maxIndex keeps its
            // current value. For example, 18 unlocked tracks with curCourse 1 gives 1 < 2, so the
            // bound is 9.
            if ((DCMIDlet.curCourse) < DCMIDlet.unlockedTracks / 9)
                maxIndex = 9;
            return;
        }
    }

    /**
     * The map list clamps between row 0 and its last name without wrapping; confirming sends
     * command 112.
     */
    private static void handleMapKey(int keyCode) {
        String[] items = getMenuItems(screen);
        if (keyCode == Canvas.KEY_NUM2) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = 0;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = items.length - 1;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            int[] command = new int[2];
            command[0] = 1;
            command[1] = 112;
            GameLauncher.handleCommand(command);
            return;
        }
    }

    /**
     * Wraps over the two player rows. Both rows send the same command 114, so the command itself
     * does not tell them apart.
     */
    private static void handlePlayerKey(int keyCode) {
        String[] items = getMenuItems(screen);
        if (keyCode == Canvas.KEY_NUM2) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM8) {
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = 0;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            int[] command = new int[2];
            command[0] = 1;
            switch (selectedIndex) {
                case 0:
                    command[1] = 114;
                    GameLauncher.handleCommand(command);
                    return;
                case 1:
                    command[1] = 114;
                    GameLauncher.handleCommand(command);
                    return;
            }
        }
    }

    /**
     * Wraps over the four mode rows. Confirming sends 199, 107, 201 or 200 for rows 0 to 3; any
     * other row does nothing.
     */
    private static void handleModeKey(int keyCode) {
        String[] items = getMenuItems(screen);
        if (keyCode == Canvas.KEY_NUM2) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM8) {
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = 0;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            int[] command = new int[2];
            command[0] = 1;
            switch (selectedIndex) {
                case 0:
                    command[1] = 199;
                    GameLauncher.handleCommand(command);
                    return;
                case 1:
                    command[1] = 107;
                    GameLauncher.handleCommand(command);
                    return;
                case 2:
                    command[1] = 201;
                    GameLauncher.handleCommand(command);
                    return;
                case 3:
                    command[1] = 200;
                    GameLauncher.handleCommand(command);
                    return;
            }
        }
    }

    /**
     * Wraps over the eight main-menu rows. Most rows only set DCMIDlet.nextState, so the change
     * takes effect wherever that field is read.
     */
    private static void handleMainKey(int keyCode) {
        String[] items = getMenuItems(screen);
        if (keyCode == Canvas.KEY_NUM2) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM8) {
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = 0;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            switch (selectedIndex) {
                case 0:
                    DCMIDlet.nextState = 11;
                    return;
                case 1:
                    // Row 1 does nothing unless a saved game exists.
                    if (!DCMIDlet.hasSavedGame()) {
                        return;
                    }
                    DCMIDlet.roundStats[0] = 0;
                    DCMIDlet.roundStats[1] = 0;
                    DCMIDlet.roundStats[2] = 0;
                    System.out.println("DCMIDlet.curCourse = " + DCMIDlet.curCourse);
                    System.out.println("DCMIDlet.curTrack = " + DCMIDlet.curTrack);
                    // Flattens course and track into one index at nine tracks per course. For
                    // example, course 2 and track 4 give 2*9+4 = 22.
                    DCMIDlet.trackIndex = (DCMIDlet.curCourse * 9) + DCMIDlet.curTrack;
                    DCMIDlet.setState(28);
                    System.out.println("载入进度");
                    return;
                case 2:
                    DCMIDlet.nextState = 110;
                    return;
                case 3:
                    DCMIDlet.nextState = 4;
                    return;
                case 4:
                    DCMIDlet.nextState = 5;
                    return;
                case 5:
                    DCMIDlet.nextState = 10;
                    return;
                case 6:
                    // Row 6 passes the left soft key code on to the canvas handler.
                    GameCanvas.handleSoftKey(-6);
                    return;
                case 7:
                    // Row 7 ends the MIDlet through notifyDestroyed.
                    DCMIDlet.instance.notifyDestroyed();
                    return;
            }
        }
    }

    public static void paint(Graphics graphics) {
        // Clears the whole screen to white before any screen is drawn. The default case returns
        // with only this clear done.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        graphics.setColor(0);
        // This first check uses the bound left by the previous screen; some branches then set
        // their own maxIndex and check again.
        if (selectedIndex < 0 || selectedIndex > maxIndex)
            selectedIndex = 0;
        switch (screen) {
            default:
                return;
            case 0: {
                // Sets the four-row bound, then checks the cursor again against it.
                maxIndex = 3;
                if (selectedIndex < 0 || selectedIndex > maxIndex)
                    selectedIndex = 0;
                Image menuImage = getImage("/res/menu/gamemenu.png");
                Image switchImage = getImage("/res/menu/onff.png");
                Image cursorImage = getImage("/res/menu/gamemenucur.png");
                Image switchCursorImage = getImage("/res/menu/onoffcur.png");
                int cursorWidth = cursorImage.getWidth();
                int cursorHeight = cursorImage.getHeight();
                int switchWidth = switchCursorImage.getWidth();
                int switchHeight = switchCursorImage.getHeight();
                // The menu x is (88 - cursorWidth)/2, or 2 if the sheet is wider than 88. For
                // example, a width of 60 gives x = 14. The y value centres the sheet height within
                // 208.
                int menuX = (88 - cursorWidth) / 2;
                if (menuX < 0)
                    menuX = 2;
                int menuY = (208 - cursorHeight) / 2;
                graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
                graphics.drawImage(menuImage, menuX, menuY, 0);
                // The cursor sheet holds four equal bands. The same offset is used for the source
                // y and the destination y, so each band covers its own row. For example, a height
                // of 80 with row 2 selected gives an offset of 40.
                int rowOffset = selectedIndex * cursorHeight / 4;
                GameCanvas.drawSprite(graphics, cursorImage, menuX, menuY + rowOffset, 0, rowOffset, cursorWidth, cursorHeight / 4, 0);
                // The switch sprite has two halves: the left half is drawn when sound is on, the
                // right half when it is off. The highlighted sheet is used while row 1 is
                // selected. It sits at 4/5 of the cursor width, one band down.
                GameCanvas.drawSprite(graphics, selectedIndex == 1 ? switchCursorImage : switchImage, menuX + cursorWidth * 4 / 5, menuY + cursorHeight / 4, switchWidth / 2 * (soundOn ? 0 : 1), 0, switchWidth / 2, switchHeight, 0);
                resetGraphics(graphics);
                resetGraphics(graphics);
                return;
            }
            case 3:
            case 11:
            case 13:
            case 14:
            case 15:
                if (screen == 3) {
                    int cursorHeight;
                    int cursorWidth;
                    // The main menu has eight rows, drawn at (96, 89) with one eighth of the
                    // cursor sheet per row.
                    maxIndex = 7;
                    Image image = getImage("/res/menu/menu.png");
                    Image cursorImage = getImage("/res/menu/menucur.png");
                    cursorWidth = cursorImage.getWidth();
                    cursorHeight = cursorImage.getHeight();
                    graphics.drawImage(getImage("/res/menu/title.png"), 0, 0, 0);
                    graphics.drawImage(image, 96, 89, 0);
                    GameCanvas.drawSprite(graphics, cursorImage, 96, 89 + selectedIndex * cursorHeight / 8, 0, selectedIndex * cursorHeight / 8, cursorWidth, cursorHeight / 8, 0);
                    resetGraphics(graphics);
                } else if (screen == 11) {
                    int cursorHeight;
                    int cursorWidth;
                    // The mode menu has four rows, drawn at (37, 6) with a quarter of the cursor
                    // sheet per row.
                    maxIndex = 3;
                    Image image = getImage("/res/menu/menu2.png");
                    Image cursorImage = getImage("/res/menu/menu2cur.png");
                    cursorWidth = cursorImage.getWidth();
                    cursorHeight = cursorImage.getHeight();
                    graphics.drawImage(getImage("/res/menu/title2.png"), 0, 0, 0);
                    graphics.drawImage(image, 37, 6, 0);
                    GameCanvas.drawSprite(graphics, cursorImage, 37, 6 + selectedIndex * cursorHeight / 4, 0, selectedIndex * cursorHeight / 4, cursorWidth, cursorHeight / 4, 0);
                    resetGraphics(graphics);
                    resetGraphics(graphics);
                } else {
                    if (screen != 15) {
                        // Screens 13 and 14 are drawn as text lists. A screen with no item list
                        // draws nothing more.
                        String[] items = getMenuItems(screen);
                        if (items == null)
                            return;
                        graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
                        int boxHeight;
                        // Each row is as tall as highlightImage, and the list is centred in 208.
                        // For example, a height of 16 with nine maps gives 144, so rowY = 32.
                        int rowY = (208 - highlightImage.getHeight() * items.length) / 2;
                        // The box width is taken only from items[0]: its text width plus 22,
                        // centred on x = 44.
                        int textWidth = GameCanvas.font.stringWidth(items[0]);
                        int boxX = 44 - textWidth / 2;
                        int boxWidth = textWidth + 22;
                        boxHeight = highlightImage.getHeight() * items.length;
                        int srcY = 0;
                        // Three nested fills, inset by 6 and then 3 pixels, form a two-colour
                        // border around the list.
                        graphics.setColor(244, 212, 205);
                        graphics.fillRect(boxX - 6, rowY - 6, boxWidth + 12, boxHeight + 12);
                        graphics.setColor(231, 154, 141);
                        graphics.fillRect(boxX - 3, rowY - 3, boxWidth + 6, boxHeight + 6);
                        graphics.setColor(249, 233, 231);
                        graphics.fillRect(boxX, rowY, boxWidth, boxHeight);
                        for (int row = 0; row < items.length; ++row) {
                            String label = items[row];
                            graphics.setColor(row == selectedIndex ? 16777215 : 0);
                            // Rows beyond maxIndex, which the cursor cannot reach, are drawn in
                            // grey.
                            if (row > maxIndex)
                                graphics.setColor(8421504);
                            if (row == selectedIndex)
                                GameCanvas.drawSprite(graphics, highlightImage, boxX, rowY, highlightImage.getWidth() - textWidth - 22, srcY, textWidth + 22, highlightImage.getHeight(), 0);
                            graphics.drawString(label, 44, rowY, Graphics.HCENTER | Graphics.TOP);
                            rowY += highlightImage.getHeight();
                        }
                        resetGraphics(graphics);
                        resetGraphics(graphics);
                    } else {
                        // The player screen has two rows. The portrait shown below the names
                        // changes with the selected row.
                        maxIndex = 1;
                        Image cursorImage = getImage("/res/menu/namecur.png");
                        Image nameImage = getImage("/res/menu/name.png");
                        int cursorWidth = cursorImage.getWidth();
                        int cursorHeight = cursorImage.getHeight();
                        int nameX = (88 - cursorWidth) / 2;

                        Image portrait = selectedIndex == 0 ? SceneRenderer.getSprite(0x40000, 0) : SceneRenderer.getSprite(0x30001, 0);
                        graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
                        // Centres the name strip and the portrait together within 208.
                        int nameY = (208 - portrait.getHeight() - nameImage.getHeight()) / 2;

                        graphics.drawImage(nameImage, nameX, nameY, 0);
                        // The cursor sheet has two bands, drawn 2 pixels left of and 1 pixel above
                        // the name strip.
                        GameCanvas.drawSprite(graphics, cursorImage, nameX - 2, nameY + selectedIndex * cursorHeight / 2 - 1, 0, selectedIndex * cursorHeight / 2, cursorWidth, cursorHeight / 2, 0);
                        graphics.drawImage(portrait, nameX, nameY + cursorHeight, 0);
                        resetGraphics(graphics);
                        resetGraphics(graphics);
                    }
                    // Set after drawing, so in mode 1 the course bound from maxCourse applies to
                    // the next key and the next paint.
                    if (screen == 13 && DCMIDlet.gameMode == 1)
                        maxIndex = DCMIDlet.maxCourse;
                }
                return;
            case 4: {
                graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
                // Any row other than 0 or 1 is reset to 0 before drawing.
                if (selectedIndex != 0 && selectedIndex != 1)
                    selectedIndex = 0;
                Image settingsImage = getImage("/res/menu/set.png");
                Image cursorImage = getImage("/res/menu/setcur.png");
                Image switchCursorImage = getImage("/res/menu/onoffcur.png");
                Image switchImage = getImage("/res/menu/onff.png");
                int cursorWidth = cursorImage.getWidth();
                int cursorHeight = cursorImage.getHeight();
                int switchWidth = switchCursorImage.getWidth();
                int switchHeight = switchCursorImage.getHeight();
                // Same centring as screen 0, except the fallback x here is 4.
                int menuX = (88 - cursorWidth) / 2;
                if (menuX < 0)
                    menuX = 4;
                int menuY = (208 - cursorHeight) / 2;
                graphics.drawImage(settingsImage, menuX, menuY, 0);
                int rowOffset = selectedIndex * cursorHeight / 2;
                GameCanvas.drawSprite(graphics, cursorImage, menuX, menuY + rowOffset, 0, rowOffset, cursorWidth, cursorHeight / 2, 0);
                // The switch sits at 3/4 of the cursor width, on the second of the two bands.
                GameCanvas.drawSprite(graphics, selectedIndex == 1 ? switchCursorImage : switchImage, menuX + cursorWidth * 3 / 4, menuY + cursorHeight / 2, switchWidth / 2 * (soundOn ? 0 : 1), 0, switchWidth / 2, switchHeight, 0);
                resetGraphics(graphics);
                resetGraphics(graphics);
                return;
            }
            case 5:
                graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
                helpText.marginX = 6;
                helpText.marginY = 6;
                // Scrolls by 5 on every paint while keyState has any bit of 0x110 set, and by -5
                // on 0x220 in the opposite direction. When both are set, the first test wins.
                if ((GameCanvas.keyState & 0x110) != 0) {
                    helpText.scroll(-5);
                } else if ((GameCanvas.keyState & 0x220) != 0) {
                    helpText.scroll(5);
                }
                helpText.color = 8421504;
                helpText.paint(graphics);
                resetGraphics(graphics);
                return;
            // Screen 10 leaves the switch to draw the about panel below; it is the only path that
            // reaches it.
            case 10:
                break;
        }
        graphics.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
        aboutInfo.marginX = 6;
        aboutInfo.marginY = 6;
        if ((GameCanvas.keyState & 0x110) != 0) {
            aboutInfo.scroll(-5);
        } else if ((GameCanvas.keyState & 0x220) != 0) {
            aboutInfo.scroll(5);
        }
        aboutInfo.color = 8421504;
        aboutInfo.paint(graphics);
        resetGraphics(graphics);
    }

    /**
     * A bgColor of -1 skips the background box. Otherwise the box is 4 pixels larger than the text
     * and sits in the bottom-left or bottom-right corner of 176x208.
     */
    public static void drawSoftKeyLabel(Graphics g, String text, boolean isLeft, int bgColor, int fgColor) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setClip(0, 0, 176, 208);
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(isLeft ? 0 : 176 - f.stringWidth(text) - 4, 208 - f.getHeight() - 4, f.stringWidth(text) + 4, f.getHeight() + 4);
        }
        g.setColor(fgColor);
        g.drawString(text, isLeft ? 2 : 176 - f.stringWidth(text) - 2, 208 - f.getHeight() - 2, 0);
    }

    /**
     * Restores the full 176x208 clip and black colour. The Font.getFont result is discarded, so
     * the current font stays as it was.
     */
    public static void resetGraphics(Graphics g) {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
    }

    /**
     * Maps a screen id to its list of row labels. Any other id gives null.
     */
    private static String[] getMenuItems(int menu) {
        switch (menu) {
            case 3:
                return mainMenuItems;
            case 11:
                return modeMenuItems;
            case 15:
                return playerNames;
            case 13:
                return courseNames;
            case 14:
                return mapNames;
        }
        return null;
    }

    /**
     * Reads the first int of the record. Any exception, such as a missing or too-short record,
     * leaves highScore as it was.
     */
    public static void loadHighScore() {
        try {
            byte[] data = GameCanvas.loadRecord(recordName);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(bin);
            highScore = dataInputStream.readInt();
            dataInputStream.close();
            bin.close();
            return;
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * Writes highScore as one 4-byte big-endian int, replacing the record. Failures are swallowed.
     */
    private static void saveHighScore() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bout);
            dataOutputStream.writeInt(highScore);
            GameCanvas.rewriteRecord(recordName, bout.toByteArray());
            dataOutputStream.close();
            bout.close();
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Saves only when the score is strictly higher; an equal score writes nothing.
     */
    public static final void updateHighScore(int score) {
        if (score > highScore) {
            if (score > highScore)
                highScore = score;
            saveHighScore();
        }
    }

    /**
     * The right soft key returns to the main menu with the cursor on row 2, the score entry.
     */
    public static final void handleScoreKey(int key) {
        if (key == -7) {
            GameCanvas.resumeSound();
            DCMIDlet.setState(3);

            selectedIndex = 2;
        }
    }

    public static final void paintScore(Graphics g) {
        Image scoreImage = getImage("/res/menu/score.png");
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.drawImage(getImage("/res/menu/bg.png"), 0, 0, 0);
        int scoreX = 35;
        int scoreY = (208 - scoreImage.getHeight()) / 2;
        // With HCENTER the image is centred on x = 35. The number is drawn in red at 35 plus the
        // full image width, at the image's mid-height.
        g.drawImage(scoreImage, scoreX, scoreY, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16711680);
        SceneRenderer.drawNumber(highScore, scoreX + scoreImage.getWidth(), scoreY + scoreImage.getHeight() / 2, g);
        resetGraphics(g);
    }

    static {
        screen = 0;

        mainMenuItems = new String[]{"开始游戏", "继续游戏", "游戏积分", "游戏设置", "游戏帮助", "游戏关于", "更多游戏", "退出游戏"};

        modeMenuItems = new String[]{"单人游戏", "双人游戏", "游戏教程", "快速开始"};

        playerNames = new String[]{"莫飞", "贾茹"};

        courseNames = new String[]{"入门训练", "扉雾花园", "傍晚海边", "树林小练", "九点操场", "城市花园", "赛事纵横", "丛林深处", "野外急训", "公园赛事", "绚丽结局"};

        mapNames = new String[]{"地图1", "地图2", "地图3", "地图4", "地图5", "地图6", "地图7", "地图8", "地图9"};

        // Both panels are 164x196. With margins of 6 set in paint, that fills the 176x208 screen:
        // 164+12 and 196+12.
        aboutInfo = new TextPanel("名称：扉雾乐园之梦幻高尔夫\n版本号：V1.0\n发行商：\n示例游戏工作室\n客服电话：\n000-00000000\n客服邮箱：\nservice@studio.example\n网址：\nhttp://www.studio.example\n ", GameCanvas.font, 164, 196);

        helpText = new TextPanel("高尔夫是一种时尚、高雅的体育运动，在本游戏中你可以充分体验这种运动的魅力。游戏中有详细的学习教程，刺激的个人挑战和紧张的双人对抗，赶快进入游戏尽情享受吧！\n\n按键说明：\n键2或上：向上\n键8或下：向下\n键4或左：击球时人物向左转\n键6或右：击球时人物向右转\n确定或5键：确定或积聚力量并发球\n1键，3键，7键，9键：向四周查看地图\n左软键：菜单或确定\n右软键：返回\n\n积分规则：\n尽可能使用很少的杆次将球击进洞。\n计算积分规则：\n\n杆数 / 分数:\n1 / 1000\n2 / 800\n3 / 600\n4 / 500\n5 / 400\n6 / 300\n7 / 200\n8 / 100\n9 / 50\n如果你在9杆之内不能将球击进洞,那只能得到收集钱币的积分。\n\n\n提示：\n收集钱币可以增加积分，每收集一个钱币加50分。\n  ", GameCanvas.font, 164, 196);

        selectedIndex = 0;

        soundOn = false;

        // Starts high so the first handleKey clamp does not limit the cursor before paint sets the
        // bound.
        maxIndex = 100;

        courseScores = new int[10];

        trackScores = new int[12];

        imageCache = new Hashtable();

        // Name of the record store entry holding the high score.
        recordName = "hs";
    }
}
