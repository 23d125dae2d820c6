/*
 * Turns GPS status callbacks, location fixes, NMEA sentences and raw GNSS measurements into
 * pipe-delimited text records, all on one background handler thread, and sends each record to
 * outputHandler. Callers use the post methods, which work only between start() and stop(); each
 * message reaches GpsEventHandler.handleMessage and is routed by its what code. Satellite
 * snapshots and the last two location fixes are kept in the shared GpsEvaluateCore; tree models
 * score them, and the result is stored in its signInfo. getGpsSignInfo reads that result back when
 * building the satellite record. The other records carry device and client identifiers with time
 * stamps.
 */
package app.ar.classify;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.tencent.map.geolocation.util.GnssStatusAnalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * State shared between the caller's thread and the handler thread. The post methods run on the
 * caller's thread; every message case runs on the single HandlerThread created by start().
 */
public final class GpsEvaluator {
    /**
     * Receives every finished record. Records go out as message 10013 (satellite, provider and
     * location records) or 10016 (NMEA and raw measurement records), and sendTick sends 10017.
     * When this is null, records are built and then dropped.
     */
    public Handler outputHandler;
    /**
     * Called only by dispatchEvent; stays null unless set from outside, and then events are
     * dropped.
     */
    public EvaluateListener callback;
    public ClientContext context;
    /**
     * Directory for the model parameter files, built as the external "data" files directory plus
     * "/m_g_e". It stays empty if that directory could not be resolved, and message 10006 tries
     * again.
     */
    public String dataPath = "";
    public GpsEventHandler handler;
    public boolean evaluating = false;
    public GpsEvaluateCore evaluator;
    /**
     * Start time copied from the "s_time" bundle entry of the most recent status message;
     * snapshots evaluated by the model carry this time.
     */
    public long gpsStartTime = 0;
    /**
     * Volatile so that writes from other threads are seen by the handler thread. Message 10004
     * rounds both offsets to two decimals in the location record and then sets them back to zero,
     * so each offset appears in at most one record.
     */
    public volatile double offSetX = 0.0d;
    public volatile double offSetY = 0.0d;
    public GnssStatusAnalysis gnssStatusAnalysis = null;
    /**
     * Begins at -1000 and is set again by message 10001: -1000 when the current satellite snapshot
     * is missing or empty, -200 when building the record throws.
     */
    int state = -1000;
    public HandlerThread thread;
    private boolean running = false;
    /**
     * Bounded to 20 entries, so offer() returns false and put() blocks once it is full.
     */
    public LinkedBlockingDeque<GpsEventRecord> queue = new LinkedBlockingDeque<>(20);

    /**
     * Creates the scoring core right away. Model parameters are loaded only later, when message
     * 10006 arrives.
     */
    public GpsEvaluator(ClientContext context) {
        this.context = context;
        this.evaluating = false;
        this.evaluator = new GpsEvaluateCore();
        try {
            // getExternalFilesDir can return null, for example when external storage is
            // unavailable. The resulting exception is swallowed and dataPath stays "".
            this.dataPath = context.context.getExternalFilesDir("data").getAbsolutePath() + "/m_g_e";
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the looper it is given, which is the HandlerThread looper from start(). All reads
     * and writes of GpsEvaluateCore state in the message cases therefore happen one message at a
     * time.
     */
    public final class GpsEventHandler extends Handler {
        private GpsEvaluator owner;

        public GpsEventHandler(Looper looper) {
            super(looper);
            // Captures the enclosing evaluator so that the long message cases can reach its fields
            // through one reference.
            this.owner = GpsEvaluator.this;
        }

        /**
         * Routes on message.what, from 10001 to 10007; any other code does nothing. Every case
         * returns early on its own failure. The outer catch logs any Throwable that escapes, so
         * one bad message never stops the looper.
         */
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                switch (message.what) {
                    // GPS status message. obj must be a GpsStatus and the data bundle must hold
                    // "s_time". First, if a recent location fix exists, the core scores the
                    // satellites used in the fix. Second, a snapshot stamped with the current time
                    // is sent out as a "D" record.
                    case 10001:
                        Bundle data = message.getData();
                        long startTime = -1;
                        if (data != null) {
                            startTime = data.getLong("s_time", -1);
                        }
                        // With no "s_time" entry, the default of -1 is kept and the message is
                        // dropped without scoring or output.
                        if (startTime != -1) {
                            this.owner.gpsStartTime = startTime;
                            GpsStatus gpsStatus = (GpsStatus) message.obj;
                            // Returns null when no satellite is used in the fix. In that case
                            // scoring is skipped, and the second step below also finds an empty
                            // snapshot.
                            GpsSatelliteSet snapshot = GpsEvaluator.buildSnapshot(gpsStatus, this.owner.gpsStartTime);
                            if (this.owner.evaluator != null) {
                                GpsEvaluateCore core = this.owner.evaluator;
                                // lastTime is written only by message 10004. While it is still 0,
                                // no location fix has been seen and scoring cannot pair satellites
                                // with fixes.
                                if (!(snapshot == null || core.lastTime == 0)) {
                                    Logger.debug("GpsEvaluateCore", "gpsStatusChangedoncall");
                                    // Scores only when the status time and the last fix time are
                                    // less than 2999 ms apart. For example, a fix at 10000 and
                                    // "s_time" 12500 differ by 2500, so scoring runs; "s_time"
                                    // 13500 differs by 3500, so it does not.
                                    if (Math.abs(core.lastTime - snapshot.startTime) < 2999) {
                                        core.satelliteSet = snapshot;
                                        Logger.debug("GpsEvaluateCore", "gpsStatusChangedsuccess");
                                        try {
                                            if (core.satelliteSet != null) {
                                                ArrayList<GpsSatellite> satellites = core.satelliteSet.satellites;
                                                ArrayList<GpsSatellite> distinctSatellites = new ArrayList<>();
                                                // buildSnapshot puts only used satellites in the
                                                // list and counts usedCount alongside it, so
                                                // usedCount equals the list size. The index loop
                                                // below therefore stays in bounds.
                                                if (core.satelliteSet.usedCount != 0) {
                                                    // keep only the strongest satellite for each sky position
                                                    Map<String, GpsSatellite> byPosition = new HashMap<>();
                                                    // A satellite is kept only if its SNR is above 0.01
                                                    // and its PRN is in 1..64. Zero-SNR or out-of-range
                                                    // entries never reach the features.
                                                    for (int index = 0; index < core.satelliteSet.usedCount; index++) {
                                                        GpsSatellite satellite = satellites.get(index);
                                                        if (satellite.getSnr() > 0.01
                                                                && satellite.getPrn() > 0
                                                                && satellite.getPrn() <= 64) {
                                                            // The key is elevation and azimuth joined by a
                                                            // comma. For example, two satellites at elevation
                                                            // 45.0 and azimuth 120.0 both map to "45.0,120.0".
                                                            // If their SNRs are 30 and 35, the one with 35 is
                                                            // kept.
                                                            String position = satellite.getElevation() + ","
                                                                    + satellite.getAzimuth();
                                                            // On equal SNR the first one seen stays, because
                                                            // replacement needs a strictly greater SNR.
                                                            if (byPosition.containsKey(position)) {
                                                                if (satellite.getSnr() > byPosition.get(position).getSnr()) {
                                                                    byPosition.put(position, satellite);
                                                                }
                                                            } else {
                                                                byPosition.put(position, satellite);
                                                            }
                                                        }
                                                    }
                                                    for (Map.Entry<String, GpsSatellite> entry : byPosition.entrySet()) {
                                                        distinctSatellites.add(entry.getValue());
                                                    }
                                                    // At least four distinct sky positions are needed;
                                                    // with three or fewer, no score is written and
                                                    // signInfo keeps its earlier value.
                                                    if (byPosition.size() > 3) {
                                                        core.sampleCount = 1;
                                                        // sampleCount is 1 while scoring runs, and message
                                                        // 10004 stores fixes only when it is 0. If the
                                                        // stored fix window started more than 2999 ms from
                                                        // this snapshot's time, the core is reset before
                                                        // scoring.
                                                        if (Math.abs(core.satelliteSet.startTime - core.timeBase) > 2999) {
                                                            core.reset();
                                                        }
                                                        // Only the first eight feature values are copied
                                                        // below. features[0] is also kept as primaryFeature.
                                                        // An array shorter than eight makes arraycopy throw,
                                                        // and the catch then writes the -200 values.
                                                        double[] features = GpsEvaluateCore.extractFeatures(distinctSatellites);
                                                        core.primaryFeature = features[0];
                                                        int indexValue;
                                                        int statusValue;
                                                        int signalValue;
                                                        // With fewer than two stored fixes there is no
                                                        // motion to measure, so the three motion features
                                                        // are zero and only satellite geometry drives the
                                                        // scores.
                                                        if (core.locations.size() < 2) {
                                                            // The 11-entry input always has the same layout:
                                                            // eight satellite features, then altitude change,
                                                            // the gap between distance and average speed, and a
                                                            // heading gap in degrees.
                                                            double[] motionFeatures = {0.0d, 0.0d, 0.0d};
                                                            double[] allFeatures = new double[11];
                                                            System.arraycopy(features, 0, allFeatures, 0, 8);
                                                            System.arraycopy(motionFeatures, 0, allFeatures, 8, 3);
                                                            indexValue = core.xgboostScore(allFeatures);
                                                            statusValue = core.gbdtScore(allFeatures);
                                                            signalValue = core.toSignal(GpsEvaluateCore.ratioScore(allFeatures));
                                                            GpsEvaluateCore.neuralNetwork(allFeatures);
                                                        } else {
                                                            // compare altitude, travelled distance and heading of the last two fixes
                                                            Location previous = core.locations.get(0);
                                                            Location latest = core.locations.get(1);
                                                            // locations holds the two most recent sampled fixes
                                                            // in time order, older first, and message 10004
                                                            // keeps them more than 900 ms apart.
                                                            double avgSpeed = (previous.getSpeed() + latest.getSpeed()) / 2.0d;
                                                            double altitudeDiff = Math.abs(latest.getAltitude() - previous.getAltitude());
                                                            // The factor is pi/180, which turns the average of
                                                            // the two bearings into radians. For example,
                                                            // bearings of 80 and 100 degrees average to 90
                                                            // degrees, which is 1.5708 rad.
                                                            double avgBearing = (previous.getBearing() + latest.getBearing()) / 2.0f
                                                                    * 0.017453292519943295d;
                                                            // Colatitudes in radians, so that the spherical law
                                                            // of cosines gives the cosine of the arc between the
                                                            // two fixes.
                                                            double colatLatest = (90.0d - latest.getLatitude()) / 180.0d * Math.PI;
                                                            double colatPrevious = (90.0d - previous.getLatitude()) / 180.0d * Math.PI;
                                                            double lonDelta = (latest.getLongitude() - previous.getLongitude()) / 180.0d
                                                                    * Math.PI;
                                                            // The central angle between the fixes, found as cos
                                                            // c = cos a cos b + sin a sin b cos(dLon). This is
                                                            // done with colatitudes a and b.
                                                            double cosArc = Math.cos(colatLatest) * Math.cos(colatPrevious)
                                                                    + Math.sin(colatLatest) * Math.sin(colatPrevious) * Math.cos(lonDelta);
                                                            // Rounding can push the cosine a little above 1.
                                                            // Without the clamp, the square root below would be
                                                            // of a negative number and give NaN.
                                                            if (cosArc > 1.0d) {
                                                                cosArc = 1.0d;
                                                            }
                                                            // sin of the arc, taken as the positive root; the
                                                            // arc between two fixes lies in 0..pi, so its sine
                                                            // is never negative.
                                                            double sinArc = Math.sqrt(1.0d - cosArc * cosArc);
                                                            double sinCourse;
                                                            // When the two fixes coincide, the arc sine is about
                                                            // zero and the division would blow up. The course
                                                            // sine is then taken as 0.
                                                            if (sinArc < 1e-09) {
                                                                sinCourse = 0.0d;
                                                            } else {
                                                                sinCourse = Math.sin(colatLatest) * Math.sin(lonDelta) / sinArc;
                                                            }
                                                            // Compares the absolute sine of the reported heading
                                                            // with the absolute sine of the course between the
                                                            // fixes. For example, sines of 1.0 and 0.5 give a
                                                            // gap of 0.5.
                                                            double bearingGap = Math.abs(Math.abs(Math.sin(avgBearing)) - Math.abs(sinCourse));
                                                            if (bearingGap > 1.0d) {
                                                                bearingGap = 1.0d;
                                                            }
                                                            // Converts the gap to degrees: asin(0.5) is 30
                                                            // degrees. The clamp above keeps the asin argument
                                                            // within range.
                                                            double bearingDiff = Math.asin(bearingGap) * 180.0d / Math.PI;
                                                            double lonPrevious = previous.getLongitude() / 180.0d * Math.PI;
                                                            double lonLatest = latest.getLongitude() / 180.0d * Math.PI;
                                                            double latPrevious = previous.getLatitude() / 180.0d * Math.PI;
                                                            double latLatest = latest.getLatitude() / 180.0d * Math.PI;
                                                            // The same central angle again, this time from
                                                            // latitudes and longitudes in radians.
                                                            double cosDistance = Math.cos(latPrevious) * Math.cos(latLatest)
                                                                    * Math.cos(lonPrevious - lonLatest)
                                                                    + Math.sin(latPrevious) * Math.sin(latLatest);
                                                            if (Logger.isDebugEnabled()) {
                                                                Logger.log(Log.INFO, "GpsEvaluateCore", new StringBuilder("evaluatedirection:cosc")
                                                                        .append(Double.toString(lonPrevious)).append(',')
                                                                        .append(Double.toString(lonLatest)).append(',')
                                                                        .append(Double.toString(latPrevious)).append(',')
                                                                        .append(Double.toString(latLatest)).append(',')
                                                                        .append(Double.toString(cosDistance)).toString(), null);
                                                            }
                                                            // Both clamps keep acos from returning NaN when
                                                            // rounding takes the cosine just outside [-1, 1].
                                                            if (cosDistance > 1.0d) {
                                                                cosDistance = 1.0d;
                                                            }
                                                            if (cosDistance < -1.0d) {
                                                                cosDistance = -1.0d;
                                                            }
                                                            // The arc times 6.371E06, the mean Earth radius in
                                                            // meters, gives the ground distance. For example, an
                                                            // arc of 0.0001 rad is about 637 m.
                                                            double distance = 6.371E06 * Math.acos(cosDistance);
                                                            if (Logger.isDebugEnabled()) {
                                                                Logger.log(Log.INFO, "GpsEvaluateCore", new StringBuilder("evaluatedirection:S:")
                                                                        .append(Double.toString(distance)).append(',')
                                                                        .append(Double.toString(previous.getSpeed())).append(',')
                                                                        .append(Double.toString(latest.getSpeed())).append(',')
                                                                        .append(Double.toString(avgSpeed)).toString(), null);
                                                            }
                                                            // Speeds are in m/s and the fixes are at least 900
                                                            // ms apart, so the distance in meters is compared
                                                            // directly with the mean speed. For example, 10.2 m
                                                            // travelled at a mean speed of 10.0 m/s gives 0.2.
                                                            double[] motionFeatures = {altitudeDiff, Math.abs(distance - avgSpeed), bearingDiff};
                                                            if (Logger.isDebugEnabled()) {
                                                                Logger.log(Log.INFO, "GpsEvaluateCore", new StringBuilder("evaluatedirection:")
                                                                        .append(Double.toString(previous.getLatitude())).append(',')
                                                                        .append(Double.toString(previous.getLongitude())).append(',')
                                                                        .append(Double.toString(previous.getBearing())).append(',')
                                                                        .append(Double.toString(latest.getLatitude())).append(',')
                                                                        .append(Double.toString(latest.getLongitude())).append(',')
                                                                        .append(Double.toString(latest.getBearing())).toString(), null);
                                                            }
                                                            if (Logger.isDebugEnabled()) {
                                                                // Builds a debug-only line with values rounded to
                                                                // two decimals; it has no effect on the scores.
                                                                double accuracy = Math.round(latest.getAccuracy() * 100.0f) / 100.0d;
                                                                double altitude = Math.round(latest.getAltitude() * 100.0d) / 100.0d;
                                                                double speed = Math.round(latest.getSpeed() * 100.0f) / 100.0d;
                                                                double bearing = Math.round(latest.getBearing() * 100.0f) / 100.0d;
                                                                double offsetFirst = Math.round(0.0f) / 100.0d;
                                                                double offsetSecond = Math.round(0.0f) / 100.0d;
                                                                Logger.log(Log.INFO, "GpsEvaluateCore", new StringBuilder("imei|SISYL|")
                                                                        .append(DateFormat.format("yyyy-MM-dd kk:mm:ss", latest.getTime()))
                                                                        .append("|").append(latest.getLatitude()).append(",")
                                                                        .append(latest.getLongitude()).append("|")
                                                                        .append(altitude).append(",").append(accuracy).append(",")
                                                                        .append(bearing).append(",").append(speed).append(",")
                                                                        .append(latest.getTime()).append("|")
                                                                        .append(offsetFirst).append(",").append(offsetSecond)
                                                                        .append("|").toString(), null);
                                                            }
                                                            // The same 11-entry layout as the no-motion branch,
                                                            // now with measured motion features in slots 8 to
                                                            // 10.
                                                            double[] allFeatures = new double[11];
                                                            System.arraycopy(features, 0, allFeatures, 0, 8);
                                                            System.arraycopy(motionFeatures, 0, allFeatures, 8, 3);
                                                            // Three scores come from the same input. The xgboost
                                                            // result becomes index, the gbdt result becomes
                                                            // status, and the ratio score, passed through
                                                            // toSignal, becomes both signal and type.
                                                            indexValue = core.xgboostScore(allFeatures);
                                                            statusValue = core.gbdtScore(allFeatures);
                                                            signalValue = core.toSignal(GpsEvaluateCore.ratioScore(allFeatures));
                                                            GpsEvaluateCore.neuralNetwork(allFeatures);
                                                        }
                                                        String satelliteText = "";
                                                        // The timestamp is the snapshot's "s_time".
                                                        // getGpsSignInfo treats the result as fresh only for
                                                        // 3000 ms after it.
                                                        core.signInfo.timestamp = core.satelliteSet.startTime;
                                                        core.signInfo.signal = signalValue;
                                                        core.signInfo.index = indexValue;
                                                        core.signInfo.status = statusValue;
                                                        core.signInfo.type = signalValue;
                                                        if (Math.abs(core.satelliteSet.startTime - core.lastTime) < 2999) {
                                                            core.signInfo.label = new StringBuilder().append(core.signInfo.signal).toString();
                                                        } else {
                                                            core.signInfo.label = new StringBuilder().append(core.signInfo.signal).toString();
                                                        }
                                                        // Builds the PRN, SNR, elevation and azimuth of
                                                        // every used satellite into '&'-terminated groups,
                                                        // then assembles a summary string that is not stored
                                                        // anywhere.
                                                        if (!core.satelliteSet.satellites.isEmpty()) {
                                                            for (int index = 0; index < core.satelliteSet.satellites.size(); index++) {
                                                                GpsSatellite satellite = core.satelliteSet.satellites.get(index);
                                                                satelliteText = satelliteText + satellite.getPrn() + ","
                                                                        + satellite.getSnr() + ","
                                                                        + satellite.getElevation() + ","
                                                                        + satellite.getAzimuth() + "&";
                                                            }
                                                            new StringBuilder().append(core.signInfo.signal).append("|")
                                                                    .append(core.satelliteSet.visibleCount).append(",")
                                                                    .append(core.satelliteSet.usedCount)
                                                                    .append("|").append(satelliteText).append("|");
                                                        }
                                                        // Scoring is done, so message 10004 may store fixes
                                                        // again.
                                                        core.sampleCount = 0;
                                                    }
                                                }
                                            }
                                        } catch (Throwable th) {
                                            // Any failure during scoring resets the core and marks
                                            // all signInfo values with -200. getGpsSignInfo and
                                            // the satellite record can then tell a failed
                                            // evaluation from a missing one, which is -1000.
                                            core.reset();
                                            core.signInfo.timestamp = core.satelliteSet.startTime;
                                            core.signInfo.signal = -200;
                                            core.signInfo.status = -200;
                                            core.signInfo.index = -200;
                                            core.signInfo.type = -200;
                                            core.signInfo.label = "-200";
                                        }
                                    }
                                }
                            }
                            // Second step, which runs whether or not scoring happened: a fresh
                            // snapshot stamped with the current time becomes the "D" record.
                            GpsEvaluator gpsEvaluator = this.owner;
                            try {
                                GpsSatelliteSet currentSnapshot = GpsEvaluator.buildSnapshot(gpsStatus, System.currentTimeMillis());
                                // No used satellites, or an empty text form, sets state to -1000
                                // and sends nothing.
                                if (currentSnapshot == null || currentSnapshot.toString().length() == 0) {
                                    Logger.log(Log.INFO, "TxGpsEvaluate", "gpsStatusinfo not valid", null);
                                    gpsEvaluator.state = -1000;
                                    return;
                                }
                                // The snapshot carries the current signal label, or "-1000" if the
                                // stored result is missing or older than 3000 ms.
                                currentSnapshot.description = gpsEvaluator.getGpsSignInfo().label;
                                String clientId = gpsEvaluator.context.identity.getClientId();
                                String deviceId = gpsEvaluator.getDeviceId();
                                // Without a device id nothing is sent; this holds for every record
                                // type except NMEA and raw measurements, which check only for
                                // null.
                                if (!TextUtils.isEmpty(deviceId)) {
                                    StringBuilder builder = new StringBuilder();
                                    // Record layout: deviceId|clientId|D|date time|snapshot text.
                                    builder.append(deviceId).append("|").append(clientId).append("|").append("D|").append(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())).append("|").append(currentSnapshot.toString());
                                    String record = builder.toString();
                                    Logger.log(Log.INFO, "TxGpsEvaluate", record, null);
                                    if (gpsEvaluator.outputHandler != null) {
                                        Message outMessage = gpsEvaluator.outputHandler.obtainMessage(10013);
                                        outMessage.obj = record;
                                        Logger.sendMessageDelayed(gpsEvaluator.outputHandler, outMessage, 0);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            } catch (Throwable th) {
                                Logger.error("TxGpsEvaluate", "GPS", th);
                                gpsEvaluator.state = -200;
                                return;
                            }
                        } else {
                            return;
                        }
                    // Provider-enabled event: sends deviceId|clientId|P|date time|gps is enabled|
                    // as message 10013.
                    case 10002:
                        GpsEvaluator enabledEvaluator = this.owner;
                        try {
                            String deviceId = enabledEvaluator.getDeviceId();
                            if (!TextUtils.isEmpty(deviceId)) {
                                String clientId = enabledEvaluator.context.identity.getClientId();
                                StringBuilder builder = new StringBuilder();
                                // Same layout as the disabled case below; only the text in the
                                // fifth field differs.
                                builder.append(deviceId).append("|").append(clientId).append("|").append("P|").append(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())).append("|").append("gps is enabled").append("|");
                                String record = builder.toString();
                                if (enabledEvaluator.outputHandler != null) {
                                    Message outMessage = enabledEvaluator.outputHandler.obtainMessage(10013);
                                    outMessage.obj = record;
                                    Logger.sendMessageDelayed(enabledEvaluator.outputHandler, outMessage, 0);
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Throwable th) {
                            Logger.error("TxGpsEvaluate", "", th);
                            return;
                        }
                    // Provider-disabled event, handled like 10002 with the text "gps is disabled".
                    case 10003:
                        GpsEvaluator disabledEvaluator = this.owner;
                        try {
                            String deviceId = disabledEvaluator.getDeviceId();
                            if (!TextUtils.isEmpty(deviceId)) {
                                String clientId = disabledEvaluator.context.identity.getClientId();
                                StringBuilder builder = new StringBuilder();
                                builder.append(deviceId).append("|").append(clientId).append("|").append("P|").append(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())).append("|").append("gps is disabled").append("|");
                                String record = builder.toString();
                                if (disabledEvaluator.outputHandler != null) {
                                    Message outMessage = disabledEvaluator.outputHandler.obtainMessage(10013);
                                    outMessage.obj = record;
                                    Logger.sendMessageDelayed(disabledEvaluator.outputHandler, outMessage, 0);
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Throwable th) {
                            Logger.error("TxGpsEvaluate", "", th);
                            return;
                        }
                    // Location fix. obj must be a Location, and only messages with arg1 equal to 1
                    // are handled. The fix is first sampled into the two-fix window used for
                    // scoring, and then sent out as an "L" record.
                    case 10004:
                        if (message.arg1 == 1) {
                            Location location = (Location) message.obj;
                            GpsEvaluateCore locationCore = this.owner.evaluator;
                            long time = location.getTime();
                            // If more than 1999 ms have passed since the last stored fix, the core
                            // is reset before sampling.
                            if (time - locationCore.timeBase > 1999) {
                                locationCore.reset();
                            }
                            // Fixes are stored only while no scoring is under way, that is while
                            // sampleCount is 0.
                            if (locationCore.sampleCount == 0) {
                                // An empty window takes this fix as its first entry. The check
                                // that follows then sees a gap of 0 ms, so the same fix is not
                                // added twice.
                                if (locationCore.locations.size() == 0) {
                                    locationCore.locations.add(location);
                                    locationCore.timeBase = time;
                                }
                                // The second entry must be more than 900 ms after the first. For
                                // example, with fixes at 0, 500 and 1000 ms, the one at 500 is
                                // skipped and the one at 1000 becomes the second entry.
                                if (locationCore.locations.size() == 1 && time - locationCore.timeBase > 900) {
                                    locationCore.locations.add(location);
                                    locationCore.timeBase = time;
                                }
                                // With a full window, a fix more than 900 ms after the newest one
                                // removes the oldest. For example, a fix at 2000 after 0 and 1000
                                // leaves 1000 and 2000.
                                if (locationCore.locations.size() == 2 && time - locationCore.timeBase > 900) {
                                    locationCore.locations.remove(0);
                                    locationCore.locations.add(location);
                                    locationCore.timeBase = time;
                                }
                            }
                            // Updated for every fix, sampled or not. Message 10001 compares status
                            // times against this value.
                            locationCore.lastTime = time;
                            Bundle locationData = message.getData();
                            long originTime = 0;
                            if (locationData != null) {
                                // Falls back to 1 when the bundle has no "keygpsoritime" entry.
                                originTime = locationData.getLong("keygpsoritime", 1);
                            }
                            GpsEvaluator locationEvaluator = this.owner;
                            try {
                                // Latitude and longitude are rounded to six decimals. For example,
                                // 39.9087654321 becomes 39.908765.
                                double latitude = ((double) Math.round(location.getLatitude() * 1000000.0d)) / 1000000.0d;
                                double longitude = ((double) Math.round(location.getLongitude() * 1000000.0d)) / 1000000.0d;
                                String deviceId = locationEvaluator.getDeviceId();
                                if (TextUtils.isEmpty(deviceId)) {
                                    return;
                                }
                                // Accuracy, altitude, speed and bearing are rounded to two
                                // decimals. For example, 3.456 becomes 3.46.
                                double accuracy = ((double) Math.round(location.getAccuracy() * 100.0f)) / 100.0d;
                                double altitude = ((double) Math.round(location.getAltitude() * 100.0d)) / 100.0d;
                                double speed = ((double) Math.round(location.getSpeed() * 100.0f)) / 100.0d;
                                double bearing = ((double) Math.round(location.getBearing() * 100.0f)) / 100.0d;
                                double roundedOffSetY = ((double) Math.round(locationEvaluator.offSetY * 100.0d)) / 100.0d;
                                double roundedOffSetX = ((double) Math.round(locationEvaluator.offSetX * 100.0d)) / 100.0d;
                                String clientId = locationEvaluator.context.identity.getClientId();
                                String measurementTag = "gnms";
                                StringBuilder builder = new StringBuilder();
                                // Record layout: deviceId|clientId|L|date
                                // time|lat,lon|altitude,accuracy,bearing,speed,fix
                                // time|offSetY,offSetX|origin time|.
                                builder.append(deviceId).append("|").append(clientId).append("|").append("L|").append(DateFormat.format("yyyy-MM-dd kk:" + "mm:ss", location.getTime())).append("|").append(latitude).append(",").append(longitude).append("|").append(altitude).append(",").append(accuracy).append(",").append(bearing).append(",").append(speed).append(",").append(location.getTime()).append("|").append(roundedOffSetY + "," + roundedOffSetX).append("|").append(originTime).append("|");
                                // When ByteCodec.enabled is set, the "gnms" tag and
                                // ModuleRegistry.status are appended as two more fields.
                                if (ByteCodec.enabled) {
                                    builder.append(measurementTag).append("|").append(ModuleRegistry.status).append("|");
                                }
                                // Both offsets are cleared once they have been copied into the
                                // record, so the next record starts from zero.
                                locationEvaluator.offSetY = 0.0d;
                                locationEvaluator.offSetX = 0.0d;
                                if (locationEvaluator.outputHandler != null) {
                                    Message outMessage = locationEvaluator.outputHandler.obtainMessage(10013);
                                    outMessage.obj = builder.toString();
                                    Logger.sendMessageDelayed(locationEvaluator.outputHandler, outMessage, 0);
                                    return;
                                }
                                return;
                            } catch (Throwable th) {
                                Logger.debug("TxGpsEvaluate", th.toString());
                                return;
                            }
                        } else {
                            return;
                        }
                    // NMEA sentence. obj must be a String. Line breaks are removed, then it is
                    // sent as message 10016 with the device model and a compact time stamp.
                    case 10005:
                        String nmea = (String) message.obj;
                        GpsEvaluator nmeaEvaluator = this.owner;
                        try {
                            String model = Build.MODEL;
                            String deviceId = nmeaEvaluator.getDeviceId();
                            // Only a null device id stops this record; an empty one is still sent.
                            if (deviceId == null) {
                                return;
                            }
                            String clientId = nmeaEvaluator.context.identity.getClientId();
                            // "\r\n" is removed first, then any lone "\n" that is left, so the
                            // sentence goes out on one line.
                            if (nmea.contains("\r\n")) {
                                nmea = nmea.replaceAll("\r\n", "");
                            }
                            if (nmea.contains("\n")) {
                                nmea = nmea.replaceAll("\n", "");
                            }
                            // A sentence whose eighth comma field is "0" is logged and dropped. A
                            // sentence with fewer than eight fields makes the index throw, and the
                            // catch below logs it.
                            if ("0".equals(nmea.split(",")[7])) {
                                Logger.log(Log.INFO, "GPSnmea", "nmea gpgga is not parse to Location", null);
                                return;
                            }
                            // Record layout:
                            // deviceId|clientId|model|yyyyMMdd_kkmmss,millis,GPS_N|sentence.
                            String record = deviceId + "|" + clientId + "|" + model + "|" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + "," + System.currentTimeMillis() + ",GPS_N|" + nmea;
                            if (nmeaEvaluator.outputHandler != null) {
                                Message outMessage = nmeaEvaluator.outputHandler.obtainMessage(10016);
                                outMessage.obj = record;
                                Logger.sendMessageDelayed(nmeaEvaluator.outputHandler, outMessage, 0);
                                return;
                            }
                            return;
                        } catch (Throwable th) {
                            Logger.error("TxGpsEvaluate", "", th);
                            return;
                        }
                    // Loads the xgboost trees into the core. If dataPath is empty, it is first
                    // computed again from the external "data" directory.
                    case 10006:
                        String emptyPath = "";
                        // Only a failed earlier attempt leaves dataPath empty. A second failure
                        // here leaves it empty again, and then no parameters are loaded.
                        if (this.owner.dataPath.equals("")) {
                            try {
                                this.owner.dataPath = this.owner.context.context.getExternalFilesDir("data").getAbsolutePath() + "/m_g_e";
                            } catch (Exception e) {
                                this.owner.dataPath = emptyPath;
                            }
                        }
                        GpsEvaluator modelEvaluator = this.owner;
                        // load the xgboost trees used by the evaluator
                        if (!modelEvaluator.dataPath.equals(emptyPath) && modelEvaluator.evaluator != null) {
                            // Reads the parameter list under dataPath; the long identifier list
                            // and "x_p" are passed to ParamFileStore.fetchParams unchanged.
                            modelEvaluator.evaluator.xgbTrees = ParamFileStore.fetchParams(modelEvaluator.dataPath, "3a7e263570f86ce363ad9cf43fd80ffc,6cb27c30ba3995ff67e94ec439de2c73,c57b5da144260305e8ff9b13d281d476,3448db76695a429888538e913360e470,3b017b6248fb1ab6501a6a3852f1d1fb,d6c52aeb9e69db25038fd1a7467924aa,c8ff0284e2eef14259556edbe8aef1fd,e6c5cf7a8298d0caf51260c22820af35,df207c416669bdc1d7850c8186a93bc9,86772ff240e4d5e817db95521505f035,78e7b4c884bfe65303f261f7db1ea161,523e8478ac793a2e47ed4a3403d8da5e,e8571f594dfe1f7215b05c90dbad100f,fe9543387aa1b7dd99091a1757537f71,ddc175cd38c3191a93f816c2e5e9bed6,9a8aff8fbeffc12f7fdbf9727f675f63,90ff15af81fc547c16b21e400d2524ae,34f14e094328e2664cbcb01648891df2,f3e61cca8740aec0474b70cb210d2c6b,2599c98e8fde52bf99e14d634009e76d,48f707ee6dbb15a6aababe22c1075614,316d1ca6b28c669a49779eecf7a3d0db,b8227674958ce292072974a5f0aa3051,6b08b6032058e3118a64082f76903820,04330ac046113aefbb21c47c783c0089,", "x_p");
                            // A null result becomes an empty list, so later scoring code always
                            // finds a non-null xgbTrees.
                            if (modelEvaluator.evaluator.xgbTrees == null) {
                                modelEvaluator.evaluator.xgbTrees = new ArrayList<>();
                                Logger.log(Log.INFO, "TxGpsEvaluate", "estimators_xgboost is failed!!", null);
                                return;
                            }
                            Logger.log(Log.INFO, "TxGpsEvaluate", "estimators_xgboost is success!!", null);
                            break;
                        } else {
                            return;
                        }
                    // Raw GNSS measurement event. It needs API level 24 for GnssMeasurementsEvent
                    // and is dropped on older devices. The clock and each measurement become
                    // comma-separated fields sent as message 10016.
                    case 10007:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            GnssMeasurementsEvent gnssMeasurementsEvent = (GnssMeasurementsEvent) message.obj;
                            GpsEvaluator measurementEvaluator = this.owner;
                            // A null event or a null device id sends nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssMeasurementsEvent != null) {
                                String model = Build.MODEL;
                                String deviceId = measurementEvaluator.getDeviceId();
                                if (deviceId != null) {
                                    String clientId = measurementEvaluator.context.identity.getClientId();
                                    StringBuilder builder = new StringBuilder();
                                    String timeText = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
                                    builder.append(deviceId).append("|");
                                    builder.append(clientId).append("|");
                                    builder.append(model).append("|");
                                    builder.append(timeText).append(",").append(System.currentTimeMillis()).append(",");
                                    builder.append("GNSS_Mea|");
                                    GnssClock clock = gnssMeasurementsEvent.getClock();
                                    Collection<GnssMeasurement> measurements = gnssMeasurementsEvent.getMeasurements();
                                    String clockText = "";
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // Each optional clock value is written as a 1/0 presence
                                        // flag and then its value. Missing doubles are written as
                                        // NaN and missing integers as -100, so every record has
                                        // the same number of fields.
                                        clockText = String.format(Locale.ENGLISH, "GnssClock,%d,%d,%.6f,%d,%d,%d,%d,%d,%d,%.6f,%d,%.6f,%d,%.6f,%d,%.6f", new Object[]{Long.valueOf(clock.getTimeNanos()), Integer.valueOf(clock.hasTimeUncertaintyNanos() ? 1 : 0), Double.valueOf(clock.hasTimeUncertaintyNanos() ? clock.getTimeUncertaintyNanos() : Double.NaN), Integer.valueOf(clock.getHardwareClockDiscontinuityCount()), Integer.valueOf(clock.hasLeapSecond() ? 1 : 0), Integer.valueOf(clock.hasLeapSecond() ? clock.getLeapSecond() : -100), Integer.valueOf(clock.hasFullBiasNanos() ? 1 : 0), Long.valueOf(clock.hasFullBiasNanos() ? clock.getFullBiasNanos() : -100), Integer.valueOf(clock.hasBiasNanos() ? 1 : 0), Double.valueOf(clock.hasBiasNanos() ? clock.getBiasNanos() : Double.NaN), Integer.valueOf(clock.hasBiasUncertaintyNanos() ? 1 : 0), Double.valueOf(clock.hasBiasUncertaintyNanos() ? clock.getBiasUncertaintyNanos() : Double.NaN), Integer.valueOf(clock.hasDriftNanosPerSecond() ? 1 : 0), Double.valueOf(clock.hasDriftNanosPerSecond() ? clock.getDriftNanosPerSecond() : Double.NaN), Integer.valueOf(clock.hasDriftUncertaintyNanosPerSecond() ? 1 : 0), Double.valueOf(clock.hasDriftUncertaintyNanosPerSecond() ? clock.getDriftUncertaintyNanosPerSecond() : Double.NaN)});
                                    }
                                    builder.append(clockText).append(';');
                                    // When there are measurements, the clock text is followed by
                                    // the measurement count and then one ';'-terminated group per
                                    // measurement. With none, the record ends after the clock
                                    // text.
                                    if (!AppUtils.isEmptyCollection(measurements)) {
                                        builder.append(measurements.size()).append(";");
                                        for (GnssMeasurement gnssMeasurement : measurements) {
                                            String gainText = "0,0.0";
                                            // Automatic gain control needs API level 26. Below
                                            // that, the fixed text "0,0.0" is used, meaning not
                                            // present and zero.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                gainText = String.format(Locale.ENGLISH, "%d,%.6f", new Object[]{Integer.valueOf(gnssMeasurement.hasAutomaticGainControlLevelDb() ? 1 : 0), Double.valueOf(gnssMeasurement.hasAutomaticGainControlLevelDb() ? gnssMeasurement.getAutomaticGainControlLevelDb() : Double.NaN)});
                                            }
                                            String measurementText = "";
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // Fixed fields first, then optional carrier, phase
                                                // and SNR values in flag and value pairs like the
                                                // clock, with NaN or -100 when absent. The gain pair
                                                // comes last.
                                                measurementText = String.format(Locale.ENGLISH, "%d,%d,%.6f,%.2f,%d,%d,%d,%d,%.6f,%.6f,%d,%.6f,%s,%d,%.6f,%d,%d,%d,%.6f,%d,%.6f,%d,%.6f,%s;", new Object[]{Integer.valueOf(gnssMeasurement.getConstellationType()), Integer.valueOf(gnssMeasurement.getSvid()), Double.valueOf(gnssMeasurement.getCn0DbHz()), Double.valueOf(gnssMeasurement.getTimeOffsetNanos()), Integer.valueOf(gnssMeasurement.getMultipathIndicator()), Integer.valueOf(gnssMeasurement.getState()), Long.valueOf(gnssMeasurement.getReceivedSvTimeNanos()), Long.valueOf(gnssMeasurement.getReceivedSvTimeUncertaintyNanos()), Double.valueOf(gnssMeasurement.getPseudorangeRateMetersPerSecond()), Double.valueOf(gnssMeasurement.getPseudorangeRateUncertaintyMetersPerSecond()), Integer.valueOf(gnssMeasurement.getAccumulatedDeltaRangeState()), Double.valueOf(gnssMeasurement.getAccumulatedDeltaRangeMeters()), Double.valueOf(gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters()), Integer.valueOf(gnssMeasurement.hasCarrierFrequencyHz() ? 1 : 0), Float.valueOf(gnssMeasurement.hasCarrierFrequencyHz() ? gnssMeasurement.getCarrierFrequencyHz() : Float.NaN), Integer.valueOf(gnssMeasurement.hasCarrierCycles() ? 1 : 0), Long.valueOf(gnssMeasurement.hasCarrierCycles() ? gnssMeasurement.getCarrierCycles() : -100), Integer.valueOf(gnssMeasurement.hasCarrierPhase() ? 1 : 0), Double.valueOf(gnssMeasurement.hasCarrierPhase() ? gnssMeasurement.getCarrierPhase() : Double.NaN), Integer.valueOf(gnssMeasurement.hasCarrierPhaseUncertainty() ? 1 : 0), Double.valueOf(gnssMeasurement.hasCarrierPhaseUncertainty() ? gnssMeasurement.getCarrierPhaseUncertainty() : Double.NaN), Integer.valueOf(gnssMeasurement.hasSnrInDb() ? 1 : 0), Double.valueOf(gnssMeasurement.hasSnrInDb() ? gnssMeasurement.getSnrInDb() : Double.NaN), gainText});
                                            }
                                            builder.append(measurementText);
                                        }
                                    }
                                    if (measurementEvaluator.outputHandler != null) {
                                        Message outMessage = measurementEvaluator.outputHandler.obtainMessage(10016);
                                        outMessage.obj = builder.toString();
                                        Logger.sendMessageDelayed(measurementEvaluator.outputHandler, outMessage, 0);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                }
            } catch (Throwable th) {
                // Any Throwable not handled inside a case is logged here, so handleMessage never
                // throws to the looper.
                Logger.error("TxGpsEvaluate", "ERROR", th);
            }
        }
    }

    /**
     * Must run before any post method; until then handler is null and posted messages are dropped.
     * Calling it twice creates a second thread and leaves the first one running.
     */
    public final void start() {
        thread = new HandlerThread("TxGpsEvaluate");
        thread.start();
        handler = new GpsEventHandler(thread.getLooper());
        running = true;
    }

    /**
     * Calling this before start() fails because handler and thread are still null. After it
     * returns, post methods drop their messages.
     */
    public final void stop() {
        running = false;
        // Pending messages are removed first, then the looper quits, so queued events are not
        // handled after stop.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        thread.quit();
    }

    /**
     * Sends an empty 10017 message to outputHandler; does nothing while that handler is null.
     */
    public final void sendTick() {
        if (this.outputHandler != null) {
            Message outMessage = this.outputHandler.obtainMessage(10017);
            Logger.sendMessageDelayed(this.outputHandler, outMessage, 0);
        }
    }

    /**
     * Collects the satellites used in the fix, along with visible and used counts, into a
     * GpsSatelliteSet stamped with the given time. Returns null for a null status, when no
     * satellite is used, or on any exception.
     */
    static GpsSatelliteSet buildSnapshot(GpsStatus gpsStatus, long timestamp) {
        try {
            if (gpsStatus == null) {
                return null;
            }
            int maxSatellites = gpsStatus.getMaxSatellites();
            Iterator iterator = gpsStatus.getSatellites().iterator();
            if (iterator == null) {
                return null;
            }
            ArrayList usedSatellites = new ArrayList();
            int visibleCount = 0;
            int usedCount = 0;
            // Reads satellites until the iterator ends or visibleCount goes past getMaxSatellites.
            while (iterator.hasNext() && visibleCount <= maxSatellites) {
                GpsSatellite gpsSatellite = (GpsSatellite) iterator.next();
                visibleCount++;
                if (gpsSatellite.usedInFix()) {
                    usedCount++;
                    usedSatellites.add(gpsSatellite);
                }
            }
            // A snapshot with no used satellites is treated as absent. This is why message 10001
            // can assume a non-empty list whenever it gets a snapshot.
            if (visibleCount == 0 || usedCount == 0 || usedSatellites.isEmpty()) {
                return null;
            }
            return new GpsSatelliteSet(usedSatellites, visibleCount, usedCount, maxSatellites, timestamp);
        } catch (Throwable th) {
            Logger.error("TxGpsEvaluate", "", th);
            return null;
        }
    }

    /**
     * Posts to the handler thread with what, arg1, obj and a data bundle. Messages 10001 and 10004
     * read their "s_time" and "keygpsoritime" values from this bundle. Does nothing when not
     * started.
     */
    public final void postMessageWithData(int what, Object obj, int arg1, Bundle bundle) {
        if (this.handler != null) {
            GpsEventHandler gpsEventHandler = this.handler;
            Message obtainedMessage = gpsEventHandler.obtainMessage();
            obtainedMessage.what = what;
            obtainedMessage.arg1 = arg1;
            obtainedMessage.obj = obj;
            obtainedMessage.setData(bundle);
            Logger.sendMessageDelayed(gpsEventHandler, obtainedMessage, 0);
        }
    }

    /**
     * Posts what and obj only; used for events whose payload is the message object, such as NMEA
     * text or GNSS measurements.
     */
    public final void postMessage(int what, Object obj) {
        if (this.handler != null) {
            GpsEventHandler gpsEventHandler = this.handler;
            Message obtainedMessage = gpsEventHandler.obtainMessage();
            obtainedMessage.what = what;
            obtainedMessage.obj = obj;
            Logger.sendMessageDelayed(gpsEventHandler, obtainedMessage, 0);
        }
    }

    /**
     * Posts a bare what code, which is enough for 10002, 10003 and 10006.
     */
    public final void postCommand(int what) {
        if (this.handler != null) {
            GpsEventHandler gpsEventHandler = this.handler;
            Message obtainedMessage = gpsEventHandler.obtainMessage();
            obtainedMessage.what = what;
            Logger.sendMessageDelayed(gpsEventHandler, obtainedMessage, 0);
        }
    }

    /**
     * Uses the identity's device id unless it is empty or equal to the fixed string shown; in
     * those cases it falls back to DeviceInfo.getDeviceId().
     */
    public final String getDeviceId() {
        String deviceId = this.context.identity.getDeviceId();
        return (TextUtils.isEmpty(deviceId) || deviceId.equals("0123456789ABCDEF")) ? DeviceInfo.getDeviceId() : deviceId;
    }

    /**
     * Hands the event to callback, or drops it when no callback is set.
     */
    public final void dispatchEvent(int what, Object obj) {
        if (this.callback != null) {
            this.callback.onEvent(what, obj);
        }
    }

    /**
     * Returns the core's latest signal result, but only while it is fresh. In every other case it
     * returns a new SignInfo with the current time and the label "-1000".
     */
    public final SignInfo getGpsSignInfo() {
        if (this.evaluator != null) {
            if (this.evaluator.signInfo != null) {
                SignInfo signInfo = this.evaluator.signInfo;
                // Fresh means less than 3000 ms between now and the result's timestamp. For
                // example, a result stamped 2500 ms ago is returned, and one stamped 3200 ms ago
                // is replaced by the "-1000" value.
                if (System.currentTimeMillis() - signInfo.timestamp < 3000) {
                    return signInfo;
                }
                Logger.log(Log.INFO, "TxGpsEvaluate", "to GpsSign is time out", null);
            } else {
                Logger.log(Log.INFO, "TxGpsEvaluate", "gpsSignInfo : null", null);
            }
        } else {
            Logger.log(Log.INFO, "TxGpsEvaluate", "GpsEvaluateCore : null", null);
        }
        return new SignInfo(System.currentTimeMillis(), "-1000");
    }
}
