// Stand-in for the plug-in's route-match module, which RouteMatchAdapter loads by reflection.
// It serves the same calls over the in-tree engine bridge (RouteMatcherProxy).
package com.tencent.map.geolocation.proxy;

import android.content.Context;
import android.os.Looper;

import app.ar.classify.RouteMatcherProxy;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;

public class TencentRouteMatcherProxy {
    private final RouteMatcherProxy engine = new RouteMatcherProxy();

    public long[] init(Context context, LocationConfig locationConfig) {
        return engine.init(context, locationConfig);
    }

    public void setNaviType(int naviType) {
        engine.setNaviType(naviType);
    }

    public void setRouteMode(int mode) {
        engine.setRouteMode(mode);
    }

    public void updateAppStatus(int status) {
        engine.updateAppStatus(status);
    }

    public void setDebuggable(boolean debug, int level) {
        RouteMatcherProxy.setDebuggable(debug, level);
    }

    public String getVersion() {
        return RouteMatcherProxy.getVersion();
    }

    public void setLogSwitch(boolean toSD, int level) {
        engine.setLogSwitch(toSD, level);
    }

    public void addMatchResultListener(PosMatchResultListener listener, Looper looper) {
        engine.addMatchResultListener(listener, looper);
    }

    public void removeMatchResultListener(PosMatchResultListener listener) {
        engine.removeMatchResultListener(listener);
    }

    public void setTencentGeoLocation(TencentGeoLocation location) {
        engine.setTencentGeoLocation(location);
    }

    public String getCachedLocationStream() {
        return engine.getCachedLocationStream();
    }

    public long getNPDHandler() {
        return engine.getNPDHandler();
    }

    public void destroy() {
        engine.destroy();
    }
}
