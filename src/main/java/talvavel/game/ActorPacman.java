package talvavel.game;

import javax.microedition.lcdui.game.Sprite;

import talvavel.PacmanMIDlet;

/**
 * Pacman acts as protagonist in the game and moves through the world.
 * <p>
 * Pacman does not "collide" with objects in the sense of being stopped by them,
 * he will pass through them. He will die if within collision radius to a ghost.
 * <p>
 * This class also draws Pacman on the screen.
 */
class ActorPacman extends Actor {

    /** The duration of the vibration in milliseconds. */
    static final int VIBRATION_MILLIS = 200;
    
	/** The field pacman moves on. */
	private final Field field;

    /** Store the animation. */
    private int[][] animations =
        {
            { 0 }, 
            { 1, 2, 3, 4, 3, 2},
            { 4, 4, 3, 3, 2, 2, 1, 1, 5,5,6,6,7,7,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8 }
        };
        
	/** Pacman animation sequence: standing. */
	private static final int STAND = 0;
	
	/** Pacman animation sequence: (running). */
	private static final int RUN = 1;
	
	/** Pacman animation sequence: death. */
	private static final int DIE = 2;

	/** Temporary storage of direction. */
	private int currentDirection = 1;

	/**
	 * Multiplier for ghost-eating score; reset sets it to 1 so the first ghost gives 10, the next
	 * 20, and so on.
	 */
	int eaten;
	
    private boolean isMoving = true;

    /** flag: Is animating death at the moment? */
    private boolean animatingDeath = false;
    
    /** flag: Is animating running (pacman open mouth) at the moment? */
    private boolean animatingRunning = true;

    /** Position in the map */
    public int mapX = 0;
    public int mapY = 0;

    
    ActorPacman(World canvas, ControllerPacman controller) {

        super(controller,  PacmanMIDlet.createImage("/res/pacman.png"), WIDTH,
            HEIGHT);
        defineCollisionRectangle(2, 2, 4, 4);
        defineReferencePixel(4, 4);
        field = canvas.getField();
        this.canvas = canvas;
        reset();
        controller.setActor(this);
    }

    /**
     * Regulary the field edges make pacman jump from one side to the other.
     */
    protected void handleJump() {
        // Handle jumping from right to left and the other way around..
        int x = getRefPixelX();
        int y = getRefPixelY();
        // Wraps when the reference pixel is within 7 pixels of an edge; landing at width-9 or 9
        // sits outside the opposite margin, so it does not wrap straight back.
        if (x <= WIDTH-1) {
            setRefPixelPosition(field.getWidth()-(WIDTH+1), y);
        }
        if (x >= field.getWidth()-(WIDTH-1)) {
            setRefPixelPosition(WIDTH+1, y);
        }
    }

    /**
     * @see talvavel.game.Actor#getPosition()
     */
    public int[] getPosition() {
        int[] result = { getX(), getY() };
        return result;
    }

    /**
     * This sets the direction this pacman is heading to.
     * 
     * @param i
     *            the new direction for pacman.
     */
    public void setDirection(int i) {
        currentDirection = i;
    }

    /**
     * @see talvavel.game.Actor#getDirection()
     */
    public int getDirection() {
        return currentDirection;
    }

    /**
     * Run the death animation.
     */
    private void animateDeath() {
        if (!animatingDeath) {
            setFrameSequence(animations[DIE]);
            animatingDeath = true;
        }
        // Stops two frames early so that most of the long tail of 8s in the death sequence is
        // played before the respawn.
        if (getFrame() < getFrameSequenceLength() - 2) {
            nextFrame();
        } else {
            controller.setAlive(true);
            animatingDeath = false;

            // Respawn point after the death animation.
            setRefPixelPosition(94, 124);

            // Running.
            setFrameSequence(animations[RUN]);
        }
    }

    /**
     * @see talvavel.game.Actor#animate()
     */
    public void animate() {
    	
        if (!isAlive()) {
            animateDeath();
        }
        else if (isMoving()) {
            advanceRunningAnimation();
        }
        else {
            setStandingAnimation();
        }        
    }

    /**
     * Advances the running animation by one frame.
     */
    protected void advanceRunningAnimation() {
        rotatePacman();
        // Restarts the run sequence only after a standing phase, so the mouth cycle continues
        // smoothly while moving.
        if (!animatingRunning) {
            animatingRunning = true;
            setFrameSequence(animations[RUN]);
        }        
        nextFrame();
    }

    /**
     * Shows the standing frame.
     */
    protected void setStandingAnimation() {
        rotatePacman();
        setFrame(animations[STAND][0]);
        animatingRunning = false;
    }

    private void rotatePacman() {
        // The sprite image faces left (direction 1); up, right and down are rotations of it.
        if (currentDirection == 0) {
            setTransform(Sprite.TRANS_ROT90);
        }
        else if (currentDirection == 3) {
            setTransform(Sprite.TRANS_ROT180);
        }
        else if (currentDirection == 2) {
            setTransform(Sprite.TRANS_ROT270);
        }
        else {
            setTransform(Sprite.TRANS_NONE);
        }
    }

    /**
     * @see talvavel.game.Actor#isMoving()
     */
    public boolean isMoving() {
        return isMoving;
    }
    
    /**
     * Set (start/stop) animation. Used for setting animation on.
     * 
     * @param isMoving
     *            <code>true</code> to start animation, <code>false</code> to
     *            stop animation
     */
    public void setMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }

    /**
     * @see talvavel.game.Actor#reset()
     */
    protected void reset() {
        // Also notifies the controller's observers of the new direction.
        controller.setNextDirection(1);
        setAlive(true);
        isMoving = true;
        eaten=1;
        setFrameSequence(animations[RUN]);
    }

}
