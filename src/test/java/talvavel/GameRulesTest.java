/*
 * Checks the game model of one emulated phone, reached only by reflection through Phone's get,
 * call and set, without playing a game. The phone starts once for the whole class. Before each
 * test the world loads and inits level one, and the field and Pacman are read again from it. Each
 * test then moves actors, changes AI modes, maps or the magic-mode timer, and checks tiles, pill
 * counts, score and lives.
 */
package talvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, on the world of a started phone that is not playing: the map
 * parser, walls and passable tiles, pills and magic pills, lives and the magic-mode timer.
 */
public class GameRulesTest {

    /**
     * Shared by every test; levelOne resets the world between them.
     */
    private static Phone phone;

    private Object world, field, pacman;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = new Phone();
        // The tests work on the world while the title screen is showing.
        phone.waitFor("PacmanScreen");
    }

    @Before
    public void levelOne() {
        world = get(phone.midlet(), "world");
        call(world, "loadMap", "1.map");
        call(world, "init");
        field = get(world, "field");
        pacman = get(world, "pacman");
    }

    private int cell(int column, int row) {
        return (Integer) call(get(field, "tiledLayer"), "getCell", column, row);
    }

    private int pills() {
        return (Integer) call(field, "getPills");
    }

    @Test
    public void mapsAreParsedWithTheirPillsAndMagicPills() {
        // With 10-pixel tiles this is 19 columns by 21 rows, the grid that
        // aClearedLevelStartsTheNextWithAllItsPills walks.
        assertEquals(190, call(field, "getWidth"));
        assertEquals(210, call(field, "getHeight"));
        assertEquals(176, pills());
        assertEquals(1, cell(0, 0));
        assertEquals(13, cell(1, 2));
        // A negative index is an animated tile in a TiledLayer; the later test finds a magic pill
        // on this tile.
        assertTrue(cell(1, 1) < 0);
        assertEquals(12, cell(9, 10));
        assertEquals(15, cell(9, 12));
        assertEquals("the ghost house's floor", 1, cell(9, 11));

        // Level two is 200 pixels tall, one row fewer than level one.
        call(world, "loadMap", "2.map");
        assertEquals(200, call(get(world, "field"), "getHeight"));
        assertEquals(1, cell(9, 11));
        assertEquals(168, pills());

        // The last row needs no newline after it, and a map that cannot be read leaves the last one.
        call(world, "loadMap", "deadend.map");
        assertEquals(30, call(get(world, "field"), "getHeight"));
        call(world, "loadMap", "9.map");
        // These 3 pills are the dead-end map's, still loaded.
        assertEquals(3, pills());
    }

    @Test
    public void theComputerTurnsPacmanBackAtADeadEnd() throws Exception {
        call(world, "loadMap", "deadend.map");
        // Actor 4 is Pacman's sprite; this puts it in the dead end, and AI mode 0 makes the
        // computer choose its way.
        call(((Object[]) get(world, "actors"))[4], "setRefPixelPosition", 15, 15);
        call(pacman, "setAIMode", 0);
        set(pacman, "currentDirection", 1);
        // A makeMove that never finds a way would hang; the join timeout turns that into a
        // failure, and the daemon flag keeps the stuck thread from holding the JVM open.
        Thread move = new Thread(() -> call(pacman, "makeMove"));
        move.setDaemon(true);
        move.start();
        move.join(5000);
        assertFalse("Pacman still looking for a way", move.isAlive());
        // Direction 3 is the way back from direction 1.
        assertEquals(3, call(pacman, "getDirection"));
    }

    @Test
    public void wallsStopBothAndTheGhostHouseStopsOnlyPacman() {
        // Boxes of an actor's size (8 + 2 pixels) around a reference pixel
        assertFalse((Boolean) call(field, "containsPacmanImpassableArea", 94, 124, 10, 10));
        assertFalse((Boolean) call(field, "containsGhostImpassableArea", 94, 124, 10, 10));
        // 95,104 lies in the ghost house: only Pacman is blocked there, while 94,134 is a wall for
        // both.
        assertTrue((Boolean) call(field, "containsPacmanImpassableArea", 95, 104, 10, 10));
        assertFalse((Boolean) call(field, "containsGhostImpassableArea", 95, 104, 10, 10));
        assertTrue((Boolean) call(field, "containsPacmanImpassableArea", 94, 134, 10, 10));
        assertTrue((Boolean) call(field, "containsGhostImpassableArea", 94, 134, 10, 10));
    }

    @Test
    public void pillsAreEatenOnceAndScoreOnlyForThePhoneThatMovesPacman() {
        Object pacmanActor = ((Object[]) get(world, "actors"))[4];
        // Pixel 84,124 lies in tile (8,12); eating its pill scores 1 and turns the tile into 15,
        // the empty tile.
        call(pacmanActor, "setRefPixelPosition", 84, 124);
        call(world, "checkField");
        assertEquals(1, call(pacman, "getScore"));
        assertEquals(15, cell(8, 12));
        assertEquals(175, pills());
        // The tile is empty now, so a second check scores nothing.
        call(world, "checkField");
        assertEquals(1, call(pacman, "getScore"));

        assertFalse((Boolean) call(field, "eatMagicPill", 7, 12));
        // In AI mode 2 the pill is still eaten, tile (7,12) turning to 15, but the score stays at
        // 1.
        call(pacman, "setAIMode", 2);
        call(pacmanActor, "setRefPixelPosition", 74, 124);
        call(world, "checkField");
        assertEquals(1, call(pacman, "getScore"));
        assertEquals(15, cell(7, 12));
        call(pacman, "setAIMode", 1);

        // Tile (1,1) holds a magic pill and no plain pill; checking the field there adds 5 (1 to
        // 6) and starts magic mode.
        call(pacmanActor, "setRefPixelPosition", 14, 14);
        assertFalse((Boolean) call(field, "eatPill", 1, 1));
        call(world, "checkField");
        assertEquals(6, call(pacman, "getScore"));
        assertTrue((Boolean) call(world, "isInMagicMode"));
    }

    @Test
    public void aClearedLevelStartsTheNextWithAllItsPills() {
        for (int row = 0; row < 21; row++) {
            for (int column = 0; column < 19; column++) {
                // Both kinds of pill are eaten on every tile, which empties the count.
                call(field, "eatPill", column, row);
                call(field, "eatMagicPill", column, row);
            }
        }
        assertEquals(0, pills());
        // With no pills left, the update moves to level 2 and fills it with 176 pills.
        call(world, "updateGameState");
        assertEquals(2, get(world, "level"));
        assertEquals(176, pills());
    }

    @Test
    public void aCatchCostsOneLifeUnlessPacmanIsMagic() {
        Object[] controllers = (Object[]) get(world, "controller");
        // After these two catches live is 2 and Pacman is dead; the magic part below must not
        // lower live again.
        call(pacman, "onCollision", controllers[1]);
        call(pacman, "onCollision", controllers[2]);
        assertEquals(2, get(world, "live"));
        assertFalse((Boolean) call(pacman, "isAlive"));

        call(pacman, "setAlive", true);
        // The score starts at 0 from init: the magic pill gives 5, the first ghost 10, the second
        // 20. Reporting Blinky's catch from both sides still counts once, as the total of 35
        // shows.
        call(pacman, "eatMagicPill");
        call(pacman, "onCollision", controllers[1]);
        call(controllers[1], "onCollision", pacman);
        call(pacman, "onCollision", controllers[2]);
        assertEquals(2, get(world, "live"));
        assertEquals(5 + 10 + 20, call(pacman, "getScore"));
        assertFalse((Boolean) call(controllers[1], "isAlive"));
    }

    /** How far one move takes the figure of this controller. */
    private static int step(Object controller) {
        // Manhattan distance in pixels covered by one makeMove.
        int[] from = (int[]) call(controller, "getPosition");
        call(controller, "makeMove");
        int[] to = (int[]) call(controller, "getPosition");
        return Math.abs(to[0] - from[0]) + Math.abs(to[1] - from[1]);
    }

    @Test
    public void magicModeSlowsTheGhostsBlinksBeforeItsEndAndThenEnds() {
        Object blinky = ((Object[]) get(world, "controller"))[1];
        call(blinky, "setAIMode", 1);
        call(pacman, "setAIMode", 1);
        // The time is taken before the call, so the difference gives a lower bound of ten seconds
        // on magic mode.
        long eaten = System.currentTimeMillis();
        call(pacman, "eatMagicPill");
        long end = (Long) get(pacman, "magicModeEnd");
        assertTrue(end - eaten >= 10000);
        // In magic mode a ghost moves 1 pixel per move; after it ends, the last assert expects 2.
        assertEquals(1, step(blinky));
        assertEquals(1, step(blinky));

        call(pacman, "makeMove");
        assertFalse((Boolean) call(pacman, "isInBlinkingMode"));
        set(pacman, "magicModeEnd", System.currentTimeMillis() + 2000);
        call(pacman, "makeMove");
        assertTrue((Boolean) call(pacman, "isInBlinkingMode"));
        assertTrue((Boolean) call(pacman, "isInMagicMode"));
        set(pacman, "magicModeEnd", System.currentTimeMillis() - 1);
        call(pacman, "makeMove");
        assertFalse((Boolean) call(pacman, "isInMagicMode"));
        assertFalse((Boolean) call(pacman, "isInBlinkingMode"));
        assertEquals(2, step(blinky));
    }
}
