package app.ar.classify;

import android.location.Location;

/**
 * One network (NLP) fix with the coordinate type it came in.
 */
public class LocationFix extends DataInfoBase {
    public final Location location;
    public final int coordinateType;

    public LocationFix(Location location, int coordinateType) {
        this.location = location;
        this.coordinateType = coordinateType;
        this.timeMs = location == null ? System.currentTimeMillis() : location.getTime();
    }

    /**
     * The fix with the floor and building it was given for.
     */
    public String describe(String floorId, String buildId) {
        return toFormattedString() + ",floor=" + floorId + ",building=" + buildId;
    }

    @Override
    public String toFormattedString() {
        if (location == null) {
            return "LocationFix[null," + coordinateType + "," + timeMs + "]";
        }
        return "LocationFix[" + location.getProvider() + "," + location.getLatitude() + ","
                + location.getLongitude() + "," + location.getAccuracy() + "," + coordinateType + ","
                + timeMs + "]";
    }

    @Override
    public String toString() {
        return toFormattedString();
    }
}
