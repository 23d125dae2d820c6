/*
 * Mutable holder of index, type, signal, label, timestamp and status; toString prints only the
 * timestamp and label.
 */
package app.ar.classify;

public final class SignInfo {
    public int index;
    public int type;
    public int signal;
    public String label;
    public long timestamp;
    public int status;

    public SignInfo() {
        status = 0;
    }

    public SignInfo(long timestamp1, String label1) {
        timestamp = timestamp1;
        label = label1;
        signal = -1000;
    }

    public final String toString() {
        return ("gpsSignInfo:" + timestamp + "," + label);
    }
}
