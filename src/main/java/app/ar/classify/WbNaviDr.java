package app.ar.classify;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns the walk/bike navigation DR core and hands its results to every result listener.
 */
public final class WbNaviDr implements DeadReckoningManager.DrResultListener {
    private static volatile WbNaviDr instance;
    public final PdrCore core;
    private final Set<DeadReckoningManager.DrResultListener> listeners = new CopyOnWriteArraySet<>();

    private WbNaviDr(Context context) {
        core = new PdrCore(context);
    }

    public static WbNaviDr getInstance(Context context) {
        if (instance == null) {
            synchronized (WbNaviDr.class) {
                if (instance == null) {
                    instance = new WbNaviDr(context);
                }
            }
        }
        return instance;
    }

    /**
     * Also (re)connects the core to this fan-out, since stopping clears the core's callback.
     */
    public void addResultListener(DeadReckoningManager.DrResultListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        core.callback = this;
    }

    @Override
    public void onResult(DrResult result) {
        for (DeadReckoningManager.DrResultListener listener : listeners) {
            listener.onResult(result);
        }
    }
}
