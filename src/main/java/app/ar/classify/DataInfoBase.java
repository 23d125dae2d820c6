package app.ar.classify;

/**
 * An event of the PDR pipeline, stamped with its time in milliseconds.
 */
public abstract class DataInfoBase {
    public long timeMs;

    public DataInfoBase() {
    }

    public long getTimestamp() {
        return timeMs;
    }

    public abstract String toFormattedString();
}
