package app.ar.classify;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

/** Activity-recognition hub: keeps the listeners that receive ArData2. */
public final class SensorHub {
    private static volatile SensorHub instance;
    private final CopyOnWriteArraySet<PdrListener> listeners = new CopyOnWriteArraySet<>();

    public static SensorHub getInstance(Context context) {
        if (instance == null) {
            synchronized (SensorHub.class) {
                if (instance == null) {
                    instance = new SensorHub();
                }
            }
        }
        return instance;
    }

    public void addListener(PdrListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PdrListener listener) {
        listeners.remove(listener);
    }
}
