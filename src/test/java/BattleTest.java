/*
 * Exercises the battle through its shared static state by playing shipped levels, feeding raw key
 * codes to the GameData canvas and stepping frames, then reading private fields back by name
 * through the Game helper. Each test starts with Game.play, which builds the level the assertions
 * inspect; later assertions depend on the frames stepped before them. The hero's state array is
 * read by index: index 6 is 1 while walking and 0 when standing, and index 11 becomes 1 when a
 * strike winds up. Properties set in a test are cleared after it so cheat settings never carry
 * into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    /**
     * The canvas shared with the game thread; key events and paint go straight to it.
     */
    private final GameData data = Game.data();

    @After
    public void restore() {
        // Without this, the cheat property set in cheatKeysWorkOnlyWhenActivated would stay active
        // for any test run after it.
        Game.properties.clear();
    }

    private static int world(String axis) throws Exception {
        // Reads the camera offset for axis "X" or "Y" from BattleCanvas's static worldStart
        // fields.
        return ((Integer) Game.get(BattleCanvas.class, "worldStart" + axis)).intValue();
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Game.get(BattleCanvas.class, name)).booleanValue();
    }

    /** Holds the key down until the hero stands still again, at most n frames. */
    private void walk(int key, int n) throws Exception {
        this.data.keyPressed(key);
        Game.step(1);
        // The loop ends as soon as index 6 leaves 1, so a hero stopped by a wall releases the key
        // early instead of using up all n frames.
        for (int i = 0; i < n && Game.hero()[6] == 1; i++) {
            Game.step(1);
        }
        // Releasing and stepping once more lets the hero settle before the caller reads its
        // position.
        this.data.keyReleased(key);
        Game.step(1);
    }

    @Test
    public void eachShippedLevelLoadsItsMapHeroAndUnits() throws Exception {
        // Each spawn must lie in a walkable cell; for level 0, (88, 40) falls in column 88/16 = 5,
        // row 40/16 = 2, index 2 * 24 + 5 = 53.
        int[][] spawns = { { 88, 40 }, { 168, 312 }, { 328, 264 } };
        int[] facings = { 1, 3, 2 };
        for (int level = 0; level < 3; level++) {
            Game.play(level);
            assertEquals(24, ((Integer) Game.get(BattleCanvas.class, "tileMapCols")).intValue());
            assertEquals(24, ((Integer) Game.get(BattleCanvas.class, "tileMapRows")).intValue());
            assertEquals(16, ((Integer) Game.get(BattleCanvas.class, "tileMapTileWidth")).intValue());
            assertEquals(spawns[level][0], Game.hero()[0]);
            assertEquals(spawns[level][1], Game.hero()[1]);
            assertEquals(facings[level], ((Integer) Game.get(BattleCanvas.class, "playerFacing")).intValue());
            assertEquals(4, Game.units("enemies").size());
            assertEquals(1, Game.units("buildings").size());
            assertEquals(2, Game.units("turrets").size());
            assertEquals(2, Game.units("pickups").size());
            boolean[] walkable = (boolean[]) Game.get(BattleCanvas.class, "walkGrid");
            Tile[] solid = (Tile[]) Game.get(BattleCanvas.class, "tiles");
            assertFalse(walkable[0]);
            assertNotNull(solid[0].image);
            assertTrue(walkable[spawns[level][1] / 16 * 24 + spawns[level][0] / 16]);
            // the queued images of the building are loaded before play
            Object[] building = (Object[]) Game.units("buildings").firstElement();
            int[][] parts = GameHost.getParts(GameHost.getFrame(((Sprite) building[0]).getFrame(), 0));
            assertEquals(2, parts.length);
            assertNotNull(Sprite.getCached(parts[1][3]));
        }
        int[] ids = BattleCanvas.levelIds;
        BattleCanvas battle = new BattleCanvas();
        try {
            // Pointing level 0 at id 0x7FFFFF shows that command 41 leaves levelScript null
            // instead of throwing; the finally restores the real ids for the other tests.
            BattleCanvas.levelIds = new int[] { 0x7FFFFF, 0, 0 };
            GameMIDlet.levelIndex = 0;
            battle.doCommand(41);
        } finally {
            BattleCanvas.levelIds = ids;
        }
        assertNull(Game.get(battle, "levelScript"));
    }

    @Test
    public void theHeroWalksIsStoppedByAWallAndTheViewFollows() throws Exception {
        Game.play(0);
        walk(-2, 100);
        int[] hero = Game.hero();
        assertEquals(88, hero[0]);
        // 196 lies in the wall row 12: the hero backs off three steps and the camera skips one
        assertEquals(178, hero[1]);
        assertEquals(0, hero[6]);
        // The camera's Y offset is -(190 - 110) = -80.
        assertEquals(-(190 - 110), world("Y"));
        Game.step(10);
        assertEquals(178, Game.hero()[1]);
        walk(-4, 12);
        // Key -4 moves the hero toward larger x, and the camera X offset moves by the same amount
        // in the opposite direction.
        assertTrue(Game.hero()[0] >= 88 + 10 * 6);
        assertEquals(88 - Game.hero()[0], world("X"));
    }

    @Test
    public void theWalkGridRefreshKeepsTheCellsOfEnemiesBlocked() throws Exception {
        Game.play(0);
        // a long frame lets the refresh in paint reach every cell drawn
        synchronized (this.data) {
            // The 2000 ms tick is taken inside the canvas lock so the game thread cannot run a
            // frame between the tick and the paint.
            this.data.battle.tick(2000);
            this.data.paint(Game.screen);
        }
        boolean[] walkable = (boolean[]) Game.get(BattleCanvas.class, "walkGrid");
        assertFalse("the enemy at column 12, row 2", walkable[2 * 24 + 12]);
        // Cell (column 2, row 12) has no enemy and stays walkable, so only occupied cells are
        // blocked.
        assertTrue(walkable[12 * 24 + 2]);
        assertTrue(walkable[2 * 24 + 11]);
        assertFalse(walkable[0]);
    }

    @Test
    public void theHeroStrikesAndKillsAnEnemyThatHitsIt() throws Exception {
        Game.play(0);
        Object[] enemy = (Object[]) Game.units("enemies").lastElement();
        assertEquals(192, ((int[]) enemy[2])[0]);
        boolean bumped = false;
        boolean woundUp = false;
        int lowest = 20;
        int enemyHealth = 20;
        // The loop stops at the first kill; the 2000-frame cap keeps a missed kill from hanging
        // the test.
        for (int i = 0; i < 2000 && BattleCanvas.numKillsEnemy == 0; i++) {
            int[] hero = Game.hero();
            bumped |= hero[6] == 8;
            woundUp |= hero[11] == 1;
            // The strike key is pressed again whenever the hero stands still, or is bumped back
            // (state 8) with no strike wound up.
            if (hero[6] == 0 || hero[6] == 8 && hero[11] == 0) {
                this.data.keyPressed(-4);
            }
            Game.step(1);
            lowest = Math.min(lowest, Game.health((Object[]) Game.get(BattleCanvas.class, "hero"))[1]);
            if (Game.units("enemies").contains(enemy)) {
                // Health is only sampled while the enemy is still listed, because its array may
                // stop updating once it is removed.
                enemyHealth = Math.min(enemyHealth, Game.health(enemy)[1]);
            }
        }
        assertTrue(bumped);
        assertTrue(woundUp);
        assertEquals(1, BattleCanvas.numKillsEnemy);
        assertFalse(Game.units("enemies").contains(enemy));
        assertEquals(3, Game.units("enemies").size());
        assertTrue("the enemy took a strike of 10 before dying", enemyHealth <= 10);
        assertTrue("the enemy hit the hero", lowest < 20);
    }

    /** Steps until the skill is ready again; returns the frames it took. */
    private static int recover() throws Exception {
        int frames = 0;
        while (!flag("skillReady") && frames < 600) {
            Game.step(1);
            frames++;
        }
        return frames;
    }

    @Test
    public void theSkillHitsTheEnemiesOnScreenAndRecovers() throws Exception {
        Game.play(0);
        Object[] enemy = (Object[]) Game.units("enemies").lastElement();
        Game.key(53);
        assertTrue(flag("skillActive"));
        // At the start of level 0 no enemy is on screen, so the skill fires without shaking the
        // screen.
        assertFalse("nothing on screen, no shake", flag("screenShaking"));
        Game.step(30);
        assertFalse(flag("skillActive"));
        Game.key(53);
        assertFalse("not ready again yet", flag("skillActive"));
        // Walking toward larger x brings an enemy on screen for the next skill use.
        walk(-4, 10);
        assertTrue("about 8 s to recover", recover() > 350);
        Game.key(-5);
        assertTrue(flag("screenShaking"));
        Game.step(1);
        // One skill hit takes the last enemy from 20 to 10 health.
        assertEquals(10, Game.health(enemy)[1]);
        recover();
        Game.key(53);
        Game.step(50);
        assertFalse(Game.units("enemies").contains(enemy));
        recover();
        Game.key(53);
        assertTrue(flag("skillActive"));
        assertFalse("no enemy left on screen, no shake", flag("screenShaking"));
    }

    @Test
    public void aPickupHealsAndTheZoneLeadsToTheNextLevel() throws Exception {
        Game.play(0);
        Object[] hero = (Object[]) Game.get(BattleCanvas.class, "hero");
        Game.health(hero)[1] = 10;
        // The expected heal is derived from randomSeed advanced by one multiply-and-subtract step
        // with the shown constant.
        int seed = -1644122275 * ((Integer) Game.get(BattleCanvas.class, "randomSeed")).intValue() - 1644122275;
        walk(-2, 100);
        assertEquals(1, Game.units("pickups").size());
        // 1 for the pickup and a random 1 to 3 for its effect 7
        assertEquals(10 + 1 + (3 * (seed & 0xFFFF) >>> 16) + 1, Game.health(hero)[1]);

        Game.play(2);
        // Three kills are set before entering the zone so the next level shows the per-kill health
        // bonus.
        BattleCanvas.numKillsEnemy = 3;
        Game.hero()[0] = 64;
        Game.hero()[1] = 100;
        walk(-1, 10);
        assertEquals(GameData.LOADING, this.data.state);
        // Leaving level 2 wraps levelIndex back to 0.
        assertEquals(0, GameMIDlet.levelIndex);
        assertEquals(3, BattleCanvas.killCount);
        // 110 frames give the loading state time to finish and place the hero at the level 0
        // spawn.
        for (int i = 0; i < 110; i++) {
            Game.step(1);
        }
        assertEquals(88, Game.hero()[0]);
        assertEquals(40, Game.hero()[1]);
        // enemies of later levels start with 10 more health per kill
        assertEquals(50, Game.health((Object[]) Game.units("enemies").firstElement())[0]);
    }

    @Test
    public void deathShowsGameOverAndTheBestIsKeptForTheNextLaunch() throws Exception {
        Game.play(0);
        // Two above the stored best, so this run must replace the record.
        int best = GameMIDlet.bestKills + 2;
        BattleCanvas.numKillsEnemy = best;
        // Zero health ends the run within the 10 stepped frames.
        Game.health((Object[]) Game.get(BattleCanvas.class, "hero"))[1] = 0;
        Game.step(10);
        assertEquals(GameData.SCREEN, this.data.state);
        Object[] shown = (Object[]) Game.get(GameHost.class, "shownScreen");
        assertEquals("Game over", shown[1]);
        Vector rows = (Vector) shown[4];
        assertEquals("Kills: " + best, ((Object[]) rows.elementAt(0))[1]);
        assertEquals("Time: " + BattleCanvas.levelTime, ((Object[]) rows.elementAt(1))[1]);
        assertTrue(BattleCanvas.levelTime.startsWith("00:00:0"));
        assertEquals("Best: " + best + " in " + BattleCanvas.levelTime, ((Object[]) rows.elementAt(2))[1]);
        // Only the int is checked here; the stored time is checked after the relaunch.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameHost.readRecord("hs")));
        assertEquals(best, saved.readInt());
        Game.key(-6);
        assertEquals(GameData.MENU, this.data.state);

        // the next launch reads the best back
        GameMIDlet.bestKills = 0;
        GameMIDlet midlet = GameMIDlet.midlet;
        // Clearing the static midlet makes startApp take its first-launch branch again, which
        // reads "hs" and creates a new GameData.
        GameMIDlet.midlet = null;
        try {
            midlet.startApp();
            Game.stopLoop();
            assertEquals(best, GameMIDlet.bestKills);
            assertEquals(BattleCanvas.levelTime, GameMIDlet.bestTime);
        } finally {
            // startApp replaced GameData.current, so the test's canvas is put back for the tests
            // that follow.
            GameData.current = this.data;
        }
    }

    @Test
    public void pauseAndContinue() throws Exception {
        Game.play(0);
        Game.key(-7);
        assertEquals(GameData.PAUSE, this.data.state);
        Game.key(-6);
        Game.step(5);
        assertEquals(GameData.PLAY, this.data.state);
        // pauseApp pauses a game that is in play, as a system interruption would.
        GameMIDlet.midlet.pauseApp();
        Game.step(1);
        assertEquals(GameData.PAUSE, this.data.state);
        Game.key(-6);
        Game.step(5);
        assertEquals(GameData.PLAY, this.data.state);
        Game.key(-7);
        // The first -7 opens the pause screen and the second leaves to the menu, which empties the
        // enemy list.
        Game.key(-7);
        assertEquals(GameData.MENU, this.data.state);
        assertEquals(0, Game.units("enemies").size());
    }

    @Test
    public void cheatKeysWorkOnlyWhenActivated() throws Exception {
        Game.play(0);
        Object[] hero = (Object[]) Game.get(BattleCanvas.class, "hero");
        Game.key(42);
        assertEquals(20, Game.health(hero)[1]);

        // Setting property "15" to "1" enables the cheat keys; Game.play is called again so the
        // new level reads the setting.
        Game.properties.put("15", "1");
        Game.play(0);
        hero = (Object[]) Game.get(BattleCanvas.class, "hero");
        Game.key(42);
        // Key 42 takes 5 health (20 to 15) and key 57 restores it to 20.
        assertEquals(15, Game.health(hero)[1]);
        Game.key(57);
        assertEquals(20, Game.health(hero)[1]);
        // Key 55 skips straight to loading the next level, index 1.
        Game.key(55);
        Game.step(1);
        assertEquals(GameData.LOADING, this.data.state);
        assertEquals(1, GameMIDlet.levelIndex);
    }
}
