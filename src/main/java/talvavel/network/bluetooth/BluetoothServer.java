/*
 * Hosts a game on this phone: it makes the phone discoverable, offers an L2CAP service under the
 * game's UUID and accepts clients, giving each a network ID from 1 to 4. Each client gets a
 * SendThread and a ReceiveThread, kept in two tables keyed by its ID, and the first packet queued
 * for it is a CommandPacket holding that ID. Packets from clients are routed by destination:
 * broadcasts go to every client and the local listener, packets for SERVER to the local listener,
 * others to the addressed client. When a client's connection fails, its threads are dropped, its
 * ID goes back to the pool, listeners are told, and the accept loop starts again if it had ended.
 */
package talvavel.network.bluetooth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import talvavel.network.CommandPacket;
import talvavel.network.ConnectionErrorHandler;
import talvavel.network.ConnectionListener;
import talvavel.network.NetworkListener;
import talvavel.network.NetworkManager;
import talvavel.network.Packet;

public class BluetoothServer implements NetworkListener, NetworkManager,
        ConnectionErrorHandler {
    
    public static final int MODE_ACCEPT = 0;
    
    public static final int MODE_DECLINE = 1;

    private LocalDevice local;
    
    /**
     * Changed only while this object's lock is held, by run and by the synchronized
     * connectionError.
     */
    private int currentClients = 0;

    /**
     * Capped at four to match the four network IDs; if the property cannot be read it stays zero
     * and run accepts no one.
     */
    private int maxClients;
    
    private Thread thread;
    
    private boolean hasStarted;

    /**
     * Keyed by the client's network ID as an Integer, like sendThreads.
     */
    private Hashtable receiveThreads = new Hashtable();

    private Hashtable sendThreads = new Hashtable();

    private NetworkListener listener;
    
    private Vector connectionListeners = new Vector();
    
    /**
     * Free network IDs, taken from the front and given back at the end: with clients 1, 2 and 3
     * connected and 2 leaving, the pool is 4 then 2, so the next client gets 4.
     */
    private Vector networkIDs = new Vector();
    
    private int mode = MODE_ACCEPT;

    private L2CAPConnectionNotifier service;

    public BluetoothServer() {
        try {
            local = LocalDevice.getLocalDevice();
            this.maxClients = Integer.parseInt(LocalDevice
                    .getProperty("bluetooth.connected.devices.max"));
        } catch (BluetoothStateException e1) {
        }
        if (maxClients > 4) {
            maxClients = 4;
        }
        // IDs 1 to 4; the server itself is SERVER.
        for (byte i = 1; i < 5; i++ ) {
        	networkIDs.addElement(new Integer(i));
        }
        // Accepting begins at once, as soon as the server is built.
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        L2CAPConnection connection;
        try {
            // GIAC makes the phone visible to the general inquiry BluetoothDiscovery runs.
            local.setDiscoverable(DiscoveryAgent.GIAC);
            // The UUID is the one clients search for; TransmitMTU sets the largest packet this
            // side sends.
            service = (L2CAPConnectionNotifier) Connector
                    .open("btl2cap://localhost:2D26618601FB47C28D9F10B8EC891363;TransmitMTU=672");
        } catch (SecurityException e) {
            return;
        } catch (IOException e) {
            // Without a service no client can be accepted.
            return;
        }

        SendThread sendThread;
        ReceiveThread receiveThread;
        // acceptAndOpen blocks, so the loop ends only after an accept or a failure once the count
        // reaches the limit or the mode changes to DECLINE.
        while (currentClients < maxClients && mode == MODE_ACCEPT) {
            try {
                connection = service.acceptAndOpen();
                // The mode may have changed while acceptAndOpen blocked; a connection arriving
                // then is closed without taking an ID.
                if (mode == MODE_ACCEPT) {
                    Integer networkID = null;
                    // Locked because connectionError gives IDs back from other threads.
                    synchronized(networkIDs){
                        networkID = (Integer) networkIDs.firstElement();
                        networkIDs.removeElementAt(0);
                    }
                    sendThread = new SendThread(connection);
                    sendThread.setConnectionErrorHandler(this);
                    sendThread.start();
                    sendThreads.put(networkID, sendThread);
                    // The client reads its first incoming packet as its own network ID.
                    sendThread.send(new CommandPacket(networkID.toString()));

                    receiveThread = new ReceiveThread(connection, this);
                    receiveThread.setConnectionErrorHandler(this);
                    receiveThread.start();
                    receiveThreads.put(networkID, receiveThread);
                    Enumeration enumeration = connectionListeners.elements();
                    while(enumeration.hasMoreElements()){
                        ((ConnectionListener)enumeration.nextElement()).newConnection(networkID);
                    }
                    synchronized (this) {
                        currentClients++;
                    }
                } else {
                    connection.close();
                }
            } catch (IOException e) {
            } catch (SecurityException e) {
            }
        }
        // Once the loop ends the service closes and the phone is hidden; a restart from
        // connectionError opens both again.
        try {
            service.close();
            local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void stop() {
        try {
            // Set first so the accept loop stops taking clients; closing the service ends a
            // blocked acceptAndOpen with an IOException.
            mode = MODE_DECLINE;
            // The service is missing when opening it failed.
            if (service != null) {
                service.close();
            }
            // Closing a thread clears its error handler, so these closes are not reported back
            // through connectionError.
            Enumeration enumeration = receiveThreads.elements();
            while (enumeration.hasMoreElements()) {
                ((ReceiveThread) enumeration.nextElement()).close();
            }
            enumeration = sendThreads.elements();
            while (enumeration.hasMoreElements()) {
                ((SendThread) enumeration.nextElement()).close();
            }
        } catch (IOException e) {
        }
    }

    public void receive(Packet packet) {
        switch (packet.getDestID()) {
            case BROADCAST:
                // resend to all clients
                packet.setReferences(currentClients + 1);
                resend(packet);
                // send to server
                listener.receive(packet);
                break;
            default:
                // forward to the addressed node
                send(packet.getSourceID(), packet.getDestID(), packet);
                break;
        }
    }

    public void send(int destID, Packet packet) {
        this.send(SERVER, destID, packet);
    }

    /**
     * A destination with no send thread, such as a client that has left, drops the packet.
     */
    public void send(int sourceID, int destID, Packet packet) {
        packet.setSourceID(sourceID);
        packet.setReferences(1);
        if (destID == this.getNetworkID()) {
            this.listener.receive(packet);
        } else {
            SendThread sendThread = (SendThread) sendThreads.get(new Integer(destID));
            if (sendThread != null) {
                sendThread.send(packet);
            }
        }
    }

    public void sendAll(Packet packet) {
        packet.setSourceID(SERVER);
        packet.setDestID(BROADCAST);
        Enumeration enumeration = sendThreads.elements();
        // Clients plus the local listener, as in receive.
        packet.setReferences(currentClients + 1);
        while (enumeration.hasMoreElements()) {
            ((SendThread) enumeration.nextElement()).send(packet);
        }
        listener.receive(packet);
    }

    public void resend(Packet packet) {
        Enumeration enumeration = sendThreads.elements();
        while (enumeration.hasMoreElements()) {
            ((SendThread) enumeration.nextElement()).send(packet);
        }
    }

    public void setNextListener(NetworkListener listener) {
        this.listener = listener;
    }

    public int getNetworkID() {
        return SERVER;
    }

    /**
     * Finds the failed thread's ID by searching both tables by value; when both threads of one
     * client fail, the second call finds nothing, as the first has already removed both, so the
     * client is counted out once.
     */
    public synchronized void connectionError(Object source) {
        Integer networkID = null;
        if (receiveThreads.contains(source)) {
            Enumeration keys = receiveThreads.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                if (receiveThreads.get(key).equals(source)) {
                    networkID = key;
                }
            }
        } else if (sendThreads.contains(source)) {
            Enumeration keys = sendThreads.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                if (sendThreads.get(key).equals(source)) {
                    networkID = key;
                }
            }
        }
        if (networkID != null) {
            synchronized(networkIDs){
                sendThreads.remove(networkID);
                receiveThreads.remove(networkID);
                Enumeration enumeration = connectionListeners.elements();
                while(enumeration.hasMoreElements()){
                    ((ConnectionListener)enumeration.nextElement()).closedConnection(networkID.intValue());
                }
                // The ID is free for the next client only after the listeners were told it closed.
                networkIDs.addElement(networkID);
            }
            currentClients--;
            // The accept loop ends when it is full; a freed place starts it again unless the
            // server is declining.
            if (!thread.isAlive() && mode == MODE_ACCEPT) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.addElement(connectionListener);

    }

    public void removeAllConnectionListener() {
        connectionListeners.removeAllElements();
    }
}
