/**
 * Keeps a persisted use counter and offers an optional link, configured by host properties: 10
 * gives the link URL (absent disables the controller, "nolink" hides link actions), 11 a timeout
 * in seconds kept as milliseconds, 12 a limit. With a nonzero limit the constructor bumps a
 * one-byte count in record "pc" and starts in state 1 once it exceeds the limit. poll builds three
 * screens lazily and shows the one for the current state. Events 1 or 5 return 4, reset state and
 * drop the screens; 24 opens the link and 6 finishes, both destroying the app. handleKey switches
 * state on keys 2 and 4.
 */
public final class TrialController implements Runnable {
    int state;
    Object[] frames;
    private Object[][] screens;
    private String linkUrl;
    int spare;
    boolean enabled;
    private boolean linkEnabled;
    boolean finished;
    int timeoutMs;
    boolean waiting;
    private int count;
    private int limit;

    public TrialController() {
        this.state = 0;
        this.linkUrl = GameHost.property(10);
        this.enabled = this.linkUrl != null;
        this.linkEnabled = !"nolink".equals(this.linkUrl);

        String str;
        if ((str = GameHost.property(11)) != null) {
            this.timeoutMs = Integer.parseInt(str) * 1000;
        }
        if ((str = GameHost.property(12)) != null) {
            this.limit = Integer.parseInt(str);
            if (this.limit != 0) {
                byte[] buf;
                if ((buf = GameHost.readRecord("pc")) != null) {
                    this.count = buf[0];
                } else {
                    buf = new byte[1];
                }
                this.count++;
                buf[0] = (byte) this.count;
                GameHost.writeRecord("pc", buf, 1);
                if (this.count > this.limit) {
                    this.state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!this.enabled) {
            return false;
        }
        if (key == 2) {
            GameMIDlet.saveRecords();
            if (this.count > this.limit) {
                this.state = 1;
            } else {
                this.state = 0;
            }
            return true;
        }
        if (key == 4) {
            this.waiting = false;
            this.state = 2;
            return true;
        }
        return false;
    }

    public final int poll(int n) {
        if (!this.enabled) {
            return 2;
        }
        if (this.finished) {
            return 0;
        }

        int id = 0;
        int[] event;

        if (this.screens == null) {
            buildScreens();
        }

        if (this.frames == null || this.frames != this.screens[this.state]) {

            this.frames = this.screens[this.state];
            GameHost.activateFrames(this.frames);

        } else if ((event = GameHost.nextEvent(this.frames, n)) != null) {
            if (event[1] == 1) {
                this.waiting = true;
                id = 4;
            } else if (event[1] == 24) {
                GameMIDlet.launchUrl(this.linkUrl);
                this.finished = true;
            } else if (event[1] == 5) {
                this.waiting = true;
                id = 4;
            } else if (event[1] == 6) {
                this.finished = true;
            }
        }

        if (id != 0) {
            this.state = 0;
            GameHost.clearFrames();
            this.frames = null;
            this.screens = null;
        }
        if (this.finished) {
            try {
                GameMIDlet.midlet.destroyApp(false);
            } catch (Exception ex) {
            }
        }
        return id;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String str = GameHost.text(68);

        String status;
        if (this.limit > 0) {
            str = new StringBuffer().append(str).append("\\n").append(GameHost.format(GameHost.text(69),
                            new String[] { "" + (this.limit - this.count + 1) })).toString();
            if (this.count > this.limit) {
                status = GameHost.text(70);
            } else {
                status = GameHost.text(71);
            }
        } else {
            status = GameHost.text(71);
        }

        String str2;
        String str3;
        if (this.linkEnabled) {
            GameHost.showNotice(24, 72, null, 0);

            str2 = new StringBuffer().append(status).append("\\n").append(GameHost.text(73)).toString();
            str3 = GameHost.text(74);
        } else {

            str3 = GameHost.text(75);

            str2 = new StringBuffer().append(status).append("\\n").append(str3).toString();
        }

        this.screens = new Object[3][];

        String title = GameHost.text(76);

        this.screens[0] = new Object[30];
        GameHost.initScreen(this.screens[0]);
        GameHost.addPanel(this.screens[0], 1, 2, 0);
        GameHost.addTitle(this.screens[0], title, null, 1);
        GameHost.addLine(this.screens[0], 1, 1, str, 0);
        GameHost.addAction(this.screens[0], 1, 0);
        GameHost.addCommands(this.screens[0], GameHost.screenWidth(), GameHost.screenHeight());

        this.screens[1] = new Object[30];
        GameHost.initScreen(this.screens[1]);
        GameHost.addPanel(this.screens[1], 1, 2, 0);
        GameHost.addTitle(this.screens[1], title, null, 1);
        GameHost.addLine(this.screens[1], 1, 1, str2, 0);
        if (this.linkEnabled) {
            GameHost.addAction(this.screens[1], 24, 0);
        }
        GameHost.addAction(this.screens[1], 6, 1);
        GameHost.addCommands(this.screens[1], GameHost.screenWidth(), GameHost.screenHeight());

        this.screens[2] = new Object[30];
        GameHost.initScreen(this.screens[2]);
        GameHost.addPanel(this.screens[2], 1, 2, 0);
        GameHost.addTitle(this.screens[2], title, null, 1);
        GameHost.addLine(this.screens[2], 1, 1, str3, 0);
        if (this.linkEnabled) {
            GameHost.addAction(this.screens[2], 24, 0);
        }
        if (this.count > this.limit) {
            GameHost.addAction(this.screens[2], 6, 1);
        } else {
            GameHost.addAction(this.screens[2], 5, 1);
        }

        GameHost.addCommands(this.screens[2], GameHost.screenWidth(), GameHost.screenHeight());
    }

    public final String getTitle() {
        if (!this.enabled) {
            return null;
        }
        return GameHost.text(77);
    }

    public final int getMode() {
        if (this.enabled) {
            return 4;
        } else {
            return 2;
        }
    }
}
