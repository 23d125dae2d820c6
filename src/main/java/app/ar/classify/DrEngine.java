/*
 * Map-matched dead reckoning that takes over when GPS goes quiet. setNaviLine stores the route
 * under a lock and splits it into segments around the route's first point. DrHandler, on a single
 * looper, buffers GPS fixes, forwards activity data and runs a check every second. When the last
 * fix is more than 3 s old and DR is allowed, startDr snaps that fix to the route, derives a
 * heading from the matched segment and starts the native side. While matched, each check reads a
 * DR point and republishes it as a Location until fresh GPS returns or the point is flagged
 * invalid. stop posts a final teardown message to the handler thread.
 */
package app.ar.classify;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.tencentmap.lbssdk.service.wbn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

public class DrEngine {
    public static final String TAG = DrEngine.class.getSimpleName();

    /**
     * Assigned from outside this class when the engine starts; stop sets it to null.
     */
    public DrHandler handler;
    public SensorTracker sensorTracker;
    public SensorHub sensorHub;

    private final CopyOnWriteArraySet<DeadReckoningManager.DrLocationListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * True from a successful startDr until stopDr or reset; it selects which branch the one-second
     * check runs.
     */
    public boolean matched = false;
    /**
     * Cleared when matching fails or the native side reports an invalid point. After that, no new
     * DR start is tried until a fix under 3 s old arrives while unmatched.
     */
    private boolean drAllowed = true;
    public boolean started = false;
    private ArrayList<GeoPoint> naviLine;
    public int naviType;
    private ArrayList<RoadGeometry.RoadSegment> segments = new ArrayList<>();
    /**
     * Origin of the local metre frame: the first route point, set by setNaviLine and used by
     * startDr to project fixes.
     */
    private double[] matchedPoint = new double[2];
    /**
     * Guards naviLine, segments and matchedPoint, and naviType inside reset and setNaviLine.
     */
    private final byte[] lock = new byte[0];

    /**
     * Builds a timestamped native log path under PdrPaths.logDir and creates its parent
     * directories when the file does not yet exist. It then passes that path and
     * Logger.getLogPath() to wbn.g.
     */
    public DrEngine(Context context) {
        sensorTracker = new SensorTracker();
        sensorHub = SensorHub.getInstance(context);
        String nativeLogPath = PdrPaths.logDir + File.separator + "pdr_nlog_" + DateFormatCache.getFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(nativeLogPath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        wbn.g(nativeLogPath, Logger.getLogPath());
    }

    /**
     * Clears the handler queue first so the repeating 6001 check cannot run again. It then posts
     * 6000, so the teardown itself runs on the handler thread. Registered location listeners are
     * kept; only route and match state is reset.
     */
    public final void stop() {
        if (!started) {
            Logger.log(Log.INFO, TAG, "is not started", null);
            return;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Logger.sendDelayed(handler, 6000, 0L);
            handler = null;
        }

        sensorHub.removeListener(arDataListener);
        sensorTracker.stop();
        reset();

        Logger.log(Log.INFO, TAG, "shutdown", null);
        started = false;
    }

    /**
     * Route fields are replaced with fresh objects under the lock, so a startDr running afterwards
     * finds naviLine null and gives up.
     */
    private void reset() {
        matched = false;
        drAllowed = true;
        synchronized (lock) {
            naviLine = null;
            naviType = 0;
            segments = new ArrayList<>();
            matchedPoint = new double[2];
        }
        Logger.log(Log.INFO, TAG, "reset", null);
    }

    /**
     * Null listeners are ignored.
     */
    public final void addListener(DeadReckoningManager.DrLocationListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A null argument removes every listener rather than none.
     */
    public final void removeListener(DeadReckoningManager.DrLocationListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            } else {
                listeners.clear();
            }
        }
    }

    /**
     * naviPoints must hold at least one point, because its first point becomes the origin passed
     * with the segments list to RoadGeometry.buildSegments. The list is stored by reference and
     * then posted as message 6004, so the handler thread sends it to the native side.
     */
    public final void setNaviLine(ArrayList<GeoPoint> naviPoints, int naviType) {
        synchronized (lock) {
            this.naviLine = naviPoints;
            this.naviType = naviType;
            matchedPoint[0] = naviLine.get(0).latitude;
            matchedPoint[1] = naviLine.get(0).longitude;
            RoadGeometry.buildSegments(segments, naviLine, matchedPoint[0], matchedPoint[1], 2.0);
        }
        Logger.log(Log.INFO, TAG, "naviLineChange " + naviPoints.size() + " type: " + this.naviType, null);
        Logger.sendMessage(handler, 6004, naviType, 0, naviPoints);
    }

    /**
     * Activity data arrives on SensorHub's side and is moved to the handler thread as message
     * 6003.
     */
    public ArDataListener arDataListener = new ArDataListener() {
        @Override
        public void onArData(ArData2 arData) {
            Logger.sendMessage(handler, 6003, 0, 0, arData);
        }
    };

    /**
     * Every native call in this class except the one in the constructor runs on this handler's
     * looper, as do all changes to the GPS buffer.
     */
    public final class DrHandler extends Handler {
        /**
         * Fixes from message 6002, oldest first, capped at 30.
         */
        private GpsPointQueue gpsQueue = new GpsPointQueue();
        private DrEngine outer = DrEngine.this;

        public DrHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Any exception while handling a message is logged and dropped, so the looper keeps
            // running.
            try {
                switch (msg.what) {
                    case 6000:
                        Logger.log(Log.INFO, TAG, "handler reset", null);
                        // Ends the native DR, drops buffered fixes and releases the shared thread;
                        // stop has already emptied the queue before posting this.
                        wbn.e();
                        gpsQueue.gpsPoints.clear();
                        HandlerThreadManager.release("wb_impl_thread");
                        break;

                    case 6004:
                        int naviType = msg.arg1;
                        ArrayList<GeoPoint> naviPoints = (ArrayList<GeoPoint>) msg.obj;
                        Logger.log(Log.INFO, TAG, "send navi line " + naviPoints.size(), null);
                        sendNaviLine(naviType, naviPoints);
                        break;

                    // Rescheduled before any other work, so the check keeps repeating every second
                    // even when a branch returns early or throws.
                    case 6001:
                        this.removeMessages(6001);
                        this.sendEmptyMessageDelayed(6001, 1000L);
                        // Unmatched: a fix under 3 s old re-allows DR, and a last fix over 3 s old
                        // starts DR if allowed. With no fixes buffered, neither test passes, so DR
                        // cannot start before the first fix. For example, a last fix 4.2 s old
                        // with drAllowed true calls startDr, while at exactly 3000 ms neither
                        // condition holds.
                        if (!outer.matched) {
                            boolean gpsIncome = false;
                            GpsInfo lastPoint = GpsPointQueue.lastPoint(gpsQueue.gpsPoints);
                            if (lastPoint != null) {
                                if (System.currentTimeMillis() - lastPoint.time < 3000L) {
                                    gpsIncome = true;
                                }
                            }
                            if (gpsIncome) {
                                outer.drAllowed = true;
                            }

                            boolean gpsTimeout = false;
                            GpsInfo lastLocInfo = GpsPointQueue.lastPoint(gpsQueue.gpsPoints);
                            if (gpsQueue.gpsPoints.size() > 0) {
                                if (System.currentTimeMillis() - lastLocInfo.time > 3000L) {
                                    gpsTimeout = true;
                                }
                            }
                            if (gpsTimeout) {
                                if (outer.drAllowed) {
                                    startDr();
                                }
                            }

                        } else {
                            // Matched: a zero in dr[4] ends DR and blocks restarts until GPS
                            // returns. Otherwise, a fix under 3 s old ends DR but leaves it
                            // allowed, so it can restart if GPS drops again. Points reach
                            // listeners only under the use_walk_cycle_simple_dr flag, which is a
                            // different key from the flag that starts the engine.
                            double[] dr = wbn.gp();
                            Logger.log(Log.INFO, TAG, "dr point:" + Arrays.toString(dr), null);
                            boolean drOk = dr[4] != 0;
                            if (!drOk) {
                                outer.drAllowed = false;
                                stopDr();
                                Logger.error("WB", "DR END. INNER");
                                Logger.log(Log.INFO, TAG, "terminate DR. inner", null);
                                return;
                            }
                            boolean gpsIncome = false;
                            GpsInfo lastPoint = GpsPointQueue.lastPoint(gpsQueue.gpsPoints);
                            if (lastPoint != null) {
                                if (System.currentTimeMillis() - lastPoint.time < 3000L) {
                                    gpsIncome = true;
                                }
                            }
                            if (gpsIncome) {
                                stopDr();
                                Logger.error("WB", "DR END. GPS");
                                Logger.log(Log.INFO, TAG, "terminate DR. GPS recover", null);
                                return;
                            }
                            if (ConfigManager.getInstance().getBoolean("use_walk_cycle_simple_dr")) {
                                outer.notifyListeners(dr);
                            }
                        }
                        break;

                    case 6002:
                        GpsInfo gpsInfo = (GpsInfo) msg.obj;
                        Logger.log(Log.INFO, TAG, "gps update " + gpsInfo.toString(), null);
                        // Keeps the newest 30 fixes: the 31st fix first drops the oldest.
                        if (gpsQueue.gpsPoints.size() >= 30) {
                            gpsQueue.gpsPoints.poll();
                        }
                        gpsQueue.gpsPoints.add(gpsInfo);
                        break;

                    case 6003:
                        ArData2 arData = (ArData2) msg.obj;
                        wbn.ss(arData.getType(), arData.getConfidence());
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "handle message err", e);
            }

        }

        /**
         * Copies the route into an n-by-2 latitude/longitude array under the lock, then makes the
         * native call outside it.
         */
        private void sendNaviLine(int naviType, ArrayList<GeoPoint> naviPoints) {
            double[][] navi;
            synchronized (outer.lock) {
                navi = new double[naviPoints.size()][2];
                for (int i = 0; i < naviPoints.size(); i++) {
                    navi[i][0] = naviPoints.get(i).latitude;
                    navi[i][1] = naviPoints.get(i).longitude;
                }
                Logger.log(Log.INFO, TAG, "send navi line to native: " + naviPoints.size() + " type:" + naviType, null);
            }
            wbn.sr(navi, naviType);
        }

        /**
         * Snaps the newest fix onto the route and gives up, with drAllowed cleared, when the
         * snapped point is more than 50 m away. Otherwise it derives the start heading, resends
         * the route and starts native DR, setting matched only after that call returns.
         */
        private void startDr() {
            GpsInfo lastLocInfo = GpsPointQueue.lastPoint(gpsQueue.gpsPoints);
            try {
                double[] pdrGeo = null;
                synchronized (outer.lock) {
                    if (outer.naviLine == null || outer.naviLine.size() == 0 || lastLocInfo == null) {
                        Logger.log(Log.INFO, TAG, "start DR failed", null);
                        return;
                    }
                    ArrayList<RoadGeometry.RoadSegment> segments = outer.segments;
                    double[] local = new double[2];
                    // The fix is projected into metres relative to the route origin so the
                    // nearest-segment search works in a flat frame. The result is converted back
                    // to latitude/longitude for the distance check.
                    CoordinateTransform.projectToMeters(local, lastLocInfo.latitude, lastLocInfo.longitude, outer.matchedPoint[0], outer.matchedPoint[1]);
                    RoadGeometry.NearestPoint match = RoadGeometry.nearestMatch(segments, local[0], local[1], -1, 100, 100);
                    GeoPoint projected = segments.get(match.segIndex).pointAt(match.pointIndex);
                    GeoPoint projectionPoint = new GeoPoint();
                    CoordinateTransform.metersToLatLngInto(projectionPoint, projected.latitude, projected.longitude, outer.matchedPoint[0], outer.matchedPoint[1]);
                    double matchDist = Logger.distance(lastLocInfo.latitude, lastLocInfo.longitude, projectionPoint.latitude, projectionPoint.longitude);
                    Logger.log(Log.INFO, TAG, "match dist " + String.valueOf(matchDist), null);
                    // A projection more than 50 m from the fix counts as no match.
                    pdrGeo = matchDist > 50 ? null : new double[]{projectionPoint.latitude, projectionPoint.longitude};
                }
                if (pdrGeo == null) {
                    Logger.log(Log.INFO, TAG, "match failed.", null);
                    Logger.error("WB", "MATCH FAILED");
                    outer.drAllowed = false;
                    return;
                }
                double targetLatitude = pdrGeo[0];
                double targetLongitude = pdrGeo[1];
                GeoPoint start;
                GeoPoint end;
                synchronized (outer.lock) {
                    ArrayList<RoadGeometry.RoadSegment> segments = outer.segments;
                    // Needs a segment after the matched one; any exception here lands in the catch
                    // below and leaves matched false.
                    int segmentIndex = RoadGeometry.findSegmentIndex(segments, targetLatitude, targetLongitude);
                    start = segments.get(segmentIndex).start;
                    end = segments.get(segmentIndex + 1).start;
                }
                double deltaLatitude = end.latitude - start.latitude;
                double deltaLongitude = end.longitude - start.longitude;
                // atan2(deltaLongitude, deltaLatitude) measures clockwise from north on raw degree
                // deltas. A segment running due east (deltaLatitude 0, deltaLongitude positive)
                // gives 90, and one running due west gives -90, which the next line shifts up by
                // 360 to 270.
                double angleRadians = Math.atan2(deltaLongitude, deltaLatitude);
                double angleDegrees = Math.toDegrees(angleRadians);
                if (angleDegrees < 0) angleDegrees += 360.0;
                Logger.log(Log.INFO, TAG, String.format(Locale.ENGLISH, "DR start. %.6f,%.6f,%.6f,%.6f,%.1f", lastLocInfo.latitude, lastLocInfo.longitude, pdrGeo[0], pdrGeo[1], angleDegrees), null);

                // The route is resent with the current naviType before the start call, so a type
                // set by onTypeChanged is applied.
                sendNaviLine(outer.naviType, outer.naviLine);

                // Scans from newest to oldest for the first non-zero speed; the result stays 0 if
                // every buffered fix has zero speed.
                double lastSpeed = 0;
                Iterator<GpsInfo> it = gpsQueue.gpsPoints.descendingIterator();
                while (it.hasNext()) {
                    GpsInfo inf = it.next();
                    if (inf != null && inf.speed != 0.0) {
                        lastSpeed = inf.speed;
                        break;
                    }
                }

                Logger.error("WB", String.format(Locale.ENGLISH, "DR start. %.6f,%.6f,%.6f,%.6f,%.1f", lastLocInfo.latitude, lastLocInfo.longitude, pdrGeo[0], pdrGeo[1], angleDegrees));
                // Arguments, in order: current time, snapped point, speed, heading, then the raw
                // fix.
                wbn.s(System.currentTimeMillis(), pdrGeo[0], pdrGeo[1], lastSpeed, angleDegrees, lastLocInfo.latitude, lastLocInfo.longitude);
                outer.matched = true;
            } catch (Exception e) {
                Logger.error(TAG, "match error. ", e);
            }
        }

        /**
         * drAllowed is left untouched; the caller decides whether DR may restart.
         */
        private void stopDr() {
            wbn.e();
            outer.matched = false;
        }
    }

    /**
     * Builds one Location per point and hands the same instance to every listener. Accuracy,
     * altitude and speed are fixed values; only time, position and bearing come from dr. Listeners
     * run on the handler thread while the listener set's lock is held.
     */
    private void notifyListeners(double[] dr) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // dr[0] is in seconds; the product is cast, so 12.7 becomes 12700 ms.
        location.setTime((long) (dr[0] * 1000));
        location.setAccuracy(50.5f);
        location.setAltitude(50.5);
        location.setSpeed(1.05f);
        location.setLatitude(dr[1]);
        location.setLongitude(dr[2]);
        location.setBearing((float) dr[3]);
        Logger.log(Log.INFO, TAG, String.format(Locale.ENGLISH, "notifyListeners. %.6f,%.6f",
                location.getLatitude(), location.getLongitude()), null);
        synchronized (listeners) {
            for (DeadReckoningManager.DrLocationListener listener : listeners) {
                if (listener != null) {
                    listener.onLocation(location);
                }
            }
        }
    }
}
