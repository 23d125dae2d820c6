package app.ar.classify;

import java.util.Locale;

/**
 * Writes one record line per AR sample.
 */
public final class ArLogger2 {
    private ArLogger2() {
    }

    public static void log(long time, int type, double confidence, int subType, double subConfidence) {
        Logger.record("AR", String.format(Locale.ENGLISH, "%d,%d,%.3f,%d,%.3f",
                time, type, confidence, subType, subConfidence));
    }
}
