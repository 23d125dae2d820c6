package app.ar.classify;

/**
 * The Logger's switches: logcat printing, and the listeners that receive log lines and event records.
 */
public final class LogConfig {
    private static volatile boolean printEnabled = TraceFlags.LOG_ENABLED;
    private static volatile EventListener eventListener;

    /**
     * Receives the event records (code, short tag, comma-separated data).
     */
    public interface EventListener {
        void onEvent(int code, String tag, String msg);
    }

    public static boolean isPrintEnabled() {
        return printEnabled;
    }

    public static void setPrintEnabled(boolean enabled) {
        printEnabled = enabled;
    }

    public static LogCallback getLogListener() {
        return LogCallbackHolder.getLogCallback();
    }

    public static EventListener getEventListener() {
        return eventListener;
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }
}
