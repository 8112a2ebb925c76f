package talvavel.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements method for handling
 * Observer Design Pattern
 * 
 *
 */
public abstract class Observable {
		
	/**
	 * Observers are notified in the order they were added.
	 */
	private Vector observerList = new Vector();
	private boolean changed = false;
		 
	/**
	 * calls notifyObservers(Object arg)
	 * with null argument
	 *  
	 */
	public void notifyObservers() {                 
		
		notifyObservers(null);
	}
	
	/**
	 * Notify all observers in observerList
	 * 	 
	 * @param param
	 */
	public void notifyObservers(Object param) {
		
		// Nothing is sent unless setChanged was called. The flag resets only after every observer
		// returns, so an exception leaves it set.
		if(hasChanged()) {			
			Enumeration elements = observerList.elements();			
			while (elements.hasMoreElements()) {
				Observer observer = (Observer) elements.nextElement();
				observer.doUpdate(this, param);
			}
			clearChanged();
		}			
	}	
		 
	/**
	 * Adds on observer to this object
	 * 	 
	 * @param observer to be added
	 * 
	 */
	public void addObserver(Observer observer) {
		
		// Duplicates are kept, so an observer added twice is notified twice.
		observerList.addElement(observer);		
	}	
		
	/**
	 * Deletes observer from this object
	 * 	 
	 * @param observer to be deleted
	 * 
	 */
	public void deleteObserver(Observer observer) {    
		
		// Removes only the first occurrence of a duplicated observer.
		observerList.removeElement(observer);
	}	
		 
	/**
	 * Removes all observers from this object
	 * 
	 */
	public void deleteObservers() {
		
		observerList.removeAllElements();                   
	}	
		 
	/**
	 * Set this object as "changed"
	 * 
	 */
	public void setChanged() {
		
		changed = true;                                
	}	
		
	/**
	 * Clear the "changed" status of this object
	 * 
	 */
	public void clearChanged() {
		
		changed = false;                            
	}	
		 
	/**
	 * Checks whether this object is changed or not
	 * 
	 * @return true if object is changed
	 * 	   false if object wasn't changed
	 * 
	 */
	public boolean hasChanged() {
		
		return changed;                                
	}
}
