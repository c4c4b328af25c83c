/*
 * Holds one hole's layout and draws the play view. The constructor reads the map stream for the
 * current course and track: six shorts for field size, tee and hole, a coin-count byte, then a
 * pair of shorts per coin. drawScene takes everything else from DCMIDlet: it places a camera on
 * the ball plus the look offset, kept within the field, and draws field, green, cup, flag and
 * untaken coins, then the golfer and aim dots while the ball rests, the ball, and a HUD with
 * strokes, score and, while charging, the power bar.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer {
    // The hole read from its map file: field size, tee, hole and coins, in field pixels.
    int fieldW, fieldH, teeX, teeY, holeX, holeY;
    int[] coinX, coinY;
    private int x, y, width, height;

    public SceneRenderer(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The map key puts the course above bit 16 and the track below, e.g. course 1, track 3
        // gives 0x10003.
        DataInputStream in = GameCanvas.openMapStream((DCMIDlet.curCourse << 16) | DCMIDlet.curTrack);
        try {
            fieldW = in.readShort();
            fieldH = in.readShort();
            teeX = in.readShort();
            teeY = in.readShort();
            holeX = in.readShort();
            holeY = in.readShort();
            // A map with three coins takes 12 + 1 + 12 = 25 bytes. On a read error the fields read
            // so far keep their values.
            int coins = in.readByte();
            coinX = new int[coins];
            coinY = new int[coins];
            for (int i = 0; i < coins; i++) {
                coinX[i] = in.readShort();
                coinY[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        DCMIDlet.scene = null;
    }

    public static Image getSprite(int id, int frame) {
        // Frames count on from the low half of id, e.g. id 0x30001, frame 0 names /res/r3_1.png.
        return MenuScreen.getImage("/res/r" + (id >>> 16) + "_" + ((id & 0xffff) + frame) + ".png");
    }

    public static void drawNumber(int number, int x, int y, Graphics g) {
        g.setFont(GameCanvas.font);
        // y is the text's vertical centre, so half the font height is taken off to place its top.
        g.drawString(Integer.toString(number), x, y - GameCanvas.font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawScene(Graphics g) {
        SceneRenderer s = DCMIDlet.scene;
        if (s == null)
            return;
        int ballX = DCMIDlet.ballX >> 8;
        int ballY = DCMIDlet.ballY >> 8;
        // The camera's left edge in field pixels, kept within 0..fieldW - width, less the view's
        // x, so field x is drawn at x - camX. With a 400-pixel field, a 176-pixel view and the
        // ball at 380, 380 - 88 = 292 is cut to 224. A field narrower than the view gives a
        // negative limit, which max turns into 0.
        int camX = Math.max(Math.min(ballX + DCMIDlet.lookX - s.width / 2, s.fieldW - s.width), 0) - s.x;
        int camY = Math.max(Math.min(ballY + DCMIDlet.lookY - s.height / 2, s.fieldH - s.height), 0) - s.y;
        g.setClip(s.x, s.y, s.width, s.height);
        g.setColor(0x2e6b1e);
        g.fillRect(s.x, s.y, s.width, s.height);
        g.setColor(0x5cb83a);
        // The field is filled at the camera offset; any part of the view outside it keeps the
        // darker fill.
        g.fillRect(-camX, -camY, s.fieldW, s.fieldH);
        g.setColor(0x8fd66b);
        // A 40-pixel green around the hole, an 8-pixel cup, and a 20-pixel pole with a triangle
        // flag at its top.
        g.fillArc(s.holeX - camX - 20, s.holeY - camY - 20, 40, 40, 0, 360);
        g.setColor(0);
        g.fillArc(s.holeX - camX - 4, s.holeY - camY - 4, 8, 8, 0, 360);
        g.drawLine(s.holeX - camX, s.holeY - camY, s.holeX - camX, s.holeY - camY - 20);
        g.setColor(0xff0000);
        g.fillTriangle(s.holeX - camX, s.holeY - camY - 20, s.holeX - camX + 10, s.holeY - camY - 16, s.holeX - camX, s.holeY - camY - 12);
        g.setColor(0xffd700);
        for (int i = 0; i < s.coinX.length; i++) {
            if (!DCMIDlet.coinTaken[i])
                g.fillArc(s.coinX[i] - camX - 4, s.coinY[i] - camY - 4, 8, 8, 0, 360);
        }
        boolean still = DCMIDlet.speedX == 0 && DCMIDlet.speedY == 0;
        // The golfer and the aim show only while the ball rests and is not holed: five dots every
        // 8 pixels, out to 40, along the aim vector.
        if (still && !DCMIDlet.holed) {
            Image player = DCMIDlet.modePlayers[0] == 2 ? getSprite(0x30001, 0) : getSprite(0x40000, 0);
            g.drawImage(player, ballX - camX - 4, ballY - camY + 2, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0xffffff);
            for (int d = 8; d <= 40; d += 8)
                g.fillRect(ballX - camX + (int) (DCMIDlet.aimX * d) - 1, ballY - camY + (int) (DCMIDlet.aimY * d) - 1, 2, 2);
        }
        // Once holed the ball is not drawn, since roll has put it onto the cup.
        if (!DCMIDlet.holed) {
            g.setColor(0xffffff);
            g.fillArc(ballX - camX - 3, ballY - camY - 3, 6, 6, 0, 360);
            g.setColor(0);
            g.drawArc(ballX - camX - 3, ballY - camY - 3, 6, 6, 0, 360);
        }
        // The clip widens from the view to a 176 by 208 area for the HUD.
        g.setClip(0, 0, 176, 208);
        g.setFont(GameCanvas.font);
        int lineY = s.y + 2 + GameCanvas.font.getHeight() / 2;
        g.setColor(0xffffff);
        g.drawString("杆数", s.x + 2, lineY - GameCanvas.font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        drawNumber(DCMIDlet.roundStats[1], s.x + 4 + GameCanvas.font.stringWidth("杆数"), lineY, g);
        g.drawString("得分", s.x + s.width - 40, lineY - GameCanvas.font.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
        // The score is playerTotal, so in double play it is the current player's sum.
        drawNumber(DCMIDlet.playerTotal(), s.x + s.width - 38, lineY, g);
        if (DCMIDlet.charging) {
            int barY = s.y + s.height - 12;
            g.setColor(0);
            // The frame is 101 pixels wide, so a fill of power pixels, 0 to 100, fits inside it.
            g.drawRect(s.x + 37, barY, 101, 7);
            g.setColor(0xff5e45);
            g.fillRect(s.x + 38, barY + 1, DCMIDlet.power, 6);
        }
    }
}
