/*
 * Keeps per-fix satellite statistics in a process-wide singleton. processGnssStatus receives a
 * platform status object, clears the previous counts, and parses them again. Below Android N it
 * expects a legacy GpsStatus, and from N on a GnssStatus. The counts are stored in atomic fields
 * and read through synchronized getters. Because processing and reading lock the same instance, a
 * reader never sees counts that are half reset.
 */
package com.tencent.map.geolocation.util;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.ar.classify.ByteCodec;
import app.ar.classify.ExceptionFormatter;
import app.ar.classify.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class GnssStatusAnalysis {
    private static final String TAG = "GnssStatusAnalysis";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GnssStatusAnalysis gnssStatusAnalysis = null;
    // 信噪比
    private ArrayList<Float> mSnrList;
    // 可见卫星数
    private AtomicInteger mVisibleSatellite;
    // 使用卫星数
    private AtomicInteger mUsedSatellite;
    // 可见GPS卫星个数
    private AtomicInteger mVisGpsSatelliteNum;
    // 可见Glonass卫星个数
    private AtomicInteger mVisGlonassSatelliteNum;
    // 可见Galileo卫星个数
    private AtomicInteger mVisGalileoSatelliteNum;
    // 可见Beidou卫星个数
    private AtomicInteger mVisBeidouSatelliteNum;

    private GnssStatusAnalysis() {
        super();
        mSnrList = new ArrayList<>();
        mVisibleSatellite = new AtomicInteger(0);
        mUsedSatellite = new AtomicInteger(0);
        mVisGpsSatelliteNum = new AtomicInteger(0);
        mVisGlonassSatelliteNum = new AtomicInteger(0);
        mVisGalileoSatelliteNum = new AtomicInteger(0);
        mVisBeidouSatelliteNum = new AtomicInteger(0);
    }

    /**
     * Double-checked lazy creation: the unsynchronized null check keeps later calls lock-free, and
     * the second check inside the class lock stops two threads that both saw null from creating
     * two instances.
     */
    public static GnssStatusAnalysis getInstance() {
        if (gnssStatusAnalysis == null) {
            synchronized (GnssStatusAnalysis.class) {
                if (gnssStatusAnalysis == null) {
                    gnssStatusAnalysis = new GnssStatusAnalysis();
                }
            }
        }
        return gnssStatusAnalysis;
    }

    /**
     * gnssStatus must match the API level: a GpsStatus below N, or a GnssStatus from N on. A
     * mismatched or null object leaves every count at zero, because each handler catches the
     * failure and its finally block stores zeros.
     */
    public synchronized void processGnssStatus(Object gnssStatus) {
        reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handleMoreThanN(gnssStatus);
        } else {
            handleLessThanN(gnssStatus);
        }
    }

    /**
     * Walks the legacy satellite list once, counting every satellite as visible and those with
     * usedInFix as used. The constellation is derived from the PRN through
     * ByteCodec.getConstellationType.
     */
    private void handleLessThanN(Object gnssStatus) {
        // 可见卫星数
        int visSatelliteNum = 0;
        // 使用卫星数
        int usedSatelliteNum = 0;
        // 可见GPS卫星个数
        int visGpsSatelliteNum = 0;
        // 可见Glonass卫星个数
        int visGlonassSatelliteNum = 0;
        // 可见Galileo卫星个数
        int visGalileoSatelliteNum = 0;
        // 可见Beidou卫星个数
        int visBeidouSatelliteNum = 0;
        try {
            Iterator<GpsSatellite> iterator = null;
            // A wrong object type throws ClassCastException here, which the outer catch logs. The
            // finally block then stores the zero counts.
            GpsStatus gpsStatus = (GpsStatus) gnssStatus;
            if (gpsStatus != null) {
                iterator = gpsStatus.getSatellites().iterator();
            }
            if (iterator != null) {
                while (iterator.hasNext()) {
                    GpsSatellite satellite = iterator.next();
                    visSatelliteNum++;
                    mSnrList.add(satellite.getSnr());
                    if (satellite.usedInFix()) {
                        usedSatelliteNum++;
                    }
                    switch (ByteCodec.getConstellationType(satellite.getPrn())) {
                        // The GnssStatus constellation constants are compile-time int constants,
                        // so they are inlined into this switch and need no GnssStatus class at run
                        // time on pre-N devices.
                        case GnssStatus.CONSTELLATION_GPS:
                            visGpsSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_GLONASS:
                            visGlonassSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_BEIDOU:
                            visBeidouSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_GALILEO:
                            visGalileoSatelliteNum++;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "processNmeaData exception: ", e);
        } finally {
            mVisibleSatellite.set(visSatelliteNum);
            mUsedSatellite.set(usedSatelliteNum);
            mVisGpsSatelliteNum.set(visGpsSatelliteNum);
            mVisGlonassSatelliteNum.set(visGlonassSatelliteNum);
            mVisGalileoSatelliteNum.set(visGalileoSatelliteNum);
            mVisBeidouSatelliteNum.set(visBeidouSatelliteNum);
            Logger.log(Log.INFO, TAG,
                    "usedSatelliteNum: " + usedSatelliteNum
                            + ", visSatelliteNum: " + visSatelliteNum
                            + ", visGpsSatelliteNum: " + visGpsSatelliteNum
                            + ", visGlonassSatelliteNum: " + visGlonassSatelliteNum
                            + ", visGalileoSatelliteNum: " + visGalileoSatelliteNum
                            + ", visBeidouSatelliteNum: " + visBeidouSatelliteNum,
                    null);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void handleMoreThanN(Object gnssStatus) {
        // 可见卫星数
        int visSatelliteNum = 0;
        // 使用卫星数
        int usedSatelliteNum = 0;
        // 可见GPS卫星个数
        int visGpsSatelliteNum = 0;
        // 可见Glonass卫星个数
        int visGlonassSatelliteNum = 0;
        // 可见Galileo卫星个数
        int visGalileoSatelliteNum = 0;
        // 可见Beidou卫星个数
        int visBeidouSatelliteNum = 0;
        try {
            GnssStatus status = (GnssStatus) gnssStatus;
            // Returning here still runs the finally block, so a null status stores all-zero
            // counts.
            if (status == null) {
                return;
            }
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                try {
                    // The signal value is added before any counter changes, so if getCn0DbHz
                    // throws, the inner catch skips that satellite completely. If a later call
                    // throws instead, the satellite is already in the list and counted as visible,
                    // but its used and constellation counts are skipped.
                    mSnrList.add(status.getCn0DbHz(i));
                    visSatelliteNum++;
                    if (status.usedInFix(i)) {
                        usedSatelliteNum++;
                    }
                    switch (status.getConstellationType(i)) {
                        case GnssStatus.CONSTELLATION_BEIDOU:
                            visBeidouSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_GALILEO:
                            visGalileoSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_GLONASS:
                            visGlonassSatelliteNum++;
                            break;
                        case GnssStatus.CONSTELLATION_GPS:
                            visGpsSatelliteNum++;
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    continue;
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "processNmeaData exception: ", e);
        } finally {
            mVisibleSatellite.set(visSatelliteNum);
            mUsedSatellite.set(usedSatelliteNum);
            mVisGpsSatelliteNum.set(visGpsSatelliteNum);
            mVisGlonassSatelliteNum.set(visGlonassSatelliteNum);
            mVisGalileoSatelliteNum.set(visGalileoSatelliteNum);
            mVisBeidouSatelliteNum.set(visBeidouSatelliteNum);
            Logger.log(Log.INFO, TAG,
                    "usedSatelliteNum: " + usedSatelliteNum
                            + ", visSatelliteNum: " + visSatelliteNum
                            + ", visGpsSatelliteNum: " + visGpsSatelliteNum
                            + ", visGlonassSatelliteNum: " + visGlonassSatelliteNum
                            + ", visGalileoSatelliteNum: " + visGalileoSatelliteNum
                            + ", visBeidouSatelliteNum: " + visBeidouSatelliteNum,
                    null);
        }
    }

    /**
     * Called at the start of every processGnssStatus so that no values carry over from the
     * previous status.
     */
    private void reset() {
        mUsedSatellite.set(0);
        mVisibleSatellite.set(0);
        mVisGpsSatelliteNum.set(0);
        mVisBeidouSatelliteNum.set(0);
        mVisGlonassSatelliteNum.set(0);
        mVisGalileoSatelliteNum.set(0);
        mSnrList.clear();
    }

    /**
     * The getters are synchronized on the same lock as processGnssStatus, so they never return a
     * value from between reset and the final store.
     */
    public synchronized int getUsedSatelliteNum() {
        return mUsedSatellite.get();
    }

    public synchronized int getVisSatelliteNum() {
        return mVisibleSatellite.get();
    }

    public synchronized int getVisGpsSatelliteNum() {
        return mVisGpsSatelliteNum.get();
    }

    public synchronized int getVisGlonassSatelliteNum() {
        return mVisGlonassSatelliteNum.get();
    }

    public synchronized int getVisGalileoSatelliteNum() {
        return mVisGalileoSatelliteNum.get();
    }

    public synchronized int getVisBeidouSatelliteNum() {
        return mVisBeidouSatelliteNum.get();
    }
}
