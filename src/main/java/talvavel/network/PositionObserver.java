package talvavel.network;

import talvavel.game.Controller;
import talvavel.util.Observable;
import talvavel.util.Observer;

/**
 * Multicast Packets on changes of Controller position
 */
public class PositionObserver implements Observer {
	private NetworkManager networkManager;
	private PacketFactory packetFactory;

	/**
	 * Create a Observer to watch the Controller actions
	 * 
	 * @param networkManager
	 */
	public PositionObserver(NetworkManager networkManager) {
		this.networkManager = networkManager;
		packetFactory = PacketFactory.getPacketFactory();
	}

	/**
	 * New change occured and a new packet should be send to all Clients
	 * 
	 * @param arg
	 */
	public void doUpdate(Observable argController, Object arg) {
		// A null argument marks a movement change; non-null updates are handled by StatusObserver.
		if (arg == null) {
			PositionPacket p;
			p = (PositionPacket) packetFactory
					.getPacket(PacketFactory.POSITION_PACKET);
			p.createPacket((Controller) argController);
			networkManager.sendAll(p);
		}
	}
}
