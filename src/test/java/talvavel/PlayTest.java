/*
 * Drives a host phone and a guest phone through one multiplayer game and checks that they stay in
 * step. Pills, steering, magic mode and lives are read by reflection on both phones and must
 * agree. The host's next game is then single-player, and every ghost must be back under the
 * computer.
 */
package talvavel;

import static org.junit.Assert.assertEquals;
import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.waitUntil;

import org.junit.Test;

/**
 * A multiplayer game, each phone steering its own figure, and the host's next game.
 */
public class PlayTest extends Multiplayer {

    @Test
    public void playingKeepsThePhonesInStepUntilTheGameIsLostThenTheComputerTakesTheGhostsBack() throws Exception {
        Phone host = host();
        Phone guest = join(host);
        play(host, guest);

        Object hostField = get(host.midlet(), "world.field");
        Object guestField = get(guest.midlet(), "world.field");
        int pills = (Integer) call(guestField, "getPills");
        // The count is taken before the wait, so this passes only once the guest has eaten a pill
        // and the host reports the same lower count.
        waitUntil("pills eaten on both", () -> (Integer) call(guestField, "getPills") < pills
                && call(guestField, "getPills").equals(call(hostField, "getPills")));
        inStep("Pacman from the guest", guest, host, PACMAN);
        host.tilt(5, 0, 0);
        inStep("Blinky from the host", host, guest, BLINKY);
        // An AI mode of 0 is what this test counts as the computer steering a figure.
        assertEquals(0, call(controller(host, CLYDE), "getAIMode"));
        inStep("Clyde from the host's computer player", host, guest, CLYDE);

        call(controller(guest, PACMAN), "eatMagicPill");
        waitUntil("magic mode on the host", () -> (Boolean) call(get(host.midlet(), "world"), "isInMagicMode"));
        // Nothing calls an end to magic mode, so the test waits for the guest's own timer to
        // switch it off.
        waitUntil("magic mode over", () -> !(Boolean) call(get(guest.midlet(), "world"), "isInMagicMode"));

        caught(guest);
        waitUntil("Pacman dead on the host", () -> !(Boolean) call(controller(host, PACMAN), "isAlive"));
        caught(guest);
        caught(guest);
        guest.waitFor("ChoosePlayerCanvas");
        host.waitFor("ChoosePlayerCanvas");
        // One vibration is expected for each of the three catches.
        assertEquals("three lives", 3, guest.vibrations());

        // The host's next game, a single-player one, leaves every ghost to the computer again.
        moveTo(host, 7);
        host.key(FIRE);
        host.singlePlayerGame();
        // The loop runs from CLYDE up to, but not including, PACMAN, so it covers every ghost only
        // if the ghost constants are consecutive and below PACMAN.
        for (int ghost = CLYDE; ghost < PACMAN; ghost++) {
            assertEquals(0, call(controller(host, ghost), "getAIMode"));
        }
    }
}
