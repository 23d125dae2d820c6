/*
 * Derives every switch from DebugFlags.DEBUG, so all six booleans share its value, and picks one
 * of two server endpoints by it.
 */
package app.ar.classify;

public final class TraceFlags {
    public static final boolean DEBUG;
    public static final boolean LOG_ENABLED;
    public static final boolean FILE_LOG;
    public static final boolean TRACK_ENABLED;
    public static final boolean ENCRYPT;
    public static final boolean DATA_ENABLED;
    public static final String SERVER_URL;

    static {
        LOG_ENABLED = DebugFlags.DEBUG;
        // LOG_ENABLED is assigned first because DEBUG and FILE_LOG are read from it.
        FILE_LOG = DEBUG = LOG_ENABLED;
        TRACK_ENABLED = DEBUG;
        ENCRYPT = DEBUG;
        DATA_ENABLED = DEBUG;
        SERVER_URL = DEBUG ? "http://lstest.example/tr?sp" : "http://analytics.example/?sp";
    }
}
