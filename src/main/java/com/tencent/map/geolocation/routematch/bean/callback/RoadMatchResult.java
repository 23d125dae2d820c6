/*
 * Holds the road-level match: matched point, link id, matched index, road class, road kind with
 * its confidence, and road direction, all filled by MatchLocationInfo.build from the "rmResult"
 * object.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

public class RoadMatchResult {
    /**
     * Null until setMatchPos is called; a new MatchLocationInfo leaves it null until build runs.
     */
    private PosPoint mMatchPos;
    private long mLinkId;
    private int mMatchedIndex;
    /**
     * Both fields default to the NULL code (-1) of their constant classes, so a result that was
     * never filled reads as NULL rather than as code 0, which would be HIGHWAY or ROUNDABOUT.
     */
    private int mFuncClass = OfflineRoadFuncClass.NULL;
    private int mRoadKind = OfflineRoadKind.NULL;
    private int mRoadKindConf;
    /**
     * A float that build narrows from the JSON double "roadDir".
     */
    private float mRoadDir;


    public PosPoint getMatchPos() {
        return mMatchPos;
    }

    public long getLinkId() {
        return mLinkId;
    }

    public int getMatchedIndex() {
        return mMatchedIndex;
    }

    public int getFuncClass() {
        return mFuncClass;
    }

    public int getRoadKind() {
        return mRoadKind;
    }

    public int getRoadKindConf() {
        return mRoadKindConf;
    }

    public float getRoadDir() {
        return mRoadDir;
    }

    public void setMatchPos(PosPoint matchPos) {
        mMatchPos = matchPos;
    }

    public void setLinkId(long linkId) {
        mLinkId = linkId;
    }

    public void setMatchedIndex(int matchedIndex) {
        mMatchedIndex = matchedIndex;
    }

    public void setFuncClass(int funcClass) {
        mFuncClass = funcClass;
    }

    public void setRoadKind(int roadKind) {
        mRoadKind = roadKind;
    }

    public void setRoadKindConf(int roadKindConf) {
        mRoadKindConf = roadKindConf;
    }

    public void setRoadDir(float roadDir) {
        mRoadDir = roadDir;
    }

    @Override
    public String toString() {
        return "RoadMatchResult{" +
                "mMatchPos=" + mMatchPos +
                ", mLinkId=" + mLinkId +
                ", mMatchedIndex=" + mMatchedIndex +
                ", mFuncClass=" + mFuncClass +
                ", mRoadKind=" + mRoadKind +
                ", mRoadDir=" + mRoadDir +
                ", mRoadKindConf=" + mRoadKindConf +
                '}';
    }
}
