/*
 * Lazily builds one process-wide coordinator that links a route feed to two dead-reckoning back
 * ends: the simple engine in drEngine and the PDR core inside navDr, plus the direction manager.
 * start subscribes an anonymous feed listener, and route events then drive each back end, each
 * behind its own ConfigManager flag that is read when the event arrives. onStart brings the
 * enabled back ends up on their own handler threads and hands them the route. onPoints and
 * onTypeChanged update only the simple engine, and onStop tears both down. Location and result
 * listeners are passed straight through to drEngine and navDr.
 */
package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.tencentmap.lbssdk.service.wbn;

import java.util.ArrayList;

public class DeadReckoningManager {
    public static final String TAG = DeadReckoningManager.class.getSimpleName();
    private NaviRouteFeed routeFeed;
    public NaviDirectionManager directionManager;
    public DrEngine drEngine;
    public WbNaviDr navDr;

    /**
     * volatile so that the double-checked locking in getInstance cannot expose a partly built
     * instance to another thread.
     */
    private static volatile DeadReckoningManager instance;

    private DeadReckoningManager(Context context) {
        directionManager = NaviDirectionManager.getInstance(context);
        drEngine = new DrEngine(context);
        routeFeed = new NaviRouteFeed();
        navDr = WbNaviDr.getInstance(context);
    }

    /**
     * The context is used only by the first call that creates the instance; later calls return
     * that instance whatever context they pass. A null context throws even when the instance
     * already exists.
     */
    public static DeadReckoningManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (instance == null) {
            synchronized (DeadReckoningManager.class) {
                if (instance == null) {
                    instance = new DeadReckoningManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the direction manager with the caller's handler, then the route feed, and subscribes
     * the listener last, so route events reach the back ends only through listener.
     */
    public final void start(Handler directionHandler) {
        directionManager.startDirection(directionHandler);
        routeFeed.start();
        routeFeed.addListener(listener);
    }

    /**
     * Calls listener.onStop directly before unsubscribing, so both back ends shut down even if the
     * feed never sends a stop. drEngine.stop runs again afterwards; if onStop already stopped the
     * engine, this second call only logs "is not started" and returns.
     */
    public final void stop() {
        listener.onStop();
        directionManager.stopDirection();
        drEngine.stop();
        routeFeed.removeListener(listener);
        routeFeed.stop();
    }

    public final void addLocationListener(DrLocationListener listener) {
        drEngine.addListener(listener);
    }

    public final void removeLocationListener(DrLocationListener listener) {
        drEngine.removeListener(listener);
    }

    public final void addResultListener(DrResultListener listener) {
        navDr.addResultListener(listener);
    }

    private NaviRouteFeed.FeedListener listener = new NaviRouteFeed.FeedListener() {
        @Override
        public void onStart(int naviType, ArrayList<GeoPoint> naviPoints) {
            directionManager.startNavi();
            // Inline start of DrEngine, guarded by engine.started so it runs once per start; the
            // route is applied below in either case.
            if (ConfigManager.getInstance().getBoolean("enable_walk_cycle_simple_dr")) {
                DrEngine engine = drEngine;
                if (engine.started) {
                    Logger.log(Log.INFO, DrEngine.TAG, "already started", null);
                } else {
                    engine.sensorHub.addListener(engine.arDataListener);
                    // The DR handler and the sensor handler are both built on this thread's
                    // looper, so the one-second check and the 40 ms sampling loop share one
                    // thread.
                    HandlerThread thread = HandlerThreadManager.acquire("wb_impl_thread");
                    engine.handler = engine.new DrHandler(thread.getLooper());
                    SensorTracker tracker = engine.sensorTracker;
                    Looper looper = thread.getLooper();
                    tracker.sensorHandler = new SensorTracker.SensorHandler(looper);
                    // A failure to register any sensor is logged and swallowed. The engine still
                    // starts, and the sensor handler reports 9999 values for any sensor that never
                    // delivers an event.
                    try {
                        SensorRegistry.register(Sensor.TYPE_ROTATION_VECTOR, 25000, tracker.sensorHandler);
                        SensorRegistry.register(Sensor.TYPE_GYROSCOPE, 25000, tracker.sensorHandler);
                        SensorRegistry.register(Sensor.TYPE_MAGNETIC_FIELD, 25000, tracker.sensorHandler);
                        SensorRegistry.register(Sensor.TYPE_ACCELEROMETER, 25000, tracker.sensorHandler);
                    } catch (Throwable e) {
                        Logger.error("SEN_P_E", "REGISTER ERR");
                    }
                    // Message 4001 starts SensorHandler's self-repeating 40 ms sampling loop after
                    // 100 ms, and 6001 starts DrHandler's one-second check loop.
                    Logger.sendDelayed(tracker.sensorHandler, 4001, 100L);
                    engine.handler.sendEmptyMessage(6001);
                    Logger.log(Log.INFO, DrEngine.TAG, "start up", null);
                    engine.started = true;
                    wbn.sa(0, 0.0);
                }
                // Must come after engine.handler is assigned, because setNaviLine posts the route
                // to that handler. naviPoints must also be non-empty, since setNaviLine reads its
                // first point.
                drEngine.setNaviLine(naviPoints, naviType);
            }
            if (ConfigManager.getInstance().getBoolean("enable_wb_navi_dr")) {
                PdrCore core = navDr.core;
                // Start result logged below: -2 already started, -3 sensor registration failed, -1
                // core not ready, 0 started.
                int code;
                if (core.started) {
                    code = -2;
                } else {
                    HandlerThread thread = HandlerThreadManager.acquire("tc_pdr_thread");
                    core.handler = new PdrCore.PdrHandler(thread.getLooper(), core);
                    if (!core.registerSensors()) {
                        code = -3;
                    } else if (!core.ready) {
                        code = -1;
                    } else {
                        Logger.sendDelayed(core.handler, 4004, 0L);
                        core.started = true;
                        code = 0;
                    }
                }
                // The route is posted to the core's handler in every outcome, including -2, where
                // the handler left by the earlier start is reused.
                Message message = core.handler.obtainMessage();
                message.what = 4006;
                message.obj = naviPoints;
                message.arg1 = naviType;
                Logger.sendMessageDelayed(core.handler, message, 0L);
                Logger.log(Log.INFO, TAG, "start dr code = " + code, null);
            }
        }

        @Override
        public void onPoints(ArrayList<GeoPoint> naviPoints) {
            if (ConfigManager.getInstance().getBoolean("enable_walk_cycle_simple_dr")) {
                // Unlike onStart, this passes ModuleRegistry.defaultMode as the route type rather
                // than the current type.
                drEngine.setNaviLine(naviPoints, ModuleRegistry.defaultMode);
            }
        }

        @Override
        public void onTypeChanged(int naviType) {
            if (ConfigManager.getInstance().getBoolean("enable_walk_cycle_simple_dr")) {
                // Changes only the stored type, without the lock and without resending the route.
                // The new type is used when startDr next resends the route.
                drEngine.naviType = naviType;
            }
        }

        @Override
        public void onStop() {
            directionManager.stopNavi();
            if (ConfigManager.getInstance().getBoolean("enable_walk_cycle_simple_dr")) {
                drEngine.stop();
            }
            PdrCore core;
            // Skipped when the core holds no handler, so a repeated onStop is a no-op for this path;
            // a start that failed after taking the thread is undone here too.
            if (ConfigManager.getInstance().getBoolean("enable_wb_navi_dr") && (core = navDr.core).handler != null) {
                // The callback is cleared and the handler unregistered from sensors before its
                // queue is drained, so the message posted next is the last one queued for it.
                core.callback = null;
                core.sensorManager.unregisterListener(core.handler);
                if (core.handler != null) {
                    core.handler.removeCallbacksAndMessages(null);
                    core.handler.sendEmptyMessage(4002);
                    core.handler = null;
                }
                core.started = false;
            }
        }
    };

    public interface DrResultListener {
        void onResult(DrResult result);
    }

    public interface DrLocationListener {
        void onLocation(Location location);
    }
}
