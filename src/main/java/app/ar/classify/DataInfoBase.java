package app.ar.classify;

/**
 * Base of the events that the PDR providers hand on through DataListener2. timeMs is stamped at
 * creation; subclasses may overwrite it.
 */
public abstract class DataInfoBase {
    public long timeMs;

    public DataInfoBase() {
        this.timeMs = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return this.timeMs;
    }

    public abstract String toFormattedString();
}
