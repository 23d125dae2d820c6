/*
 * start first calls stop and then, for each flag bit set, registers a listener with the system
 * LocationManager on a Handler for the given looper. GnssStatus callbacks are turned into the
 * matching GpsStatus event codes, and NMEA messages are passed on with the time first. stop
 * unregisters whatever is still registered and clears each reference, so calling it before start
 * or twice does nothing.
 */
package app.ar.classify;

import android.annotation.SuppressLint;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to the GNSS status (flag 2) and NMEA sentences (flag 4) of the LocationManager and
 * hands them to its callback on the given looper.
 */
public final class GnssStatusListener {

    public interface Callback {
        void onNmea(long millis, String nmea);

        /** A GpsStatus event code (GPS_EVENT_*). */
        void onGpsStatus(int event);
    }

    private LocationManager locationManager;
    private GnssStatus.Callback statusCallback;
    private OnNmeaMessageListener nmeaListener;

    @SuppressLint("MissingPermission")
    public void start(int flags, final Callback callback, Looper looper) {
        // Clearing the earlier registrations first keeps a second start from leaving old callbacks
        // live alongside the new ones.
        stop();
        locationManager = (LocationManager) AppContext.getAppContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        Handler handler = new Handler(looper);
        // Flags 6 register both listeners; with 0 neither is registered, though the
        // LocationManager is still looked up.
        if ((flags & 2) != 0) {
            statusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    callback.onGpsStatus(GpsStatus.GPS_EVENT_STARTED);
                }

                @Override
                public void onStopped() {
                    callback.onGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    // The time to first fix is dropped; only the event code reaches the callback.
                    callback.onGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // The GnssStatus itself is not passed on, so the callback only learns that
                    // satellite status changed.
                    callback.onGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            };
            locationManager.registerGnssStatusCallback(statusCallback, handler);
        }
        if ((flags & 4) != 0) {
            nmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    // The system gives message then timestamp; the callback takes them the other
                    // way round.
                    callback.onNmea(timestamp, message);
                }
            };
            locationManager.addNmeaListener(nmeaListener, handler);
        }
    }

    public void stop() {
        // Nothing can be registered before start has looked up the LocationManager.
        if (locationManager == null) {
            return;
        }
        if (statusCallback != null) {
            locationManager.unregisterGnssStatusCallback(statusCallback);
            statusCallback = null;
        }
        if (nmeaListener != null) {
            locationManager.removeNmeaListener(nmeaListener);
            nmeaListener = null;
        }
    }
}
