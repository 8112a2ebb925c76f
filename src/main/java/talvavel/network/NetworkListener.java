/*
 * Receives packets; implementations pass packets they do not handle to the next listener.
 */
package talvavel.network;

/**
 * Network Listener
 */
public interface NetworkListener {
	public void receive(Packet p);
	
	public void setNextListener(NetworkListener listener);
}
