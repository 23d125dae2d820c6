/*
 * Holds one fix as seven final values that are set only in the constructor, read through getters
 * and printed by toString in constructor order. DataBus.updateLocation hands objects of this type
 * to its producers.
 */
package com.tencent.map.fusionlocation.model;

/**
 * A fused fix the app gives the route matcher: WGS-84 position, altitude, course, speed,
 * accuracy and time.
 */
public class TencentGeoLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float course;
    private final float speed;
    private final float accuracy;
    private final long time;

    /**
     * Course and speed are adjacent float parameters, and latitude, longitude and altitude are
     * adjacent doubles, so a swapped pair compiles silently.
     */
    public TencentGeoLocation(double latitude, double longitude, double altitude, float course,
                              float speed, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.course = course;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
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

    public float getCourse() {
        return course;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getTime() {
        return time;
    }

    /**
     * Prints each field as name=value in constructor order with Java's default number formatting,
     * for example latitude=39.9.
     */
    @Override
    public String toString() {
        return "TencentGeoLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", course=" + course +
                ", speed=" + speed +
                ", accuracy=" + accuracy +
                ", time=" + time +
                '}';
    }
}
