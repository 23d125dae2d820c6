/*
 * Turns LocationManager GPS fixes and GNSS status into FusionResults for gpsSampleListener. Both
 * callbacks run on the fix handler's looper. The status callback keeps the last GPS event and
 * satellite counts in atomics, which the location callback reads when it builds each result. start
 * and stop are synchronized around the started flag, so registration happens at most once until
 * stop.
 */
package app.ar.classify;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tencent.map.geolocation.util.NmeaAnalysis;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The GPS processor of FusionLocationProvider: it takes GPS fixes and GNSS status from
 * LocationManager on the fix handler's looper and hands each valid fix to gpsSampleListener as a
 * FusionResult whose location carries its coordinates in the extras "lat" and "lng".
 */
public final class ConfigUtil {
    private static final String TAG = "ConfigUtil";

    /**
     * Read once into a local before use, so a listener cleared by another thread between check and
     * call is never dereferenced.
     */
    public volatile GpsSampleListener gpsSampleListener;
    /**
     * When false, fixes are dropped before onLocation, so lastGpsFixTime also stops advancing.
     */
    public volatile boolean gpsAllowed = true;
    public final MotionInfo motionInfo = new MotionInfo();
    /** The last GPS event: 1 started, 2 stopped, 3 first fix (the GpsStatus event codes). */
    public final AtomicInteger gpsStatus = new AtomicInteger(0);
    /**
     * Written by onSatelliteStatusChanged and read when each FusionResult is built; satellitesUsed
     * fills two of its arguments.
     */
    public final AtomicInteger satellitesInView = new AtomicInteger(0);
    public final AtomicInteger satellitesUsed = new AtomicInteger(0);
    public volatile long lastGpsFixTime;
    public volatile boolean rawDataEnabled;

    private final ClientContext clientContext;
    private boolean started;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Rejects null, out-of-range and (0,0) fixes.
            if (!gpsAllowed || !isValid(location)) {
                return;
            }
            // Stamps the fix time and feeds InOutDetector as source 8 before the outgoing copy is
            // built.
            onLocation(location, 0);
            Location fix = new Location(location);
            // A fix may have no extras, so a fresh Bundle is used then.
            Bundle extras = fix.getExtras() == null ? new Bundle() : fix.getExtras();
            extras.putDouble("lat", fix.getLatitude());
            extras.putDouble("lng", fix.getLongitude());
            extras.putDouble("acceleration", motionInfo.acceleration);
            extras.putDouble("angularrate", motionInfo.angularRate);
            fix.setExtras(extras);
            // Arguments in order: fix time, last GPS event, satellites in view, satellites used,
            // GPS source, satellites used again.
            FusionResult result = new FusionResult(fix, fix.getTime(), gpsStatus.get(), satellitesInView.get(),
                    satellitesUsed.get(), FusionResult.FusionSource.GPS, satellitesUsed.get());
            GpsSampleListener listener = gpsSampleListener;
            if (listener != null) {
                listener.onSample(result);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
        @Override
        public void onStarted() {
            gpsStatus.set(GpsStatus.GPS_EVENT_STARTED);
        }

        @Override
        public void onStopped() {
            gpsStatus.set(GpsStatus.GPS_EVENT_STOPPED);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            gpsStatus.set(GpsStatus.GPS_EVENT_FIRST_FIX);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts the satellites flagged as used in the fix; the total in view is set
            // alongside.
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            satellitesInView.set(status.getSatelliteCount());
            satellitesUsed.set(used);
            // Hands the raw status to InOutDetector as source 7.
            InOutDetector.getInstance(clientContext.context).dispatchSource(7, status);
        }
    };

    public ConfigUtil(ClientContext ctx) {
        this.clientContext = ctx;
    }

    public synchronized void start(Handler handlerNetwork, Handler handlerFix, boolean isDaemon) {
        if (started) {
            return;
        }
        try {
            // One fix per 1000 ms at most, no distance threshold, delivered on the fix handler's
            // looper.
            clientContext.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F, locationListener,
                    handlerFix.getLooper());
            clientContext.locationManager.registerGnssStatusCallback(statusCallback, handlerFix);
            // Set only when both registrations return, so a failure leaves started false and a
            // later start tries again.
            started = true;
        } catch (RuntimeException e) {
            // Without the location permission or a GPS provider, no GPS is given.
            Logger.log(Log.ERROR, TAG, "gps start failed", e);
        }
    }

    public synchronized void update(Handler handlerNetwork, Handler handlerFix, boolean isDaemon) {
        // Re-registers with the new handlers; being synchronized, no other start or stop runs in
        // between.
        stop();
        start(handlerNetwork, handlerFix, isDaemon);
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Cleared first so a throw from removal cannot leave started true.
        started = false;
        clientContext.locationManager.removeUpdates(locationListener);
        clientContext.locationManager.unregisterGnssStatusCallback(statusCallback);
    }

    /** Takes a GPS fix, from LocationManager or from PDR, as the latest one. */
    public void onLocation(Location location, int status) {
        // Wall-clock time, not the fix's own time.
        lastGpsFixTime = System.currentTimeMillis();
        InOutDetector.getInstance(clientContext.context).dispatchSource(8, location);
    }

    /** Raw GNSS data: an NMEA sentence. */
    public void handleRawData(String raw) {
        NmeaAnalysis.getInstance().processNmeaData(raw);
    }

    /** how long a GPS fix counts as recent, ms */
    public static long getGpsValidTime() {
        // Fixed at 10 seconds.
        return 10 * 1000L;
    }

    public static boolean isValid(Location location) {
        if (location == null) {
            return false;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Latitude 91 fails the range check; exactly (0,0) is rejected, while (0, 0.0001) passes.
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && !(lat == 0 && lng == 0);
    }

    public interface GpsSampleListener {
        void onSample(FusionResult fusionResult);
    }

    /** Acceleration and angular rate from the PDR results. */
    public static final class MotionInfo {
        public volatile double acceleration;
        public volatile double angularRate;
    }
}
