/*
 * Runs the game on its own thread: run() measures the real time since the last frame, calls
 * frame() and then repaints, and frame() and paint() both lock this canvas so a state change never
 * lands halfway through a paint. The state field picks both the key handler and the painter. Key
 * events wait in the keys queue until the game thread takes them. Loading calls battle.doCommand
 * once per frame, then PLAY forwards keys to the battle and acts on the result of its tick. The
 * menu, trial, More and screen states hand control back and forth through showMenu(), show() and
 * the trial's return state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the MIDlet shows. Its thread runs the frame loop: the trial gate, the main menu, the
 * More games pages, the help, about, pause and game-over screens, the level loading and the
 * battle. Keys are queued as they arrive and handled by the next frame.
 */
public final class GameData extends Canvas implements Runnable {
    /**
     * The values of state; SCREEN and PAUSE share screenKey() and are both painted by
     * GameHost.paintScreen.
     */
    static final int TRIAL = 0;
    static final int MENU = 1;
    static final int MORE = 2;
    static final int SCREEN = 3;
    static final int LOADING = 4;
    static final int PLAY = 5;
    static final int PAUSE = 6;
    /**
     * Sleep after each frame, so a frame takes 20 ms plus the time to run and paint it; elapsed
     * still measures real time.
     */
    static final int FRAME_MS = 20;
    /**
     * Loading runs commands 0 to 102, one per frame, 103 in all, and the progress bar divides by
     * 103.
     */
    static final int LAST_COMMAND = 102;

    /**
     * Set by the constructor; GameHost.screenWidth() and screenHeight() read the size through it.
     */
    static GameData current;

    final TrialController trial;
    BattleCanvas battle;
    int state = TRIAL;
    boolean running;
    /**
     * The state the trial gate gives back to: PLAY resumes the battle, anything else shows the
     * menu.
     */
    private int trialReturn = MENU;
    private int loadStep;
    /**
     * Milliseconds of play since the last trial notice.
     */
    private int playTime;
    private long lastTime;
    /**
     * The action number of each shown menu item, in step with MenuScreen.menuItems.
     */
    private int[] menuActions;
    private Object[] screen;
    private final Object[] pauseScreen;
    /**
     * Each element is {key code, 1 pressed or 0 released}; the event thread adds them and frame()
     * takes them.
     */
    private final Vector keys = new Vector();

    GameData() {
        setFullScreenMode(true);
        current = this;
        this.trial = new TrialController();
        MenuScreen.buildMenu(new int[] { 91, 92 }, new int[] { 0x30000, 0x30000 }, new int[] { 93, 94 },
                new int[] { 0x30001, 0x30001 }, new String[] { GameHost.property(13), GameHost.property(14) }, 0, 0);
        // Index 0 is used for unfocused items and 1 for the focused one, each as {text colour,
        // background colour}.
        MenuScreen.itemColors = new int[][] { { 0xA0A8C0, 0x1C2A48 }, { 0xFFFFFF, 0x3A62B0 } };
        // Built once: action 5 on the left soft key continues and 6 on the right ends the game, as
        // screenKey() expects.
        this.pauseScreen = screen(86, GameHost.text(87), 5, 6);
    }

    /**
     * Builds a 30-slot screen with one centred line; right -1 leaves the right soft key with the
     * -1 that initScreen set, so nextEvent gives nothing for it.
     */
    private static Object[] screen(int titleId, String text, int left, int right) {
        Object[] s = new Object[30];
        GameHost.initScreen(s);
        GameHost.addPanel(s, 1, 1, 0);
        GameHost.addTitle(s, GameHost.text(titleId), null, 1);
        GameHost.addLine(s, 1, 1, text, 0);
        GameHost.addAction(s, left, 0);
        if (right != -1) {
            GameHost.addAction(s, right, 1);
        }
        GameHost.addCommands(s, GameHost.screenWidth(), GameHost.screenHeight());
        return s;
    }

    /**
     * The running check keeps a second call from starting a second loop; reset() first, so the
     * first elapsed is near zero.
     */
    void start() {
        if (!this.running) {
            this.running = true;
            reset();
            new Thread(this).start();
        }
    }

    public void run() {
        while (this.running) {
            int elapsed;
            synchronized (this) {
                // lastTime is read and written under the lock because reset() also writes it from
                // other threads.
                long now = System.currentTimeMillis();
                elapsed = (int) (now - this.lastTime);
                this.lastTime = now;
            }
            frame(elapsed);
            repaint();
            // serviceRepaints waits until the pending paint has run, so each frame is painted
            // before the sleep.
            serviceRepaints();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                // the next frame comes sooner
            }
        }
    }

    /**
     * Drops the keys not yet handled and restarts the frame clock.
     */
    synchronized void reset() {
        this.keys.removeAllElements();
        this.lastTime = System.currentTimeMillis();
    }

    protected void keyPressed(int keyCode) {
        this.keys.addElement(new int[] { keyCode, 1 });
    }

    protected void keyReleased(int keyCode) {
        this.keys.addElement(new int[] { keyCode, 0 });
    }

    /**
     * Takes the oldest key event: {key code, 1 pressed or 0 released}.
     */
    private int[] nextKey() {
        // The queue must not be empty here; callers check isEmpty first.
        int[] key = (int[]) this.keys.elementAt(0);
        this.keys.removeElementAt(0);
        return key;
    }

    /**
     * The next key pressed, or 0; releases are passed over.
     */
    private int nextPress() {
        while (!this.keys.isEmpty()) {
            int[] key = nextKey();
            if (key[1] == 1) {
                return key[0];
            }
        }
        return 0;
    }

    /**
     * Runs one frame of the shown part of the game, elapsed ms after the last one.
     */
    synchronized void frame(int elapsed) {
        switch (this.state) {
            case TRIAL:
                if (this.trial.poll(nextPress()) != 0) {
                    if (this.trialReturn == PLAY) {
                        this.state = PLAY;
                        this.battle.resume();
                    } else {
                        showMenu();
                    }
                }
                break;
            case MENU:
                menuKey(nextPress());
                break;
            case MORE:
                moreKey(nextPress());
                break;
            case SCREEN:
            case PAUSE:
                screenKey(nextPress());
                break;
            case LOADING:
                // Keys pressed during loading are thrown away.
                this.keys.removeAllElements();
                if (this.loadStep <= LAST_COMMAND) {
                    this.battle.doCommand(this.loadStep++);
                } else {
                    // All queued sprite images are loaded before play starts; reset() then
                    // restarts the clock so the loading time does not come in as one huge elapsed.
                    Sprite.resetQueue();
                    while (Sprite.getQueueLength() > 0) {
                        Sprite.processQueue();
                    }
                    this.state = PLAY;
                    reset();
                }
                break;
            case PLAY:
                play(elapsed);
                break;
            default:
                break;
        }
    }

    private void play(int elapsed) {
        while (!this.keys.isEmpty()) {
            int[] key = nextKey();
            // For -7, the right soft key, only the press is passed on, as setUserPress(9, 3);
            // every other key goes with 0 for a press and 1 for a release.
            if (key[0] == -7) {
                if (key[1] == 1) {
                    this.battle.setUserPress(9, 3);
                }
            } else {
                this.battle.setUserPress(key[0], key[1] == 1 ? 0 : 1);
            }
        }
        // 1 opens the pause screen, 5 loads the next level, 7 ends the game; any other result goes
        // on playing.
        int result = this.battle.tick(elapsed);
        if (result == 1) {
            openPause();
        } else if (result == 5) {
            this.battle.cleanUpAndDispose();
            BattleCanvas.stopGame = false;
            BattleCanvas.killCount = BattleCanvas.numKillsEnemy;
            // The level index runs 0, 1, 2, 0; the kill total is kept in killCount before the next
            // level loads.
            GameMIDlet.levelIndex = (GameMIDlet.levelIndex + 1) % 3;
            load();
        } else if (result == 7) {
            // Fills {0} kills, {1} level time, {2} best kills and {3} best time into text 89; the
            // screen's only action, 1, leads back to the menu.
            String text = GameHost.format(GameHost.text(89), new String[] { "" + BattleCanvas.numKillsEnemy,
                    BattleCanvas.levelTime, "" + GameMIDlet.bestKills, GameMIDlet.bestTime });
            this.battle.cleanUpAndDispose();
            show(screen(88, text, 1, -1));
        } else if (this.state == PLAY && this.trial.enabled && this.trial.timeoutMs > 0
                && (this.playTime += elapsed) >= this.trial.timeoutMs) {
            // the trial notice comes after every timeoutMs of play
            this.playTime = 0;
            // playTime grows only when the trial is on with a positive timeout, because of the
            // short-circuit; the battle gets no ticks while the gate is shown.
            if (this.trial.handleKey(2)) {
                this.trialReturn = PLAY;
                this.state = TRIAL;
            }
        }
    }

    private void load() {
        this.loadStep = 0;
        this.state = LOADING;
    }

    /**
     * Shows the pause screen while a game is played.
     */
    void openPause() {
        if (this.state == PLAY) {
            // show() sets SCREEN, so PAUSE is set after it.
            show(this.pauseScreen);
            this.state = PAUSE;
        }
    }

    /**
     * Pauses the battle when the MIDlet is paused during a game.
     */
    synchronized void pauseGame() {
        if (this.state == PLAY) {
            this.battle.pause();
        }
    }

    private void show(Object[] s) {
        GameHost.activateFrames(s);
        this.screen = s;
        this.state = SCREEN;
    }

    /**
     * Builds the main menu: Play, the trial item while the gate is on, More games when there are
     * pages, Help, About and Exit.
     */
    private void showMenu() {
        String trialTitle = this.trial.getTitle();
        // Play, Help, About and Exit are always there; e.g. no trial title and two More pages give
        // 5 items with actions {0, 2, 3, 4, 5}.
        int count = 4 + (trialTitle != null ? 1 : 0) + (MenuScreen.enabledCount > 0 ? 1 : 0);
        MenuScreen.menuItems = new Object[count];
        this.menuActions = new int[count];
        int n = 0;
        for (int action = 0; action < 6; action++) {
            if ((action != 1 || trialTitle != null) && (action != 2 || MenuScreen.enabledCount > 0)) {
                // Action 1 shows the trial title; the others take text 80 plus the action.
                MenuScreen.menuItems[n] = action == 1 ? trialTitle : GameHost.text(80 + action);
                this.menuActions[n++] = action;
            }
        }
        // The focus is kept unless the new list is too short for it.
        if (MenuScreen.focus >= count) {
            MenuScreen.focus = 0;
        }
        GameHost.clearFrames();
        this.state = MENU;
    }

    private void menuKey(int key) {
        int code = GameMIDlet.keyCode(key);
        int count = this.menuActions.length;
        if (code == 50) {
            // 50 moves up and wraps: focus 0 with 5 items goes to (0 + 4) % 5 = 4; 56 moves down,
            // and 53 or the left soft key (-6) picks.
            MenuScreen.focus = (MenuScreen.focus + count - 1) % count;
        } else if (code == 56) {
            MenuScreen.focus = (MenuScreen.focus + 1) % count;
        } else if (code == 53 || key == -6) {
            switch (this.menuActions[MenuScreen.focus]) {
                case 0:
                    GameMIDlet.levelIndex = 0;
                    BattleCanvas.numKillsEnemy = 0;
                    BattleCanvas.killCount = 0;
                    this.battle = new BattleCanvas();
                    if (GameHost.property(15) != null) {
                        this.battle.activate();
                    }
                    load();
                    break;
                case 1:
                    this.trial.handleKey(this.trial.getMode());
                    this.trialReturn = MENU;
                    this.state = TRIAL;
                    break;
                case 2:
                    GameHost.activateFrames(MenuScreen.menuScreens[MenuScreen.selected]);
                    this.state = MORE;
                    break;
                case 3:
                    show(MenuScreen.helpScreen);
                    break;
                case 4:
                    show(MenuScreen.mainScreen);
                    break;
                // Action 5, Exit.
                default:
                    GameMIDlet.midlet.destroyApp(false);
                    break;
            }
        }
    }

    private void moreKey(int key) {
        int code = GameMIDlet.keyCode(key);
        int count = MenuScreen.enabledCount;
        if (code == 52 || code == 54) {
            // 52 steps back by adding count - 1, 54 forward; MORE is only entered when
            // enabledCount > 0.
            MenuScreen.selected = (MenuScreen.selected + (code == 52 ? count - 1 : 1)) % count;
            GameHost.activateFrames(MenuScreen.menuScreens[MenuScreen.selected]);
            return;
        }
        int[] event = GameHost.nextEvent(MenuScreen.menuScreens[MenuScreen.selected], key);
        // Action 34 starts a MenuScreen thread for the shown page; action 5 goes back to the menu.
        if (event != null && event[1] == 34) {
            MenuScreen.title = MenuScreen.labels[MenuScreen.selected];
            new Thread(new MenuScreen()).start();
        } else if (event != null && event[1] == 5) {
            showMenu();
        }
    }

    /**
     * Help, about and game over go back to the menu on their action; the pause screen continues
     * (5) or ends the game (6).
     */
    private void screenKey(int key) {
        int[] event = GameHost.nextEvent(this.screen, key);
        if (event == null) {
            return;
        }
        // 5 resumes the game; 6 disposes the battle first; any other action, such as the help or
        // game-over one, just shows the menu.
        if (event[1] == 5) {
            this.state = PLAY;
            this.battle.resume();
        } else {
            if (event[1] == 6) {
                this.battle.cleanUpAndDispose();
            }
            showMenu();
        }
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (this.state == PLAY) {
            // The battle draws through the shared Canvas2D, so it needs this paint's Graphics each
            // time.
            GameHost.getCanvas().setGraphics(g);
            this.battle.paint(g);
        } else if (this.state == MENU) {
            paintMenu(g, width, height);
        } else if (this.state == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.drawString(GameHost.text(90), width / 2, height / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawRect(10, height / 2, width - 21, 8);
            // E.g. width 240 and loadStep 51 give a bar of 216 * 51 / 103 = 106 pixels.
            g.fillRect(12, height / 2 + 2, (width - 24) * this.loadStep / (LAST_COMMAND + 1), 5);
        } else {
            GameHost.paintScreen(g);
            // The page arrows show only when there is more than one page to move between.
            if (this.state == MORE && MenuScreen.enabledCount > 1) {
                g.drawImage(MenuScreen.leftIcon, 2, height / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(MenuScreen.rightIcon, width - 2, height / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    private void paintMenu(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        Object[] items = MenuScreen.menuItems;
        // Centres the items: height 320, 6 items of 40 pixels start at y 40.
        int y = (height - items.length * MenuScreen.itemHeight) / 2;
        for (int i = 0; i < items.length; i++) {
            int[] colors = MenuScreen.itemColors[i == MenuScreen.focus ? 1 : 0];
            g.setColor(colors[1]);
            // The item background is inset 8 pixels on each side and 2 at top and bottom.
            g.fillRect(8, y + 2, width - 16, MenuScreen.itemHeight - 4);
            g.setColor(colors[0]);
            g.drawString((String) items[i], width / 2, y + (MenuScreen.itemHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            y += MenuScreen.itemHeight;
        }
    }
}
