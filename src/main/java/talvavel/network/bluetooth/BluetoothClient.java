/*
 * Connects this phone to a game server found as a ServiceRecord and carries packets both ways over
 * one L2CAP connection. run opens the connection and starts a SendThread and a ReceiveThread on
 * it, with this object as the error handler of both. Incoming packets come back through receive
 * and go to the current listener. The first one is read as the network ID the server assigns, and
 * send, sendAll and the listener given to setNextListener only take part after that. A failed open
 * or a broken connection reaches every ConnectionListener as a closed connection to SERVER.
 */
package talvavel.network.bluetooth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import talvavel.network.CommandPacket;
import talvavel.network.ConnectionErrorHandler;
import talvavel.network.ConnectionListener;
import talvavel.network.NetworkListener;
import talvavel.network.NetworkManager;
import talvavel.network.Packet;

public class BluetoothClient implements NetworkListener, NetworkManager, ConnectionErrorHandler {

    private L2CAPConnection connection;

    private ServiceRecord record;

    private SendThread sendThread;

    private ReceiveThread receiveThread;

    private NetworkListener listener = null;

    /**
     * Keeps the anonymous ID listener even after listener has moved on, so setNextListener can
     * still reach its synchronized logic.
     */
    private NetworkListener networkIDListener = null;

    private Thread thread;

    /**
     * Written on the receive thread and read by callers of send on other threads, hence volatile;
     * zero means no ID has arrived yet.
     */
    private volatile int networkID = 0;

    private Vector connectionListeners = new Vector();

    public BluetoothClient(ServiceRecord record) {
        this.record = record;
        // The first packet from the server carries the assigned network ID;
        // afterwards packets go to the listener set via setNextListener.
        listener = new NetworkListener() {

            private NetworkListener nextListener = null;

            public synchronized void receive(Packet packet) {
                // The first packet must be a CommandPacket whose command is a decimal number; a
                // command of "2" makes this phone node 2.
                networkID = Integer.parseInt(((CommandPacket) packet)
                        .getCommand());
                listener = nextListener;
            }

            // Synchronized with receive on the same object, so a listener given while the ID
            // packet arrives is either stored and picked up by receive or set directly, never
            // lost.
            public synchronized void setNextListener(
                    NetworkListener networkListener) {
                if (networkID == 0) {
                    nextListener = networkListener;
                } else {
                    listener = networkListener;
                }
            }
        };
        networkIDListener = listener;
    }

    /**
     * The URL comes from the found record with no authentication or encryption required and no
     * master role demanded.
     */
    public void run() {
        try {
            connection = (L2CAPConnection) Connector.open(record
                    .getConnectionURL(0, false));
        } catch (Exception e) {
            // The server cannot be reached: told as a lost connection.
            connectionError(this);
            return;
        }
        // send stuff
        sendThread = new SendThread(connection);
        // receive stuff
        receiveThread = new ReceiveThread(connection, this);
        // Each handler is set before its thread starts, so an error at the very first read or send
        // still reaches connectionError.
        sendThread.setConnectionErrorHandler(this);
        sendThread.start();
        receiveThread.setConnectionErrorHandler(this);
        receiveThread.start();
    }

    public void send(int destID, Packet packet) {
        // Nothing goes out before the server has given this phone its ID: until then the
        // connection may still be opening, and the packet could not name its sender.
        if (networkID == 0) {
            return;
        }
        packet.setSourceID(networkID);
        packet.setDestID(destID);
        // One reference, since one SendThread holds the packet; it gives the packet back to the
        // factory when the count drops to zero.
        packet.setReferences(1);
        sendThread.send(packet);
    }

    public void sendAll(Packet packet) {
        if (networkID == 0) {
            return;
        }
        packet.setSourceID(networkID);
        // The server resends a BROADCAST packet to every client and hands it to its own listener.
        packet.setDestID(BROADCAST);
        packet.setReferences(1);
        sendThread.send(packet);
    }

    public void receive(Packet packet) {
        // A received packet starts over with a single holder, the listener.
        packet.setReferences(1);
        listener.receive(packet);
    }

    public void stop() {
        try {
            // No connection is there to close when opening it failed.
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setNextListener(NetworkListener listener) {
        networkIDListener.setNextListener(listener);
    }

    public int getNetworkID() {
        return networkID;
    }

    /**
     * The source is ignored: failure of either thread is reported as loss of the server, so
     * listeners can be told twice when both threads fail.
     */
    public void connectionError(Object source) {
        Enumeration enumeration = connectionListeners.elements();
        while (enumeration.hasMoreElements()) {
            ((ConnectionListener) enumeration.nextElement()).closedConnection(SERVER);
        }
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.addElement(connectionListener);
    }

    public void removeAllConnectionListener() {
        connectionListeners.removeAllElements();
    }
}
