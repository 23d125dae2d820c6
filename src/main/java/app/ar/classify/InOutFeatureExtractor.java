/*
 * Starts from a 16-slot vector filled with Double.MAX_VALUE and overwrites the slots of each
 * source that is present and non-empty. GnssStatus and the older GpsStatus go through the same
 * satelliteFeatures helper, which writes four slots from parallel C/N0 and used-in-fix arrays,
 * starting at index 2 or 6. The other sources are summed inline.
 */
package app.ar.classify;

import android.location.GnssMeasurement;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Indoor/outdoor features, 16 values; a missing or empty source leaves Double.MAX_VALUE in its
 * slots. v0-1 GNSS measurements (share with C/N0 of 30 dB-Hz or more, mean C/N0), v2-5 GnssStatus
 * and v6-9 GpsStatus (share under 25 dB-Hz, mean C/N0, share not used in fix, used count / 10),
 * v10-12 Wi-Fi (share at -70 dBm or stronger, count / 10, share under -85 dBm), v13 cell count,
 * v14 activity type, v15 speed (m/s).
 */
public final class InOutFeatureExtractor {
    /**
     * The raw collections must hold GnssMeasurement and ScanResult elements; any other element
     * type fails with ClassCastException in the casts below.
     */
    public static double[] extractFeatures(Collection measurements, GnssStatus gnssStatus, GpsStatus gpsStatus,
                                           ArrayList wifi, ArrayList cell, Integer arType, Location loc) {
        double[] v = new double[16];
        // MAX_VALUE marks a missing source, so it stays distinct from a real measured 0.
        Arrays.fill(v, Double.MAX_VALUE);
        if (measurements != null && !measurements.isEmpty()) {
            int strong = 0;
            double sum = 0;
            for (Object o : measurements) {
                double cn0 = ((GnssMeasurement) o).getCn0DbHz();
                strong += cn0 >= 30 ? 1 : 0;
                sum += cn0;
            }
            // For example, 3 of 4 measurements at 30 dB-Hz or more give 0.75.
            v[0] = strong / (double) measurements.size();
            v[1] = sum / measurements.size();
        }
        if (gnssStatus != null && gnssStatus.getSatelliteCount() > 0) {
            int n = gnssStatus.getSatelliteCount();
            double[] cn0 = new double[n];
            boolean[] used = new boolean[n];
            for (int i = 0; i < n; i++) {
                cn0[i] = gnssStatus.getCn0DbHz(i);
                used[i] = gnssStatus.usedInFix(i);
            }
            satelliteFeatures(cn0, used, v, 2);
        }
        if (gpsStatus != null) {
            // getSatellites gives only an Iterable, so the satellites are copied into a list to
            // get a count and indexed access.
            ArrayList<GpsSatellite> sats = new ArrayList<>();
            for (GpsSatellite s : gpsStatus.getSatellites()) {
                sats.add(s);
            }
            if (!sats.isEmpty()) {
                double[] cn0 = new double[sats.size()];
                boolean[] used = new boolean[sats.size()];
                for (int i = 0; i < cn0.length; i++) {
                    // The SNR of the older API fills the C/N0 slot.
                    cn0[i] = sats.get(i).getSnr();
                    used[i] = sats.get(i).usedInFix();
                }
                satelliteFeatures(cn0, used, v, 6);
            }
        }
        if (wifi != null && !wifi.isEmpty()) {
            int strong = 0;
            int weak = 0;
            for (Object o : wifi) {
                int level = ((ScanResult) o).level;
                strong += level >= -70 ? 1 : 0;
                weak += level < -85 ? 1 : 0;
            }
            v[10] = strong / (double) wifi.size();
            // Not capped, so 12 access points give 1.2.
            v[11] = wifi.size() / 10.0;
            v[12] = weak / (double) wifi.size();
        }
        if (cell != null && !cell.isEmpty()) {
            // A raw count, unlike the Wi-Fi count, which is divided by 10.
            v[13] = cell.size();
        }
        if (arType != null) {
            v[14] = arType;
        }
        if (loc != null) {
            // A Location without a speed reports 0, so this slot is then 0 rather than MAX_VALUE.
            v[15] = loc.getSpeed();
        }
        return v;
    }

    /**
     * Both callers pass arrays of the same non-empty length, so the divisions are safe. With 8
     * satellites, 2 under 25 dB-Hz and 5 used, the slots get 0.25, the mean C/N0, 3/8 = 0.375 and
     * 0.5.
     */
    private static void satelliteFeatures(double[] cn0, boolean[] used, double[] v, int at) {
        int weak = 0;
        int usedCount = 0;
        double sum = 0;
        for (int i = 0; i < cn0.length; i++) {
            weak += cn0[i] < 25 ? 1 : 0;
            usedCount += used[i] ? 1 : 0;
            sum += cn0[i];
        }
        v[at] = weak / (double) cn0.length;
        v[at + 1] = sum / cn0.length;
        v[at + 2] = (cn0.length - usedCount) / (double) cn0.length;
        v[at + 3] = usedCount / 10.0;
    }
}
