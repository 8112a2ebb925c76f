/*
 * Stand-in for the phone's JSR-256 sensor API, which no served package offers: only the members
 * talvavel.game.Accelerometer calls. The one sensor it knows reports the tilt typed on standard
 * input (see com.sun.cdc.io.j2me.sensor.Protocol).
 */
package javax.microedition.sensor;

public final class SensorManager {

    private static final SensorInfo ACCELEROMETER = new SensorInfo() {
        public String getUrl() {
            return "sensor:acceleration;contextType=user";
        }
    };

    private SensorManager() {
    }

    /**
     * Null matches nothing here, whereas in JSR-256 null means any.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if ("acceleration".equals(quantity) && "user".equals(contextType)) {
            return new SensorInfo[] { ACCELEROMETER };
        }
        return new SensorInfo[0];
    }
}
