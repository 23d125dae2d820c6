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

    /** Gaussian weight of d for the scale sigma; 0 when sigma is not positive. */
    public static double kernel(double d, double sigma) {
        if (!(sigma > 0.0)) {
            return 0.0;
        }
        return Math.exp(-d * d / (2.0 * sigma * sigma)) / sigma;
    }

    /** Foot of the perpendicular from p on the line through a and b, into out (x, y). */
    public static void projectOnLine(GeoPoint out, double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0.0 ? 0.0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        out.set(ax + t * dx, ay + t * dy, 0.0);
    }
}
