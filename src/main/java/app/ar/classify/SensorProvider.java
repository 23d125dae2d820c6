package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.ref.WeakReference;

/**
 * PDR sensor front end. It registers accelerometer, gyroscope, magnetic field, rotation vector and
 * pressure sensors and turns each accelerometer sample into the eight inputs of FloorTracker: east
 * and north acceleration, acceleration magnitude, east and north turn rate, the turn sum (clockwise,
 * rad), the heading (rad from north) and the magnetometer's accuracy as quality in [0, 1]. It hands
 * on the PdrDataInfo of each counted step and, once per second of sensor time, a timed PdrDataInfo
 * with the current heading, turn sum, integrated acceleration and motion mode. The barometer feeds
 * BaroHeightHolder.
 */
public final class SensorProvider extends LifecycleComponent implements DataListener2, FeatureCallback,
        SensorEventListener {
    static volatile boolean barometerAvailable;
    private SensorManager sensorManager;
    private FloorTracker tracker;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private final double[] input = new double[8];
    private double heading;
    private double turning;
    private double turnVertical;
    private double accEast;
    private double accNorth;
    private double gyroEast;
    private double gyroNorth;
    private double quality;
    private int attitude;
    private int lastAttitude;
    private int motionMode;
    private long lastAccNs;
    private long lastGyroNs;
    private long nextTimedMs;
    private PdrDataInfo lastStep;

    public SensorProvider(Context context) {
        super(context);
    }

    @Override
    protected final String getTag() {
        return "#GRIND#SensorProvider";
    }

    @Override
    protected final synchronized void onStart() {
        // Until a rotation vector arrives the device frame counts as the world frame.
        rotation[0] = rotation[4] = rotation[8] = 1f;
        heading = turning = turnVertical = accEast = accNorth = gyroEast = gyroNorth = 0;
        quality = 1.0;
        attitude = motionMode = 0;
        lastAttitude = -1;
        lastAccNs = lastGyroNs = 0;
        nextTimedMs = Long.MIN_VALUE;
        lastStep = null;
        tracker = new FloorTracker();
        tracker.callback = new WeakReference<FeatureCallback>(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        register(Sensor.TYPE_ACCELEROMETER);
        register(Sensor.TYPE_GYROSCOPE);
        register(Sensor.TYPE_MAGNETIC_FIELD);
        register(Sensor.TYPE_ROTATION_VECTOR);
        barometerAvailable = register(Sensor.TYPE_PRESSURE);
    }

    private boolean register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        return sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
    }

    @Override
    protected final synchronized void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        tracker = null;
        barometerAvailable = false;
    }

    @Override
    public final void onEvent(DataInfoBase event) {
        if (event instanceof ArDataInfo) {
            motionMode = ((ArDataInfo) event).type;
        }
    }

    @Override
    public final void onFeatures(PdrDataInfo data) {
        lastStep = data;
        dispatch(data);
    }

    @Override
    public final synchronized void onSensorChanged(SensorEvent event) {
        if (!started || tracker == null) {
            return;
        }
        float[] v = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotation, v);
                SensorManager.getOrientation(rotation, orientation);
                heading = orientation[0];
                break;
            case Sensor.TYPE_GYROSCOPE: {
                double dt = lastGyroNs == 0 ? 0 : (event.timestamp - lastGyroNs) / 1e9;
                lastGyroNs = event.timestamp;
                gyroEast = toWorld(0, v);
                gyroNorth = toWorld(1, v);
                double up = toWorld(2, v);
                // A turn to the left is counter-clockwise seen from above; the heading grows clockwise.
                turning -= up * dt;
                turnVertical += up * dt;
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD:
                quality = Math.max(0, Math.min(3, event.accuracy)) / 3.0;
                break;
            case Sensor.TYPE_PRESSURE:
                BaroHeightHolder.setBaroHeight(Logger.pressureToHeight(v[0]));
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onAcceleration(event);
                break;
        }
    }

    private void onAcceleration(SensorEvent event) {
        float[] v = event.values;
        double dt = lastAccNs == 0 ? 0 : (event.timestamp - lastAccNs) / 1e9;
        lastAccNs = event.timestamp;
        double east = toWorld(0, v);
        double north = toWorld(1, v);
        accEast += east * dt;
        accNorth += north * dt;
        // The device axis closest to vertical tells how the phone is held.
        attitude = Math.abs(v[0]) > Math.abs(v[1]) ? (Math.abs(v[0]) > Math.abs(v[2]) ? 0 : 2)
                : (Math.abs(v[1]) > Math.abs(v[2]) ? 1 : 2);
        input[0] = east;
        input[1] = north;
        input[2] = AppUtils.magnitudeFloats(v[0], v[1], v[2]);
        input[3] = gyroEast;
        input[4] = gyroNorth;
        input[5] = turning;
        input[6] = heading;
        input[7] = quality;
        long ms = event.timestamp / 1000000L;
        tracker.update(input, ms);
        if (ms >= nextTimedMs) {
            nextTimedMs = ms + 1000L;
            dispatchTimed();
        }
    }

    private void dispatchTimed() {
        PdrDataInfo timed = lastStep != null ? new PdrDataInfo(lastStep)
                : new PdrDataInfo(0, heading, 0, quality, turning, heading, 0, 0, 0);
        timed.timeMs = System.currentTimeMillis();
        timed.heading = heading;
        timed.turning = turning;
        timed.timedUpdate = true;
        timed.motionMode = motionMode;
        timed.phoneAttitudeIndicator = attitude;
        timed.phoneAttitudeChanged = lastAttitude >= 0 && attitude != lastAttitude ? 1 : 0;
        lastAttitude = attitude;
        timed.meanAccEast = accEast;
        timed.meanAccNorth = accNorth;
        timed.meanTurnRateVertical = turnVertical;
        dispatch(timed);
    }

    /** Row i of the rotation matrix times the device vector: 0 east, 1 north, 2 up. */
    private double toWorld(int row, float[] v) {
        return rotation[row * 3] * v[0] + rotation[row * 3 + 1] * v[1] + rotation[row * 3 + 2] * v[2];
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
