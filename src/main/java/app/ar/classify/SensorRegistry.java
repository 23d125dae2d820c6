package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sensor fan-out: one SensorManager registration per sensor type, shared by its listeners. The
 * first listener of a type registers it (at its rate), the last one to leave unregisters it.
 */
public final class SensorRegistry {
    public interface Listener {
        void onSensorChanged(SensorEvent event);
    }

    private static final HashMap<Integer, Fan> fans = new HashMap<>();

    /** @return false when the sensor is missing or cannot be registered */
    public static synchronized boolean register(int type, int periodUs, Listener listener) {
        Fan fan = fans.get(type);
        if (fan == null) {
            SensorManager sm = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sm == null ? null : sm.getDefaultSensor(type);
            fan = new Fan(sm);
            if (sensor == null || !sm.registerListener(fan, sensor, periodUs)) {
                return false;
            }
            fans.put(type, fan);
        }
        fan.listeners.add(listener);
        return true;
    }

    public static synchronized void unregister(int type, Listener listener) {
        Fan fan = fans.get(type);
        if (fan != null && fan.listeners.remove(listener) && fan.listeners.isEmpty()) {
            fan.manager.unregisterListener(fan);
            fans.remove(type);
        }
    }

    private static final class Fan implements SensorEventListener {
        final SensorManager manager;
        final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

        Fan(SensorManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            for (Listener l : listeners) {
                l.onSensorChanged(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
