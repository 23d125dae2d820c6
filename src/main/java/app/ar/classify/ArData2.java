package app.ar.classify;

/** One activity-recognition sample: type (1 still, 3 vehicle, 6 invalid) and its confidence. */
public class ArData2 {
    private final int type;
    private final double confidence;

    public ArData2(int type, double confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public double getConfidence() {
        return confidence;
    }
}
