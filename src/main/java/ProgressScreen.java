/*
 * Shows a modal message box that grows in from its centre, then waits for the centre key (KEY_NUM5
 * with action 0) and passes the result to GameLauncher.handleCommand; it also paints a two-row
 * player or score panel. showDialog sets the box size and starts a 350-unit countdown, and
 * paintDialog draws from that shared state. tick lowers the countdown while it is positive. After
 * it runs out, handleKey writes the confirmation into keyBuffer, and a later tick takes it through
 * takeKeyEvent and dispatches it. setMessage and handleAction supply the messageValue that a
 * confirmation carries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressScreen {
    private static final int PANEL_MARGIN = 4;

    // Pending command: [0] is the command type (-1 once taken), [1] its value.
    public static int[] keyBuffer;
    /**
     * Set to 350 by showDialog and lowered by elapsed time in tick. While it is positive,
     * paintDialog draws the growing box and handleKey ignores the confirm key.
     */
    public static int countdown;
    /**
     * While this is non-null, paintDialog draws nothing.
     */
    public static String message;
    /**
     * Copied into keyBuffer[1] when the confirm key is accepted.
     */
    public static int messageValue;

    /**
     * Box geometry: showDialog writes it and paintDialog reads it.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static TextPanel panel;

    static {
        // Slot 0 starts at -1, so nothing is pending until a confirm key is accepted.
        keyBuffer = new int[] {-1, 0};
    }

    public static void showDialog(String text) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        // The side margin is 5% of the width. For example, a 240-pixel screen gives a margin of 12
        // and a boxWidth of 216.
        int margin = 5 * screenWidth / 100;
        // The + binds tighter than <<, so this is (fontHeight + 1) * 4 + 6. A font height of 14
        // gives 66.
        int minHeight = (GameCanvas.font.getHeight() + 1 << 2) + 6;
        boxWidth = screenWidth - margin * 2;
        boxHeight = screenHeight >> 1;
        if (boxHeight < minHeight) {
            boxHeight = minHeight;
        }

        // Caps the height so the box plus one line height still fits on the screen.
        if (boxHeight > screenHeight - GameCanvas.getLineHeight()) {
            boxHeight = screenHeight - GameCanvas.getLineHeight();
        }

        boxX = margin;
        boxY = screenHeight - boxHeight - GameCanvas.getLineHeight();
        // The panel is built with a provisional height. The box height is then recomputed from the
        // wrapped text height plus one font height.
        panel = new TextPanel(text, GameCanvas.font, boxWidth - 8, boxHeight - 4);
        panel.mode = 1;
        boxHeight = panel.getTextHeight() + GameCanvas.font.getHeight();
        boxY = screenHeight - boxHeight - GameCanvas.getLineHeight();
        panel.setHeight(boxHeight);
        // This final value centres the box vertically and replaces the bottom-anchored boxY values
        // computed above.
        boxY = (screenHeight - boxHeight) / 2;
        countdown = 350;
    }

    public static void paintDialog(Graphics g) {
        int grownWidth;
        if (message != null) {
            return;
        }

        if (countdown > 0) {
            // Grow the box from its centre while the countdown runs.
            grownWidth = boxWidth * (350 - countdown) / 350;
            // Example: with countdown 175 and boxWidth 200, grownWidth is 100. The box is then
            // drawn 50 pixels right of boxX, so it stays centred as it grows.
            int grownHeight = boxHeight * (350 - countdown) / 350;
            drawBox(g, boxX + (boxWidth >> 1) - (grownWidth >> 1), boxY + (boxHeight >> 1) - (grownHeight >> 1), grownWidth, grownHeight, false, false);
            return;
        }

        drawBox(g, boxX, boxY, boxWidth, boxHeight, false, false);
        // The panel is inset 4 pixels horizontally, and 2 pixels plus half a font height
        // vertically.
        panel.x = boxX + PANEL_MARGIN;
        panel.y = boxY + 2 + GameCanvas.font.getHeight() / 2;
        panel.paint(g);
    }

    public static final void setMessage(String msg, int returnCode) {
        message = msg;
        messageValue = returnCode;
    }

    /**
     * Dispatches the fixed pair {1, 122} at once, without using keyBuffer and without checking the
     * countdown.
     */
    public static void sendKeyCommand(int keyCode, int action) {
        if (keyCode == Canvas.KEY_NUM5 && action == 0) {
            int[] dispatchParams = new int[2];
            dispatchParams[0] = 1;
            dispatchParams[1] = 122;
            GameLauncher.handleCommand(dispatchParams);
        }
    }

    /**
     * A positive value means the slide animation is running. It then orders the rows by
     * previousLeader and scales the slide distance out of 1500.
     */
    public static int animOffset;

    public static void paintMenu(Graphics g) {
        g.drawImage(MenuScreen.getImage("/res/menu/bg.png"), 0, 0, 0);
        int playerA;
        int playerB;
        int itemW = DCMIDlet.screenWidth;
        int itemH = DCMIDlet.screenHeight;
        int margin = itemW / 20;
        int gap = itemH / 20;

        if (animOffset > 0) {
            // If the leader is 1, row A shows player 1 and row B shows player 2; otherwise the
            // order is reversed.
            playerA = DCMIDlet.previousLeader != 1 ? 2 : 1;
            playerB = DCMIDlet.previousLeader != 1 ? 1 : 2;
        } else {
            playerA = DCMIDlet.leader != 1 ? 2 : 1;
            playerB = DCMIDlet.leader != 1 ? 1 : 2;
        }

        int thumbH = DCMIDlet.playerImages[2].getHeight();
        int thumbBlockH = 0;

        if (DCMIDlet.playerImages[2] != null) {
            thumbBlockH = DCMIDlet.playerImages[2].getHeight() + 12;
        }

        // Each row's height is the larger of the thumbnail height plus 12 and two text lines plus
        // 12.
        itemH = Math.max(thumbBlockH, (GameCanvas.font.getHeight() << 1) + 12);
        itemW -= margin << 1;
        int thumbY = (GameCanvas.getScreenHeight() - thumbH) / 2;
        int centerY = thumbY + (thumbH >> 1);
        // The two rows sit around the thumbnail's vertical centre. The first row ends half a gap
        // above centerY and the second starts half a gap below it.
        int startY = centerY - (itemH + (gap >> 1));

        // In these modes a single row is drawn at position 1, so it uses the unselected colours.
        if (DCMIDlet.menuMode == 4 || DCMIDlet.menuMode == 6 || DCMIDlet.menuMode == 5) {
            paintItem(g, 1, DCMIDlet.modePlayers[0], margin, startY, itemW, itemH);
        }

        if (DCMIDlet.menuMode == 1) {
            int slideDistance;
            if (animOffset > 0) {
                // Slide the two items past each other as the animation runs.
                slideDistance = (itemH + gap) * (1500 - animOffset) / 1500;
                int slotAY = startY + slideDistance;
                int slotBY = startY + itemH + gap - slideDistance;
                paintItem(g, 0, playerA, margin, slotAY, itemW, itemH);
                paintItem(g, 1, playerB, margin, slotBY, itemW, itemH);
            } else {
                paintItem(g, 0, playerA, margin, startY, itemW, itemH);
                paintItem(g, 1, playerB, margin, startY + (itemH + gap), itemW, itemH);
            }
        }
    }

    private static void paintItem(Graphics g, int position, int player, int x, int y, int w, int h) {
        short levelScore;
        int score;
        // In mode 1 each row shows that player's own score. Other modes show modeScores[0].
        if (DCMIDlet.menuMode != 1) {
            score = DCMIDlet.modeScores[0];
        } else {
            score = DCMIDlet.playerScores[player - 1];
        }

        // Nine tracks per course: course 2, track 3 gives index 21.
        int levelIndex = DCMIDlet.curCourse * 9 + DCMIDlet.curTrack;
        levelScore = DCMIDlet.levelScores[levelIndex];
        boolean selected = position == 0;
        drawBox(g, x, y, w, h, selected, false);
        int imageX = x + 6;
        int textY = y + 6;
        int imageW = 0;
        if (DCMIDlet.playerImages[player] != null) {
            imageW = DCMIDlet.playerImages[player].getWidth();
            // Frames the thumbnail one pixel outside its bounds.
            g.drawRect(imageX - 1, textY - 1, imageW + 1, DCMIDlet.playerImages[player].getHeight() + 1);
            g.drawImage(DCMIDlet.playerImages[player], imageX, textY, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(GameCanvas.font);
        g.setColor(0);
        String caption = "";
        g.drawString(caption, imageX + imageW + x, textY, Graphics.TOP | Graphics.LEFT);
        // The caption is empty, so its width is 0 and textX lands one pixel past imageX + imageW +
        // x.
        int textX = imageX + imageW + x + GameCanvas.font.stringWidth(caption) + 1;
        caption = DCMIDlet.menuMode == 1 ? DCMIDlet.playerNames[player] : GameCanvas.getString(136);
        g.drawString(caption, textX, textY, Graphics.TOP | Graphics.LEFT);
        caption = DCMIDlet.menuMode == 1 ? DCMIDlet.playerTags[player - 1] : Integer.toString(score);
        int rightX = x + w - 6;
        g.drawString(caption, rightX, textY, Graphics.TOP | Graphics.RIGHT);
        textY += GameCanvas.font.getHeight();
        // Mode 6 shows only the first text row.
        if (DCMIDlet.menuMode == 6) {
            return;
        }

        // Mode 5 also skips the second row and the separator line.
        if (DCMIDlet.menuMode != 5) {
            caption = DCMIDlet.menuMode == 1 ? GameCanvas.getString(136) : GameCanvas.getString(137);
            g.drawString(caption, textX, textY + 3, Graphics.TOP | Graphics.LEFT);
            caption = DCMIDlet.menuMode == 1 ? Integer.toString(score) : Integer.toString(levelScore);
            g.drawString(caption, rightX, textY + 3, Graphics.TOP | Graphics.RIGHT);
            textX = imageX + imageW + 3;
            // The separator line uses the same colour as the box's inner border for its selected
            // or unselected state.
            g.setColor(selected ? 12932916 : 4295070);
            g.fillRect(textX, textY, rightX - textX, 1);
        }
    }

    /**
     * States 101, 103, 105 and 107 set a message string with codes 171 to 174. States 102, 104 and
     * 106 reset the slots, select slot (9, 3) and rewind menuIndex. Any other state does nothing.
     */
    public static void handleAction() {
        switch (DCMIDlet.state) {
            case 101:
                setMessage(GameCanvas.getString(164), 171);
                return;
            case 102:
            case 104:
            case 106:
                GameCanvas.resetSlots();
                GameCanvas.selectSlot(9, 3);
                DCMIDlet.menuIndex = 0;
                return;
            case 103:
                setMessage(GameCanvas.getString(165), 172);
                return;
            case 105:
                setMessage(GameCanvas.getString(166), 173);
                return;
            case 107:
                setMessage(GameCanvas.getString(65536), 174);
                return;
            default:
        }
    }

    /**
     * Both branches do the same thing: count down, then on each later tick dispatch whatever
     * takeKeyEvent returns, which may be null.
     */
    public static void tick(int elapsed) {
        switch (DCMIDlet.state) {
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107:
                if (countdown > 0) {
                    countdown -= elapsed;
                } else {
                    int[] command = takeKeyEvent();
                    GameLauncher.handleCommand(command);
                }
                break;
            case 114:
                if (countdown > 0) {
                    countdown -= elapsed;
                } else {
                    int[] command = takeKeyEvent();
                    GameLauncher.handleCommand(command);
                }
        }
    }

    public static void keyPressed(int keyCode, int action) {
        handleKey(keyCode, action);
    }

    private static void handleKey(int keyCode, int action) {
        switch (DCMIDlet.state) {
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107:
                // The confirm key is accepted only after the countdown ends. Repeated presses
                // overwrite the single pending slot.
                if (keyCode == Canvas.KEY_NUM5 && action == 0 && countdown <= 0) {
                    keyBuffer[0] = 1;
                    keyBuffer[1] = messageValue;
                }
                break;
            case 114:
                if (keyCode == Canvas.KEY_NUM5 && action == 0 && countdown <= 0) {
                    keyBuffer[0] = 1;
                    keyBuffer[1] = messageValue;
                }
        }
    }

    /**
     * Returns a copy of the pending pair and marks slot 0 as -1, so each confirmation is
     * dispatched only once.
     */
    private static int[] takeKeyEvent() {
        if (countdown > 0) {
            return null;
        } else {
            if (keyBuffer != null && keyBuffer[0] != -1) {
                int[] event = new int[2];
                event[0] = keyBuffer[0];
                event[1] = keyBuffer[1];
                keyBuffer[0] = -1;
                return event;
            } else {
                return null;
            }
        }
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, boolean selected, boolean shadow) {
        // Resets the clip to the full screen so an earlier clip cannot cut the box.
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        int fillColor = 16777215;
        int outerColor;
        int innerColor;
        if (shadow) {
            outerColor = 16771148;
            innerColor = 16222976;
            fillColor = 16771148;
        } else if (selected) {
            outerColor = 16753284;
            innerColor = 12932916;
        } else {
            outerColor = 10944511;
            innerColor = 4295070;
        }

        // A black rectangle offset by one pixel is drawn first, and the fill leaves it visible as
        // a right and bottom shadow. Three frames then follow, each inset one pixel: black, then
        // outerColor, then innerColor.
        g.setColor(0);
        g.fillRect(x + 1, y + 1, w, h);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(outerColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(innerColor);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }
}
