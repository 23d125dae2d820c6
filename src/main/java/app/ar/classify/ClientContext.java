package app.ar.classify;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Message;

import java.util.ArrayList;

/**
 * The library's own context object: holds the Context, the system services and the state its
 * users read, and hands every result to the listener the caller gives it.
 */
public class ClientContext {
    /** Receives the results; each method does nothing unless overridden. */
    public interface Listener {
        default void onWifiScan(WifiScan scan) {
        }

        default void onMessage(Message msg) {
        }

        default void onFusionResult(FusionResult result) {
        }

        default void onIndoorLocation(ExtendedLocation location) {
        }
    }

    /** State the providers read; the caller (or the code that produces fixes) keeps it current. */
    public static final class State {
        /** 2002 = barometric indoor scan mode */
        public volatile int mode;
        /** time of the last location, -1 = none */
        public volatile long lastLocationTime = -1;
        public volatile long wifiScanInterval = 30 * 1000;
        public volatile GpsInfo lastFix;
    }

    /**
     * Ids the app gives for its records.
     */
    public static class Identity {
        private final String clientId;
        private final String deviceId;

        public Identity(String clientId, String deviceId) {
            this.clientId = clientId;
            this.deviceId = deviceId;
        }

        public String getClientId() {
            return clientId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

    public final Context context;
    public final WifiManager wifiManager;
    public final LocationManager locationManager;
    public final State state = new State();
    public Identity identity = new Identity("", "");
    /** strict mock check: a fix with speed and bearing both 0, or one indoors too long, is a mock */
    public volatile boolean strictMockCheck;
    private final Listener listener;

    /** A context whose results go nowhere. */
    public ClientContext(Context context) {
        this(context, new Listener() {
        });
    }

    public ClientContext(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        AppContext.init(this.context);
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        LocationCache.helper = new LocationCache.CacheOpenHelper(this.context);
    }

    public void postWifiScan(WifiScan scan) {
        InOutDetector.getInstance(context).dispatchSource(1, new ArrayList<>(scan.scans));
        listener.onWifiScan(scan);
    }

    public void onMessage(Message msg) {
        listener.onMessage(msg);
    }

    public void onFusionResult(FusionResult result) {
        // The last location is state that the Wi-Fi scan interval reads.
        state.lastFix = new GpsInfo(result.location);
        state.lastLocationTime = result.time;
        listener.onFusionResult(result);
    }

    public void onIndoorLocation(ExtendedLocation location) {
        listener.onIndoorLocation(location);
    }
}
