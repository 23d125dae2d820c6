// Stand-in for the native route-match engine behind RmJni (no native library or road network
// ships): it keeps the settings it is given, takes the app's fixes from the data bus, answers
// each fix, while a listener is added, with a type-7 match result whose matched point is the fix
// itself, and asks the offline-road engine for the block of each new 0.01-degree tile.
package com.tencent.map.geolocation.shadows;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.DataBus;
import com.tencent.map.geolocation.databus.DataProListener;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.map.geolocation.routematch.bean.init.NaviType;
import com.tencent.map.geolocation.routematch.jni.RmJni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

@Implements(RmJni.class)
public class ShadowRmJni {
    private static final int CACHE_SIZE = 10;
    private static final double EARTH_RADIUS = 6378137.0;
    private static LocationConfig config;
    private static int naviType = NaviType.INVALID;
    private static int routeMode;
    private static int appStatus;
    private static boolean debuggable;
    private static boolean logSwitch;
    private static boolean listening;
    private static final Deque<String> cache = new ArrayDeque<>();
    private static final DataProListener INPUT = new DataProListener() {
        @Override
        public void onLocation(TencentGeoLocation location) {
            onFix(location);
        }
    };

    @Implementation
    protected static synchronized long[] init(LocationConfig locationConfig) {
        config = locationConfig;
        DataBus.getDataBus().registerDataProListener(INPUT);
        return new long[]{getNpdHandler()};
    }

    @Implementation
    protected static void setNaviType(int type) {
        naviType = type;
    }

    @Implementation
    protected static void setRouteMode(int carType) {
        routeMode = carType;
    }

    @Implementation
    protected static void setDebuggable(boolean isDebuggable, int type) {
        debuggable = isDebuggable;
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected static void setLogSwitch(boolean isNeedLog, int type) {
        logSwitch = isNeedLog;
    }

    @Implementation
    protected static synchronized long getNpdHandler() {
        return config == null || config.getResConfig() == null ? 0 : config.getResConfig().getNpdHandler();
    }

    @Implementation
    protected static long getNPDHandler() {
        return getNpdHandler();
    }

    @Implementation
    protected static void updateAppStatus(int isBack) {
        appStatus = isBack;
    }

    @Implementation
    protected static synchronized String getCachedLocationStream() {
        return String.join(";", cache);
    }

    @Implementation
    protected static synchronized void addMatchResultListener() {
        listening = true;
    }

    @Implementation
    protected static synchronized void removeMatchResultListener() {
        listening = false;
    }

    @Implementation
    protected static synchronized void destroy() {
        DataBus.getDataBus().unregisterDataProListener(INPUT);
        config = null;
        listening = false;
        cache.clear();
    }

    private static void onFix(TencentGeoLocation fix) {
        byte[] result;
        synchronized (ShadowRmJni.class) {
            if (config == null) {
                return;
            }
            cache.addLast(fix.getTime() + "," + fix.getLatitude() + "," + fix.getLongitude() + ","
                    + fix.getCourse() + "," + fix.getSpeed() + "," + fix.getAccuracy());
            if (cache.size() > CACHE_SIZE) {
                cache.removeFirst();
            }
            result = listening ? matchResult(fix) : null;
        }
        int tile = (int) Math.floor(fix.getLatitude() * 100) * 100000 + (int) Math.floor(fix.getLongitude() * 100);
        ShadowNpdJNI.requestBlock(tile, ("tile," + tile).getBytes(StandardCharsets.UTF_8));
        if (result != null) {
            DataBus.getDataBus().update(7, result);
        }
    }

    private static byte[] matchResult(TencentGeoLocation fix) {
        try {
            JSONObject rmResult = new JSONObject()
                    .put("matchPos", pos(fix))
                    .put("offlineRoadlevel", -1)
                    .put("offlineRoadProperty", -1)
                    .put("roadKindConf", 0)
                    .put("roadDir", fix.getCourse())
                    .put("linkId", 0)
                    .put("matchIndex", -1);
            JSONObject extraInfo = new JSONObject()
                    .put("gpsStatus", 0)
                    .put("gpsWeakLastTime", 0)
                    .put("locationAvailable", 1)
                    .put("motion", fix.getSpeed() > 0 ? 1 : 0)
                    .put("motionConfidence", 1.0);
            JSONObject lane = new JSONObject()
                    .put("timestamp", fix.getTime())
                    .put("workMode", 0)
                    .put("curLaneNum", 0)
                    .put("curLaneNumConf", 0)
                    .put("totalLaneCnt", 0)
                    .put("totalLaneCntConf", 0);
            return new JSONObject()
                    .put("mainRouteId", "")
                    .put("originPos", pos(fix))
                    .put("rmResult", rmResult)
                    .put("routeResults", new JSONArray())
                    .put("matchStatus", -1)
                    .put("extraInfo", extraInfo)
                    .put("laneMatchResult", lane)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fix as a position; centMeterPos is its Web-Mercator position in centimetres. */
    private static JSONObject pos(TencentGeoLocation fix) throws JSONException {
        double x = Math.toRadians(fix.getLongitude()) * EARTH_RADIUS * 100;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(fix.getLatitude()) / 2)) * EARTH_RADIUS * 100;
        return new JSONObject()
                .put("sourceType", 0)
                .put("alt", fix.getAltitude())
                .put("timestamp", fix.getTime())
                .put("course", fix.getCourse())
                .put("accuracy", fix.getAccuracy())
                .put("speed", fix.getSpeed())
                .put("speedAvailable", fix.getSpeed() >= 0 ? 1 : 0)
                .put("gcjPos", new JSONObject().put("lat", fix.getLatitude()).put("lng", fix.getLongitude()))
                .put("centMeterPos", new JSONObject().put("x", (int) x).put("y", (int) y));
    }

    public static synchronized void reset() {
        DataBus.getDataBus().unregisterDataProListener(INPUT);
        config = null;
        naviType = NaviType.INVALID;
        routeMode = 0;
        appStatus = 0;
        debuggable = false;
        logSwitch = false;
        listening = false;
        cache.clear();
    }
}
