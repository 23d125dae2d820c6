/*
 * Holds one snapshot of satellites together with the visible and used counts, a mode and a start
 * time, and renders the satellite list as a pipe-separated string.
 */
package app.ar.classify;

import android.location.GpsSatellite;

import java.util.ArrayList;

public final class GpsSatelliteSet {
    final int usedCount;
    final long startTime;
    final ArrayList<GpsSatellite> satellites;
    final int visibleCount;
    private final int mode;
    /**
     * description starts empty, so by default the rendered string begins with '|'.
     */
    String description = "";

    public GpsSatelliteSet(ArrayList<GpsSatellite> satellites, int visibleCount, int usedCount,
                           int mode, long start) {
        this.satellites = satellites;

        this.visibleCount = visibleCount;
        this.usedCount = usedCount;

        this.mode = mode;
        this.startTime = start;
    }

    /**
     * An empty list gives "", with no description or fix info. Otherwise the format is
     * "description|visibleCount,usedCount|prn,snr,elev,azim&...|".
     */
    public final String toString() {
        String satelliteInfo = "";
        if (!satellites.isEmpty()) {
            for (int i = 0; i < satellites.size(); i++) {
                GpsSatellite satellite = satellites.get(i);
                // Each satellite adds "prn,snr,elev,azim&", for example "12,35.0,45.0,180.0&", so
                // the list ends with '&' before the closing '|'.
                satelliteInfo += satellite.getPrn() + "," + satellite.getSnr() + "," +
                        satellite.getElevation() + "," + satellite.getAzimuth() + "&";
            }

            satelliteInfo = description + "|" + visibleCount + "," + usedCount +
                    "|" + satelliteInfo + "|";
        }
        return satelliteInfo;
    }
}
