/*
 * Runs indoor PDR on one "tx_pdr" HandlerThread, wiring a SensorProvider and a PdrFusionProvider
 * together and relaying their output. Sensor events flow from sensorProvider into fusionProvider;
 * fusion events come back through onEvent, are posted to MainHandler as message 1003 and reach
 * each LocationListener2 on that thread. Fixes and AR data arriving through onLocation and
 * onArDataInfo go the other way: NlpHandler dispatches them to fusionListeners, which start fills
 * with both providers. The expected order is construct, start, then shutdown; start returns a
 * status code.
 */
package app.ar.classify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PdrManagerImpl implements FusionListener, DataListener2 {
    public MainHandler handler;
    public SensorProvider sensorProvider;
    public PdrFusionProvider fusionProvider;
    /**
     * Read by MainHandler on the tx_pdr thread while other threads may add or remove, hence the
     * copy-on-write list.
     */
    CopyOnWriteArrayList<LocationListener2> locationListeners;
    private CopyOnWriteArrayList<DataListener2> fusionListeners;
    /**
     * volatile so a running flag written by start or shutdown is seen by onEvent on other threads.
     */
    private volatile boolean running;
    private Context context;
    private HandlerThread handlerThread;
    private NlpHandler transferHandler;
    private BroadcastReceiver networkReceiver;

    public PdrManagerImpl(Context context) {
        this.running = false;
        this.sensorProvider = null;
        this.fusionProvider = null;
        // On a connectivity change that still has connectivity, posts 1005, which starts
        // MainHandler's upload cycle; start registers this receiver with the handler, so onReceive
        // runs on the tx_pdr thread.
        this.networkReceiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    try {
                        if (!intent.getBooleanExtra("noConnectivity", false) && PdrManagerImpl.this.handler != null) {
                            PdrManagerImpl.this.handler.sendEmptyMessage(1005);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        this.context = context;
        AppContext.init(context);
        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();

        }
        this.locationListeners = new CopyOnWriteArrayList<LocationListener2>();
        this.fusionListeners = new CopyOnWriteArrayList<DataListener2>();
        TraceLog.init(this.context);
        this.fusionProvider = new PdrFusionProvider(this.context);
        this.sensorProvider = new SensorProvider(this.context);
    }

    /**
     * Acts only if either provider is started. It posts status 1004 with arg1 4 and drops queued
     * transferHandler messages so no pending fix or AR data is dispatched after the stop.
     */
    public final void stopIndoor() {
        if (this.fusionProvider.started || this.sensorProvider.started) {
            TraceLog.logInfo("#GRIND#PdrManagerImpl", "stop indoor pdr");
            Logger.logEvent("PDR", "stop");
            this.sensorProvider.stop();
            this.fusionProvider.stop();
            if (this.handler != null) {
                Message message = this.handler.obtainMessage(1004);
                message.arg1 = 4;
                message.sendToTarget();
            }
            if (this.transferHandler != null) {
                this.transferHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Codes: 4 if already running, 1 below KitKat, 2 if a required sensor is missing, 100 if setup
     * throws, 0 on success; running becomes true only on the success path.
     */
    public final int start() {
        if (running) {
            return 4;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!checkSensors()) {
                return 2;
            }
            try {
                this.handlerThread = new HandlerThread("tx_pdr");
                this.handlerThread.start();
                this.handler = new MainHandler(this.handlerThread.getLooper(), (byte) 0);
                this.transferHandler = new NlpHandler(this.handlerThread.getLooper());
                TraceLog.startSession();
                TraceLog.logInfo("#GRIND#PdrManagerImpl", "provider start");
                // Listeners are wired before either provider starts, so events emitted from
                // onStart already have receivers.
                if (this.fusionProvider != null && this.sensorProvider != null) {
                    this.fusionProvider.addListener(this);
                    this.sensorProvider.addListener(this.fusionProvider);
                    this.addListener(this.fusionProvider);
                    this.addListener(this.sensorProvider);
                    this.fusionProvider.start(this.handler);
                    this.sensorProvider.start(this.handler);
                } else {
                    Logger.log("#GRIND#PdrManagerImpl", "mPdrFusionProvider or mSensorProvider is null");
                }
                try {
                    IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    // A failure to register is only logged and does not fail start.
                    this.context.registerReceiver(this.networkReceiver, intentFilter, null, this.handler);
                } catch (Throwable e) {
                    TraceLog.logException("#GRIND#PdrManagerImpl", "listenNetworkState: failed", e);
                }
                TraceLog.logInfo("#GRIND#PdrManagerImpl", "pdr status: [startup]");
            } catch (Throwable e) {
                return 100;
            }
        } else {
            return 1;
        }

        this.running = true;
        return 0;
    }

    /**
     * stopFusion detaches listeners and stops the providers before the thread and handler are
     * passed to AppUtils.quitLater and the fields are cleared; an unregister failure is swallowed.
     */
    public final void shutdown() {
        if (!this.running) {
            return;
        }
        this.stopFusion();
        TraceLog.logInfo("#GRIND#PdrManagerImpl", "pdr status: [shutdown]");
        AppUtils.quitLater(this.handlerThread, this.handler);
        this.handler = null;
        this.handlerThread = null;
        this.running = false;
        try {
            this.context.unregisterReceiver(this.networkReceiver);
        } catch (Throwable e) {

        }
    }

    /**
     * Duplicates and null are ignored.
     */
    public final void addLocationListener(LocationListener2 listener) {
        if (listener == null) {
            return;
        }
        if (this.locationListeners.contains(listener)) {
            return;
        }
        this.locationListeners.add(listener);
    }

    /**
     * Null clears all location listeners.
     */
    public final void removeLocationListener(LocationListener2 listener) {
        if (listener == null) {
            this.locationListeners.clear();
        } else {
            this.locationListeners.remove(listener);
        }

    }

    /**
     * Same duplicate and null rule as addLocationListener; fills the targets of dispatch.
     */
    private void addListener(DataListener2 listener) {
        if (listener == null) {
            return;
        }
        if (this.fusionListeners.contains(listener)) {
            return;
        }
        this.fusionListeners.add(listener);
    }

    /**
     * Iterates a snapshot of fusionListeners, so changes during a callback do not affect this
     * pass.
     */
    protected final void dispatch(DataInfoBase event) {
        Iterator<DataListener2> iterator = this.fusionListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onEvent(event);
        }
    }

    /**
     * Passes the default accelerometer, gyroscope, magnetic-field and rotation-vector sensors to
     * AppUtils.allNonNull; returns false if there is no SensorManager or any call throws.
     */
    private boolean checkSensors() {
        try {
            SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (AppUtils.allNonNull(new Object[]{accelerometer, gyroscope, magneticField, rotationVector})) {
                    return true;
                }
            }
        } catch (Throwable e) {
            return false;
        }

        return false;
    }

    /**
     * Only LocationResult events are handled, and only while running; the MainHandler hop makes
     * listener callbacks run on the tx_pdr thread. The result is traced even when handler is null.
     */
    @Override
    public final void onEvent(DataInfoBase event) {
        if (event == null) {
            return;
        }
        if (this.running) {
            if (event instanceof LocationResult) {
                if (Logger.isLogEnabled()) {
                    Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "timetick! " + System.currentTimeMillis() + " pdr location changed", null);
                }
                if (this.handler != null) {
                    Message message = this.handler.obtainMessage(1003);
                    message.obj = event;
                    message.sendToTarget();
                }
                TraceLog.logResult(((LocationResult) event));
            }
        }
    }

    @Override
    public final void onLocation(Location location, int coordinateType) {
        // The fix moves to the tx_pdr thread, where NlpHandler wraps it in a LocationFix with the
        // coordinate type and dispatches it.
        if (this.transferHandler != null) {
            Message message = this.transferHandler.obtainMessage(1103);
            message.obj = location;
            message.arg1 = coordinateType;
            message.sendToTarget();
        } else {
            // transferHandler is only null before the first start, because shutdown does not clear
            // it, so fixes arriving then are dropped.
            Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "transferHandler is null", null);
        }
    }

    @Override
    public final void onArDataInfo(ArDataInfo event) {
        // Posted as 1104 through Logger.sendMessage so NlpHandler dispatches it on the tx_pdr
        // thread, like location fixes.
        Logger.sendMessage(this.transferHandler, 1104, 0, 0, event);
    }

    /**
     * This object is detached from fusionProvider before the providers stop, so late fusion events
     * stop reaching onEvent; stopIndoor still does nothing if neither provider was started.
     */
    private void stopFusion() {
        this.fusionProvider.removeListener(this);
        this.sensorProvider.removeListener(this.fusionProvider);
        this.fusionListeners.clear();
        TraceLog.endSession();
        TraceLog.logInfo("#GRIND#PdrManagerImpl", "NLP PDR Fusion Stop.");
        this.stopIndoor();
    }

    /**
     * Runs on the tx_pdr looper and turns message 1103 (fix) and 1104 (AR data) into a dispatch to
     * fusionListeners; other codes are ignored.
     */
    final class NlpHandler extends Handler {
        private PdrManagerImpl owner;

        public NlpHandler(Looper looper) {
            super(looper);
            owner = PdrManagerImpl.this;
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1103: {
                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "timetick! " + System.currentTimeMillis() + " nlp location changed ", null);
                    }
                    Location location = (Location) message.obj;
                    int coordinateType = message.arg1;
                    // arg1 carries the coordinate type set by onLocation, so it is rebuilt
                    // together with the Location.
                    LocationFix result = new LocationFix(location, coordinateType);
                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "notify nlpDataInfo:" + result.toString(), null);
                    }
                    this.owner.dispatch(result);
                    break;
                }
                case 1104: {
                    ArDataInfo info = (ArDataInfo) message.obj;
                    this.owner.dispatch(info);
                    break;
                }
            }
        }
    }

    /**
     * Handles 1003 (location results to listeners), 1004 (status logging) and 1005 (periodic
     * upload) on the tx_pdr looper.
     */
    public final class MainHandler extends Handler {
        private PdrManagerImpl owner;

        private MainHandler(Looper looper) {
            super(looper);
            owner = PdrManagerImpl.this;
        }

        /**
         * The byte argument is unused; this overload only delegates to the private constructor.
         */
        MainHandler(Looper looper, byte ignored) {
            this(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1003: {
                    LocationResult result = (LocationResult) message.obj;
                    if (result != null) {
                        Iterator<LocationListener2> iterator = owner.locationListeners.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().onLocationChanged(result);
                            result.extras.getInt("motion_mode");
                        }
                        if (Logger.isLogEnabled()) {
                            Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "onPdrLocationChange listener size: " + owner.locationListeners.size(), null);
                        }
                        return;

                    } else return;

                }
                case 1004: {
                    int status = message.arg1;
                    Iterator<LocationListener2> iterator = this.owner.locationListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next();

                    }

                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.INFO, "#GRIND#PdrManagerImpl", "onPdrStatusUpdate: " + status, null);
                    }
                    break;
                }
                case 1005: {
                    // Pending 1005 messages are cleared first, so repeated connectivity broadcasts
                    // restart a single five-minute cycle instead of stacking several.
                    this.removeMessages(1005);
                    PdrUploader.uploadIfAllowed();
                    // Repeats every five minutes
                    this.sendEmptyMessageDelayed(1005, 300000);
                    break;
                }
            }
        }
    }
}
