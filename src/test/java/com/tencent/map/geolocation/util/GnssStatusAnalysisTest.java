/*
 * Builds a GnssStatus of six satellites and checks the counts that the GnssStatusAnalysis
 * singleton publishes. It covers the GnssStatus input and the legacy GpsStatus input, reached by
 * setting SDK_INT to 23, plus input of the wrong type.
 */
package com.tencent.map.geolocation.util;

import static org.junit.Assert.assertEquals;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GnssStatusAnalysisTest {
    private static GnssStatus status() {
        GnssStatus.Builder b = new GnssStatus.Builder();
        // Each row is constellation, svid and used flag. Used: GPS 5, GLONASS 3 and BeiDou 10, so
        // 3. Visible: 6 in all, with GPS 2, GLONASS 1, BeiDou 1 and Galileo 1; the SBAS satellite
        // counts only toward the total.
        int[][] sats = {{GnssStatus.CONSTELLATION_GPS, 5, 1}, {GnssStatus.CONSTELLATION_GPS, 7, 0},
                {GnssStatus.CONSTELLATION_GLONASS, 3, 1}, {GnssStatus.CONSTELLATION_BEIDOU, 10, 1},
                {GnssStatus.CONSTELLATION_GALILEO, 2, 0}, {GnssStatus.CONSTELLATION_SBAS, 120, 0}};
        for (int[] s : sats) {
            // The eighth argument is usedInFix, taken from the row's third value.
            b.addSatellite(s[0], s[1], 30f, 45f, 90f, true, true, s[2] == 1, false, 0f, false, 0f);
        }
        return b.build();
    }

    /**
     * The used and GPS, GLONASS and BeiDou counts are the same on both paths. Only the total and
     * Galileo differ.
     */
    private static void assertCounts(GnssStatusAnalysis a, int vis, int galileo) {
        assertEquals(3, a.getUsedSatelliteNum());
        assertEquals(vis, a.getVisSatelliteNum());
        assertEquals(2, a.getVisGpsSatelliteNum());
        assertEquals(1, a.getVisGlonassSatelliteNum());
        assertEquals(1, a.getVisBeidouSatelliteNum());
        assertEquals(galileo, a.getVisGalileoSatelliteNum());
    }

    @Test
    public void countsGnssStatusSatellites() {
        GnssStatusAnalysis a = GnssStatusAnalysis.getInstance();
        a.processGnssStatus(status());
        assertCounts(a, 6, 1);
    }

    @Test
    public void countsGpsStatusSatellitesByPrnBelowApi24() {
        // Wraps the same satellites in the legacy GpsStatus, with a time to first fix of 0.
        GpsStatus gps = GpsStatus.create(status(), 0);
        int sdk = Build.VERSION.SDK_INT;
        // 23 is below the GnssStatus API level of 24, so processGnssStatus takes the GpsStatus
        // path. The real value is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            GnssStatusAnalysis a = GnssStatusAnalysis.getInstance();
            a.processGnssStatus(gps);
            // GpsStatus leaves Galileo out
            assertCounts(a, 5, 0);
            // a wrong type publishes zeros
            a.processGnssStatus("not a status");
            assertEquals(0, a.getVisSatelliteNum());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
