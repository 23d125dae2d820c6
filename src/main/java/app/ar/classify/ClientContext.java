package app.ar.classify;

import android.content.Context;

/**
 * The library's context object: the app's Context and the state its users read.
 */
public class ClientContext {
    public Context context;
    public Identity identity = new Identity("", "");

    public ClientContext(Context context) {
        this.context = context;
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
