/*
 * Reads the first "acceleration" sensor of type "user" through the Java ME sensor API and keeps
 * its latest three axis readings as integers. The constructor looks the sensor up, then opens a
 * connection and registers itself as listener with a buffer size of 1. Each dataReceived callback
 * then overwrites m_accX, m_accY and m_accZ. disconnect clears m_conn, so a later connect opens a
 * new connection.
 */
package talvavel.game;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class Accelerometer implements DataListener {
    private SensorConnection m_conn = null;

    public SensorInfo m_sensorInfo;

    public int m_accX;

    public int m_accY;

    public int m_accZ;

    private static Data[] data;

    public Accelerometer() {
        init();
        connect(true);
    }

    public boolean init() {
        SensorInfo[] info = SensorManager.findSensors("acceleration", "user");
        if (info != null && info.length > 0) {
            m_sensorInfo = info[0];
            return true;
        } else
            return false;
    }

    public void connect(boolean useListener) {
        try {
            // Opens only when no connection exists, so repeated calls keep the current connection
            // and listener.
            if (this.m_conn == null) {
                this.m_conn = (SensorConnection) Connector.open(this.m_sensorInfo
                        .getUrl());
                if (useListener) {
                    this.m_conn.setDataListener(this, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    public void disconnect() {
        try {
            this.m_conn.removeDataListener();
            this.m_conn.close();
            this.m_conn = null;
        } catch (Exception e) {
        }
    }

    public void dataReceived(SensorConnection connection, Data[] data, boolean reliable) {

        // Uses the first value of channels 0, 1 and 2 as X, Y and Z. The X axis is negated, and
        // each value is truncated toward zero by the cast, so 9.8 becomes 9 and -0.5 becomes 0.
        m_accX = -(int) data[0].getDoubleValues()[0];
        m_accY = (int) data[1].getDoubleValues()[0];
        m_accZ = (int) data[2].getDoubleValues()[0];
    }
}
