/*
 * Stand-in for the phone's JSR-256 sensor API (see SensorManager).
 */
package javax.microedition.sensor;

public interface SensorInfo {

    /** The URL that Connector.open turns into this sensor's SensorConnection. */
    String getUrl();
}
