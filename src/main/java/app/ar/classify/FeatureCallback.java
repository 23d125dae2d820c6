/*
 * Receives the nine-value PdrDataInfo that FloorTracker builds per counted transition.
 */
package app.ar.classify;

public interface FeatureCallback {
    void onFeatures(PdrDataInfo data);
}
