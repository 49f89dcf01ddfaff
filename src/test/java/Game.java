import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host (memory record stores),
 * with the shipped game.jad, then stops the game's own frame thread so that the tests step its
 * frames. The host's app properties can be overridden, and its platform requests and MIDlet
 * ends are recorded.
 */
final class Game {
    /** App properties that replace the jad's; an empty value removes one. */
    static final Hashtable properties = new Hashtable();
    /**
     * The URLs passed to platformRequest, in call order.
     */
    static final Vector requests = new Vector();
    static boolean destroyed;
    private static MIDletContext ended;
    static final Graphics screen;

    static {
        // The system class loader makes the game use the same classes the tests read and set.
        Headless.main(new String[] { "GameMIDlet", "--propertiesjad", "game.jad", "--appclassloader", "system" });
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Calls not overridden below go on to the headless host.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return host.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return host.getLauncher();
            }

            public String getAppProperty(String key) {
                String value = (String) properties.get(key);
                // A key absent from the table falls back to the jad.
                return value == null ? host.getAppProperty(key) : value.length() == 0 ? null : value;
            }

            public InputStream getResourceAsStream(String name) {
                return host.getResourceAsStream(name);
            }

            // Not passed on to the host; the context is kept so revive() can register it again.
            public void notifyDestroyed(MIDletContext context) {
                destroyed = true;
                ended = context;
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return host.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                // Only recorded, nothing is opened; false tells the MIDlet it need not exit first.
                return false;
            }
        });
        // From here on only step() advances frames, so the tests' timings are exact.
        stopLoop();
        screen = Image.createImage(GameHost.screenWidth(), GameHost.screenHeight()).getGraphics();
        // through the trial gate's info screen as a player goes: OK
        step(1);
        key(-6);
        if (data().state != GameData.MENU) {
            throw new AssertionError("the trial gate did not lead to the menu");
        }
    }

    /**
     * Takes back an ended MIDlet into the host, for the tests that follow.
     */
    static void revive() {
        if (ended != null) {
            MIDletBridge.registerMIDletContext(ended);
        }
        destroyed = false;
    }

    static void stopLoop() {
        GameData.current.running = false;
        try {
            // A fixed pause, not a join, so the loop thread can see the flag and finish its frame.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static GameData data() {
        return GameData.current;
    }

    /** Runs n frames of 20 ms, each painted as the canvas paints it. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            data().frame(20);
            data().paint(screen);
        }
    }

    static void key(int code) {
        data().keyPressed(code);
        data().keyReleased(code);
        step(1);
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class as owner means a static field; getDeclaredField sees only fields declared in
        // that class.
        Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static Object call(Object owner, String name, Class type, Object arg) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        // A null type calls the method with no arguments; at most one argument is supported.
        Method method = type == null ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(owner instanceof Class ? null : owner)
                : method.invoke(owner instanceof Class ? null : owner, arg);
    }

    /** The hero's int fields: 0/1 position, 6 state. */
    static int[] hero() throws Exception {
        return (int[]) ((Object[]) get(BattleCanvas.class, "hero"))[3];
    }

    static int[] health(Object[] unit) {
        return (int[]) ((Object[]) unit[1])[0];
    }

    static Vector units(String name) throws Exception {
        return (Vector) get(BattleCanvas.class, name);
    }

    /**
     * From wherever the game is past the gate, back to the main menu, then Play: the level loads, the battle
     * opens on its pause screen and Continue starts it.
     */
    static void play(int level) throws Exception {
        GameData data = data();
        // Disposal and the switch to the menu run under the data's lock as one step.
        synchronized (data) {
            if (data.battle != null) {
                data.battle.cleanUpAndDispose();
            }
            call(data, "showMenu", null, null);
        }
        // Focus 0 is Play.
        MenuScreen.focus = 0;
        key(-5);
        GameMIDlet.levelIndex = level;
        // At most 200 frames, 4 s of game time, to load; one more frame then shows the pause
        // screen.
        for (int i = 0; i < 200 && data.state == GameData.LOADING; i++) {
            step(1);
        }
        step(1);
        if (data.state != GameData.PAUSE) {
            throw new AssertionError("the battle did not open on its pause screen: " + data.state);
        }
        key(-6);
    }
}
