/*
 * Produces a device heading from Android motion sensors on a dedicated sensor thread and reports
 * it to two listener groups. One shared listener stores the latest event of each of five sensor
 * types. Every 40 ms, SensorHandler turns those events into a rotation matrix and derives a 0..360
 * azimuth, taking the orientation sensor's value when that fails. On the same tick it integrates
 * the gyroscope rate about the vertical axis into a separate gyro heading. The azimuth reaches
 * listeners through NotifyHandler on the looper given to start, while sync listeners get the gyro
 * heading directly on the sensor thread.
 */
package app.ar.classify;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tencent.map.geolocation.TencentDirectionListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorDirection {
    private static final String TAG = SensorDirection.class.getSimpleName();

    /**
     * True when the last azimuth came from the orientation-sensor fallback rather than a rotation
     * matrix.
     */
    public boolean fromOrientationSensor = false;
    private volatile static SensorDirection instance;

    /**
     * Double-checked locking: the volatile field makes the constructed instance visible to threads
     * that skip the lock.
     */
    public static SensorDirection getInstance() {
        if (instance == null) {
            synchronized (SensorDirection.class) {
                if (instance == null) {
                    instance = new SensorDirection();
                }
            }
        }
        return instance;
    }

    private SensorDirection() {
        reset();
    }

    /**
     * Set only when a rotation-vector or orientation sensor exists, and it gates getAzimuth and
     * getAccuracy.
     */
    private boolean started;
    /**
     * Latest event per sensor type, written by sensorListener and read by the sensor thread on
     * each tick. These fields are volatile so that thread sees the newest reference.
     */
    private volatile SensorEvent rotationEvent;
    private volatile SensorEvent orientationEvent;
    private volatile SensorEvent gyroEvent;
    private volatile SensorEvent gravityEvent;
    private volatile SensorEvent magneticEvent;

    /**
     * Azimuth in degrees, 0..360. NaN here and -999 in accuracy mean no reading yet.
     */
    private double azimuth;
    private int accuracy;

    /**
     * Heading in degrees from integrating the gyroscope about the vertical axis. It is not wrapped
     * into 0..360.
     */
    private double gyroAzimuth;
    private int gyroAccuracy;

    /**
     * Registration and sensor lookup are caught separately, so a failure in one does not skip the
     * other, though either may leave its flags false. The update loop starts, and started becomes
     * true, only if a rotation-vector or orientation sensor exists. A repeated call after a
     * successful start returns at once.
     */
    public final void start(Handler handler) {
        if (started) {
            return;
        }

        HandlerThread sensorThread = HandlerThreadManager.acquire("tx_sensor_thread");
        sensorHandler = new SensorHandler(sensorThread.getLooper());
        // NotifyHandler uses the caller's looper, so asynchronous listeners run there rather than
        // on the sensor thread.
        notifyHandler = new NotifyHandler(handler.getLooper());

        boolean hasRotation = false;
        boolean hasOrientation = false;
        boolean hasGyro = false;
        boolean hasMagnetic = false;
        boolean hasGravity = false;

        boolean regRotation = false;
        boolean regOrientation = false;
        boolean regGyro = false;
        boolean regMagnetic = false;
        boolean regGravity = false;

        try {
            regRotation = SensorRegistry.register(Sensor.TYPE_ROTATION_VECTOR, 25000,
                    sensorListener);
            regOrientation = SensorRegistry.register(Sensor.TYPE_ORIENTATION,
                    25000,
                    sensorListener);
            regGyro = SensorRegistry.register(Sensor.TYPE_GYROSCOPE, 25000,
                    sensorListener);
            regMagnetic = SensorRegistry.register(Sensor.TYPE_MAGNETIC_FIELD,
                    25000,
                    sensorListener);
            regGravity = SensorRegistry.register(Sensor.TYPE_GRAVITY, 25000,
                    sensorListener);
        } catch (Throwable e) {
            Logger.error(TAG, "Orientation_Direction", e);
        }

        try {
            hasRotation = Logger.hasSensor(Sensor.TYPE_ROTATION_VECTOR);
            hasOrientation = Logger.hasSensor(Sensor.TYPE_ORIENTATION);
            hasGyro = Logger.hasSensor(Sensor.TYPE_GYROSCOPE);
            hasMagnetic = Logger.hasSensor(Sensor.TYPE_MAGNETIC_FIELD);
            hasGravity = Logger.hasSensor(Sensor.TYPE_GRAVITY);
        } catch (Throwable e) {
            Logger.error(TAG, "has_sensor", e);
        }

        if (hasRotation || hasOrientation) {
            sensorHandler.sendEmptyMessage(SensorHandler.MSG_UpdateDirection);
            started = true;
        }

        // %.1b cuts each boolean to one character, so the trace reads like
        // has:t,t,f,t,t|rg:t,t,f,t,t.
        Logger.trace("Sen", String.format(Locale.ENGLISH,
                "has:%.1b,%.1b,%.1b,%.1b," +
                        "%.1b|rg:%.1b,%.1b,%.1b,%.1b," +
                        "%.1b",
                hasRotation, hasOrientation, hasGyro, hasMagnetic, hasGravity,
                regRotation,
                regOrientation, regGyro, regMagnetic,
                regGravity));
    }

    /**
     * Returns at once if start never created a handler. Fields are reset on the calling thread,
     * and pending ticks are removed so the self-rescheduling loop ends. A reset message is then
     * queued on the sensor thread, behind any tick already in progress there.
     */
    public final void stop() {
        if (sensorHandler == null) {
            return;
        }

        started = false;
        reset();

        if (sensorHandler != null) {
            sensorHandler.removeCallbacksAndMessages(null);
            sensorHandler.sendEmptyMessage(SensorHandler.MSG_ResetDirection);
            sensorHandler = null;
        }

        try {
            SensorRegistry.unregister(Sensor.TYPE_ROTATION_VECTOR, sensorListener);
            SensorRegistry.unregister(Sensor.TYPE_ORIENTATION, sensorListener);
            SensorRegistry.unregister(Sensor.TYPE_GYROSCOPE, sensorListener);
            SensorRegistry.unregister(Sensor.TYPE_MAGNETIC_FIELD, sensorListener);
            SensorRegistry.unregister(Sensor.TYPE_GRAVITY, sensorListener);
        } catch (Throwable e) {
            Logger.error(TAG, "Orientation_Direction", e);
        }

        // Queued azimuth notifications are dropped along with the handler.
        if (notifyHandler != null) {
            notifyHandler.removeCallbacksAndMessages(null);
            notifyHandler = null;
        }

        HandlerThreadManager.release("tx_sensor_thread");
    }

    /**
     * Clearing the stored events means the next start computes nothing until fresh samples arrive.
     */
    private void reset() {
        rotationEvent = null;
        orientationEvent = null;
        gravityEvent = null;
        gyroEvent = null;
        magneticEvent = null;

        azimuth = Double.NaN;
        accuracy = -999;

        gyroAzimuth = Double.NaN;
        gyroAccuracy = -999;
    }

    /**
     * listeners receive the azimuth through NotifyHandler. listenersSync receive the gyro heading
     * synchronously on the sensor thread on every tick that has gyro and gravity data.
     */
    private final List<TencentDirectionListener> listeners = new CopyOnWriteArrayList<>();
    final List<TencentDirectionListener> listenersSync = new CopyOnWriteArrayList<>();

    public final void addListener(TencentDirectionListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A null argument removes every asynchronous listener, and sync listeners are not affected.
     */
    public final void removeListener(TencentDirectionListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            } else {
                listeners.clear();
            }
        }
    }

    public final void addSyncListener(TencentDirectionListener listener) {
        synchronized (listenersSync) {
            if (listener != null) {
                listenersSync.add(listener);
            }
        }
    }

    public final double getAzimuth() {
        if (!started) {
            return Double.NaN;
        }

        return azimuth;
    }

    /**
     * Returns -1 when not started, but -999 when started with no reading yet, so callers see two
     * different no-data values.
     */
    public final int getAccuracy() {
        if (!started) {
            return -1;
        }

        return accuracy;
    }

    private SensorHandler sensorHandler;

    /**
     * Runs on the sensor thread. Each MSG_UpdateDirection tick builds the rotation matrix, computes
     * the azimuth (falling back to the orientation sensor), then updates the gyro heading.
     */
    final class SensorHandler extends Handler {

        private static final int MSG_UpdateDirection = 4001;
        private static final int MSG_ResetDirection = 4002;

        private SensorDirection owner;

        /**
         * Scratch matrices reused each tick. rotationMatrix holds the 3x3 device-to-world
         * rotation, gyroRates the device-frame angular rates, and worldRates their product.
         */
        private final Matrix rotationMatrix;
        private final Matrix gyroRates;
        private final Matrix worldRates;
        private PressureIntegrator headingIntegrator;

        /**
         * Result of this tick's computeRotationMatrix. Both calculateOrientation and
         * updateGyroDirection read it, so it is set before either runs.
         */
        private boolean hasRotationMatrix = false;

        /**
         * 16-element arrays make SensorManager fill 4x4 matrices, and the 3x3 rotation sits at
         * indices 0-2, 4-6 and 8-10.
         */
        private float[] rotationMatrixArray = new float[16];
        private float[] gyroRotationArray = new float[16];
        private float[] remappedArray = new float[16];
        private float[] orientationAngles = new float[3];
        /**
         * Any magnetic vector not parallel to gravity works here. The third row of the resulting
         * matrix is the normalized gravity vector, which is the only row whose product
         * updateGyroDirection reads.
         */
        private float[] defaultGeomagnetic = new float[]{0.5f, 0.5f, 0.5f};

        /**
         * Low-pass state for the squared gravity components, where 0 means not yet seeded.
         */
        private double lowPassX = 0;
        private double lowPassY = 0;
        private double lowPassZ = 0;

        public SensorHandler(Looper looper) {
            super(looper);
            owner = SensorDirection.this;
            rotationMatrix = new Matrix(3, 3);
            gyroRates = new Matrix(3, 1);
            worldRates = new Matrix(3, 1);
            headingIntegrator = new PressureIntegrator();
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_UpdateDirection:
                    removeMessages(MSG_UpdateDirection);
                    // Scheduled before the work, so a failure in either try block below keeps the
                    // 40 ms loop alive.
                    sendEmptyMessageDelayed(MSG_UpdateDirection, 40L);
                    try {
                        // Must run before calculateOrientation and updateGyroDirection, which both
                        // read the result.
                        hasRotationMatrix = computeRotationMatrix();
                        if (!calculateOrientation()) {
                            // fall back to the orientation sensor
                            SensorEvent orientation = owner.orientationEvent;
                            if (orientation != null) {
                                // The orientation sensor's first value is already in degrees, and
                                // negatives are shifted into 0..360 as on the matrix path.
                                double azimuth = orientation.values[0];
                                azimuth = azimuth < 0 ? azimuth + 360 : azimuth;
                                owner.azimuth = azimuth;
                                owner.accuracy = orientation.accuracy;
                                owner.fromOrientationSensor = true;
                                notifyDirectionChanged();
                            }
                        }
                    } catch (Throwable e) {
                        Logger.error(TAG, "calculate direction error", e);
                    }
                    // The gyro heading updates on every tick, whether or not an azimuth was
                    // produced. It has its own try, so an azimuth error does not skip it.
                    try {
                        updateGyroDirection();
                    } catch (Throwable e) {
                        Logger.error(TAG, "calculate gyro error", e);
                    }
                    break;
                case MSG_ResetDirection:
                    owner.reset();
                    break;
                default:
                    break;
            }
        }

        /**
         * Only a message is posted, and listeners read azimuth and accuracy when NotifyHandler
         * handles it. They may therefore get a newer value than the one that triggered the post.
         */
        private void notifyDirectionChanged(){
            NotifyHandler notifyHandler = owner.notifyHandler;
            if (notifyHandler != null) {
                notifyHandler.sendEmptyMessage(NotifyHandler.MSG_DirectionChanged);
            }
        }

        private boolean calculateOrientation() {
            SensorEvent gravEvent = owner.gravityEvent;
            boolean valid = false;
            if (gravEvent != null) {
                // smoothed squares of the gravity components
                double squareX = gravEvent.values[0] * gravEvent.values[0];
                double squareY = gravEvent.values[1] * gravEvent.values[1];
                double squareZ = gravEvent.values[2] * gravEvent.values[2];
                // The first sample seeds each filter, and later samples keep 90% of the old value.
                lowPassX = lowPassX == 0 ? squareX : 0.9 * lowPassX + squareX * 0.1;
                lowPassY = lowPassY == 0 ? squareY : 0.9 * lowPassY + squareY * 0.1;
                lowPassZ = lowPassZ == 0 ? squareZ : 0.9 * lowPassZ + squareZ * 0.1;
                // Gravity is about 9.8, so the squares sum to roughly 96. If X²+Z² or Y²+Z² is
                // below 25, one axis carries most of gravity and the device is on an edge rather
                // than flat. Example: (0, 9.7, 1.0) gives X²+Z² = 1, so the remapped matrix is
                // used. Lying flat, (0, 0, 9.8) gives 96 for both sums, so the plain matrix is
                // used.
                valid = lowPassX + lowPassZ < 25 || lowPassY + lowPassZ < 25;
            }

            if (valid) {
                try {
                    // Remapping X to X and Y to Z takes the azimuth along the device's
                    // screen-normal axis instead of its top edge.
                    SensorManager.remapCoordinateSystem(rotationMatrixArray,
                            SensorManager.AXIS_X,
                            SensorManager.AXIS_Z,
                            remappedArray);
                } catch (Throwable e) {
                    Logger.error(TAG, "remap error ", e);
                }
            }

            SensorEvent rotation = owner.rotationEvent;
            SensorEvent magnetic = owner.magneticEvent;
            // Checked after the remap, which only writes remappedArray. With no matrix this tick,
            // the caller falls back to the orientation sensor.
            if (!hasRotationMatrix) {
                return false;
            }
            try {
                SensorManager.getOrientation(valid ? remappedArray : rotationMatrixArray,
                        orientationAngles);
                // getOrientation gives the azimuth in radians, -π..π. Example: -0.5 rad is -28.6°,
                // shifted to 331.4°.
                double azimuth = orientationAngles[0] * 180.0d / Math.PI;

                azimuth = azimuth < 0 ? azimuth + 360 : azimuth;
                owner.azimuth = azimuth;
                // Accuracy comes from the rotation-vector event, else the magnetic event, else 1.
                if (rotation != null) {
                    owner.accuracy = rotation.accuracy;
                } else if (magnetic != null) {
                    owner.accuracy = magnetic.accuracy;
                } else {
                    owner.accuracy = 1;
                }
                owner.fromOrientationSensor = false;
                notifyDirectionChanged();
                return true;
            } catch (Exception e) {
                Logger.error(TAG, "sensorevent", e);
            }
            return false;
        }

        private boolean computeRotationMatrix() {
            SensorEvent rotation = owner.rotationEvent;
            SensorEvent grav = owner.gravityEvent;
            SensorEvent magnetic = owner.magneticEvent;
            boolean valid = false;
            try {
                // The rotation vector is preferred. Gravity plus magnetic field is tried only when
                // it is absent or throws.
                if (rotation != null) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrixArray, rotation.values);
                    valid = true;
                }
            } catch (Throwable t) {
                Logger.error(TAG, "sensorevent", t);
            }

            try {
                if (!valid && grav != null && magnetic != null) {
                    // A false return leaves valid false, which sends the tick to the
                    // orientation-sensor fallback.
                    valid = SensorManager.getRotationMatrix(rotationMatrixArray,
                            null,
                            grav.values,
                            magnetic.values);
                }
            } catch (Throwable t) {
                Logger.error(TAG, "sensorevent 2", t);
            }
            return valid;
        }

        private void updateGyroDirection() {
            SensorEvent gyro = owner.gyroEvent;
            SensorEvent grav = owner.gravityEvent;
            // Without both a gyro and a gravity sample, nothing is integrated and sync listeners
            // get no call this tick.
            if (gyro == null || grav == null) {
                return;
            }

            // Copies the 3x3 block out of the 4x4 array row by row. The fallback branch below does
            // the same from a gravity-only matrix.
            if (hasRotationMatrix) {
                rotationMatrix.set(0, 0, rotationMatrixArray[0]);
                rotationMatrix.set(0, 1, rotationMatrixArray[1]);
                rotationMatrix.set(0, 2, rotationMatrixArray[2]);

                rotationMatrix.set(1, 0, rotationMatrixArray[4]);
                rotationMatrix.set(1, 1, rotationMatrixArray[5]);
                rotationMatrix.set(1, 2, rotationMatrixArray[6]);

                rotationMatrix.set(2, 0, rotationMatrixArray[8]);
                rotationMatrix.set(2, 1, rotationMatrixArray[9]);
                rotationMatrix.set(2, 2, rotationMatrixArray[10]);
            } else {

                SensorManager.getRotationMatrix(gyroRotationArray, null, grav.values, defaultGeomagnetic);

                rotationMatrix.set(0, 0, gyroRotationArray[0]);
                rotationMatrix.set(0, 1, gyroRotationArray[1]);
                rotationMatrix.set(0, 2, gyroRotationArray[2]);

                rotationMatrix.set(1, 0, gyroRotationArray[4]);
                rotationMatrix.set(1, 1, gyroRotationArray[5]);
                rotationMatrix.set(1, 2, gyroRotationArray[6]);

                rotationMatrix.set(2, 0, gyroRotationArray[8]);
                rotationMatrix.set(2, 1, gyroRotationArray[9]);
                rotationMatrix.set(2, 2, gyroRotationArray[10]);
            }

            gyroRates.set(0, 0, gyro.values[0]);
            gyroRates.set(1, 0, gyro.values[1]);
            gyroRates.set(2, 0, gyro.values[2]);

            // Row 2 of worldRates is the device rotation rate projected onto the world vertical
            // axis, the only component the heading uses.
            Logger.multiply(worldRates, rotationMatrix, gyroRates);

            double verticalRate = worldRates.get(2, 0);
            headingIntegrator.update((float) verticalRate, gyro.timestamp);
            // Negated because gyro rates are positive counterclockwise while azimuth grows
            // clockwise. Timestamps are the gyro event's, in nanoseconds.
            owner.gyroAzimuth = Math.toDegrees(-headingIntegrator.integral);
            owner.gyroAccuracy = gyro.accuracy;
            // Sync listeners run on the sensor thread inside this lock. A slow listener delays the
            // next tick and blocks addSyncListener.
            synchronized (owner.listenersSync) {
                List<TencentDirectionListener> copies = owner.listenersSync;
                if (copies != null && copies.size() > 0) {
                    for (TencentDirectionListener l : copies) {
                        l.onDirectionChange(owner.gyroAzimuth, owner.gyroAccuracy);
                    }
                }
            }
        }
    }

    private NotifyHandler notifyHandler;

    /**
     * Delivers azimuth changes on the looper passed to start.
     */
    final class NotifyHandler extends Handler {

        private static final int MSG_DirectionChanged = 6001;

        private SensorDirection owner;

        NotifyHandler(Looper looper) {
            super(looper);
            owner = SensorDirection.this;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_DirectionChanged:
                    // Holding the listeners lock during delivery makes addListener and
                    // removeListener wait until every listener has been called.
                    synchronized (owner.listeners) {
                        List<TencentDirectionListener> copies = owner.listeners;
                        if (copies != null && copies.size() > 0) {
                            for (TencentDirectionListener l : copies) {
                                l.onDirectionChange(owner.azimuth, owner.accuracy);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by all five registrations. It only stores the newest event per type and leaves all
     * computation to the 40 ms tick.
     */
    @SuppressWarnings("CanBeFinal")
    private SensorRegistry.Listener sensorListener = new SensorRegistry.Listener() {
        @Override
        public final void onSensorChanged(SensorEvent event) {
            try {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_GYROSCOPE:
                        gyroEvent = event;
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        magneticEvent = event;
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        rotationEvent = event;
                        break;
                    case Sensor.TYPE_ORIENTATION:
                        orientationEvent = event;
                        break;
                    case Sensor.TYPE_GRAVITY:
                        gravityEvent = event;
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                Logger.error(TAG, "sensor listener", t);
            }
        }
    };
}
