/*
 * Writes each AR sample as a comma-separated record line under the tag "AR". It also supplies
 * NetworkClient, an HttpClient that POSTs a byte body and returns the whole response in a Bundle
 * under "data_bytes". A failed call or any status other than 200 surfaces as an IOException.
 */
package app.ar.classify;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ArLogger {

    /**
     * Writes one record line per AR sample.
     */
    public static void log(long time, int type, double confidence, int subType, double subConfidence) {
        // Locale.ENGLISH keeps the decimal point a dot, so a line always splits into five comma
        // fields; confidence 0.8 prints as "0.800".
        Logger.record("AR", String.format(Locale.ENGLISH, "%d,%d,%.3f,%d,%.3f",
                time, type, confidence, subType, subConfidence));
    }

    /**
     * POST over HttpURLConnection. The system property "placeholder.host.redirect" (host:port)
     * sends requests for the placeholder hosts (*.example) there, over plain HTTP.
     */
    public static class NetworkClient implements HttpClient {
        static final String REDIRECT_PROPERTY = "placeholder.host.redirect";
        private final Context context;
        private final String channelId;

        public NetworkClient(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        @Override
        public Bundle post(String url, byte[] body) throws IOException {
            URL target = new URL(url);
            String redirect = System.getProperty(REDIRECT_PROPERTY);
            if (redirect != null && target.getHost().endsWith(".example")) {
                target = new URL("http://" + redirect + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The channelId header is only added when an id was given.
                if (channelId != null) {
                    connection.setRequestProperty("channelId", channelId);
                }
                OutputStream os = connection.getOutputStream();
                // A null body is sent as zero bytes rather than failing.
                os.write(body == null ? new byte[0] : body);
                os.close();
                int code = connection.getResponseCode();
                // Any other code, even another 2xx, throws here; the finally block still
                // disconnects.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("http code " + code);
                }
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // Reads until end of stream so the Bundle holds the complete response body.
                while ((length = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, length);
                }
                is.close();
                Bundle bundle = new Bundle();
                bundle.putByteArray("data_bytes", bytes.toByteArray());
                return bundle;
            } finally {
                connection.disconnect();
            }
        }
    }
}
