/*
 * Runs one battle level on a tile map. doCommand builds the hero, the collision grid, buildings,
 * turrets, zones, pickups and enemies from the steps of a level script. tick advances every unit
 * by the elapsed milliseconds, and paint draws the map layers and then the units, with units
 * sorted in front of or behind the hero by tile row. Units are untyped Object arrays whose slots
 * hold a Sprite, a health record and arrays of int and boolean fields, read through small static
 * accessors. Most state is static, so later load steps rely on arrays and tile sizes that earlier
 * steps have set.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold mode, timer and paint scratch values, while the unit lists, map, camera and
 * hero are static and shared by every instance.
 */
public final class BattleCanvas {
    /**
     * Script resource id for each level, read with GameMIDlet.levelIndex when command 41 loads a
     * level. This array and facingDirections both have three entries, so the level index must stay
     * within 0 to 2.
     */
    public static int[] levelIds;
    /**
     * Starting facing of the hero for each level, applied by command 102. moveHero steps facing 0
     * along +x, 1 along +y, 2 along -x and 3 along -y.
     */
    private static int[] facingDirections;
    /**
     * Set when the hero overlaps a type 40 zone, or by a debug key; the next tick then resets the
     * camera and returns 5. moveHero clears it again on any step where no turret entry is touched.
     */
    public static boolean stopGame;
    /**
     * Frames loaded for the first enemy entry and shared by the Sprite of every later enemy until
     * cleanUpAndDispose drops them.
     */
    private static Object[][] enemyFrames;
    /**
     * Only the Sprite of the most recently loaded enemy; each enemy keeps its own Sprite in slot
     * 0.
     */
    private static Sprite enemySprite;
    /**
     * Key code stored by setUserPress for action 3 and consumed by the next tick; -1 means nothing
     * is queued.
     */
    private int pendingCommand = -1;
    private int currentMode;
    /**
     * Starts at 0, not -1, so the very first tick already switches currentMode to 0 and notifies
     * the game interface. pause and the hero's death write it, and tick applies it at the start of
     * its next call, skipping that frame's update.
     */
    private int nextMode;
    /**
     * Milliseconds accumulated across tick calls; the world only updates once this reaches 16,
     * after which it is reset to 0.
     */
    private int frameDelta;
    private boolean cheatsEnabled;
    private boolean forceRedraw;
    /**
     * Set to 1 when the last skill use hit at least one enemy, otherwise -1.
     */
    private int skillHitResult = -1;
    /**
     * Milliseconds since the skill started, beginning at -1; the first active tick sees -1 and
     * marks the targets, later ticks only count.
     */
    private int skillTimer = -1;
    /**
     * Cleared when the skill key starts the skill; paint sets it again once its cooldown counter
     * passes 8000 ms.
     */
    private static boolean skillReady;
    private static boolean skillActive;
    /**
     * While set, scrollScreenPos jitters the camera instead of following the hero.
     */
    private static boolean screenShaking;
    /**
     * Set by an attacking enemy and consumed by paint, which pushes the hero back 12 pixels.
     */
    private static boolean playerHit;
    /**
     * The player's unit with five slots in the layout that initUnit builds; its health slot is
     * created by loadUnitResources.
     */
    private static Object[] hero;
    private ScriptInterpreter levelScript;
    /**
     * Raises the max health of each enemy loaded afterwards by 10 per count.
     */
    public static int killCount;
    /**
     * One flag per map cell in row-major order, true when an enemy may step into the cell. Command
     * 98 builds it from the collision tiles, occupyCells clears cells held by enemies, and paint
     * restores cells now and then.
     */
    private static boolean[] walkGrid;
    private static Sprite numbers;
    private StringBuffer hudLabel = new StringBuffer();
    /**
     * Incremented by killEnemy; compared with GameMIDlet.bestKills when the level time is
     * recorded.
     */
    public static int numKillsEnemy;
    private static Calendar levelStartCalendar;
    private Date levelStartTime;
    private static Date levelEndTime;
    /**
     * Sprite units of type 2 whose field 8 holds the count from the level entry, which paint
     * treats as a subtype.
     */
    private static Vector buildings;
    /**
     * Four-slot enemy arrays built in doCommand; the data array layout is described where they are
     * made.
     */
    private static Vector enemies;
    /**
     * Holds both sprite units of type 2 and rectangular zones of type 40, which have no Sprite.
     */
    private static Vector turrets;
    /**
     * Units of type 60 that the hero consumes on contact.
     */
    private static Vector pickups;
    /**
     * Collision layer: a non-null tile marks a solid cell. Indexed as row times tileMapCols plus
     * column.
     */
    private static Tile[] tiles;
    /**
     * tileMapTileWidth and tileMapTileHeight below are divisors everywhere, so the solid layer
     * must be loaded before any enemy entry or tick.
     */
    private static int tileMapCols;
    private static int tileMapRows;
    private static int tileMapTileWidth;
    private static int tileMapTileHeight;
    private static int screenWidth;
    private static int screenHeight;
    private int screenWidthHalf;
    private int screenHeightHalf;
    /**
     * Camera offset added to world coordinates when drawing. scrollScreenPos keeps it between 0
     * and minus (map size minus screen size), except while the screen shakes.
     */
    private static int worldStartX;
    private static int worldStartY;
    private TileMap currentTilemap;
    private static int elapsedHours;
    private static int elapsedMinutes;
    private static int elapsedSeconds;
    public static String levelTime;
    /**
     * Raw ticks of the last tick call, stored before any early return, and used by the timers that
     * advance even in calls that skip the 16 ms update.
     */
    private static int scriptFrameDelta;
    /**
     * Hero health copied at the end of each full tick; command 20 uses it to carry health into
     * later levels.
     */
    private static int heroHealth;
    /**
     * Skill cooldown in milliseconds, counted up only while paint runs; -1 means the count has not
     * started.
     */
    private int elapsedTime;
    /**
     * Call counter for the shake pattern; shifts happen around multiples of 4.
     */
    private int currentFrame;
    private boolean moveUp;
    private boolean moveDown;
    /**
     * Cleared by moveHero after a wall bump, so that tick skips one camera update and then sets it
     * again.
     */
    private boolean scrollEnabled;
    private boolean enemyBlocking;
    /**
     * Index into enemies of the enemy the hero is attacking, or -1. It is reset on every kill,
     * because removal from the Vector shifts the indices that follow.
     */
    private static int targetEnemyIndex;
    /**
     * Facing the hero had when an attack target was chosen; turning away cancels the target and
     * any attack in progress.
     */
    private static int facingBeforeAttack;
    /**
     * Counter for the periodic walkability refresh in paint; it grows once per drawn image tile,
     * not once per frame.
     */
    private int tileRefreshTimer;
    private int playerTileX;
    private int playerTileY;
    private int startCol;
    private int endCol;
    private int startRow;
    private int endRow;
    private int visibleColCount;
    private int visibleRowCount;
    private int screenX;
    private int screenY;
    private Tile currentTile;
    /**
     * Scratch enemy reference reused by the refresh loop in paint.
     */
    private Object[] enemy;
    /**
     * Seed of the linear congruential generator in applyEffect, first taken from the clock.
     */
    private static int randomSeed;
    private static short[] sqrtTable;
    private static boolean sqrtTableBuilt;
    private int skillHitCount;
    /**
     * Same array as hero once command 96 has run; enemy logic reads the player through it, so
     * command 96 must precede the first tick.
     */
    private static Object[] character;
    /**
     * Shared by all enemies: set when a chasing enemy loses sight of the hero while its spawn
     * point is still on screen, and cleared by the next idle enemy whose spawn is off screen,
     * which is returned to its spawn.
     */
    private static boolean enemyChasing;
    private static int playerFacing;
    /**
     * Set when the hero's strike begins; tick deals damage to the target only if it is still set
     * when the strike animation ends, and turning away clears it.
     */
    private static boolean hitGranted;
    /**
     * Set once the recovery state has lasted over 150 ms and cleared when that state ends.
     */
    private static boolean attackCharged;

    static {
        enemyChasing = false;
        levelIds = new int[]{0x140001, 0x130004, 0x150002};
        facingDirections = new int[]{1, 3, 2};
        enemyFrames = null;
        enemySprite = null;
        skillReady = true;
        skillActive = false;
        screenShaking = false;
        killCount = 0;
        // One Calendar is created here and reset to the level start time by command 102; the
        // hero's death measures the level time from it.
        levelStartCalendar = Calendar.getInstance();
        buildings = new Vector();
        enemies = new Vector();
        turrets = new Vector();
        pickups = new Vector();
        // The screen size is read once when the class loads, while the half sizes are read again
        // in the constructor and in scrollScreenPos.
        screenWidth = GameHost.screenWidth();
        screenHeight = GameHost.screenHeight();
        worldStartX = 0;
        worldStartY = 0;
        facingBeforeAttack = -1;
        // Truncating the millisecond clock to int gives a seed that varies between runs.
        randomSeed = (int) System.currentTimeMillis();
        sqrtTableBuilt = false;
    }

    /**
     * Only prepares camera and paint scratch values; units and map come later from doCommand.
     */
    public BattleCanvas() {
        screenWidthHalf = GameHost.screenWidth() / 2;
        screenHeightHalf = GameHost.screenHeight() / 2;
        elapsedTime = -1;
        currentFrame = 2;
        moveUp = true;
        moveDown = true;
        scrollEnabled = true;
        tileRefreshTimer = -1;
        playerTileX = 0;
        playerTileY = 0;
        startCol = 0;
        endCol = 0;
        startRow = 0;
        endRow = 0;
        visibleColCount = 0;
        visibleRowCount = 0;
        screenX = 0;
        screenY = 0;
        currentTile = null;
        enemy = null;
    }

    /**
     * Only level 1 builds anything: it makes a frame table from a fixed resource and opens the
     * script of the current level index. An IOException leaves levelScript as it was, so the step
     * commands then see null or the previous script and do nothing for this level.
     */
    private void loadLevel(int levelToLoad) {
        switch (levelToLoad) {
            case 1:
                try {
                    GameContext levelLoader = new GameContext();
                    FrameTable levelData = new FrameTable(0x170002, levelLoader);
                    levelScript = new ScriptInterpreter(levelIds[GameMIDlet.levelIndex], levelLoader, levelData);
                    return;
                } catch (IOException exception) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs one numbered setup step. The steps depend on each other: 20 creates the hero before a
     * spawn entry writes its position, a solid layer sets tile sizes and allocates walkGrid before
     * enemies and command 98 use them, and 96 and 97 prepare what tick and paint read. Numbers
     * without a case do nothing.
     */
    public final void doCommand(int cmd) {
        switch (cmd) {
            case 0:
                return;
            case 20:
                {
                    // Hero layout: slot 0 Sprite, 1 health, 2 the twelve frame ids, 3 int fields,
                    // 4 boolean flags. The frames are chosen as facing, facing plus 4 and facing
                    // plus 8 for the idle, walking and attack states, with type 0 marking the
                    // player.
                    Object[] player = new Object[5];
                    initUnit(player, this.screenWidthHalf, screenHeightHalf,
                            new int[]{262159, 196628, 196621, 262144, 196630, 262167, 196625, 262162, 262149, 262154,
                            262161, 196634}, 0);
                    hero = player;
                    // Creates the Sprite, sets range 12 for type 0 and a blank health record;
                    // setMaxHealth must come after this because the record does not exist before.
                    loadUnitResources(player);
                    setMaxHealth((Object[]) hero[1], 20);
                    // later levels carry over the health left from the previous one
                    if (GameMIDlet.levelIndex != 0 && heroHealth > 0) {
                        initHealth((Object[]) hero[1], heroHealth);
                        return;
                    }
                    // The first level, or a carried value of zero, starts at full health. For
                    // example, on level 1 with heroHealth 7 the hero starts at min(7, 20) = 7 of
                    // 20.
                    Object[] health = (Object[]) hero[1];
                    initHealth(health, ((int[]) health[0])[0]);
                    return;
                }
            case 40:
            case 41:
                // Only 41 reaches a case that loads anything: 40 passes 0 and 45 passes 5, and
                // loadLevel ignores both.
                loadLevel(cmd - 40);
                return;
            case 45:
                loadLevel(cmd - 40);
                return;
            case 50:
            case 55:
            case 60:
            case 65:
            case 70:
            case 75:
            case 80:
            case 85:
            case 90:
            case 95:
                {
                    // Maps the command to a step counted from the end of the script: 50 gives (50
                    // - 40) / 5 = 2 and 95 gives 11. With 12 steps, command 50 reads index 9 and
                    // command 95 reads index 0.
                    int step = (cmd - 40) / 5;
                    if (this.levelScript != null) {
                        Target[] steps = levelScript.steps;
                        if (step < steps.length) {
                            Target target;
                            switch ((target = steps[steps.length - step - 1]).kind) {
                                case 1:
                                    {
                                        TileMap tilemap;
                                        // Only the layer marked solid becomes the collision map;
                                        // the other layers are drawn by paint.
                                        if ((tilemap = (TileMap) target.payload).solid) {
                                            tiles = tilemap.tiles;
                                            tileMapCols = tilemap.width;
                                            tileMapRows = tilemap.height;
                                            tileMapTileWidth = tilemap.tileWidth;
                                            tileMapTileHeight = tilemap.tileHeight;
                                            // Allocated here with every cell false and filled in
                                            // by command 98, so 98 must run after this step.
                                            walkGrid = new boolean[tileMapCols * tileMapRows];
                                            return;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        LayerEntry[] entries;
                                        // Entries are processed from last to first, so units are
                                        // added to their lists in reverse entry order.
                                        for (int index = (entries = ((CommandGroup) target.payload).entries).length - 1; index >= 0; index--) {
                                            switch (entries[index].kind) {
                                                case 1:
                                                    {
                                                        ObjectInfo building = (ObjectInfo) entries[index].payload;
                                                        // The Sprite is cached on the entry info, so every
                                                        // unit built from the same info shares one Sprite.
                                                        if (building.owner == null) {
                                                            building.owner = new Sprite(Sprite.loadFrame(building.id));
                                                        }
                                                        Object[] unit = new Object[5];
                                                        // The unit position is the entry's bounds origin
                                                        // plus the frame offset of its Sprite.
                                                        initSpriteUnit(unit, building.bounds[0] + building.owner.getFrameX(),
                                                                building.bounds[1] + building.owner.getFrameY(), building.owner);
                                                        buildings.addElement(unit);
                                                        ((int[]) unit[3])[8] = building.count;
                                                        break;
                                                    }
                                                case 2:
                                                    {
                                                        ObjectInfo turret = (ObjectInfo) entries[index].payload;
                                                        if (turret.owner == null) {
                                                            turret.owner = new Sprite(Sprite.loadFrame(turret.id));
                                                        }
                                                        Object[] unit = new Object[5];
                                                        initSpriteUnit(unit, turret.bounds[0] + turret.owner.getFrameX(),
                                                                turret.bounds[1] + turret.owner.getFrameY(), turret.owner);
                                                        turrets.addElement(unit);
                                                        break;
                                                    }
                                                case 3:
                                                    {
                                                        EnemyNode node = (EnemyNode) entries[index].payload;
                                                        // Frame ids are joined as idle, walk and attack so
                                                        // that one frame list serves all three enemy
                                                        // animations.
                                                        int[][] frameSets = {node.idleFrames, node.walkFrames, node.attackFrames};
                                                        int[] frames = new int[node.idleFrames.length + node.walkFrames.length
                                                                + node.attackFrames.length];
                                                        int offset = 0;
                                                        for (int set = 0; set < frameSets.length; set++) {
                                                            for (int frame = 0; frame < frameSets[set].length; frame++) {
                                                                frames[offset + frame] = frameSets[set][frame];
                                                            }
                                                            offset += frameSets[set].length;
                                                        }
                                                        // Only the first enemy entry loads frames; later
                                                        // enemies reuse them, even if their node lists
                                                        // different ids.
                                                        if (enemyFrames == null) {
                                                            enemyFrames = Sprite.loadFrames(frames, true);
                                                        }
                                                        enemySprite = new Sprite(enemyFrames);
                                                        Object[] unit = new Object[4];
                                                        int spawnX = node.position[0];
                                                        int spawnY = node.position[1];
                                                        // For example, base health 30 after two kills gives
                                                        // 30 + 2 * 10 = 50.
                                                        int maxHealth = node.baseHealth + killCount * 10;
                                                        int hitDamage = node.hitDamage;
                                                        int skillDamage = node.skillDamage;
                                                        Sprite sprite = enemySprite;
                                                        // Enemy data fields: 0,1 pixel position; 2 facing; 3
                                                        // current and 4 pending state; 5,6 cell; 7,8 next
                                                        // cell; 9,10 target cell; 11 radius; 12,13 camera
                                                        // offset from the last draw; 14,15 state timers; 16
                                                        // step timer; 17 damage taken per hero strike; 18
                                                        // damage taken from the skill; 19 tile distance to
                                                        // the hero; 20,22 spawn pixels; 21,23 spawn cell; 24
                                                        // attack timer; 25,26 hero position last tick; 27
                                                        // bar y. Flags: 0 skill hit, 1 drawn before hero, 2
                                                        // seen on screen.
                                                        unit[2] = new int[28];
                                                        unit[3] = new boolean[3];
                                                        int[] data = (int[]) unit[2];
                                                        boolean[] flags = (boolean[]) unit[3];
                                                        flags[0] = false;
                                                        data[24] = -1;
                                                        flags[2] = false;
                                                        data[27] = 0;
                                                        data[0] = spawnX;
                                                        data[1] = spawnY;
                                                        // Cell from pixel, for example x 40 with 16-pixel
                                                        // tiles gives column 2; next cell and spawn cell
                                                        // start equal to it.
                                                        data[5] = spawnX / tileMapTileWidth;
                                                        data[6] = spawnY / tileMapTileHeight;
                                                        data[7] = data[5];
                                                        data[8] = data[6];
                                                        data[21] = data[5];
                                                        data[23] = data[6];
                                                        data[20] = spawnX;
                                                        data[22] = spawnY;
                                                        unit[0] = sprite;
                                                        data[17] = hitDamage;
                                                        data[18] = skillDamage;
                                                        flags[1] = true;
                                                        // Starting at 800 marks the step as finished, so the
                                                        // first walking update snaps to the cell and picks a
                                                        // neighbour at once.
                                                        data[16] = 800;
                                                        // The array is new, so slot 1 is always null here
                                                        // and a health record is always built.
                                                        if (unit[1] == null) {
                                                            Object[] health = new Object[2];
                                                            initHealthData(health);
                                                            unit[1] = health;
                                                            setMaxHealth((Object[]) unit[1], maxHealth);
                                                            initHealth((Object[]) unit[1], ((int[]) ((Object[]) unit[1])[0])[0]);
                                                        }
                                                        // A pending state of 0 makes the first tick select
                                                        // the idle frame and copy 0 into the current state.
                                                        data[4] = 0;
                                                        enemies.addElement(unit);
                                                        // Radius used for reach, blocking and overlap tests.
                                                        data[11] = 8;
                                                        break;
                                                    }
                                                case 8:
                                                    {
                                                        PickupNode pickup;
                                                        int[] position = (pickup = (PickupNode) entries[index].payload).position;
                                                        int[] frameIds = {pickup.frameId, pickup.altFrameId};
                                                        Object[] unit = new Object[5];
                                                        // Pickups use type 60, and their two frame ids
                                                        // become a Sprite later in command 101.
                                                        initUnit(unit, position[0], position[1], frameIds, 60);
                                                        ((int[]) unit[3])[2] = 12;
                                                        setEffect(unit, pickup.effect);
                                                        pickups.addElement(unit);
                                                        break;
                                                    }
                                                case 11:
                                                    {
                                                        RecordHeader zone;
                                                        int[] rect = (zone = (RecordHeader) entries[index].payload).values;
                                                        Object[] unit = new Object[5];
                                                        // Zones skip initUnit and never get a Sprite or
                                                        // health; type 40 makes loadUnitResources,
                                                        // updateUnit and drawObject ignore them, and fields
                                                        // 3 and 4 hold width and height.
                                                        unit[3] = new int[15];
                                                        unit[4] = new boolean[4];
                                                        int[] data = (int[]) unit[3];
                                                        boolean[] flags = (boolean[]) unit[4];
                                                        flags[0] = false;
                                                        data[12] = -1;
                                                        data[13] = 0;
                                                        data[14] = 0;
                                                        data[0] = rect[0];
                                                        data[1] = rect[1];
                                                        data[3] = rect[2];
                                                        data[4] = rect[3];
                                                        data[7] = 40;
                                                        flags[3] = true;
                                                        setEffect(unit, zone.flags);
                                                        turrets.addElement(unit);
                                                        break;
                                                    }
                                                case 13:
                                                    {
                                                        ObjectInfo spawn = (ObjectInfo) entries[index].payload;
                                                        int[] position = spawn.bounds;
                                                        int spawnX = position[0];
                                                        int spawnY = position[1];
                                                        ((int[]) hero[3])[0] = spawnX;
                                                        ((int[]) hero[3])[1] = spawnY;
                                                        scrollScreenPos();
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
            case 96:
                character = hero;
                return;
            case 97:
                // paint positions this Sprite every frame, so this command must run before the
                // first paint.
                numbers = new Sprite(-1);
                return;
            case 98:
                {
                    // a cell is walkable when the collision layer has no tile there
                    for (int row = 0; row < tileMapRows; row++) {
                        for (int col = 0; col < tileMapCols; col++) {
                            boolean solid = tiles[tileMapCols * row + col] != null;
                            walkGrid[row * tileMapCols + col] = !solid;
                        }
                    }
                    // The table is built once; later calls find the built flag set and return at
                    // once.
                    buildSqrtTable();
                    return;
                }
            case 99:
                return;
            case 100:
                // Zones are skipped inside loadUnitResources, and units that already have a Sprite
                // keep it.
                for (int index = 0; index < turrets.size(); index++) {
                    loadUnitResources((Object[]) turrets.elementAt(index));
                }
                break;
            case 101:
                for (int index = 0; index < pickups.size(); index++) {
                    loadUnitResources((Object[]) pickups.elementAt(index));
                }
                for (int index = 0; index < buildings.size(); index++) {
                    loadUnitResources((Object[]) buildings.elementAt(index));
                }
                break;
            case 102:
                {
                    playerFacing = facingDirections[GameMIDlet.levelIndex];
                    ((Sprite) hero[0]).selectFrame(playerFacing, -1, false);
                    // Start of the level clock that the hero's death compares against.
                    levelStartTime = new Date();
                    levelStartCalendar.setTime(levelStartTime);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Advances the world and returns 0, 1 after command 9 is queued, 5 while stopGame is set, or 7
     * once the mode has become 7. Enemies update first, then turrets, buildings, pickups and the
     * hero, then the skill; each step uses elapsed time capped at 333 ms.
     */
    public final int tick(int ticks) {
        scriptFrameDelta = ticks;
        try {
            // A mode change takes a whole call: it applies the mode, drops queued input, notifies
            // and returns without updating.
            if (nextMode != -1) {
                currentMode = nextMode;
                nextMode = -1;
                pendingCommand = -1;
                notifyGameInterface();
                return 0;
            }
            if (forceRedraw) {
                notifyGameInterface();
                forceRedraw = false;
            }
            if (currentMode == 7) {
                return 7;
            }
            if (pendingCommand != -1) {
                int command = pendingCommand;
                pendingCommand = -1;
                // Only command 9 ends the battle loop with 1; any other queued key is dropped.
                if (command == 9) {
                    return 1;
                }
            }
            this.frameDelta += ticks;
            if (this.frameDelta < 16) {
                return 0;
            }
            int elapsed;
            // Caps a long gap so one update cannot move timers too far: a 500 ms stall advances
            // everything by 333 ms.
            if ((elapsed = this.frameDelta) > 333) {
                elapsed = 333;
            }
            this.frameDelta = 0;
            // State 1 moves the hero 6 pixels per update, so speed depends on how often updates
            // happen.
            if (getStateIndex(hero) == 1) {
                moveHero(6);
                if (!scrollEnabled) {
                    scrollEnabled = true;
                } else {
                    scrollScreenPos();
                }
            } else if (getStateIndex(hero) == 6) {
                // The strike ends 50 ms before its animation length; the target then takes its
                // field 17 damage and enters the hurt state, but only if hitGranted survived and
                // it is still alive.
                if (((Sprite) hero[0]).getTime() > GameMIDlet.getAnimationLength(((Sprite) hero[0]).getFrame()) - 50) {
                    setState(hero, 0);
                    Object[] target;
                    if (targetEnemyIndex >= 0 && (target = (Object[]) enemies.elementAt(targetEnemyIndex)) != null
                            && getCurrentHealth((Object[]) target[1]) > 0) {
                        if (hitGranted) {
                            ((int[]) target[2])[4] = 3;
                            takeDamage((Object[]) target[1], ((int[]) target[2])[17]);
                        }
                        hitGranted = false;
                    }
                    scrollScreenPos();
                }
            }
            // State 9 follows the hero's death; the next call applies mode 7 and every call after
            // it returns 7.
            if (getStateIndex(hero) == 9) {
                nextMode = 7;
                return 0;
            }
            if (stopGame) {
                worldStartX = 0;
                worldStartY = 0;
                return 5;
            }
            for (int index = 0; index < enemies.size(); index++) {
                Object[] unit;
                if ((unit = (Object[]) enemies.elementAt(index)) != null) {
                    int[] data = (int[]) unit[2];
                    boolean[] flags = (boolean[]) unit[3];
                    // A pending state is applied once: its animation is chosen, it becomes the
                    // current state and the pending field returns to -1.
                    if (data[4] != -1) {
                        switch (data[4]) {
                            case 0:
                                ((Sprite) unit[0]).selectFrame(data[2], -1, false);
                                break;
                            case 1:
                                ((Sprite) unit[0]).selectFrame(data[2] + 4, -1, false);
                                break;
                            case 2:
                                ((Sprite) unit[0]).selectFrame(data[2] + 8, -2, false);
                                break;
                            case 3:
                                {
                                    // knocked back one pixel away from the player
                                    int stepX;
                                    if (getX(character) > data[0]) {
                                        stepX = -1;
                                    } else {
                                        stepX = 1;
                                    }
                                    int stepY;
                                    if (getY(character) > data[1]) {
                                        stepY = -1;
                                    } else {
                                        stepY = 1;
                                    }
                                    // The knockback moves diagonally by one pixel on both axes
                                    // only when the destination cell is not solid.
                                    if (!isWallAt(data[0] + stepX, data[1] + stepY)) {
                                        data[0] = data[0] + stepX;
                                        data[1] = data[1] + stepY;
                                        data[5] = data[0] / tileMapTileWidth;
                                        data[6] = data[1] / tileMapTileHeight;
                                        data[7] = data[5];
                                        data[8] = data[6];
                                        targetEnemyIndex = -1;
                                    }
                                    targetEnemyIndex = -1;
                                    ((Sprite) unit[0]).selectFrame(data[2] + 8, -1, false);
                                    break;
                                }
                            case 5:
                                ((Sprite) unit[0]).selectFrame(data[2], -1, false);
                                break;
                            default:
                                break;
                        }
                        data[3] = data[4];
                        data[4] = -1;
                    }
                    ((Sprite) unit[0]).advance(elapsed);
                    if (flags[0]) {
                        // hit by the skill: take damage and get pushed away from the player
                        flags[0] = false;
                        int pushX;
                        if (getX(character) > data[0]) {
                            pushX = -10;
                        } else {
                            pushX = 10;
                        }
                        int pushY;
                        if (getY(character) > data[1]) {
                            pushY = -10;
                        } else {
                            pushY = 10;
                        }
                        // The skill damages the enemy through field 18 and then sets the hurt
                        // state, so a killed enemy is removed by the hurt-state check next update.
                        takeDamage((Object[]) unit[1], data[18]);
                        if (!isWallAt(data[0] + pushX, data[1] + pushY)) {
                            data[0] = data[0] + pushX;
                            data[1] = data[1] + pushY;
                            data[5] = data[0] / tileMapTileWidth;
                            data[6] = data[1] / tileMapTileHeight;
                            data[7] = data[5];
                            data[8] = data[6];
                        }
                        data[4] = 3;
                    }
                    // Enemy states: 0 idle, 1 walking cell to cell, 2 attacking, 3 hurt, 4 dying,
                    // 5 waiting after an attack.
                    switch (data[3]) {
                        case 0:
                            // Another enemy left the hero's sight while its spawn was visible;
                            // this idle enemy goes back to its spawn only when its own spawn is
                            // off screen.
                            if (enemyChasing && !isSpawnOnScreen(unit)) {
                                data[0] = data[20];
                                data[1] = data[22];
                                data[5] = data[21];
                                data[6] = data[23];
                                data[7] = data[21];
                                data[8] = data[23];
                                enemyChasing = false;
                            }
                            if (getCurrentHealth((Object[]) unit[1]) <= 0) {
                                killEnemy(unit);
                            }
                            break;
                        case 1:
                            {
                                // Reaching the hero queues an attack, but the movement below still
                                // runs in this update.
                                if (enemyNear(unit)) {
                                    data[4] = 2;
                                }
                                // The view comes from the camera offset recorded at this enemy's
                                // last draw, not the current camera.
                                int viewX = data[12];
                                int viewY = data[13];
                                int viewWidth = screenWidth;
                                int viewHeight = screenHeight;
                                int posX = data[0];
                                int posY = data[1];
                                if (posX < 0) {
                                    posX = -posX;
                                }
                                if (posY < 0) {
                                    posY = -posY;
                                }
                                if (viewX < 0) {
                                    viewX = -viewX;
                                }
                                if (viewY < 0) {
                                    viewY = -viewY;
                                }
                                boolean inView = posX > viewX && posX < viewX + viewWidth && posY > viewY
                                        && posY < viewY + viewHeight;
                                // An enemy that had been seen and is now outside the view either
                                // sets the shared chase flag, when its spawn is still visible, or
                                // returns to its spawn; it becomes idle in both cases.
                                if (!inView && flags[2]) {
                                    flags[2] = false;
                                    if (isSpawnOnScreen(unit)) {
                                        enemyChasing = true;
                                    } else {
                                        data[0] = data[20];
                                        data[1] = data[22];
                                        data[5] = data[21];
                                        data[6] = data[23];
                                        data[7] = data[21];
                                        data[8] = data[23];
                                    }
                                    data[4] = 0;
                                }
                                // Each cell step takes 800 ms of capped elapsed time.
                                data[16] = data[16] + elapsed;
                                if (data[16] < 800) {
                                    // still sliding between two cells
                                    int offset = data[16] * tileMapTileHeight / 800;
                                    int dirX = 0;
                                    int dirY = 0;
                                    if (data[7] < data[5]) {
                                        dirX = -1;
                                    } else if (data[7] > data[5]) {
                                        dirX = 1;
                                    }
                                    if (data[8] < data[6]) {
                                        dirY = -1;
                                    } else if (data[8] > data[6]) {
                                        dirY = 1;
                                    }
                                    data[0] = data[5] * tileMapTileWidth + offset * dirX;
                                    data[1] = data[6] * tileMapTileHeight + offset * dirY;
                                    break;
                                }
                                // Standing on the target cell ends movement until a new target is
                                // set.
                                if (data[9] == data[5] && data[10] == data[6]) {
                                    break;
                                }
                                // The finished step makes the next cell current and snaps the
                                // pixel position to it.
                                data[5] = data[7];
                                data[6] = data[8];
                                data[0] = data[5] * tileMapTileWidth;
                                data[1] = data[6] * tileMapTileHeight;
                                data[4] = 1;
                                data[16] = 0;
                                // pick the walkable neighbour closest to the target cell
                                int best = tileMapCols * tileMapRows;
                                for (int dx = -1; dx < 2; dx++) {
                                    for (int dy = -1; dy < 2; dy++) {
                                        // Only the four orthogonal neighbours are tried; the
                                        // centre and diagonals are skipped.
                                        if ((dx != 0 || dy != 0) && (dx == 0 || dy == 0)) {
                                            int col = dx + data[5];
                                            int row = dy + data[6];
                                            // A blocked neighbour that is the target itself stops
                                            // the walk, as when the hero's cell is held.
                                            if (!walkGrid[row * tileMapCols + col]) {
                                                if (col == data[9] && row == data[10]) {
                                                    data[4] = 0;
                                                    break;
                                                }
                                            } else {
                                                int dist;
                                                if ((dist = Math.abs(data[9] - col) + Math.abs(data[10] - row)) < best) {
                                                    best = dist;
                                                    // A neighbour is taken only if it is no farther from
                                                    // the target than the current cell, so an enemy
                                                    // never steps away from its target.
                                                    if (Math.abs(data[9] - data[5]) + Math.abs(data[10] - data[6])
                                                            >= Math.abs(data[9] - col) + Math.abs(data[10] - row)) {
                                                        faceTowards(unit, data[9] * tileMapTileWidth, data[10] * tileMapTileHeight);
                                                        data[7] = col;
                                                        data[8] = row;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                int heroX = getX(hero);
                                int heroY = getY(hero);
                                faceTowards(unit, data[9] * tileMapTileWidth, data[10] * tileMapTileHeight);
                                // The attack timer runs only while the hero stays still between
                                // updates; any move re-targets the enemy instead.
                                if (heroX == data[25] && heroY == data[26]) {
                                    data[24] = data[24] + scriptFrameDelta;
                                    if (((Sprite) unit[0]).isFinished() || data[24] > 600) {
                                        data[24] = 0;
                                        // The hero enters state 4, where updateUnit takes one
                                        // point of health after 20 ms, and paint pushes the hero
                                        // back through playerHit.
                                        if (getCurrentHealth((Object[]) character[1]) > 0) {
                                            setState(character, 4);
                                            playerHit = true;
                                        }
                                        data[4] = 5;
                                    }
                                } else {
                                    data[4] = 2;
                                    setEnemyTarget(unit, getX(hero), getY(hero));
                                }
                                // An enemy out of reach goes straight back to walking, which
                                // overrides anything queued above.
                                if (!enemyNear(unit)) {
                                    data[4] = 1;
                                    data[3] = 1;
                                }
                                data[25] = heroX;
                                data[26] = heroY;
                                break;
                            }
                        case 3:
                            {
                                // Being hurt resets the attack timer, so an interrupted attack
                                // starts over.
                                data[24] = 0;
                                if (getCurrentHealth((Object[]) unit[1]) <= 0) {
                                    data[15] = 0;
                                    data[4] = 4;
                                    break;
                                }
                                data[15] = data[15] + elapsed;
                                // After 500 ms in the hurt state the enemy attacks again.
                                if (data[15] > 500) {
                                    data[15] = 0;
                                    data[4] = 2;
                                }
                                break;
                            }
                        case 4:
                            {
                                // The enemy is removed as soon as its death animation finishes.
                                if (((Sprite) unit[0]).isFinished()) {
                                    killEnemy(unit);
                                    break;
                                }
                                data[15] = data[15] + elapsed;
                                // Removal happens after about 50 ms even if the death animation is
                                // still running, unless the isFinished check above removed the
                                // enemy first.
                                if (data[15] > 50) {
                                    data[15] = 0;
                                    killEnemy(unit);
                                }
                                break;
                            }
                        case 5:
                            {
                                if (getCurrentHealth((Object[]) unit[1]) <= 0) {
                                    data[15] = 0;
                                    data[4] = 4;
                                    break;
                                }
                                // The wait ends when the animation finishes or after 1000 ms; then
                                // it attacks if near, otherwise walks toward the hero.
                                data[14] = data[14] + elapsed;
                                if (!((Sprite) unit[0]).isFinished() && data[14] <= 1000) {
                                    break;
                                }
                                if (enemyNear(unit)) {
                                    data[4] = 2;
                                } else {
                                    setEnemyTarget(unit, getX(hero), getY(hero));
                                }
                                data[14] = 0;
                                break;
                            }
                        default:
                            break;
                    }
                    int enemyX = data[0];
                    int enemyY = data[1];
                    // Tile distance to the hero, stored in field 19 for the draw culling in paint.
                    int tileDistance = distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight,
                            enemyX / tileMapTileWidth, enemyY / tileMapTileWidth);
                    // Once seen on screen, an enemy keeps chasing until the view test in the
                    // walking state clears this flag.
                    if (isOnScreen(unit)) {
                        flags[2] = true;
                    }
                    // Living, seen enemies that are idle or walking re-aim at the hero's current
                    // cell each update.
                    if (data[3] == 1 || data[3] == 0) {
                        if (getCurrentHealth((Object[]) unit[1]) > 0 && flags[2]) {
                            setEnemyTarget(unit, getX(hero), getY(hero));
                        }
                    }
                    // An attacking enemy marks its cells unwalkable, so the others path around it.
                    if (data[3] == 2) {
                        occupyCells(unit);
                    }
                    if (data[3] == 1) {
                        // stop walking when overlapping another enemy
                        int radius = getEnemyRadius(unit);
                        int count = enemies.size();
                        Object[] self = (Object[]) enemies.elementAt(index);
                        for (int other = 0; other < count; other++) {
                            if (index != other) {
                                Object[] otherUnit = (Object[]) enemies.elementAt(other);
                                // Centres are in screen coordinates from each enemy's last draw,
                                // and this enemy's radius is used for both.
                                int selfX = ((int[]) self[2])[0] + ((int[]) self[2])[12] - radius;
                                int selfY = ((int[]) self[2])[1] + ((int[]) self[2])[13] - radius;
                                if (hypot(selfX - (((int[]) otherUnit[2])[0] + ((int[]) otherUnit[2])[12] - radius),
                                        selfY - (((int[]) otherUnit[2])[1] + ((int[]) otherUnit[2])[13] - radius)) < radius << 1) {
                                    occupyCells(self);
                                    break;
                                }
                            }
                        }
                    }
                    data[19] = tileDistance;
                }
            }
            for (int index = 0; index < turrets.size(); index++) {
                updateUnit((Object[]) turrets.elementAt(index), elapsed);
            }
            for (int index = 0; index < buildings.size(); index++) {
                updateUnit((Object[]) buildings.elementAt(index), elapsed);
            }
            for (int index = 0; index < pickups.size(); index++) {
                // A null entry in pickups is skipped, while the other lists are read without a
                // null check.
                if (pickups.elementAt(index) != null) {
                    updateUnit((Object[]) pickups.elementAt(index), elapsed);
                }
            }
            // The hero updates after every other unit, so its state changes here take effect on
            // enemies next update.
            updateUnit(hero, elapsed);
            if (skillActive) {
                if (skillTimer == -1) {
                    // the skill hits every enemy currently on screen
                    this.skillHitCount = 0;
                    for (int index = 0; index < enemies.size(); index++) {
                        if (isOnScreen((Object[]) enemies.elementAt(index))) {
                            this.skillHitCount++;
                            ((boolean[]) ((Object[]) enemies.elementAt(index))[3])[0] = true;
                        }
                    }
                    // When no enemy is on screen the skill still runs for its full time but does
                    // not shake the screen.
                    skillHitResult = this.skillHitCount != 0 ? 1 : -1;
                    if (skillHitResult == -1) {
                        screenShaking = false;
                    } else {
                        screenShaking = true;
                    }
                }
                // Starting from -1, the skill ends once the counter passes 500, about 501 ms of
                // raw ticks after it began.
                skillTimer += scriptFrameDelta;
                if (skillTimer > 500) {
                    skillTimer = -1;
                    skillActive = false;
                    screenShaking = false;
                }
            }
            // Kept after each full update so that command 20 can carry it into the next level.
            heroHealth = getCurrentHealth((Object[]) hero[1]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Centres the camera on the hero and clamps it to the map. With a 240-pixel screen and an
     * 800-pixel map, hero x 60 gives 0, x 700 gives -560 and x 300 gives -180. While shaking, it
     * moves the camera instead of following the hero.
     */
    private void scrollScreenPos() {
        int halfCanvasWidth = GameHost.screenWidth() / 2;
        int halfCanvasHeight = GameHost.screenHeight() / 2;
        int mapWidth = tileMapCols * tileMapTileWidth;
        int mapHeight = tileMapRows * tileMapTileHeight;
        if (!screenShaking) {
            if (getX(hero) < halfCanvasWidth) {
                worldStartX = 0;
            } else if (getX(hero) > mapWidth - halfCanvasWidth) {
                worldStartX = -(mapWidth - (halfCanvasWidth << 1));
            } else {
                worldStartX = -(getX(hero) - halfCanvasWidth);
            }
            if (getY(hero) < halfCanvasHeight) {
                worldStartY = 0;
                return;
            }
            if (getY(hero) > mapHeight - halfCanvasHeight) {
                worldStartY = -(mapHeight - (halfCanvasHeight << 1));
                return;
            }
            worldStartY = -(getY(hero) - halfCanvasHeight);
            return;
        }
        // Every four calls the camera shifts one way once and back once, so the shake leaves no
        // drift; the shift is a sixth of the map's column and row counts, 10 pixels for 60
        // columns.
        if (currentFrame % 4 == 0) {
            moveUp = true;
            if (moveDown) {
                moveDown = false;
                worldStartX += tileMapCols / 6;
                worldStartY -= tileMapRows / 6;
            }
        } else {
            moveDown = true;
            if (moveUp) {
                moveUp = false;
                worldStartX -= tileMapCols / 6;
                worldStartY += tileMapRows / 6;
            }
        }
        currentFrame++;
    }

    /**
     * Moves the hero one step along its facing, unless it touches a turret entry, a pickup or an
     * enemy. An enemy close ahead becomes the attack target. A step into a solid cell moves the
     * hero three steps back if that cell is open. A negative speed moves the hero against its
     * facing.
     */
    private void moveHero(int speed) {
        int x = getX(hero);
        int y = getY(hero);
        switch (playerFacing) {
            case 0:
                x += speed;
                break;
            case 1:
                y += speed;
                break;
            case 2:
                x -= speed;
                break;
            case 3:
                y -= speed;
                break;
            default:
                break;
        }
        // The hero's range widens every contact test below.
        int range = getRange(hero);
        int zoneX = 0;
        int zoneY = 0;
        int zoneWidth = 0;
        int zoneHeight = 0;
        int index = 0;
        boolean touchedTurret;
        while (true) {
            if (index >= turrets.size()) {
                stopGame = false;
                touchedTurret = false;
                break;
            }
            Object[] unit;
            // Zone rectangles come from fields 0, 1, 3 and 4 of type 40 entries.
            if (getType(unit = (Object[]) turrets.elementAt(index)) == 40) {
                zoneX = getX(unit);
                zoneY = getY(unit);
                zoneWidth = ((int[]) unit[3])[3];
                zoneHeight = ((int[]) unit[3])[4];
            }
            // The rectangle is grown by the range on each side; for example a 40 by 20 zone at
            // (100, 100) is touched by a hero at (95, 125) with range 12.
            if (x + range <= zoneX || x - range >= zoneX + zoneWidth || y + range <= zoneY
                    || y - range >= zoneY + zoneHeight) {
                index++;
                continue;
            }
            // Only zones trigger; other entries just keep the hero from moving this update.
            if (getType(unit) == 40) {
                stopGame = true;
                triggerEvent(unit);
            }
            // Touching ends the checks without calling setX, so the hero stays where it was.
            touchedTurret = true;
            break;
        }
        if (!touchedTurret) {
            int heroRange = getRange(hero);
            int pickupIndex = 0;
            while (true) {
                boolean touchedPickup;
                if (pickupIndex < pickups.size()) {
                    Object[] unit;
                    int pickupRange = getRange(unit = (Object[]) pickups.elementAt(pickupIndex));
                    int dist = hypot(x - getX(unit), y - getY(unit));
                    // The shift binds after the sum, so the contact distance is the mean of both
                    // ranges.
                    if (dist >= pickupRange + heroRange >> 1) {
                        pickupIndex++;
                        continue;
                    }
                    // A consumed pickup applies its effect, adds one health point, releases its
                    // Sprite and leaves the list.
                    if (heroRange == getRange(hero) && getType(unit) == 60) {
                        triggerEvent(unit);
                        addHealth((Object[]) hero[1], 1);
                        releaseSprite((Sprite) unit[0]);
                        pickups.removeElement(unit);
                    }
                    // Touching any pickup also stops the hero for this update.
                    touchedPickup = true;
                } else {
                    touchedPickup = false;
                }
                if (!touchedPickup) {
                    int enemyIndex = 0;
                    boolean blocked;
                    while (true) {
                        if (enemyIndex >= enemies.size()) {
                            blocked = false;
                            break;
                        }
                        Object[] unit = (Object[]) enemies.elementAt(enemyIndex);
                        if (enemyIndex != -1) {
                            // Enemies in the dying state do not block the hero.
                            if (((int[]) unit[2])[3] != 4) {
                                int radius = getEnemyRadius((Object[]) enemies.elementAt(enemyIndex));
                                int enemyX = ((int[]) ((Object[]) enemies.elementAt(enemyIndex))[2])[0]
                                        + ((int[]) ((Object[]) enemies.elementAt(enemyIndex))[2])[12] - radius;
                                int enemyY = ((int[]) ((Object[]) enemies.elementAt(enemyIndex))[2])[1]
                                        + ((int[]) ((Object[]) enemies.elementAt(enemyIndex))[2])[13] - radius;
                                // Fields 13 and 14 hold the last key's direction components, so
                                // the test point leans toward where the hero last turned.
                                int[] facing = {((int[]) hero[3])[13], ((int[]) hero[3])[14]};
                                // Both points are in screen coordinates, the hero shifted by the
                                // camera and its range, and the enemy shifted by its last recorded
                                // offsets.
                                if (hypot(enemyX - (x + worldStartX - getRange(hero) + facing[0]),
                                        enemyY - (y + worldStartY - getRange(hero) + facing[1])) < radius << 1) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        enemyIndex++;
                    }
                    enemyBlocking = blocked;
                    checkTarget: {
                        if (enemyBlocking) {
                            targetEnemyIndex = -1;
                            facingBeforeAttack = playerFacing;
                            if (this.enemyBlocking) {
                                // attack the first enemy within reach in front of the player
                                for (int candidate = 0; candidate < enemies.size(); candidate++) {
                                    Object[] unit = (Object[]) enemies.elementAt(candidate);
                                    int enemyX = ((int[]) ((Object[]) enemies.elementAt(candidate))[2])[0];
                                    int enemyY = ((int[]) ((Object[]) enemies.elementAt(candidate))[2])[1];
                                    int radius = getEnemyRadius(unit);
                                    // The reach point lies one enemy radius ahead of the hero
                                    // along its direction components.
                                    int reachX = ((int[]) hero[3])[0] + radius * ((int[]) hero[3])[13];
                                    int reachY = ((int[]) hero[3])[1] + radius * ((int[]) hero[3])[14];
                                    int deltaX = reachX - enemyX;
                                    int deltaY = reachY - enemyY;
                                    if (0 > deltaX) {
                                        deltaX = -deltaX;
                                    }
                                    if (0 > deltaY) {
                                        deltaY = -deltaY;
                                    }
                                    int minor;
                                    if (deltaX < deltaY) {
                                        minor = deltaX;
                                        deltaX = deltaY;
                                    } else {
                                        minor = deltaY;
                                    }
                                    // approximate distance without a square root
                                    if ((deltaX << 8) - (deltaX << 3) + (minor << 7) - (minor << 5) >> 8 < 35) {
                                        targetEnemyIndex = candidate;
                                        // State 8 is the wind-up; a direction key pressed while in
                                        // it starts the 200 ms timer in enterPosition.
                                        setState(hero, 8);
                                        break checkTarget;
                                    }
                                }
                            }
                            // No enemy in reach: the block is dropped and the hero moves on.
                            this.enemyBlocking = false;
                        }
                    }
                    if (!enemyBlocking) {
                        setX(hero, x);
                        setY(hero, y);
                    }
                }
                break;
            }
        }
        // Uses the attempted position even when the move was blocked. Facing 0 at x 100 with speed
        // 6 tests 106; if it is solid, the hero goes to 106 - 18 = 88 when 88 is open and stops
        // walking.
        if (getGridSquare(x, y)) {
            switch (playerFacing) {
                case 0:
                    x -= speed * 3;
                    break;
                case 1:
                    y -= speed * 3;
                    break;
                case 2:
                    x += speed * 3;
                    break;
                case 3:
                    y += speed * 3;
                    break;
                default:
                    break;
            }
            if (!getGridSquare(x, y)) {
                setX(hero, x);
                setY(hero, y);
            }
            scrollEnabled = false;
            setState(hero, 0);
        }
    }

    /**
     * Euclidean distance through isqrt, for example (0, 0) to (3, 4) gives 5.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Pixel coordinates must lie inside the map, since the cell index is used without a range
     * check.
     */
    private static boolean getGridSquare(int pxX, int pxY) {
        int gX = pxX / tileMapTileWidth;
        int gY = pxY / tileMapTileHeight;
        if (tiles[tileMapCols * gY + gX] != null) {
            return true;
        }
        return false;
    }

    /**
     * Draws back to front: black fill, non-solid map layers, then turrets, buildings, pickups and
     * enemies above the hero's row, the HUD text, the hero, the skill indicator, and finally the
     * units at or below the hero's row.
     */
    public final void paint(Graphics g) {
        int width = GameHost.screenWidth();
        int height = GameHost.screenHeight();
        Canvas2D canvas;
        (canvas = GameHost.getCanvas()).setColor(0);
        canvas.fillRect(0, 0, width, height);
        if (this.levelScript != null) {
            Target[] steps;
            // Steps are drawn from the last to index 1, so index 0 is never drawn here.
            for (int index = (steps = levelScript.steps).length - 1; index >= 1; index--) {
                Target target = steps[index];
                switch (target.kind) {
                    case 1:
                        currentTilemap = (TileMap) target.payload;
                        if (!currentTilemap.solid) {
                            Tile[] layerTiles = currentTilemap.tiles;
                            int layerCols = currentTilemap.width;
                            int layerRows = currentTilemap.height;
                            int offsetX = worldStartX;
                            int offsetY = worldStartY;
                            int tileWidth = currentTilemap.tileWidth;
                            int tileHeight = currentTilemap.tileHeight;
                            playerTileX = getX(hero) / tileWidth;
                            playerTileY = getY(hero) / tileHeight;
                            // Half a screen of tiles plus two: a 240-pixel width with 16-pixel
                            // tiles gives 240 / 16 / 2 + 2 = 9, so 18 columns around the hero.
                            visibleColCount = screenWidth / tileWidth / 2 + 2;
                            visibleRowCount = screenHeight / tileHeight / 2 + 2;
                            startCol = playerTileX - visibleColCount;
                            endCol = playerTileX + visibleColCount;
                            startRow = playerTileY - visibleRowCount;
                            endRow = playerTileY + visibleRowCount;
                            // The window slides instead of shrinking at edges. A hero in column 3
                            // draws columns 0 to 18, and one in column 47 of a 50-column map draws
                            // 32 to 50.
                            if (startCol < 0) {
                                startCol = 0;
                                endCol = 2 * visibleColCount;
                            }
                            if (startRow < 0) {
                                startRow = 0;
                                endRow = 2 * visibleRowCount;
                            }
                            if (endCol > layerCols) {
                                startCol = layerCols - 2 * visibleColCount;
                                endCol = layerCols;
                            }
                            if (endRow > layerRows) {
                                startRow = layerRows - 2 * visibleRowCount;
                                endRow = layerRows;
                            }
                            // Screen position of the first tile in the window, advanced per tile
                            // and reset at each row.
                            screenX = offsetX + startCol * tileWidth;
                            screenY = offsetY + startRow * tileHeight;
                            for (int row = startRow; row < endRow; row++) {
                                for (int col = startCol; col < endCol; col++) {
                                    currentTile = layerTiles[row * layerCols + col];
                                    if (currentTile != null) {
                                        if (currentTile.image != null) {
                                            // The counter grows once per image tile drawn, so with
                                            // many such tiles it passes 1000 within one frame, and
                                            // the refresh lands on whichever cell crosses it.
                                            tileRefreshTimer += scriptFrameDelta;
                                            if (tileRefreshTimer > 1000) {
                                                // periodically refresh the walkable flag of this cell
                                                tileRefreshTimer = -1;
                                                boolean occupied = tiles[tileMapCols * row + col] != null;
                                                // A cell becomes walkable again only if it is not
                                                // solid and no enemy is on or moving into it. The
                                                // check is done after loading each enemy.
                                                for (int enemyIndex = 0; enemyIndex < enemies.size() && !occupied; occupied = row
                                                        == ((int[]) enemy[2])[6] && col == ((int[]) enemy[2])[5] || row
                                                        == ((int[]) enemy[2])[8] && col == ((int[]) enemy[2])[7], enemyIndex++) {
                                                    enemy = (Object[]) enemies.elementAt(enemyIndex);
                                                }
                                                // Also clears cells that are solid or held by an
                                                // enemy.
                                                walkGrid[row * tileMapCols + col] = !occupied;
                                            }
                                            // Tiles wholly off screen are skipped.
                                            if (screenX > -tileWidth && screenX < screenWidth && screenY > -tileHeight
                                                    && screenY < screenHeight) {
                                                // Anchor 20 is Graphics.TOP (16) plus Graphics.LEFT
                                                // (4).
                                                g.drawImage(currentTile.image, screenX, screenY, 20);
                                            }
                                        }
                                    }
                                    screenX += tileWidth;
                                }
                                screenX = offsetX + startCol * tileWidth;
                                screenY += tileHeight;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // First pass: units whose row is above the hero's are drawn before the hero, within 15
        // tiles of it.
        for (int index = 0; index < turrets.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) turrets.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15) {
                updateBehindFlag(unit);
                if (((boolean[]) unit[4])[3]) {
                    drawObject((Object[]) turrets.elementAt(index), g, worldStartX, worldStartY);
                }
            }
        }
        for (int index = 0; index < buildings.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) buildings.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15) {
                // Subtypes 10, 20 and 30 keep the flag that initSpriteUnit set, so they stay in
                // this first pass.
                if (getSubtype(unit) != 10 && getSubtype(unit) != 20 && getSubtype(unit) != 30) {
                    updateBehindFlag(unit);
                }
                // Subtype 30 is skipped here, and since its flag stays set it is not drawn in the
                // second pass either.
                if (((boolean[]) unit[4])[3] && getSubtype(unit) != 30) {
                    drawObject(unit, g, worldStartX, worldStartY);
                }
            }
        }
        for (int index = 0; index < pickups.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) pickups.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15) {
                updateBehindFlag(unit);
                if (((boolean[]) unit[4])[3]) {
                    drawObject((Object[]) pickups.elementAt(index), g, worldStartX, worldStartY);
                }
            }
        }
        for (int index = 0; index < enemies.size(); index++) {
            Object[] unit;
            // Enemies use the tile distance stored by tick rather than computing it again.
            if (((int[]) (unit = (Object[]) enemies.elementAt(index))[2])[19] < 15) {
                int enemyRow = ((int[]) unit[2])[1] / tileMapTileHeight;
                int playerRow = getY(hero) / tileMapTileHeight;
                // An enemy on the hero's row or below is kept for the second pass, drawn over the
                // hero.
                if (playerRow <= enemyRow) {
                    ((boolean[]) unit[3])[1] = false;
                } else {
                    ((boolean[]) unit[3])[1] = true;
                }
                if (((boolean[]) unit[3])[1]) {
                    drawEnemyUnit((Object[]) enemies.elementAt(index), g, worldStartX, worldStartY);
                }
            }
        }
        // The health text is placed relative to the right edge of the screen.
        int hudX = screenWidth - 40;
        // The label buffer is cleared and refilled each frame as current/max.
        hudLabel.delete(0, hudLabel.length());
        numbers.setPosition(hudX - 10, 12);
        hudLabel.append(getCurrentHealth((Object[]) hero[1]));
        hudLabel.append("/");
        hudLabel.append(((int[]) ((Object[]) hero[1])[0])[0]);
        // Style slots: 0 the Font, 1 the fill and outline colours, 2 whether to outline.
        Object[] style = GameMIDlet.hudStyle;
        Graphics hudGraphics = canvas.getGraphics();
        int textX = hudX - 30;
        hudGraphics.setFont((Font) style[0]);
        int color = hudGraphics.getColor();
        if (((boolean[]) style[2])[0]) {
            // outline around the health text
            hudGraphics.setColor(((int[]) style[1])[1]);
            hudGraphics.drawString(hudLabel.toString(), textX, 1, 0);
            hudGraphics.drawString(hudLabel.toString(), textX - 1, 2, 0);
            hudGraphics.drawString(hudLabel.toString(), textX + 1, 2, 0);
            hudGraphics.drawString(hudLabel.toString(), textX, 3, 0);
        }
        hudGraphics.setColor(((int[]) style[1])[0]);
        hudGraphics.drawString(hudLabel.toString(), textX, 2, 0);
        // The previous colour is restored so later drawing on this Graphics is unaffected.
        hudGraphics.setColor(color);
        if (playerHit) {
            playerHit = false;
            // A negative speed moves the hero 12 pixels against its facing, with the same contact
            // and wall checks as a normal step.
            moveHero(-12);
            scrollScreenPos();
        }
        // Drawn between the two unit passes to get the depth order.
        drawObject(hero, g, worldStartX, worldStartY);
        g.setColor(255, 255, 255);
        g.drawArc(1, 1, 10, 10, 0, 360);
        // skill indicator: grey while active or cooling down, green when ready
        if (skillActive) {
            g.setColor(173, 172, 173);
            g.fillArc(1, 1, 10, 10, 0, 360);
        } else if (!skillReady) {
            g.setColor(173, 172, 173);
            g.fillArc(1, 1, 10, 10, 0, 360);
            // Cooldown counts only while paint runs, by raw ticks, and ends after more than 8000
            // ms.
            this.elapsedTime += scriptFrameDelta;
            if (this.elapsedTime > 8000) {
                this.elapsedTime = -1;
                skillReady = true;
            }
        } else {
            g.setColor(3, 203, 119);
            g.fillArc(1, 1, 10, 10, 0, 360);
        }
        // Shaking is also advanced here, so the shake runs even when the hero does not move.
        if (screenShaking) {
            scrollScreenPos();
        }
        // Second pass: units at or below the hero's row draw over the hero.
        for (int index = 0; index < turrets.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) turrets.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15 && !((boolean[]) unit[4])[3]) {
                drawObject((Object[]) turrets.elementAt(index), g, worldStartX, worldStartY);
            }
        }
        for (int index = 0; index < buildings.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) buildings.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15 && !((boolean[]) unit[4])[3]) {
                drawObject((Object[]) buildings.elementAt(index), g, worldStartX, worldStartY);
            }
        }
        for (int index = 0; index < pickups.size(); index++) {
            Object[] unit;
            int unitX = ((int[]) (unit = (Object[]) pickups.elementAt(index))[3])[0];
            int unitY = ((int[]) unit[3])[1];
            if (distance(getX(hero) / tileMapTileWidth, getY(hero) / tileMapTileHeight, unitX / tileMapTileWidth,
                    unitY / tileMapTileWidth) < 15 && !((boolean[]) unit[4])[3]) {
                drawObject((Object[]) pickups.elementAt(index), g, worldStartX, worldStartY);
            }
        }
        for (int index = 0; index < enemies.size(); index++) {
            Object[] unit;
            if (((int[]) (unit = (Object[]) enemies.elementAt(index))[2])[19] < 15 && !((boolean[]) unit[3])[1]) {
                drawEnemyUnit((Object[]) enemies.elementAt(index), g, worldStartX, worldStartY);
            }
        }
    }

    /**
     * Action 0 is a press and 1 a release, each fed to turrets and the hero, while action 3 queues
     * the key for tick.
     */
    public final void setUserPress(int keyCode, int action) {
        int key = GameMIDlet.keyCode(keyCode);
        if (action == 0) {
            for (int index = 0; index < turrets.size(); index++) {
                enterPosition((Object[]) turrets.elementAt(index), true, key);
            }
            enterPosition(hero, true, key);
        }
        if (action == 1) {
            for (int index = 0; index < turrets.size(); index++) {
                enterPosition((Object[]) turrets.elementAt(index), false, key);
            }
            enterPosition(hero, false, key);
        } else if (action == 3) {
            pendingCommand = keyCode;
        }
        // The skill starts on code 53 given raw or after mapping, and only once per cooldown.
        if (action == 0 && (keyCode == 53 || key == 53) && skillReady) {
            skillReady = false;
            skillActive = true;
        }
        // debug keys
        if (cheatsEnabled && action == 0) {
            // Debug keys act only after activate and only on press.
            if (keyCode == 55) {
                stopGame = true;
            }
            if (keyCode == 57) {
                heal((Object[]) hero[1], 50);
            }
            if (keyCode == 49 && targetEnemyIndex >= 0) {
                initHealth((Object[]) ((Object[]) enemies.elementAt(targetEnemyIndex))[1], 4);
            }
            if (keyCode == 42 && getCurrentHealth((Object[]) hero[1]) >= 0) {
                takeDamage((Object[]) hero[1], 5);
            }
        }
    }

    /**
     * Enables the debug keys in setUserPress.
     */
    public final void activate() {
        cheatsEnabled = true;
    }

    /**
     * Resuming clears queued input and the paused mode, forces a redraw and returns the hero to
     * idle.
     */
    public final void resume() {
        pendingCommand = -1;
        currentMode = -1;
        forceRedraw = true;
        setState(hero, 0);
        GameData.current.reset();
    }

    /**
     * Forces a redraw and asks the next tick to enter mode 0, which sends message 9 with 0 to the
     * game interface.
     */
    public final void pause() {
        forceRedraw = true;
        nextMode = 0;
    }

    /**
     * Repaints first, then only mode 0 sends a message.
     */
    private void notifyGameInterface() {
        GameMIDlet.repaintScreen();
        switch (currentMode) {
            case 0:
                GameMIDlet.sendMsg(9, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Releases every unit Sprite and empties the lists, drops the script and collision map, clears
     * the images of the last layer that paint drew, and resets the camera. Static values such as
     * killCount, heroHealth and the hero itself are left as they are.
     */
    public final void cleanUpAndDispose() {
        for (int index = 0; index < buildings.size(); index++) {
            Object[] unit = (Object[]) buildings.elementAt(index);
            releaseSprite((Sprite) unit[0]);
        }
        buildings.removeAllElements();
        for (int index = 0; index < turrets.size(); index++) {
            Object[] unit = (Object[]) turrets.elementAt(index);
            releaseSprite((Sprite) unit[0]);
        }
        turrets.removeAllElements();
        for (int index = 0; index < pickups.size(); index++) {
            Object[] unit = (Object[]) pickups.elementAt(index);
            releaseSprite((Sprite) unit[0]);
        }
        pickups.removeAllElements();
        for (int index = 0; index < enemies.size(); index++) {
            Object[] unit = (Object[]) enemies.elementAt(index);
            releaseSprite((Sprite) unit[0]);
        }
        enemies.removeAllElements();
        levelScript = null;
        tiles = null;
        // Only the layer last assigned by paint is cleared; other layers keep their images.
        if (currentTilemap != null) {
            Tile[] layerTiles;
            if ((layerTiles = currentTilemap.tiles) != null) {
                for (int index = 0; index < layerTiles.length; index++) {
                    if (layerTiles[index] != null && layerTiles[index].image != null) {
                        layerTiles[index].image = null;
                        layerTiles[index] = null;
                    }
                }
            }
            currentTilemap = null;
        }
        character = null;
        enemyFrames = null;
        releaseSprite(enemySprite);
        enemySprite = null;
        worldStartX = 0;
        worldStartY = 0;
    }

    /**
     * Marks both the current and the next cell as blocked, so a moving enemy holds the cell it is
     * leaving and the one it is entering.
     */
    private static void occupyCells(Object[] unit) {
        int col = ((int[]) unit[2])[5];
        int row = ((int[]) unit[2])[6];
        int nextCol = ((int[]) unit[2])[7];
        int nextRow = ((int[]) unit[2])[8];
        walkGrid[row * tileMapCols + col] = false;
        walkGrid[nextRow * tileMapCols + nextCol] = false;
    }

    /**
     * The flag is set when the hero's row is below the unit's: with 16-pixel tiles, a unit at y
     * 100 (row 6) and the hero at y 120 (row 7) set it, so the unit is drawn before the hero.
     */
    private static void updateBehindFlag(Object[] unit) {
        int unitRow = ((int[]) unit[3])[1] / tileMapTileHeight;
        if (getY(hero) / tileMapTileHeight <= unitRow) {
            ((boolean[]) unit[4])[3] = false;
            return;
        }
        ((boolean[]) unit[4])[3] = true;
    }

    /**
     * Compares magnitudes, since the camera offset is negative or zero: with camera x -200 and a
     * 240-pixel screen, an enemy at x 300 is inside, because 200 < 300 < 440. The bounds are
     * exclusive.
     */
    private static boolean isOnScreen(Object[] unit) {
        int viewX = worldStartX;
        int viewY = worldStartY;
        int viewWidth = screenWidth;
        int viewHeight = screenHeight;
        int posX = ((int[]) unit[2])[0];
        int posY = ((int[]) unit[2])[1];
        if (posX < 0) {
            posX = -posX;
        }
        if (posY < 0) {
            posY = -posY;
        }
        if (viewX < 0) {
            viewX = -viewX;
        }
        if (viewY < 0) {
            viewY = -viewY;
        }
        if (posX > viewX && posX < viewX + viewWidth && posY > viewY && posY < viewY + viewHeight) {
            return true;
        }
        return false;
    }

    /**
     * Integer length of (dx, dy). dx 70000 and dy 10 are halved twice to 17500 and 2, isqrt gives
     * 17500, and shifting back gives 70000.
     */
    private static int hypot(int dx, int dy) {
        int shift = 0;
        // scale down to keep the squares from overflowing
        while (dx > 32767 || dx < -32767) {
            dx >>= 1;
            dy >>= 1;
            shift++;
        }
        while (dy > 32767 || dy < -32767) {
            dx >>= 1;
            dy >>= 1;
            shift++;
        }
        return isqrt(dx * dx + dy * dy) << shift;
    }

    /**
     * Returns true if the table was already built and false when this call built it. Entry i is
     * the floor of the square root of i * 256, for example 100 gives 160, which is 10.0 in 4.4.
     */
    private static boolean buildSqrtTable() {
        if (sqrtTableBuilt) {
            return true;
        }
        if (sqrtTable == null) {
            // square roots of 0..255 in 4.4 fixed point
            sqrtTable = new short[256];
            for (int index = 0; index < 256; index++) {
                int target = index << 8;
                int root = 0;
                // Builds the root bit by bit from 256 down, keeping each bit only while the square
                // stays at or below the target.
                for (int bit = 256; bit != 0; bit >>= 1) {
                    int candidate = root ^ bit;
                    root = candidate;
                    if (candidate * candidate > target) {
                        root ^= bit;
                    }
                }
                sqrtTable[index] = (short) root;
            }
        }
        sqrtTableBuilt = true;
        return false;
    }

    /**
     * Floor square root using the table as a first guess, scaled by the size of the value. Small
     * values read the table directly, middle values correct the guess by one, and large values
     * refine it with Newton steps. Negative input returns 1.
     */
    private static int isqrt(int value) {
        if (value < 0) {
            return 1;
        }
        if (sqrtTable == null) {
            buildSqrtTable();
        }
        short[] table = sqrtTable;
        // Each band picks a table entry from the top bits and shifts it back: 100000 uses entry 97
        // (157) shifted to 314, refined to 316.
        if (value >= 65536) {
            if (value >= 16777216) {
                int guess;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        guess = table[value >> 24] << 8;
                    } else {
                        guess = table[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    guess = table[value >> 20] << 6;
                } else {
                    guess = table[value >> 18] << 5;
                }
                int first;
                // Two Newton steps for values from 2^24 up: 2^24 starts at entry 64 (128) shifted
                // to 4096 and stays at 4096.
                int second = (first = guess + 1 + value / guess >> 1) + 1 + value / first >> 1;
                int result = second;
                if (second * second > value) {
                    result--;
                }
                return result;
            }
            int guess;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    guess = table[value >> 16] << 4;
                } else {
                    guess = table[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                guess = table[value >> 12] << 2;
            } else {
                guess = table[value >> 10] << 1;
            }
            // One Newton step then a decrement if the result is one too high.
            int refined = guess + 1 + value / guess >> 1;
            int result = refined;
            if (refined * refined > value) {
                result--;
            }
            return result;
        }
        // 1000 reads entry 250 (252), 252 >> 3 is 31, plus 1 is 32, and since 32 * 32 exceeds 1000
        // the result is 31.
        if (value >= 256) {
            int guess;
            if (value >= 4096) {
                if (value >= 16384) {
                    guess = table[value >> 8] + 1;
                } else {
                    guess = (table[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                guess = (table[value >> 4] >> 2) + 1;
            } else {
                guess = (table[value >> 2] >> 3) + 1;
            }
            if (guess * guess > value) {
                guess--;
            }
            return guess;
        }
        // For values below 256 the 4.4 entry shifted right by 4 is the integer root, for example
        // 160 >> 4 = 10.
        return table[value] >> 4;
    }

    private static void releaseSprite(Sprite sprite) {
        if (sprite != null) {
            sprite.release();
        }
    }

    /**
     * Converts the pixel target to a cell, for example (100, 50) with 16-pixel tiles gives (6, 3).
     * It queues walking only if the enemy is not already walking and not in reach.
     */
    private static void setEnemyTarget(Object[] unit, int targetX, int targetY) {
        ((int[]) unit[2])[9] = targetX / tileMapTileWidth;
        ((int[]) unit[2])[10] = targetY / tileMapTileHeight;
        if (((int[]) unit[2])[3] != 1 && !enemyNear(unit)) {
            ((int[]) unit[2])[4] = 1;
        }
    }

    /**
     * When both axes differ, the vertical direction wins: below gives 1, otherwise 3. A unit at
     * (10, 10) aiming at (40, 5) faces 3, at (40, 10) faces 0, and at (10, 30) faces 1.
     */
    private static void faceTowards(Object[] unit, int targetX, int targetY) {
        if (((int[]) unit[2])[0] != targetX && Math.abs(((int[]) unit[2])[0] - targetX) >= 1) {
            if (((int[]) unit[2])[1] != targetY && Math.abs(((int[]) unit[2])[1] - targetY) >= 1) {
                if (((int[]) unit[2])[0] < targetX) {
                    if (((int[]) unit[2])[1] < targetY) {
                        ((int[]) unit[2])[2] = 1;
                        return;
                    }
                    ((int[]) unit[2])[2] = 3;
                    return;
                }
                if (((int[]) unit[2])[0] > targetX) {
                    if (((int[]) unit[2])[1] < targetY) {
                        ((int[]) unit[2])[2] = 1;
                        return;
                    }
                    ((int[]) unit[2])[2] = 3;
                }
                return;
            }
            if (((int[]) unit[2])[0] < targetX) {
                ((int[]) unit[2])[2] = 0;
                return;
            }
            ((int[]) unit[2])[2] = 2;
            return;
        }
        if (((int[]) unit[2])[1] < targetY) {
            ((int[]) unit[2])[2] = 1;
            return;
        }
        ((int[]) unit[2])[2] = 3;
    }

    /**
     * Releases the Sprite, counts the kill and removes the unit; the attack target index is
     * cleared because removal shifts the indices after it.
     */
    private static void killEnemy(Object[] unit) {
        ((Sprite) unit[0]).release();
        numKillsEnemy++;
        enemies.removeElement(unit);
        targetEnemyIndex = -1;
    }

    /**
     * Compares centres in screen coordinates against the enemy radius plus the player's range.
     * Radius 8 and range 12 give reach 20, so centres 15 and 10 pixels apart (225 + 100 < 400)
     * count as near.
     */
    private static boolean enemyNear(Object[] unit) {
        int enemyX = ((int[]) unit[2])[0] + ((int[]) unit[2])[12] - ((int[]) unit[2])[11];
        int enemyY = ((int[]) unit[2])[1] + ((int[]) unit[2])[13] - ((int[]) unit[2])[11];
        int playerX = getX(hero) + worldStartX - getRange(hero);
        int playerY = getY(hero) + worldStartY - getRange(hero);
        int diffX = playerX - enemyX;
        int diffY = playerY - enemyY;
        int reach = ((int[]) unit[2])[11] + getRange(character);
        if (diffX * diffX + diffY * diffY < reach * reach) {
            return true;
        }
        return false;
    }

    /**
     * Also stores the camera offset in fields 12 and 13, which tick later uses for view, reach and
     * overlap tests, so those tests rely on the previous frame's draw. A bar appears only while
     * the enemy is damaged but alive.
     */
    private static void drawEnemyUnit(Object[] unit, Graphics g, int offsetX, int offsetY) {
        ((int[]) unit[2])[12] = offsetX;
        ((int[]) unit[2])[13] = offsetY;
        int health = getCurrentHealth((Object[]) unit[1]);
        Object[] healthData = (Object[]) unit[1];
        if (health < ((int[]) healthData[0])[0] && getCurrentHealth((Object[]) unit[1]) > 0) {
            int barX = offsetX + ((int[]) unit[2])[0] - 4 - 12;
            int barY;
            if (((int[]) unit[2])[3] != 2) {
                barY = offsetY + ((int[]) unit[2])[1] - ((Sprite) unit[0]).getFrameHeight() - 4;
            } else {
                // During an attack the bar keeps its last y, so it does not follow the attack
                // frames.
                barY = ((int[]) unit[2])[27];
            }
            ((int[]) unit[2])[27] = barY;
            // health ratio in 1/256 steps, bar fades from green to red
            int ratio = (getCurrentHealth((Object[]) unit[1]) << 8) / ((int[]) ((Object[]) unit[1])[0])[0];
            int red = 255;
            int green = 255;
            if (ratio > 128) {
                // Above half health green stays full and red falls; for 15 of 20, the ratio 192
                // gives red 127 and a bar 18 of 24 pixels wide.
                red = 255 * (256 - ratio) >> 7;
            } else {
                green = ratio * 255 >> 7;
            }
            g.setColor((red << 16) + (green << 8));
            g.fillRect(barX, barY, ratio * 24 >> 8, 6);
            g.setColor(16711680);
            g.drawRect(barX, barY, 24, 6);
        }
        ((Sprite) unit[0]).paint(g, offsetX + ((int[]) unit[2])[0], offsetY + ((int[]) unit[2])[1]);
    }

    private static int getEnemyRadius(Object[] unit) {
        return ((int[]) unit[2])[11];
    }

    /**
     * Same test as getGridSquare: a non-null collision tile is a wall, and coordinates must lie
     * inside the map.
     */
    private static boolean isWallAt(int pxX, int pxY) {
        int gX = pxX / tileMapTileWidth;
        int gY = pxY / tileMapTileHeight;
        if (tiles[tileMapCols * gY + gX] != null) {
            return true;
        }
        return false;
    }

    /**
     * Same magnitude test as isOnScreen, but on the spawn point and against the camera offset from
     * the enemy's last draw.
     */
    private static boolean isSpawnOnScreen(Object[] unit) {
        int viewX = ((int[]) unit[2])[12];
        int viewY = ((int[]) unit[2])[13];
        int viewWidth = screenWidth;
        int viewHeight = screenHeight;
        int spawnX = ((int[]) unit[2])[20];
        int spawnY = ((int[]) unit[2])[22];
        if (spawnX < 0) {
            spawnX = -spawnX;
        }
        if (spawnY < 0) {
            spawnY = -spawnY;
        }
        if (viewX < 0) {
            viewX = -viewX;
        }
        if (viewY < 0) {
            viewY = -viewY;
        }
        if (spawnX > viewX && spawnX < viewX + viewWidth && spawnY > viewY && spawnY < viewY + viewHeight) {
            return true;
        }
        return false;
    }

    /**
     * Object unit fields: 0,1 position; 2 range; 3,4 zone size; 5 last key; 6 state; 7 type; 8
     * subtype; 9 effect; 10 attack timer; 11 attack phase; 12 state timer; 13,14 direction. Flags:
     * 0 pressed, 1 state changed, 2 facing changed, 3 drawn before the hero. Slot 2 keeps the
     * frame ids for loadUnitResources.
     */
    private static void initUnit(Object[] unit, int x, int y, int[] frames, int type) {
        unit[3] = new int[15];
        unit[4] = new boolean[4];
        ((boolean[]) unit[4])[0] = false;
        ((int[]) unit[3])[12] = -1;
        ((int[]) unit[3])[13] = 0;
        ((int[]) unit[3])[14] = 0;
        ((int[]) unit[3])[0] = x;
        ((int[]) unit[3])[1] = y;
        unit[2] = frames;
        ((int[]) unit[3])[7] = type;
        ((int[]) unit[3])[6] = 0;
        ((boolean[]) unit[4])[3] = true;
    }

    /**
     * Same layout as initUnit, but with a ready Sprite and type 2.
     */
    private static void initSpriteUnit(Object[] unit, int x, int y, Sprite sprite) {
        unit[3] = new int[15];
        unit[4] = new boolean[4];
        ((boolean[]) unit[4])[0] = false;
        ((int[]) unit[3])[12] = -1;
        ((int[]) unit[3])[13] = 0;
        ((int[]) unit[3])[14] = 0;
        ((int[]) unit[3])[0] = x;
        ((int[]) unit[3])[1] = y;
        unit[0] = sprite;
        ((int[]) unit[3])[7] = 2;
        ((int[]) unit[3])[6] = 0;
        ((boolean[]) unit[4])[3] = true;
    }

    /**
     * Skips zones and type 30. Builds a Sprite from the frame ids only when none exists, gives the
     * player range 12, and adds a blank health record when missing.
     */
    private static void loadUnitResources(Object[] unit) {
        if (((int[]) unit[3])[7] != 40 && ((int[]) unit[3])[7] != 30) {
            if (unit[0] == null) {
                unit[0] = new Sprite(Sprite.loadFrames((int[]) unit[2], true));
            }
            if (((int[]) unit[3])[7] == 0) {
                ((int[]) unit[3])[2] = 12;
            }
            if (unit[1] == null) {
                Object[] health = new Object[2];
                initHealthData(health);
                unit[1] = health;
            }
            return;
        }
    }

    /**
     * Every unit records the pressed state and the key, but only a living type 0 unit reacts, to
     * four direction keys: press starts walking from idle and release stops walking.
     */
    private static void enterPosition(Object[] unit, boolean pressed, int key) {
        ((boolean[]) unit[4])[0] = pressed;
        ((int[]) unit[3])[5] = key;
        switch (((int[]) unit[3])[7]) {
            case 0:
                switch (key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        if (getCurrentHealth((Object[]) unit[1]) <= 0) {
                            return;
                        }
                        if (((boolean[]) unit[4])[0]) {
                            if (((int[]) unit[3])[6] == 0) {
                                setState(unit, 1);
                            }
                        } else if (((int[]) unit[3])[6] == 1) {
                            setState(unit, 0);
                        }
                        // A direction key held while in the wind-up starts phase 1 with a 200 ms
                        // countdown to the strike.
                        if (((int[]) unit[3])[6] == 8 && ((int[]) unit[3])[11] == 0) {
                            ((int[]) unit[3])[11] = 1;
                            ((int[]) unit[3])[10] = 200;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * The type 0 branch turns keys into facing, refreshes animations, runs the attack phases,
     * regenerates health and counts down the heal mark. Type 2 only advances its Sprite, and types
     * 30 and 40 return at once. The state timers below then run for every unit that gets past the
     * type switch.
     */
    private static void updateUnit(Object[] unit, int elapsed) {
        switch (((int[]) unit[3])[7]) {
            case 0:
                {
                    int facing = -1;
                    if (getCurrentHealth((Object[]) unit[1]) > 0) {
                        // The last key stays in field 5 after release, so facing follows the most
                        // recent direction key; only the matching direction component is written.
                        switch (((int[]) unit[3])[5]) {
                            case 50:
                                facing = 3;
                                ((int[]) unit[3])[14] = -1;
                                break;
                            case 52:
                                facing = 2;
                                ((int[]) unit[3])[13] = -1;
                                break;
                            case 54:
                                facing = 0;
                                ((int[]) unit[3])[13] = 1;
                                break;
                            case 56:
                                facing = 1;
                                ((int[]) unit[3])[14] = 1;
                                break;
                            default:
                                break;
                        }
                        // A new facing sets flag 2 so the next block selects the matching
                        // animation.
                        if (playerFacing != facing && facing != -1) {
                            playerFacing = facing;
                            ((boolean[]) unit[4])[2] = true;
                        }
                        // Turning away from the attack facing drops the target.
                        if (facingBeforeAttack != playerFacing) {
                            facingBeforeAttack = -1;
                            targetEnemyIndex = -1;
                        }
                    }
                    // An animation is selected only after a state or facing change, so steady
                    // states keep their frame running.
                    if (((boolean[]) unit[4])[2] || ((boolean[]) unit[4])[1]) {
                        switch (((int[]) unit[3])[6]) {
                            case 0:
                                ((Sprite) unit[0]).selectFrame(playerFacing, -1, false);
                                break;
                            case 1:
                                ((Sprite) unit[0]).selectFrame(playerFacing + 4, -1, false);
                                break;
                            case 4:
                                ((Sprite) unit[0]).selectFrame(playerFacing, -1, false);
                                break;
                            case 6:
                                ((Sprite) unit[0]).selectFrame(playerFacing + 8, -2, false);
                                break;
                            case 7:
                                ((Sprite) unit[0]).selectFrame(playerFacing + 8, -2, false);
                                break;
                            default:
                                break;
                        }
                        ((boolean[]) unit[4])[2] = false;
                        ((boolean[]) unit[4])[1] = false;
                    }
                    // Recovery ends 50 ms before the animation length, returning to idle.
                    if (((int[]) unit[3])[6] == 7) {
                        ((int[]) unit[3])[10] = ((int[]) unit[3])[10] + elapsed;
                        if (((int[]) unit[3])[10] > 150 && !attackCharged) {
                            attackCharged = true;
                        }
                        if (((Sprite) unit[0]).getTime() > GameMIDlet.getAnimationLength(((Sprite) unit[0]).getFrame()) - 50) {
                            ((int[]) unit[3])[10] = 0;
                            attackCharged = false;
                            setState(unit, 0);
                        }
                    }
                    if (unit[1] != null) {
                        // health regeneration
                        Object[] health = (Object[]) unit[1];
                        if (((int[]) health[0])[1] < ((int[]) health[0])[0]) {
                            ((int[]) health[0])[3] = ((int[]) health[0])[3] + elapsed;
                            // Regeneration speed is field 2 on a 1024 = 1.0 scale, which
                            // initHealthData sets by default. At 1024 one point is due after about
                            // 20000 ms of accumulated time.
                            if (((int[]) health[0])[3] * ((int[]) health[0])[2] >> 10 >= 20000) {
                                addHealth(health, 1);
                                ((int[]) health[0])[3] = ((int[]) health[0])[3] - 20480000 / ((int[]) health[0])[2];
                            }
                        }
                        // Flag 0 is set by heal and cleared after field 4 runs below zero: 800 ms
                        // the first time, 500 ms after that.
                        if (((boolean[]) health[1])[0]) {
                            ((int[]) health[0])[4] = ((int[]) health[0])[4] - elapsed;
                            if (((int[]) health[0])[4] < 0) {
                                ((boolean[]) health[1])[0] = false;
                                ((int[]) health[0])[4] = 500;
                            }
                        }
                    }
                    // Phase 1 counts the 200 ms wind-up down, then starts the strike and grants
                    // the hit.
                    if (((int[]) unit[3])[11] == 1) {
                        ((int[]) unit[3])[10] = ((int[]) unit[3])[10] - elapsed;
                        if (((int[]) unit[3])[10] <= 0) {
                            setState(unit, 6);
                            hitGranted = true;
                            ((int[]) unit[3])[11] = 0;
                        }
                    }
                    // Phase 2 starts a strike at once, and phase 3 ends it into recovery when the
                    // timer runs out and revokes the hit.
                    if (((int[]) unit[3])[11] == 2) {
                        setState(unit, 6);
                        hitGranted = true;
                        ((int[]) unit[3])[11] = 3;
                    } else if (((int[]) unit[3])[11] == 3) {
                        ((int[]) unit[3])[10] = ((int[]) unit[3])[10] - elapsed;
                        if (((int[]) unit[3])[10] <= 0) {
                            setState(unit, 7);
                            ((int[]) unit[3])[10] = 0;
                            hitGranted = false;
                            ((int[]) unit[3])[11] = 0;
                        }
                    }
                    // Changing facing during wind-up, strike or recovery cancels the attack and
                    // its timers.
                    if (playerFacing != facingBeforeAttack
                            && (((int[]) unit[3])[6] == 6 || ((int[]) unit[3])[6] == 7 || ((int[]) unit[3])[6] == 8)) {
                        hitGranted = false;
                        setState(unit, 0);
                        ((int[]) unit[3])[10] = 0;
                        ((int[]) unit[3])[11] = 0;
                    }
                    if (unit[0] != null) {
                        ((Sprite) unit[0]).advance(elapsed);
                    }
                    break;
                }
            case 2:
                ((Sprite) unit[0]).advance(elapsed);
                break;
            case 30:
            case 40:
                return;
            default:
                break;
        }
        // Any unit past the type switch, not only the hero, enters state 5 once the hero's health
        // is zero.
        if (getCurrentHealth((Object[]) hero[1]) <= 0) {
            setState(unit, 5);
        }
        switch (((int[]) unit[3])[6]) {
            case 0:
                if (getCurrentHealth((Object[]) hero[1]) <= 0) {
                    setState(unit, 5);
                    return;
                }
                break;
            // State 4 takes one point of health after more than 20 ms of raw ticks, then ends in
            // state 5 if health ran out, otherwise 0.
            case 4:
                {
                    ((int[]) unit[3])[12] = ((int[]) unit[3])[12] + scriptFrameDelta;
                    if (((int[]) unit[3])[12] > 20) {
                        if (takeDamage((Object[]) unit[1], 1)) {
                            setState(unit, 5);
                        } else {
                            setState(unit, 0);
                        }
                        ((int[]) unit[3])[12] = -1;
                        return;
                    }
                    break;
                }
            // State 5 records the level time after more than 50 ms, then moves to state 9, which
            // tick turns into mode 7.
            case 5:
                {
                    ((int[]) unit[3])[12] = ((int[]) unit[3])[12] + scriptFrameDelta;
                    if (((int[]) unit[3])[12] > 50) {
                        // record the level time as hh:mm:ss
                        levelEndTime = new Date();
                        String hours;
                        // Hours, minutes and seconds are split from the whole time in seconds
                        // between level start and now, so 10:59:50 to 11:00:10 gives 00:00:20.
                        long levelSeconds = (levelEndTime.getTime() - levelStartCalendar.getTime().getTime()) / 1000;
                        if ((elapsedHours = (int) (levelSeconds / 3600)) < 10) {
                            hours = new StringBuffer().append("0").append(elapsedHours).toString();
                        } else {
                            hours = new StringBuffer().append("").append(elapsedHours).toString();
                        }
                        String minutes;
                        if ((elapsedMinutes = (int) (levelSeconds / 60 % 60)) < 10) {
                            minutes = new StringBuffer().append("0").append(elapsedMinutes).toString();
                        } else {
                            minutes = new StringBuffer().append("").append(elapsedMinutes).toString();
                        }
                        String seconds;
                        if ((elapsedSeconds = (int) (levelSeconds % 60)) < 10) {
                            seconds = new StringBuffer().append("0").append(elapsedSeconds).toString();
                        } else {
                            seconds = new StringBuffer().append("").append(elapsedSeconds).toString();
                        }
                        levelTime = new StringBuffer().append(hours).append(":").append(minutes).append(":")
                                .append(seconds).toString();
                        // The record is saved only when this run's kills beat the best, and the
                        // time saved is this run's time.
                        if (numKillsEnemy > GameMIDlet.bestKills) {
                            GameMIDlet.bestKills = numKillsEnemy;
                            GameMIDlet.bestTime = levelTime;
                            GameMIDlet.saveRecords();
                        }
                        ((int[]) unit[3])[12] = -1;
                        setState(unit, 9);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Only zones and pickups have effects; other types do nothing.
     */
    private static void triggerEvent(Object[] unit) {
        switch (((int[]) unit[3])[7]) {
            case 40:
                applyEffect(unit);
                return;
            case 60:
                applyEffect(unit);
                break;
            default:
                break;
        }
    }

    /**
     * Effect -1 means none, and 7 heals the hero; other values do nothing.
     */
    private static void applyEffect(Object[] unit) {
        if (unit != null) {
            int effect;
            if ((effect = ((int[]) unit[3])[9]) == -1) {
                return;
            }
            if (effect == 7) {
                // heal the hero by a random amount from 1 to 3
                Object[] health = (Object[]) hero[1];
                // Linear congruential step; the low 16 bits times 3, shifted by 16, give 0 to 2,
                // so seed bits 40000 give 120000 >>> 16 = 1 and a heal of 2.
                randomSeed = -1644122275 * randomSeed - 1644122275;
                heal(health, (3 * (randomSeed & 0xffff) >>> 16) + 1);
            }
        }
    }

    /**
     * Flag 1 makes updateUnit pick the animation for the new state on its next run.
     */
    private static void setState(Object[] unit, int state) {
        ((int[]) unit[3])[6] = state;
        ((boolean[]) unit[4])[1] = true;
    }

    private static int getX(Object[] unit) {
        return ((int[]) unit[3])[0];
    }

    private static int getY(Object[] unit) {
        return ((int[]) unit[3])[1];
    }

    private static void setX(Object[] unit, int x) {
        ((int[]) unit[3])[0] = x;
    }

    private static void setY(Object[] unit, int y) {
        ((int[]) unit[3])[1] = y;
    }

    /**
     * Contact radius used by zone, pickup and reach tests.
     */
    private static int getRange(Object[] unit) {
        return ((int[]) unit[3])[2];
    }

    private static int getStateIndex(Object[] unit) {
        return ((int[]) unit[3])[6];
    }

    private static int getType(Object[] unit) {
        return ((int[]) unit[3])[7];
    }

    /**
     * Zones and type 30 have no Sprite and are never drawn.
     */
    private static void drawObject(Object[] unit, Graphics g, int offsetX, int offsetY) {
        if (((int[]) unit[3])[7] != 40 && ((int[]) unit[3])[7] != 30) {
            ((Sprite) unit[0]).paint(g, offsetX + ((int[]) unit[3])[0], offsetY + ((int[]) unit[3])[1]);
            return;
        }
    }

    private static void setEffect(Object[] unit, int effect) {
        ((int[]) unit[3])[9] = effect;
    }

    private static int getSubtype(Object[] unit) {
        return ((int[]) unit[3])[8];
    }

    /**
     * Health fields: 0 max, 1 current, 2 regeneration speed on a 1024 scale, 3 regeneration time,
     * 4 heal-mark countdown. Flag 0 marks a recent heal.
     */
    private static void initHealthData(Object[] health) {
        health[0] = new int[5];
        health[1] = new boolean[1];
        ((boolean[]) health[1])[0] = false;
        ((int[]) health[0])[2] = 1024;
        ((int[]) health[0])[4] = 800;
    }

    /**
     * Only warns on a non-positive max and stores it anyway.
     */
    private static void setMaxHealth(Object[] health, int maxHealth) {
        ((int[]) health[0])[0] = maxHealth;
        if (((int[]) health[0])[0] <= 0) {
            System.err.println("WARNING: HealthMax is 0 or less");
        }
    }

    /**
     * Clamps to max, so 25 with max 20 stores 20; returns true when the stored value is zero or
     * below.
     */
    private static boolean initHealth(Object[] health, int value) {
        int current = Math.min(value, ((int[]) health[0])[0]);
        ((int[]) health[0])[1] = current;
        if (((int[]) health[0])[1] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Current health may go below zero after damage, but reads as 0 here.
     */
    private static int getCurrentHealth(Object[] health) {
        return Math.max(0, ((int[]) health[0])[1]);
    }

    /**
     * Adds with a cap at max, so 19 plus 3 with max 20 gives 20.
     */
    private static void addHealth(Object[] health, int amount) {
        int current = Math.min(((int[]) health[0])[1] + amount, ((int[]) health[0])[0]);
        ((int[]) health[0])[1] = current;
    }

    /**
     * Subtracts without a floor and returns true once health is zero or below.
     */
    private static boolean takeDamage(Object[] health, int amount) {
        int current = ((int[]) health[0])[1] - amount;
        ((int[]) health[0])[1] = current;
        if (((int[]) health[0])[1] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds like addHealth and also sets the heal mark that updateUnit counts down.
     */
    private static void heal(Object[] health, int amount) {
        addHealth(health, amount);
        ((boolean[]) health[1])[0] = true;
    }
}
