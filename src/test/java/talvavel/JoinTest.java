package talvavel;

import static org.junit.Assert.assertEquals;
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
        moveTo(host, 2);
        host.key(FIRE);
        moveTo(host, 0);
        host.key(RIGHT);
        waitUntil("Blinky and level 2 on the host", () -> owner(host, BLINKY) == 0 && map(host) == 2);

        Phone guest = new Phone().toMenu();
        guest.select("Join MultiplayerGame");
        found(guest, host);
        waitUntil("discovery done", () -> ((java.util.Vector<?>) call(guest.current(), "getCommands")).size() == 3);
        // A server that starts after the first search is found by the next one.
        Phone later = host();
        guest.command("Restart");
        assertEquals(0, call(guest.current(), "size"));
        found(guest, host);
        found(guest, later);
        guest.command("Cancel");
        guest.waitFor("PacmanMenu");

        join(guest, host);
        waitUntil("the host's lobby on the guest", () -> owner(guest, BLINKY) == 0 && map(guest) == 2);
    }
}
