package app.ar.classify;

/** One stage of the VDR engine chain. */
public interface VdrModule {
    void setSensorInfo(SensorInfo info);

    /** [time, lat, lng, alt, acc, speed, bearing, status], or null when there is no state. */
    double[] getFilterState();

    void startUp();

    void reset();

    void shutdown();
}
