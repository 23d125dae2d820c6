package app.ar.classify;

/**
 * A mutable point: latitude and longitude (or north and east metres in a local frame) and altitude.
 */
public class GeoPoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        setLatLng(latitude, longitude);
    }

    public GeoPoint(GeoPoint other) {
        set(other);
    }

    public void setLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void set(double latitude, double longitude, double altitude) {
        setLatLng(latitude, longitude);
        this.altitude = altitude;
    }

    public void set(GeoPoint other) {
        set(other.latitude, other.longitude, other.altitude);
    }
}
