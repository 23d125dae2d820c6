/*
 * Singleton that gathers headings from a sensor direction source, a pose detector and a
 * navigation-direction fuser, and passes sensor, GPS and navigation headings on to registered
 * navi-direction listeners. startDirection() comes first: it builds messageHandler on the caller's
 * looper and subscribes to the sensor source. startNavi() then starts the pose detector, the
 * navigation thread and the magnetic monitor, guarded by the started flag. Callbacks compare each
 * reading with the last one sent using isChanged(), pack changed ones into a Bundle as message
 * 6001 or 6003, and DirectionHandler unpacks them on the looper thread and calls each listener
 * under the manager's lock. stopDirection() unsubscribes, stops navigation and drops queued
 * messages.
 */
package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.map.geolocation.TencentDirectionListener;
import com.tencent.map.geolocation.TencentNaviDirectionListener;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NaviDirectionManager implements PoseDetector.StateListener, NaviDirection.NaviDirectionListener, ArDataListener, TencentDirectionListener {
  private static final String TAG = NaviDirectionManager.class.getSimpleName();

  /**
   * volatile is needed by the double-checked locking in getInstance so another thread never sees a
   * partly built instance.
   */
  private static volatile NaviDirectionManager instance;
  @NonNull public PoseDetector poseDetector;
  @NonNull public NaviDirection naviDirection;
  public boolean started;
  private SensorHub sensorHub;
  private SensorDirection sensorSource;

  private DirectionReading sensorDirection;
  public DirectionReading gpsDirection;
  private NaviDirectionReading naviReading;

  private NaviDirectionManager(Context context) {
    started = false;
    sensorDirection = new DirectionReading();
    gpsDirection = new DirectionReading();
    naviReading = new NaviDirectionReading();
    sensorSource = SensorDirection.getInstance();
    sensorHub = SensorHub.getInstance(context);
    poseDetector = new PoseDetector(context);
    naviDirection = new NaviDirection();
    // Any non-zero support result nulls sensorHub, and startNavi and stopNavi skip it when
    // null.
    if (SensorHub.checkSupport(context) != 0) {
      Logger.log(Log.INFO, TAG, "not support Ar", null);
      sensorHub = null;
    }
  }

  /**
   * Only the first call's context builds the singleton, and contexts passed later are ignored.
   */
  public static NaviDirectionManager getInstance(Context context) {
    if (instance == null) {
      synchronized (NaviDirectionManager.class) {
        if (instance == null) {
          instance = new NaviDirectionManager(context);
        }
      }
    }
    return instance;
  }

  public final void startDirection(Handler handler) {
    try {
      Logger.log(Log.INFO, TAG, "Navi direction startup", null);
      // Listener messages run on this handler's looper. A null handler throws here, and the throw
      // is caught and logged, leaving the sensor source unsubscribed.
      messageHandler = new DirectionHandler(handler.getLooper());
      sensorSource.start(handler);
      sensorSource.addListener(this);
      sensorSource.addSyncListener(directionListener);
    } catch (Throwable e) {
      Logger.error(TAG, "start navi direction error", e);
    }
  }

  /**
   * Also calls stopNavi(). Clearing and nulling messageHandler makes later callbacks skip posting,
   * since they check it for null.
   */
  public final void stopDirection() {
    Logger.log(Log.INFO, TAG, "Navi direction shutdown", null);
    // Locks the same set that the sync-listener list uses. With no directionListener, all
    // sync listeners are dropped.
    synchronized (sensorSource.listenersSync) {
      if (directionListener != null) {
        sensorSource.listenersSync.remove(directionListener);
      } else {
        sensorSource.listenersSync.clear();
      }
    }
    sensorSource.removeListener(this);
    sensorSource.stop();
    stopNavi();
    if (messageHandler != null) {
      messageHandler.removeCallbacksAndMessages(null);
      messageHandler = null;
    }
  }

  /**
   * Fresh readings carry accuracy -999, so after a restart any real accuracy differs and
   * isChanged() reports the first reading as changed.
   */
  private void resetData() {
    sensorDirection = new DirectionReading();
    gpsDirection = new DirectionReading();
    naviReading = new NaviDirectionReading();
  }

  /**
   * Copy-on-write set, so dispatch iterates a snapshot, and duplicates are ignored. Adds and
   * removes lock the manager, the same lock handleMessage holds while notifying.
   */
  private Set<TencentNaviDirectionListener> naviListeners = new CopyOnWriteArraySet<>();

  public final synchronized void addNaviListener(TencentNaviDirectionListener listener) {
    if (listener != null) {
      naviListeners.add(listener);
    }
  }

  /**
   * A null argument removes every listener.
   */
  public final synchronized void removeNaviListener(TencentNaviDirectionListener listener) {
    if (listener != null) {
      naviListeners.remove(listener);
    } else {
      naviListeners.clear();
    }
  }

  /**
   * Null before startDirection() and after stopDirection(); onDirectionChange and onDirection post
   * nothing while it is null.
   */
  public DirectionHandler messageHandler;

  /**
   * Stores the reference as given, without copying.
   */
  @Override public final void onArData(ArData2 data) {
    naviDirection.arState = data;
  }

  /**
   * Returns false without doing anything when already started. Each component gets its
   * HandlerThread and handler before its sensors are registered, and started is set only after all
   * steps.
   */
  public final boolean startNavi() {
    if (!started) {
      Logger.log(Log.INFO, TAG, "nav start", null);
      if (sensorHub != null) {
        sensorHub.startup();
        sensorHub.addListener(this);
      }
      // 启动姿态检测
      PoseDetector detector = poseDetector;
      detector.thread = HandlerThreadManager.acquire("pdr_detect_thread");
      detector.handler = detector.new DetectHandler(detector.thread.getLooper());
      Logger.sendDelayed(detector.handler, 6001, 0L);
      // A registration failure is logged and startup goes on, so the pose listener is still added.
      try {
        boolean accRegistered = SensorRegistry.register(Sensor.TYPE_ACCELEROMETER, 25000, detector.accListener);
        boolean gravityRegistered = SensorRegistry.register(Sensor.TYPE_GRAVITY, 25000, detector.gravityListener);
        if (Logger.isEnabled()) {
          Logger.log(Log.INFO, "TxPoseDetector",
              new StringBuilder("TxPoseDetector startup ").append(accRegistered).append(", ").append(gravityRegistered).toString(),
              null);
        }
      } catch (Exception e) {
        Logger.error("TxPoseDetector", "", e);
      }
      poseDetector.listeners.add(this);
      // 启动导航方向计算
      NaviDirection navi = naviDirection;
      navi.thread = HandlerThreadManager.acquire("navi_direction_thread");
      navi.handler = navi.new NaviHandler(navi.thread.getLooper());
      navi.handler.sendEmptyMessage(NaviDirection.NaviHandler.MSG_UpdateNaviDirection);
      navi.headingFilter = new SmoothingFilter();
      navi.magCalibration = MagneticFieldMonitor.getInstance();
      MagneticFieldMonitor calibration = navi.magCalibration;
      SensorRegistry.register(Sensor.TYPE_MAGNETIC_FIELD, 20000, calibration.magListener);
      SensorRegistry.register(Sensor.TYPE_GRAVITY, 20000, calibration.gravityListener);
      HandlerThread thread = HandlerThreadManager.acquire("Mag_conf_thread");
      calibration.handler = calibration.new UpdateHandler(thread.getLooper());
      // Set only after the monitor's handler exists.
      calibration.started = true;
      naviDirection.listeners.add(this);
      started = true;
      return true;
    }
    return false;
  }

  /**
   * Returns false when not started. Stored readings are reset so the next start treats the first
   * reading as new.
   */
  public final boolean stopNavi() {
    if (started) {
      Logger.log(Log.INFO, TAG, "nav stop", null);
      if (sensorHub != null) {
        sensorHub.removeListener(this);
      }
      resetData();
      poseDetector.removeListener(this);
      poseDetector.shutdown();
      naviDirection.removeListener(this);
      naviDirection.reset();
      started = false;
      return true;
    }
    return false;
  }

  /**
   * Writes into naviDirection.sensorDirection, which every call mutates in place. The clone kept
   * in sensorDirection holds the last-sent value, so comparing against it, not the shared object,
   * detects change. When changed, it posts message 6001 and also wakes the navigation thread. If
   * cloning fails, the old copy stays and the next call compares against it.
   */
  @Override public void onDirectionChange(double direction, int accuracy) {
    naviDirection.sensorDirection.update(direction, accuracy);
    DirectionReading current = naviDirection.sensorDirection;
    DirectionHandler handler = messageHandler;
    if (handler != null && isChanged(current, sensorDirection)) {
      Message msg = handler.obtainMessage();
      msg.what = 6001;
      Bundle data = new Bundle();
      data.putDouble("sensor_direction", current.degree);
      data.putInt("sensor_acc", current.accuracy);
      msg.setData(data);
      handler.sendMessage(msg);
      Handler naviHandler = naviDirection.handler;
      if (naviHandler != null) {
        naviHandler.sendEmptyMessage(NaviDirection.NaviHandler.MSG_UpdateNaviDirection);
      }
      try {
        sensorDirection = (DirectionReading) current.clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override public final void onModeChanged(int mode) {
    naviDirection.mode = mode;
  }

  /**
   * Same pattern as onDirectionChange for fused navigation readings, adding the provider, as
   * message 6003.
   */
  @Override public final void onDirection(NaviDirectionReading current) {
    DirectionHandler handler = messageHandler;
    if (handler != null && isChanged(current, naviReading)) {
      Message msg = handler.obtainMessage();
      msg.what = 6003;
      Bundle data = new Bundle();
      data.putDouble("navi_direction", current.degree);
      data.putInt("navi_acc", current.accuracy);
      data.putString("navi_provider", current.provider);
      msg.setData(data);
      handler.sendMessage(msg);
      try {
        naviReading = (NaviDirectionReading) current.clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A provider change counts only when both readings are NaviDirectionReading and both providers
   * are non-null; then it returns true whatever the angle. Otherwise an angle gap above 3.0
   * degrees counts, and failing that any accuracy change, so a small turn with accuracy going from
   * 2 to 3 still returns true.
   */
  public static boolean isChanged(DirectionReading current, DirectionReading last) {
    if (current instanceof NaviDirectionReading && last instanceof NaviDirectionReading) {
      String currentProvider = ((NaviDirectionReading) current).provider;
      String lastProvider = ((NaviDirectionReading) last).provider;
      //判断定位方式是否发生变化
      if (currentProvider != null && lastProvider != null && !currentProvider.equals(lastProvider)) {
        return true;
      }
    }
    if (Math.abs(AppUtils.angleDifference(current.degree, last.degree)) > 3.0) return true;
    return current.accuracy != last.accuracy;
  }

  /**
   * Runs on the looper passed to startDirection().
   */
  public final class DirectionHandler extends Handler {

    DirectionHandler(Looper looper) {
      super(looper);
    }

    /**
     * In each branch the stored reading is updated and listeners are called only when at least one
     * listener is registered. Callbacks run while holding the manager's lock, so add and remove
     * calls wait until dispatch ends.
     */
    @Override public final void handleMessage(@NonNull Message msg) {
      if (msg.what == 6001) {
        Bundle data = msg.getData();
        double dir = data.getDouble("sensor_direction");
        int acc = data.getInt("sensor_acc");
        synchronized (NaviDirectionManager.this) {
          Set<TencentNaviDirectionListener> listeners = naviListeners;
          if (listeners != null && listeners.size() > 0) {
            if (Logger.isEnabled()) {
              Logger.log(Log.INFO, TAG,
                  String.format(Locale.ENGLISH, "DIR_SEN|%.2f,%d,%d", dir, acc, listeners.size()),
                  null);
            }
            sensorDirection.update(dir, acc);
            for (TencentNaviDirectionListener listener : listeners) {
              listener.onSensorDirectionChange(dir, acc);
            }
          }
        }
      } else if (msg.what == 6002) {
        Bundle data = msg.getData();
        double dir = data.getDouble("gps_bearing");
        int acc = data.getInt("gps_acc");
        synchronized (NaviDirectionManager.this) {
          Set<TencentNaviDirectionListener> listeners = naviListeners;
          if (listeners != null && listeners.size() > 0) {
            if (Logger.isEnabled()) {
              Logger.log(Log.INFO, TAG,
                  String.format(Locale.ENGLISH, "DIR_GPS|%.2f,%d,%d", dir, acc, listeners.size()),
                  null);
            }
            gpsDirection.update(dir, acc);
            for (TencentNaviDirectionListener listener : listeners) {
              listener.onGpsBearingChange(dir, acc);
            }
          }
        }
      } else if (msg.what == 6003) {
        Bundle data = msg.getData();
        double dir = data.getDouble("navi_direction");
        int acc = data.getInt("navi_acc");
        String provider = data.getString("navi_provider");
        synchronized (NaviDirectionManager.this) {
          Set<TencentNaviDirectionListener> listeners = naviListeners;
          if (listeners != null && listeners.size() > 0) {
            if (Logger.isEnabled()) {
              Logger.log(Log.INFO, TAG,
                  String.format(Locale.ENGLISH, "DIR_NAV|%.2f,%d,%d", dir, acc, listeners.size()),
                  null);
            }
            // Records the provider with the heading so the stored copy matches what listeners
            // received.
            naviReading.update(dir, acc, provider);
            for (TencentNaviDirectionListener listener : listeners) {
              listener.onNaviDirectionChange(dir, acc, provider);
            }
          }
        }
      }
    }
  }

  /**
   * Sync listener for the sensor source's direction. isValid() is checked before update(), so the
   * call that brings the first valid reading, and every call before it, also sends the
   * fused-direction message.
   */
  private TencentDirectionListener directionListener = new TencentDirectionListener() {
    @Override public final void onDirectionChange(double direction, int accuracy) {
      NaviDirection navi = naviDirection;
      // 首个有效方向到来前先通知导航线程
      if (!navi.gyroDirection.isValid()) {
        Logger.sendDelayed(navi.handler, NaviDirection.NaviHandler.MSG_UpdateFusedDirection, 0L);
      }
      navi.gyroDirection.update(direction, accuracy);
    }
  };
}
