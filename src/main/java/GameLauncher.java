/**
 * Turns commands into game flow: it takes {1, command} arrays, and c[1] chooses the move. Mode
 * items set gameMode (4 single play, 1 double play, 5 tutorial, 6 quick start), menus open by
 * setting nextState so DCMIDlet.run switches on its next tick, and holes start through
 * DCMIDlet.startHole, which may send the player to the purchase screen. After each hole's score
 * board (122), double play gives the same hole to player 2 and then moves on with player 1; other
 * play goes on until the ninth hole, while tutorial and quick start end at the main menu.
 */
public final class GameLauncher {
    // The one dispatcher: c[0] == 1 means "command c[1]"; anything else does nothing.
    public static void handleCommand(int[] c) {
        if (c == null || c[0] != 1)
            return;
        switch (c[1]) {
        case 9: // pause
            DCMIDlet.resumeState = DCMIDlet.state;
            MenuScreen.selectedIndex = 0;
            DCMIDlet.setState(0);
            break;
        case 102: // resume play
            DCMIDlet.setState(DCMIDlet.resumeState);
            break;
        case 107: // double play
            DCMIDlet.gameMode = 1;
            // For example, 12 unlocked holes allow course indexes 0 and 1.
            DCMIDlet.maxCourse = DCMIDlet.unlockedTracks / 9;
            openMenu(13, DCMIDlet.maxCourse);
            break;
        case 111: // course chosen
            DCMIDlet.curCourse = MenuScreen.selectedIndex;
            // The hole list reaches unlockedTracks % 9 for any chosen course; with 12 unlocked
            // that is index 3.
            openMenu(14, DCMIDlet.unlockedTracks % 9);
            break;
        case 112: // hole chosen
            DCMIDlet.curTrack = MenuScreen.selectedIndex;
            // Double play always starts with player 1; single play keeps the player chosen under
            // 114.
            newRound(DCMIDlet.gameMode == 1 ? 1 : DCMIDlet.modePlayers[0]);
            DCMIDlet.startHole();
            break;
        case 114: // player chosen
            DCMIDlet.modePlayers[0] = MenuScreen.selectedIndex + 1;
            openMenu(13, DCMIDlet.unlockedTracks / 9);
            break;
        case 115: // records-deleted dialog closed
            DCMIDlet.setState(4);
            break;
        case 120: // course over
            toMainMenu();
            break;
        case 121: // hole result closed
            DCMIDlet.menuMode = DCMIDlet.gameMode;
            DCMIDlet.setState(37);
            break;
        case 122: // score board closed
            if (DCMIDlet.gameMode == 5 || DCMIDlet.gameMode == 6) {
                toMainMenu();
            } else if (DCMIDlet.gameMode == 1 && DCMIDlet.modePlayers[0] == 1) {
                DCMIDlet.modePlayers[0] = 2;
                DCMIDlet.startHole();
            } else if (DCMIDlet.curTrack < 8) {
                if (DCMIDlet.gameMode == 1)
                    DCMIDlet.modePlayers[0] = 1;
                DCMIDlet.curTrack++;
                DCMIDlet.startHole();
            } else {
                ProgressScreen.setMessage(courseOverText(), 120);
                DCMIDlet.setState(40);
            }
            break;
        case 170:
            DCMIDlet.setState(101);
            break;
        case 171:
            DCMIDlet.setState(102);
            break;
        case 172:
            DCMIDlet.setState(104);
            break;
        case 173:
            DCMIDlet.setState(106);
            break;
        case 174: // tutorial over
            DCMIDlet.menuMode = 5;
            DCMIDlet.setState(37);
            break;
        case 180:
        case 196:
            GameCanvas.setMusicEnabled(MenuScreen.soundOn);
            break;
        case 199: // single play
            DCMIDlet.gameMode = 4;
            openMenu(15, 1);
            break;
        case 200: // quick start: one open hole, within the trial unless bought
            DCMIDlet.gameMode = 6;
            // Without purchase the pick stays within holes 0 to 3, the ones startHole lets
            // through: with 10 unlocked, open is 3 and a random value % 4 gives 0..3.
            int open = DCMIDlet.purchased() ? DCMIDlet.unlockedTracks : Math.min(DCMIDlet.unlockedTracks, 3);
            int hole = GameCanvas.nextRandom() % (open + 1);
            DCMIDlet.curCourse = hole / 9;
            DCMIDlet.curTrack = hole % 9;
            newRound(1);
            DCMIDlet.startHole();
            break;
        case 201: // tutorial
            DCMIDlet.gameMode = 5;
            DCMIDlet.curCourse = 0;
            DCMIDlet.curTrack = 0;
            newRound(1);
            // The tutorial goes straight to loading and then state 100, without startHole's
            // purchase check.
            DCMIDlet.nextState = 100;
            DCMIDlet.setState(123);
            break;
        }
    }

    private static void openMenu(int menu, int maxIndex) {
        MenuScreen.selectedIndex = 0;
        MenuScreen.maxIndex = maxIndex;
        // Only nextState changes here; the menu appears on the game loop's next tick.
        DCMIDlet.nextState = menu;
    }

    private static void newRound(int player) {
        DCMIDlet.modePlayers[0] = player;
        DCMIDlet.modeScores[0] = 0;
        DCMIDlet.roundStats[0] = 0;
        DCMIDlet.playerScores[0] = DCMIDlet.playerScores[1] = 0;
        // A new round starts with player 1 in the lead and no slide running.
        DCMIDlet.leader = DCMIDlet.previousLeader = 1;
        ProgressScreen.animOffset = 0;
    }

    private static String courseOverText() {
        if (DCMIDlet.gameMode != 1)
            return "本场总分：" + DCMIDlet.roundStats[0];
        int first = DCMIDlet.playerScores[0], second = DCMIDlet.playerScores[1];
        String winner = first == second ? "平局" : "胜者：" + DCMIDlet.playerNames[first > second ? 1 : 2];
        return DCMIDlet.playerNames[1] + "：" + first + "\n" + DCMIDlet.playerNames[2] + "：" + second + "\n" + winner;
    }

    private static void toMainMenu() {
        // With no scene, drawScene draws nothing until a hole builds one.
        SceneRenderer.reset();
        DCMIDlet.setState(3);
        MenuScreen.selectedIndex = 0;
        MenuScreen.maxIndex = 7;
    }
}
