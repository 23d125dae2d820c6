/*
 * Carries the lane-level part of a match, which MatchLocationInfo.build fills from the
 * "laneMatchResult" JSON object; toString prints the nested LocLane list as well.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

import java.util.List;

public class LaneMatchResult {
    /**
     * Read with getLong from the "timestamp" key, and zero until build runs.
     */
    private long mTimestamp;
    private int mWorkMode;
    private int mCurLaneNum;
    /**
     * Both confidences arrive as JSON doubles and build casts them to float, so digits beyond
     * float precision are dropped.
     */
    private float mCurLaneNumConf;
    private int mTotalLaneCnt;
    private float mTotalLaneCntConf;
    /**
     * Null until setLocLane; build sets a new empty ArrayList here, and the setter keeps the
     * reference, so changes a caller makes through getLocLane show in this object.
     */
    private List<LocLane> mLocLane;


    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    public void setWorkMode(int workMode) {
        mWorkMode = workMode;
    }

    public int getCurLaneNum() {
        return mCurLaneNum;
    }

    public void setCurLaneNum(int curLaneNum) {
        mCurLaneNum = curLaneNum;
    }

    public float getCurLaneNumConf() {
        return mCurLaneNumConf;
    }

    public void setCurLaneNumConf(float curLaneNumConf) {
        mCurLaneNumConf = curLaneNumConf;
    }

    public int getTotalLaneCnt() {
        return mTotalLaneCnt;
    }

    public void setTotalLaneCnt(int totalLaneCnt) {
        mTotalLaneCnt = totalLaneCnt;
    }

    public float getTotalLaneCntConf() {
        return mTotalLaneCntConf;
    }

    public void setTotalLaneCntConf(float totalLaneCntConf) {
        mTotalLaneCntConf = totalLaneCntConf;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<LocLane> getLocLane() {
        return mLocLane;
    }

    public void setLocLane(List<LocLane> locLane) {
        mLocLane = locLane;
    }

    @Override
    public String toString() {
        return "LaneMatchResult{" +
                "mTimestamp=" + mTimestamp +
                ", mWorkMode=" + mWorkMode +
                ", mCurLaneNum=" + mCurLaneNum +
                ", mCurLaneNumConf=" + mCurLaneNumConf +
                ", mTotalLaneCnt=" + mTotalLaneCnt +
                ", mTotalLaneCntConf=" + mTotalLaneCntConf +
                ", mLocLane=" + mLocLane +
                '}';
    }
}
