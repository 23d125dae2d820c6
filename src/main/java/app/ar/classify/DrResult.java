/*
 * Holds one dead-reckoning result delivered to DrResultListener. The constructor sets position,
 * time, heading, speed and distance; accuracy has no constructor parameter and stays 0.0 until
 * assigned.
 */
package app.ar.classify;

public final class DrResult {
    public double latitude;
    public double longitude;
    public long timestamp;
    public double heading;
    public double speed;
    public double distance;
    /** The accuracy of the GPS fix the DR core reckons from. */
    public double accuracy;

    public DrResult(double latitude, double longitude, long timestamp, double heading, double speed, double distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.heading = heading;
        this.speed = speed;
        this.distance = distance;
    }
}
