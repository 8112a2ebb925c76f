package talvavel.network;

import talvavel.game.Field;
import talvavel.util.Executable;

/**
 * Packet das die Veraenderungen des Spielfelds beinhaltet (z.B. Punkte-Verzehrt)
 * <br><br>
 * Es beinhaltet den Befehl <code>PacketFactory.FIELD_PACKET</code> und den Type
 * <code>PacketFactory.FIELD_PACKET</code>
 */
public class FieldPacket extends Packet implements Executable {
	/**
	 * Reihe
	 */
	private int row;
	/**
	 * Spalte
	 */
	private int column;
	/**
	 * Verweis auf Spielfeld
	 */
	private Field field;
    /**
     * Bytearray
     */
    private byte[] byteArray = new byte[4];
	
	/**
	 * Bytearray holen
	 */
	public byte[] getByteArray() {
        byteArray[0] = PacketFactory.FIELD_PACKET;
        byteArray[1] = (byte) (sourceID | destID<<4);
        // Row and column are sent as one unsigned byte each, so values above 255 wrap.
        byteArray[2] = (byte) row;
		byteArray[3] = (byte) column;
		return byteArray;
	}

	/**
	 * Bytearray parsen
	 */
	public void parseByteArray(byte[] data, int length) {
        sourceID = data[1] & 0x0f;
        destID = (data[1]&0xff)>>4 ;
		row = data[2]&0xff;
		column = data[3]&0xff;
	}

	/**
	 * Typ abfragen
	 *
	 * @return FIELD_PACKET
	 */
	public int getType() {
		return PacketFactory.FIELD_PACKET;
	}

	/**
	 * Spalte holen
	 * @return Spalte
	 */
	public int getColumn() {
		return column;
	}

	/**
	 * Spalte setzen
	 * @param column Spalte
	 */
	public void setColumn(int column) {
		this.column = column;
	}

	/**
	 * Reihe holen
	 * @return Reihe
	 */
	public int getRow() {
		return row;
	}

	/**
	 * Reihe setzen
	 */
	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * Feld veraendern
	 */
	public void execute() {
		// Both calls run on every field packet, so the cell is cleared whether it held a normal or
		// a magic pill.
		field.eatPill(column, row);
		field.eatMagicPill(column, row);
	}

	/**
	 * Feld setzen
	 * @param field Feld
	 */
	public void setField(Field field) {
		this.field = field;
	}

}
