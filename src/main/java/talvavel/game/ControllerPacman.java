package talvavel.game;

import talvavel.PacmanMIDlet;

/**
 * Controller for Pacman. controller controls Pacmans movement.
 * <p>
 * Controller makes the next move according to Pacmans input.
 * <p>
 * Pacman's controller is responsible for pacman and its model.
 */
public class ControllerPacman extends Controller {

	/*
	 * Store next wanted direction. Directions only 0 - 3.
	 */
	private int nextDirection = 1;

	/**
	 * Stores the position pacman ned to jump to. This can happen because
	 * walking through the "edge" of the matrix.
	 */
	private int[] inputPosition = new int[2];

	/**
	 * Flag if we have to jump to the next position. This can happen because
	 * pacman walked through the edge of the field or set this flag tru after
	 * autonomous behaviour.
	 */
	private boolean jumpToPosition = false;

    private ActorPacman pacman;

    private World world;
    
	/** Time the magic mode ends. */
	private long magicModeEnd;

	/** flag: Is pacman in magic mode? */
	private boolean magicMode = false;

	/** flag: Is pacman colour blinking? */
	private boolean blinkingMode = false;
	
	/** Store Pacman's score. */
	private int score;
    
    /** Constant for the event eaten by ghost. */
	private static final int EATEN_BY_GHOST = 0;

	/** Constant for the event eat ghost. */
	private static final int EAT_GHOST = 1;
    
    /** Constant for the event eat pill. */
	private static final int EAT_PILL = 2;
    
    private static final int RESET = 3;

    /** Time (in milliseconds) the magic mode lasts. */
    private static final int MILLIS_MAGICMODE = 10000;
    
    /** Time (in millisecond) before the magic mode end the blinking mode starts. */
    private static final int MILLIS_BLINKING = 3000;
    
	/**
	 * Constructor for the pacman's controller.
	 * 
	 * @param field
	 *            The field of the world.
	 * @param world
	 *            The world.
	 */
	ControllerPacman(Field field, World world) {
		super(field);
		this.world = world;
	}

	/**
	 * @see talvavel.game.Controller#setActor(talvavel.game.Actor)
	 */
	public void setActor(Actor actor) {
		if (actor instanceof ActorPacman) {
			setPacman((ActorPacman) actor);
		}
	}

	/**
	 * This mehtod sets the pacman. Only needed internaly during creation of
	 * this controller.
	 * 
	 * @param actor
	 *            The pacman.
	 */
	public void setPacman(ActorPacman actor) {
		this.pacman = actor;
		inputPosition[0] = actor.getX();
		inputPosition[1] = actor.getY();
	}

	/**
	 * Controller method to change pacmans input direction.
	 * 
	 * @param direction
	 *            The direction the controller wants pacman to head to.
	 */
	public void setNextDirection(int direction) {
		this.nextDirection = direction;
		setChanged();
		// Report about the new direction.
		notifyObservers();
	}

	public int getNextDirection() {
		return this.nextDirection;
	}

	public int getDirection() {
		return currentDirection;
	}

	/**
	 * Controller method to change pacmans position.
	 * 
	 * @param newPos
	 *            Position pacman is supposed to be jumped to.
	 */
	public void setPosition(int[] newPos) {
		inputPosition = newPos;
		jumpToPosition = true;
	}

	/**
	 * Controller method to get pacman position.
	 * 
	 * @return Position of pacman.
	 */
	public int[] getPosition() {
		return pacman.getPosition();
	}

	/**
	 * Get method for this Controller. This controller controls Pacman, so we
	 * use 4.
	 * 
	 * @return Id number, here: 4.
	 */
	public byte getId() {
		return World.PACMAN;
	}

	public boolean isAlive() {
		return pacman.isAlive();
	}

	public void setAlive(boolean isAlive) {
        // Acts only on a real change of state, so repeated collisions do not kill pacman twice.
        if (!isAlive && isAlive()) {
    		world.setKill();
            World.sound.playDie();
            // vibrate 500 milliseconds
    		world.vibrate(500);
            pacman.setAlive(isAlive);
            // Report about the event.
            setChanged();
            notifyObservers(new Integer(EATEN_BY_GHOST));
        }
        else if (isAlive && !isAlive()) {
            pacman.reset();
            // Report about the event.
            setChanged();
            notifyObservers();
        }
	}

	public void reset() {
		score = 0;
		setMagicMode(false);
		setBlinkingMode(false);
		// Sets the end in the past so that no stale magic period survives.
		magicModeEnd = System.currentTimeMillis() - 1;
		pacman.reset();
	}

	/**
	 * Selects the move the controller wants to perform next step. Just the
	 * direction is set; the pacman takes care of performing the move itself
	 * according to the direction.
	 */
	public void makeMove() {
		if (pacman.isAlive()) {
			long now;
			// Pick and set the move according to the mode we are in.
			switch (mode) {
			case MODE_AI:
				now = System.currentTimeMillis();
				if (magicMode) {
					// is the magic end already over?
					if (magicModeEnd <= now) {
						setMagicMode(false);
						setBlinkingMode(false);
						// Report about the event.
						setChanged();
						notifyObservers(new Integer(EAT_PILL));
					} else {
						// magic mode has been started
						if (!blinkingMode && magicModeEnd < now + MILLIS_BLINKING) {
							// blinking has to be started now
							blinkingMode = true;
							// Report about the event.
							setChanged();
							notifyObservers(new Integer(EAT_PILL));
						}
					}
				}
				makeAIMove();
				world.checkField();
				world.detectCollisions();
				break;
			case MODE_USER:
				now = System.currentTimeMillis();
				if (magicMode) {
					// is the magic end already over?
					if (magicModeEnd <= now) {
						setMagicMode(false);
						setBlinkingMode(false);
						// Report about the event.
						setChanged();
						notifyObservers(new Integer(EAT_PILL));
					} else {
						// magic mode has been started
						if (!blinkingMode && magicModeEnd < now + MILLIS_BLINKING) {
							// blinking has to be started now
							blinkingMode = true;
							// Report about the event.
							setChanged();
							notifyObservers(new Integer(EAT_PILL));
						}
					}
				}
				// Takes the wanted direction only if it is walkable; otherwise it keeps going
				// straight.
				tryDirection(nextDirection);
	            // get position to jump to if set
				if (jumpToPosition) {
					pacman.setPosition(inputPosition);
	                // Just jump once.
					jumpToPosition = false;
				} else
					pacman.setPosition(getNewPosition());
				world.checkField();
				world.detectCollisions();
				break;
			// The remote mode skips the magic timer and the field and collision checks; those are
			// left to the controlling side.
			case MODE_REMOTE:
				// Try to set wanted input direction of local user.
				tryDirection(nextDirection);
	            // get position to jump to if set
				if (jumpToPosition) {
					pacman.setPosition(inputPosition);
	                // Just jump once.
					jumpToPosition = false;
				} else
					// Just move into the given direction
					pacman.setPosition(getNewPosition());
	            break;
			}
		}
		pacman.animate();
	}

	/**
	 * Implements the strategy used by the controller. A random walkable
	 * direction among forward and the two sides is chosen.
	 */
	private void makeAIMove() {
		int directions[] = { currentDirection, (currentDirection + 1) % 4,
				(currentDirection + 3) % 4 };
		// have to try all neighbours random
		int startDirection = PacmanMIDlet.random(3);
		// A dead end leaves only the way back.
		if (!tryDirection(directions[0]) && !tryDirection(directions[1]) && !tryDirection(directions[2]))
			directions[0] = directions[1] = directions[2] = (currentDirection + 2) % 4;
		// have to try all neighbours
		while (!tryDirection(directions[startDirection])) {
			startDirection = PacmanMIDlet.random(3);
		}
		if (nextDirection != currentDirection) {
			nextDirection = currentDirection;
			setChanged();
			notifyObservers();
		}
		pacman.setPosition(getNewPosition());
	}

	private int[] getNewPosition() {
		// Moving stays false when blocked, so animate shows the standing frame.
		pacman.setMoving(false);
		int[] position = pacman.getPosition();
		int[] referencePixel = { pacman.getRefPixelX(), pacman.getRefPixelY() };
		if (canWalk(currentDirection, position, referencePixel)) {
			switch (currentDirection) {
			case 0:
				position[1] -= STEP;
				pacman.setMoving(true);
				break;
			case 1:
				position[0] -= STEP;
				pacman.setMoving(true);
				break;
			case 2:
				position[1] += STEP;
				pacman.setMoving(true);
				break;
			case 3:
				position[0] += STEP;
				pacman.setMoving(true);
				break;
			}
		}
		return position;
	}

	/**
	 * Tries to set pacmans direction to a given value. If pacman cannot go into
	 * this direction because of wall collision, the direction of pacman is
	 * not set.
	 * 
	 * @param direction
	 *            The next direction to try.
	 * @return <code>true</code> has the direction been set?, otherwise
	 *         <code>false</code>.
	 */
	private boolean tryDirection(int direction) {
		int[] position = pacman.getPosition();
		int[] referencePixel = { pacman.getRefPixelX(), pacman.getRefPixelY() };
		if (canWalk(direction, position, referencePixel)) {
			// If so, take it as the current direction
			currentDirection = direction;
			pacman.setDirection(currentDirection);
			return true;
		}
		return false;
	}

	/**
	 * Determines if pacmans can walk on into the given direction.
	 * 
	 * @param direction
	 *            The next predicted direction.
	 * @param position
	 *            Position of pacman. Do not change.
	 * @param referencePixel
	 *            Reference pixel of pacman.
	 * @return true/false
	 */
	protected boolean canWalk(int direction, int[] position, int[] referencePixel) {
		int[] dimension = { pacman.getWidth()+2, pacman.getHeight()+2 };
		// Check the area next to pacman in the given direction
		switch (direction) {
		case 0:
			if (position[1] > 0
					&& !field.containsPacmanImpassableArea(referencePixel[0], referencePixel[1]-2, dimension[0],
							dimension[1])) {
				return true;
			}
			break;
		case 1:
			if (position[0] > 0
					&& !field.containsPacmanImpassableArea(referencePixel[0]-2, referencePixel[1],
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		case 2:
			if (position[1] < field.getHeight()
					&& !field.containsPacmanImpassableArea(referencePixel[0], referencePixel[1]+2,
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		case 3:
			if (position[0] < field.getWidth()
					&& !field.containsPacmanImpassableArea(referencePixel[0]+2, referencePixel[1],
							dimension[0], dimension[1])) {
				return true;
			}
			break;
		}
		return false;
	}

    
    /**
     * Ghost collided with pacman.
     * @param collisionObject the ghost's controller
     */
	public void onCollision(Controller collisionObject) {
		if (isInMagicMode()) {
			// Pacman eats the ghost.

			score += pacman.eaten++ * 10;
            World.sound.playEatGhost();
			// Report about the event.
			setChanged();
			notifyObservers(new Integer(EAT_GHOST));
		} else {
			setAlive(false);
		}
	}
    
	public void eatPill() {
		score++;
        World.sound.playEatShort();
	}

	/**
	 * Report about the event eat magic pill.
	 */
	public void eatMagicPill() {
		score += 5;
		// Eating another magic pill extends the end to a full 10 s from now, and ends any blinking.
		magicModeEnd = System.currentTimeMillis() + MILLIS_MAGICMODE;
		setMagicMode(true);
		setBlinkingMode(false);
		// Report about the event.
		setChanged();
		notifyObservers(new Integer(EAT_PILL));
	}

	/**
	 * Get method for the flag magic mode active.
	 * 
	 * @return <code>true</code> if magic mode is active.
	 */
	public boolean isInMagicMode() {
		return magicMode;
	}

	/**
	 * Get method for the flag magic mode blinking active.
	 * 
	 * @return <code>true</code> if magic mode blinking active.
	 */
	public boolean isInBlinkingMode() {
		return blinkingMode;
	}

	/**
	 * @param magicMode
	 *            the Magic Mode to set.
	 */
	public void setMagicMode(boolean magicMode) {
		if (magicMode)
			World.sound.playSiren();
		else
			World.sound.stopSiren();
		this.magicMode = magicMode;
	}

	/**
	 * @param blinkingMode
	 *            the Blinking Mode to set.
	 */
    public void setBlinkingMode(boolean blinkingMode)
    {
    	this.blinkingMode = blinkingMode;
    }
	
	/**
	 * Get method for the score storage.
	 * 
	 * @return Pacmans score.
	 */
	public int getScore() {
		return score;
	}

    
    
}
