/*
 * Runs the game's life cycle and moves the user between screens: the MIDP start, pause and destroy
 * calls drive the shared World, and the menus call back into the package-level and public methods
 * here. Single-player goes from the menu through level choice into the World. Multiplayer first
 * wires a Bluetooth network manager, a MultiplayerLayer and a ChoosePlayer lobby into a listener
 * chain, and only then starts the World with a chosen actor and map. The high score is kept in a
 * one-record RMS store: it is read once at start-up and written whenever checkHighScore accepts a
 * better score.
 */
package talvavel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import talvavel.game.Accelerometer;
import talvavel.game.World;
import talvavel.network.ChoosePlayer;
import talvavel.network.MultiplayerLayer;
import talvavel.network.NetworkManager;
import talvavel.network.PacketFactory;
import talvavel.network.bluetooth.BluetoothClient;
import talvavel.network.bluetooth.BluetoothDiscovery;
import talvavel.network.bluetooth.BluetoothServer;

public class PacmanMIDlet extends MIDlet
{
    /** Handle to the Display object for this MIDlet */

    private Display display;
    private ChoosePlayer choosePlayer;
    private ChoosePlayerCanvas choosePlayerMenu;
    private ChooseLevelMenu chooseLevelMenu;
    private PacmanMenu pacmanMenu;
    private World world;
    private static final Random random = new Random();
    private boolean hasHighScore;
    private int highScore;
    private MultiplayerLayer multiplayerLayer = null;
    private NetworkManager networkManager = null;
    private PacketFactory packetFactory = null;
    private boolean multiplayerMode = false;
    private Accelerometer accelerometer;
    private PacmanSetup pacmanSetup;
    
public static boolean vibrationEnabled = true;

    /**
     * The platform calls this again after every pause, so the null display marks the first call
     * and keeps the one-time setup from running twice.
     */
    public void startApp()
    {
        if (display == null)
        {
            accelerometer = new Accelerometer();
            world = new World(this, accelerometer);
            display = Display.getDisplay(this);

            readHighScore();

            display.setCurrent(new PacmanScreen(this));
            chooseLevelMenu = new ChooseLevelMenu(this);
            init();
            
        }
        
        // On resume only a World that is the current screen is restarted, matching pauseApp, which
        // stops it only in that case.
        if (display.getCurrent() == world)
        {
            world.start();
        }
        
        
        
    }

    public void pauseApp()
    {
        if (display.getCurrent() == world)
            world.stop();
    }

    public void destroyApp(boolean unconditional)
    {
        if (world != null)
        {
            world.stop();
            accelerometer.disconnect();
        }
 
        // Every exit offers the current score as a high score, so a game left unfinished can still
        // set one.
        checkHighScore(getScore());
    }

    private void quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Runs at start-up and again from pacmanScreenDone, so the menu and setup screen are rebuilt
     * there, with no Continue entry and the config loaded again.
     */
    private void init()
    {
        pacmanMenu = new PacmanMenu(this);
        pacmanSetup = new PacmanSetup(this);
        pacmanSetup.loadConfig();
        
    }

    void pacmanDevotement()
    {
        Display.getDisplay(this).setCurrent(new PacmanDevotement(this));
    }

    void pacmanScreenDone()
    {
        init();
        Display.getDisplay(this).setCurrent(pacmanMenu);
    }

    void pacmanMenuContinue()
    {
        Display.getDisplay(this).setCurrent(world);
        world.start();
    }

    /**
     * Resets the World before the level menu, so a map loaded through loadLevel from there is not
     * cleared by a later init.
     */
    void pacmanMenuNewGame()
    {
        world.init();
        display.setCurrent(chooseLevelMenu);
    }

    void startNewGame(){
        world.setActor(World.PACMAN);
        multiplayerMode = false;
        display.setCurrent(world);
        world.start();
    }
    /**
     * The World is reset before the map is loaded and the actor set, and the layer is started
     * before the game loop. The map number becomes a file name, so map 2 loads "2.map". It needs
     * multiplayerLayer, which pacmanMenuNewServer or pacmanNewMultiplayerClient creates.
     */
    public void pacmanMultiplayerClient(int player, int[] selectedPlayer, int map)
    {
        multiplayerMode = true;
        world.init();
        world.loadMap(map + ".map");
        world.setActor(player);
        display.setCurrent(world);
        multiplayerLayer.startClient(player, selectedPlayer);
        System.gc();
        world.start();
    }

    public void pacmanMultiplayerServer(int player, int[] selectedPlayer, int map)
    {
        multiplayerMode = true;
        world.init();
        world.loadMap(map + ".map");
        world.setActor(player);
        display.setCurrent(world);
        multiplayerLayer.startServer(player, selectedPlayer);
        System.gc();
        world.start();
    }

    public void pacmanMenuInstructions()
    {
        display.setCurrent(new PacmanInstructions(this));
    }

    public void pacmanMenuHighScore()
    {
        display.setCurrent(new PacmanScreen(this));
    }

    public void pacmanMenuQuit()
    {
        quit();
    }

    public void pacmanCanvasMenu()
    {
        world.stop();
        pacmanMenu.showContinueOption(true);
        Display.getDisplay(this).setCurrent(pacmanMenu);
    }

    /**
     * In multiplayer the layer is stopped and the user goes back to the lobby canvas. In single
     * player Continue is removed, because a finished game cannot be resumed.
     */
    public void pacmanCanvasGameOver(int score)
    {
        world.stop();

        if (multiplayerMode)
        {
            multiplayerLayer.stop();
            display.setCurrent(choosePlayerMenu);
        }
        else
        {
            pacmanMenu.showContinueOption(false);
            display.setCurrent(new PacmanGameOver(this, score));
        }
    }

    public void pacmanGameOverDone()
    {
        Display.getDisplay(this).setCurrent(pacmanMenu);
    }

    public void pacmanMenuBack(){

        display.setCurrent(pacmanMenu);
    }

    /**
     * Builds the server side of a multiplayer game. Incoming data goes from the network manager to
     * the MultiplayerLayer and on to ChoosePlayer. Both also listen for connection events. The
     * packet factory gets the World's controllers and field so packets can refer to them. The true
     * flag marks ChoosePlayer as the server side.
     */
    public void pacmanMenuNewServer()
    {
        packetFactory = new PacketFactory();
        networkManager = new BluetoothServer();

        multiplayerLayer = new MultiplayerLayer(this, networkManager, world);
        packetFactory.setControllerList(world.getController());
        packetFactory.setField(world.getField());

        choosePlayer = new ChoosePlayer(this, networkManager, true);
        choosePlayerMenu = new ChoosePlayerCanvas(choosePlayer);

        networkManager.setNextListener(multiplayerLayer);
        multiplayerLayer.setNextListener(choosePlayer);

        networkManager.addConnectionListener(choosePlayer);
        networkManager.addConnectionListener(multiplayerLayer);


        choosePlayer.addObserver(choosePlayerMenu);

        display.setCurrent(choosePlayerMenu);
    }

    /**
     * Only the packet factory is created here. pacmanNewMultiplayerClient uses it once a server is
     * picked, so this must run first.
     */
    public void pacmanMenuJoinServer()
    {
        packetFactory = new PacketFactory();

        BluetoothDiscovery discovery = new BluetoothDiscovery(this);
        ServerMenu serverMenu = new ServerMenu(this, discovery);
        display.setCurrent(serverMenu);

        // The server menu observes the discovery before it starts, so no server found early is
        // missed.
        discovery.addObserver(serverMenu);

        discovery.start();
    }

    void pacmanNewMultiplayerClient(ServiceRecord sr)
    {
        networkManager = new BluetoothClient(sr);
        multiplayerLayer = new MultiplayerLayer(this, networkManager, world);

        packetFactory.setControllerList(world.getController());
        packetFactory.setField(world.getField());
        // The false flag marks this ChoosePlayer as the client side, in contrast to the server
        // path.
        choosePlayer = new ChoosePlayer(this, networkManager, false);
        choosePlayerMenu = new ChoosePlayerCanvas(choosePlayer);

        networkManager.setNextListener(multiplayerLayer);
        multiplayerLayer.setNextListener(choosePlayer);

        networkManager.addConnectionListener(choosePlayer);
        networkManager.addConnectionListener(multiplayerLayer);

        choosePlayer.addObserver(choosePlayerMenu);

        display.setCurrent(choosePlayerMenu);
        // Connects only now that every listener is in place for the server's first packets, and
        // the lobby is shown for a failed connection to replace.
        new Thread(networkManager).start();
    }

    void loadLevel(String filename)
    {
        world.loadMap(filename);
    }

    /**
     * Returns null when the image cannot be loaded, so callers must allow for a missing image.
     */
    public static Image createImage(String filename){
        Image image = null;

        try
        {
            image = Image.createImage(filename);
        }
        catch (IOException ex){}

        return image;
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative, so the result lies in 0 to size-1.
     * For example, nextInt -5 becomes 2147483643, and with size 10 the result is 3. A size of zero
     * throws ArithmeticException.
     */
    public static int random(int size)
    {
        return (random.nextInt() & Integer.MAX_VALUE) % size;
    }

    public void flashBacklight(int millis){
        Display.getDisplay(this).flashBacklight(millis);
    }

    /**
     * The static vibrationEnabled flag is shared by every caller, so turning it off silences all
     * vibration.
     */
    public void vibrate(int millis){
        if (vibrationEnabled)
            Display.getDisplay(this).vibrate(millis);
    }

    

    /**
     * -1 means no World exists yet.
     */
    int getScore()
    {
        if (world != null)
            return world.getScore();

        return -1;
    }

    public int getHighScore()
    {
        return hasHighScore ? highScore : -1;
    }

    /**
     * With no stored score any value is accepted. After that only a strictly greater score
     * replaces it, so with 120 stored, 120 returns false and 121 is written through.
     */
    public boolean checkHighScore(int score)
    {
        if (!hasHighScore || score > highScore)
        {
            hasHighScore = true;
            highScore = score;
            writeHighScore();
            return true;
        }

        return false;
    }

    /* read high score from RMS */

    private final static String RS_NAME = "HIGHSCORE";
    /**
     * Record ID of the single high score record. RMS numbers records from 1, so the first
     * addRecord into an empty store gets this ID.
     */
    private final int RS_ID = 1;

    /**
     * A missing store or record raises a RecordStoreException, and a zero is written to create it.
     * hasHighScore then stays false, so getHighScore still reports -1 and the next checkHighScore
     * takes any score.
     */
    private void readHighScore()
    {
        hasHighScore = false;

        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try
        {
            rs = RecordStore.openRecordStore(RS_NAME, false);
            byte[] data = rs.getRecord(RS_ID);

            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            highScore = dis.readInt();
            hasHighScore = true;

        }
        catch (IOException ex)
        {
        }
        catch (RecordStoreException ex)
        {
            // initialize high score in non-existing record store
            highScore = 0;
            writeHighScore();
        }
        finally
        {
            if (dis != null)
            try
            {
                dis.close();
            }
            catch (IOException ex)
            {}

            if (bais != null)
            try
            {
                bais.close();
            }
            catch (IOException ex)
            {}

            if (rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreException ex)
            {}
        }
    }

    private void writeHighScore()
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try
        {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(highScore);
            byte[] data = baos.toByteArray();

            // An empty store needs addRecord to create the record. After that setRecord overwrites
            // it in place, so the store never holds more than one score.
            if (rs.getNumRecords() == 0)
                 rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(RS_ID, data, 0, data.length);
        }
        catch (IOException ex)
        {
        }
        catch (RecordStoreException ex)
        {
        }
        finally
        {
            if (dos != null)
            try
            {
                dos.close();
            }
            catch (IOException ex)
            {}

            if (baos != null)
            try
            {
                baos.close();
            }
            catch (IOException ex)
            {}

            if (rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreException ex)
            {}
        }
    }

    public void pacmanMenuSetup() {
        display.setCurrent(pacmanSetup);
    }

    /**
     * Stops the game and the network, drops Continue since the session cannot resume, and shows
     * the alert, which hands over to the main menu when dismissed.
     */
    public void connectionError() {
        if (world !=  null) {
            world.stop();
            multiplayerLayer.stop();
        }
        networkManager.stop();
        Alert alert = new Alert("Info", "Connection has been lost", null, null);
        pacmanMenu.showContinueOption(false);
        display.setCurrent(alert, pacmanMenu);
    }
}
