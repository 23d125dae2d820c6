/*
 * Stores [time, x, y, speed] samples in arrival order, drops old ones on each add, and averages
 * the speed of those left.
 */
package app.ar.classify;

import java.util.ArrayDeque;

/** Recent GPS-aided points; gives the mean GPS speed of the last 10 s as a reference. */
public final class PositionHistory {
    private static final long WINDOW_MS = 10000L;
    private final ArrayDeque<double[]> points = new ArrayDeque<>();

    public void add(long time, double x, double y, double speed) {
        points.addLast(new double[]{time, x, y, speed});
        // The window is measured from the newest time: adding at 25000 drops samples before 15000,
        // and the new sample itself always stays.
        while (time - (long) points.peekFirst()[0] > WINDOW_MS) {
            points.removeFirst();
        }
    }

    public void clear() {
        points.clear();
    }

    public double getSpeed() {
        // With no samples the speed is 0.
        if (points.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (double[] p : points) {
            sum += p[3];
        }
        return sum / points.size();
    }
}
