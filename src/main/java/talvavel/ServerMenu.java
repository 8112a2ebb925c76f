/*
 * Lists the Bluetooth servers as the discovery reports them and lets the user pick one to join. As
 * an observer it gets each server name as it arrives, and a null notification offers Restart. OK
 * is added with the first row. The selected row index is handed back to the discovery to fetch the
 * service record for the client connection.
 */
package talvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import talvavel.network.bluetooth.BluetoothDiscovery;
import talvavel.util.Observable;
import talvavel.util.Observer;

class ServerMenu extends List implements CommandListener, Observer {

    private static final String title = "Select Server";

    private PacmanMIDlet midlet;
    private BluetoothDiscovery btThread;

    private static final Command CANCEL_CMD = new Command("Cancel", Command.CANCEL, 1);
    private static final Command RESTART_CMD = new Command("Restart", Command.OK, 1);
    private static final Command OK_CMD = new Command("OK", Command.OK, 1);

    public ServerMenu(PacmanMIDlet pacmanMIDlet, BluetoothDiscovery btThread) {
        super(title, List.IMPLICIT);
        this.midlet = pacmanMIDlet;
        this.btThread = btThread;

        addCommand(CANCEL_CMD);
        this.setCommandListener(this);
    }

    /**
     * Adding OK only on the first row means the command is added once and appears only when there
     * is something to select.
     */
    public void doUpdate(Observable o, Object arg) {
        if (arg == null) {
            addCommand(RESTART_CMD);
        } else {
            append((String) arg, null);
            if (size() == 1) {
                addCommand(OK_CMD);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Discovery is finished before the screen changes in both the Cancel and the OK branches.
        if (c.equals(CANCEL_CMD)) {
            btThread.finish();
            midlet.pacmanMenuBack();

        } else if (c.equals(OK_CMD)) {
            int index = getSelectedIndex();
            if (index != -1) {
                btThread.finish();
                midlet.pacmanNewMultiplayerClient(btThread.getServiceRecord(index));
            }

        } else if (c.equals(RESTART_CMD)) {
            // Removing OK too means a new search starts without it, and the first new row adds it
            // again.
            removeCommand(RESTART_CMD);
            removeCommand(OK_CMD);
            deleteAll();
            btThread.start();

        }
    }
}
