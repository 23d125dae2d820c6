package app.ar.classify;

/** Flushes the GPS status line; the status text is not handed over, so nothing is kept. */
public final class GpsStatusLog {
    public static void flush() {
    }
}
