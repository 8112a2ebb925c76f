package talvavel.network;

import talvavel.game.Controller;
import talvavel.util.Observable;
import talvavel.util.Observer;

/**
 * Beobachtet den Status des Spielers (MagicMode) und setzt 
 * ein StatusPacket auf das Netzwerk
 */
public class StatusObserver implements Observer {
	private PacketFactory packetFactory = null;
	private NetworkManager networkManager;

	/**
	 * Create a Observer to watch the Controller actions
	 * @param networkManager
	 */
	public StatusObserver(NetworkManager networkManager) {
		this.networkManager = networkManager;
		packetFactory = PacketFactory.getPacketFactory();
	}

	/**
	 * New change occured and a new packet should be send to all Clients
	 *
	 * @param arg
	 */
	public void doUpdate(Observable argController, Object arg) {
		// A non-null argument marks a status change; null updates are position moves handled by
		// PositionObserver.
		if (arg != null) {
			StatusPacket s;
			s = (StatusPacket) packetFactory.getPacket(PacketFactory.STATUS_PACKET);
			s.createPacket((Controller) argController);
			networkManager.sendAll(s);
		}
	}

}
