/*
 * Carries one actor's alive flag and, for Pacman, its magic and blinking modes, as a four-byte
 * message: packet type, a byte holding the source ID in the low nibble and the destination ID in
 * the high nibble, the actor ID, and a flag byte. A sender fills it from a controller with
 * createPacket and serializes it with getByteArray. A receiver parses the bytes, gets a controller
 * set, then calls execute to apply the flags.
 */
package talvavel.network;

import talvavel.game.Controller;
import talvavel.game.ControllerPacman;
import talvavel.game.World;
import talvavel.util.Executable;

/**
 * StatusPacket: Packet fuer Statusabfragen ob Spieler gefressen worden sind
 * <br><br>
 * Es beinhaltet den Befehl <code>PacketFactory.STATUS_PACKET</code> und den Type
 * <code>PacketFactory.STATUS_PACKET</code>
 */
public class StatusPacket extends Packet implements Executable {
	private int actor;
	private boolean alive;
	private boolean superMode;
	private boolean blinkingMode;
	private Controller controller;
    /***
     * Bytearray 
     */
    private byte[] byteArray = new byte[4];
	
    /**
     * Leerer Konstruktor
     */
    public StatusPacket() {    	
    }
    
	/**
	 * Constructor to build a Packet from byteArray
	 * 
	 * @param b
	 */
	public StatusPacket(byte[] b, int length, Controller controller) {
		parseByteArray(b, length);
		this.controller = controller;
	}
	

	public byte[] getByteArray() {
		byteArray[0] = PacketFactory.STATUS_PACKET;
        // Both IDs must fit in four bits; source 2 to destination 15 gives 2 | 240 = 242.
        byteArray[1] = (byte) (sourceID | destID<<4);
        byteArray[2] = (byte) actor;
		// Bit 0 is alive, bit 1 magic mode, bit 2 blinking, so alive in magic mode without
		// blinking gives 1 | 2 = 3.
		byteArray[3] = (byte) ((alive ? 1 : 0) | (superMode ? 2 : 0) | (blinkingMode ? 4 : 0));
		return byteArray;
	}

	public void parseByteArray(byte[] data, int length) {
        sourceID = data[1] & 0x0f;
        destID = (data[1]&0xff)>>4 ;
		actor = data[2]&0xff;
		alive = (data[3] & 1) == 1;
		superMode = (data[3] & 2) == 2;
		blinkingMode = (data[3] & 4) == 4;
	}

	public void createPacket(Controller controller) {
		actor = controller.getId();
		alive = controller.isAlive();
		// Only Pacman is cast to ControllerPacman; for other actors the two mode fields keep their
		// previous values.
		if (actor == World.PACMAN) {
			superMode = ((ControllerPacman) controller).isInMagicMode();
			blinkingMode = ((ControllerPacman) controller).isInBlinkingMode();
		}
	}

	public void execute() {
		// The controller must be set, through the constructor or setController, before this runs.
		controller.setAlive(alive);
		if (actor == World.PACMAN) {
			((ControllerPacman) controller).setMagicMode(superMode);
			((ControllerPacman) controller).setBlinkingMode(blinkingMode);
		}
	}	
	public int getType() {
		return PacketFactory.STATUS_PACKET;
	}
	public void setController(Controller controller) {
		this.controller = controller;
	}
	public int getActorID() {
		return actor;
	}
	public void setActorID(int actorID) {
		actor = actorID;
	}
}
