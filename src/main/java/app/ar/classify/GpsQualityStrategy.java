/*
 * Checks a short history of GPS fixes for implausible altitude jumps and speed changes.
 * checkTimeSpan has to run first: it validates the timing of the latest fixes and the freshness of
 * the network altitude, then fills filtered with older fixes from a five-second window followed by
 * the newest fix. checkAltitudeJump and checkDistanceConsistency read filtered.
 * AltitudeResponseHandler writes lastUpdateTime, lastAltitude and altitudeStd, which are compared
 * with the newest fix.
 */
package app.ar.classify;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

public final class GpsQualityStrategy {
    private final String tag = "GpsQulityStrategy";

    ArrayList<Location> locations = new ArrayList<>(16);

    /**
     * With the reset values, checkTimeSpan returns -4 until a network altitude arrives, and
     * altitudeStd -1 leaves the fixed floors in checkAltitudeJump's max() calls in charge.
     */
    volatile long lastUpdateTime;
    volatile double lastAltitude = 0;
    volatile double altitudeStd = -1;

    public final void reset() {
        lastUpdateTime = 0;
        lastAltitude = 0;
        altitudeStd = -1;
        locations.clear();

        filtered.clear();

        Logger.log(Log.INFO, tag, "gps qulity strategy reset", null);
    }

    private final double sigmaFactor = 3;
    /**
     * altitudeLimit and horizontalLimit are the minimum widths of the outlier bands for altitude
     * and for speed change; horizontalLimit also caps the speed change in checkAltitudeJump.
     */
    private final double altitudeLimit = 30;
    private final double horizontalLimit = 20;
    private final double speedLimit = 20;

    private ArrayList<Location> filtered = new ArrayList<>();

    /**
     * Returns -1 with fewer than six fixes, -2 when the newest and third-newest fixes are over
     * nine seconds apart, -4 when the network altitude is over ten seconds old, and -3 when the
     * window holds three or fewer fixes. Otherwise it returns the window count.
     */
    public final int checkTimeSpan() {
        final int minRequiredCount = 6;
        final int n = locations.size();
        if (n < minRequiredCount) {
            return -1;
        }

        final long lastTime = locations.get(n - 1).getTime();
        final long thirdLastTime = locations.get(n - 3).getTime();
        if (Math.abs(lastTime - thirdLastTime) > 9000) {
            return -2;
        }

        if (Math.abs(System.currentTimeMillis() - lastUpdateTime) > 10000) {
            return -4;
        }

        final long timeSpan = 5000;
        // The window is the five seconds ending at the third-newest fix, searched backwards from
        // the fourth-newest, so the second- and third-newest fixes are not added. Example: a
        // third-newest fix at t = 20000 keeps older fixes stamped 15000–20000.
        final long startTime = thirdLastTime - timeSpan;
        int j = 0;
        filtered.clear();
        for (int i = n - 4; i >= 0; i--) {
            Location location = locations.get(i);
            final long t = location.getTime();
            if (t < startTime || t > thirdLastTime) {
                continue;
            }
            ++j;
            filtered.add(location);
        }

        final int minCountRequired = 3;
        if (j <= minCountRequired) {
            filtered.clear();
            return -3;
        }

        // The window fixes were added newest first, and the newest fix goes last. The final entry
        // is the value that isOutlier tests.
        filtered.add(locations.get(n - 1));

        return j;
    }

    /**
     * Tests the last entry against the mean and population standard deviation of the others; it is
     * an outlier when it lies farther than max(3σ, threshold) from the mean. Example: the others
     * 100, 102, 98 give mean 100 and σ ≈ 1.63, so with threshold 30 the band is 30, making 131 an
     * outlier and 129 not.
     */
    private static boolean isOutlier(double[] values, double threshold) {
        final int count = values.length - 1;
        double sum = 0;
        double sumSquare = 0;
        for (int i = 0; i < count; i++) {
            double distance = values[i];
            sum += distance;
            sumSquare += distance * distance;
        }
        double mean = sum / count;
        double exp = sumSquare / count;
        double std = Math.sqrt(exp - mean * mean);
        // Rounding can make exp - mean² slightly negative; the NaN from its square root is then
        // treated as zero spread.
        if (Double.isNaN(std)) {
            std = 0;
        }

        final double sigmaFactor = 3;
        double range = Math.max(std * sigmaFactor, threshold);
        if (Math.abs(values[count] - mean) > range) {
            return true;
        } else {
            return false;
        }
    }

    public final int checkAltitudeJump() {
        Location last = locations.get(locations.size() - 1);
        double curAlt = last.getAltitude();
        // First test: a gap from the network altitude beyond max(200 m, 10 × std) returns 1
        // straight away, unless the fix's altitude is essentially zero.
        double threshold = Math.max(200, altitudeStd * 10);
        boolean confirm1 = Math.abs(curAlt - lastAltitude) > threshold && Math.abs(curAlt) > 1e-5;
        if (confirm1) {
            return 1;
        }

        final int count = filtered.size();
        double[] altitudes = new double[count];
        for (int i = 0; i < count; i++) {
            altitudes[i] = filtered.get(i).getAltitude();
        }
        boolean outlier = isOutlier(altitudes, altitudeLimit);

        // This is the newest fix taken from the window, which sits just before the newest fix in
        // filtered.
        Location secondLast = filtered.get(count - 2);
        double acc = Math.abs(accelerationBetween(secondLast, last));
        boolean confirm2 = Math.abs(acc) > horizontalLimit;

        boolean confirm3 = Math.abs(curAlt - lastAltitude) > Math.max(50, altitudeStd * 5);
        boolean confirm4 = Math.abs(curAlt) > 1e-5;
        final StringBuilder buffer = new StringBuilder();
        final double roundedAlt = Math.round(curAlt * 100) / 100.0;
        final double roundedAccel = Math.round(acc * 100) / 100.0;
        String data = buffer.append("alt").append(",").append(roundedAlt).append(",")
                .append(count).append(",").append(outlier).append(",")
                .append(roundedAccel).append(",").append(confirm2).append(",")
                .append(confirm3).append(",")
                .append(confirm4).toString();
        Logger.record("gq", data);

        // Returns -1 only when all four signals agree: an altitude outlier in the window, a speed
        // change above horizontalLimit, a gap beyond max(50 m, 5 × std) from the network altitude,
        // and a non-zero altitude. Otherwise it returns 2.
        if (outlier && confirm2 && confirm3 && confirm4) {
            return -1;
        }

        return 2;
    }
    /**
     * Computes the speed change between neighbouring entries of filtered, then tests the last one,
     * into the newest fix, against the rest. Slot 0 stays 0 and is part of the baseline. Returns 1
     * when consistent and -1 for an outlier.
     */
    public final int checkDistanceConsistency() {
        final int count = filtered.size();
        double[] values = new double[count];
        for (int i = 1; i < count; i++) {
            values[i] = accelerationBetween(filtered.get(i - 1), filtered.get(i));
        }
        boolean r = isOutlier(values, horizontalLimit);
        if (!r) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the average ground speed between the two fixes minus point2's reported speed, in
     * metres per second. Example: 100 m in 10 s with point2 at 4 m/s gives 10 - 4 = 6. Equal
     * timestamps return 0 instead of dividing by zero.
     */
    public static double accelerationBetween(Location point1, Location point2) {
        double[] currentPoint = new double[4];
        currentPoint[0] = point1.getLatitude();
        currentPoint[1] = point1.getLongitude();
        currentPoint[2] = point1.getAltitude();
        currentPoint[3] = point1.getSpeed();
        long currentTimestamp = point1.getTime();

        double[] secondLastPoint = new double[4];
        secondLastPoint[0] = point2.getLatitude();
        secondLastPoint[1] = point2.getLongitude();
        secondLastPoint[2] = point2.getAltitude();
        secondLastPoint[3] = point2.getSpeed();
        long secondLastTimestamp = point2.getTime();

        if (currentTimestamp == secondLastTimestamp) {
            return 0;
        }
        double distance = greatCircleDistance(currentPoint[0], currentPoint[1], secondLastPoint[0],
                secondLastPoint[1]);
        double timeDiff = Math.abs(currentTimestamp - secondLastTimestamp) / 1000.0;
        double speed = distance / timeDiff;
        return speed - secondLastPoint[3];
    }

    /**
     * Applies the spherical law of cosines on a sphere of radius 6,371,000 m, with inputs in
     * degrees. Example: one degree of latitude along a meridian comes to about 111,195 m.
     */
    private static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        double earthRadius = 6371000;
        // Rounding can push the acos argument past 1 and give NaN, so it is capped at 1; identical
        // points return early.
        if (Double.doubleToLongBits(lat1) == Double.doubleToLongBits(lat2)
                && Double.doubleToLongBits(lon1) == Double.doubleToLongBits(lon2)) {
            return 0;
        }
        double radlat1 = Math.PI * lat1 / 180d;
        double radlat2 = Math.PI * lat2 / 180d;
        double diffLon = Math.PI * lon1 / 180d - Math.PI * lon2 / 180d;
        return earthRadius * Math.acos(Math.min(1.0,
                Math.sin(radlat1) * Math.sin(radlat2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.cos(diffLon)));
    }
}
