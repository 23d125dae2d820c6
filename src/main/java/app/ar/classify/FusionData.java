/*
 * One network fix kept as plain mutable fields. Both constructors go through update, which sets
 * every field in one call, so an existing object can be refilled in place. The value constructor
 * fixes scale at 1.0 and consumed at false; the copy constructor carries every field over.
 */
package app.ar.classify;

/**
 * A network fix in the filter's local frame (metres): what the estimators take as measurement.
 */
public final class FusionData {
    long time;
    double x;
    double y;
    String buildingId;
    String floorId;
    /**
     * Stored as double, but update only takes a float, so the float cast in the copy constructor
     * gives back any value set through update unchanged.
     */
    double accuracy;
    float speed;
    float bearing;
    double scale;
    boolean hasSpeed;
    boolean hasBearing;
    boolean consumed;

    public FusionData(long time, double x, double y, String buildingId, String floorId, float accuracy,
                      float speed, float bearing, boolean hasSpeed, boolean hasBearing) {
        // New fixes start unconsumed with a scale of 1.0.
        update(time, x, y, buildingId, floorId, accuracy, speed, bearing, 1.0, hasSpeed, hasBearing, false);
    }

    public FusionData(FusionData other) {
        update(other.time, other.x, other.y, other.buildingId, other.floorId, (float) other.accuracy, other.speed,
                other.bearing, other.scale, other.hasSpeed, other.hasBearing, other.consumed);
    }

    public final void update(long time, double x, double y, String buildingId, String floorId, float accuracy,
                             float speed, float bearing, double scale, boolean hasSpeed, boolean hasBearing,
                             boolean consumed) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.scale = scale;
        this.hasSpeed = hasSpeed;
        this.hasBearing = hasBearing;
        this.consumed = consumed;
    }

    @Override
    public final String toString() {
        // hasSpeed and hasBearing are not printed, so a speed or bearing of 0 here may mean none
        // was given.
        return "FusionData{time=" + time + ", x=" + x + ", y=" + y + ", buildingId=" + buildingId + ", floorId="
                + floorId + ", accuracy=" + accuracy + ", speed=" + speed + ", bearing=" + bearing + ", scale="
                + scale + ", consumed=" + consumed + "}";
    }
}
