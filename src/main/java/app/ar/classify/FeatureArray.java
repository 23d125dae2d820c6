package app.ar.classify;

/**
 * Holds the PDR reference origin {lat, lng}.
 */
public final class FeatureArray {
    public double[] values;
}
