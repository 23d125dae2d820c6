/*
 * Averages a list of GPS samples into one estimate. samples is package-visible, and no method here
 * adds to it. estimate takes the position, accuracy, time, altitude and bearing of the last sample
 * and replaces only the speed, either with a plain sum divided by 5 or with a weighted average
 * that favours accurate and recent samples.
 */
package app.ar.classify;

import androidx.annotation.Nullable;

import java.util.LinkedList;

public class SampleAverager
{
    private static final String TAG;
    /**
     * estimate treats the last entry as the reference time that ages are measured from.
     */
    LinkedList<GpsInfo> samples;
    
    static {
        TAG = SampleAverager.class.getSimpleName();
    }
    
    public SampleAverager() {
        this.samples = new LinkedList<GpsInfo>();
    }
    
    // samples are weighted by inverse accuracy, decaying with their age relative to the newest one
    final GpsInfo estimate(final boolean b) {
        final GpsInfo lastSample = getLastSample(this.samples);
        if (lastSample == null) {
            throw new IllegalStateException("last info is null");
        }
        final long time = lastSample.time;
        double weightSum = 0.0;
        double speedSum = 0.0;
        for (final GpsInfo gpsInfo : this.samples) {
            double accuracy;
            // An accuracy of zero or below is treated as 1, which avoids dividing by zero and
            // negative weights.
            if (gpsInfo.accuracy <= 0.0) {
                accuracy = 1.0;
            }
            else {
                accuracy = gpsInfo.accuracy;
            }
            final double inverseAccuracy = 1.0 / accuracy;
            // A sample 1000 older than the last gets factor exp(-0.3), about 0.74.
            final double exp = Math.exp(-(time - gpsInfo.time) * 3.0E-4);
            weightSum += inverseAccuracy * exp;
            speedSum += gpsInfo.speed;
        }
        // Divides by 5 whatever the count: speeds 2, 4 and 6 give 12 / 5 = 2.4.
        double speed = speedSum / 5.0;
        if (b) {
            speed = 0.0;
            for (final GpsInfo gpsInfo2 : this.samples) {
                double accuracy2;
                if (gpsInfo2.accuracy <= 0.0) {
                    accuracy2 = 1.0;
                }
                else {
                    accuracy2 = gpsInfo2.accuracy;
                }
                // Weights are normalized by weightSum. For example, same-time samples with
                // accuracy 5 and 10 weigh 2/3 and 1/3, so speeds 3 and 6 give 4.
                final double weight = 1.0 / accuracy2 * Math.exp(-(time - gpsInfo2.time) * 3.0E-4) / weightSum;
                speed += weight * gpsInfo2.speed;
            }
        }
        return new GpsInfo(lastSample.latitude, lastSample.longitude, lastSample.accuracy, lastSample.time, lastSample.altitude, speed, lastSample.bearing);
    }
    
    @Nullable
    static GpsInfo getLastSample(final LinkedList<GpsInfo> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        GpsInfo gpsInfo = null;
        try {
            gpsInfo = list.getLast();
            return gpsInfo;
        }
        catch (Exception ex) {
            Logger.logError(SampleAverager.TAG, "get last err", ex);
            return gpsInfo;
        }
    }
}
