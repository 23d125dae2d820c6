/*
 * Integer road class codes held in RoadMatchResult's func class, which build fills from
 * "offlineRoadlevel"; NULL (-1) is that field's default, and no constant is defined for 6 or 7.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

public class OfflineRoadFuncClass {
    public static final int NULL = -1;
    public static final int HIGHWAY = 0;
    public static final int CITYSPEEDWAY = 1;
    public static final int NATIONALROAD = 2;
    public static final int PROVINCIALROAD = 3;
    public static final int COUNTYROAD = 4;
    public static final int TOWNSHIPROAD = 5;
    public static final int PEDESTRAIN = 8;
    public static final int OTHERROAD = 9;
    public static final int FERRY = 10;
    public static final int LEVEL9ROAD = 11;
}
