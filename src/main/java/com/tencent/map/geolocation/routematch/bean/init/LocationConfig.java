/*
 * Holds the two parts of a location setup, a ResourceConfig and a LocationPreference, as plain
 * mutable fields. Both stay null until their setters run.
 */
package com.tencent.map.geolocation.routematch.bean.init;

public class LocationConfig {
    private ResourceConfig resConfig;
    private LocationPreference locationPreference;

    public ResourceConfig getResConfig() {
        return resConfig;
    }

    public void setResConfig(ResourceConfig resConfig) {
        this.resConfig = resConfig;
    }

    public LocationPreference getLocationPreference() {
        return locationPreference;
    }

    public void setLocationPreference(LocationPreference locationPreference) {
        this.locationPreference = locationPreference;
    }
}
