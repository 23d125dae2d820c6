package app.ar.classify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** The device's sensors as the tests make them, and the clock that drives the library's loopers. */
final class TestSensors {
    private final SensorManager manager;
    private final Sensor[] sensors = new Sensor[20];

    TestSensors(int... types) {
        AppContext.init(RuntimeEnvironment.getApplication());
        manager = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric drops the manager's registrations after each test, while SensorRegistry's static
        // fan-out would still count them as made: start each test with none.
        try {
            Field fans = SensorRegistry.class.getDeclaredField("fans");
            fans.setAccessible(true);
            ((Map<?, ?>) fans.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (int type : types) {
            // The manager lives as long as the JVM: a sensor an earlier test added is the default.
            sensors[type] = manager.getDefaultSensor(type);
            if (sensors[type] != null) {
                continue;
            }
            sensors[type] = ShadowSensor.newInstance(type);
            shadowOf(sensors[type]).setName("sensor" + type);
            shadowOf(manager).addSensor(sensors[type]);
        }
    }

    void send(int type, long timestamp, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[type])
                .setValues(values).setTimestamp(timestamp).setAccuracy(3).build(), sensors[type]);
    }

    /** Moves the clock on in 20 ms steps, running what falls due on every looper. */
    static void run(long ms) {
        for (long t = 0; t <= ms; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(t == 0 ? 0 : 20));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // the looper's thread was released between the check and the idle
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
