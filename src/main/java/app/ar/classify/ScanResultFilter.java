/*
 * Filters the list in place through its iterator, so the list must support remove.
 */
package app.ar.classify;

import android.net.wifi.ScanResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Drops scan entries without a usable BSSID and repeated BSSIDs (the first one stays). */
public final class ScanResultFilter {
    private static final HashSet<String> INVALID = new HashSet<>(Arrays.asList(
            "", "000000000000", "00-00-00-00-00-00", "00:00:00:00:00:00", "02:00:00:00:00:00"));

    public static void filter(List<ScanResult> scans) {
        HashSet<String> seen = new HashSet<>();
        for (Iterator<ScanResult> it = scans.iterator(); it.hasNext(); ) {
            ScanResult sr = it.next();
            // Duplicates are checked on the lower-cased BSSID, so "AA:BB:CC:DD:EE:FF" after
            // "aa:bb:cc:dd:ee:ff" is removed. The INVALID check compares the raw string.
            if (sr == null || sr.BSSID == null || INVALID.contains(sr.BSSID) || !seen.add(sr.BSSID.toLowerCase())) {
                it.remove();
            }
        }
    }
}
