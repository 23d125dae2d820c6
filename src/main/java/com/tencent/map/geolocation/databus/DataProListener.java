package com.tencent.map.geolocation.databus;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

/**
 * Makes the data-bus payloads. Producers that work from the app's fixes take them in onLocation
 * (DataBus.updateLocation).
 */
public interface DataProListener {
    default void onLocation(TencentGeoLocation location) {
    }
}
