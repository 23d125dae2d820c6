package app.ar.classify;

/**
 * Debug switch of the PDR trace (TraceFlags) and the fused location's log option. Off unless the
 * system property "location.debug" is "true" when the class loads.
 */
public final class DebugFlags {
    public static final boolean DEBUG = Boolean.getBoolean("location.debug");

    public static boolean get() {
        return DEBUG;
    }
}
