/*
 * An immutable fused PDR position. Its private constructor copies each builder field once, so
 * changing the builder afterwards does not change results already built, with one exception: the
 * extras Bundle is shared by reference. The timestamp becomes timeMs inherited from DataInfoBase,
 * which getTime returns.
 */
package app.ar.classify;

import android.os.Bundle;

/**
 * A fused PDR position, built through its builder.
 */
public class LocationResult extends DataInfoBase {
    public final double latitude;
    public final double longitude;
    public final float altitude;
    public final float accuracy;
    public final float speed;
    public final float verticalAccuracy;
    public final float bearing;
    public final float velocity;
    public final float distance;
    public final String provider;
    public final int coordinateType;
    public final Bundle extras;

    private LocationResult(LocationResultBuilder builder) {
        this.timeMs = builder.timestamp;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        // Altitude is narrowed to float here and widened back by getAltitude, so precision beyond
        // float is lost.
        this.altitude = (float) builder.altitude;
        this.accuracy = builder.accuracy;
        this.speed = builder.speed;
        this.verticalAccuracy = builder.verticalAccuracy;
        this.bearing = builder.bearing;
        this.velocity = builder.velocity;
        this.distance = builder.distance;
        this.provider = builder.provider;
        this.coordinateType = builder.coordinateType;
        // The same Bundle object as the builder's, and null when the builder never set one.
        this.extras = builder.extras;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public long getTime() {
        return timeMs;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getProvider() {
        return provider;
    }

    /** The builder's vertical accuracy slot, which PDR fills with its acceleration. */
    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /** The builder's velocity slot, which PDR fills with its angular rate. */
    public float getBearingAccuracy() {
        return velocity;
    }

    /** A PDR result is not built from satellites. */
    public int getSatelliteCount() {
        return 0;
    }

    @Override
    public String toFormattedString() {
        // Vertical accuracy, velocity, distance and extras are not part of the text.
        return "LocationResult[" + provider + "," + latitude + "," + longitude + "," + altitude + ","
                + accuracy + "," + speed + "," + bearing + "," + coordinateType + "," + timeMs + "]";
    }

    @Override
    public String toString() {
        return toFormattedString();
    }

    public static class LocationResultBuilder {
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public float speed;
        public float verticalAccuracy;
        public float bearing;
        public float velocity;
        public float distance;
        public long timestamp;
        public String provider;
        public int coordinateType;
        public Bundle extras;

        /**
         * Each call makes a new result, but all results from one builder share its extras Bundle.
         */
        public LocationResult build() {
            return new LocationResult(this);
        }
    }
}
