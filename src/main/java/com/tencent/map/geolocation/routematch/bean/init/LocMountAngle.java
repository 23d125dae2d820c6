package com.tencent.map.geolocation.routematch.bean.init;

/**
 * The phone's mounting angle, read by the engine from LocationPreference.
 */
public class LocMountAngle {
}
