package talvavel.network;

/**
 * Packet: Basisklasse aller Packete
 * <br><br>
 * Byte 0 traegt den Typ, Byte 1 die Quell-ID in den unteren und die Ziel-ID in den oberen vier
 * Bits. Ein Packet, das an mehrere Sendethreads geht, zaehlt seine Referenzen; erst das letzte
 * gibt es an die PacketFactory zurueck.
 */
public abstract class Packet {
	/**
	 * Quell-ID
	 */
	protected int sourceID;
	/**
	 * Ziel-ID
	 */
	protected int destID;
	/**
	 * Anzahl der Stellen, die das Packet noch benutzen
	 */
	private int references;

	public int getSourceID() {
		return sourceID;
	}

	public void setSourceID(int sourceID) {
		this.sourceID = sourceID;
	}

	public int getDestID() {
		return destID;
	}

	public void setDestID(int destID) {
		this.destID = destID;
	}

	/**
	 * Set before the packet goes to its send threads; synchronized with decreaseReferences, as
	 * several threads count down.
	 */
	public synchronized void setReferences(int references) {
		this.references = references;
	}

	/**
	 * Returns the references left after this one is gone.
	 */
	public synchronized int decreaseReferences() {
		// The caller that gets 0 held the last use and hands the packet back; any other value
		// leaves it in use.
		return --references;
	}

	/**
	 * Bytearray holen
	 *
	 * @return Bytearray
	 */
	public abstract byte[] getByteArray();

	/**
	 * Bytearray parsen
	 *
	 * @param data Bytearray
	 * @param length Laenge
	 */
	public abstract void parseByteArray(byte[] data, int length);

	/**
	 * Typ abfragen
	 *
	 * @return einer der Typen aus PacketFactory
	 */
	public abstract int getType();
}
