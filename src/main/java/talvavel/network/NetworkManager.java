package talvavel.network;

/**
 * Network manager Interface
 * Dieses Interface zeigt alle Funktionen eines allgemeinen Netzwerkmanagers
 */
public interface NetworkManager extends Runnable {
	/**
	 * ID 0 is always the server; 15 is the broadcast destination, the largest value that fits the
	 * four-bit ID fields in the header.
	 */
	public static final int SERVER = 0;
	public static final int BROADCAST = 15;
	
	/**
	 * Sendet ein Object zu einem NetworkID. Sollte der NetworkID nicht vorhanden
	 * sein, wird das Object verworfen.
	 *
	 * @param networkID
	 * @param o
	 */
	public void send(int networkID, Packet o);
	
	/**
	 * Sendet ein Object zu alle Clients
	 *
	 * @param o
	 */
	public void sendAll(Packet o);
	
	/**
	 * Setzt den naechsten Empfaenger. Das Packet wird dem naechsten
	 * NetworkListener geschickt.
	 * 
	 */
	public void setNextListener(NetworkListener m);	
	
	/**
	 * Fuegt ConnectionListeners an. Wenn ein neues Client verbindet, werden
	 * alle ConnectionListeners benachrichtigt.
	 *
	 * @param c
	 */
	public void addConnectionListener(ConnectionListener c);
	
	/**
	 * Entfernt alle ConnectionListeners
	 */
	public void removeAllConnectionListener();
	
	/**
	 * Stoppt das Netzwerk
	 *
	 */
	public void stop();
	
	public int getNetworkID();

}
