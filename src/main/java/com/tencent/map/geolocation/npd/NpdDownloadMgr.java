/*
 * Sends request bytes from native code over HTTP on background threads and reports each reply to a
 * callback. The one shared instance creates a cached thread pool on the first download and submits
 * one DownloadTask per request. destroy shuts the pool down and clears the field, so a later
 * download builds a fresh pool. Every task shares the single HTTP client built with the instance.
 */
package com.tencent.map.geolocation.npd;

import android.util.Log;

import app.ar.classify.AppContext;
import app.ar.classify.ArLogger;
import app.ar.classify.DeviceInfo;
import app.ar.classify.HttpClient;
import app.ar.classify.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NpdDownloadMgr {
    private static final String TAG = "NpdDownloadMgr";
    private static final String URL = "https://offlinenav.map.example";
    private static NpdDownloadMgr mInstance;
    private ExecutorService mDownloadExecutor;
    private final HttpClient mHttpClient = new ArLogger.NetworkClient(AppContext.getAppContext(),
            Logger.digest(DeviceInfo.getDeviceId(), "MD5"));

    private NpdDownloadMgr() {
    }

    /**
     * Double-checked creation: the first check skips locking once the instance exists, and the
     * second check inside the lock stops two racing threads from each building one.
     */
    public static NpdDownloadMgr getInstance() {
        if (mInstance == null) {
            synchronized (NpdDownloadMgr.class) {
                if (mInstance == null) {
                    mInstance = new NpdDownloadMgr();
                }
            }
        }
        return mInstance;
    }

    /**
     * Synchronized with destroy so the pool cannot be swapped out between the null check and
     * submit. Returns at once, and the callback later runs on a pool thread, not the caller's.
     */
    public synchronized void downloadRouteData(byte[] data, NpdResultCallback<NpdResponse> callback) {
        if (this.mDownloadExecutor == null) {
            this.mDownloadExecutor = Executors.newCachedThreadPool();
        }

        if (!this.mDownloadExecutor.isShutdown()) {
            this.mDownloadExecutor.submit(new DownloadTask(data, callback, this.mHttpClient));
        } else {
            Logger.log(Log.INFO, TAG, "thread pool is shutdown", null);
        }

    }

    public synchronized void destroy() {
        if (this.mDownloadExecutor != null && !this.mDownloadExecutor.isShutdown()) {
            this.mDownloadExecutor.shutdown();
            // Clearing the reference lets the next downloadRouteData create a new pool. Tasks
            // already submitted still run, since shutdown does not interrupt them.
            this.mDownloadExecutor = null;
        }

    }

    static class DownloadTask implements Runnable {
        private byte[] param;
        private NpdResultCallback<NpdResponse> callback;
        private HttpClient httpClient;

        DownloadTask(byte[] param, NpdResultCallback<NpdResponse> callback, HttpClient httpClient) {
            this.param = param;
            this.callback = callback;
            this.httpClient = httpClient;
        }

        public void run() {
            try {
                // A null or zero-length "data_bytes" array is reported through onFail, so
                // onSuccess only receives non-empty data.
                byte[] result = this.httpClient.post(URL, this.param).getByteArray("data_bytes");
                if (result != null && result.length > 0) {
                    NpdResponse response = new NpdResponse();
                    response.responseData = result;
                    this.callback.onSuccess(response);
                } else {
                    this.callback.onFail("response is null");
                }
            } catch (IOException e) {
                this.callback.onFail(e.getMessage());
            }

        }
    }

}
