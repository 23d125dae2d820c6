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
    public final float horizontalAccuracy;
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
        this.altitude = (float) builder.altitude;
        this.accuracy = builder.accuracy;
        this.speed = builder.speed;
        this.horizontalAccuracy = builder.horizontalAccuracy;
        this.bearing = builder.bearing;
        this.velocity = builder.velocity;
        this.distance = builder.distance;
        this.provider = builder.provider;
        this.coordinateType = builder.coordinateType;
        this.extras = builder.extras;
    }

    @Override
    public String toFormattedString() {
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
        public float horizontalAccuracy;
        public float bearing;
        public float velocity;
        public float distance;
        public long timestamp;
        public String provider;
        public int coordinateType;
        public Bundle extras;

        public LocationResult build() {
            return new LocationResult(this);
        }
    }
}
