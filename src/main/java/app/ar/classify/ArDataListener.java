package app.ar.classify;

/** Receives activity-recognition samples from SensorHub. */
public interface ArDataListener {
    void onArData(ArData2 data);
}
