package app.ar.classify;

import android.content.Context;
import android.os.Message;

/**
 * The library's context object: the app's Context, the state its users read, and the sink that
 * hands every result to the listener the app gives. Results arrive on several threads.
 */
public class ClientContext {
    public Context context;
    public Identity identity = new Identity("", "");
    private volatile Listener listener;

    public ClientContext(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onFusionResult(FusionResult result) {
        Listener l = listener;
        if (l != null) {
            l.onFusionResult(result);
        }
    }

    public void onIndoorLocation(ExtendedLocation location) {
        Listener l = listener;
        if (l != null) {
            l.onIndoorLocation(location);
        }
    }

    /** A status message: what 12999, arg1 the module code, arg2 the status. */
    public void onMessage(Message message) {
        Listener l = listener;
        if (l != null) {
            l.onMessage(message);
        }
    }

    /** The app's side: fused locations, indoor locations and status messages. */
    public interface Listener {
        void onFusionResult(FusionResult result);

        void onIndoorLocation(ExtendedLocation location);

        void onMessage(Message message);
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
}
