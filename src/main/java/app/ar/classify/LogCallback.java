/*
 * Receives log lines with a level, tag and message, optionally with a throwable.
 */
package app.ar.classify;

public interface LogCallback {
    void onLog(int level, String tag, String msg);

    void onLog(int level, String tag, String msg, Throwable e);
}
