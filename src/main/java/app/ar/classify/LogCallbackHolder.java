/*
 * Keeps one process-wide LogCallback in a volatile field; setting null is allowed and traces a
 * notice.
 */
package app.ar.classify;

public final class LogCallbackHolder {
    private static volatile LogCallback logCallback = null;

    public static void setLogCallback(LogCallback callback) {
        if (callback == null) {
            TraceLog.logInfo("Pdr_Log", "set log callback null!");
        }
        logCallback = callback;
    }

    public static LogCallback getLogCallback() {
        return logCallback;
    }
}
