/*
 * Receives each FloorChangeEvent that AbsFloorAlgo.notifyFloorChange delivers to its listener.
 */
package app.ar.classify;

public interface FloorListener {
    void onFloorChange(FloorChangeEvent event);
}
