/*
 * Picks one navigation heading every 500 ms from three DirectionReading sources (sensor, GPS and a
 * fused heading) and pushes it to registered listeners. A NaviHandler runs two self-rescheduling
 * loops on its looper. Every 40 ms it blends the best raw heading with the change in gyroDirection
 * into fusedDirection. Every 500 ms it picks the output source, tracks whether the compass needs
 * calibration, and marks accuracy -1 when the magnetic field or calibration state is poor. The
 * source readings, arState and the locations list (guarded by lock) are supplied from outside this
 * class, and reset tears all of this down.
 */
package app.ar.classify;

import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NaviDirection {
    private static final String TAG = NaviDirection.class.getSimpleName();

    /**
     * Receives the chosen output on the handler's thread. The same NaviDirectionReading instance
     * is passed on every tick until reset replaces it, so a listener that keeps it sees later
     * updates.
     */
    interface NaviDirectionListener {

        void onDirection(NaviDirectionReading reading);
    }

    /**
     * Recent location fixes used by the motion tests. Iteration and clearing here hold lock, and
     * the motion tests need at least three entries before they look at them.
     */
    public LinkedList<Location> locations = new LinkedList<>();

    /**
     * When non-null with a nonzero type, isMoving switches from the plain GPS speed test to the
     * activity-based rule.
     */
    ArData2 arState;
    NaviHandler handler;
    HandlerThread thread;

    /**
     * isStableMode is true only for 8081; reset restores 8082.
     */
    int mode = 8082;

    /**
     * Zero-length array used only as the monitor for locations.
     */
    public final byte[] lock = new byte[0];

    public DirectionReading sensorDirection = new DirectionReading();
    DirectionReading gyroDirection = new DirectionReading();
    public DirectionReading gpsDirection = new DirectionReading();
    /**
     * Written by the 40 ms fused loop and read by the 500 ms loop as the first-choice source in
     * stable mode.
     */
    private DirectionReading fusedDirection = new DirectionReading();
    public NaviDirectionReading output = new NaviDirectionReading();

    /**
     * reset sets this to null, and the fused loop reads it on every tick that has a valid source.
     */
    SmoothingFilter headingFilter;
    MagneticFieldMonitor magCalibration;

    /**
     * Hysteresis counter for needCalibrate. It counts toward 8 to enter the calibrate state and
     * toward 6 to leave it, and is zeroed on each switch.
     */
    private int calibrateCount = 0;
    private boolean needCalibrate = false;

    List<NaviDirectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Stops magnetic monitoring, restores the monitor's default 40..60 magnitude window and drops
     * queued fixes. Each reading is replaced with a new object, so a caller still holding an old
     * reading or output reference sees no further updates. Removing all messages stops both loops,
     * because each tick continues only by scheduling its own successor.
     */
    final void reset() {
        MagneticFieldMonitor calibration = magCalibration;
        HandlerThreadManager.release("Mag_conf_thread");
        SensorRegistry.unregister(Sensor.TYPE_MAGNETIC_FIELD, calibration.magListener);
        SensorRegistry.unregister(Sensor.TYPE_GRAVITY, calibration.gravityListener);
        calibration.gravityValues = new float[3];
        calibration.magneticValues = new float[3];
        calibration.maxMagnitude = 60.0;
        calibration.minMagnitude = 40.0;
        calibration.avgMagnitude = 0.0;
        calibration.avgInclination = 0.0;
        calibration.valid = false;
        calibration.started = false;
        calibration.lastJudgeTime = 0L;
        // Cleared under lock so the clear cannot overlap the iteration in the motion tests on the
        // handler thread.
        synchronized (lock) {
            locations.clear();
        }

        headingFilter = null;
        mode = 8082;
        arState = null;
        calibrateCount = 0;
        needCalibrate = false;
        sensorDirection = new DirectionReading();
        gyroDirection = new DirectionReading();
        fusedDirection = new DirectionReading();
        gpsDirection = new DirectionReading();
        output = new NaviDirectionReading();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (thread != null) {
            HandlerThreadManager.release("navi_direction_thread");
        }
    }

    final void removeListener(NaviDirectionListener listener) {
        listeners.remove(listener);
    }

    // 1: magnetic field looks good; -998: not started; -999: no valid data; -10 and -5: poor field
    public static int getMagneticState() {
        // Checks run from hardest failure to mildest, and the order matters: any state giving -10
        // (average above 95 or spread above 40) would also fail the -5 test. Example: average 50,
        // max 60, min 45 gives spread 15 and, with inclination -60, returns 1. With min 35 the
        // spread is 25 and the result is -5.
        MagneticFieldMonitor os = MagneticFieldMonitor.getInstance();
        if (!os.started) {
            return -998;
        }

        if (!os.valid) {
            return -999;
        }

        if (os.avgMagnitude > 95 || (os.maxMagnitude - os.minMagnitude) > 40) {
            return -10;
        }

        if (os.avgMagnitude < 20 || os.avgMagnitude > 70 || (os.maxMagnitude - os.minMagnitude) > 20) {
            return -5;
        }

        if (os.avgInclination > 0 || os.avgInclination < -90) {
            // 角度大约不在 -90 到 0 之间肯定不太好
            return -5;
        }
        return 1;
    }

    /**
     * Hosts both update loops on the looper it is built with. owner is the enclosing instance, so
     * every read and write goes to NaviDirection's current fields.
     */
    final class NaviHandler extends Handler {
        private NaviDirection owner;
        static final int MSG_UpdateNaviDirection = 5001;
        static final int MSG_UpdateFusedDirection = 5002;

        NaviHandler(Looper looper) {
            super(looper);
            owner = NaviDirection.this;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            try {
                if (msg.what == MSG_UpdateNaviDirection) {
                    // Dropping any pending copy before scheduling the next keeps exactly one tick
                    // queued. Scheduling before the work means an exception below does not end the
                    // loop.
                    removeMessages(MSG_UpdateNaviDirection);
                    sendEmptyMessageDelayed(MSG_UpdateNaviDirection, 500);

                    boolean moving = isMoving();
                    DirectionReading gpsDir = owner.gpsDirection;
                    DirectionReading sensorDir = owner.sensorDirection;
                    DirectionReading fuseDir = owner.fusedDirection;
                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.INFO, TAG, "pose:" + owner.mode + ",mov:" + moving + ",gps:"
                                + gpsDir.isValid(), null);
                    }

                    boolean gpsEnabled = ConfigManager.getInstance().getBoolean("enable_nav_gps_direction");
                    boolean fusedEnabled = ConfigManager.getInstance().getBoolean("enable_nav_fused_direction");
                    boolean error;
                    // Source priority is fused (stable mode plus config flag), then GPS while
                    // moving (config flag), then sensor, then GPS regardless of motion or flag.
                    // Example: standing still with valid sensor and GPS readings picks sensor.
                    if (isStableMode() && fuseDir.isValid() && fusedEnabled) {
                        owner.output.update(fuseDir.degree, fuseDir.accuracy, "fused");
                        error = false;
                    } else if (moving && gpsDir.isValid() && gpsEnabled) {
                        owner.output.update(gpsDir.degree, gpsDir.accuracy, "gps");
                        error = false;
                    } else if (sensorDir.isValid()) {
                        owner.output.update(sensorDir.degree, sensorDir.accuracy, "sensor");
                        error = false;
                    } else if (gpsDir.isValid()) {
                        owner.output.update(gpsDir.degree, gpsDir.accuracy, "gps");
                        error = false;
                    } else {
                        error = true;
                        Logger.log(Log.INFO, TAG, "invalid navi direction calculate", null);
                    }

                    if (!error) {
                        // Calibration hysteresis runs only on ticks that produced a heading. In
                        // the normal state, a tick with sensor accuracy 3 and no reversal lowers
                        // the count (not below 0), and any other tick raises it. Eight net bad
                        // ticks, at least 4 s at 500 ms, enter the calibrate state.
                        if (!owner.needCalibrate) {
                            if (owner.sensorDirection.accuracy == 3 && !isDirectionReversed()) {
                                if (owner.calibrateCount > 0) {
                                    owner.calibrateCount--;
                                }
                            } else {
                                owner.calibrateCount++;
                            }

                            if (owner.calibrateCount >= 8) {
                                owner.needCalibrate = true;
                                owner.calibrateCount = 0;
                                Logger.log(Log.INFO, TAG, "navi direction need calibrate", null);
                            }
                        } else {
                            // While calibrating, sensor accuracy is not checked. Each tick without
                            // a sensor/GPS reversal counts toward leaving, each reversal counts
                            // back, and six net good ticks clear the flag.
                            if (!isDirectionReversed()) {
                                owner.calibrateCount++;
                            } else {
                                if (owner.calibrateCount > 0) {
                                    owner.calibrateCount--;
                                }
                            }

                            if (owner.calibrateCount >= 6) {
                                owner.needCalibrate = false;
                                owner.calibrateCount = 0;
                                Logger.log(Log.INFO, TAG, "navi direction don't need calibrate",
                                        null);
                            }
                        }

                        NaviDirectionReading output = owner.output;
                        int magState = getMagneticState();
                        // Accuracy -1 marks the already-updated output as unreliable for this
                        // delivery. That happens when set_enable_mag_conf is on and the magnetic
                        // state is poor, or when calibration is pending while standing still.
                        if ((ConfigManager.getInstance().getBoolean("set_enable_mag_conf") && magState != 1) ||
                                (owner.needCalibrate && !isMoving())) {
                            output.accuracy = -1;
                        }
                        // listeners is copy-on-write, so a listener removed during delivery does
                        // not disturb this iteration.
                        if (owner.listeners.size() > 0) {
                            for (NaviDirectionListener listener : owner.listeners) {
                                listener.onDirection(owner.output);
                            }
                        }
                    }
                    return;
                }

                if (msg.what == MSG_UpdateFusedDirection) {
                    removeMessages(MSG_UpdateFusedDirection);
                    // Same self-rescheduling pattern as the navi loop, at 40 ms.
                    sendEmptyMessageDelayed(MSG_UpdateFusedDirection, 40);

                    // fuse
                    DirectionReading output = new DirectionReading();
                    DirectionReading gpsDir = owner.gpsDirection;
                    DirectionReading sensorDir = owner.sensorDirection;
                    // Same priority as the navi loop, without the fused source and without the
                    // config flags.
                    if (isMoving() && gpsDir.isValid()) {
                        output = gpsDir;
                    } else if (sensorDir.isValid()) {
                        output = sensorDir;
                    } else if (gpsDir.isValid()) {
                        output = gpsDir;
                    }

                    if (output.isValid()) {
                        // The filter angle is advanced by how much gyroDirection changed since the
                        // previous tick.
                        double curAngle = Math.toRadians(output.degree);
                        double lastAngle = Math.toRadians(owner.gyroDirection.degree);
                        if (isStableMode()) {
                            owner.headingFilter.update(curAngle, lastAngle);
                        } else {
                            // advance the estimate by the reference change, then blend in the current angle
                            AngleFilter filter = owner.headingFilter;
                            // The first valid tick seeds the estimate with the raw heading and
                            // records the current gyro angle as the reference.
                            if (!filter.initialized) {
                                filter.angle = curAngle;
                                filter.referenceAngle = lastAngle;
                                filter.initialized = true;
                            } else {
                                // Example: angle 0, reference 0, gyro 0.1 rad and raw heading 0.3
                                // rad predict 0.1, and weighting 0.9 and 0.1 on the unit circle
                                // gives about 0.12 rad. Summing sines and cosines instead of
                                // angles keeps 350° and 10° blending near 0° rather than 180°.
                                filter.angle = Math.atan2(
                                        0.9 * Math.sin(filter.angle + lastAngle - filter.referenceAngle)
                                                + 0.09999999999999998 * Math.sin(curAngle),
                                        0.9 * Math.cos(filter.angle + lastAngle - filter.referenceAngle)
                                                + 0.09999999999999998 * Math.cos(curAngle));
                                // Storing the reference makes the next tick add only the gyro
                                // change since this one.
                                filter.referenceAngle = lastAngle;
                            }
                        }

                        double angle = Math.toDegrees(owner.headingFilter.angle);
                        // atan2 yields -180..180 degrees. Example: -30 becomes 330.
                        angle = angle < 0 ? angle + 360 : angle;

                        // The fused heading is always reported with accuracy 3.
                        owner.fusedDirection.update(angle, 3);
                    } else {
                        // With no valid source the filter is cleared, so the next valid reading
                        // reseeds it instead of blending with a stale angle.
                        AngleFilter filter = owner.headingFilter;
                        filter.angle = 0.0;
                        filter.referenceAngle = 0.0;
                        filter.initialized = false;
                        owner.fusedDirection.reset();
                    }
                }
            } catch (Exception e) {
                // Exceptions from either branch are logged and swallowed. The loop still continues
                // because the next tick was scheduled first.
                Logger.logError(TAG, "handle message error. ", e);
            }
        }

        /**
         * A null arState or type 0 uses the stricter GPS speed test. Otherwise type 1 with
         * confidence ≥ 0.9 always means not moving, and any other state needs the looser test.
         */
        private boolean isMoving() {
            ArData2 as = owner.arState;
            if (as != null && as.getType() != 0) {
                return ((as.getType() != 1 || as.getConfidence() < 0.9) && isGpsMovingSlow());
            }

            return isGpsMoving();
        }

        private boolean isGpsMoving() {
            // Fewer than three stored fixes counts as not moving, whatever their speeds.
            if (owner.locations.size() < 3) {
                return false;
            }

            int activeCount = 0;
            synchronized (owner.lock) {
                for (Location location : owner.locations) {
                    // Only fixes under 5 s old count. Speed in m/s must exceed 3, or 1.5 with
                    // accuracy of 6 m or better, or 1.0 with accuracy of 4 m or better, and two
                    // such fixes suffice. Example: 2.0 m/s at ±5 m and 1.2 m/s at ±3 m both count.
                    if ((System.currentTimeMillis() - location.getTime()) < 5000L) {
                        if (location.getSpeed() > 3.0f) {
                            activeCount++;
                        } else if (location.getSpeed() > 1.5 && location.getAccuracy() <= 6) {
                            activeCount++;
                        } else if (location.getSpeed() > 1.0 && location.getAccuracy() <= 4) {
                            activeCount++;
                        }
                    }
                }
            }

            return activeCount >= 2;
        }

        private boolean isGpsMovingSlow() {
            if (owner.locations.size() < 3) {
                return false;
            }

            int activeCount = 0;
            synchronized (owner.lock) {
                for (Location location : owner.locations) {
                    // Looser tiers than isGpsMoving: above 3 m/s, or above 0.8 m/s with accuracy
                    // of 6 m or better. Example: 1.0 m/s at ±5 m counts here but not there.
                    if ((System.currentTimeMillis() - location.getTime()) < 5000L) {
                        if (location.getSpeed() > 3.0) {
                            activeCount++;
                        } else if (location.getSpeed() > 0.8 && location.getAccuracy() <= 6) {
                            activeCount++;
                        }
                    }
                }
            }

            return activeCount >= 2;
        }

        /**
         * Stable mode enables the fused source, delegates blending to headingFilter.update and
         * turns on the reversal check.
         */
        private boolean isStableMode() {
            return owner.mode == 8081;
        }

        private boolean isDirectionReversed() {
            // Outside stable mode, when not moving, or when a reading is invalid, this reports no
            // reversal. In those cases the calibration counter sees no reversal either.
            if (isStableMode() && owner.sensorDirection.isValid() && isMoving()
                    && owner.gpsDirection.isValid()) {
                return Math.abs(AppUtils.angleDifference(owner.sensorDirection.degree, owner.gpsDirection.degree))
                        > 90;
            }
            return false;
        }
    }
}
