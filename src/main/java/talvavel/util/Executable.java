package talvavel.util;

/**
 * Implement the functions of a executable object
 * 
 *
 */
public interface Executable {
	
	/**
	 * Single action run with no arguments and no return value.
	 */
	public void execute();
}
