package com.tencent.map.geolocation.info;

/** One cached location row of LocationCache's table (columns are these fields). */
public class TxCacheData {
    public String key;
    public double latitude;
    public double longitude;
    public float accuracy;
    public long time;
}
