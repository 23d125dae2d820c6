/*
 * Holds the one process-wide PDR entry point, built lazily by getInstance, and forwards startup,
 * shutdown and listener registration to its PdrManagerImpl.
 */
package app.ar.classify;

import android.content.Context;

/**
 * Entry of the indoor PDR: one PdrManagerImpl per process. startup returns PdrManagerImpl.start's
 * code (0 = started).
 */
public final class PdrManager {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile PdrManager instance;
    public final PdrManagerImpl pdrImpl;

    private PdrManager(Context context) {
        this.pdrImpl = new PdrManagerImpl(context);
    }

    public static PdrManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PdrManager.class) {
                if (instance == null) {
                    // Only the first caller's context builds the implementation; later calls
                    // return this instance whatever context they pass.
                    instance = new PdrManager(context);
                }
            }
        }
        return instance;
    }

    public static String getVersion() {
        return "1.8.7.0";
    }

    public final int startup() {
        return pdrImpl.start();
    }

    public final void shutdown() {
        pdrImpl.shutdown();
    }

    public final void addListener(LocationListener2 listener) {
        pdrImpl.addLocationListener(listener);
    }

    public final void removeListener(LocationListener2 listener) {
        pdrImpl.removeLocationListener(listener);
    }
}
