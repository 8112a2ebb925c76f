/*
 * Runs one host and one guest through the lobby: the host sets level 2, the guest takes, frees and
 * retakes Pacman, and the host takes Blinky and starts. Each figure's owner is the network ID of
 * the phone holding it (host 0, guest 1) or -1 when free. Both phones then show World on level
 * two's 200-pixel field, each playing its own figure.
 */
package talvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.waitUntil;

import org.junit.Test;

/**
 * "Start MultiplayerGame": the lobby on every phone.
 */
public class LobbyTest extends Multiplayer {

    @Test
    public void lobbyChoosesLevelAndFiguresThenStartsEveryPhone() throws Exception {
        Phone host = host();
        Phone guest = join(host);

        host.key(RIGHT);
        waitUntil("level 2 on both", () -> map(host) == 2 && map(guest) == 2);

        guest.key(FIRE);
        waitUntil("Pacman taken on both", () -> owner(host, PACMAN) == 1 && owner(guest, PACMAN) == 1);
        // The host cannot pick Pacman while the guest holds it.
        assertFalse((Boolean) call(host.current(), "isEnable", PACMAN));
        guest.key(FIRE);
        waitUntil("Pacman free on both", () -> owner(host, PACMAN) == -1 && owner(guest, PACMAN) == -1);
        guest.key(FIRE);
        waitUntil("Pacman taken again", () -> owner(host, PACMAN) == 1);

        // Row 6 starts the game, but while the host has no figure the lobby still shows half a
        // second later.
        moveTo(host, 6);
        host.key(FIRE);
        Thread.sleep(500);
        assertEquals("ChoosePlayerCanvas", host.current().getClass().getSimpleName());

        moveTo(host, 2);
        host.key(FIRE);
        waitUntil("Blinky taken on both", () -> owner(host, BLINKY) == 0 && owner(guest, BLINKY) == 0);
        moveTo(host, 6);
        host.key(FIRE);
        host.waitFor("World");
        guest.waitFor("World");
        assertEquals(200, call(get(host.midlet(), "world.field"), "getHeight"));
        assertEquals(200, call(get(guest.midlet(), "world.field"), "getHeight"));
        assertEquals(BLINKY, get(host.midlet(), "world.myActor"));
        assertEquals(PACMAN, get(guest.midlet(), "world.myActor"));
    }
}
