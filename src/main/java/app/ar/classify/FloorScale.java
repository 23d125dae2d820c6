/*
 * Supplies the volatile scale, initially 0.6, that FloorTracker adds per counted transition.
 */
package app.ar.classify;

public final class FloorScale {
    private static volatile double defaultScale = 0.5;
    private static volatile double scale = 0.6;

    public static double getScale() {
        return scale;
    }
}
