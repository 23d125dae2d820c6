package com.tencent.map.geolocation.databus;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

/**
 * Makes the data-bus payloads; takes the fixes the app gives (DataBus.updateLocation).
 */
public interface DataProListener {
    void onLocation(TencentGeoLocation location);
}
