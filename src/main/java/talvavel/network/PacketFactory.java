package talvavel.network;

import java.util.Stack;

import talvavel.game.Controller;
import talvavel.game.Field;

/**
 * PacketFactory: Produziert und verwaltet Packete
 */
public class PacketFactory {
	/**
	 * These values are both the wire type in the low four bits of byte 0 and the index into
	 * packetLists, so they must stay in the range 0 to 3.
	 */
	public static final int POSITION_PACKET = 0;
	public static final int COMMAND_PACKET = 1;
	public static final int STATUS_PACKET = 2;
	public static final int FIELD_PACKET = 3;
	
	/**
	 * Reference of PacketFactory
	 */
	private static PacketFactory reference = null;
	
	/**
	 * Packetlisten
	 */
	private static Stack[] packetLists = new Stack[4];
	
	/**
	 * Spielerliste benutzt um die alten Spieler zur Packete zuspeisen
	 */
	private Controller[] controllerList;
	
	/**
	 * Spielfeld, das den Feld-Packeten zugewiesen wird
	 */
	private Field field;

	/**
	 * Constructor
	 * 
	 * @param controllerList Spielerliste
	 * @param field Spielfeld
	 */
	public PacketFactory(Controller[] controllerList, Field field) {
		this();
		this.controllerList = controllerList;
		this.field = field;
	}
	
	/**
	 * Empty Constructor
	 */
	public PacketFactory() {
		// Creating a new factory replaces the shared instance and empties all pools.
		reference = this;
		for(int i = 0; i < packetLists.length; i++) {
			// erstellt Packetlisten
			packetLists[i] = new Stack();
		}
	}
	
	/**
	 * Setzt eine Spielerliste
	 * 
	 * @param controllerList
	 */
	public void setControllerList(Controller[] controllerList) {
		this.controllerList = controllerList;
	}
	
	/**
	 * Returnt Referenz auf PacketFactory
	 * 
	 * @return PacketFactory
	 */
	public static PacketFactory getPacketFactory() {
		return reference;
	}
	
	/**
	 * Holt ein Packet (die Daten sind noch nicht gefuellt)
	 * 
	 * @param packetType
	 * @return Packet
	 */
	public Packet getPacket(int packetType) {
		// Each pool is locked on its own, so different packet types can be taken and released in
		// parallel.
		synchronized(packetLists[packetType]) {
			if(packetLists[packetType].empty()) {
				// Sollte vorher kein Element in der Liste vorhanden sein, wird ein
				// neues Packet in Abhaengigkeit des Types erstellt.
				switch(packetType) {
					case POSITION_PACKET:
						return new PositionPacket();						
					case COMMAND_PACKET:
						return new CommandPacket();
					case STATUS_PACKET:
						return new StatusPacket();
					case FIELD_PACKET:
						return new FieldPacket();
				}					
			} else { 
				return (Packet) packetLists[packetType].pop();
			}			
		}		
		// Reached only for an unknown type, so callers get null for types outside 0 to 3.
		return null;
	}	
	
	/**
	 * Holt ein mit Daten gefuelltes Packet zurueck
	 * 
	 *  
	 */
	public Packet getPacket(byte[] data, int length) {
		// Only the low four bits of byte 0 select the type; unknown types and packets too short
		// for their type give null.
		switch(data[0]&0x0F) {
			case POSITION_PACKET:
				if (!hasActor(data, length, 3)) {
					return null;
				}
				synchronized(packetLists[POSITION_PACKET]) {
					if(packetLists[POSITION_PACKET].empty()) {
						// The actor byte was range-checked by hasActor, so the controller lookup
						// stays in bounds.
						return new PositionPacket(data, length, controllerList[data[2] & 0xff]);						
					} else {
						PositionPacket p = (PositionPacket) packetLists[POSITION_PACKET].pop();
						p.parseByteArray(data, length);
						p.setController(controllerList[p.getActorID()]);
						return p;					
					}
				}
			case COMMAND_PACKET:
				if (length < 2) {
					return null;
				}
				synchronized(packetLists[COMMAND_PACKET]) {
					if(packetLists[COMMAND_PACKET].empty()) {
						return new CommandPacket(data, length);						
					} else {
						CommandPacket p = (CommandPacket) packetLists[COMMAND_PACKET].pop();
						p.parseByteArray(data, length);
						return p;					
					}
				}
			case STATUS_PACKET:
				if (!hasActor(data, length, 4)) {
					return null;
				}
				synchronized(packetLists[STATUS_PACKET]) {
					if(packetLists[STATUS_PACKET].empty()) {
						return new StatusPacket(data, length, controllerList[data[2] & 0xff]);						
					} else {
						StatusPacket p = (StatusPacket) packetLists[STATUS_PACKET].pop();
						p.parseByteArray(data, length);
						p.setController(controllerList[p.getActorID()]);
						return p;					
					}
				}
			case FIELD_PACKET:	
				if (length < 4) {
					return null;
				}
				synchronized(packetLists[FIELD_PACKET]) {
					if(packetLists[FIELD_PACKET].empty()) {
						FieldPacket p = new FieldPacket();						
						p.parseByteArray(data, length);
						p.setField(field);
						return p;						
					} else {
						FieldPacket p = (FieldPacket) packetLists[FIELD_PACKET].pop();
						p.parseByteArray(data, length);
						p.setField(field);
						return p;					
					}
				}
		}
		return null;
	}	
	
	/**
	 * Needs at least size bytes, a controller list and an actor index in byte 2 below its length.
	 */
	private boolean hasActor(byte[] data, int length, int size) {
		return length >= size && controllerList != null
				&& (data[2] & 0xff) < controllerList.length;
	}
	
	/**
	 * Beende mit einem Packet (Wieder hinzufuegen zur Liste)
	 * 
	 * @param p Packet
	 */
	public void releasePacket(Packet p) {
		// Packets are pooled by their own type, so a released packet must not still be in use
		// anywhere.
		synchronized(packetLists[p.getType()]) {
			packetLists[p.getType()].push(p);
		}
	}
	

	/**
	 * Setzt das Feld
	 * 
	 * @param field
	 */
	public void setField(Field field) {
		this.field = field;
	}
}
