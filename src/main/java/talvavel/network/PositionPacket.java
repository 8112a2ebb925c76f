package talvavel.network;

import talvavel.game.Controller;
import talvavel.util.Executable;

/**
 * PositionPacket: Packet fuer Spielerbewegungen
 * <br><br>
 * Es beinhaltet den Befehl <code>PacketFactory.POSITION_PACKET</code> und den Type
 * <code>PacketFactory.POSITION_PACKET</code>
 */
public class PositionPacket extends Packet implements Executable {
	/**
	 * Bytearray
	 */
	private byte[] byteArray = new byte[6];
	/**
	 * Verweis auf Controller
	 */
	private Controller controller;
	
	public PositionPacket() {}
	
	/**
	 * Constructor to build a Packet from byteArray
	 * 
	 * @param bytes
	 */
	public PositionPacket(byte[] bytes, int length, Controller controller) {
		parseByteArray(bytes, length);
		this.controller = controller;
	}
	
	/**
	 * Constructor to build a Packet from Controller
	 * 
	 * @param controller
	 */
	public PositionPacket(Controller controller) {
		this.controller = controller;
		createPacket(controller);
	}
	
	/**
	 * Returns byteArray
	 * 
	 * @return byte Array
	 */
	public byte[] getByteArray() {
		return byteArray;
	}
	
	/**
	 * parse ByteArray to sort value in the right variable
	 * 
	 * @param bytes
	 */
	public void parseByteArray(byte[] bytes, int length) {
		// Copies at most six bytes, so longer input is cut off and shorter input leaves old bytes
		// from a reused packet.
		System.arraycopy(bytes, 0, byteArray, 0, Math.min(length, byteArray.length));
	}

	/**
	 * create Packet from controller
	 * 
	 * @param controller to create Packet from 
	 */
	public void createPacket(Controller controller) {
		this.controller = controller;
		// Bytes 0 and 1 are not set here; type and header are expected to be filled in elsewhere
		// before sending.
		int[] pos = controller.getPosition();
		byteArray[2] = controller.getId();
		// Coordinates are stored in single bytes and read back unsigned, so they range from 0 to
		// 255.
		byteArray[3] = (byte) pos[0];
		byteArray[4] = (byte) pos[1];
		byteArray[5] = (byte) controller.getNextDirection();
	}
	
	/**
	 * The effects of a Position Packet
	 */
	public void execute() {
		int[] pos = new int[2];
		pos[0] = byteArray[3] & 255;
		pos[1] = byteArray[4] & 255;
		controller.setPosition(pos);
		// The direction byte is read signed, so negative direction values survive the round trip.
		controller.setNextDirection(byteArray[5]);
	}	
	
	/**
	 * returns Packet Type
	 * 
	 * @return Packet Type
	 */
	public int getType() {
		return PacketFactory.POSITION_PACKET;
	}
	
	/**
	 * Setzt Controller
	 * 
	 * @param controller
	 */
	public void setController(Controller controller) {
		this.controller = controller;
	}
	
	public int getActorID() {
		return (byteArray[2]&0xff);
	}

	public void setActorID(int actorID) {
		 byteArray[2] = (byte) actorID;
	}
	
	public int getSourceID() {
		return (byteArray[1] & 0x0f);
	}
	
	public void setSourceID(int sourceID) {
		// Only the low four bits of the header are replaced; sourceID must lie in 0 to 15 or it
		// overwrites the destination bits.
		byteArray[1] = (byte) ((byteArray[1] & 0xf0) | sourceID);
	}
	
	public int getDestID() {
		return ((byteArray[1] & 0xFF) >> 4);
	}

	public void setDestID(int destID) {
		byteArray[1] = (byte) ((destID << 4) | (byteArray[1] & 0x0f));
	}
}
