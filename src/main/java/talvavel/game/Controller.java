package talvavel.game;

import talvavel.util.Observable;

/**
 * Abstract skeleton class for a controller, which determines the behaviour of an actor.
 * Directions: 0 up, 1 left, 2 down, 3 right.
 */
public abstract class Controller extends Observable {

	/** Controlled by the computer. */
	public static final int MODE_AI = 0;

	/** Controlled by the local user. */
	public static final int MODE_USER = 1;

	/** Controlled by a remote player. */
	public static final int MODE_REMOTE = 2;
	
	protected Field field;

	/** Stores the movement control mode the controller is in. */
	protected int mode = MODE_AI;
	
	/** Distance to step in one round. */
	protected final int STEP=2; 
			
	/** Store the current direction this controller is heading to. */
	protected int currentDirection = 1;
	
	/**
	 * Creates a controller with controller default settings.
	 * 
	 * @param field
	 *            The field of the world.
	 */
	Controller(Field field) {
		super();
		this.field = field;
	}

	public abstract void setActor(Actor actor);

	/**
	 * Changes the controllers mode.
	 * 
	 * @param mode
	 *            The new controllers mode.
	 */

	public void setAIMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return The controllers mode.
	 */
	public int getAIMode() {
		return mode;
	}

	public abstract void makeMove();

	public abstract void setPosition(int[] pos);

	public abstract void setNextDirection(int direction);

	public abstract int[] getPosition();
	
	public abstract int getDirection();

	public abstract int getNextDirection();

	public abstract byte getId();

	public abstract boolean isAlive();
	
	public abstract void onCollision(Controller collisionObject);
	public abstract void setAlive(boolean alive);

	/**
	 * Predicts walking in a straight line in the current direction until
	 * collision occurs, or the number of steps is used up.
	 * 
	 * @param position
	 *            the position to start from
	 * @param referencePixel
	 *            the reference pixel to start from
	 * @param frameCount
	 *            the number of steps to predict
	 * @return predicted position
	 */
	public int[] getPredictedPosition(int[] position, int[] referencePixel,
			int frameCount) {
		// The caller's arrays are changed in place.
		// Recurses once per step; it stops when the count reaches 0 or a wall blocks. A negative
		// count runs until a wall blocks.
		if (frameCount != 0
				&& canWalk(currentDirection, position, referencePixel)) {
			// Predict further based on the current direction
			switch (currentDirection) {
			case 0:
				position[1] -= STEP;
				referencePixel[1] -= STEP;
				break;
			case 1:
				position[0] -= STEP;
				referencePixel[0] -= STEP;
				break;
			case 2:
				position[1] += STEP;
				referencePixel[1] += STEP;
				break;
			case 3:
				position[0] += STEP;
				referencePixel[0] += STEP;
				break;
			}

			return getPredictedPosition(position, referencePixel,
					frameCount - 1);
		} else {
			return position;
		}
	}
	
    /**
     * Checks if the actor can walk into a given direction.
     * @param direction Predicted direction to walk
     * @param position Current position
     * @param referencePixel Current reference pixel
     * @return true/false
     */
    protected abstract boolean canWalk(int direction, int[] position, int[] referencePixel);
    
}
