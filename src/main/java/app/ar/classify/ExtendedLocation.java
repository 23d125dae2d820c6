package app.ar.classify;

import android.location.Location;

import androidx.annotation.NonNull;

/** A location result of the library: a fix, its source label and the Wi-Fi count behind it. */
public class ExtendedLocation {
    /** source label set by the GPS/network selection */
    public String sourceProvider;
    private Location location;
    private final int wifiCount;

    public ExtendedLocation(Location location, int wifiCount) {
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
        return "ExtendedLocation{" + location + ", wifiCount=" + wifiCount + ", sourceProvider=" + sourceProvider + "}";
    }
}
