package app.ar.classify;

import android.os.Bundle;

/**
 * A location PdrFusionProvider sends out, built through LocationResultBuilder.
 */
public final class LocationResult extends DataInfoBase {
    public double latitude;
    public double longitude;
    public float altitude;
    public float accuracy;
    public float speed;
    public float horizontalAccuracy;
    public float bearing;
    public float velocity;
    public float distance;
    public String provider;
    public int coordinateType;
    public Bundle extras;

    private LocationResult(LocationResultBuilder builder) {
        super();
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
    public final String toFormattedString() {
        return "FormatedLocationResult:[" + provider + "," + latitude + "," + longitude + "," + altitude + ","
                + accuracy + "," + speed + "," + bearing + "," + coordinateType + "," + timeMs + "]";
    }

    @Override
    public final String toString() {
        return "LocationResult{provider=" + provider + ", latitude=" + latitude + ", longitude=" + longitude
                + ", altitude=" + altitude + ", accuracy=" + accuracy + ", speed=" + speed + ", horizontalAccuracy="
                + horizontalAccuracy + ", bearing=" + bearing + ", velocity=" + velocity + ", distance=" + distance
                + ", coordinateType=" + coordinateType + ", timeMs=" + timeMs + "}";
    }

    public static final class LocationResultBuilder {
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

        public final LocationResult build() {
            return new LocationResult(this);
        }
    }
}
