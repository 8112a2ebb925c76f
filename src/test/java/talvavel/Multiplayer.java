package talvavel;

import static talvavel.Phone.call;
import static talvavel.Phone.get;
import static talvavel.Phone.waitUntil;

import java.net.ServerSocket;

import org.junit.BeforeClass;

import com.intel.bluetooth.rmi.Server;

/**
 * What the multiplayer tests share: phones in one JVM, each with its own BlueCove emulated device,
 * talking through BlueCove's device server on loopback, and the ways to read their lobbies and
 * games.
 */
public abstract class Multiplayer {

    /**
     * MIDP Canvas game actions.
     */
    static final int UP = 1, RIGHT = 5, DOWN = 6, FIRE = 8;

    /**
     * Indexes into the lobby's actor list and the world's controllers.
     */
    static final int CLYDE = 0, BLINKY = 1, INKY = 3, PACMAN = 4;

    @BeforeClass
    public static void startRadio() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the device
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before any phone is made, so the BlueCove inside each phone finds the emulator stack
        // and this server.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        Server.start(String.valueOf(port));
    }

    /** A phone that started a multiplayer game and shows its lobby. */
    static Phone host() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.select("Start MultiplayerGame");
        phone.waitFor("ChoosePlayerCanvas");
        return phone;
    }

    static String name(Phone phone) {
        // The friendly name is what the host's row in the server list shows.
        return (String) call(call(phone.type("javax.bluetooth.LocalDevice"), "getLocalDevice"), "getFriendlyName");
    }

    /** Waits until the server list shows the host, and returns its row. */
    static int found(Phone phone, Phone host) throws InterruptedException {
        Object servers = phone.waitFor("ServerMenu");
        // An array so the lambda can write the row.
        int[] row = { -1 };
        waitUntil("the host listed", () -> {
            for (int i = 0; i < (Integer) call(servers, "size"); i++) {
                if (name(host).equals(call(servers, "getString", i))) {
                    row[0] = i;
                }
            }
            // More than one command means OK can be chosen, not only Cancel.
            return row[0] != -1 && ((java.util.Vector<?>) call(servers, "getCommands")).size() > 1;
        });
        return row[0];
    }

    /** A phone that joined the host's game and shows the lobby. */
    static Phone join(Phone host) throws Exception {
        Phone phone = new Phone().toMenu();
        join(phone, host);
        return phone;
    }

    /** Joins the host's game from the main menu, and waits until the host has given an ID. */
    static void join(Phone phone, Phone host) throws InterruptedException {
        phone.select("Join MultiplayerGame");
        int row = found(phone, host);
        call(phone.current(), "setSelectedIndex", row, true);
        phone.command("OK");
        phone.waitFor("ChoosePlayerCanvas");
        // 0 is the host's ID, so a guest reads 0 until the host has given it one.
        waitUntil("an ID from the host", () -> network(phone) != 0);
    }

    static int network(Phone phone) {
        return (Integer) call(get(phone.midlet(), "networkManager"), "getNetworkID");
    }

    static Object lobby(Phone phone) {
        return get(phone.midlet(), "choosePlayer");
    }

    static int owner(Phone phone, int actor) {
        // The owner's network ID for each figure, or -1 when it is free.
        return ((int[]) call(lobby(phone), "getActorList"))[actor];
    }

    static int map(Phone phone) {
        return (Integer) call(lobby(phone), "getSelectedMap");
    }

    static Object controller(Phone phone, int actor) {
        return ((Object[]) get(phone.midlet(), "world.controller"))[actor];
    }

    static int[] position(Phone phone, int actor) {
        return (int[]) call(controller(phone, actor), "getPosition");
    }

    static int distance(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
    }

    /**
     * Waits until the figure that the first phone moves has left its place, and the second phone
     * shows it near where the first one does.
     */
    static void inStep(String what, Phone mover, Phone viewer, int actor) throws InterruptedException {
        int[] start = position(mover, actor);
        // More than 20 pixels, two tiles, shows it moving before the positions are compared.
        waitUntil(what + " moving", () -> distance(position(mover, actor), start) > 20);
        // Within 6 pixels leaves room for updates still on their way.
        waitUntil(what, () -> distance(position(mover, actor), position(viewer, actor)) <= 6);
    }

    static void moveTo(Phone phone, int row) {
        // Rows are reached key by key from the current selection.
        int selected = (Integer) get(phone.current(), "selected");
        for (; selected < row; selected++) {
            phone.key(DOWN);
        }
        for (; selected > row; selected--) {
            phone.key(UP);
        }
    }


    /** Starts a game with the guest as Pacman and the host as Blinky on level 1. */
    static void play(Phone host, Phone guest) throws InterruptedException {
        guest.key(FIRE);
        // Row 2 is Blinky, row 6 starts the game.
        moveTo(host, 2);
        host.key(FIRE);
        waitUntil("Pacman and Blinky taken", () -> owner(host, PACMAN) == 1 && owner(host, BLINKY) == 0);
        moveTo(host, 6);
        host.key(FIRE);
        host.waitFor("World");
        guest.waitFor("World");
    }

    /** A ghost catches Pacman, unless ghosts already took its last life and the lobby shows. */
    static void caught(Phone phone) throws InterruptedException {
        Object pacman = controller(phone, PACMAN);
        // Waiting for Pacman alive keeps a catch from landing on one still being handled.
        waitUntil("Pacman alive", () -> (Boolean) call(pacman, "isAlive") || inLobby(phone));
        Thread.sleep(500);
        if (!inLobby(phone)) {
            // Clyde's controller as the one who catches.
            call(pacman, "onCollision", controller(phone, CLYDE));
        }
    }

    static boolean inLobby(Phone phone) {
        return phone.current().getClass().getSimpleName().equals("ChoosePlayerCanvas");
    }
}
