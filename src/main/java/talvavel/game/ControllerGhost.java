package talvavel.game;

import talvavel.PacmanMIDlet;

/**
 * Controller for a ghost.
 * <p>
 * Controller controls ghost's movement.
 * <p>
 * A ghost's controller controls only the direction of the ghost because of the
 * autonomous movement in the 2-dim matrix grid.
 */
public class ControllerGhost extends Controller {

	/*
	 * Store next wanted direction. Directions only 0 - 3.
	 */
	private int nextDirection = 1;

	/**
	 * Stores the position the ghost needs to jump to. This can happen because
	 * walking through the "edge" of the matrix.
	 */
	private int[] inputPosition = new int[2];

	/**
	 * Flag if we have to jump to the next position. This can happen because the
	 * ghost walked through the edge of the field or set this flag here after
	 * autonomous behaviour.
	 */
	private boolean jumpToPosition = false;

	private World world;

	/** Store the ghost. */
	private ActorGhost ghost;

	/**
	 * Halved to 1 while magic mode is on, so frightened ghosts move at half speed.
	 */
	private int magicStep = STEP;

	/**
	 * Constructor for ghost controller.
	 * 
	 * @param field
	 *            The underlying field.
	 */
	ControllerGhost(Field field) {
		super(field);
	}

	/**
	 * This mehtod sets the ghost. Only needed internaly during creation of this
	 * controller.
	 * 
	 * @param actor
	 *            The ghost.
	 */
	public void setActor(Actor actor) {
		if (actor instanceof ActorGhost) {
			setGhost((ActorGhost) actor);
		}
	}

	/**
	 * This mehtod sets the ghost. Only needed internaly during creation of this
	 * controller.
	 * 
	 * @param actor
	 *            The ghost.
	 */
	public void setGhost(ActorGhost actor) {
		this.ghost = actor;
		this.world = ghost.getCanvas();
		inputPosition[0] = actor.getX();
		inputPosition[1] = actor.getY();
	}

	/**
	 * Controller method to change ghosts position.
	 * 
	 * @param newPos
	 *            Position the ghost is supposed to be jumped to.
	 */
	public void setPosition(int[] newPos) {
		inputPosition = newPos;
		jumpToPosition = true;
	}

	/**
	 * Controller method to get the ghost position.
	 * 
	 * @return Position of ghost
	 */
	public int[] getPosition() {
		return ghost.getPosition();
	}

	/**
	 * get method for the input direction.
	 * 
	 * @return The direction the controller wants the ghost to head to.
	 */
	public int getNextDirection() {
		return nextDirection;
	}

	/**
	 * get method for the current direction.
	 * 
	 * @return The direction the ghost is heading to.
	 */
	public int getDirection() {
		return currentDirection;
	}

	/**
	 * Set method for the input direction.
	 * 
	 * @param direction
	 *            The direction the controller wants the ghost to head to...
	 */
	public void setNextDirection(int direction) {
		nextDirection = direction;
		setChanged();
		notifyObservers();
	}

	public byte getId() {
		return ghost.getId();
	}

	public boolean isAlive() {
		return ghost.isAlive();
	}

	public void setAlive(boolean isAlive) {
		ghost.setAlive(isAlive);
	}

	/**
	 * Selects the move the controller wants to perform next step. Just the
	 * direction is set; the ghost takes care of performing the move itself
	 * according to the direction.
	 */
	public void makeMove() {
		// step smaller while in magic mode.
		if (world.isInMagicMode() && magicStep == STEP) {
			// Toggles only on a change of mode; being one of two fixed values, it never drifts.
			magicStep = STEP/2;
		} else if (!world.isInMagicMode() && magicStep == STEP/2) {
			magicStep = STEP;
		}
		// allow the ghost to recover
		if (!ghost.isAlive() && (ghost.frameCount)++ > 50) {
			if (!world.isInMagicMode()) {
				ghost.reset();
			}
		}
		switch (mode) {
		case MODE_AI:
			makeAIMove();
			break;
		case MODE_USER:
			// get position to jump to if set
			if (jumpToPosition) {
				ghost.setPosition(inputPosition);

				// Just jump once.
				jumpToPosition = false;
			} else
				// Just move into the given direction
				tryAndSetDirection(nextDirection);
			break;
		case MODE_REMOTE:
			// get position to jump to if set
			if (jumpToPosition) {
				ghost.setPosition(inputPosition);

				// Just jump once.
				jumpToPosition = false;
			} else
				// Just move into the given direction
				tryAndSetDirection(nextDirection);
			break;
		}
		ghost.animate();
	}

	/**
	 * Checks whether the ghost may walk into the given direction. Turning back
	 * is only allowed if no other direction is possible.
	 * 
	 * @param direction
	 *            The direction to try.
	 * @return <code>true</code> if the direction can be taken
	 */
	private boolean tryDirection(int direction) {
		// check if we are trying to go backwards, prefer to go forward, side
		if ((direction + 2) % 4 == currentDirection) {
			int[] directions = { currentDirection, (direction + 1) % 4,
					(direction + 3) % 4 };
			// prefer to go forward, side or backwards only as last resort
			if (tryDirection(directions[0]) || tryDirection(directions[1])
					|| tryDirection(directions[2]))
				return false;
		}
		int[] oldPosition = ghost.getPosition();
		int[] referencePixel = { ghost.getRefPixelX(), ghost.getRefPixelY() };
		return canWalk(direction, oldPosition, referencePixel);
	}

	/**
	 * Tries to set the ghosts direction to a given value. If the ghost cannot go
	 * into this direction because of wall collision, its current direction and
	 * then the remaining directions are tried.
	 * 
	 * @param wantedDirection
	 *            The next direction to try.
	 * @return <code>true</code> has the direction been set?, otherwise
	 *         <code>false</code>
	 */
	private boolean tryAndSetDirection(int wantedDirection) {
		// try first direction wanted
		if (tryDirection(wantedDirection)) {
			setPositionForDirection(wantedDirection);
			return true;
		}
		// try second direction wanted current
		if (tryDirection(ghost.getDirection())) {
			setPositionForDirection(ghost.getDirection());
			return true;
		}
		// try other directions in a quarter circle
		for (int d = wantedDirection; d < wantedDirection + 4; d++) {
			int dir = d % 4;
			if (dir != wantedDirection
					&& dir != ghost.getDirection()) {
				if (tryDirection(dir)) {
					setPositionForDirection(dir);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the direction and moves the ghost one step into it.
	 * 
	 * @param direction
	 *            The direction to move in.
	 */
	private void setPositionForDirection(int direction) {
		int[] position = ghost.getPosition();
		// Move one step in the given direction
		switch (direction) {
		case 0:
			currentDirection = direction;
			ghost.setDirection(currentDirection);
			position[1] -= magicStep;
			break;
		case 1:
			currentDirection = direction;
			ghost.setDirection(currentDirection);
			position[0] -= magicStep;
			break;
		case 2:
			currentDirection = direction;
			ghost.setDirection(currentDirection);
			position[1] += magicStep;
			break;
		case 3:
			currentDirection = direction;
			ghost.setDirection(currentDirection);
			position[0] += magicStep;
			break;
		}
		ghost.setPosition(position);
	}

	/**
	 * Determines whether the ghost can walk in the given direction.
	 * 
	 * @param direction
	 *            The next predicted direction.
	 * @param position
	 *            Position of player. Do not change.
	 * @param referencePixel
	 *            Reference pixel of player.
	 * @return true/false
	 */
	protected boolean canWalk(int direction, int[] position, int[] referencePixel) {
		// The test box is 2 pixels larger than the sprite and is shifted 2 pixels, one STEP,
		// toward the move.
		int delta=2;
		int[] dimension = { ghost.getWidth()+delta, ghost.getHeight()+delta };
		// Check the area next to the ghost in the given direction
		switch (direction) {
		case 0:
			if (position[1] > 0
					&& !field.containsGhostImpassableArea(referencePixel[0], referencePixel[1]-2, dimension[0],
							dimension[1])) {
				return true;
			}
			break;
		case 1:
			if (position[0] > 0
					&& !field.containsGhostImpassableArea(referencePixel[0]-2, referencePixel[1],
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		case 2:
			if (position[1] < field.getHeight()
					&& !field.containsGhostImpassableArea(referencePixel[0], referencePixel[1]+2,
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		case 3:
			if (position[0] < field.getWidth()
					&& !field.containsGhostImpassableArea(referencePixel[0]+2, referencePixel[1],
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Selects ghosts direction in AI mode, following pacman when he is
	 * visible and otherwise choosing random walkable directions.
	 */
	public void makeAIMove() {
		// Grid cell of 10 pixels used by the line-of-sight test.
		int[] myPos = { ghost.getRefPixelX() / Field.TILE_WIDTH, ghost.getRefPixelY() / Field.TILE_HEIGHT };
		// Update direction to head to according to strategy.

		boolean pacmanTracked = trackPacman(myPos);
		int newDirection = currentDirection;
		if (pacmanTracked) {
			newDirection = findTrackingDirection();
		}
		// 0 up
		// 1 left
		// 2 down
		// 3 right
		int x = ghost.getRefPixelX();
		int y = ghost.getRefPixelY();
		// Inside the ghost house doorway row, forces the ghost upward so it leaves the house.
		if (x > 94 && x < 115 && y == 104) {
			newDirection = 0;
		}

		// Pick random directions until one can be walked.
		while(!tryDirection(newDirection)) {
			// try in all directions random
			newDirection = (currentDirection + PacmanMIDlet.random(4)) % 4;
		}
		currentDirection = newDirection;
		ghost.setPosition(getNewPositionAI());
		// Observers are notified only on a real direction change, limiting traffic.
		if (nextDirection != currentDirection) {
			nextDirection = currentDirection;
			setChanged();
			notifyObservers();
		}

	}

	private boolean trackPacman(int[] myPos) {
		if (field.seePacman(myPos[0], myPos[1], world.getPacmanX(), world.getPacmanY())
				&& !world.isPacmanDead()) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Determines the direction to head to. Only choses between horizontal and
     * vertical direction. Runs away in magic mode or when dead.
     * @return Preferable direction
     */

	private int findTrackingDirection() {
		int trackDirectionX = world.getPacmanX() - ghost.getX();
		int trackDirectionY = world.getPacmanY() - ghost.getY();
		int direction;
	    // Chose X or Y?
		if (Math.abs(trackDirectionY) > Math.abs(trackDirectionX)) {
			if (trackDirectionY > 0) {
				direction = 2;
			} else {
				direction = 0;
			}
		} else {
			if (trackDirectionX > 0) {
				direction = 3;
			} else {
				direction = 1;
			}
		}
		// change direction when attacking or running away?
		if ((world.isInMagicMode() || !ghost.isAlive())) {
			// Reverses the direction to flee in magic mode or while dead.
			direction = (direction + 2) % 4;
		}
		return direction;
	}

    /**
     * Computes the next position by moving one step in the current direction.
     * @return the next position.
     */
    private int[] getNewPositionAI()
    {      
        int[] result = {ghost.getX(), ghost.getY()};
        switch (currentDirection) {
            case 0:
            	result[1] -= magicStep;
                break;
            case 1:
            	result[0] -= magicStep;
                break;
            case 2:
            	result[1] += magicStep;
                break;
            case 3:
            	result[0] += magicStep;
                break;
        }
       return result;
    }

    /**
	 * Ghost collided with another actor; in magic mode the ghost gets eaten.
	 *
	 * @param collisionObject
	 *            the controller of the actor which hit this ghost
	 */
	public void onCollision(Controller collisionObject) {
		if (world.isInMagicMode()) {
			ghost.setAlive(false);
			ghost.frameCount = 0;
			setChanged();
			// The payload 0 marks this ghost-eaten event for observers.
			notifyObservers(new Integer(0));
		}
	}
    
}
