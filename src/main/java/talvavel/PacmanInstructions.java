/*
 * Displays a scrolling help and credits text in a Form with one Back command, and any command on
 * it returns to the menu through midlet.pacmanMenuBack().
 */
package talvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The Instructions.
 */
class PacmanInstructions extends Form implements CommandListener {

	private final PacmanMIDlet midlet;
	private final Command backCommand;

	/** The instructions text. */
	private static final String instructions = "Guide the PacMan "
			+ "through the labyrinth with the Joystick.\n"
			+ "The goal of the game is to eat all pills in the labyrinth, " +
					"without get catched by a gost.\n"
			+ "If you have eaten a magic-pill you can eat the ghosts for " +
					"a period of time.\n" + "Good luck!\n\n"
			+ "(C)2006 by Tom Berger, Lukas Hain, Paul Adler\n"
			+ "Developed within a project at the University of Applied Science Wiesbaden\n"
			+ "Based on \"Nokia Pac-Man\" by Max Weidner\n"
			+ "Released under GPL";

	PacmanInstructions(PacmanMIDlet midlet) {
		super("Instructions");
		this.midlet = midlet;

		this.append(new StringItem(null, instructions));
		
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.addCommand(backCommand);

		this.setCommandListener(this);
	}

	/**
	 * The command is not checked, because Back is the only one added to this form.
	 */
	public void commandAction(Command c, Displayable d) {
		midlet.pacmanMenuBack();
	}
}
