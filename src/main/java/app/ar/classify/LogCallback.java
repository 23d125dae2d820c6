package app.ar.classify;

/**
 * Sink for log lines; the second form also passes the throwable.
 */
public interface LogCallback {
    void log(int level, String tag, String msg);

    void log(int level, String tag, String msg, Throwable e);
}
