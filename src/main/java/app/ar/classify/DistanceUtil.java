package app.ar.classify;

/**
 * Planar distance helpers.
 */
public final class DistanceUtil {
    /**
     * Euclidean distance between (x1, y1) and (x2, y2), in the units of the inputs.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
