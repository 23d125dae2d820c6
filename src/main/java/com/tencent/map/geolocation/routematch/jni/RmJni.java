/*
 * Declares the Java entry points of a native route-matching library as static native methods. None
 * of them has Java logic or Java-side state, so each call goes straight into native code. init
 * takes a LocationConfig and returns a long array, and the other methods set modes, flags and
 * listeners, or read back a version string, handler values and a cached location stream.
 */
package com.tencent.map.geolocation.routematch.jni;

import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;

/**
 * 路径吸附jni接口声明类
 */
public class RmJni {
    public static native long[] init(LocationConfig locationConfig);

    public static native void setNaviType(int naviType);

    public static native void setRouteMode(int carType);

    public static native void setDebuggable(boolean isDebuggable, int type);

    public static native String getVersion();

    public static native void setLogSwitch(boolean isNeedLog, int type);

    public static native long getNpdHandler();

    public static native void updateAppStatus(int isBack);

    public static native String getCachedLocationStream();

    public static native void addMatchResultListener();

    public static native void removeMatchResultListener();

    public static native long getNPDHandler();

    public static native void destroy();
}
