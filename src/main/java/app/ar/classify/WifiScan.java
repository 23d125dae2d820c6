/*
 * Holds one Wi-Fi scan as three final fields: the results list as given, the scan time and the
 * WifiManager state.
 */
package app.ar.classify;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

/** One Wi-Fi scan handed to ClientContext.postWifiScan. */
public final class WifiScan {
    /**
     * EMPTY carries an immutable empty list, time 0 and WIFI_STATE_UNKNOWN.
     */
    public static final WifiScan EMPTY = new WifiScan(Collections.<ScanResult>emptyList(), 0, WifiManager.WIFI_STATE_UNKNOWN);

    public final List<ScanResult> scans;
    public final long time;
    public final int wifiState;

    public WifiScan(List<ScanResult> scans, long time, int wifiState) {
        this.scans = scans;
        this.time = time;
        this.wifiState = wifiState;
    }
}
