package app.ar.classify;

/**
 * Receives GpsEvaluator events and owns the GpsQualityStrategy that the altitude reply updates.
 */
public abstract class EvaluateListener {
    /**
     * Log tag of the quality records.
     */
    public String logTag = "GpsQuality";
    public GpsQualityStrategy gpsQuality = new GpsQualityStrategy();

    public abstract void onEvent(int what, Object obj);

    /**
     * Handle of the area-altitude request; its reply handler reaches the listener through it.
     */
    public class Callback {
        public final EvaluateListener listener = EvaluateListener.this;
    }
}
