/*
 * Runs the game on a full-screen GameCanvas that holds the field, five figures and their
 * controllers, and draws and steps them on two threads. start launches the animator, whose run
 * shows a three-second level banner before it starts the logic thread. Both threads then loop at
 * 75 ms per tick for as long as their thread field still names them, so stop ends them by clearing
 * those fields. Each logic tick checks for game over or a cleared map, animates the field, turns
 * the accelerometer reading into a direction for the player's controller, and lets every
 * controller move.
 */
package talvavel.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

import talvavel.PacmanMIDlet;

public class World
	extends GameCanvas
	implements Runnable
{
	private Accelerometer sensor;
	/** movement directions */
    public static final int UP = 0;
    public static final int LEFT = 1;
    public static final int DOWN = 2;
    public static final int RIGHT = 3;
    public static final int NONE = 9;
    
    public static final int CLYDE = 0;
    public static final int BLINKY = 1;
    public static final int PINKY = 2;
    public static final int INKY = 3;
    public static final int PACMAN = 4;
	
	private static final int MILLIS_PER_TICK_DRAW = 75; 
	private static final int MILLIS_PER_TICK_LOGIC = 75; 
	
	private PacmanMIDlet midlet; 
	private Field field;
	private LayerManager layerManager;
	private int myActor;
	private Actor actors[] = new Actor[5];
	private Controller controller[] =new Controller[5];
	private Controller inputHandler;
	private ControllerPacman pacman;
	
	public static Sound sound = new Sound(); 
	
	private final Graphics  graphics;
	private long gameDuration;
	private long startTime;
	private volatile Thread animationThread = null;
	private Thread logicThread = null;
	
	private int live;
	private int level;
	private final int STARTDELAY = 3;

	public World(PacmanMIDlet midlet, Accelerometer sensor) {
		super(true);
		this.midlet = midlet;
		this.sensor = sensor;
		setFullScreenMode(true);
		graphics = getGraphics();
		layerManager = new LayerManager();
		field = new Field();
        
        actors[PACMAN] = new ActorPacman(this, new ControllerPacman(field, this));
        for (byte i=0;i<4;i++){ 
        		actors[i] = new ActorGhost(this, i, new ControllerGhost(field));
        }
        
        for (int i=0; i<5; i++){
        	controller[i] =  actors[i].getController();
            layerManager.append(actors[i]);
        }
        pacman = (ControllerPacman)controller[PACMAN];
        init();
    	// The map is appended after the figures, so it is painted behind them, because
    	// LayerManager draws index 0 on top.
    	layerManager.append(field.getTiledLayer());
    }
	
	public void setActor(int actor){
		myActor = actor;
        // Every figure is played by the computer (AI mode 0) until a player takes it.
        for (int i=0; i<5; i++) controller[i].setAIMode(Controller.MODE_AI);
        controller[myActor].setAIMode(Controller.MODE_USER);
		inputHandler = controller[actor];
	}
	
	public void keyPressed(int keyCode) {
		// Any negative key code pauses the game and returns to the menu.
		if (keyCode < 0) {
			stop();
	        midlet.pacmanCanvasMenu();
		}
	}
	
    public void init(){
        level=0;
        live=3;
		level_init();
    }
	
    public void init_MP() {
        level=0;
        live=3;
        level_init();
    }
    
    /**
     * Field.loadMap creates a new TiledLayer, so the old layer is removed and the new one is
     * appended last to keep it behind the figures.
     */
    public void loadMap(String filename) {
		layerManager.remove(field.getTiledLayer());
    	field.loadMap(filename);
    	layerManager.append(field.getTiledLayer());
    }
	
    /**
     * Called at start and whenever the map is cleared. It raises the level, restores all pills
     * from the stored grid and puts the figures back on their start pixels.
     */
    private void level_init() {
        level++;
        field.init();
        actors[PACMAN].setRefPixelPosition(94,124);	//94,124
    	actors[BLINKY].setRefPixelPosition(96,84);	//96,84
        actors[INKY].setRefPixelPosition( 85,106);	//85,106
        actors[PINKY].setRefPixelPosition(95 ,106);	//95,106
        actors[CLYDE].setRefPixelPosition(105,106);	//105,106
        pacman.reset();
    }
    
    
	public synchronized void start() {
		Runnable gameLogic = new Runnable() { // gameLogic
			public void run() {
				while (logicThread == Thread.currentThread()) {
					long startTimeLogic = System.currentTimeMillis();
					updateGameState();
					handleInput();
					long timeTakenLogic = System.currentTimeMillis() - startTimeLogic;
					if( timeTakenLogic < MILLIS_PER_TICK_LOGIC) {
						// Waits on the Runnable itself for the rest of the tick, so logic that
						// took 20 ms waits 55 ms.
						synchronized (this) {
							try {
								this.wait(MILLIS_PER_TICK_LOGIC - timeTakenLogic);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
		animationThread = new Thread(this); // animator
		logicThread = new Thread(gameLogic); // gameLogicThread
		animationThread.start();
		sound.playMusic();
		sound.playOpening();
		// Subtracting the stored duration lets the game clock continue across a stop and restart
		// instead of starting again from zero.
		startTime = System.currentTimeMillis() - gameDuration;
	}
	
    public synchronized void stop() {
        // Only the thread fields are cleared here; each loop finishes its current tick and then
        // exits.
        gameDuration = System.currentTimeMillis() - startTime;
        animationThread = null;
        logicThread = null;
        sound.stopMusic();
    }

    /**
     * Each second redraws the frame with the level banner, so the countdown is visible before play
     * starts.
     */
    private void delay(int seconds) {
    	int counter = 0;
    	while( counter < seconds ) {
    		counter++;
    		draw();
    		draw_level();
    		flushGraphics();
    		synchronized (this) {
    			try {
					this.wait(1000); //delay 1 second
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    }
	
	public void run() {
		delay(STARTDELAY);
		// A stop during the countdown ends this animator before its game logic starts.
		synchronized (this) {
			if (animationThread == Thread.currentThread())
				logicThread.start();
		}
		while (animationThread == Thread.currentThread()) {
			long startTime = System.currentTimeMillis();
			if( isShown()) {
				draw();
				flushGraphics();
			}
			long timeTaken =  System.currentTimeMillis() - startTime;
			if( timeTaken < MILLIS_PER_TICK_DRAW) {
				synchronized (this) {
					try {
						this.wait(MILLIS_PER_TICK_DRAW - timeTaken);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}	
	}

    public void handleInput(){
    	int direction = NONE;
    	// The first matching test wins, in the order up, left, down, right. A reading within ±2 on
    	// both axes gives NONE. Positive X selects LEFT.
    	if(sensor.m_accY < -2)
    		direction = UP;
    	else if(sensor.m_accX > 2)
    		direction = LEFT;
    	else if(sensor.m_accY > 2)
    		direction = DOWN;
    	else if(sensor.m_accX < -2)
    		direction = RIGHT;
    	
		// NONE never overwrites the stored direction, so holding the device level keeps the last
		// tilt.
		if (inputHandler.getNextDirection()!=direction && direction!= NONE)
			inputHandler.setNextDirection(direction);
     
        // Every controller moves once per tick, in index order: Clyde, Blinky, Pinky, Inky,
        // Pacman.
        for (int i=0;i<5;i++){
        	controller[i].makeMove();
        
        }
	}
    
    private void updateGameState() {
		if (live == 0)
			midlet.pacmanCanvasGameOver(pacman.getScore());
		// No pills left means the level is won, and level_init refills them.
		if (field.getPills()==0)
			level_init();
		field.tick();
	}
    
    public Field getField(){
    	return field;
    }
	int getPacmanX() {
		return actors[PACMAN].getRefPixelX();
	}

	int getPacmanY() {
		return actors[PACMAN].getRefPixelY();
	}
	boolean isPacmanDead() {
		return !actors[PACMAN].isAlive();
	}
	
	void setKill() {
    	live--;
	}
	
	void vibrate(int millis) {
		midlet.vibrate(millis);
	}
  
    private void draw() {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, width, height);
        
        //scrolling
        int dx=origin(actors[myActor].getX()+actors[myActor].getWidth()/2,field.getWidth(),width);
        int dy=origin(actors[myActor].getY()+actors[myActor].getHeight()/2,field.getHeight(),height-13);

        graphics.setClip(dx,dy,field.getWidth(),field.getHeight());
        graphics.translate(dx, dy);
        layerManager.paint(graphics, 0, 0);
        graphics.translate(-dx, -dy);



        graphics.setClip(0,0,width,height);
        graphics.setColor(0x00000000);
        // Blacks out the score bar over any part of the map drawn there, then right-aligns the
        // score in it.
        graphics.fillRect(0 ,height-13,width,13);
        graphics.setColor(0x00FFFFFF);
        graphics.setFont(Font.getDefaultFont());
        graphics.drawString(Integer.toString(pacman.getScore()),width-1,height,Graphics.RIGHT |Graphics.BOTTOM);
        
        graphics.setColor(0x00FFFF00);
        int yPos = getHeight() -10;
        int xPos = 0;
        // Draws one 7x7 yellow arc per remaining life, 10 px apart. The 270° sweep starting at 45°
        // leaves a mouth gap.
        for( int livePrint = live; livePrint > 0; livePrint--)
        {
        	graphics.fillArc( xPos, yPos, 7, 7, 45 , 270 );
        	xPos += 10;
        }
	}
	
    /**
     * The text is drawn in black one pixel off in four directions before the yellow copy, which
     * outlines it so it stays readable over the map.
     */
    private void draw_level() {
        String slevel="Level "+Integer.toString(level);
        
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
        int centerX = getWidth()/2;
        int centerY =  getHeight()/2;
        graphics.setColor(0x00000000);
        graphics.drawString(slevel, centerX, centerY - 1, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.drawString(slevel, centerX, centerY + 1, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.drawString(slevel, centerX - 1, centerY, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.drawString(slevel, centerX + 1, centerY, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.setColor(0x00FFFF00);
        graphics.drawString(slevel, centerX, centerY, Graphics.BOTTOM
                | Graphics.HCENTER);

    }
	
    private int origin(int focus,int fieldLength,int screenLength){
    	/**calculates the origin coordinate fo the point <br>
    	* @param focus - coordinate of the point
    	* @param fieldLength - height or width of the field
    	* @param screenLength	- height or width of the screen
    	*/	
    	int origin; 
		// When the map is smaller than the screen, it is centred: a field of 190 on a screen of
		// 240 gives 25. Otherwise the origin keeps the focus in mid-screen, clamped so that no
		// empty border shows. With screen 176, field 200 and focus 150, the focus is at least
		// 200-88=112, so the origin is 176-200=-24.
		if (screenLength>=fieldLength) 
    	    origin=(screenLength-fieldLength)/2;
    	else
            if (focus <= screenLength / 2)		
                origin=0;
            else if (focus >=fieldLength-screenLength /2 ) 
                origin= screenLength -fieldLength;
            else 
                origin= screenLength/2-focus;
		return origin;
	}

	public Controller[] getController() {
		return controller;
	}
	
	public boolean isInBlinkingMode(){
		return pacman.isInBlinkingMode();
	}
	
	public boolean isInMagicMode(){
		return pacman.isInMagicMode();
	}
	
    public int getScore(){
		return pacman.getScore();
	}
    
	public void checkField() {
		// Pacman's tile comes from his reference pixel. The tile is emptied in every mode, but a
		// remote Pacman's controller is not credited for it.
		int mapX = actors[PACMAN].getRefPixelX()/Field.TILE_WIDTH;
		int mapY = actors[PACMAN].getRefPixelY()/Field.TILE_HEIGHT;
		if (field.eatPill( mapX, mapY) && pacman.getAIMode()!=Controller.MODE_REMOTE)
                pacman.eatPill();
		if (field.eatMagicPill( mapX, mapY)&& pacman.getAIMode()!=Controller.MODE_REMOTE)
			pacman.eatMagicPill();
    }	

	public void detectCollisions() {
		// Only the four ghosts are tested, using bounding boxes rather than pixels, and only
		// living ones count. Both sides' controllers are told of the collision so that each can
		// react.
		for (int i=0; i<4;i++)
        if (actors[PACMAN].collidesWith(actors[i], false) && actors[i].isAlive())
		{
            pacman.onCollision(controller[i]);
			controller[i].onCollision(pacman);
        }
	}
	
}
