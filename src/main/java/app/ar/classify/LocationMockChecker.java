/*
 * Decides whether a location fix looks mocked. detectMock applies its checks in a fixed order: GPS
 * provider state and mock flag, then isRealFix, then an indoor timeout, then the jump from
 * lastLocation. It returns 0 to accept, or 1, 2 or 3 for the rule that rejected the fix. This
 * class only reads isOutdoor, indoorTimeMillis and lastLocation, so callers must keep them
 * current.
 */
package app.ar.classify;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

public final class LocationMockChecker {
    private ClientContext clientContext;
    public volatile boolean isOutdoor = true;
    public volatile long indoorTimeMillis = 0L;

    /**
     * Starts with time 0, so the jump rule is skipped until a real fix is stored here.
     */
    public Location lastLocation;

    public LocationMockChecker(ClientContext cc) {
        this.clientContext = cc;
        lastLocation = new Location(LocationManager.GPS_PROVIDER);
    }

    /**
     * Rejects fixes with no elapsed-realtime stamp (API 17+) and, when
     * clientContext.strictMockCheck is set, fixes whose speed and bearing are both exactly 0.
     */
    private boolean isRealFix(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (location.getElapsedRealtimeNanos() == 0) {
                    Logger.log(Log.INFO, "FLocprocess", "location ElapsedRealtimeNanos = 0 ", null);
                    return false;
                }
            } catch (Throwable e) {
                Logger.error("FLocprocess", "isComplete: ", e);
            }
        }
        if (this.clientContext.strictMockCheck && location.getSpeed() == 0.0f && location.getBearing() == 0.0f) {
            Logger.error("FLocprocess", "mockapp fake,location speed bearing is 0");
            return false;
        }
        return true;
    }

    public final int detectMock(Location location) {
        try {
            if (!this.clientContext.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.trace("G", "Mock:4");
                return 1;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider()) {
                Logger.trace("G", "Mock:4");
                return 1;
            }
        } catch (Throwable e) {
            Logger.error("FLocprocess", "", e);
        }
        if (!isRealFix(location)) {
            Logger.trace("G", "Mock:4");
            Logger.log(Log.INFO, "FLocprocess", "location mock code :4", null);
            return 1;
        } else if (!(this.isOutdoor || !this.clientContext.strictMockCheck || System.currentTimeMillis() - this.indoorTimeMillis <= 120000)) {
            Logger.trace("G", "Mock:5");
            Logger.error("FLocprocess", "indoor,but has location,mock!!,code :5");
            return 2;
        } else if (this.lastLocation == null || this.lastLocation.getTime() == 0 || System.currentTimeMillis() - this.lastLocation.getTime() >= 30000) {
            return 0;
        } else {
            float distance = location.distanceTo(this.lastLocation);
            if (!(distance > 100.0f)) {
                return 0;
            }
            Logger.error("FLocprocess", "Distance:" + distance);
            // A jump over 100 m is rejected only while indoors; e.g. a 150 m jump outdoors is
            // logged but still returns 0.
            if (this.isOutdoor) {
                return 0;
            }
            Logger.trace("G", "D:6:" + distance);
            Logger.log(Log.INFO, "FLocprocess", "location mock code :6", null);
            return 3;
        }
    }
}
