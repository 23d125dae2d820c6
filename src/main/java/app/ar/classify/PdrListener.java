package app.ar.classify;

/** Receives activity-recognition samples from SensorHub. */
public interface PdrListener {
    void onArData(ArData2 data);
}
