package talvavel.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base sprite for pacman and ghosts; the alive flag starts true and is shared by both kinds.
 */
public abstract class Actor extends Sprite {

    /** The width of an actor sprite frame. */
    static final int WIDTH = 8;

    /** The height of an actor sprite frame. */
    static final int HEIGHT = 8;

    /** Store the canvas on which this actor will be drawn. */
    protected World canvas = null;

    /** Store the controller for this actor. */
    protected Controller controller;

    private boolean alive = true;

    public Actor(Controller controller, Image img, int w, int h) {
        super(img, w, h);
        this.controller = controller;
    }

    /**
     * Moves first, then lets the subclass wrap the actor across the field edge, so a jump always
     * sees the new position.
     */
    public void setPosition(int[] newPos) {
        setPosition(newPos[0], newPos[1]);
        handleJump();
    }

    /**
     * Check if the current actor is out of canvas device, and place to
     * corresponding location on canvas.
     */
    protected abstract void handleJump();

    /**
     * Get method for the position of this actor.
     * 
     * @return Position of this actor
     */
    public abstract int[] getPosition();

    /**
     * Get method for the current direction.
     * 
     * @return Direction of this actor.
     */
    public abstract int getDirection();

    /**
     * This methods return the game canvas.
     * 
     * @return the game canvas object
     */
    public World getCanvas() {
        return canvas;
    }

    /**
     * Get method for the controller.
     * @return controller
     */
    public Controller getController() {
        return controller;
    }

    /**
     * Tells whether the actor is moving.
     * 
     * @return <code>true</code> if moving, otherwise <code>false</code>
     */
    public abstract boolean isMoving();

    /**
     * Sets whether the actor is moving.
     * 
     * @param moving
     *            the value of the moving flag
     */
    public abstract void setMoving(boolean moving);

    /**
     * Set the new image and move to a new position.
     */
    public abstract void animate();

    /**
     * Resets the actor to its starting state.
     */
    protected abstract void reset();

    /**
     * Controllers read this through their own isAlive, which is why it stays protected.
     */
    protected boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }
    
}
