package app.ar.classify;

import android.os.Bundle;

/** One activity-recognition sample: type (1 still, 3 vehicle, 6 invalid) and its confidence. */
public class ArData2 {
    private final int type;
    private final double confidence;
    private long time = System.currentTimeMillis();
    private int rawActivity;
    private double rawConfidence;
    private Bundle extras;

    public ArData2(int type, double confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    /** A sample of the classifier: its class index and probability, and the activity they give. */
    public ArData2(long time, int type, double confidence, int rawActivity, double rawConfidence, Bundle extras) {
        this(type, confidence);
        this.time = time;
        this.rawActivity = rawActivity;
        this.rawConfidence = rawConfidence;
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTime() {
        return time;
    }

    public int getRawActivity() {
        return rawActivity;
    }

    public double getRawConfidence() {
        return rawConfidence;
    }

    public Bundle getExtras() {
        return extras;
    }
}
