/*
 * Covers the packet byte formats, the packets PacketFactory refuses, and the server lobby's rules
 * in ChoosePlayer. The lobby is given a fake NetworkManager that records each outgoing command as
 * "destination: command". from() encodes a command from a given phone and parses it back through
 * the factory before the lobby receives it, so the lobby sees packets as they come off the wire. A
 * proxy L2CAP connection tests SendThread's queue under load.
 */
package talvavel.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.L2CAPConnection;

import org.junit.Before;
import org.junit.Test;

import talvavel.Phone;
import talvavel.network.bluetooth.SendThread;

/**
 * The packet formats and the lobby's rules, as the server's ChoosePlayer applies them.
 */
public class NetworkRulesTest {

    /** The network as ChoosePlayer sees it: what it sends, as "destination: command". */
    private static class Network implements NetworkManager {
        /**
         * Each entry is "networkID: command", and broadcasts appear under BROADCAST, which shows
         * as 15.
         */
        final Vector sent = new Vector();

        public void send(int networkID, Packet o) {
            sent.addElement(networkID + ": " + ((CommandPacket) o).getCommand());
        }

        public void sendAll(Packet o) {
            send(BROADCAST, o);
        }

        public void setNextListener(NetworkListener m) {
        }

        public void addConnectionListener(ConnectionListener c) {
        }

        public void removeAllConnectionListener() {
        }

        public void stop() {
        }

        public int getNetworkID() {
            // The fake network reports itself as the server.
            return SERVER;
        }

        public void run() {
        }
    }

    private PacketFactory factory;

    private Network network;

    private ChoosePlayer lobby;

    @Before
    public void serverLobby() {
        factory = new PacketFactory();
        network = new Network();
        lobby = new ChoosePlayer(null, network, true);
    }

    /** A command as it arrives from a phone. */
    private void from(int sourceID, String command) {
        CommandPacket packet = new CommandPacket(command);
        packet.setSourceID(sourceID);
        packet.setDestID(NetworkManager.SERVER);
        byte[] bytes = packet.getByteArray();
        // The packet is parsed back from its own bytes so the lobby gets what a phone's packet
        // looks like once received.
        Packet received = factory.getPacket(bytes, bytes.length);
        received.setReferences(1);
        lobby.receive(received);
    }

    @Test
    public void packetsKeepTheirFieldsOnTheWire() {
        CommandPacket command = new CommandPacket("LEVEL 2");
        command.setSourceID(3);
        command.setDestID(NetworkManager.BROADCAST);
        byte[] bytes = command.getByteArray();
        CommandPacket parsed = (CommandPacket) factory.getPacket(bytes, bytes.length);
        assertEquals("LEVEL 2", parsed.getCommand());
        assertEquals(3, parsed.getSourceID());
        // BROADCAST comes back as destination 15.
        assertEquals(15, parsed.getDestID());

        FieldPacket field = new FieldPacket();
        field.setColumn(17);
        field.setRow(200);
        field.setSourceID(1);
        bytes = field.getByteArray();
        FieldPacket eaten = (FieldPacket) factory.getPacket(bytes, bytes.length);
        assertEquals(17, eaten.getColumn());
        assertEquals(200, eaten.getRow());
        assertEquals(1, eaten.getSourceID());

        StatusPacket status = new StatusPacket();
        status.parseByteArray(new byte[] { 2, 0x21, 4, 5 }, 4);
        // A status packet re-encodes the four bytes it parsed unchanged.
        assertArrayEquals(new byte[] { 2, 0x21, 4, 5 }, status.getByteArray());

        PositionPacket position = new PositionPacket();
        position.setDestID(15);
        position.setSourceID(2);
        // Byte 1 packs the destination into the high nibble and the source into the low one: 15 <<
        // 4 | 2 = 0xF2.
        assertEquals((byte) 0xF2, position.getByteArray()[1]);
    }

    @Test
    public void packetsThatCannotBeReadAreRefused() {
        assertNull(factory.getPacket(new byte[] { 1 }, 1));
        assertNull(factory.getPacket(new byte[] { 3, 0, 1 }, 3));
        assertNull(factory.getPacket(new byte[] { 7, 0, 0, 0 }, 4));
        // position and status packets name an actor of the controller list
        assertNull(factory.getPacket(new byte[] { 0, 0, 4, 1, 1, 1 }, 6));
        factory.setControllerList(new talvavel.game.Controller[5]);
        // With a list of five controllers, valid actor indexes are 0 to 4, so actor 5 is refused.
        assertNull(factory.getPacket(new byte[] { 2, 0, 5, 1 }, 4));
    }

    @Test
    public void theFirstRequestForAFigureWinsAndEveryoneHearsIt() {
        from(2, "REQUEST 3");
        from(1, "REQUEST 3");
        // Phone 2 asked first, so only its claim is acknowledged, broadcast as "ACK figure phone".
        // Phone 1's later request is dropped without a reply.
        assertEquals("[15: ACK 3 2]", network.sent.toString());
        // actorList maps a figure to its phone, and playerList maps a phone to its figure.
        assertEquals(2, lobby.getActorList()[3]);
        assertEquals(3, lobby.getPlayerList()[2]);

        from(2, "REQUEST 4");
        // A new request frees the phone's old figure, and "REQUEST -1" gives up the current one;
        // each change is broadcast.
        assertEquals(-1, lobby.getActorList()[3]);
        assertEquals(2, lobby.getActorList()[4]);
        from(2, "REQUEST -1");
        assertEquals(-1, lobby.getActorList()[4]);
        assertEquals("[15: ACK 3 2, 15: ACK 4 2, 15: ACK -1 2]", network.sent.toString());

        from(2, "REQUEST 5");
        from(7, "REQUEST 1");
        from(2, "REQUEST one");
        // Figure 5, phone 7 and a non-numeric figure are all refused, so nothing new is sent.
        assertEquals(3, network.sent.size());
    }

    @Test
    public void acksLevelsAndDisconnectsChangeTheLobby() {
        from(0, "ACK 1 0");
        from(0, "ACK 4 3");
        // The ACK naming phone 0 also moves getSelected to figure 1; the ACK for phone 3 only
        // fills actorList.
        assertEquals(1, lobby.getSelected());
        assertEquals(0, lobby.getActorList()[1]);
        assertEquals(3, lobby.getActorList()[4]);

        from(0, "LEVEL 2");
        assertEquals(2, lobby.getSelectedMap());

        from(0, "DISCONNECT 3");
        // Disconnecting phone 3 frees its figure 4 and its playerList entry, and leaves phone 0's
        // figure alone.
        assertEquals(-1, lobby.getActorList()[4]);
        assertEquals(-1, lobby.getPlayerList()[3]);
        assertEquals(0, lobby.getActorList()[1]);
    }

    @Test
    public void aFullSendQueueKeepsEveryPacketAndCloseEndsTheWaitingSender() throws Exception {
        // Every send in the proxy blocks on this latch, so the game thread fills SendThread's
        // queue while the radio is held.
        CountDownLatch radio = new CountDownLatch(1);
        Vector received = new Vector();
        L2CAPConnection connection = (L2CAPConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { L2CAPConnection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("send")) {
                        radio.await();
                        byte[] bytes = (byte[]) args[0];
                        received.addElement(((CommandPacket) factory.getPacket(bytes, bytes.length)).getCommand());
                    }
                    return null;
                });
        SendThread sender = new SendThread(connection);
        sender.start();
        Thread game = new Thread(() -> {
            for (int i = 0; i < 30; i++) {
                sender.send(new CommandPacket("LEVEL " + i));
            }
        });
        game.start();
        // The game thread gets half a second to fill the queue and block before the radio is
        // released.
        Thread.sleep(500);
        radio.countDown();
        game.join(5000);
        Phone.waitUntil("30 packets sent", () -> received.size() >= 30);
        assertEquals("LEVEL 29", received.elementAt(29));
        // All 30 packets arrive in order, with none dropped while the queue was full.
        assertEquals(30, received.size());

        // close must also end a sender that is waiting on an empty queue.
        sender.close();
        sender.join(5000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void aNewPhoneHearsTheLobbyAsItStands() {
        from(2, "REQUEST 0");
        from(0, "LEVEL 2");
        network.sent.removeAllElements();
        lobby.newConnection(3);
        // A newly connected phone is sent only to itself: one ACK per taken figure, then the
        // current level.
        assertEquals("[3: ACK 0 2, 3: LEVEL 2]", network.sent.toString());
    }
}
