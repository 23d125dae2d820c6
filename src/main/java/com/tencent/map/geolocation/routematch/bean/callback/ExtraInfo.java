/*
 * Holds the extra status values that MatchLocationInfo.build reads from the "extraInfo" JSON
 * object, as a plain mutable holder with a toString for logging.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

public class ExtraInfo {
    /**
     * Each field is zero until set, and build fills each one from the JSON key of the same name
     * without the m prefix: gpsStatus, gpsWeakLastTime, locationAvailable, motion and
     * motionConfidence.
     */
    private int mGpsStatus;
    private long mGpsWeakLastTime;
    private int mLocationAvailable;
    private int mMotion;
    /**
     * Kept at full double precision, unlike the lane confidences, which build narrows to float.
     */
    private double mMotionConfidence;


    public int getGpsStatus() {
        return mGpsStatus;
    }

    public void setGpsStatus(int gpsStatus) {
        mGpsStatus = gpsStatus;
    }

    public long getGpsWeakLastTime() {
        return mGpsWeakLastTime;
    }

    public void setGpsWeakLastTime(long gpsWeakLastTime) {
        mGpsWeakLastTime = gpsWeakLastTime;
    }

    public int getLocationAvailable() {
        return mLocationAvailable;
    }

    public void setLocationAvailable(int locationAvailable) {
        mLocationAvailable = locationAvailable;
    }

    public int getMotion() {
        return mMotion;
    }

    public void setMotion(int motion) {
        mMotion = motion;
    }

    public double getMotionConfidence() {
        return mMotionConfidence;
    }

    public void setMotionConfidence(double motionConfidence) {
        mMotionConfidence = motionConfidence;
    }

    @Override
    public String toString() {
        return "ExtraInfo{" +
                "mGpsStatus=" + mGpsStatus +
                ", mGpsWeakLastTime=" + mGpsWeakLastTime +
                ", mLocationAvailable=" + mLocationAvailable +
                ", mMotion=" + mMotion +
                ", mMotionConfidence=" + mMotionConfidence +
                '}';
    }
}
