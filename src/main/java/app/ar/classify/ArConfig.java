package app.ar.classify;

/**
 * AR classifier settings.
 */
public final class ArConfig {
    /**
     * When set, a window judged unavailable answers class 0 without running the classifier.
     */
    public static boolean checkAvailable = false;
    /**
     * Sensor sampling rate of the AR window in Hz.
     */
    public static double sampleFrequency = 50.0;
    public static int classCount = 3;
}
