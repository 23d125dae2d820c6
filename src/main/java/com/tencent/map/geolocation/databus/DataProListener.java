package com.tencent.map.geolocation.databus;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

/**
 * The producer side of the data bus: takes the fixes the app gives and produces bus data.
 */
public interface DataProListener {
    void onLocation(TencentGeoLocation location);
}
