package app.ar.classify;

import java.util.ArrayList;

/**
 * Route geometry in local metres (north, east) around an origin: one segment per route vertex,
 * sampled every few metres towards the next vertex, and the nearest sample point to a position.
 */
public final class RoadGeometry {

    public static final class RoadSegment {
        /** The route vertex the segment starts at (lat/lng). */
        public GeoPoint start;
        public int pointCount;
        /** Bearing of the segment, degrees clockwise from north. */
        public double bearing;
        /** Distance along the route from its first vertex to this segment's start, metres. */
        double offset;
        double spacing;
        double[] north;
        double[] east;

        /** Sample point i in local metres: latitude = north, longitude = east. */
        public GeoPoint pointAt(int i) {
            return new GeoPoint(north[i], east[i]);
        }
    }

    public static final class NearestPoint {
        public int segIndex;
        public int pointIndex;
        public double distance;
    }

    /**
     * Clears out, then adds one segment per route vertex with points every spacing metres up to
     * the next vertex; the last vertex makes a one-point segment, so segment i + 1 starts where
     * segment i ends.
     */
    public static void buildSegments(ArrayList<RoadSegment> out, ArrayList<GeoPoint> route, double originLat, double originLng, double spacing) {
        out.clear();
        double[] a = new double[2];
        double[] b = new double[2];
        double offset = 0;
        for (int i = 0; i < route.size(); i++) {
            GeoPoint vertex = route.get(i);
            CoordinateTransform.projectToMeters(a, vertex.latitude, vertex.longitude, originLat, originLng);
            b[0] = a[0];
            b[1] = a[1];
            if (i + 1 < route.size()) {
                GeoPoint next = route.get(i + 1);
                CoordinateTransform.projectToMeters(b, next.latitude, next.longitude, originLat, originLng);
            }
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            RoadSegment segment = new RoadSegment();
            segment.start = vertex;
            segment.offset = offset;
            segment.spacing = spacing;
            segment.pointCount = length == 0 ? 1 : (int) Math.ceil(length / spacing);
            segment.north = new double[segment.pointCount];
            segment.east = new double[segment.pointCount];
            for (int k = 0; k < segment.pointCount; k++) {
                double f = length == 0 ? 0 : k * spacing / length;
                segment.north[k] = a[0] + (b[0] - a[0]) * f;
                segment.east[k] = a[1] + (b[1] - a[1]) * f;
            }
            double bearing = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
            segment.bearing = length == 0 && i > 0 ? out.get(i - 1).bearing : (bearing < 0 ? bearing + 360 : bearing);
            out.add(segment);
            offset += length;
        }
    }

    /**
     * The sample point nearest to (x = north, y = east). With hintSeg >= 0 only points from behind
     * metres before to ahead metres after the start of that segment count. Never null; with no
     * point in reach the distance is infinite.
     */
    public static NearestPoint nearestMatch(ArrayList<RoadSegment> segs, double x, double y, int hintSeg, double ahead, double behind) {
        NearestPoint best = new NearestPoint();
        best.distance = Double.POSITIVE_INFINITY;
        double hintOffset = hintSeg >= 0 && hintSeg < segs.size() ? segs.get(hintSeg).offset : 0;
        for (int s = 0; s < segs.size(); s++) {
            RoadSegment segment = segs.get(s);
            for (int p = 0; p < segment.pointCount; p++) {
                double along = segment.offset + p * segment.spacing - hintOffset;
                if (hintSeg >= 0 && (along > ahead || along < -behind)) {
                    continue;
                }
                double distance = Math.hypot(segment.north[p] - x, segment.east[p] - y);
                if (distance < best.distance) {
                    best.segIndex = s;
                    best.pointIndex = p;
                    best.distance = distance;
                }
            }
        }
        return best;
    }

    /**
     * The segment whose stretch between its start and the next segment's start lies nearest to
     * (lat, lng); always below segs.size() - 1 when there are two segments or more.
     */
    public static int findSegmentIndex(ArrayList<RoadSegment> segs, double lat, double lng) {
        int bestIndex = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        double[] a = new double[2];
        double[] b = new double[2];
        for (int i = 0; i + 1 < segs.size(); i++) {
            GeoPoint from = segs.get(i).start;
            GeoPoint to = segs.get(i + 1).start;
            CoordinateTransform.projectToMeters(a, from.latitude, from.longitude, lat, lng);
            CoordinateTransform.projectToMeters(b, to.latitude, to.longitude, lat, lng);
            double dn = b[0] - a[0];
            double de = b[1] - a[1];
            double lengthSq = dn * dn + de * de;
            double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dn + a[1] * de) / lengthSq));
            double distance = Math.hypot(a[0] + t * dn, a[1] + t * de);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /** The window start: n points before from, clamped to the first point; count = points moved. */
    public static SearchRange windowStart(ArrayList<RoadSegment> segs, SegmentPos from, int n) {
        int index = flatIndex(segs, from.segIndex, from.pointIndex);
        int target = Math.max(0, index - n);
        return at(segs, target, index - target);
    }

    /** The window end: n points after from, clamped to the last point; count = points moved. */
    public static SearchRange windowEnd(ArrayList<RoadSegment> segs, SegmentPos from, int n) {
        int index = flatIndex(segs, from.segIndex, from.pointIndex);
        int target = Math.min(flatIndex(segs, segs.size() - 1, segs.get(segs.size() - 1).pointCount - 1), index + n);
        return at(segs, target, target - index);
    }

    /** Distance along the route between two sample points, metres. */
    public static double offsetBetween(ArrayList<RoadSegment> segs, int segA, int pointA, int segB, int pointB) {
        RoadSegment a = segs.get(segA);
        RoadSegment b = segs.get(segB);
        return Math.abs(a.offset + pointA * a.spacing - b.offset - pointB * b.spacing);
    }

    /** Number of sample points between two sample points. */
    public static int countBetween(ArrayList<RoadSegment> segs, int segA, int pointA, int segB, int pointB) {
        return Math.abs(flatIndex(segs, segA, pointA) - flatIndex(segs, segB, pointB));
    }

    private static int flatIndex(ArrayList<RoadSegment> segs, int seg, int point) {
        int index = point;
        for (int s = 0; s < seg; s++) {
            index += segs.get(s).pointCount;
        }
        return index;
    }

    private static SearchRange at(ArrayList<RoadSegment> segs, int flat, int count) {
        int s = 0;
        while (s + 1 < segs.size() && flat >= segs.get(s).pointCount) {
            flat -= segs.get(s).pointCount;
            s++;
        }
        return new SearchRange(s, flat, count);
    }
}
