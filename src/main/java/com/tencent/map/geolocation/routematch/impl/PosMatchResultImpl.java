/*
 * Receives route-match results from the data bus and hands them to one listener on the thread of a
 * chosen Looper. addMatchResultListener stores the listener, builds the handler and registers with
 * both the bus and the native layer. updateInner then queues each matching bus item, and
 * InnerHandler writes a record line and calls the listener. The location last passed to
 * setLastTencentGeoLocation is attached to each result just before delivery.
 */
package com.tencent.map.geolocation.routematch.impl;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import app.ar.classify.ExceptionFormatter;
import app.ar.classify.Logger;
import app.ar.classify.MatchLocationInfo;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.DataBus;
import com.tencent.map.geolocation.databus.base.BaseBusData;
import com.tencent.map.geolocation.databus.base.DataListener;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.callback.MatchResult;
import com.tencent.map.geolocation.routematch.bean.callback.PosPoint;
import com.tencent.map.geolocation.routematch.jni.RmJni;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PosMatchResultImpl extends DataListener {

    private static final String TAG = "PosMatchResultImpl";
    private static final int MSG_MATCH_INFO = 1;
    private PosMatchResultListener mPosMatchResultListener;
    private InnerHandler mInnerHandler;
    /**
     * Written by setLastTencentGeoLocation on the caller's thread and read by InnerHandler on the
     * looper thread.
     */
    private TencentGeoLocation mLastTencentGeoLocation;

    /**
     * The handler is built before registering with the bus, so updateInner finds a handler for the
     * first result. A second call replaces the listener and handler, while messages already queued
     * on the old handler stay there.
     */
    public void addMatchResultListener(PosMatchResultListener listener, Looper looper) {
        mPosMatchResultListener = listener;
        WeakReference<PosMatchResultListener> wrl = new WeakReference<>(mPosMatchResultListener);
        mInnerHandler = new InnerHandler(looper, wrl);
        DataBus.getDataBus().registerDataListener(this);
        RmJni.addMatchResultListener();
        Logger.log(Log.INFO, TAG, "addMatchResultListener()", null);
    }

    /**
     * The listener argument is not read. The bus is left first and pending messages are dropped
     * last, so no queued result reaches the listener after removal.
     */
    public void removeMatchResultListener(PosMatchResultListener listener) {
        Logger.log(Log.INFO, TAG, "removeMatchResultListener()", null);
        DataBus.getDataBus().unregisterDataListener(this);
        RmJni.removeMatchResultListener();
        releaseMessage();
    }

    /**
     * 将回调切换到指定 looper 所在线程
     */
    public void setLooper(Looper looper) {
        // If this runs before addMatchResultListener, it wraps a null listener, so handleMessage
        // only logs that the reference is empty until a listener is added.
        WeakReference<PosMatchResultListener> wrl = new WeakReference<>(mPosMatchResultListener);
        mInnerHandler = new InnerHandler(looper, wrl);
    }

    /**
     * Removes only MSG_MATCH_INFO messages, and only from the current handler.
     */
    public void releaseMessage() {
        if (mInnerHandler != null) {
            mInnerHandler.removeMessages(MSG_MATCH_INFO);
        }
    }

    @Override
    public void updateInner(BaseBusData busData) {
        // 7: DATABUS_TYPE_ROUTE_MATCH
        if (busData.getType() == 7) {
            Logger.log(Log.INFO, TAG, "DATABUS_TYPE_ROUTE_MATCH update", null);
            // Bus type 7 must carry a MatchLocationInfo, as this unchecked cast requires.
            MatchLocationInfo matchLocationInfo = (MatchLocationInfo) busData;
            Message message = Message.obtain(mInnerHandler, MSG_MATCH_INFO);
            message.obj = matchLocationInfo;
            // The message is sent only when a handler exists and its looper thread is alive;
            // otherwise the result is logged and dropped.
            if (mInnerHandler != null && mInnerHandler.getLooper().getThread().isAlive()) {
                Logger.log(Log.INFO, TAG, "thread state: " + mInnerHandler.getLooper().getThread().getState().name(), null);
                mInnerHandler.sendMessage(message);
            } else {
                Logger.log(Log.INFO, TAG, "DATABUS_TYPE_ROUTE_MATCH update,but thread is null", null);
            }
        }
    }

    /**
     * With logging enabled the argument must be non-null, since toString runs on it before the
     * field is set.
     */
    public void setLastTencentGeoLocation(TencentGeoLocation l) {
        if(Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "setLastTencentGeoLocation -> geoLocation: " + l.toString(), null);
        }
        mLastTencentGeoLocation = l;
    }

    public String getCachedLocationStream() {
        if(Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "getCachedLocationStream", null);
        }
        // Delegates to the native layer and returns its string unchanged.
        return RmJni.getCachedLocationStream();
    }

    class InnerHandler extends Handler {
        private WeakReference<PosMatchResultListener> mWRListener;

        InnerHandler(@NonNull Looper looper, WeakReference<PosMatchResultListener> listener) {
            super(looper);
            mWRListener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Only MSG_MATCH_INFO is handled, and other what values fall through the switch.
            switch (msg.what) {
                case MSG_MATCH_INFO:
                    try{
                        Logger.log(Log.INFO, TAG, "handleMessage---MSG_MATCH_INFO", null);
                        MatchLocationInfo matchLocationInfo = (MatchLocationInfo) msg.obj;
                        if (mWRListener != null) {
                            PosMatchResultListener listener = mWRListener.get();
                            // The location is attached even when the listener has already been
                            // collected.
                            matchLocationInfo.lastTencentGeoLocation = mLastTencentGeoLocation;
                            if (listener != null) {
                                if(Logger.isEnabled()) {
                                    Logger.log(Log.INFO, TAG, "handleMessage -> matchLocationInfo: " + matchLocationInfo.toString(), null);
                                }

                                // Builds one record line: an "mr" header with main route id, match
                                // status, GPS status and GPS weak time, then one 11-field entry
                                // per route result, all joined by "|". With two results it reads
                                // header|entry1|entry2.
                                StringBuilder sb = new StringBuilder();
                                String header = String.format(Locale.CHINESE,"mr,%s,%d,%d,%d",matchLocationInfo.getMainRouteId(),matchLocationInfo.getMatchStatus(),matchLocationInfo.getExtraInfo().getGpsStatus(),matchLocationInfo.getExtraInfo().getGpsWeakLastTime());
                                sb.append(header).append("|");

                                for (MatchResult matchResult : matchLocationInfo.getRouteResult()) {
                                    PosPoint point = matchResult.getMatchPos();
                                    Point centMeterPoint = point.getCentMeterPos();
                                    String rId = matchResult.getRouteId();
                                    // %f prints six decimals, so a course of 90.5 appears as
                                    // 90.500000.
                                    String str = String.format(Locale.CHINESE,"%d,%d,%s,%d,%d,%d,%d,%d,%f,%f,%s", centMeterPoint.x, centMeterPoint.y, rId, matchResult.getMatchIndex(),
                                            matchResult.getSceneStatus(), matchResult.getSmartStatus(), matchResult.getDestinationSubtype(), matchResult.getYawType(), point.getCourse(), point.getSpeed(),
                                            matchResult.getIntervalRouteId());
                                    sb.append(str).append("|");
                                }
                                // Drops the trailing "|", and with no route results this leaves
                                // the header alone.
                                sb.deleteCharAt(sb.length()-1);
                                Logger.record("pos",sb.toString());

                                // The listener is called only after the record is written. An
                                // exception while building it, such as from a null extra info or
                                // route list, skips delivery and is caught below.
                                listener.onMatchResultUpdate(matchLocationInfo);
                            } else {
                                Logger.log(Log.INFO, TAG, "handleMessage -> WR has been recycled.", null);
                            }
                        }
                    }catch (Exception e){
                        Logger.error(TAG,"handleMessage error -> "+e.getMessage());
                    }
                    break;
            }
        }
    }
}
