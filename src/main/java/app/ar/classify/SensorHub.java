package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArraySet;

/** Activity-recognition hub: keeps the listeners that receive ArData2. */
public final class SensorHub {
    private static volatile SensorHub instance;
    private final CopyOnWriteArraySet<PdrListener> listeners = new CopyOnWriteArraySet<>();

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

    /** Start of activity recognition: the classifier that produces the samples is not in this hub yet. */
    public void startup() {
    }

    public void addListener(PdrListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PdrListener listener) {
        listeners.remove(listener);
    }
}
