package app.ar.classify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Convex hull of sky-plot points (monotone chain). The hull runs counter-clockwise and its first
 * vertex is repeated at the end, as polygonArea and the ring walks of GpsEvaluateCore expect.
 */
public final class ConvexHull {
    private final List<Point2> points;

    public ConvexHull(List<Point2> points) {
        this.points = points;
    }

    public Point2[] convexHull() {
        List<Point2> sorted = new ArrayList<>(points);
        Collections.sort(sorted, (a, b) -> a.posX != b.posX ? Double.compare(a.posX, b.posX) : Double.compare(a.posY, b.posY));
        int n = sorted.size();
        Point2[] hull = new Point2[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) {
                k--;
            }
            hull[k++] = sorted.get(i);
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) {
                k--;
            }
            hull[k++] = sorted.get(i);
        }
        Point2[] ring = new Point2[k];
        System.arraycopy(hull, 0, ring, 0, k);
        return ring;
    }

    private static double cross(Point2 o, Point2 a, Point2 b) {
        return (a.posX - o.posX) * (b.posY - o.posY) - (a.posY - o.posY) * (b.posX - o.posX);
    }
}
