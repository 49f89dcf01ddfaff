import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It loads the colour tables and the saved best, and shows GameData, whose
 * thread runs the game.
 */
public final class GameMIDlet extends MIDlet {
    /**
     * Set once by the first startApp; the static helpers below reach the platform through it.
     */
    static GameMIDlet midlet;
    static int levelIndex;
    /** The best kill count, and in bestTime the level time it was reached in. */
    static int bestKills;
    static String bestTime = "";
    /** The HUD text: {Font, int[] {text colour, outline colour}, boolean[] {outline}}. */
    static Object[] hudStyle;

    protected void startApp() {
        // startApp runs again on every resume, so this guard keeps the tables, the best and the
        // game from loading twice while the display and start below run each time.
        if (midlet == null) {
            midlet = this;
            Sprite.loadColorTables();
            byte[] data = GameHost.readRecord("hs");
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // Read order must match saveRecords: an int, then a UTF string.
                    bestKills = in.readInt();
                    bestTime = in.readUTF();
                } catch (IOException e) {
                    // an unreadable record counts as no best yet
                }
            }
            hudStyle = new Object[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    new int[] { 0xFFFFFF, 0x000000 }, new boolean[] { true } };
            new GameData();
        }
        Display.getDisplay(this).setCurrent(GameData.current);
        GameData.current.start();
    }

    protected void pauseApp() {
        GameData.current.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameData.current.running = false;
        notifyDestroyed();
    }

    /**
     * Stores the best kill count and its time in the record store "hs".
     */
    static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Write order must match the read in startApp; change both together.
            out.writeInt(bestKills);
            out.writeUTF(bestTime);
            GameHost.writeRecord("hs", bytes.toByteArray(), bytes.size());
        } catch (IOException e) {
            // the best stays unsaved
        }
    }

    /**
     * Hands the url to the platform; false when it cannot be handled.
     */
    static boolean launchUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            // Any exception, not only a refused request, is reported as false.
            return false;
        }
    }

    /**
     * Turns the game actions up, left, right, down and fire into the keypad codes 50, 52, 54, 56
     * and 53; other codes pass unchanged.
     */
    static int keyCode(int key) {
        switch (GameData.current.getGameAction(key)) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            case Canvas.FIRE:
                return 53;
            default:
                return key;
        }
    }

    /**
     * The whole length of the animation in ms.
     */
    static int getAnimationLength(Object[] anim) {
        // The start of the frame one past the last is the end of the whole animation.
        return GameHost.getFrameStart(anim, GameHost.getFrameCount(anim));
    }

    /**
     * Message 9 opens the pause screen.
     */
    static void sendMsg(int message, int value) {
        if (message == 9) {
            GameData.current.openPause();
        }
    }

    static void repaintScreen() {
        GameData.current.repaint();
    }
}
