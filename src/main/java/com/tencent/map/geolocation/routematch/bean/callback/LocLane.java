/*
 * One lane entry of a LaneMatchResult, with a match confidence and a lane type code; both start at
 * zero and toString prints both.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

public class LocLane {
    /**
     * A float, like the other confidence fields of the lane result.
     */
    private float mCurLaneMatchConf;
    private int mLaneType;

    public float getCurLaneMatchConf() {
        return mCurLaneMatchConf;
    }

    public void setCurLaneMatchConf(float curLaneMatchConf) {
        mCurLaneMatchConf = curLaneMatchConf;
    }

    public int getLaneType() {
        return mLaneType;
    }

    public void setLaneType(int laneType) {
        mLaneType = laneType;
    }

    @Override
    public String toString() {
        return "LocLane{" +
                "mCurLaneMatchConf=" + mCurLaneMatchConf +
                ", mLaneType=" + mLaneType +
                '}';
    }
}
