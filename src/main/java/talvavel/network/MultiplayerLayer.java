package talvavel.network;

import java.util.Enumeration;
import java.util.Vector;

import talvavel.PacmanMIDlet;
import talvavel.game.Controller;
import talvavel.game.World;
import talvavel.util.Executable;

/**
 * Multiplayer Layer fuer TalvaVel
 * - Multicast Packete
 * - Server/Client Information
 * - Schnittstellen zum Rest der Software
 */
public class MultiplayerLayer
	implements NetworkListener, ConnectionListener, Runnable{
	private Vector controllerList = new Vector(); 
	/**
	 * Observer zum Beobachten der Statuswechsel
	 */
	private StatusObserver statusObserver;
	/**
	 * Positionsobserver zum Beobachten der Figurenbewegungen
	 */
	private PositionObserver positionObserver;
	/**
	 * Beobachter zum Beoabchten der Aenderungen am Spielfeld
	 */
	private FieldObserver fieldObserver;

	/**
	 * Der Networkmanager zum senden der Packete
	 */
	private NetworkManager networkManager;
	private NetworkListener nextListener = null;
	private PacketFactory packetFactory;
	
	/**
	 * Das Netzwerkthread
	 */	
	private volatile Thread t;
	/**
	 * Wird das Spiel gerade gespielt
	 */
	private volatile boolean isRunning = false;
	
	/**
	 * Die Liste wie die Spieler ausgewaehlt wurden
	 */
	private int[] selectedPlayer;
	
	/**
	 * Das Spiel
	 */
	private World world;

	/**
	 * Das Midlet
	 */
	private PacmanMIDlet midlet;

	/**
	 * Netzwerk Refresh Rate
	 */
	private final static int NETWORK_REFRESH = 500;
	
	
	public MultiplayerLayer(
		PacmanMIDlet midlet,
		NetworkManager networkManager,
		World world) {
		this.midlet = midlet;
		this.networkManager = networkManager;
		this.world = world;
		packetFactory = PacketFactory.getPacketFactory();
		statusObserver = new StatusObserver(networkManager);
		positionObserver = new PositionObserver(networkManager);
		fieldObserver = new FieldObserver(networkManager);
	}

	/**
	 * Multiplayer Netzwerk Thread;
	 * <br><br>
	 * Sobald das Spiel laeuft soll das Multiplayer Netzwerk Thread
	 * folgende Aufgaben erfuellen:
	 * - Alle Spielerpositionen sollen gesendet werden (nur meine Spieler natuerlich)
	 */
	public void run() {
		PositionPacket p;
		Enumeration e;
		// The first position broadcast waits one refresh interval after start.
		try {Thread.sleep(NETWORK_REFRESH);} catch (InterruptedException e1) {}
		// A thread of an earlier game ends here, even if a new game started within its sleep.
		while(isRunning && t == Thread.currentThread()) {
			// Each round sends the position of every locally controlled figure, every 500 ms,
			// while the game runs.
			e = controllerList.elements();
			while(e.hasMoreElements()) {
				Controller c = (Controller) e.nextElement();
				p = (PositionPacket) packetFactory.getPacket(PacketFactory.POSITION_PACKET);
				p.createPacket(c);
				networkManager.sendAll(p);
			}
			try {Thread.sleep(NETWORK_REFRESH);} catch (InterruptedException e1) {}
		}
	}

	/**
	 * Empfangene Packete von NetworkManager bearbeiten (Cat. 1)
	 */
	public boolean handlePacket(Packet p) {
		// While the game runs, every non-command packet is executed and consumed here; packets
		// this device sent itself are skipped to avoid replaying its own moves.
		if (isRunning && p.getType() != PacketFactory.COMMAND_PACKET) {
			if(p.getSourceID()!=networkManager.getNetworkID()) {
				((Executable) p).execute();
			}			
			return true;
		}
		return false;
	}

	/**
	 * Wird ein Packet von einem eine niederen Kategorie empfangen, dann...
	 * 
	 * @param p
	 */
	public void receive(Packet p) {
		// Packets handed on go to the next listener without being released here; packets consumed
		// here, or with no next listener, go back to the pool.
		if (!handlePacket(p) && nextListener != null) {
			nextListener.receive(p);
		} else {
			packetFactory.releasePacket(p);
		}
	}
	
	/**
	 * Server starten
	 * 
	 * @param player
	 *            Spieler
	 * @param selectedPlayer
	 *            Spieler irgendwoher
	 */
	public void startServer(int player, int[] selectedPlayer) {
		boolean handlePacman;
		Controller[] controller;
		 
		controllerList = new Vector();
		this.selectedPlayer = selectedPlayer;
		// A value of 0 marks a figure held by the server, so index 4 being 0 means the server runs
		// Pacman and reports field and status changes.
		handlePacman = selectedPlayer[World.PACMAN] == 0;
		controller = world.getController();
		for (int i = 0; i < 5; i++) {
			// Every figure not held by the server is set to AI mode 2, the remote-controlled mode.
			if (selectedPlayer[i] != 0) {
				// ferngesteuert
				controller[i].setAIMode(Controller.MODE_REMOTE);
			}
			// Old observers are removed first so observers from an earlier game never send twice.
			controller[i].deleteObservers();
		}
		if (handlePacman) {
			world.getField().addObserver(fieldObserver);
		} else {
			world.getField().deleteObservers();
		}
		for (int i = 0; i < 5; i++) {
			if (selectedPlayer[i] == 0) {
				controllerList.addElement(controller[i]);
				controller[i].addObserver(positionObserver);
			}
			if (handlePacman) {
				controller[i].addObserver(statusObserver);
			}
		}
		isRunning = true;
		t = new Thread(this);
		t.start();
	}
	
	/**
	 * Client starten
	 * 
	 * @param player
	 *            Spieler
	 * @param selectedPlayer
	 *            Spieler irgendwoher
	 */
	public void startClient(int player, int[] selectedPlayer) {
		Controller[] controller;
		
		controllerList = new Vector();
		this.selectedPlayer = selectedPlayer;
		controller = world.getController();
		for (int i = 0; i < 5; i++) {
			if (selectedPlayer[i] != -1 && selectedPlayer[i]!=networkManager.getNetworkID()) {
				// ferngesteuert
				controller[i].setAIMode(Controller.MODE_REMOTE);
			}
			controller[i].deleteObservers();
			// Only the device playing Pacman (figure 4) broadcasts status and field changes.
			if (player == World.PACMAN) {
				controller[i].addObserver(statusObserver);
			}
		}
		if (player == World.PACMAN) {
			world.getField().addObserver(fieldObserver);
		} else {
			world.getField().deleteObservers();
		}
        // A client sends positions only for its own figure.
        controllerList.addElement(controller[player]);
        controller[player].addObserver(positionObserver);
        isRunning = true;
        t = new Thread(this);
        t.start();
	}
	

	/**
	 * Behandelt neue Verbindungen vom Network Manager, wenn es sich um den
	 * Server handelt
	 * 
	 * @param networkID
	 */
	public void newConnection(int networkID) {}

	/**
	 * Behandelt Verbindungsverlust vom Network Manager, wenn es sich um den
	 * Server handelt
	 * 
	 * @param networkID
	 */
	public void closedConnection(int networkID) {
		// Network ID 0 is the server; losing it ends the game on this device.
		if(networkID==NetworkManager.SERVER) {
			// Verbindung zum Server verloren
			midlet.connectionError(); 
		}
		else if (isRunning) {
			// Andere Verbindung verloren (Client/Server)
			Controller[] c = world.getController(); 
			// Figures of the lost peer fall back to AI mode 0 and are broadcast from here from now
			// on.
			for (int i = 0; i < 5; i++)
				if (selectedPlayer[i] == networkID) {
					// Computer uebernimmt die Figur
					c[i].setAIMode(Controller.MODE_AI);
					controllerList.addElement(c[i]);
					c[i].addObserver(positionObserver);
					// If the lost peer held Pacman, this device takes over status and field
					// broadcasting.
					if(i==World.PACMAN) {
						// Pacman ist abgetaucht...
						for(int j=0;j<5;j++) {
							c[j].addObserver(statusObserver);
							world.getField().addObserver(fieldObserver);
						}
					}
				}
		}
	}

	/**
	 * Multiplayer Spiel stoppen
	 */
	public void stop() {
		isRunning = false;
		// What the start attached is let go, so a later game on this device sends nothing through it.
		for (int i = 0; i < 5; i++) world.getController()[i].deleteObservers();
		world.getField().deleteObservers();
	}
	
	public void setNextListener(NetworkListener listener) {
		this.nextListener = listener;
	}
}
