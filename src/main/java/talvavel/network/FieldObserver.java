package talvavel.network;

import talvavel.util.Observable;
import talvavel.util.Observer;

/**
 * Beobachtet das Spielfeld und sendet Veraenderungen
 */
public class FieldObserver implements Observer {
	private NetworkManager networkManager;
	private PacketFactory packetFactory;

	/**
	 * Create a Observer to watch the Field changes
	 * @param networkManager
	 */
	public FieldObserver(NetworkManager networkManager) {
		this.networkManager = networkManager;
		packetFactory = PacketFactory.getPacketFactory();
	}

	/**
	 * New change occured and a new packet should be send to all Clients
	 *
	 * @param arg
	 */
	public void doUpdate(Observable observable, Object arg) {
		// arg must be an int array holding column at index 0 and row at index 1.
		FieldPacket p = (FieldPacket) packetFactory.getPacket(PacketFactory.FIELD_PACKET);
		p.setColumn(((int[]) arg)[0]);
		p.setRow(((int[]) arg)[1]);
		networkManager.sendAll(p);
	}
}
