/*
 * Reads packets from one L2CAP connection on its own thread and hands each to a NetworkListener.
 * One buffer, sized to the receive MTU, serves every read, and PacketFactory builds a Packet from
 * the bytes received. An IOException ends the thread and is reported to the error handler, unless
 * close has cleared the handler first.
 */
package talvavel.network.bluetooth;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

import talvavel.network.ConnectionErrorHandler;
import talvavel.network.NetworkListener;
import talvavel.network.Packet;
import talvavel.network.PacketFactory;

public class ReceiveThread extends Thread {

    private L2CAPConnection connection;

    private boolean isRunning = true;

    private PacketFactory packetFactory;

    private NetworkListener listener;

    private ConnectionErrorHandler connectionErrorHandler;

    public ReceiveThread(L2CAPConnection connection, NetworkListener listener) {
        this.connection = connection;
        this.listener = listener;
        this.packetFactory = PacketFactory.getPacketFactory();
    }

    public void run() {
        try {
            // The receive MTU is the largest packet one receive can return, so the buffer always
            // fits it.
            int length = connection.getReceiveMTU();
            byte[] data = new byte[length];
            while (isRunning) {
                // Blocks until a packet arrives; only the first length bytes of the buffer are
                // valid.
                length = connection.receive(data);
                Packet packet = packetFactory.getPacket(data, length);
                listener.receive(packet);
            }
        } catch (IOException e) {
            if (connectionErrorHandler != null) {
                connectionErrorHandler.connectionError(this);
            }
        }
    }

    public void setConnectionErrorHandler(
            ConnectionErrorHandler connectionErrorHandler) {
        this.connectionErrorHandler = connectionErrorHandler;
    }

    public void close() {
        isRunning = false;
        // Cleared before the close, so the IOException a blocked receive then throws is not
        // reported as a connection error.
        connectionErrorHandler = null;
        try {
            connection.close();
        } catch (IOException e) {
        }
    }
}
