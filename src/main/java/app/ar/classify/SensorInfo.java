package app.ar.classify;

import java.util.HashMap;

/**
 * One VDR sensor sample. Types: 1 accelerometer and 2 gyroscope (values x, y, z); 4 GPS fix
 * (values altitude, accuracy, speed, bearing, use-GPS flag; position lat, lng); 7 GNSS status
 * (values visible, used, avg SNR, azimuth sin, azimuth cos, factor); 8 NMEA sentence (nmea).
 */
public final class SensorInfo {

    /** One shared instance per type. */
    public static final HashMap<Integer, SensorInfo> instances = new HashMap<>();

    static {
        instances.put(1, new SensorInfo(1, 3, 0));
        instances.put(2, new SensorInfo(2, 3, 0));
        instances.put(4, new SensorInfo(4, 5, 2));
        instances.put(7, new SensorInfo(7, 6, 0));
        instances.put(8, new SensorInfo(8, 0, 0));
    }

    public int type;
    public long timestamp;
    public float[] values;
    public double[] position;
    /** The NMEA sentence of type 8. */
    public String nmea;
    public volatile boolean valid;

    private SensorInfo(int type, int valueCount, int positionCount) {
        this.type = type;
        this.values = new float[valueCount];
        this.position = new double[positionCount];
    }

    public SensorInfo copy() {
        SensorInfo info = new SensorInfo(type, values.length, position.length);
        info.merge(this);
        return info;
    }

    /** Takes over the other sample's content. */
    public void merge(SensorInfo other) {
        update(other.type, other.timestamp, other.values, other.position, other.nmea);
        valid = other.valid;
    }

    /** Marks the sample as consumed; its content stays readable. */
    public void recycle() {
        valid = false;
    }

    public void update(int type, long timestamp, float[] values, double[] position) {
        update(type, timestamp, values, position, nmea);
    }

    public void update(int type, long timestamp, float[] values, double[] position, String nmea) {
        this.type = type;
        this.timestamp = timestamp;
        if (values != null && values != this.values) {
            System.arraycopy(values, 0, this.values, 0, Math.min(values.length, this.values.length));
        }
        if (position != null && position != this.position) {
            System.arraycopy(position, 0, this.position, 0, Math.min(position.length, this.position.length));
        }
        this.nmea = nmea;
        this.valid = true;
    }
}
