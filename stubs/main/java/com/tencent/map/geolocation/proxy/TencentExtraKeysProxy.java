// Stand-in for the plug-in's extras proxy (not shipped with this library), which Logger loads by
// reflection through PluginRegistry: it keeps the raw data given per location and the raw-data
// flag given per request, and answers from them.
package com.tencent.map.geolocation.proxy;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.util.Base64;

import app.ar.classify.CoordinateTransform;
import app.ar.classify.DataUtil;
import app.ar.classify.GeoPoint;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.databus.DataProListener;

import java.util.Map;
import java.util.WeakHashMap;

public class TencentExtraKeysProxy {
    private final Map<TencentLocation, byte[]> rawData = new WeakHashMap<>();
    private final Map<TencentLocationRequest, Boolean> rawRequests = new WeakHashMap<>();
    private DataProListener busDataGenerator;

    public synchronized byte[] getRawData(TencentLocation location) {
        return rawData.get(location);
    }

    public synchronized TencentLocation setRawData(TencentLocation location, byte[] data) {
        rawData.put(location, data);
        return location;
    }

    /** The raw data as Base64 text; null when the location has none. */
    public synchronized String getRawQuery(TencentLocation location) {
        byte[] data = rawData.get(location);
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The Location parcelled in the raw data; null when there is none or it is no Location. */
    public synchronized Location getRawGps(TencentLocation location) {
        byte[] data = rawData.get(location);
        if (data == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return Location.CREATOR.createFromParcel(parcel);
        } catch (RuntimeException e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /** The provider of the raw GPS location. */
    public String getLocationSource(TencentLocation location) {
        Location gps = getRawGps(location);
        return gps == null ? null : gps.getProvider();
    }

    public synchronized TencentLocationRequest setRequestRawData(TencentLocationRequest request, boolean isRawData) {
        rawRequests.put(request, isRawData);
        return request;
    }

    public synchronized boolean isRequestRawData(TencentLocationRequest request) {
        return Boolean.TRUE.equals(rawRequests.get(request));
    }

    public boolean isAllowedLevel(int level) {
        return level >= 0;
    }

    /** The library's installed-app scan: 1 a listed app found, 2 none, 3 error. */
    public int isInsIllegalApp(Context context) {
        return DataUtil.scanForBlockedApps(context);
    }

    public synchronized DataProListener getBusDataGenerator() {
        if (busDataGenerator == null) {
            busDataGenerator = new DataProListener() {
            };
        }
        return busDataGenerator;
    }

    public boolean wgs84ToGcj02(double[] src, double[] dst) {
        GeoPoint point = new GeoPoint();
        CoordinateTransform.wgs84ToGcj02(point, src[0], src[1]);
        dst[0] = point.latitude;
        dst[1] = point.longitude;
        return true;
    }
}
