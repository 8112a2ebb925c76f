package talvavel.network;

/**
 * Connection Listener Interface
 */
public interface ConnectionListener {
	/**
	 * A new Client connected to the Server
	 */
	public void newConnection(int networkID);

	/**
	 * A new Client disconnected from the Server
	 */
	public void closedConnection(int networkID);

}
