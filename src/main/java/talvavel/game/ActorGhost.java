package talvavel.game;

import talvavel.PacmanMIDlet;

/**
 * Ghost model class.
 */
class ActorGhost extends Actor {

    /** Frames passed since the ghost was eaten. */
    public int frameCount = 0;

    private Field field;

    /** Definition of sprite frames id's */
    private int[][][] animations = {
			{ { 0 }, { 1 }},
			{ { 2 }, { 3 }},
			{ { 4 }, { 5 }},
			{ { 6 }, { 7 }},
			{ { 8 }, { 9 }}, // magic
			{ { 10 }, { 11 }}, // dead
			{ { 12 }, { 13 }}, // magic (blinking)
	};

    private int animationID;

    private int currentDirection = 1;

    private byte ghostID = 0;

    /**
     * Creates a sprite corresponding to the image.
     */
    ActorGhost(World canvas, byte number, ControllerGhost controller) {
        super(controller, PacmanMIDlet.createImage("/res/ghost.png") , WIDTH, HEIGHT);
        defineCollisionRectangle(2, 2, 4, 4);
        defineReferencePixel(4, 4);
        this.canvas = canvas;
        ghostID = number;
        animationID = number;
        setFrame(animations[animationID][1][0]);
        field = canvas.getField();
        controller.setActor(this);
    }

    /**
     * get method for the ghosts position.
     * 
     * @return Position of this ghost
     */
    public int[] getPosition() {
        int[] result = { getX(), getY() };
        return result;
    }

    /**
     * Regulary the field edges make the ghost jump from one side to the other.
     */
    protected void handleJump() {
        // Wraps within a 5 pixel margin; landing at width-6 or 6 keeps the ghost out of the
        // opposite margin, so it does not bounce back on the next move.
        if (getRefPixelX() <= 5) {
            setRefPixelPosition(field.getWidth()-6, getRefPixelY());
        }
        if (getRefPixelX() >= field.getWidth()-5) {
            setRefPixelPosition(6, getRefPixelY());
        }
    }

    /**
     * Get method for the ghosts direction.
     * 
     * @return Direction of this ghost
     */
    public int getDirection() {
        return currentDirection;
    }

    /**
     * Resets this actor.
     */
    protected void reset() {
        // Respawn point used after the recovery delay in ControllerGhost.
        setRefPixelPosition(95, 106);
        setAlive(true);
    }

    int blinkCount=0;
    /**
     * Counter cycles each call: calls 5, 10, 15 return false, giving a short off phase in the
     * blinking animation.
     */
    private boolean blinkOn()
    {
    	// every 5th is off
    	return (++blinkCount % 5) != 0;
    }
    
    /**
     * Set the new image and move to a new position.
     */
    public void animate() {
    	// animation 5: dead
    	// animation 4: magic
    	// animation 6: magic (blinking)
    	// default animation
    	animationID = ghostID;
    	// Dead wins over magic mode; each animation row holds the up frame and the
    	// other-directions frame.
    	if (!isAlive())
    		animationID = 5;
    	else if (canvas.isInMagicMode())
    	{
    		if (canvas.isInBlinkingMode() && blinkOn())
    			animationID = 6;
    		else
    			animationID = 4;
    	}
    	
    	// Row index 1 is used only for direction 0 (up); every other direction shows index 0.
    	if (currentDirection == 0)
    		setFrame(animations[animationID][1][0]);
    	else
    		setFrame(animations[animationID][0][0]);
    }

    /** Store if the actor is moving. */
    private boolean isMoving = false;

    /**
     * Tells whether the actor is moving.
     * 
     * @return <code>true</code> if moving, otherwise <code>false</code>.
     */
    public boolean isMoving() {
        return isMoving;
    }

    /**
     * Sets the actors as moving.
     * 
     * @param b
     *            the value of the moving flag.
     */
    public void setMoving(boolean b) {
        isMoving = b;
    }

    /**
     * This sets the direction this actor is heading to.
     * 
     * @param i
     *            the new direction for this actor.
     */
    public void setDirection(int i) {
        currentDirection = i;
    }

    protected byte getId() {
    	return ghostID;
    }

}
