/*
 * Stand-in for the phone's JSR-256 sensor API (see SensorManager).
 */
package javax.microedition.sensor;

public interface Data {

    /** The values of one axis; this stand-in gives one value per sample. */
    double[] getDoubleValues();
}
