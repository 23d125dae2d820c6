package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Activity-recognition hub: it samples the accelerometer and gyroscope at ArConfig.sampleFrequency
 * into a window of 128 samples, classifies the window every 64 samples through the motion
 * classifier (features by FeatureExtractor, class probabilities by SvmClassifier) and hands each
 * result as ArData2 to its listeners. Class index i is activity type i + 1 (1 still, 3 vehicle).
 * The first listener starts the sampling, the last one to leave stops it.
 */
public final class SensorHub implements SensorRegistry.Listener {
    private static volatile SensorHub instance;
    private final CopyOnWriteArraySet<ArDataListener> listeners = new CopyOnWriteArraySet<>();

    private static final int WINDOW = 128;
    private static final int STEP = 64;
    private final Classifier classifier = new SvmClassifier();
    /** Rows 0-2 acceleration x, y, z; 3 and 5 its magnitude; 4 gyroscope magnitude; 6-8 gyroscope
     * x, y, z; 9 acceleration magnitude less gravity (FeatureExtractor reads rows 3 to 9). */
    private final double[][] ring = new double[10][WINDOW];
    private final double[][] window = new double[10][WINDOW];
    private final float[] gyro = new float[3];
    private int count;
    private boolean running;

    /** The first call also hands the application context to AppContext, which SensorRegistry reads. */
    public static SensorHub getInstance(Context context) {
        if (instance == null) {
            synchronized (SensorHub.class) {
                if (instance == null) {
                    AppContext.init(context);
                    instance = new SensorHub();
                }
            }
        }
        return instance;
    }

    /** 0 when the device has the accelerometer and gyroscope the activity classifier reads, else 1. */
    public static int checkSupport(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        boolean supported = sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        return supported ? 0 : 1;
    }

    /** Starts the sampling; a second call changes nothing. */
    public synchronized void startup() {
        if (running) {
            return;
        }
        int periodUs = (int) (1000000 / ArConfig.sampleFrequency);
        running = SensorRegistry.register(Sensor.TYPE_ACCELEROMETER, periodUs, this);
        SensorRegistry.register(Sensor.TYPE_GYROSCOPE, periodUs, this);
        count = 0;
    }

    private synchronized void shutdown() {
        running = false;
        SensorRegistry.unregister(Sensor.TYPE_ACCELEROMETER, this);
        SensorRegistry.unregister(Sensor.TYPE_GYROSCOPE, this);
    }

    public void addListener(ArDataListener listener) {
        listeners.add(listener);
        startup();
    }

    public void removeListener(ArDataListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            shutdown();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        ArData2 data;
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                System.arraycopy(event.values, 0, gyro, 0, 3);
                return;
            }
            double acc = AppUtils.magnitudeFloats(event.values);
            int i = count % WINDOW;
            ring[0][i] = event.values[0];
            ring[1][i] = event.values[1];
            ring[2][i] = event.values[2];
            ring[3][i] = acc;
            ring[4][i] = AppUtils.magnitudeFloats(gyro);
            ring[5][i] = acc;
            ring[6][i] = gyro[0];
            ring[7][i] = gyro[1];
            ring[8][i] = gyro[2];
            ring[9][i] = acc - SensorManager.GRAVITY_EARTH;
            count++;
            if (count < WINDOW || count % STEP != 0) {
                return;
            }
            // The window is ordered from the oldest sample to the newest.
            for (int row = 0; row < ring.length; row++) {
                for (int k = 0; k < WINDOW; k++) {
                    window[row][k] = ring[row][(count + k) % WINDOW];
                }
            }
            double[] probabilities = classifier.predict(classifier.extractFeatures(window));
            int best = Logger.argMax(probabilities);
            data = new ArData2(System.currentTimeMillis(), best + 1, probabilities[best], best,
                    probabilities[best], null);
        }
        for (ArDataListener listener : listeners) {
            listener.onArData(data);
        }
    }
}
