package app.ar.classify;

/**
 * Debug switch of the PDR trace (TraceFlags) and the fused location's log option.
 */
public final class DebugFlags {
    public static final boolean DEBUG = false;

    public static boolean get() {
        return DEBUG;
    }
}
