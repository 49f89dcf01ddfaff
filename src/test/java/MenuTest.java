/*
 * Drives the live game's main menu through Game's key and frame helpers and checks which screen
 * GameHost shows. One test walks into the More games pages, pages through them, follows a link and
 * comes back, then opens Help and About. The other blanks link properties to see how many pages
 * and menu items remain. Property overrides and recorded requests are cleared after each test, so
 * the shared host starts clean.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    @After
    public void restore() {
        Game.properties.clear();
        Game.requests.removeAllElements();
    }

    private static Object shown() throws Exception {
        return Game.get(GameHost.class, "shownScreen");
    }

    /**
     * Element 8 of a screen's int block is the width its text box was laid out to.
     */
    private static int boxWidth(Object[] screen) {
        return ((int[]) screen[0])[8];
    }

    @Test
    public void theMenuOpensHelpAboutAndTheMoreGamesPages() throws Exception {
        GameData data = Game.data();
        Game.call(data, "showMenu", null, null);
        assertArrayEquals(new Object[] { "Play", "Full version", "More games", "Help", "About", "Exit" },
                MenuScreen.menuItems);
        MenuScreen.focus = 0;
        // Moving up from the first item wraps to the last, Exit at index 5; three moves down then
        // go 5, 0, 1, 2, landing on More games.
        Game.key(-1);
        assertEquals(5, MenuScreen.focus);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        assertEquals(GameData.MORE, data.state);
        assertSame(MenuScreen.menuScreens[0], shown());
        // the page text leaves room for the paging arrows on either side
        int arrows = MenuScreen.leftIcon.getWidth() + MenuScreen.rightIcon.getWidth() + 10;
        assertEquals(GameHost.screenWidth() - arrows, boxWidth(MenuScreen.menuScreens[0]));
        Game.key(-4);
        assertSame(MenuScreen.menuScreens[1], shown());
        Game.key(-4);
        assertSame(MenuScreen.menuScreens[0], shown());
        // One more step from the first of the two pages lands on the second, so the selected link
        // is 1.
        Game.key(-3);
        assertEquals(1, MenuScreen.selected);
        Game.key(-6);
        // Polls up to 100 times 10 ms for the recorded request, rather than reading it straight
        // after the key.
        for (int i = 0; i < 100 && Game.requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("http://localhost:8080/games/2", Game.requests.elementAt(0));
        Game.key(-7);
        assertEquals(GameData.MENU, data.state);

        MenuScreen.focus = 3;
        Game.key(-5);
        assertSame(MenuScreen.helpScreen, shown());
        Game.key(-7);
        assertEquals(GameData.SCREEN, data.state);
        Game.key(-6);
        assertEquals(GameData.MENU, data.state);
        MenuScreen.focus = 4;
        Game.key(-5);
        assertSame(MenuScreen.mainScreen, shown());
        Game.key(-6);
        assertEquals(GameData.MENU, data.state);
    }

    @Test
    public void onlyTheLinksPresentBecomePages() throws Exception {
        GameData game = Game.data();
        try {
            Game.properties.put("13", "");
            // Building a GameData rebuilds the menu pages from the app properties, so blanking one
            // link leaves a single page.
            new GameData();
            assertEquals(1, MenuScreen.enabledCount);
            assertArrayEquals(new String[] { "http://localhost:8080/games/2" }, MenuScreen.labels);
            assertEquals("More games", ((Object[]) MenuScreen.menuScreens[0])[1]);
            // With one page there are no paging arrows, so the text box spans the full screen
            // width.
            assertEquals(GameHost.screenWidth(), boxWidth(MenuScreen.menuScreens[0]));

            Game.properties.put("14", "");
            Game.call(new GameData(), "showMenu", null, null);
            assertEquals(0, MenuScreen.enabledCount);
            assertArrayEquals(new Object[] { "Play", "Full version", "Help", "About", "Exit" }, MenuScreen.menuItems);
        } finally {
            Game.properties.clear();
            // Constructing GameData replaces GameData.current, so after rebuilding with the
            // default properties the game the other tests step is put back and its menu shown
            // again.
            new GameData();
            GameData.current = game;
            Game.call(game, "showMenu", null, null);
        }
    }
}
