package app.ar.classify;

/**
 * Receives the fused PDR locations of PdrManagerImpl.
 */
public interface LocationListener2 {
    void onLocationChanged(LocationResult result);
}
