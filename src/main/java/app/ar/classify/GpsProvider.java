/*
 * Turns GPS fixes, NMEA sentences and satellite status into SensorInfo updates and publishes each
 * one to observers. The constructor looks up the LocationManager and builds a task that requests
 * GPS updates. onStart posts that task and starts the GNSS listener with statusListener, and
 * onStop removes both. Fixes arrive in onLocationChanged, are filtered, and reach handleMessage
 * through the task handler as message 1001, which fills the shared entry at index 4. GGA and RMC
 * sentences and satellite-status events are handled inside the callback, and every path ends in
 * publish.
 */
package app.ar.classify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * gps数据获取类
 */

public final class GpsProvider extends BaseTask implements LocationListener {

    /**
     * Delivers NMEA and satellite-status events to statusListener between onStart and onStop.
     */
    private GnssStatusListener gnssListener;

    /**
     * Null when the system service lookup throws in the constructor; onStart and onStop then skip
     * every location-update call.
     */
    LocationManager locationManager;

    /**
     * Has no null check of its own, so onStart posts it only when locationManager is non-null.
     */
    private Runnable locationTask;

    // 当前卫星状态
    GpsStatus gpsStatus;

    // 处理NMEA语句(只取GGA和RMC)和卫星状态变化
    private GnssStatusListener.Callback statusListener = new GnssStatusListener.Callback() {

        // GGA and RMC sentences each update their own object from copy() of the entry at index 8,
        // so publishing one type never overwrites the last sentence of the other.
        private SensorInfo ggaInfo;
        private SensorInfo rmcInfo;

        {
            ggaInfo = SensorInfo.instances.get(8).copy();
            rmcInfo = ggaInfo.copy();
        }

        // 卫星信息拼接缓存
        private StringBuilder stringBuffer = new StringBuilder();

        @Override
        public void onNmea(long millis, String nmea) {
            if (Config.options.isLogEnabled() && Config.runMode != Config.RunMode.SIMULATE) {
                SensorLogger.log("NMEA", millis + ";" + nmea);
            }
            // A null sentence, or one without a comma after position 0, yields a null type. For
            // "$GPGGA,..." the comma is at index 6, giving "$GPGGA", whose 6 characters pass the
            // length check below.
            int nmeaTagEndIndex = nmea == null ? 0 : nmea.indexOf(",");
            String nmeaType = nmeaTagEndIndex <= 0 ? null : nmea.substring(0, nmeaTagEndIndex).trim();
            if (nmeaType == null || nmeaType.length() <= 5) {
                // 一个标准的nmea语句至少有6个字符如:$GPGGA
                return;
            }
            // Matching by substring accepts any talker prefix, so both "$GNGGA" and "$GPRMC" are
            // taken; every other sentence type is dropped after logging.
            if (nmeaType.contains("GGA") || nmeaType.contains("RMC")) {
                SensorInfo info = nmeaType.contains("GGA") ? ggaInfo : rmcInfo;
                // CR and LF are stripped so the stored sentence stays on one line.
                info.update(8, millis, null, null, nmea.replaceAll("\r|\n", ""));
                publish(info);
            }
        }

        @Override
        public void onGpsStatus(int i) {
            try {
                if (Logger.isEnabled()) {
                    Logger.log(Log.DEBUG, "GpsPro", "onGpsStatusChanged:" + i, null);
                }
                switch (i) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                    default:
                        break;
                }
                // Only satellite-status events go on to the computation; other events are only
                // logged.
                if (i != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    return;
                }
                if (locationManager != null) {
                    final long timeMillis = System.currentTimeMillis();
                    // Passing the previous GpsStatus lets the manager refill that object, so
                    // gpsStatus is reused across events.
                    gpsStatus = locationManager.getGpsStatus(gpsStatus);// 取当前状态
                    Iterable<GpsSatellite> listGpsSatellites = gpsStatus == null ? null : gpsStatus.getSatellites();
                    Iterator<GpsSatellite> iterator = listGpsSatellites == null ? null : listGpsSatellites.iterator();
                    int usedInFix = 0; // 真实使用卫星数
                    int total = 0;     // 可见卫星数
                    float sumSnr = 0F; // snr总和
                    float cosSum = 0F; // 所有卫星方位角cos的加权和（权重为snr与仰角cos）
                    float sinSum = 0F; // 所有卫星方位角sin的加权和（权重为snr与仰角cos）

                    // The buffer is shared across events and must be cleared so that each GPS_S
                    // record lists only the satellites of this event.
                    stringBuffer.setLength(0);//清空缓存
                    // 挨个取卫星信息
                    while (iterator != null && iterator.hasNext()) {
                        GpsSatellite gpsSatellite = iterator.next();
                        if (gpsSatellite.usedInFix()) {//当前卫星是否参与定位
                            usedInFix++;
                        }
                        total++;
                        int hasEphemeris = gpsSatellite.hasEphemeris() ? 1 : 0;
                        int usedFlag = gpsSatellite.usedInFix() ? 1 : 0;
                        int hasAlmanac = gpsSatellite.hasAlmanac() ? 1 : 0;
                        // One record per satellite: PRN, SNR, azimuth, elevation, then 1/0 flags
                        // for used-in-fix, ephemeris and almanac, each ending in a semicolon as
                        // the GPS_S header written by onStart describes.
                        String format = String.format(Locale.ENGLISH, "%d,%.4f,%.4f,%.4f,%d,%d,%d;", gpsSatellite.getPrn(), gpsSatellite.getSnr(), gpsSatellite.getAzimuth(),
                                gpsSatellite.getElevation(), usedFlag, hasEphemeris, hasAlmanac);
                        stringBuffer.append(format);

                        double snr = gpsSatellite.getSnr(); // 卫星信噪比
                        double azimuthRadian = Math.toRadians(gpsSatellite.getAzimuth()); // 将方位角从角度转为弧度
                        double elevationRadian = Math.toRadians(gpsSatellite.getElevation()); // 将仰角从角度转为弧度
                        double elevationCos = Math.cos(elevationRadian); // 仰角cos值
                        sumSnr += snr;
                        // Each satellite adds its azimuth direction scaled by SNR and by the
                        // cosine of its elevation. For example, SNR 30 at azimuth 0 and elevation
                        // 0 adds 30 to cosSum and 0 to sinSum.
                        cosSum += snr * elevationCos * Math.cos(azimuthRadian);
                        sinSum += snr * elevationCos * Math.sin(azimuthRadian);
                    }
                    // 按照面积倾斜因子计算公式计算因子值
                    float azimuthCos = sumSnr == 0F ? 0F : cosSum / sumSnr; // 将方位角cos与仰角cos值加权
                    // With no satellites, or with every SNR at zero, both components become 0
                    // instead of dividing by zero.
                    float azimuthSin = sumSnr == 0F ? 0F : sinSum / sumSnr; // 将方位角sin与仰角cos值加权
                    float avgSnr = total == 0 ? 0F : sumSnr / total; // 卫星平均信噪比
                    // N is the length of the SNR-normalized direction vector. One satellite at
                    // elevation 0 gives N = 1, while two equal-SNR satellites at elevation 0 with
                    // opposite azimuths cancel to N = 0.
                    double N = Math.sqrt((double) azimuthSin * azimuthSin + (double) azimuthCos * azimuthCos);
                    double part = Logger.weight(N, 0F, 1F, 1F, 5F, 0.5F, 0.5F);
                    double p = 1.0 - part;
                    // pf and sf each subtract 1 from a Logger.weight result, for satellite count
                    // and average SNR; p is 1 minus the weight of N.
                    double pf = Logger.weight(total, 1F, 2F, 2F, 0.25F, 5F, 1F) - 1.0; // 卫星数量影响因子
                    double sf = Logger.weight(avgSnr, 1F, 2F, 2F, 0.25F, 15F, 2.5F) - 1.0;// 信噪比影响因子
                    //最终计算的因子
                    final float factor = (float) (10.0 * Math.exp(-(p * pf * sf) / 0.43));
                    // Field order matches the GPS_SC header written by onStart: time, used count,
                    // visible count, average SNR, sine, cosine, factor.
                    String statusInfo = String.format(Locale.ENGLISH, "%d,%d,%d,%.8f,%.8f,%.8f,%.8f",
                            (timeMillis), (usedInFix), (total), (avgSnr), (azimuthSin), (azimuthCos), factor);
                    if (Config.options.isLogEnabled()) {
                        SensorLogger.log("GPS_S", usedInFix + "," + total + ";" + stringBuffer.toString());
                        SensorLogger.log("GPS_SC", statusInfo);
                    }

                    if (Logger.isEnabled()) {
                        Logger.log(Log.DEBUG, "GpsPro", "gps status info:" + statusInfo, null);
                    }

                    // The entry at index 7 has its values array written in place: [0] visible, [1]
                    // used, [2] avgSnr, [3] azimuthSin, [4] azimuthCos, [5] factor.
                    SensorInfo sensorInfo = SensorInfo.instances.get(7);
                    // Unlike the NMEA path, this writes into the shared entry's own values array
                    // and publishes that same object.
                    float[] localFloat = sensorInfo.values;
                    localFloat[0] = total;
                    localFloat[1] = usedInFix;
                    localFloat[2] = avgSnr;
                    localFloat[3] = azimuthSin;
                    localFloat[4] = azimuthCos;
                    localFloat[5] = factor;
                    sensorInfo.update(7, timeMillis, localFloat, null);
                    publish(sensorInfo);
                }
            } catch (Throwable e) {
                if (Logger.isEnabled()) {
                    Logger.error("GpsPro", "onGpsStatusChanged error.", e);
                }
            }
        }
    };

    /**
     * Writes the sensor-log headers, schedules GPS registration and starts the GNSS status listener.
     * Returns 0 on success and 1 if any step threw.
     */
    @Override
    @SuppressLint("MissingPermission")
    public final int onStart(Looper looper) {
        try {
            if (Config.options.isLogEnabled()) {
                SensorLogger.log("LOG", "NMEA:time;NMEA String");
                SensorLogger.log("LOG", "GPS_L:time,lat,lng,alt,acc,speed,bearing(WGS84)");
                SensorLogger.log("LOG", "GPS_S:fixCount,sateCount;prn,snr,azimuth,elevation,usedInFix,hasEphemeris,hasAlmanac;...");
                SensorLogger.log("LOG", "GPS_SC:time,fixCount,sateCount,avgSnr,totalSin,totalCos,scaleFactor");
            }
            // When the service lookup failed, registration is skipped but the GNSS status listener
            // still starts.
            if (locationManager != null) {
                // 注册GPS位置监听
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new Handler(Looper.getMainLooper()) : getHandler();
                // On Android N and later the request runs on the main looper, otherwise on this
                // task's handler. Because locationTask passes Looper.myLooper(), location
                // callbacks arrive on whichever looper ran it.
                Logger.post(handler, locationTask, 0L);
            }
            gnssListener.start(6, statusListener, looper);
        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                Logger.error("GpsPro", "startup: add gps status listener error.", e);
            }
            return 1;
        }
        return 0;
    }

    // 去掉位置监听和卫星状态变化监听
    @Override
    public final void onStop() {
        // Updates are removed before the GNSS listener stops, and a throw from the first call skips
        // the second.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            gnssListener.stop();
        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                Logger.error("GpsPro", "shutdown: can not remove location listener", e);
            }
        }
    }

    public GpsProvider() {
        gnssListener = new GnssStatusListener();
        try {
            locationManager = (LocationManager) AppContext.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        } catch (Throwable e) {
            locationManager = null;
            if (Logger.isEnabled()) {
                Logger.error("GpsPro", "LocationManager is null", e);
            }
        }
        locationTask = new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    // min time: 1000 ms
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
                            0, GpsProvider.this, Looper.myLooper());
                } catch (Throwable e) {
                    if (Logger.isEnabled()) {
                        Logger.error("GpsPro", "add gps location listener error.", e);
                    }
                }
            }
        };

    }

    /**
     * Observers receive the same SensorInfo object that was passed in, and the next event of that
     * kind updates it in place.
     */
    private void publish(SensorInfo info) {
        setChanged();
        notifyObservers(info);
    }

    @Override
    public final void handleMessage(Message msg) {

        int what = msg.what;
        // Only message 1001, sent by onLocationChanged, is handled; msg.obj holds that Location.
        if (what == 1001) {
            Location location = (Location) msg.obj;
            SensorInfo sensorInfo = SensorInfo.instances.get(4);
            if (sensorInfo != null) {
                final long timeMillis = System.currentTimeMillis();
                final float[] extraValues = sensorInfo.values;
                // Slots 0-3 take altitude, accuracy, speed and bearing. Slot 4 is 1 unless the
                // ObjectStore flag "set_is_vdr_use_gps" is false. Latitude and longitude go into
                // the position array.
                extraValues[0] = (float) location.getAltitude();
                extraValues[1] = location.getAccuracy();
                extraValues[2] = location.getSpeed();
                extraValues[3] = location.getBearing();
                extraValues[4] = ObjectStore.get("set_is_vdr_use_gps", Boolean.TRUE).booleanValue() ? 1 : 0;
                final double[] doubleValues = sensorInfo.position;
                doubleValues[0] = location.getLatitude();
                doubleValues[1] = location.getLongitude();
                // The entry keeps its own type and is updated and published in place.
                sensorInfo.update(sensorInfo.type, timeMillis, extraValues, doubleValues);
                publish(sensorInfo);
            }
        }
    }


    @Override
    public final String getName() {
        return "GpsPro";
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from any provider other than GPS are ignored.
        if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return;
        }
        try {
            //不允许模拟位置时丢弃模拟位置数据
            boolean dropMock = !Config.options.isMockLocationAllowed()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider();
            if (!dropMock) {
                // The Location is handed to the task handler, so handleMessage fills the shared
                // entry on that handler's thread and not on the listener thread.
                Message message = Message.obtain(getHandler(), 1001);
                message.obj = location;
                message.sendToTarget();
                if (Config.options.isLogEnabled()) {
                    SensorLogger.log("GPS_L", String.format(Locale.ENGLISH, "%d,%.8f,%.8f,%.2f,%.2f,%.2f,%.2f",
                            location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude(),
                            location.getAccuracy(), location.getSpeed(), location.getBearing()));
                }
            }

            // This debug line is written even for dropped mock fixes.
            if (Logger.isEnabled()) {
                Logger.log(Log.DEBUG, "GpsPro", "onGpsLocationChanged[vdr]:" + DateFormatCache.getFormat("yyyy-MM-dd kk:mm:ss").format(new Date(location.getTime()))
                        + String.format(Locale.ENGLISH, ",%d,%.6f,%.6f,%.2f,%.2f,%.2f,%.2f,%s,%d,%s",
                        location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude(),
                        location.getAccuracy(), location.getSpeed(), location.getBearing(), location.getProvider(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? location.getElapsedRealtimeNanos() : 0L,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? Boolean.toString(location.isFromMockProvider()) : "unknown"), null);
            }

        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                // location is non-null here because of the early return.
                Logger.error("GpsPro", "onLocationChanged:" + location.toString(), e);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Status and provider callbacks only write debug logs and change no state.
        if (Logger.isEnabled()) {
            Logger.log(Log.DEBUG, "GpsPro", "onStatusChanged:" + s + "," + i, null);
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        if (Logger.isEnabled()) {
            Logger.log(Log.DEBUG, "GpsPro", "onProviderEnabled:" + s, null);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        if (Logger.isEnabled()) {
            Logger.log(Log.DEBUG, "GpsPro", "onProviderDisabled:" + s, null);
        }
    }
}
