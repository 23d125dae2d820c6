/*
 * Holds one indoor/outdoor decision: result (1 outdoor, 0 indoor, -1 unknown, as InOutDetector
 * sets it), confidence, the probability of the row built from v[2..5], a source label and the
 * creation time.
 */
package app.ar.classify;

import androidx.annotation.NonNull;

public final class InOutEvent implements Cloneable {
    public int result;
    public double confidence;
    public double gnssProb;
    public long time;
    public String resultSrc;

    /**
     * Defaults mean "unknown"; time 0 makes InOutDetector.getResult treat the event as stale.
     */
    public InOutEvent() {
        this.result = -1;
        this.confidence = -1.0d;
        this.gnssProb = -1.0d;
        this.resultSrc = "un";
        this.time = 0L;
    }

    public InOutEvent(InOutEvent event) {
        this.result = event.result;
        this.confidence = event.confidence;
        this.gnssProb = event.gnssProb;
        this.resultSrc = event.resultSrc;
        this.time = event.time;
    }


    @NonNull
    @Override
    public String toString() {
        return new StringBuilder("InOutEvent{result=").append(this.result).append(", conf=").append(this.confidence).append(", gnssProb=").append(this.gnssProb).append(", resultSrc='").append(this.resultSrc).append('\'').append(", time=").append(this.time).append('}').toString();
    }

    /**
     * A shallow copy is enough because every field is a primitive or an immutable String.
     */
    @NonNull
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
