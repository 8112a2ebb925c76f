package talvavel.network;

/**
 * ConnectionErrorHandler TalvaVel Projekt
 */
public interface ConnectionErrorHandler {
	/**
	 * The connection to a client is gone
	 * 
	 * @param errorObject
	 */
	public void connectionError(Object errorObject);
}
