package app.ar.classify;

/**
 * Collector of GPS status counts that GpsEvaluator may hold.
 */
public final class GpsStatusCollector {
}
