/*
 * Checks the single-player features one job at a time, each on a new emulated phone steered by
 * menu choices, keys, commands and tilt. The game's private state is read through reflective paths
 * such as "sound.musicPlayer" starting from the midlet's world. The helpers here build on each
 * other: world() feeds score(), pacman(), musicState() and played(), and play() and caught() use
 * them to start a level and cost Pacman a life. A fresh phone reports a high score of -1, so
 * stored scores and setup do not carry from one test to the next, only across restart() within one
 * test.
 */
package talvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.waitUntil;

import org.junit.Before;
import org.junit.Test;

/**
 * The single-player jobs, each driven through the menus of a freshly started phone.
 */
public class SinglePlayerTest {

    /**
     * The key sent to leave the game-over and title screens.
     */
    private static final int FIRE = 8;

    /** javax.microedition.media.Player states */
    private static final int PREFETCHED = 300, STARTED = 400;

    /**
     * Replaced before every test by startPhone.
     */
    private Phone phone;

    @Before
    public void startPhone() throws Exception {
        phone = new Phone();
    }

    private Object world() {
        return get(phone.midlet(), "world");
    }

    private int score() {
        return (Integer) call(world(), "getScore");
    }

    private Object pacman() {
        // Index 4 of actors is Pacman; the pause test reads Blinky at index 1.
        return ((Object[]) get(world(), "actors"))[4];
    }

    private int musicState() {
        // Compared against STARTED while music plays and against PREFETCHED when music is switched
        // off in setup.
        return (Integer) call(get(world(), "sound.musicPlayer"), "getState");
    }

    /** Whether the emulator's player of this sound effect has played its clip (closed at its end). */
    private boolean played(String player) {
        Object clip = get(world(), "sound." + player + ".clip");
        // A clip counts as played once it is closed or its frame position has moved past 0; a clip
        // still open at frame 0 has not played.
        return !(Boolean) call(clip, "isOpen") || (Integer) call(clip, "getFramePosition") > 0;
    }

    /** Starts the first level and waits until Pacman has eaten a pill. */
    private Object play() throws InterruptedException {
        Object world = phone.toMenu().singlePlayerGame();
        waitUntil("a pill eaten", () -> score() > 0);
        return world;
    }

    /** A ghost catches Pacman, as World.detectCollisions reports it. */
    private void caught() throws InterruptedException {
        waitUntil("Pacman alive", () -> (Boolean) call(pacman(), "isAlive"));
        // Waiting for a living Pacman first means each call costs a new life rather than landing
        // during the previous death. The catcher is the controller at index 1, the same index
        // Blinky has in actors.
        call(get(world(), "pacman"), "onCollision", ((Object[]) get(world(), "controller"))[1]);
    }

    @Test
    public void startShowsTitleWithHighScoreThenSplashThenMenu() throws Exception {
        Object title = phone.waitFor("PacmanScreen");
        // -1 stands for no score stored yet on a fresh phone.
        assertEquals(-1, call(get(title, "midlet"), "getHighScore"));
        phone.waitFor("PacmanDevotement");
        Object menu = phone.waitFor("PacmanMenu");
        assertEquals("New Singleplayer Game", call(menu, "getString", 0));
    }

    @Test
    public void newGameListsTheLevelsAndTiltSteersPacman() throws Exception {
        phone.toMenu().select("New Singleplayer Game");
        Object levels = phone.waitFor("ChooseLevelMenu");
        assertEquals("Labyrinth", call(levels, "getString", 0));
        assertEquals("Columns", call(levels, "getString", 1));
        phone.select("Columns");
        phone.waitFor("World");
        // The "Columns" level has a field 200 high.
        assertEquals(200, call(get(world(), "field"), "getHeight"));
        assertEquals(STARTED, musicState());

        // Pacman starts to the left, eating pills; tilting right turns him round.
        waitUntil("a pill eaten", () -> score() > 0);
        phone.tilt(5, 0, 0);
        // The x position is taken after the tilt, so the wait passes only once Pacman is moving
        // right, with x growing.
        int x = (Integer) call(pacman(), "getRefPixelX");
        waitUntil("Pacman going right", () -> (Integer) call(pacman(), "getRefPixelX") > x);
    }

    @Test
    public void softKeyPausesAndContinueResumesTheGame() throws Exception {
        // A pause during the "Level" countdown, at once continued, still shows the game.
        Object world = phone.toMenu().singlePlayerGame();
        // Soft key -6 opens the pause menu, here during the level countdown.
        phone.keyCode(-6);
        phone.waitFor("PacmanMenu");
        phone.select("Continue");
        phone.waitFor("World");
        waitUntil("a pill eaten", () -> score() > 0);
        // After a second of play, the animation thread must still be running to show that the
        // early pause did not stop drawing.
        Thread.sleep(1000);
        assertTrue("the game drawn", ((Thread) get(world, "animationThread")).isAlive());

        phone.keyCode(-6);
        Object menu = phone.waitFor("PacmanMenu");
        assertEquals("Continue", call(menu, "getString", 0));
        Object blinky = ((Object[]) get(world, "actors"))[1];
        int[] paused = (int[]) call(blinky, "getPosition");
        Thread.sleep(4000);
        // Blinky must be at the same position after four seconds of pause.
        assertEquals(paused[0] + "," + paused[1], join((int[]) call(blinky, "getPosition")));

        phone.select("Continue");
        // The same World object comes back, so Continue resumes the game rather than starting a
        // new one.
        assertEquals(world, phone.waitFor("World"));
        waitUntil("Blinky moving", () -> !join((int[]) call(blinky, "getPosition")).equals(join(paused)));
    }

    private static String join(int[] position) {
        return position[0] + "," + position[1];
    }

    @Test
    public void gameOverKeepsTheHighScoreThatHighScoreShows() throws Exception {
        play();
        for (int life = 0; life < 3; life++) {
            caught();
        }
        Object gameOver = phone.waitFor("PacmanGameOver");
        int score = (Integer) get(gameOver, "score");
        // Any score beats the -1 of a fresh phone, so it is flagged as a new high score.
        assertTrue((Boolean) get(gameOver, "newHighScore"));
        assertEquals(score, call(phone.midlet(), "getHighScore"));
        assertEquals(3, phone.vibrations());
        assertTrue(played("diePlayer"));

        phone.key(FIRE);
        phone.waitFor("PacmanMenu");
        phone.select("High Score");
        Object title = phone.waitFor("PacmanScreen");
        assertEquals(score, call(get(title, "midlet"), "getHighScore"));
        phone.key(FIRE);
        phone.waitFor("PacmanDevotement");
        phone.waitFor("PacmanMenu");
    }

    @Test
    public void setupIsStoredAndHonoured() throws Exception {
        phone.toMenu().select("Setup");
        Object setup = phone.waitFor("PacmanSetup");
        boolean[] shown = new boolean[3];
        call(get(setup, "switches"), "getSelectedFlags", shown);
        // All three setup switches start on.
        assertEquals("[true, true, true]", java.util.Arrays.toString(shown));
        call(get(setup, "switches"), "setSelectedFlags", new boolean[] { false, false, false });
        phone.command("Save");
        phone.waitFor("PacmanMenu");

        phone.select("New Singleplayer Game");
        phone.waitFor("ChooseLevelMenu");
        phone.command("Start");
        phone.waitFor("World");
        caught();
        waitUntil("Pacman dead", () -> !(Boolean) call(pacman(), "isAlive"));
        Thread.sleep(500);
        // With every switch off, a death leaves the music prefetched but not started, plays no
        // death clip and gives no vibration. The half-second pause lets any of these happen first,
        // if it were going to.
        assertEquals(PREFETCHED, musicState());
        assertFalse(played("diePlayer"));
        assertEquals(0, phone.vibrations());

        phone.keyCode(-6);
        phone.waitFor("PacmanMenu");
        phone.command("Exit");
        // After a restart, the switches must be read back from storage, and the static
        // musicEnabled flag must follow them.
        phone.restart();
        phone.toMenu().select("Setup");
        setup = phone.waitFor("PacmanSetup");
        call(get(setup, "switches"), "getSelectedFlags", shown);
        assertEquals("[false, false, false]", java.util.Arrays.toString(shown));
        assertFalse((Boolean) get(phone.type("talvavel.game.Sound"), "musicEnabled"));
    }

    @Test
    public void instructionsShowTheTextAndGoBack() throws Exception {
        phone.toMenu().select("Instructions");
        Object instructions = phone.waitFor("PacmanInstructions");
        assertTrue(((String) call(call(instructions, "get", 0), "getText")).startsWith("Guide the PacMan"));
        phone.command("Back");
        phone.waitFor("PacmanMenu");
    }

    @Test
    public void exitStoresABetterScoreAndEndsTheMidlet() throws Exception {
        Object midlet = phone.midlet();
        play();
        phone.keyCode(-6);
        phone.waitFor("PacmanMenu");
        // The score is read while paused, before Exit, to compare with the high score after the
        // restart.
        int score = score();
        phone.command("Exit");
        assertNotEquals(midlet, phone.midlet());
        // After Exit the emulator shows its own midlet, not one from the game's packages.
        assertFalse(phone.midlet().getClass().getName().startsWith("talvavel"));

        phone.restart();
        Object title = phone.waitFor("PacmanScreen");
        assertEquals(score, call(get(title, "midlet"), "getHighScore"));
    }
}
