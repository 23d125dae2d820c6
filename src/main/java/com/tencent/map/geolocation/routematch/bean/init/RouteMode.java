/*
 * Int codes for the travel mode of a route, numbered 0 to 4.
 */
package com.tencent.map.geolocation.routematch.bean.init;

public class RouteMode {
    public static final int CAR = 0;
    public static final int WALK = 1;
    public static final int BIKE = 2;
    public static final int BUS = 3;
    public static final int TRUCK = 4;
}
