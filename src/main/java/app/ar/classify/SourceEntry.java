/*
 * Pairs a stored source value with its arrival time and decides, per feature id, whether it is
 * fresh and plausible enough for SourceStore to hand out.
 */
package app.ar.classify;

import android.location.GpsStatus;
import android.location.Location;

import java.util.ArrayList;

public final class SourceEntry {
    private long timestamp;
    public Object value;

    public SourceEntry(Object value, long ts) {
        this.value = value;
        this.timestamp = ts;
    }

    /**
     * 判断条目是否有效：
     */
    public final boolean isValidFor(int feature) {
        // Each id has its own maximum age, from 3 s for light and location to 120 s for cell
        // scans; ids without a case are never valid.
        try {
            switch (feature) {
                case 6: { // AR
                    if (this.value == null) {
                        return false;
                    }
                    if (System.currentTimeMillis() - this.timestamp >= 5000L) {
                        return false;
                    }
                    ArData2 ar = (ArData2) this.value;
                    int statusInt = ar.getType();
                    // Activity entries with type Integer.MIN_VALUE or 6 are rejected even when
                    // they are fresh.
                    if (statusInt == Integer.MIN_VALUE || statusInt == 6) {
                        return false;
                    }
                    return true;
                }
                case 1: { // wifi
                    if (this.value == null || !(this.value instanceof ArrayList)) {
                        return false;
                    }
                    // Wifi needs at least 8 scan results less than 60 s old; a list of 7 is
                    // rejected regardless of age.
                    if (((ArrayList) this.value).size() >= 8 && System.currentTimeMillis() - this.timestamp < 60000L) {
                        return true;
                    }
                    return false;
                }
                case 2: { // cell
                    if (this.value == null || !(this.value instanceof ArrayList)) {
                        return false;
                    }
                    // Cell needs at least one result less than 120 s old.
                    if (((ArrayList) this.value).size() > 0 && System.currentTimeMillis() - this.timestamp < 120000L) {
                        return true;
                    }
                    return false;
                }
                case 5: {
                    return this.value != null && (this.value instanceof GpsStatus) && System.currentTimeMillis() - this.timestamp < 5000L;
                }
                case 7: {
                    return this.value != null && System.currentTimeMillis() - this.timestamp < 5000L;
                }

                case 8: {
                    if (this.value == null || !(this.value instanceof Location)) {
                        return false;
                    }

                    Location loc = (Location) this.value;
                    int unavailableCount = 0;

                    // Implausible fields add penalty points: bad accuracy (not above 0 or over 100
                    // m) +1, altitude exactly 0 +2, bearing not above 0 +1, negative speed +2.
                    // Example: altitude 0 with bearing 0 totals 3 and is rejected; accuracy 150
                    // with bearing 0 totals 2 and passes.
                    if (loc.getAccuracy() <= 0 || loc.getAccuracy() > 100) {
                        ++unavailableCount;
                    }
                    if (loc.getAltitude() == 0) {
                        unavailableCount += 2;
                    }
                    if (loc.getBearing() <= 0) {
                        ++unavailableCount;
                    }
                    if (loc.getSpeed() < 0) {
                        unavailableCount += 2;
                    }

                    // The fix must also be less than 3 s old.
                    return unavailableCount < 3 && System.currentTimeMillis() - this.timestamp < 3000L;
                }
                case 4: { // light
                    return this.value != null && System.currentTimeMillis() - this.timestamp < 3000L;
                }
                case 3: {
                    return this.value != null && System.currentTimeMillis() - this.timestamp < 5000L;
                }

                default:
                    return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
