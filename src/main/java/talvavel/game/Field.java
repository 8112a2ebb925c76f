/*
 * Loads a tile map from a text resource, shows it as a TiledLayer of 10x10-pixel tiles, and
 * answers movement, sight and pill questions about it. loadMap reads the rows, parseLines turns
 * them into the static cellTiles grid and a new layer, and init copies that grid into the layer
 * and counts the pills. During play, eating changes only the layer and tells observers which tile
 * was eaten, so calling init again restores every pill. tick animates the magic pill, and the area
 * and sight checks read the layer's current cells.
 */
package talvavel.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;

import talvavel.PacmanMIDlet;
import talvavel.util.Observable;

public class Field extends Observable {
    /** field size in tiles */
    private int widthInTiles =0;
    private int heightInTiles=0;
    /** tile size */
    static final int TILE_WIDTH = 10;
    static final int TILE_HEIGHT = 10;
    

    /* Whose way an area is tested for */
    private static final int PACMAN =1;
    private static final int GHOST =2;

    /** map animated tiles */
     private static int[][] magicPill  = {{14,15},};

    /** map representation */
    private TiledLayer tiledLayer;
    private int tickCount=0;

    private int pills;
    
    /** game map tiles */
    private static int[][] cellTiles;
    /**
     * Static, so a new Field reloads whichever map was loaded last, starting with 1.map.
     */
    private static String currentMap = "1.map";
    
    Field() {
        loadMap(currentMap);
    }
    
    /**
     * Reads the resource one byte at a time, casts each byte to a char and splits rows at '\n'. A
     * missing resource or a read error keeps the rows read so far. A parse failure is swallowed
     * and leaves the previous grid and layer, and init then resets that layer and the pill count.
     */
    public void loadMap(String filename)
    {
        currentMap = filename;
        String fullPath = "/map/" + filename; 
        
        InputStream is = null;
        DataInputStream dis = null;
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();
        
        try {
            is = getClass().getResourceAsStream(fullPath);
            
            if(is != null) {
                dis = new DataInputStream(is);
                
                while(dis.available() > 0) {
                    
                    char c = (char)dis.read();
                    if(c == '\n') {
                        lines.addElement(buffer.toString());
                        // Empties the buffer for the next row, since capacity is never less than
                        // length.
                        buffer.delete(0, buffer.capacity());
                        continue;
                    }
                    buffer.append(c);
                }
                // A last row with no newline after it is a row too.
                if (buffer.toString().trim().length() > 0)
                    lines.addElement(buffer.toString());
                is.close();
            }
        } catch(IOException ex) {}
        try
        {
            parseLines(lines);
        }catch(IndexOutOfBoundsException e){}
        init();
       
        

    }
    /**
     * The first line is skipped, and each later line is one tile row. Width comes from the last
     * comma of the second line and assumes three characters per entry: for "13,13,13" the last
     * comma is at 5, so 5/3+2 = 3 columns. trim also drops a trailing carriage return.
     */
    private void parseLines(Vector lines) {
        Vector numbers = new Vector();

       int height = lines.size() - 1;
        String s = (String) lines.elementAt(1);
        int lastIndex = s.lastIndexOf(',');
        int width = (lastIndex/3)+2;

        int tiles[][] = new int[height][width];

        for(int l = 0; l < height; l++) {
            s = (String) lines.elementAt(l + 1);
            s = s.replace(',', ' ');
            s = s.trim();

            int i = 0;
            int j = 0;

            while((j = s.indexOf(' ', i)) != -1) {
                String t = s.substring(i, j).trim();
                if(t.length() > 0) {
                    numbers.addElement(new Integer(Integer.parseInt(t)));
                }
                i = j +1;
            }

            String t = s.substring(i, s.length()).trim();
            if(t.length() > 0) {
                numbers.addElement(new Integer(Integer.parseInt(t)));
            }

            // Only the first width numbers are used; extra ones are dropped and too few
            // throw IndexOutOfBoundsException.
            for(int col = 0; col < width; col++) {
                Integer n = (Integer) numbers.elementAt(col);
                tiles[l][col] = n.intValue();
            }

            numbers.removeAllElements();
        }

        // The size changes only together with the tiles, once the whole map has been read.
        heightInTiles = height;
        widthInTiles = width;
        cellTiles = tiles;
        tiledLayer = new TiledLayer(widthInTiles, heightInTiles, PacmanMIDlet.createImage("/res/field.png"), TILE_WIDTH, TILE_HEIGHT);
    }
    
    /**
     * Pills are cells 13 (normal) and -1 (magic, shown through the animated tile), so a row
     * 13,-1,12 adds two. The layer is rebuilt from cellTiles, which eating never changes.
     */
    void init(){

    	pills=0;
        tiledLayer.createAnimatedTile(magicPill[0][0]);

        for (int row=0;row<heightInTiles;row++){
            for (int column=0;column<widthInTiles;column++){
                if (cellTiles[row][column]==13 || cellTiles[row][column]== -1)
                        pills++;
                tiledLayer.setCell(column, row, cellTiles[row][column]);
            }
        }
    }
    
    void tick() {
		// The frame changes every second tick: ticks 0-1 show tile 14 and ticks 2-3 show tile 15.
		int tickState=tickCount++ >>1;
		tiledLayer.setAnimatedTile(-1,magicPill[0][ tickState % 2]);
	}
    
    
    boolean containsPacmanImpassableArea(int x, int y,int width,int height){
		return containsImpassableArea(x, y, width, height, PACMAN);
    }

    public boolean containsGhostImpassableArea(int x, int y,int width,int height){
		return containsImpassableArea(x, y, width, height, GHOST);
    }

    /**
     * Tests the tiles under a box centred on (x,y), shrunk by one pixel on each side so that
     * touching a wall edge does not block. For x=95 and width=10, both column bounds are 9. The
     * bounds are clamped to the map. Cells of 0 or below, and cells from cellNumber to 15, are
     * passable, so ghosts may also enter tile 12.
     */
    private boolean containsImpassableArea(int x, int y,int width,int height,int type){
        int  rowMin=(y-height/2 +1)/TILE_HEIGHT;
        int  rowMax=(y+height/2 -1)/TILE_HEIGHT;
        int  columnMin=(x-width/2 +1)/TILE_WIDTH;
        int  columnMax=(x+width/2 -1)/TILE_WIDTH;

        rowMin=(rowMin>0)?rowMin:0;
        rowMax=(rowMax <heightInTiles)?rowMax:heightInTiles-1;
        columnMin=(columnMin>0)?columnMin:0;
        columnMax=(columnMax <widthInTiles)?columnMax:widthInTiles-1;
        int cellNumber;
        if (PACMAN==type)
            cellNumber=13;
        else
            cellNumber=12;
        int cell;
		for(int row=rowMin;row<=rowMax;row++){
			for (int column=columnMin;column<= columnMax;column++){
				cell=tiledLayer.getCell(column,row);
				if ((cell <cellNumber || cell >15) && cell >0 ) 
		            return true;
		     }
		}
		return false;
	}

    /**
     * A pill tile 13 becomes empty tile 15, the count drops, and observers receive {column,row}.
     * Any other cell returns false and changes nothing.
     */
    public boolean eatPill(int column,int row){
        int cell = tiledLayer.getCell(column, row);
        if (cell==13){
            tiledLayer.setCell(column,row,15);
            pills--;
            int[] pill = {column,row}; 
            setChanged();
            notifyObservers(pill);
            return true;
        }
        return false;

    }

    /**
     * Works like eatPill, but for the animated magic pill cell -1.
     */
    public boolean eatMagicPill(int column,int row){
        int cell = tiledLayer.getCell(column, row);
        if (cell==-1){
            tiledLayer.setCell(column,row,15);
            pills--;
            int[] pill = {column,row}; 
            setChanged();
            notifyObservers(pill);
            return true;
        }
        return false;

    }

	int getPills() {
		return pills;
	}

    /**
     * The first pair is used as a tile column and row as given, and the second pair as pixels
     * converted into tiles. Sight exists only along one row or column. Tiles at most one apart
     * always see each other. Otherwise every tile strictly between them must pass Pacman's
     * movement rule, so tile 12 blocks sight.
     */
    boolean seePacman(int x, int y,int x2, int y2) {
		int column  =x;
		int row  =y;
		int column2 =x2 / TILE_WIDTH;
		int row2 =y2 / TILE_HEIGHT;
		int cell;
		int i;
		if (row==row2){
			if (column2 <column){
				i=column2;
				column2=column;
				column= i;
			}
			if (column2-column <=1) return true;//if difference <= 1 tile then  see
			for (i=1;i<column2-column;i++){
				cell=tiledLayer.getCell(column+i,row);
			    if ((cell <13 || cell >15) && cell >0) return false;
			}
			return true;
		} else
			if (column==column2){
			if (row2 <row){
				i=row2;
				row2=row;
				row= i;
			}
			if (row2-row <=1) return true;//if difference <= 1 tile then  see
			for (i=1;i<row2-row;i++){
                cell=tiledLayer.getCell(column,row+i);
				if ((cell <13 || cell >15) && cell >0 ) return false;
            }
			return true;
			} else  return false;

	}

	public int getWidth() {
		return tiledLayer.getWidth();
	}

	public int getHeight() {
		return tiledLayer.getHeight();
	}

	public TiledLayer getTiledLayer() {
		return tiledLayer;
	}
}
