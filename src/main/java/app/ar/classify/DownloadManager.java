/*
 * Fetches a building's indoor road data in the background. download turns the building id and any
 * locally held version into a JSON request, encrypts it with AES under a fixed key, and posts it
 * from a new thread through a network client built on first use. It then decrypts the reply and
 * hands it to IndoorRoadFiles.saveData. One shared instance serves all callers, and its
 * downloading flag lets only one transfer run at a time: the flag is set inside the synchronized
 * download and cleared when the worker thread ends. Outcomes reach the caller as numeric codes
 * through DownloadCallback.
 */
package app.ar.classify;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;

import org.json.JSONObject;

class DownloadManager {
    /**
     * Codes used by download: 0 new data saved, 1 already current, 2 network failure, 3 request or
     * response handling failure, 4 another download in progress.
     */
    public interface DownloadCallback {
        void onResult(int code, String message);
    }

    private static volatile DownloadManager instance = null;
    /**
     * Volatile so that the worker thread's reset is seen by later download calls.
     */
    private volatile boolean downloading = false;
    /**
     * Created on the first request and reused afterwards; only the worker thread touches it.
     */
    private HttpClient client = null;

    private static final char[] key = "ENCRYPTION_KEY_PLACEHOLDER".toCharArray();

    /**
     * Builds the request body. For example, building "B1" with version 7 gives
     * {"building":"B1","version":7}. A version of -1, meaning no local data, leaves the version
     * key out. Returns null if JSONObject.put fails, which download reports as code 3.
     */
    @Nullable
    private static String buildRequestJson(String buildingId, int version) {
        JSONObject request = new JSONObject();
        try {
            request.put("building", buildingId);
            if (version != -1) {
                request.put("version", version);
            }
            return request.toString();
        } catch (Exception e) {
            Logger.logError("DownloadManager", "json prepare error:", e);
            Logger.trace("DLM", "json," + ExceptionFormatter.format(e));
            return null;
        }
    }

    private DownloadManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when a worker thread was started, and the callback then runs on that
     * thread. Rejections (busy gives code 4, a request build failure gives code 3) call the
     * callback on the caller's thread before returning false.
     */
    public final synchronized boolean download(final Context context, String building, final DownloadCallback downloadCallback) {
        if (this.downloading) {
            downloadCallback.onResult(4, "downloading now");
            return false;
        }
        final int dataVersion = IndoorRoadFiles.getDataVersion(context, building);
        final String json = buildRequestJson(building, dataVersion);
        if (json == null) {
            downloadCallback.onResult(3, "json prepare error");
            return false;
        }
        // Set before the thread starts, so a second call arriving in the meantime is turned away
        // with code 4.
        this.downloading = true;
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                if (Logger.isLogEnabled()) {
                    Logger.log(Log.INFO, "DownloadManager", "request json str: " + json, null);
                }
                byte[] encryptBytes = AesCipher.encryptBytes(json.getBytes(), String.valueOf(key));
                Bundle bundle = requestBundle(context, encryptBytes);
                // A null bundle means the post failed and is reported as code 2.
                if (bundle != null) {
                    byte[] bytes = bundle.getByteArray("data_bytes");
                    // Any failure from here is reported as code 3, including a decrypt that yields
                    // nothing and an exception from saveData.
                    try {
                        // an empty response means the local data is already current
                        if (bytes == null || bytes.length == 0) {
                            new ManagerRef(DownloadManager.this);
                            downloadCallback.onResult(1, "exist");
                        } else {
                            byte[] decryBytes = AesCipher.decryptBytes(bytes, String.valueOf(key));
                            if (decryBytes == null || decryBytes.length == 0) {
                                throw new Exception("decryBytes is null");
                            }
                            // the first byte carries the data version
                            IndoorRoadFiles.saveData(context, decryBytes, decryBytes[0] & 255);
                            new ManagerRef(DownloadManager.this);
                            downloadCallback.onResult(0, "ok");
                        }
                    } catch (Exception e) {
                        Logger.logError("DownloadManager", "parse response exception:", e);
                        Logger.trace("DLM", "parse res," + ExceptionFormatter.format(e));
                        downloadCallback.onResult(3, "json parse error");
                    }
                } else {
                    downloadCallback.onResult(2, "net error");
                }
                // Cleared only after the callback has run, so a new download requested from inside
                // the callback is refused with code 4.
                DownloadManager.this.downloading = false;
            }
        };
        new Thread(task, "underlay_download").start();
        return true;
    }

    private Bundle requestBundle(Context context, byte[] encData) {
        try {
            // The channel id is the MD5 of the package name; the client is built once and kept for
            // later posts.
            if (this.client == null) {
                Bundle config = new Bundle();
                config.putString("channelId", DataUtil.md5(context.getPackageName()));
                new NetworkClientToken();
                this.client = new ArLogger.NetworkClient(context, config.getString("channelId"));
            }
            return this.client.post("https://indoorroad.map.example", encData);
        } catch (IOException e) {
            Logger.logError("DownloadManager", "net error:", e);
            Logger.trace("DLM", "net,#Err," + e.getMessage());
            return null;
        }
    }

    private static final class ManagerRef {
        private DownloadManager downloadManager;

        ManagerRef(DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
        }
    }
}
