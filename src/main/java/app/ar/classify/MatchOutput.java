/*
 * Holds one GPS record in public fields that set overwrites all at once, so a single instance can
 * be refilled and reused.
 */
package app.ar.classify;

/**
 * One GPS record: time, source type, position (x, y), altitude, accuracy, speed and bearing.
 */
public class MatchOutput {
    public long time;
    public int type;
    public double x;
    public double y;
    public double altitude;
    public double accuracy;
    public double speed;
    public double bearing;

    public MatchOutput() {
    }

    public MatchOutput(long time, int type, double x, double y, double altitude, double accuracy,
                       double speed, double bearing) {
        set(time, type, x, y, altitude, accuracy, speed, bearing);
    }

    public void set(long time, int type, double x, double y, double altitude, double accuracy,
                    double speed, double bearing) {
        this.time = time;
        this.type = type;
        this.x = x;
        this.y = y;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
    }

    /**
     * Zeroes every field, so time 0 and type 0 stand for an empty record.
     */
    public void reset() {
        set(0L, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }
}
