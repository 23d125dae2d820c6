package com.tencent.map.geolocation.databus.base;

/**
 * Receives every payload the data bus hands on; each listener picks the types it reads.
 */
public abstract class DataListener {
    public abstract void updateInner(BaseBusData busData);
}
