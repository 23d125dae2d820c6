package app.ar.classify;

import android.location.Location;

/**
 * One network fix handed to the PDR providers, with the coordinate type it came with.
 */
public final class LocationFix extends DataInfoBase {
    public Location location;
    public int coordinateType;

    public LocationFix(Location location, int coordinateType) {
        super();
        this.location = location;
        this.coordinateType = coordinateType;
    }

    public final String describe(String floorId, String buildId) {
        return "LocationFix{lat=" + location.getLatitude() + ", lng=" + location.getLongitude() + ", acc="
                + location.getAccuracy() + ", buildId=" + buildId + ", floorId=" + floorId
                + ", coordinateType=" + coordinateType + ", time=" + timeMs + "}";
    }

    @Override
    public final String toFormattedString() {
        return "FormatedLocationFix:[" + location.getLatitude() + "," + location.getLongitude() + ","
                + location.getAccuracy() + "," + coordinateType + "," + timeMs + "]";
    }

    @Override
    public final String toString() {
        return "LocationFix{location=" + location + ", coordinateType=" + coordinateType + ", timeMs=" + timeMs + "}";
    }
}
