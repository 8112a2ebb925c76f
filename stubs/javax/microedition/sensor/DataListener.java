/*
 * Stand-in for the phone's JSR-256 sensor API (see SensorManager).
 */
package javax.microedition.sensor;

public interface DataListener {

    /** One sample: one Data per axis, in the order x, y, z. */
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
