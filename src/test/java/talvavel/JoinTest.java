package talvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static talvavel.Phone.call;
import static talvavel.Phone.waitUntil;

import org.junit.Test;

/**
 * "Join MultiplayerGame": the list of servers and the lobby it joins.
 */
public class JoinTest extends Multiplayer {

    @Test
    public void joinListsServersRestartsAndShowsTheLobbyAsItStands() throws Exception {
        Phone host = host();
        // Blinky and level 2 are set before the guest searches, so the guest must receive a lobby
        // already changed.
        moveTo(host, 2);
        host.key(FIRE);
        moveTo(host, 0);
        host.key(RIGHT);
        waitUntil("Blinky and level 2 on the host", () -> owner(host, BLINKY) == 0 && map(host) == 2);

        Phone guest = new Phone().toMenu();
        guest.select("Join MultiplayerGame");
        found(guest, host);
        // Three commands mark the search as finished; found only waits for more than one.
        waitUntil("discovery done", () -> ((java.util.Vector<?>) call(guest.current(), "getCommands")).size() == 3);
        // A server that starts after the first search is found by the next one.
        Phone later = host();
        guest.command("Restart");
        // Restart empties the list before searching again.
        assertEquals(0, call(guest.current(), "size"));
        found(guest, host);
        int gone = found(guest, later);
        // A server gone since the search cannot be joined: that shows as the lost connection.
        moveTo(later, 7);
        later.key(FIRE);
        later.waitFor("PacmanMenu");
        call(guest.current(), "setSelectedIndex", gone, true);
        guest.command("OK");
        guest.waitFor("Alert");
        guest.command("OK");
        guest.waitFor("PacmanMenu");

        guest.select("Join MultiplayerGame");
        found(guest, host);
        guest.command("Cancel");
        guest.waitFor("PacmanMenu");

        // A pick made before the host has given its ID is not sent, as it could not name the guest.
        guest.select("Join MultiplayerGame");
        call(guest.current(), "setSelectedIndex", found(guest, host), true);
        guest.command("OK");
        guest.waitFor("ChoosePlayerCanvas");
        guest.key(FIRE);
        waitUntil("the host's lobby on the guest", () -> network(guest) != 0 && owner(guest, BLINKY) == 0
                && map(guest) == 2);
        // Half a second for a stray pick to arrive; 0 is the host's own ID, which a guest without
        // an ID would name.
        Thread.sleep(500);
        assertNotEquals(0, owner(host, PACMAN));
    }
}
