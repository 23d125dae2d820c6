/*
 * Holds one position fix (coordinates, accuracy, time, altitude, speed and bearing) in public
 * mutable fields. The fields can be filled directly, from an Android Location, or from an
 * ExtendedLocation read through the same getter names. toString prints the values comma-separated
 * in field order.
 */
package app.ar.classify;

import android.location.Location;

import androidx.annotation.NonNull;

public final class GpsInfo implements Cloneable {
    public double latitude;
    public double longitude;
    public double accuracy;

    public long time;

    public double altitude;
    public double speed;
    public double bearing;

    @NonNull
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public GpsInfo(double latitude, double longitude, double accuracy, long time, double altitude, double speed, double bearing) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;

        this.time = time;

        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;

    }

    /**
     * Location reports accuracy, speed and bearing as float, which are widened to double here;
     * time is epoch milliseconds.
     */
    public GpsInfo(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();

        this.time = location.getTime();

        this.altitude = location.getAltitude();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
    }

    public GpsInfo(ExtendedLocation extendedLocation) {
        this.latitude = extendedLocation.getLatitude();
        this.longitude = extendedLocation.getLongitude();
        this.accuracy = extendedLocation.getAccuracy();

        this.time = extendedLocation.getTime();

        this.altitude = extendedLocation.getAltitude();
        this.speed = extendedLocation.getSpeed();
        this.bearing = extendedLocation.getBearing();
    }

    @Override
    public final String toString() {
        // Values appear in declaration order with no field names, so readers must rely on
        // position.
        return "SimpleGpsInfo{" +
                latitude + "," + longitude + "," + accuracy + "," + time + "," + altitude + "," + speed + "," + bearing + '}';
    }
}
