package talvavel.network;

import java.util.Vector;

import talvavel.PacmanMIDlet;
import talvavel.util.Observable;

/**
 * Die Klasse handelt die Auswahl der Spieler fuer ein Spiel
 */
public class ChoosePlayer extends Observable implements NetworkListener, ConnectionListener {
	/**
	 * Start-Nachricht zum Starten des Spiels
	 */
	private final String COMMAND_START = "START";
	/**
	 * Nachricht zum Auswaehlen eines Spielers (Request)
	 */
	private final String COMMAND_REQUEST = "REQUEST";
	/**
	 * Acknowledge-Nachricht zum Bestaetigung der Anforderung eines Spielers
	 */
	private final String COMMAND_ACK = "ACK";
	/**
	 * Disconnect-Nachricht fuer einen getrennten Client
	 */
	private final String COMMAND_DISCONNECT = "DISCONNECT";
	/**
	 * Level-Nachricht fuer Karten-Auswahl
	 */
	private final String COMMAND_LEVEL = "LEVEL";

	/**
	 * Ausgewaehlter Spieler (ID)
	 */
	private int selected = -1;
	/**
	 * Verweis auf die Application (MIDlet)zum weitergeben des Server/Client-Information 
	 */
	private PacmanMIDlet midlet;
	/**
	 * Observer Struktur
	 */
	private Vector observerList = new Vector();
	/**
	 * packetFactory zum holen der Packete
	 */
	private PacketFactory packetFactory;
	/**
	 * Verweis auf den Netzwerkmanager
	 */
	private NetworkManager networkManager;
	/**
	 * Naechster Empfaenger
	 */
	private NetworkListener listener = null;
	/**
	 * Gibt an, ob es sich um eine Server oder eine Client handelt
	 */
	private boolean server = false;
	/**
	 * Ausgewaehlies Level
	 */
	private int map = 1;
	/**
	 * Welcher welchen Spieler ausgewaehlt hat
	 */
	private int[] selectedPlayer = new int[] { -1, -1, -1, -1, -1 };
	/**
	 * Welcher welche Figur ausgewaehlt hat
	 */
	private int[] selectedActor = new int[] { -1, -1, -1, -1, -1 };

	/**
	 * Constructor
	 * @param midlet Verweis auf MIDlet
	 * @param networkManager Verweis auf den Netzwerkmanager
	 * @param server Gibt an, ob es sich um eine Server oder eine Client handelt
	 */
	public ChoosePlayer(PacmanMIDlet midlet, NetworkManager networkManager, boolean server) {
		this.midlet = midlet;
		this.networkManager = networkManager;
		this.server = server;
		packetFactory = PacketFactory.getPacketFactory();
	}

	/**
	 * Empfangen von Packeten von Netzwerkmanager (Cat. 2)
	 */
	public synchronized void receive(Packet p) {
		// Only command packets are handled here; every other type goes to the next listener
		// unchanged, or straight back to the pool when no listener is set.
		if (p.getType() != PacketFactory.COMMAND_PACKET) {
			if(listener!=null) {
				listener.receive(p);
			} else {
				packetFactory.releasePacket(p);
			}
			return;
		}
		String command = null;
		String commandString = ((CommandPacket) p).getCommand();
		int[] arg = new int[2];
		int argn = 0;
		// The command is the text before the first space; up to two integer arguments follow,
		// separated by single spaces, e.g. "ACK 3 2" gives command ACK, arg[0]=3 and arg[1]=2.
		int x = commandString.indexOf(' ');
		if (x == -1) {
			command = commandString;
		} else {
			command = commandString.substring(0, x);
			try {
				// Parsing stops after two arguments even if more follow; missing arguments stay 0
				// because the array is freshly allocated.
				do {
					int end = commandString.indexOf(' ', x + 1);
					if (end == -1) {
						arg[argn++] = Integer.parseInt(commandString.substring(x + 1));
					} else {
						arg[argn++] = Integer.parseInt(commandString.substring(x + 1, end));
					}
				} while(argn < arg.length && (x = commandString.indexOf(' ', x + 1)) != -1);
			} catch (NumberFormatException e) {
				// A non-numeric argument drops the whole command, and the packet is pooled again
				// once its last reference is gone.
				if (p.decreaseReferences() == 0) {
					packetFactory.releasePacket(p);
				}
				return;
			}
		}
		if (command.equals(COMMAND_REQUEST)) {
			// Client als Server: Auswahl wird meistens bestaetigt,
			// wenn nicht anderer Client schneller war
			int selPlayer = arg[0];
			// The request is granted only when the sender's ID is a valid slot and the figure is
			// either -1 (deselect) or still free; a figure already taken is silently refused, so
			// the first request wins.
			if (isSlot(p.getSourceID())
					&& (selPlayer == -1 || (isSlot(selPlayer) && selectedActor[selPlayer] == -1))) {
				// The sender's earlier figure is freed before the new one is recorded, so one
				// sender never holds two figures at once.
				if (selectedPlayer[p.getSourceID()] != -1) {
					selectedActor[selectedPlayer[p.getSourceID()]] = -1;
				}
				selectedPlayer[p.getSourceID()] = selPlayer;
				if (selPlayer != -1) {
					selectedActor[selPlayer] = p.getSourceID();
				}
				CommandPacket commandPacket;
				commandPacket = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
				// The ACK carries the figure and the sender's ID so every peer, including the
				// requester, can update both tables the same way.
				commandPacket.setCommand(COMMAND_ACK + " " + selPlayer + " " + p.getSourceID());
				networkManager.sendAll(commandPacket);
				setChanged();
			}
		} else if (command.equals(COMMAND_ACK)) {
			int selPlayer = arg[0];
			int source = arg[1];
			// ACKs are applied without checking whether the figure is free, because only the
			// granting side sends them and they reflect its decision.
			if (isSlot(source) && (selPlayer == -1 || isSlot(selPlayer))) {
				if (selectedPlayer[source] != -1) {
					selectedActor[selectedPlayer[source]] = -1;
				}
				// Only the ACK for this device's own network ID changes its own selection.
				if (source == networkManager.getNetworkID()) {
					selected = selPlayer;
				}
				selectedPlayer[source] = selPlayer;
				if (selPlayer != -1) {
					selectedActor[selPlayer] = source;
				}
				setChanged();
			}
		} else if (command.equals(COMMAND_DISCONNECT)) {
			int networkID = arg[0];
			// A disconnected ID frees its figure in both tables, keeping selectedPlayer and
			// selectedActor consistent.
			if (isSlot(networkID) && selectedPlayer[networkID] != -1) {
				selectedActor[selectedPlayer[networkID]] = -1;
				selectedPlayer[networkID] = -1;
			}
			setChanged();
		} else if (command.equals(COMMAND_LEVEL)) {
			// Server hat Level gesetzt
			map = arg[0];
			setChanged();
		} else if (command.equals(COMMAND_START)) {
			// Free figures become 0 in the start list, so owner 0 and "unowned" look the same to
			// the game start.
			int[] list = new int[5];
			for (int i = 0; i < 5; i++) {
				if (selectedActor[i] == -1) {
					list[i] = 0;
				} else {
					list[i] = selectedActor[i];
				}
			}
			if (server) {
				midlet.pacmanMultiplayerServer(selected, list, map);
			} else {
				midlet.pacmanMultiplayerClient(selected, list, map);
			}
		} else {
			// Unknown commands are passed on without the observer notification or release below,
			// so the next listener owns the packet.
			if (listener != null) {
				listener.receive(p);
			}
			return;
		}
		// Observers are notified even when a REQUEST or ACK was refused; setChanged decides
		// whether anything actually fires.
		notifyObservers();
		if (p.decreaseReferences() == 0) {
			packetFactory.releasePacket(p);
		}
	}

	/**
	 * Neuer Client verbunden
	 * @param networkID NetzwerkID des neuen Clients
	 */
	public void newConnection(int networkID) {
		CommandPacket packet;
		// Only the server brings a new client up to date: one ACK per taken slot, then the current
		// level.
		if (server) {
			for (int i = 0; i < 5; i++) {
				if (selectedPlayer[i] != -1) {
					packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
					packet.setCommand(COMMAND_ACK + " " + selectedPlayer[i] + " " + i);
					networkManager.send(networkID, packet);
				}
			}
			packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
			packet.setCommand(COMMAND_LEVEL + " " + map);
			networkManager.send(networkID, packet);
		}
	}

	/**
	 * Ein Client wurde getrennt
	 * @param networkID NetzwerkID des getrennten Clients
	 */
	public void closedConnection(int networkID) {
		if (server) {
			CommandPacket commandPacket;
			commandPacket = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
			commandPacket.setCommand(COMMAND_DISCONNECT + " " + networkID);
			networkManager.sendAll(commandPacket);
		} else {
			// For a client every lost connection counts as losing the game server.
			midlet.connectionError();
		}
	}

	/**
	 * Valid slot indices run from 0 to 4, the length of both selection tables.
	 */
	private boolean isSlot(int index) {
		return index >= 0 && index < selectedActor.length && index < selectedPlayer.length;
	}

	/**
	 * Returns the live array, not a copy, so callers see later changes.
	 */
	public int[] getPlayerList() {
		return selectedPlayer;
	}

	public int[] getActorList() {
		return selectedActor;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Spiel starten
	 */
	public void startGame() {
		// Spiel starten, wenn ausgewaehlt
		if (selected != -1) {
			CommandPacket packet;
			packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
			packet.setCommand(COMMAND_START);
			networkManager.sendAll(packet);
		}
	}

	/**
	 * Verbindung abbrechen und zurueck
	 */
	public void cancel() {
		networkManager.stop();
		midlet.pacmanMenuBack();
	}

	/**
	 * Spieler auswaehlen
	 * @param player spielerID
	 */
	public void choose(int player) {
		CommandPacket packet;
		packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
		packet.setCommand(COMMAND_REQUEST + " " + player);
		// Requests always go to network ID 0, the server, which arbitrates and answers with an ACK
		// to all.
		networkManager.send(NetworkManager.SERVER, packet);
	}

	/**
	 * Spieler abwaehlen
	 */
	public void dechoose() {
		CommandPacket packet;
		packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
		packet.setCommand(COMMAND_REQUEST + " -1");
		networkManager.send(NetworkManager.SERVER, packet);
	}

	/**
	 * Karte setzen
	 * @param map
	 */
	public void selectMap(int map) {
		CommandPacket packet;
		packet = (CommandPacket) packetFactory.getPacket(PacketFactory.COMMAND_PACKET);
		packet.setCommand(COMMAND_LEVEL + " " + map);
		networkManager.sendAll(packet);
	}

	/**
	 * Returnt, ob Server oder Client
	 * @return true, wenn Server
	 */
	public boolean isServer() {
		return server;
	}

	/**
	 * Ausgewaehlte Karte
	 * @return Karte
	 */
	public int getSelectedMap() {
		return map;
	}
	
	public void setNextListener(NetworkListener listener) {
		this.listener = listener;
	}
}
