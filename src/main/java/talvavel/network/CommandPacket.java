package talvavel.network;

/**
 * Ein Command Packet enthaelt eine Liste mit Befehlen fuer PacMan.
 * <br><br>
 * Es beinhaltet den Befehl <code>PacketFactory.COMMAND_PACKET</code> und den Type
 * <code>PacketFactory.COMMAND_PACKET</code>
 */
public class CommandPacket extends Packet {
    
	/**
	 * Befehle
	 */
	private String command;
    
    /**
     * Konstruktor fuer eingehende Packete 
     */
    public CommandPacket() {
    	
    }
    
    /**
     * Konstruktor mit Befehl
     * @param str Daten
     */
    public CommandPacket(String str) {
        this.command = str;
    }
    
    /**
     * Konstruktor fuer eingehende Packete
     *
     * @param bytes Bytearray
     * @param length Gesamtgroesse
     */
    public CommandPacket(byte[] bytes, int length) {
        parseByteArray(bytes, length);
    }
    
    /**
     * Bytearray holen
     *
     * @return Bytearray
     */
    public byte[] getByteArray() {
        // The array is sized from the string length, which matches the encoded byte count only for
        // single-byte characters.
        byte[] array = new byte[command.length() + 2];
        byte[] tmp = command.getBytes();
        System.arraycopy(tmp, 0, array, 2, tmp.length);
        array[0] = PacketFactory.COMMAND_PACKET;
        // Byte 1 packs source ID into the low four bits and destination into the high four, e.g.
        // source 2 and dest 15 give 0xF2.
        array[1] = (byte) (sourceID | destID<<4);
        return array;
    }
    
    /**
     * Bytearray parsen
     *
     * @param bytes Bytearray
     * @param length Laenge
     */
    public void parseByteArray(byte[] bytes, int length) {
        // The command text starts after the two header bytes, so length must be at least 2.
        command = new String(bytes, 2, length - 2);
        sourceID = bytes[1] & 0x0f;
        // Masking with 0xFF first stops sign extension, so a destination of 15 reads back as 15,
        // not -1.
        destID = (bytes[1] & 0xFF) >> 4 ;
    }
    
    /**
     * Befehl holen
     *
     * @return Befehl
     */
    public String getCommand() {
        return this.command;
    }
    
    /**
     * Typ abfragen
     *
     * @return COMMAND_PACKET
     */
    public int getType() {
        return PacketFactory.COMMAND_PACKET;
    }
    
    /**
     * Befehl setzen
     * 
     * @param command Befehl
     */
    public void setCommand(String command) {
        this.command = command;
    }
}
