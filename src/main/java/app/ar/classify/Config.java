package app.ar.classify;

import java.util.HashMap;
import java.util.Map;

/** Static configuration and shared state of the VDR engine. */
public final class Config {

    public enum RunMode { RECORD, SIMULATE, FIXED }

    /** The options the caller gives the engine (VdrEngine.setOptions). */
    public static volatile VdrOptions options = new VdrOptions();
    /** Null in normal operation. */
    public static volatile RunMode runMode;
    /** true: output GCJ-02 fixes converted back to WGS-84 instead of WGS-84 to GCJ-02. */
    public static volatile boolean inverseTransform;
    public static final Calibration calibration = new Calibration();
    public static final HeadingState headingState = new HeadingState();
    public static final Map<Integer, String> statusDescriptions = new HashMap<>();

    static {
        statusDescriptions.put(-1, "no gps fix");
        statusDescriptions.put(0, "ins not initialized");
        statusDescriptions.put(1, "gps aided");
        statusDescriptions.put(2, "dead reckoning");
    }

    /** Clears the shared state before the modules start. */
    public static void start() {
        headingState.setState(0.0, 0.0, 0.0);
    }

    public static final class Calibration {
        public final double[] accBias = new double[3];
        public final double[] gyroBias = new double[3];

        public void setBias(double[] gyro) {
            System.arraycopy(gyro, 0, gyroBias, 0, 3);
        }
    }

    public static final class HeadingState {
        public volatile double latitude;
        public volatile double longitude;
        public volatile double heading;

        public void setState(double latitude, double longitude, double heading) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.heading = heading;
        }
    }
}
