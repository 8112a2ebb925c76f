/*
 * Draws a full-screen multiplayer lobby where the player picks a map (only as server) and one of
 * five actors, and passes each choice to the ChoosePlayer given to the constructor. The
 * constructor reads the map titles from /map/1.map, /map/2.map, … and cuts the actor icons. Each
 * paint rebuilds menuElement, which maps every visible row index to a MENU_ constant. keyPressed
 * reads selected through that table, so keys act on the layout of the most recent paint. Map and
 * actor occupancy are re-read from choosePlayer on every paint, and doUpdate repaints on each
 * notification.
 */
package talvavel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import talvavel.game.World;
import talvavel.network.ChoosePlayer;
import talvavel.util.Observable;
import talvavel.util.Observer;

public class ChoosePlayerCanvas extends Canvas implements Observer {
	
	/**
	 * Map titles in file order; element k belongs to map file k+1, matching the 1-based
	 * currentMap.
	 */
	private Vector maps = new Vector();
	/**
	 * 1-based map number, overwritten from choosePlayer.getSelectedMap() on each paint, so the
	 * value shown is whatever choosePlayer reports, even after LEFT/RIGHT changed it here.
	 */
	private int currentMap = 1;
	/**
	 * Index of the highlighted row in menuElement, not a MENU_ constant.
	 */
	private int selected = 0;
	private boolean server = false;
	
	/**
	 * Count of rows laid out by the last paint: 8 as server (map, five actors, Start, Cancel), 6
	 * otherwise; the initial 5 only applies before the first paint.
	 */
	private int menuElements = 5;
	
	/**
	 * Row-to-action table filled during paint; eight slots fit the largest (server) layout.
	 */
	private int[] menuElement = new int[8];
	
	private static final int TEXT_VSPACE = 15;
	private static final int IMAGE_VSPACE = 20;
	
	private ChoosePlayer choosePlayer;
	/**
	 * Slots 0-4 hold the normal icons in NAMES order, slots 5 and 6 the icons drawn for actors
	 * taken by someone else (6 for Pacman, 5 for the ghosts).
	 */
	private Image[] imageList = new Image[7];

        private static final String[] NAMES = new String[] {
            "Pacman",
            "Blinky",
            "Pinky",
            "Inky",
            "Clyde"
        };
        /**
         * Translates a row offset 0-4 into the World actor id used to index
         * choosePlayer.getActorList().
         */
        private static int[] actorMapping = new int[] {
            World.PACMAN,
            World.BLINKY,
            World.PINKY,
            World.INKY,
            World.CLYDE
        };
        
	private static final int IMAGE_DISABLED = 6;
	/**
	 * World id of the actor picked on this device, or -1; lets paint and keyPressed tell our own
	 * taken actor from one held by another player.
	 */
	private int selectedActor = -1;
	
	// Menuelement identifier
	private static final int
            MENU_MAP = 0,
            MENU_START = 1,
            MENU_CANCEL = 2,
            MENU_PACMAN = 3,
            MENU_BLINKY = 4,
            MENU_PINKY = 5,
            MENU_INKY = 6,
            MENU_CLYDE = 7;
	
	public ChoosePlayerCanvas(ChoosePlayer choosePlayer) {
		this.choosePlayer = choosePlayer;
		setFullScreenMode(true);
		
		// Cuts seven 14x14 icons from one strip: icon i starts at x = i*14, so the strip must be
		// at least 98 pixels wide.
		for (int i = 0; i < 7; i++) {
			imageList[i] = Image.createImage(PacmanMIDlet
			        .createImage("/res/bigghost.png"), i*14, 0, 14, 14,
					Sprite.TRANS_NONE);
		}

		server = choosePlayer.isServer();
		InputStream is = null;
		int nr = 1;

		// Probes map files 1, 2, 3, … and stops at the first missing one, so the numbering must
		// have no gaps; the final pass is the one that finds null.
		do {
			String fullPath = "/map/" + nr + ".map";
			is = this.getClass().getResourceAsStream(fullPath);

			if (is != null) {
				// read the name of the level file
				int ch;
				StringBuffer sb = new StringBuffer();
				try {
					// Only the first line, the map title, is kept; the rest of the file is not
					// read.
					while ((ch = is.read()) != '\n') {
						sb.append((char) ch);
					}
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				maps.addElement(sb.toString());
			}
			nr++;
		} while (is != null);
	}
	
	/**
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString("Multiplayer", width/2, 0, Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getDefaultFont());

		// Layout starts at y = 25 under the title: the map row sits at 25, and the actors start at
		// 55 in 20-pixel steps (55, 75, …, 135).
		int currentHeight = 10 + TEXT_VSPACE;
                int currentItem = 0;

		currentMap=choosePlayer.getSelectedMap();
		
		// Only the server can change the map, so only then is the map line a selectable row; on a
		// client row 0 is Pacman.
		if (server) {
                    menuElement[currentItem] = MENU_MAP;
                    // currentItem++ compares this row's index and advances in one step, so the
                    // order of these blocks sets the row numbering that keyPressed relies on.
                    if (selected == currentItem++) {
			g.setColor(0xAAAAAA);
			g.fillRect(0, currentHeight, width, 18);
			g.setColor(0);
			
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// The arrows show which ways the map can still move: with three maps, currentMap 1
			// reads "Title >>>" and currentMap 3 reads "<<< Title".
			g.drawString("" + (currentMap == 1 ? "" : "<<< ") + maps.elementAt(currentMap-1) + (currentMap == maps.size() ? "" : " >>>"), width/2, currentHeight, Graphics.HCENTER | Graphics.TOP);
			g.setFont(Font.getDefaultFont());
                    } else {
			g.drawString((String)maps.elementAt(currentMap - 1), width/2, currentHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    g.drawString((String)maps.elementAt(currentMap - 1), width/2, currentHeight, Graphics.HCENTER | Graphics.TOP);
                }
		
		currentHeight += TEXT_VSPACE;
		currentHeight += TEXT_VSPACE;

		int[] actorList = choosePlayer.getActorList();
		for (int i = 0; i < 5; i++)
		{
                    menuElement[currentItem] = MENU_PACMAN + i;
                    if (selected == currentItem++) {
			g.setColor(0xAAAAAA);
			g.fillRect(0, currentHeight - 2, width, 18);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
                    } else {
			g.setColor(0xFFFFFF);
                    }
                    g.drawString(NAMES[i], 30, currentHeight, Graphics.LEFT | Graphics.TOP);
                    g.setFont(Font.getDefaultFont());
                        
                    // A value other than -1 means the actor is taken: our own pick gets a white
                    // frame and its normal icon, and someone else's gets the disabled icon.
                    if (actorList[actorMapping[i]] != -1)
                    {
			if (selectedActor == actorMapping[i])
			{
                            g.setColor(0xFFFFFF);
                            g.drawRect(0, currentHeight - 2, width - 1, 18);
                            g.drawImage(imageList[i], 10, currentHeight, Graphics.LEFT | Graphics.TOP);
                        }
			else
			{
                            g.drawImage(i == 0 ? imageList[IMAGE_DISABLED]: imageList[IMAGE_DISABLED-1], 10, currentHeight, Graphics.LEFT | Graphics.TOP); 
                        }
			g.setColor(0x707070);
                    }
                    else
                    {
                        g.drawImage(imageList[i], 10, currentHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    currentHeight += IMAGE_VSPACE;
                    g.setColor(0xFFFFFF);
		}
			
                if (server) {
                    // Start and Cancel are anchored to the bottom edge (height-30 and height-15),
                    // whatever the height of the actor list.
                    currentHeight = height - TEXT_VSPACE * 2;
                    menuElement[currentItem] = MENU_START;
                    if (selected == currentItem++) {
			g.setColor(0xAAAAAA);
			g.fillRect(0, currentHeight, width, 18);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
                    }
                    g.drawString("Start", width/2, currentHeight, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(Font.getDefaultFont());
                    g.setColor(0xFFFFFF);
                }
		
		currentHeight = height - TEXT_VSPACE;
		menuElement[currentItem] = MENU_CANCEL;
                
		if (selected == currentItem++) {
			g.setColor(0xAAAAAA);
			g.fillRect(0, currentHeight, width, 18);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
		}
		g.drawString("Cancel", width/2, currentHeight, Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getDefaultFont());
		g.setColor(0xFFFFFF);
		// Used to clamp DOWN; for example, as client currentItem ends at 6, so selected can reach
		// 5, the Cancel row.
		menuElements = currentItem;
	}
	
	/**
	 * True when the actor with World id type is still free, that is, when its slot in the actor
	 * list is -1.
	 */
	public boolean isEnable(int type)
	{
            int[] actorList = choosePlayer.getActorList();
            
            return actorList[type] == -1;
	}
	
	/**
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public void keyPressed(int keyCode) {
		// Every action goes through menuElement[selected], so what a row means comes from the last
		// paint; the repaint at the end rebuilds the table for the next key.
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			if (selected > 0)
			{
				selected--;
			}
			break;
		case Canvas.LEFT:
                    // Left and right act only on the map row and only for the server, keeping
                    // currentMap within 1..maps.size() before passing it to selectMap.
                    switch (menuElement[selected]) {
                    case MENU_MAP:
			if (server && currentMap > 1)
			{
                            choosePlayer.selectMap(--currentMap);
			}
			break;
                    }
                    break;
		case Canvas.RIGHT:
                    switch (menuElement[selected]) {
                    case MENU_MAP:
			if (server && currentMap < maps.size())
			{
                            choosePlayer.selectMap(++currentMap);
			}
			break;
                    }
                    break;
		case Canvas.DOWN:
			if (selected < menuElements -1)
			{
				selected++;
			}
			break;
		case Canvas.FIRE:
                    switch (menuElement[selected]) {
                    case MENU_START:
			choosePlayer.startGame();
			break;
                    case MENU_CANCEL:
			choosePlayer.cancel();
			break;
                    // Actor rows toggle: a free actor is claimed, pressing again on our own actor
                    // releases it, and an actor held by someone else is ignored.
                    case MENU_PACMAN:
			if (isEnable(World.PACMAN)) {
                            selectedActor = World.PACMAN;
                            choosePlayer.choose(World.PACMAN);
                            break;
                        }
                        else if (selectedActor == World.PACMAN)
                        {
                            selectedActor = -1;
                            choosePlayer.dechoose();
                            break;
                        }
                        break;
                    case MENU_BLINKY:
			if (isEnable(World.BLINKY)) {
                            selectedActor = World.BLINKY;
                            choosePlayer.choose(World.BLINKY);
                            break;
                        }
                        else if (selectedActor == World.BLINKY)
                        {
                            selectedActor = -1;
                            choosePlayer.dechoose();
                            break;
                        }
			break;
                        
                    case MENU_PINKY:
			if (isEnable(World.PINKY))
			{
                            selectedActor = World.PINKY;
                            choosePlayer.choose(World.PINKY);
                            break;
                        }
                        else if (selectedActor == World.PINKY)
                        {
                            selectedActor = -1;
                            choosePlayer.dechoose();
                            break;
                        }
			break;
                    case MENU_INKY:
			if (isEnable(World.INKY))
			{
                            selectedActor = World.INKY;
                            choosePlayer.choose(World.INKY);
                            break;
                        }
                        else if (selectedActor == World.INKY)
                        {
                            selectedActor = -1;
                            choosePlayer.dechoose();
                            break;
                        }
			break;
                    case MENU_CLYDE:
			if (isEnable(World.CLYDE))
			{
                            selectedActor = World.CLYDE;
                            choosePlayer.choose(World.CLYDE);
                            break;
                        }
                        else if (selectedActor == World.CLYDE)
                        {
                            selectedActor = -1;
                            choosePlayer.dechoose();
                            break;
                        }
			break;
                    }
                    break;
		}
		repaint();
	}
	
	/**
	 * Repaints on any notification, so the next paint re-reads the actor list and the selected map
	 * from choosePlayer.
	 */
	public void doUpdate(Observable o, Object arg) {
		repaint();
	}

}
