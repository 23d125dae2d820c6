package app.ar.classify;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/** Wi-Fi helpers: scanning, state and the connected network. */
public final class WifiUtil {
    /** set when getWifiState sees a state other than the one it saw last */
    public static volatile boolean statusChanged;
    private static volatile int lastState = -1;
    private static volatile long lastScanTime;

    /** Wi-Fi is on, or scanning stays available while it is off. */
    public static boolean canScan(ClientContext host) {
        WifiManager wm = host.wifiManager;
        try {
            return wm != null && (wm.isWifiEnabled() || wm.isScanAlwaysAvailable());
        } catch (Throwable e) {
            Logger.error("WifiUtil", "canScan", e);
            return false;
        }
    }

    public static long lastScanTime() {
        return lastScanTime;
    }

    public static boolean startScan(WifiManager wm) {
        try {
            if (wm != null && wm.startScan()) {
                lastScanTime = System.currentTimeMillis();
                return true;
            }
        } catch (Throwable e) {
            Logger.error("WifiUtil", "startScan", e);
        }
        return false;
    }

    /** Scans are slowed down while the device saves power. */
    public static boolean preferSlowScan(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    public static List<ScanResult> getScanResults(WifiManager wm) {
        List<ScanResult> list = null;
        try {
            list = wm == null ? null : wm.getScanResults();
        } catch (Throwable e) {
            Logger.error("WifiUtil", "getScanResults", e);
        }
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    public static int getWifiState(WifiManager wm) {
        int state = wm == null ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
        if (state != lastState) {
            lastState = state;
            statusChanged = true;
        }
        return state;
    }

    private static WifiInfo connectionInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (Throwable e) {
            Logger.error("WifiUtil", "getConnectionInfo", e);
            return null;
        }
    }

    /** connected to a WLAN */
    public static boolean isConnected(Context context) {
        WifiInfo info = connectionInfo(context);
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /** RSSI of the connected WLAN, or -127 when not connected */
    public static int getRssi(Context context) {
        WifiInfo info = connectionInfo(context);
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED ? info.getRssi() : -127;
    }

    /** name of the Wi-Fi record of the connected network (SharedPreferences and file name) */
    public static String getRecordName(Context context) {
        WifiInfo info = connectionInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "tx_wifi_record" : "tx_wifi_record_" + bssid.replace(":", "");
    }
}
