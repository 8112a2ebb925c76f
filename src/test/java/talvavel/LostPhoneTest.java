package talvavel;

import static org.junit.Assert.assertEquals;
import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.waitUntil;

import org.junit.Test;

/**
 * Phones that go away, in the lobby and during a game, and the lost phone's next game.
 */
public class LostPhoneTest extends Multiplayer {

    @Test
    public void aLostPhoneFreesItsFigureAndALostHostEndsTheGameButNotTheNextOne() throws Exception {
        Phone host = host();
        Phone guest = join(host);
        Phone third = join(host);
        third.key(FIRE);
        waitUntil("Pacman taken on every phone", () -> owner(host, PACMAN) == network(third)
                && owner(guest, PACMAN) == network(third));
        // Row 5 takes a guest out of the lobby to the menu, which frees its figure everywhere.
        moveTo(third, 5);
        third.key(FIRE);
        third.waitFor("PacmanMenu");
        waitUntil("Pacman free on every phone", () -> owner(host, PACMAN) == -1 && owner(guest, PACMAN) == -1);

        // Row 7 on the host ends the lobby for every phone.
        moveTo(host, 7);
        host.key(FIRE);
        host.waitFor("PacmanMenu");
        guest.waitFor("Alert");
        assertEquals("Connection has been lost", call(guest.current(), "getString"));
        guest.command("OK");
        guest.waitFor("PacmanMenu");

        // A phone that goes away during a game leaves its figure to the host's computer player.
        host.select("Start MultiplayerGame");
        host.waitFor("ChoosePlayerCanvas");
        guest.singlePlayerGame();
        // Key code -6 leaves the single-player game for the menu.
        guest.keyCode(-6);
        guest.waitFor("PacmanMenu");
        join(guest, host);
        moveTo(guest, 3);
        guest.key(FIRE);
        moveTo(host, 2);
        host.key(FIRE);
        waitUntil("Inky and Blinky taken", () -> owner(host, INKY) == 1 && owner(host, BLINKY) == 0);
        moveTo(host, 6);
        host.key(FIRE);
        guest.waitFor("World");
        // AI mode 2: the host shows Inky as moved by the guest.
        assertEquals(2, call(controller(host, INKY), "getAIMode"));
        // Stopping the guest's network manager is how the phone goes away here.
        call(get(guest.midlet(), "networkManager"), "stop");
        waitUntil("Inky played by the host", () -> (Integer) call(controller(host, INKY), "getAIMode") == 0);

        // The phone that went away plays alone next, and nothing of its lost game ends that; the
        // single-player game it left for the multiplayer one is not offered to continue.
        guest.waitFor("Alert");
        guest.command("OK");
        assertEquals("New Singleplayer Game", call(guest.waitFor("PacmanMenu"), "getString", 0));
        guest.singlePlayerGame();
        Object pacman = controller(guest, PACMAN);
        // Ends at the first catch; if anything of the lost game ended this one, the screen would
        // no longer be World.
        waitUntil("Pacman caught, or the game gone", () -> !(Boolean) call(pacman, "isAlive")
                || !"World".equals(guest.current().getClass().getSimpleName()));
        assertEquals("World", guest.current().getClass().getSimpleName());
    }
}
