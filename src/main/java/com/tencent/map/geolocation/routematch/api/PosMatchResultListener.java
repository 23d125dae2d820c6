package com.tencent.map.geolocation.routematch.api;

import com.tencent.map.geolocation.routematch.bean.callback.MatchLocation;

/**
 * The app's route-match callback, called on the looper given with the listener.
 */
public interface PosMatchResultListener {
    void onMatchResultUpdate(MatchLocation matchLocation);
}
