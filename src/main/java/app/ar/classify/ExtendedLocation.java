/*
 * Wraps an Android Location, copying it both when built and in setLocation, so later changes to
 * the caller's object never reach this result; every getter reads through to that copy.
 * IndoorResultBuilder makes a new result from a source result. It copies the source's location,
 * sets its own provider and its bearing and vertical accuracies on the copy, and keeps the
 * source's Wi-Fi count, building and floor. It also stores its location source in the extras
 * bundle.
 */
package app.ar.classify;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;

/** A location result of the library: a fix, its source label and the Wi-Fi count behind it. */
public class ExtendedLocation {
    /** The result handed on when an indoor result can't be built. */
    public static final ExtendedLocation EMPTY = new ExtendedLocation(new Location(""), 0);
    /** Building, floor and location type of an indoor result. */
    public IndoorInfo indoorInfo;
    /**
     * Created once per instance and returned live by getExtra, so anything a caller puts in it
     * becomes part of this result; build writes "locationSource" here.
     */
    private final Bundle extra = new Bundle();
    /** source label set by the GPS/network selection */
    public String sourceProvider;
    private Location location;
    private final int wifiCount;

    public ExtendedLocation(Location location, int wifiCount) {
        // The copy is what setLatLng later changes, so moving this result never moves the Location
        // the caller passed in.
        this.location = new Location(location);
        this.wifiCount = wifiCount;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public float getBearing() {
        return location.getBearing();
    }

    public long getTime() {
        return location.getTime();
    }

    public void setLocation(Location location) {
        // Only the position data is replaced; wifiCount, indoorInfo, extra and sourceProvider stay
        // as they were.
        this.location = new Location(location);
    }

    public Bundle getExtra() {
        return extra;
    }

    /**
     * Without indoorInfo the building and floor getters give null and the location type gives 0.
     */
    public String getIndoorBuildingId() {
        return indoorInfo == null ? null : indoorInfo.buildingId;
    }

    public String getIndoorBuildingFloor() {
        return indoorInfo == null ? null : indoorInfo.floor;
    }

    public int getIndoorLocationType() {
        return indoorInfo == null ? 0 : indoorInfo.locationType;
    }

    public static final class IndoorInfo {
        public String buildingId;
        public String floor;
        public int locationType;
    }

    /** Builds an indoor result at the source's position, with the source's building and floor. */
    public static final class IndoorResultBuilder {
        public ExtendedLocation source;
        public String provider;
        public String locationSource;
        public float bearingAccuracy;
        public float verticalAccuracy;
        public int locationType;

        public ExtendedLocation build() {
            // source must be set before build, as its location is read directly here; working on a
            // copy keeps setProvider and the accuracy setters from changing the source.
            Location fix = new Location(source.location);
            fix.setProvider(provider);
            fix.setBearingAccuracyDegrees(bearingAccuracy);
            fix.setVerticalAccuracyMeters(verticalAccuracy);
            ExtendedLocation result = new ExtendedLocation(fix, source.wifiCount);
            result.indoorInfo = new IndoorInfo();
            // Read through the getters, so a source with no indoorInfo yields null building and
            // floor; the location type comes from this builder, not from the source.
            result.indoorInfo.buildingId = source.getIndoorBuildingId();
            result.indoorInfo.floor = source.getIndoorBuildingFloor();
            result.indoorInfo.locationType = locationType;
            result.extra.putString("locationSource", locationSource);
            return result;
        }
    }

    public String getProvider() {
        return location.getProvider();
    }

    public int getWifiCount() {
        return wifiCount;
    }

    public void setLatLng(double latitude, double longitude) {
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    @NonNull
    @Override
    public String toString() {
        // The location part uses Location's own toString; indoorInfo and the extras are not
        // printed.
        return "ExtendedLocation{" + location + ", wifiCount=" + wifiCount + ", sourceProvider=" + sourceProvider + "}";
    }
}
