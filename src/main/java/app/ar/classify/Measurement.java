package app.ar.classify;

/** One measurement (GPS fix or map match) for the vehicle filters. */
public final class Measurement {
    boolean valid;
    long time;
    double x;
    double y;
    double vx;
    double vy;
    double vz;
    double speed;
    double heading;
    double turnRate;

    public void update(long time, double vx, double vy, double vz, double speed, double heading, double turnRate) {
        this.time = time;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.speed = speed;
        this.heading = heading;
        this.turnRate = turnRate;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {
        update(0L, 0, 0, 0, 0, 0, 0);
        setPosition(0, 0);
        valid = false;
    }
}
