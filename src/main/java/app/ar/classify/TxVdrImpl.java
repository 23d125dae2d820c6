/*
 * Runs the VDR engine and turns its output into Location callbacks for registered listeners. start
 * adds a listener, binds output to the caller's looper and starts this task on the "th_tx_vdr"
 * thread. onStart then starts the GPS and motion-sensor providers and observes them. update
 * receives each provider SensorInfo and forwards it as message 1001 to VdrProxy. GPS fixes also
 * reschedule gpsTask on the output handler. gpsTask reads the filter state, reports status changes
 * and publishes either the filter position or a recent GPS fix. Install angle and biases are
 * restored from preferences on start and saved on stop and periodically. Removing the last
 * listener stops everything.
 */
package app.ar.classify;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade for VDR (Vehicle Dead Reckoning).
 * Bridges sensor data collection, GPS filtering, and location report.
 */
public final class TxVdrImpl extends BaseTask implements ModuleRegistry.ModuleListener, Observer {

    /**
     * Copy-on-write list, so gpsTask and status callbacks can iterate while listeners are added or
     * removed from other threads.
     */
    public CopyOnWriteArrayList<VdrListener> listeners;
    /**
     * Handler on the looper passed to start; gpsTask and all listener callbacks run on it, not on
     * the engine thread.
     */
    public Handler handler;
    public Runnable gpsTask;
    public AndSensorPro sensorProvider;

    private SensorLogger debugLog;
    private GpsProvider gpsProvider;
    private VdrProxy vdrProxy;
    private volatile int vdrStatus;
    /**
     * One Location object reused for every report, so listeners receive the same instance each
     * time.
     */
    private Location outLocation;
    /**
     * Most recent GPS fix, copied in update; read by gpsTask as a fallback while it is under 3
     * seconds old.
     */
    private volatile SensorInfo lastGpsInfo;

    public TxVdrImpl(Context context) {
        listeners = new CopyOnWriteArrayList<>();
        lastGpsInfo = null;

        AppContext.init(context);
        sensorProvider = new AndSensorPro(context);
        gpsProvider = new GpsProvider();
        vdrProxy = new VdrProxy();
        outLocation = new Location("gps");

        gpsTask = new Runnable() {
            @Override
            public void run() {
                // Unless gpsOnly is set, the task reposts itself first, so the periodic loop
                // continues even if the rest of this run throws.
                if (!Config.options.gpsOnly) {
                    Logger.removeCallbacks(handler, gpsTask);
                    Logger.post(handler, gpsTask, Config.options.getDelay());
                }

                double[] snapshot = vdrProxy.getFilterState();
                // Index 7 of the filter state is the VDR status; a null state, as returned before
                // VdrProxy.startUp or after shutdown, maps to -1.
                int newStatus = snapshot == null ? -1 : (int) snapshot[7];

                // Report status change
                if (vdrStatus != newStatus) {
                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.DEBUG, "TxVdrImpl", new StringBuilder().append("vdr status changed:").append(vdrStatus).append(",").append(newStatus).toString(), null);
                    }
                    vdrStatus = newStatus;
                    for (VdrListener l : listeners) {
                        l.onVdrStatus(vdrStatus, Config.statusDescriptions.get(vdrStatus));
                    }
                    // Save VDR params shortly after reaching status 1
                    if (newStatus == 1) {
                        // The first save comes 10 seconds after status 1 is reached; handling 1003
                        // then reschedules it every 5 minutes.
                        sendDelayed(1003, 10000L);
                    }
                }

                // A latitude within 1e-08 of zero is taken to mean the filter has no position yet.
                boolean hasSnapshot = snapshot != null && !Logger.near(snapshot[1], 0.0, 1e-08);
                SensorInfo gpsInfo = lastGpsInfo;
                // A fix counts as fresh only if it is under 3000 ms old; for example, a fix
                // stamped 2500 ms ago qualifies and one 3100 ms ago does not.
                boolean hasGps = gpsInfo != null && System.currentTimeMillis() - gpsInfo.timestamp < 3000L;
                if (hasSnapshot || hasGps) {
                    // The provider is reset on every run because the reused outLocation may still
                    // carry "network" from an earlier status 2 report.
                    outLocation.setProvider("gps");

                    if (hasSnapshot) {
                        outLocation.setTime((long) snapshot[0]);
                        outLocation.setLatitude(snapshot[1]);
                        outLocation.setLongitude(snapshot[2]);
                        outLocation.setAltitude(snapshot[3]);
                        outLocation.setAccuracy((float) snapshot[4]);
                        outLocation.setSpeed((float) snapshot[5]);
                        outLocation.setBearing((float) snapshot[6]);

                        // Status 2 is reported with the network provider
                        if (snapshot[7] == 2) {
                            outLocation.setProvider("network");
                        }
                    } else {
                        // Fallback: use the last GPS fix
                        outLocation.setTime(gpsInfo.timestamp);

                        // For a GPS fix, values holds altitude, accuracy, speed and bearing at
                        // indexes 0 to 3, and position holds latitude and longitude.
                        double[] tmp = gpsInfo.position;
                        float[] raw = gpsInfo.values;
                        // Config.inverseTransform selects the direction of conversion; the result
                        // lands in the shared CoordinateTransform.scratchPoint and is read back
                        // right away.
                        if (Config.inverseTransform) {
                            CoordinateTransform.gcj02ToWgs84(CoordinateTransform.scratchPoint, tmp[0], tmp[1]);
                        } else {
                            CoordinateTransform.wgs84ToGcj02(CoordinateTransform.scratchPoint, tmp[0], tmp[1]);
                        }
                        outLocation.setLatitude(CoordinateTransform.scratchPoint.latitude);
                        outLocation.setLongitude(CoordinateTransform.scratchPoint.longitude);
                        outLocation.setAltitude(raw[0]);
                        outLocation.setAccuracy(raw[1]);
                        outLocation.setSpeed(raw[2]);
                        outLocation.setBearing(raw[3]);
                    }

                    // Extras are created once and then reused, so keys from earlier reports
                    // persist unless cleared below.
                    if (outLocation.getExtras() == null) {
                        outLocation.setExtras(new Bundle());
                    }
                    Bundle extras = outLocation.getExtras();
                    // The raw GPS position is attached only while the fix is fresh; otherwise
                    // clear removes stale gps_* keys before the status keys are written again.
                    if (gpsInfo != null && System.currentTimeMillis() - gpsInfo.timestamp < 3000L) {
                        extras.putDouble("gps_lat", gpsInfo.position[0]);
                        extras.putDouble("gps_lng", gpsInfo.position[1]);
                        extras.putDouble("gps_acc", gpsInfo.values[1]);
                    } else {
                        extras.clear();
                    }
                    extras.putInt("vdr_status", newStatus);
                    extras.putString("vdr_status_desc", Config.statusDescriptions.get(newStatus));

                    if (Config.options.isLogEnabled()) {
                        SensorLogger.log("VDR_L", String.format(Locale.ENGLISH, "%d,%s,%.8f,%.8f,%.2f,%.2f,%.2f,%.2f",
                                outLocation.getTime(), outLocation.getProvider(),
                                outLocation.getLatitude(), outLocation.getLongitude(),
                                outLocation.getAltitude(), outLocation.getAccuracy(),
                                outLocation.getSpeed(), outLocation.getBearing()));
                    }

                    for (VdrListener l : listeners) {
                        l.onVdrLocation(outLocation);
                    }
                }
            }
        };
    }

    private static TxVdrImpl instance;

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static synchronized TxVdrImpl getInstance(Context context) {
        if (instance == null) {
            instance = new TxVdrImpl(context);
        }
        return instance;
    }

    public static String getVersion() {
        return ModuleConstants.SDK_VERSION;
    }

    /**
     * Tied to the task handler from BaseTask, not to the output handler field.
     */
    public boolean isRunning() {
        return getHandler() != null;
    }

    public void setOptions(VdrOptions options) {
        Config.options = options;
    }

    /** Adds the listener, outputs on the looper and starts the engine on its own thread. */
    public int start(VdrListener listener, Looper looper) {
        // Each call replaces the output handler, so every listener is called back on the looper of
        // the latest start call.
        listeners.add(listener);
        handler = new Handler(looper);
        return start(HandlerThreadManager.acquire("th_tx_vdr").getLooper());
    }

    public void stop(VdrListener listener) {
        removeListener(listener);
    }

    /** Unregister callback. Pass {@code null} to remove all. */
    public final void removeListener(VdrListener listener) {
        // Passing null clears every listener; once none remain, the engine stops after 100 ms and
        // its thread is released after 200 ms.
        if (listener == null) {
            listeners.clear();
        } else {
            listeners.remove(listener);
        }
        if (listeners.size() == 0) {
            stopDelayed(100L);
            HandlerThreadManager.releaseDelayed("th_tx_vdr", 200L);
            // Pending output-side work is cancelled and the handler dropped, so a gpsTask already
            // queued cannot post again through it.
            Logger.cancelMessages(handler);
            handler = null;
        }
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            case 1001:
                // Every provider reading reaches the engine here, on the engine thread, in the
                // order update queued them.
                vdrProxy.setSensorInfo((SensorInfo) message.obj);
                break;
            case 1002:
                onStop();
                // Restart after an accelerometer gap: a full stop and start on the same looper,
                // which also resaves and then restores the calibration parameters.
                onStart(getHandler().getLooper());
                break;
            case 1003: {
                // Periodically save VDR params, every 5 minutes
                Handler h = getHandler();
                // Removing queued 1003 messages first keeps a single chain of periodic saves, even
                // when status 1 is reached more than once.
                Logger.removeMessages(h, 1003);

                saveVdrParams();
                sendDelayed(1003, 5 * 60 * 1000L);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int onStart(Looper looper) {
        // Clearing lastSensorTime stops the first accelerometer sample after a restart from
        // looking like a gap and triggering another restart.
        lastSensorTime = 0;
        vdrStatus = Integer.MIN_VALUE;

        // The "th_loc_extra" thread hosts the GPS provider and the debug log; motion sensors get
        // their own "th_loc_sensor" thread.
        HandlerThread extraThread = HandlerThreadManager.acquire("th_loc_extra");
        if (Config.options.isLogEnabled()) {
            debugLog = new SensorLogger();
            debugLog.start(extraThread.getLooper());
        }

        // Skip sensor startup when gpsOnly is set
        if (!Config.options.gpsOnly) {
            HandlerThread sensorThread = HandlerThreadManager.acquire("th_loc_sensor");

            int gpsCode = startSensor(gpsProvider, extraThread.getLooper());
            // With a null task, startSensor returns -2, so netCode is always -2 and
            // stopSensor(null) in onStop does nothing.
            int netCode = startSensor(null, sensorThread.getLooper());
            int sensCode = startSensor(sensorProvider, sensorThread.getLooper());

            if (Logger.isLogEnabled()) {
                Logger.log(Log.DEBUG, "TxVdrImpl", new StringBuilder().append("start errCode:gp[").append(netCode).append("]").append(",gps[").append(gpsCode).append("]").append(",sensor[").append(sensCode).append("]").toString(), null);
            }

            // Only a GPS start result of 1 aborts startup, before the engine starts or the module
            // is registered; a sensor result of 1 is just logged.
            if (gpsCode == 1) {
                return 1;
            }
        }

        vdrProxy.startUp();

        // Restore config
        if (Config.options.isParamsEnabled()) {
            // Stored strings are passed as they are; setConfigToCore ignores empty ones, so a
            // first run with nothing saved leaves the defaults.
            SharedPreferences prefs = PrefsUtil.getPreferences("LocationSDK");
            String installAngle = PrefsUtil.getString(prefs, "SET_VDR_INSTALL_ANGLE_VALUE", "");
            String accGyrBias = PrefsUtil.getString(prefs, "SET_VDR_ACC_GYR_BIAS", "");
            VdrProxy.setConfigToCore(1, installAngle);
            VdrProxy.setConfigToCore(2, accGyrBias);
            if (Logger.isLogEnabled()) {
                Logger.log(Log.DEBUG, "TxVdrImpl", new StringBuilder().append("read vdr params: install angle [").append(installAngle).append("],accGyrBias [").append(accGyrBias).append("]").toString(), null);
            }
        } else {
            if (Logger.isLogEnabled()) {
                Logger.log(Log.DEBUG, "TxVdrImpl", "read vdr params ignored.", null);
            }
        }

        // Registration lets onEvent receive events; it happens only after a successful start.
        ModuleRegistry.register(this);
        return 0;
    }

    @Override
    public void onStop() {
        ModuleRegistry.unregister(this);

        // Parameters are saved while the engine is still running, before it is reset and shut
        // down.
        saveVdrParams();

        vdrProxy.reset();
        vdrProxy.shutdown();

        stopSensor(gpsProvider);
        stopSensor(sensorProvider);
        stopSensor(null);
        stopSensor(debugLog);

        Logger.cancelMessages(getHandler());

        // th_loc_sensor is released only when gpsOnly is off, matching the condition under which
        // onStart acquired it.
        if (!Config.options.gpsOnly) {
            HandlerThreadManager.release("th_loc_sensor");
        }
        HandlerThreadManager.release("th_loc_extra");
        debugLog = null;
        lastGpsInfo = null;
    }

    @Override
    public String getName() {
        return "TxVdrImpl";
    }

    @Override
    public void onEvent(int eventId, Object data) {
        // Event 10 carries navigation data
        if (eventId == 10 && Config.options.isLogEnabled()) {
            // Event 10 data is a String array; its first two entries are logged joined with "@".
            String[] pair = (String[]) data;
            SensorLogger.log("NaviData", new StringBuilder().append(pair[0]).append("@").append(pair[1]).toString());
        }
    }

    private volatile long lastSensorTime = 0L; // Last accelerometer timestamp

    @Override
    public void update(Observable source, Object data) {
        // Every provider reading, GPS fixes included, is queued to the engine thread before the
        // type checks below.
        Logger.sendMessage(getHandler(), 1001, 0, 0, data);

        SensorInfo info = (SensorInfo) data;
        if (info.type == 4) {
            // Capture GPS fix for timeout fallback; a fresh copy each time, so the handler thread
            // never reads a fix while it is being overwritten
            if (ObjectStore.get("set_is_vdr_use_gps", true)) {
                // Whether fixes are kept for the fallback depends on the "set_is_vdr_use_gps"
                // flag, which defaults to true.
                lastGpsInfo = info.copy();
            }
            if (!Config.options.gpsOnly) {
                // Each fix moves gpsTask to 120 ms after the fix, so a report normally follows
                // each new fix shortly after.
                Logger.removeCallbacks(handler, gpsTask);
                Logger.post(handler, gpsTask, 120L);
            }
            return;
        }

        if (info.type == 1) {
            // Detect accelerometer sampling gaps > 1 s and trigger sensor restart
            long delta = Math.abs(info.timestamp - lastSensorTime);
            if (lastSensorTime != 0 && delta > 1000) {
                if (Logger.isLogEnabled()) {
                    Logger.log(Log.DEBUG, "TxVdrImpl", "msg reboot vdr. acc deltaT=" + delta, null);
                }
                AppUtils.sendWhatDelayed(getHandler(), 1002, 0L);
            }
            lastSensorTime = info.timestamp;
        }
    }

    // ── Sensor helpers ──────────────────────────────────────────────────────

    private int startSensor(BaseTask sensor, Looper looper) {
        // The observer is added after start returns and whatever the result, so even a provider
        // that failed to start stays observed.
        if (sensor != null) {
            int code = sensor.start(looper);
            sensor.addObserver(this);
            return code;
        }
        return -2;
    }

    private void stopSensor(BaseTask sensor) {
        if (sensor != null) {
            // The observer is removed before stopping, so readings emitted during shutdown no
            // longer reach update.
            sensor.deleteObserver(this);
            sensor.stop();
        }
    }

    // ── Static utilities ────────────────────────────────────────────────────

    /**
     * Check whether the device supports required hardware sensors.
     *
     * @return 0 = OK, 1 = Android version too low,
     *         2 = missing sensor, 3 = sensor sample rate too low
     */
    public static int checkSensorSupport(Context context) {
        // Any exception is treated as a missing sensor and returns 2.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return 1;
            }
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) {
                return 2;
            }
            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (!AppUtils.allNonNull(acc, gyro)) {
                return 2;
            }
            // Minimum delays are in microseconds; a result of 3 means either sensor's fastest
            // period is longer than 43478.
            if (acc.getMinDelay() > 43478 || gyro.getMinDelay() > 43478) {
                return 3;
            }
            return 0;
        } catch (Throwable t) {
            return 2;
        }
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    /** Serialize install angle + bias to SharedPreferences so they are restored on start. */
    private static void saveVdrParams() {
        // Returns at once when parameter persistence is disabled, so nothing is written.
        if (!Config.options.isParamsEnabled()) return;

        SharedPreferences prefs = PrefsUtil.getPreferences("LocationSDK");

        // With no install angle yet, an empty string is stored, which setConfigToCore skips on the
        // next start.
        String angleStr = "";
        if (InstallAngleCalibrator.installAngle != null) {
            // The time, the angle and its error are joined with semicolons, the layout that
            // VdrProxy.applyConfig splits for type 1.
            angleStr = System.currentTimeMillis() + ";"
                    + ArrayUtils.toString(InstallAngleCalibrator.installAngle, 6, false) + ";"
                    + Logger.formatDecimal(InstallAngleCalibrator.installAngleError, 6);
        }

        // Accelerometer bias then gyroscope bias, comma-joined, read back by applyConfig type 2
        // from six comma-split values.
        String biasStr = ArrayUtils.toString(Config.calibration.accBias, 8, false) + ","
                + ArrayUtils.toString(Config.calibration.gyroBias, 8, false);

        PrefsUtil.putString(prefs, "SET_VDR_INSTALL_ANGLE_VALUE", angleStr);
        PrefsUtil.putString(prefs, "SET_VDR_ACC_GYR_BIAS", biasStr);

        if (Logger.isLogEnabled()) {
            Logger.log(Log.DEBUG, "TxVdrImpl",
                    new StringBuilder().append("save vdr params: install angle [").append(angleStr)
                            .append("],accGyrBias [").append(biasStr).append("]").toString(), null);
        }
    }
}
