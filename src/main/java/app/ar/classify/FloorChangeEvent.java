/*
 * Carries one detected floor change: the signed floor count, the height difference, and start and
 * end times in both the system and the sensor clock, all set only by the constructor.
 */
package app.ar.classify;

import java.io.Serializable;
import java.util.Locale;

public final class FloorChangeEvent implements Serializable {
    private int floorDelta;
    private float height;
    private long startTime;
    private long endTime;
    private long startSensor;
    private long endSensor;

    public FloorChangeEvent(int floorDelta, float height, long startTime, long endTime,
                            long startSensor, long endSensor) {
        this.floorDelta = floorDelta;
        this.height = height;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startSensor = startSensor;
        this.endSensor = endSensor;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(startTime).append(",");
        sb.append(endTime).append(",");
        sb.append(startSensor).append(",");
        sb.append(endSensor).append(",");
        // A positive delta prints UpStair and anything else DownStair, e.g. delta -2 with height
        // -6.5 ends in DownStair,-2,Height:-6.50.
        sb.append(floorDelta > 0 ? "UpStair" : "DownStair").append(",");
        sb.append(floorDelta);
        sb.append(",Height:").append(String.format(Locale.ENGLISH, "%.2f", height));
        return sb.toString();
    }
}
