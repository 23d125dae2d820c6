package app.ar.classify;

import java.util.ArrayList;
import java.util.List;

/**
 * Road geometry in local metres: a route cut into segments (one per pair of consecutive route
 * vertices) sampled every few metres, with nearest-point search and along-road distances.
 * Points are (x north, y east), held in GeoPoint's latitude and longitude slots.
 */
public final class RoadGeometry {

    public static final class RoadSegment {
        /** First vertex, in lat/lng. */
        public GeoPoint start;
        /** Bearing in degrees clockwise from north. */
        public double label;
        public int pointCount;
        /** Flattened index of the segment's first point. */
        int firstIndex;
        double[] north;
        double[] east;
        /** Along-road distance of each point from the start of the route. */
        double[] offset;
        private final GeoPoint point = new GeoPoint();

        /** The i-th sample point in local metres; the instance is reused by the next call. */
        public GeoPoint pointAt(int i) {
            point.set(north[i], east[i], 0.0);
            return point;
        }
    }

    public static final class MatchResult2 {
        public int segIndex;
        public int pointIndex;
        /** Distance to the matched point in metres. */
        public double distance;
    }

    /** Cuts the route into segments around the origin, sampled every spacing metres. */
    public static void buildSegments(ArrayList<RoadSegment> out, List<GeoPoint> route, double originLat,
                                     double originLng, double spacing) {
        out.clear();
        double[] a = new double[2];
        double[] b = new double[2];
        double along = 0.0;
        int index = 0;
        for (int i = 0; i + 1 < route.size(); i++) {
            GeoPoint p = route.get(i);
            GeoPoint q = route.get(i + 1);
            CoordinateTransform.projectToMeters(a, p.latitude, p.longitude, originLat, originLng);
            CoordinateTransform.projectToMeters(b, q.latitude, q.longitude, originLat, originLng);
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            boolean last = i + 2 == route.size();
            int steps = Math.max(1, (int) Math.ceil(length / spacing));
            int count = last ? steps + 1 : steps;
            RoadSegment seg = new RoadSegment();
            seg.start = new GeoPoint(p);
            seg.label = (Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0])) + 360.0) % 360.0;
            seg.pointCount = count;
            seg.firstIndex = index;
            seg.north = new double[count];
            seg.east = new double[count];
            seg.offset = new double[count];
            for (int k = 0; k < count; k++) {
                double t = Math.min(1.0, k * spacing / Math.max(length, 1e-9));
                seg.north[k] = a[0] + t * (b[0] - a[0]);
                seg.east[k] = a[1] + t * (b[1] - a[1]);
                seg.offset[k] = along + t * length;
            }
            along += length;
            index += count;
            out.add(seg);
        }
    }

    /**
     * The sample point nearest to (x, y). With hintSeg >= 0 only points from behind metres before
     * the hint segment's start to ahead metres after its end are searched.
     */
    public static MatchResult2 nearestMatch(ArrayList<RoadSegment> segs, double x, double y, int hintSeg,
                                            double ahead, double behind) {
        double from = Double.NEGATIVE_INFINITY;
        double to = Double.POSITIVE_INFINITY;
        if (hintSeg >= 0 && hintSeg < segs.size()) {
            RoadSegment hint = segs.get(hintSeg);
            from = hint.offset[0] - behind;
            to = hint.offset[hint.pointCount - 1] + ahead;
        }
        MatchResult2 result = new MatchResult2();
        result.distance = Double.MAX_VALUE;
        for (int s = 0; s < segs.size(); s++) {
            RoadSegment seg = segs.get(s);
            for (int i = 0; i < seg.pointCount; i++) {
                if (seg.offset[i] < from || seg.offset[i] > to) {
                    continue;
                }
                double d = Math.hypot(seg.north[i] - x, seg.east[i] - y);
                if (d < result.distance) {
                    result.distance = d;
                    result.segIndex = s;
                    result.pointIndex = i;
                }
            }
        }
        return result;
    }

    /** The window start: n points before from, clamped to the first point. */
    public static SearchRange forwardRange(ArrayList<RoadSegment> segs, SegmentPos from, int n) {
        int index = flatIndex(segs, from.segIndex, from.pointIndex);
        int target = Math.max(0, index - n);
        return at(segs, target, index - target);
    }

    /** The window end: n points after from, clamped to the last point. */
    public static SearchRange backwardRange(ArrayList<RoadSegment> segs, SegmentPos from, int n) {
        int index = flatIndex(segs, from.segIndex, from.pointIndex);
        RoadSegment last = segs.get(segs.size() - 1);
        int target = Math.min(last.firstIndex + last.pointCount - 1, index + n);
        return at(segs, target, target - index);
    }

    /** Along-road distance in metres between two points. */
    public static double offsetBetween(ArrayList<RoadSegment> segs, int segA, int pointA, int segB, int pointB) {
        return Math.abs(segs.get(segA).offset[pointA] - segs.get(segB).offset[pointB]);
    }

    /** Number of sample points between two points. */
    public static int countBetween(ArrayList<RoadSegment> segs, int segA, int pointA, int segB, int pointB) {
        return Math.abs(flatIndex(segs, segA, pointA) - flatIndex(segs, segB, pointB));
    }

    /** The segment (below the last one) whose start-to-next-start line lies nearest to lat/lng. */
    public static int findSegmentIndex(ArrayList<RoadSegment> segs, double lat, double lng) {
        double[] a = new double[2];
        double[] b = new double[2];
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i + 1 < segs.size(); i++) {
            GeoPoint p = segs.get(i).start;
            GeoPoint q = segs.get(i + 1).start;
            CoordinateTransform.projectToMeters(a, lat, lng, p.latitude, p.longitude);
            CoordinateTransform.projectToMeters(b, q.latitude, q.longitude, p.latitude, p.longitude);
            double len2 = b[0] * b[0] + b[1] * b[1];
            double t = len2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (a[0] * b[0] + a[1] * b[1]) / len2));
            double d = Math.hypot(a[0] - t * b[0], a[1] - t * b[1]);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static int flatIndex(ArrayList<RoadSegment> segs, int seg, int point) {
        return segs.get(seg).firstIndex + point;
    }

    private static SearchRange at(ArrayList<RoadSegment> segs, int flat, int count) {
        int s = segs.size() - 1;
        while (s > 0 && segs.get(s).firstIndex > flat) {
            s--;
        }
        return new SearchRange(s, flat - segs.get(s).firstIndex, count);
    }
}
