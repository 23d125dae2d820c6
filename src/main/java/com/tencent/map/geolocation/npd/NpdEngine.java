/*
 * Bridges native route-data requests to the download manager and feeds the replies back into
 * native code. init registers this object as the native callback, and each netRequest starts an
 * asynchronous download. A reply either passes its bytes to native code or cancels the block for
 * the requesting region. The shared lock and the destroy flag keep replies that arrive after the
 * flag is set from reaching native code.
 */
package com.tencent.map.geolocation.npd;

import android.util.Log;

import app.ar.classify.Logger;

public class NpdEngine implements NpdJNI.NpdCallback {
    private static final String TAG = "NpdEngine";
    /**
     * Read under mLock by the download callbacks. When true, late replies are dropped instead of
     * being passed to native code.
     */
    private volatile boolean mIsNpdDestroy;
    private final byte[] mLock = new byte[0];

    public void init() {
        Logger.log(Log.INFO, TAG, "init", null);
        synchronized (mLock) {
            NpdJNI.NpdSetCallback(this);
        }
    }

    public void setNpdDestroy(boolean isDestroy) {
        synchronized (mLock) {
            mIsNpdDestroy = isDestroy;
        }
    }

    /**
     * Invoked from native code. regionNumber is captured by the callback so that a failed or empty
     * reply cancels exactly that region's block.
     */
    @Override
    public void netRequest(int regionNumber, byte[] req) {
        NpdDownloadMgr.getInstance().downloadRouteData(req, new NpdResultCallback<NpdResponse>() {
            @Override
            public void onSuccess(NpdResponse data) {
                synchronized (mLock) {
                    if (mIsNpdDestroy) {
                        return;
                    }
                    if (data != null && data.responseData.length > 0) {
                        Logger.log(Log.INFO, TAG, "netRequest onSuccess, data length: " + data.responseData.length, null);
                        NpdJNI.NpdOnlineSetResponse(data.responseData);
                    } else {
                        Logger.log(Log.INFO, TAG, "netRequest onSuccess, data length: zero", null);
                        NpdJNI.NpdOnlineCancelBlock(regionNumber);
                    }
                }
            }

            @Override
            public void onFail(String errorMsg) {
                synchronized (mLock) {
                    if (mIsNpdDestroy) {
                        return;
                    }
                    Logger.log(Log.INFO, TAG, "netRequest onFail", null);
                    NpdJNI.NpdOnlineCancelBlock(regionNumber);
                }
            }
        });
    }

    /**
     * Does not set mIsNpdDestroy itself, so a download still running after this call still
     * delivers its reply unless setNpdDestroy(true) was called first.
     */
    public void destroy() {
        Logger.log(Log.INFO, TAG, "destroy", null);
        synchronized (mLock) {
            NpdJNI.NpdRemoveCallback();
            NpdDownloadMgr.getInstance().destroy();
        }
    }
}
