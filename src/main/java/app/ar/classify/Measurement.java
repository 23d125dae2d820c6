/*
 * Carries one fix or match for the filters: update fills the local position and motion values,
 * setPosition the geographic coordinates, and reset clears all of them along with valid.
 */
package app.ar.classify;

/** One measurement (GPS fix or map match) for the vehicle filters. */
public final class Measurement {
    boolean valid;
    long time;
    double latitude;
    double longitude;
    double north;
    double east;
    double altitude;
    double accuracy;
    double speed;
    double bearing;

    /**
     * Leaves latitude, longitude and valid untouched, so callers set those separately.
     */
    public void update(long time, double north, double east, double altitude, double accuracy, double speed, double bearing) {
        this.time = time;
        this.north = north;
        this.east = east;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void reset() {
        update(0L, 0, 0, 0, 0, 0, 0);
        setPosition(0, 0);
        valid = false;
    }
}
