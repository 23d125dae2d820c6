package com.tencent.map.geolocation.routematch.bean.init;

/**
 * The engine's sensor options, read by the engine from LocationPreference.
 */
public class LocSensorOption {
}
