package app.ar.classify;

import android.location.Location;

/**
 * A fused location and its time.
 */
public final class FusionResult {
    public Location location;
    public long time;

    public FusionResult(FusionResult other) {
        this.location = other.location == null ? null : new Location(other.location);
        this.time = other.time;
    }
}
