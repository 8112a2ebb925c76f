package talvavel.util;

/**
 * Implement the function of a Observer
 * 
 *
 */
public interface Observer {
    
	/**
	 * Receives the notifying object and its argument, which may be null.
	 */
	public void doUpdate(Observable o, Object arg); 
}
