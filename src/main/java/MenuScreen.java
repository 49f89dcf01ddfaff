/*
 * Builds static menu screens and launches a URL. buildMenu resolves each entry's title, body and
 * icon ids and keeps only entries whose activeFlags value is non-null. Each kept entry gets a
 * screen in menuScreens and a label in labels. Shared mainScreen and helpScreen differ only in
 * body text. All state is static, so each call replaces the previous set; run launches the URL in
 * title and sets result to -1 when refused.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {
    static String[] labels;
    static String title;
    static int[][] itemColors;
    static int enabledCount;
    public static int focus;
    static int itemHeight;
    static Image leftIcon;
    static Image rightIcon;
    static Object[] mainScreen;
    static Object[] helpScreen;
    static Object[][] menuScreens;
    static Object[] menuItems;
    static int selected;
    static int lastIndex;
    static int result;

    public final void run() {
        if (!GameMIDlet.launchUrl(title)) {
            result = -1;
        }
    }

    public static void buildMenu(int[] titleIds, int[] leftIds, int[] linkIds, int[] rightIds,
                                 String[] activeFlags, int style, int accent) {
        // The four id arrays must be at least titleIds.length long, and activeFlags no longer,
        // because index n of activeFlags reads the resolved arrays below.
        int n = titleIds.length;
        String[] titles = new String[n];
        Image[] leftImages = new Image[n];
        String[] texts = new String[n];
        Image[] rightImages = new Image[n];
        for (int i = 0; i < n; i++) {
            titles[i] = GameHost.text(titleIds[i]);
            leftImages[i] = Sprite.getImage(leftIds[i]);
            texts[i] = GameHost.text(linkIds[i]);
            rightImages[i] = Sprite.getImage(rightIds[i]);
        }

        labels = activeFlags;
        enabledCount = 0;
        for (int i = 0; i < activeFlags.length; i++) {
            if (activeFlags[i] != null) {
                enabledCount++;
            }
        }
        itemHeight = 34;

        // horizontal room taken by the paging arrows
        int iconSpace = 0;

        // Paging arrows load only when more than one entry is enabled; two 12-pixel icons give
        // iconSpace 12 + 12 + 10 = 34.
        if (enabledCount > 1) {
            leftIcon = Sprite.getImage(196608);
            rightIcon = Sprite.getImage(196609);
            iconSpace = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        labels = new String[enabledCount];
        menuScreens = new Object[enabledCount][];

        // slot advances only for kept entries, so labels and menuScreens stay dense: flags {a,
        // null, c} put entry 0 in slot 0 and entry 2 in slot 1.
        int slot = 0;
        for (n = 0; n < activeFlags.length; n++) {
            if (activeFlags[n] == null) {
                continue;
            }

            labels[slot] = activeFlags[n];

            String body = null;
            // A null text leaves the body line null; otherwise suffix 2 is appended.
            if (texts[n] != null) {
                body = new StringBuffer().append(texts[n]).append(GameHost.getSuffix(2)).toString();
            }

            Object[] array = new Object[30];
            GameHost.initScreen(array);
            GameHost.addPanel(array, 1, 2, 0);
            GameHost.addTitle(array, titles[n], null, 1);
            GameHost.addLine(array, 0, 1, body, 0);
            GameHost.addAction(array, 34, 0);
            GameHost.addAction(array, 5, 1);
            // Commands fit the width left beside the arrows, 240 - 34 = 206 on a 240-pixel screen
            // with the icons above.
            GameHost.addCommands(array, GameHost.screenWidth() - iconSpace, GameHost.screenHeight());

            menuScreens[slot++] = array;

        }

        String sharedTitle = GameHost.text(65);
        mainScreen = new Object[30];
        GameHost.initScreen(mainScreen);
        GameHost.addPanel(mainScreen, 1, 1, 0);
        GameHost.addTitle(mainScreen, sharedTitle, null, 1);
        GameHost.addLine(mainScreen, 0, 1, GameHost.text(66), 0);
        GameHost.addAction(mainScreen, 1, 0);
        GameHost.addCommands(mainScreen, GameHost.screenWidth(), GameHost.screenHeight());

        helpScreen = new Object[30];
        GameHost.initScreen(helpScreen);
        GameHost.addPanel(helpScreen, 1, 1, 0);
        GameHost.addTitle(helpScreen, sharedTitle, null, 1);
        GameHost.addLine(helpScreen, 0, 1, GameHost.text(67), 0);
        GameHost.addAction(helpScreen, 1, 0);
        GameHost.addCommands(helpScreen, GameHost.screenWidth(), GameHost.screenHeight());
    }
}
