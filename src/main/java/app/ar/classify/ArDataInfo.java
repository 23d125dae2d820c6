/*
 * Holds one activity-recognition sample with both the activity as reported and the class derived
 * from it, and formats it two ways: a bracketed comma list for records and a labelled form for
 * toString.
 */
package app.ar.classify;

/**
 * One activity-recognition sample handed to the PDR providers.
 */
public final class ArDataInfo extends DataInfoBase {
    public int rawActivity;
    public double rawConfidence;
    public int type;
    public double confidence;

    public ArDataInfo(long time, int rawActivity, double rawConfidence, int type, double confidence) {
        super();
        // timeMs is inherited from DataInfoBase, so getTimestamp returns this time.
        this.timeMs = time;
        this.rawActivity = rawActivity;
        this.rawConfidence = rawConfidence;
        this.type = type;
        this.confidence = confidence;
    }

    @Override
    public final String toFormattedString() {
        // Field order here puts time last, unlike the constructor; a reader splitting on commas
        // sees rawActivity, rawConfidence, type, confidence, time.
        return "FormatedArDataInfo:[" + rawActivity + "," + rawConfidence + "," + type + "," + confidence + "," + timeMs + "]";
    }

    @Override
    public final String toString() {
        return "ArDataInfo{rawActivity=" + rawActivity + ", rawConfidence=" + rawConfidence + ", type=" + type
                + ", confidence=" + confidence + ", timeMs=" + timeMs + "}";
    }
}
