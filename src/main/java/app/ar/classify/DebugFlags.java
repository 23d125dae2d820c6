package app.ar.classify;

/**
 * The library's debug switches.
 */
public final class DebugFlags {
    /**
     * Debug switch of the PDR trace (TraceFlags) and the fused location's log option. Off unless the
     * system property "location.debug" is "true" when the class loads.
     */
    public static final boolean DEBUG = Boolean.getBoolean("location.debug");

    /**
     * Debug switch of the extras proxy and the route matcher.
     */
    public static boolean debugEnabled = false;

    public static boolean get() {
        return DEBUG;
    }
}
