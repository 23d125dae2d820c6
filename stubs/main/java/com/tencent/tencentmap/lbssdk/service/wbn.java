package com.tencent.tencentmap.lbssdk.service;

/*
 * Stand-in for the native dead-reckoning bridge of the maker's location library, whose library does
 * not ship. It keeps the route and the matched point that DR started from, and walks that point on
 * along the route at the speed it was given (walking or cycling speed when none), holding still
 * while the activity says "still".
 */
public final class wbn {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final long MAX_DR_MS = 120000L;

    private static double[][] route = new double[0][];
    private static int naviType;
    private static boolean still;
    private static boolean running;
    private static long startMs;
    private static long lastMs;
    private static int leg;
    private static double lat;
    private static double lng;
    private static double speed;
    private static double bearing;

    /** Log paths of the native engine; nothing is logged here. */
    public static void g(String nativeLogPath, String sdkLogPath) {
    }

    public static synchronized void sa(int type, double confidence) {
        still = type == 1 && confidence >= 0.9;
    }

    public static synchronized void ss(int type, double confidence) {
        sa(type, confidence);
    }

    /** Sensor snapshot for the native step model, which the walking speed replaces here. */
    public static void a(long accT, float ax, float ay, float az, long gyrT, float gx, float gy, float gz,
                         long magT, float mx, float my, float mz, long rotT, float azimuth, float pitch, float roll) {
    }

    public static synchronized void sr(double[][] routeLatLng, int type) {
        route = routeLatLng;
        naviType = type;
    }

    /** Starts DR at the matched point (lat, lng) on the leg of the route nearest to it. */
    public static synchronized void s(long timeMs, double matchedLat, double matchedLng, double startSpeed, double bearingDeg,
                                      double gpsLat, double gpsLng) {
        lat = matchedLat;
        lng = matchedLng;
        bearing = bearingDeg;
        speed = startSpeed > 0 ? startSpeed : (naviType == 2 ? 4.0 : 1.2);
        startMs = timeMs;
        lastMs = timeMs;
        leg = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 1 < route.length; i++) {
            double d = distanceToLeg(i);
            if (d < best) {
                best = d;
                leg = i;
            }
        }
        running = true;
    }

    /** [epoch seconds, lat, lng, bearing, flag]; flag 0 at the route end, after the longest DR time or when not running. */
    public static synchronized double[] gp() {
        long now = System.currentTimeMillis();
        if (running && !still) {
            advance(speed * (now - lastMs) / 1000.0);
        }
        lastMs = now;
        boolean going = running && leg + 1 < route.length && now - startMs <= MAX_DR_MS;
        return new double[]{now / 1000.0, lat, lng, bearing, going ? 1 : 0};
    }

    public static synchronized void e() {
        running = false;
    }

    private static void advance(double metres) {
        while (metres > 0 && leg + 1 < route.length) {
            double[] to = route[leg + 1];
            double north = Math.toRadians(to[0] - lat) * EARTH_RADIUS;
            double east = Math.toRadians(to[1] - lng) * EARTH_RADIUS * Math.cos(Math.toRadians(lat));
            double rest = Math.hypot(north, east);
            if (rest > 0) {
                double deg = Math.toDegrees(Math.atan2(east, north));
                bearing = deg < 0 ? deg + 360 : deg;
            }
            if (metres < rest) {
                lat += (to[0] - lat) * metres / rest;
                lng += (to[1] - lng) * metres / rest;
                return;
            }
            lat = to[0];
            lng = to[1];
            metres -= rest;
            leg++;
        }
    }

    /** Distance in metres from the current point to leg i of the route. */
    private static double distanceToLeg(int i) {
        double cos = Math.cos(Math.toRadians(lat));
        double an = Math.toRadians(route[i][0] - lat) * EARTH_RADIUS;
        double ae = Math.toRadians(route[i][1] - lng) * EARTH_RADIUS * cos;
        double dn = Math.toRadians(route[i + 1][0] - route[i][0]) * EARTH_RADIUS;
        double de = Math.toRadians(route[i + 1][1] - route[i][1]) * EARTH_RADIUS * cos;
        double lengthSq = dn * dn + de * de;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(an * dn + ae * de) / lengthSq));
        return Math.hypot(an + t * dn, ae + t * de);
    }
}
