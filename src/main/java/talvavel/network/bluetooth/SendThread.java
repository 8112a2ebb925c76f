package talvavel.network.bluetooth;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

import talvavel.network.ConnectionErrorHandler;
import talvavel.network.Packet;
import talvavel.network.PacketFactory;

/**
 * Queues packets and sends them in order on its own thread, so callers do not wait for the radio.
 */
public class SendThread extends Thread {

    /**
     * Ring buffer with one slot always left empty to tell full from empty, so at most 19 packets
     * wait.
     */
    private static final int BUFFERSIZE = 20;

    private L2CAPConnection connection;

    private PacketFactory packetFactory;

    private ConnectionErrorHandler connectionErrorHandler;

    private boolean isRunning = true;

    private Packet[] queue = new Packet[BUFFERSIZE];

    /**
     * Both positions point at the slot last used. Equal positions mean the queue is empty.
     */
    private int readPosition = 0;

    private int writePosition = 0;

    public SendThread(L2CAPConnection connection) {
        this.connection = connection;
        this.packetFactory = PacketFactory.getPacketFactory();
    }

    public void run() {
        try {
            while (isRunning) {
                Packet packet;
                synchronized (queue) {
                    // Waits for a packet, or for close() to end the thread.
                    while (isRunning && readPosition == writePosition) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!isRunning) {
                        break;
                    }
                    // The position advances before reading because it pointed at the slot taken
                    // last.
                    readPosition = (readPosition + 1) % BUFFERSIZE;
                    packet = queue[readPosition];
                    // The place is free again for a sender waiting on a full queue.
                    queue.notifyAll();
                }
                connection.send(packet.getByteArray());
                // The packet goes back to the factory once every send sharing it is done.
                if (packet.decreaseReferences() == 0) {
                    packetFactory.releasePacket(packet);
                }
            }
        } catch (IOException e) {
            if (connectionErrorHandler != null) {
                connectionErrorHandler.connectionError(this);
            }
        } finally {
            // Nothing is taken from the queue any more, so no sender may wait for room in it.
            synchronized (queue) {
                isRunning = false;
                queue.notifyAll();
            }
        }
    }

    public void send(Packet packet) {
        synchronized (queue) {
            // A full queue waits for the thread to take a packet, so none is written over.
            while (isRunning && (writePosition + 1) % BUFFERSIZE == readPosition) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                }
            }
            writePosition = (writePosition + 1) % BUFFERSIZE;
            queue[writePosition] = packet;
            queue.notifyAll();
        }
    }

    public void setConnectionErrorHandler(
            ConnectionErrorHandler connectionErrorHandler) {
        this.connectionErrorHandler = connectionErrorHandler;
    }

    public void close() {
        // Set before the notify so that the woken thread sees it and ends.
        isRunning = false;
        connectionErrorHandler = null;
        // Wakes the thread if it waits for a packet, so that it ends.
        synchronized (queue) {
            queue.notifyAll();
        }
        try {
            connection.close();
        } catch (IOException e) {
        }
    }
}
