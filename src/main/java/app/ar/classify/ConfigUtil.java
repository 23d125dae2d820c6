package app.ar.classify;

/** GPS processor. */
public class ConfigUtil {
    /** how long a GPS fix counts as recent, ms */
    public static long getGpsValidTime() {
        return 10 * 1000L;
    }
}
