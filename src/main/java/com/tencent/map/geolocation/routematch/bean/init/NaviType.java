/*
 * Int codes for the navigation mode, with -1 marking an invalid one.
 */
package com.tencent.map.geolocation.routematch.bean.init;

public class NaviType {
    public static final int INVALID = -1;
    public static final int CRUISE = 0;
    public static final int NAVIGATION = 1;
    public static final int ONLYNAVI = 2;
}
