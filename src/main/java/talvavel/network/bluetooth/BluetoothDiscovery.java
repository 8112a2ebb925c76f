/*
 * Searches nearby Bluetooth devices for the game's service and collects the service records found,
 * for a server to be picked. run works on its own thread, started by start: it first searches the
 * preknown and cached devices, then starts a general inquiry, and searches the devices that
 * inquiry finds once it completes. No more searches run at once than the stack allows; their
 * transaction IDs sit in transIDs, and searchServices blocks until every search it started has
 * completed. Observers get the friendly name of each device that offers the service, and a
 * notification without argument at the end of each round; finish stops the inquiry and the open
 * searches.
 */
package talvavel.network.bluetooth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import talvavel.PacmanMIDlet;
import talvavel.util.Observable;

public class BluetoothDiscovery extends Observable implements
        DiscoveryListener, Runnable {

    /**
     * Preknown and cached devices; also the lock deviceDiscovered holds while it checks against
     * them.
     */
    private Vector deviceList = new Vector();

    /**
     * Devices found by the inquiry that were not already searched in the first round.
     */
    private Vector deviceListInquiry = new Vector();

    /**
     * One record per device whose search found the service, in the order the results arrived;
     * getServiceRecord indexes into it.
     */
    private Vector recordList = new Vector();

    /**
     * Transaction IDs of the searches now running; also the monitor searchServices waits on and
     * serviceSearchCompleted notifies.
     */
    private Vector transIDs = new Vector();

    private LocalDevice local;

    private DiscoveryAgent agent;

    private String[] nameList = null;

    private PacmanMIDlet midlet;

    private int transID;

    private boolean isRunning = false;

    private Thread thread;

    public BluetoothDiscovery(PacmanMIDlet pacmanMIDlet) {
        midlet = pacmanMIDlet;
        // start makes a fresh thread each time, since a Thread can be started only once.
        thread = new Thread(this);
    }

    public void searchServices(Vector list) {
        UUID[] searchList = new UUID[1];
        // The same 128-bit UUID the server opens its L2CAP service under; false marks it as a long
        // UUID.
        searchList[0] = new UUID("2D26618601FB47C28D9F10B8EC891363", false);
        Enumeration enumDevices = list.elements();
        if (list.size() > 0) {
            synchronized (transIDs) {
                while (enumDevices.hasMoreElements() && isRunning) {

                    RemoteDevice device = (RemoteDevice) enumDevices
                            .nextElement();
                    // The property gives how many service searches may run at once; with all slots
                    // taken, the loop waits until serviceSearchCompleted frees one.
                    if (transIDs.size() == Integer.parseInt(LocalDevice
                            .getProperty("bluetooth.sd.trans.max"))) {
                        // wait
                        try {
                            transIDs.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    try {
                        // A null attribute set asks for the default attributes only; a device
                        // whose search cannot start is skipped.
                        transIDs.addElement(new Integer(agent.searchServices(
                                null, searchList, device, this)));
                    } catch (BluetoothStateException e) {

                    }

                }
                // Done only when every search started here has completed; none may be left if
                // they all failed to start or have already finished.
                while (!transIDs.isEmpty()) {
                    try {
                        transIDs.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Reached even for an empty list, so observers learn the round has ended in every case.
        this.setChanged();
        this.notifyObservers();
    }

    public void run() {
        isRunning = true;
        // Cleared so a second start does not mix results with the earlier round.
        deviceList.removeAllElements();
        deviceListInquiry.removeAllElements();
        recordList.removeAllElements();
        try {

            local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();

            RemoteDevice[] preknown = agent
                    .retrieveDevices(DiscoveryAgent.PREKNOWN);
            if (preknown != null) {
                for (int i = 0; i < preknown.length; i++) {
                    deviceList.addElement(preknown[i]);
                }
            }

            preknown = agent.retrieveDevices(DiscoveryAgent.CACHED);
            if (preknown != null) {
                for (int i = 0; i < preknown.length; i++) {
                    // A device can be both preknown and cached; the check keeps it from being
                    // searched twice.
                    if (!deviceList.contains(preknown[i])) {
                        deviceList.addElement(preknown[i]);
                    }
                }
            }
            if (!deviceList.isEmpty()) {
                searchServices(deviceList);
            }
            // A server picked from the cached ones has ended the discovery with finish().
            if (isRunning) {
                // Results come in through deviceDiscovered and the end through inquiryCompleted,
                // on the stack's threads.
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            }
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }

    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        synchronized (deviceList) {
            if (!deviceList.contains(btDevice)) {
                deviceListInquiry.addElement(btDevice);
            }
        }
    }

    public synchronized void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Only the first record is kept, one per device searched, as the search names a single
        // UUID.
        recordList.addElement(servRecord[0]);
        this.setChanged();
        try {
            // The name is asked of the remote device and may fail; then the record is stored but
            // no name is told.
            this.notifyObservers(servRecord[0].getHostDevice()
                    .getFriendlyName(true));
        } catch (IOException e) {
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (transIDs) {
            // Removing the ID and notifying wakes searchServices both when it waits for a free
            // slot and when it waits for all searches to end.
            transIDs.removeElement(new Integer(transID));
            transIDs.notify();
            if (transIDs.isEmpty()) {
                synchronized (this) {
                    this.notify();
                }
            }
        }
    }

    public void inquiryCompleted(int discType) {
        // An inquiry that ends by cancel or by error leaves the found devices unsearched.
        if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
            searchServices(deviceListInquiry);
        }
    }

    public ServiceRecord getServiceRecord(int i) {
        return (ServiceRecord) recordList.elementAt(i);
    }

    /**
     * Clearing the flag stops searchServices from starting more searches and run from starting the
     * inquiry; each cancelled search still ends in serviceSearchCompleted.
     */
    public void finish() {
        isRunning = false;
        agent.cancelInquiry(this);
        Enumeration enumeration = transIDs.elements();
        while (enumeration.hasMoreElements()) {
            agent.cancelServiceSearch(((Integer) enumeration.nextElement())
                    .intValue());
        }

    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        return isRunning;
    }

}
