/*
 * Shows the main menu as an implicit list and turns each chosen entry into the matching
 * PacmanMIDlet callback. Entries are identified by their text, because a Continue entry is
 * inserted at the top and removed again as a game is paused or ended. The singlePlayer flag
 * records the kind of game last chosen, and it decides whether showContinueOption may add
 * Continue.
 */
package talvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class PacmanMenu extends List implements CommandListener
{
    private static final String title = "Pac Man";
    private static final String newgame = "New Singleplayer Game";    
    private static final String continuegame = "Continue";
    private static final String newserver = "Start MultiplayerGame";
    private static final String newclient = "Join MultiplayerGame";
    private static final String highscore = "High Score";
    private static final String instructions = "Instructions";
    private static final String setup = "Setup";
    
    private PacmanMIDlet midlet;

    private Command exitCommand;

    private boolean gameActive = false;
    private boolean singlePlayer = false;
    

    PacmanMenu(PacmanMIDlet midlet)
    {
        super(title, List.IMPLICIT);
        this.midlet = midlet;

        append(newgame, null);
        append(newserver, null);
        append(newclient, null);
        append(setup, null);
        append(highscore, null);
        append(instructions, null);

        exitCommand = new Command("Exit", Command.EXIT, 1);
        addCommand(exitCommand);
        this.setCommandListener(this);
    }

    /**
     * Continue is added in single player only. The Continue entry is always inserted at index 0 and
     * gameActive tracks whether it is there, so delete(0) removes only that entry.
     */
    void showContinueOption(boolean active)
    {
        // Hiding Continue is always allowed, but showing it is allowed only in single player.
        // After a multiplayer game is chosen, a request to show it changes nothing.
        if(singlePlayer || !active) {
            if (active)
            {
                if (!gameActive)
                {
                    gameActive = true;
                    insert(0, continuegame, null);
                }
            }
            else
            {
                if (gameActive)
                {
                    gameActive = false;
                    delete(0);
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            midlet.pacmanMenuQuit();
        }

        List list = (List)d;

        // Matching by text rather than by index keeps working when Continue shifts the other
        // entries down by one.
        int selectedIndex = getSelectedIndex();
        String item = list.getString(selectedIndex);

        if (c == List.SELECT_COMMAND)
        {
            if (item.equals(continuegame))
            {
                midlet.pacmanMenuContinue();
            }
            else if (item.equals(newgame))
            {
                // The mode is set before control passes to the midlet, so a later
                // showContinueOption sees the right mode.
                singlePlayer = true;
                midlet.pacmanMenuNewGame();
            }
            else if (item.equals(newserver))
            {
                singlePlayer = false;
                midlet.pacmanMenuNewServer();
            }
            else if (item.equals(newclient))
            {
                singlePlayer = false;
                midlet.pacmanMenuJoinServer();
            }
            else if (item.equals(highscore))
            {
                midlet.pacmanMenuHighScore();
            }
            else if (item.equals(instructions))
            {
                midlet.pacmanMenuInstructions();
            }
            else if (item.equals(setup)){
                midlet.pacmanMenuSetup();
            }

        }
    }

}
