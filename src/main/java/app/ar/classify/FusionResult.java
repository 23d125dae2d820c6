/*
 * Carries one fused location together with its time, the GPS status, the satellites in view and
 * used, a further satellite count, and the FusionSource that produced it. The copy constructor
 * duplicates the Location, so a copy can be changed without touching the original.
 */
package app.ar.classify;

import android.location.Location;

/**
 * A fused location and its time.
 */
public final class FusionResult {
    public Location location;
    public long time;
    public int gpsStatus;
    public int satellitesInView;
    public int satellitesUsed;
    public FusionSource source;
    public int satellites;

    public FusionResult(Location location, long time, int gpsStatus, int satellitesInView, int satellitesUsed,
                        FusionSource source, int satellites) {
        // The given Location is kept as the same object, so later changes by the caller show
        // through here.
        this.location = location;
        this.time = time;
        this.gpsStatus = gpsStatus;
        this.satellitesInView = satellitesInView;
        this.satellitesUsed = satellitesUsed;
        this.source = source;
        this.satellites = satellites;
    }

    public FusionResult(FusionResult other) {
        // A null location stays null rather than failing in the Location copy constructor.
        this.location = other.location == null ? null : new Location(other.location);
        this.time = other.time;
        this.gpsStatus = other.gpsStatus;
        this.satellitesInView = other.satellitesInView;
        this.satellitesUsed = other.satellitesUsed;
        this.source = other.source;
        this.satellites = other.satellites;
    }

    /** The part that produced the location. */
    public enum FusionSource {
        NONE, GPS, PDR, VDR, WBDR
    }
}
