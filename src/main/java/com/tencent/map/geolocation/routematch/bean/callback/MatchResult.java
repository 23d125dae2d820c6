/*
 * Holds one route's match outcome, which MatchLocationInfo.build fills from one element of
 * "routeResults", together with nested constant groups for scene and smart status codes. Most int
 * fields default to -1, yaw type and outway time default to 0, and the strings and the point start
 * null.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

public class MatchResult {

    /**
     * Scene codes; mSceneStatus defaults to -1, which equals NULL here.
     */
    public static class SceneStatus {
        public static final int NULL = -1;
        public static final int ARRIVAL_DESTINATION = 0;
        public static final int START = 1;
        public static final int SA = 2;
        public static final int OILSTATION = 3;
        public static final int TOLL = 4;
        public static final int TUNNEL = 5;
        public static final int PARKING = 6;
        public static final int BOUNDARY = 7;
    }



    /**
     * Smart status codes; mSmartStatus defaults to -1, which equals SMART_NONE, while the other
     * two codes lie far above the scene code range.
     */
    public static class SmartLocStatus {
        public static final int SMART_NONE = -1;
        public static final int SMART_START = 10001;
        public static final int SMART_STOP = 10002;
    }

    /**
     * -1 until set; build fills it from the entry's "matchIndex" key.
     */
    private int mMatchIndex = -1;
    private String mRouteId;
    private String mIntervalRouteId;
    /**
     * Null until setMatchPos; each entry that build adds to the route list carries its own newly
     * parsed point.
     */
    private PosPoint mMatchPos;
    private int mSceneStatus = -1;
    private int mSmartStatus = -1;
    private int mDestinationSubtype = -1;
    /**
     * Read with getString, so it holds the JSON value as a string; null until set.
     */
    private String mYawInfo;
    private int mYawType = 0;
    /**
     * build fills it from the JSON key "yawTime", not from a key of the same name.
     */
    private int mOutwayDuringTime = 0;

    public int getMatchIndex() {
        return mMatchIndex;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public String getIntervalRouteId() {
        return mIntervalRouteId;
    }

    public PosPoint getMatchPos() {
        return mMatchPos;
    }

    public int getSceneStatus() {
        return mSceneStatus;
    }

    public void setMatchIndex(int matchIndex) {
        mMatchIndex = matchIndex;
    }

    public void setRouteId(String routeId) {
        mRouteId = routeId;
    }

    public void setIntervalRouteId(String intervalRouteId) {
        mIntervalRouteId = intervalRouteId;
    }

    public void setMatchPos(PosPoint matchPos) {
        mMatchPos = matchPos;
    }

    public void setSceneStatus(int sceneStatus) {
        mSceneStatus = sceneStatus;
    }


    public int getSmartStatus() {
        return mSmartStatus;
    }

    public void setSmartStatus(int smartStatus) {
        this.mSmartStatus = smartStatus;
    }

    public int getDestinationSubtype() {
        return mDestinationSubtype;
    }

    public void setDestinationSubtype(int destinationSubtype) {
        this.mDestinationSubtype = destinationSubtype;
    }

    public String getYawInfo() {
        return mYawInfo;
    }

    public void setYawInfo(String yawInfo) {
        this.mYawInfo = yawInfo;
    }

    public int getYawType() {
        return mYawType;
    }

    public void setYawType(int yawType) {
        this.mYawType = yawType;
    }

    public int getOutwayDuringTime() {
        return mOutwayDuringTime;
    }

    public void setOutwayDuringTime(int time) {
        this.mOutwayDuringTime = time;
    }

    /**
     * String fields are printed inside quotes, so a null string appears as 'null', as in
     * mRouteId='null'.
     */
    @Override
    public String toString() {
        return "MatchResult{" +
                "mMatchIndex=" + mMatchIndex +
                ", mRouteId='" + mRouteId + '\'' +
                ", mIntervalRouteId='" + mIntervalRouteId + '\'' +
                ", mMatchPos=" + mMatchPos +
                ", mSceneStatus=" + mSceneStatus +
                ", mSmartStatus=" + mSmartStatus +
                ", mDestinationSubtype=" + mDestinationSubtype +
                ", mYawInfo='" + mYawInfo + '\'' +
                ", mYawType=" + mYawType +
                ", mOutwayDuringTime=" + mOutwayDuringTime +
                '}';
    }
}
