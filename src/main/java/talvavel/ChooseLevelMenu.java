package talvavel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the levels found as /map/1.map, /map/2.map and so on, showing each file's first line as
 * its name.
 */
class ChooseLevelMenu extends List implements CommandListener {
     
    private PacmanMIDlet midlet;
    
    /** The title of the Screen. */
    private final static String title = "Pac-Man";
    
    /** The path of the location of the level project.*/
    private final String path = "/map/";
    
    /** The ending of level files. */
    private final String ending = ".map";
    
    /** BACK command. */
    private Command backCommand;
    
    /** improved SelectCommand. */
    private Command startCommand;
    
    /** The level count. */
    private int levelCount = 0;

    /**
     * Creates the Level Menu.
     * @param midlet the controlling midlet
     */
    public ChooseLevelMenu(PacmanMIDlet midlet) {
        super(title, List.IMPLICIT);
        this.midlet = midlet;

        int nr = 1;
        InputStream is = null;

        // Probes numbered files until the first missing one, so a gap in the numbering hides every
        // later level.
        do {
            String fullPath = path + nr + ending;
            is = this.getClass().getResourceAsStream(fullPath);
            
            if (is != null) {
                levelCount++;

                // read the level file
                DataInputStream dis = new DataInputStream(is);
                StringBuffer buffer = new StringBuffer();
                
                try {
                    // Reads up to the first newline or end of available data; each byte becomes
                    // one char, so only single-byte text shows correctly.
                    while (dis.available() > 0) {
                        char c = (char) dis.read();
                        if (c == '\n') break;                        
                        buffer.append(c);
                    }
                    
                    // A read error is ignored and the list entry gets whatever was read before the
                    // failure.
                    is.close();
                    dis.close();
                } catch (IOException e) {
                }
                
                // append the first line of the level file
                append(buffer.toString(), null);
                
            }
            
            nr++;
        } while (is != null);

        // create Back Command
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        
        startCommand = new Command("Start", Command.SCREEN, 1);
        addCommand(startCommand);

        setCommandListener(this);
    }

    /**
     * Process the COMMAND selected.
     * @param c the command selected
     * @param d the display
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            midlet.pacmanMenuBack();
        } else if (c == startCommand || c == List.SELECT_COMMAND) {
            // List index 0 is level 1, so the file name is index + 1 followed by ".map". This
            // relies on entries staying in the order they were probed.
            midlet.loadLevel(getSelectedIndex()+1 +".map");
            midlet.startNewGame();
        }
    }
    
    
}
