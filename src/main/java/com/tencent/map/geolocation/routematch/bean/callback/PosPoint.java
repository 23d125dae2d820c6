/*
 * Mutable record of one position as MatchLocationInfo.buildPosPoint fills it: two position forms,
 * time, source, altitude, course, speed with its availability flag, and accuracy. Reference fields
 * start null and numeric fields start at zero until set.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

import android.graphics.Point;
import android.util.Pair;

public class PosPoint {
    /**
     * Pair with latitude as first and longitude as second, as buildPosPoint builds it from the
     * "gcjPos" keys "lat" and "lng".
     */
    private Pair<Double,Double> mGcj02Pos;
    /**
     * Integer x and y from the "centMeterPos" object; buildPosPoint reads them with getInt, so any
     * fraction is dropped.
     */
    private Point mCentMeterPos;
    private long mTimestamp;
    private int mSourceType;
    private float mAlt;
    private float mCourse;
    private float mSpeed;
    /**
     * An int flag read from "speedAvailable", kept next to mSpeed rather than encoded in it.
     */
    private int mSpeedAvailable;
    /**
     * Filled from the JSON key "accuracy".
     */
    private float mPosAcc;

    public Pair<Double, Double> getGcj02Pos() {
        return mGcj02Pos;
    }

    public Point getCentMeterPos() {
        return mCentMeterPos;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public float getAlt() {
        return mAlt;
    }

    public float getCourse() {
        return mCourse;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public int getSpeedAvailable() {
        return mSpeedAvailable;
    }

    public float getPosAcc() {
        return mPosAcc;
    }

    /**
     * Stores the given pair as is, and the getter returns that same instance.
     */
    public void setGcj02Pos(Pair<Double, Double> gcj02Pos) {
        mGcj02Pos = gcj02Pos;
    }

    public void setCentMeterPos(Point centMeterPos) {
        mCentMeterPos = centMeterPos;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setSourceType(int sourceType) {
        mSourceType = sourceType;
    }

    public void setAlt(float alt) {
        mAlt = alt;
    }

    public void setCourse(float course) {
        mCourse = course;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setPosAcc(float posAcc) {
        mPosAcc = posAcc;
    }

    public void setSpeedAvailable(int speedAvailable) {
        mSpeedAvailable = speedAvailable;
    }

    @Override
    public String toString() {
        return "PosPoint{" +
                "mGcj02Pos=" + mGcj02Pos +
                ", mCentMeterPos=" + mCentMeterPos +
                ", mTimestamp=" + mTimestamp +
                ", mSourceType=" + mSourceType +
                ", mAlt=" + mAlt +
                ", mCourse=" + mCourse +
                ", mSpeed=" + mSpeed +
                ", mPosAcc=" + mPosAcc +
                '}';
    }
}
