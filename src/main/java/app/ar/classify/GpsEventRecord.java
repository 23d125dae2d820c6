package app.ar.classify;

/**
 * Element of GpsEvaluator's event queue.
 */
public final class GpsEventRecord {
}
