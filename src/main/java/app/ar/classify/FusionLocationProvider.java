/*
 * Collects fixes from several positioning sources and turns each into a fused or indoor result
 * handed to ClientContext. The sources are GPS samples from the ConfigUtil processor, PDR results,
 * dead-reckoning fixes from DeadReckoningManager, VDR fixes, and activity data from SensorHub.
 * start wires these up: PDR, then sensors, then GPS if requested, then VDR, then the DR manager.
 * stop removes listeners and shuts the engines down. GPS samples are passed on to the client and
 * also copied into the DR engines through feedGpsToDr, which filters degenerate fixes and keeps a
 * small bearing buffer. VDR output is gated by module states, VDR status timing and recent GPS,
 * and the result is published in the static vdrOutputActive flag.
 */
package app.ar.classify;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Locale;

/**
 * 融合定位提供者：汇总 GPS、PDR、VDR 及航位推算的结果，并下发给 ClientContext。
 */
public final class FusionLocationProvider implements ArDataListener, LocationListener2, DeadReckoningManager.DrResultListener,
        DeadReckoningManager.DrLocationListener, VdrListener
{

    /**
     * Only builds the GPS processor and obtains the PDR and DR managers through getInstance; no
     * engine runs and no listener is registered until start.
     */
    public FusionLocationProvider(ClientContext ctx)
    {
        this.clientContext = ctx;
        gpsProcessor = new ConfigUtil(ctx);
        pdrEngine = PdrManager.getInstance(ctx.context);
        navDriver = DeadReckoningManager.getInstance(ctx.context);
    }

    /**
     * handler and isDaemon are stored before anything else because startPdr reads isDaemon and
     * onRunModeChanged later reuses handler's looper; handlerNetwork must be non-null since its
     * looper drives VDR.
     */
    public final void start(Handler handlerNetwork, Handler handlerFix, boolean isDaemon, boolean useGps)
    {
        this.handler = handlerNetwork;
        this.isDaemon = isDaemon;
        startPdr();
        registerSensors();
        if (useGps)
        {
            initGpsProcessor(handlerNetwork, handlerFix, isDaemon);
            // The listener is attached only when useGps is true, so with useGps false no GPS
            // sample reaches the client or the DR engines through gpsListener.
            gpsProcessor.gpsSampleListener = gpsListener;
        }
        else
        {
            Logger.log(Log.DEBUG, TAG, "TencentRequest is setted to not use gps", null);
        }
        // VDR runs on the network handler's looper, while the DR manager below runs on handlerFix.
        startVdr(handlerNetwork.getLooper());
        if ((navDriver != null))
        {
            navDriver.start(handlerFix);
            navDriver.addLocationListener(this);
            navDriver.addResultListener(this);
        }
    }

    public final void stop()
    {
        // The sample listener is cleared before the processor is stopped; gpsProcessor.stop runs
        // even when start was called with useGps false.
        gpsProcessor.gpsSampleListener = null;
        gpsProcessor.stop();
        if ((navDriver != null))
        {
            navDriver.removeLocationListener(this);
            navDriver.navDr.core.callback = null;
            navDriver.stop();
        }
        stopVdr();
        stopPdr();
        unregisterSensors();
        // Resetting pdrStatus to 0 is what lets a later startPdr try again, because a failed
        // startup leaves a non-zero status that blocks retries.
        resetPdrState();
        // With handler null, onRunModeChanged no longer restarts VDR until start is called again.
        handler = null;
    }


    private void initGpsProcessor(Handler handlerNetwork, Handler handlerFix, boolean isDaemon)
    {
        gpsProcessor.start(handlerNetwork, handlerFix, isDaemon);
    }

    /**
     * Only VDR and the GPS processor move to the new handlers; PDR and the DR manager keep the
     * handlers given to start.
     */
    public final void updateHandlers(Handler handlerNetwork, Handler handlerFix, boolean isDaemon)
    {
        stopVdr();
        if (gpsProcessor != null)
        {
            gpsProcessor.update(handlerNetwork, handlerFix, isDaemon);
        }
        startVdr(handlerNetwork.getLooper());
    }


    public final boolean isRecentGps()
    {
        // Define recent threshold based on Android version
        long recentGpsDelay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? RECENT_GPS_DELAY_ANDROID9_PLUS
                : RECENT_GPS_DELAY_DEFAULT;
        
        // lastGpsTime is set on every GPS sample, including held-back ones; e.g. a sample 90 s ago
        // counts as recent on Android 9+ (120 s window) but not on earlier versions (80 s window);
        // before any sample lastGpsTime is 0 and the check is false.
        return System.currentTimeMillis() - this.lastGpsTime < recentGpsDelay;
    }


    /**
     * 重置 PDR （Pedestrian Dead Reckoning，行人航位推算）的启动标志和状态码。
     */
    private void resetPdrState()
    {
        pdrStarted = false;
        pdrStatus = 0;
    }

    /**
     * 设置GPS是否允许使用
     */
    public final void setGpsAllowed(boolean allowed)
    {
        // Only writes the flag on the processor; nothing here restarts or stops GPS.
        this.gpsProcessor.gpsAllowed = allowed;
    }

    /**
     * 启动 PDR （Pedestrian Dead Reckoning，行人航位推算）功能。守护线程模式下不启动；
     * 仅在尚未启动、请求允许且配置开关打开时启动 PDR 引擎并注册监听，最终根据结果更新相关标识变量。
     */
    private void startPdr()
    {
        // In daemon mode pdrActive is cleared but pdrStarted and pdrStatus are left as they are.
        if (this.isDaemon)
        {
            Logger.log(Log.DEBUG, TAG, "current thread is daemon,use init gps", null);
            this.pdrActive = false;
            return;
        }
        else
        {
            // A previous failed startup leaves pdrStatus non-zero, so PDR is not retried until
            // stop resets it.
            if (!this.pdrStarted && this.pdrStatus == 0)
            {
                // Both the caller's pdrAllowed flag and the "start_pdr" config key must be true
                // for PDR to start.
                boolean startPdrAllowed = ConfigManager.getInstance().getBoolean("start_pdr");
                Logger.log(Log.DEBUG, TAG, "pdr set: request allow [" + this.pdrAllowed + "],cc [" + startPdrAllowed + "]", null);

                if (!this.pdrAllowed || !startPdrAllowed)
                {
                    Logger.log(Log.DEBUG, TAG, "set pdr close, so use init gps,network use previous", null);
                    this.pdrActive = false;
                    Logger.record("FUS", "set pdr close.");
                }
                else
                {
                    Logger.log(Log.DEBUG, TAG, "start pdr", null);
                    // startup returns 0 on success; any other value is kept in pdrStatus and
                    // logged as the failure code.
                    this.pdrStatus = this.pdrEngine.startup();
                    if (this.pdrStatus == 0)
                    {
                        // arListener becomes the PDR implementation, which onArData and
                        // onNetworkLocation forward to; it is set only on successful startup.
                        this.arListener = pdrEngine.pdrImpl;
                        this.pdrEngine.addListener(this);
                        this.pdrStarted = true;
                        this.pdrActive = true;
                        Logger.log(Log.DEBUG, TAG, "start pdr success. version: " + PdrManager.getVersion(), null);

                    }
                    else
                    {
                        this.pdrActive = false;
                        Logger.log(Log.DEBUG, TAG, "start pdr failed : " + this.pdrStatus, null);
                    }
                    Logger.record("FUS", "pdr:[" + this.pdrStatus + "," + PdrManager.getVersion() + "]");
                }

            }
        }
    }

    /**
     * 获取 SensorHub 的实例并注册 AR 数据监听。
     */
    private void registerSensors()
    {
        // The hub is fetched once and reused; the listener is added again on each start.
        if (this.sensorHub == null)
        {
            this.sensorHub = SensorHub.getInstance(this.clientContext.context);
        }
        this.sensorHub.addListener(this);
    }

    /**
     * 停止 PDR （Pedestrian Dead Reckoning，行人航位推算）功能，清除启动标志，
     * 取消 PDR 监听的注册，并关闭 PDR 引擎。
     */
    private void stopPdr()
    {
        // Returns early if PDR was never started or is already stopped, so repeated calls are
        // harmless.
        if (!pdrStarted)
        {
            return;
        }
        pdrStarted = false;
        Logger.log(Log.DEBUG, TAG, "stop pdr.", null);
        this.pdrEngine.removeListener(this);
        this.pdrEngine.shutdown();
    }

    /**
     * 从 SensorHub 注销 AR 数据监听，并清除缓存的 AR 数据。
     */
    private void unregisterSensors()
    {
        if (this.sensorHub != null)
        {
            this.sensorHub.removeListener(this);
            // Clearing the cache makes getLatestArData return null until new AR data arrives.
            arData = null;
        }
    }

    /**
     * Receives each GPS sample from the processor, decides whether the client sees it, and always
     * feeds it to the DR engines.
     */
    private ConfigUtil.GpsSampleListener gpsListener = new ConfigUtil.GpsSampleListener()
    {
        @Override
        public void onSample(@NonNull FusionResult fusionResult)
        {
            // Config keys are read on every sample, so changes take effect from the next sample.
            boolean isUseWbNaviDr = ConfigManager.getInstance().getBoolean("use_wb_navi_dr");
            boolean enableSimpleDrAndUseWalk = ConfigManager.getInstance().getBoolean("use_walk_cycle_simple_dr");
            // The GPS result is held back while an active wb navi DR engine or a matched simple
            // walk DR is in use. feedGpsToDr still runs either way, so both DR engines keep
            // receiving GPS.
            if (!(isUseWbNaviDr && navDriver.navDr.core.active) && !(navDriver.drEngine.matched && enableSimpleDrAndUseWalk))
            {
                // 下发GPS结果
                FusionLocationProvider.this.clientContext.onFusionResult(fusionResult);
            }
            // Updated even when the result was held back, so isRecentGps reflects received
            // samples, not dispatched ones.
            lastGpsTime = System.currentTimeMillis();
            feedGpsToDr(fusionResult.location);
        }
    };

    // gps数据回调，直接分发给DR
    private void feedGpsToDr(Location location) {
        // Nothing is fed when no DR manager exists.
        if (navDriver != null) {
            Bundle extras = location.getExtras();
            // The copy takes its coordinates from the "lat" and "lng" extras instead of the
            // sample's own, and leaves the original Location untouched.
            Location gpsFix = new Location(location);
            gpsFix.setLatitude(extras.getDouble("lat", 0));
            gpsFix.setLongitude(extras.getDouble("lng", 0));

            // Missing "lat" or "lng" extras default to 0, and a coordinate of exactly 0 skips all
            // DR feeding.
            if (gpsFix.getLatitude() != 0 && gpsFix.getLongitude() != 0) {
                // 精度、海拔、方向、速度中至少3项为0时视为无效GPS
                int zeroCount = 0;
                if (gpsFix.getAccuracy() == 0.0F) {
                    zeroCount++;
                }
                if (gpsFix.getAltitude() == 0.0) {
                    zeroCount++;
                }
                if (gpsFix.getBearing() == 0.0F) {
                    zeroCount++;
                }
                if (gpsFix.getSpeed() == 0.0F) {
                    zeroCount++;
                }
                // e.g. accuracy 5, altitude 0, bearing 0, speed 0 gives three zeros and the fix is
                // rejected; with speed 1.2 only two are zero and it is kept.
                if (zeroCount >= 3) {
                    Logger.log(Log.INFO, DeadReckoningManager.TAG, "invalid gps, reject", null);
                    return;
                }

                NaviDirectionManager bearingTracker = navDriver.directionManager;
                NaviDirection buffer = bearingTracker.naviDirection;
                // Under the buffer's lock the queue keeps at most three fixes: the oldest is
                // dropped before a fourth is added.
                synchronized (buffer.lock) {
                    if (buffer.locations.size() >= 3) {
                        buffer.locations.poll();
                    }
                    buffer.locations.add(gpsFix);
                }
                double gpsBearing = gpsFix.getBearing();
                // Quality is 3 when accuracy is at most 4 m and speed over 1 m/s, 2 when accuracy
                // is at most 6 m and speed over 1.5 m/s, else 1; e.g. accuracy 5 m at 2 m/s gives
                // 2, at 1.2 m/s gives 1.
                buffer.gpsDirection.update(gpsBearing, gpsFix.getAccuracy() <= 4.0F && gpsFix.getSpeed() > 1.0F ? 3
                        : gpsFix.getAccuracy() <= 6.0F && gpsFix.getSpeed() > 1.5 ? 2 : 1);

                // This is the same object just updated in the buffer, compared against the
                // tracker's last sent bearing.
                DirectionReading bearing = bearingTracker.naviDirection.gpsDirection;
                NaviDirectionManager.DirectionHandler trackerHandler = bearingTracker.messageHandler;
                // A bearing is sent only when it is valid, the tracker has a handler, and
                // isChanged finds it different enough from the last one sent.
                if (bearing.isValid() && trackerHandler != null && NaviDirectionManager.isChanged(bearing, bearingTracker.gpsDirection)) {
                    Message message = trackerHandler.obtainMessage();
                    message.what = 6002;
                    Bundle bundle = new Bundle();
                    bundle.putDouble("gps_bearing", bearing.degree);
                    bundle.putInt("gps_acc", bearing.accuracy);
                    message.setData(bundle);
                    trackerHandler.sendMessage(message);
                    try {
                        // A clone is stored because bearing is the buffer's own estimate object,
                        // reused for every later sample. If cloning fails, gpsDirection keeps its
                        // previous value.
                        bearingTracker.gpsDirection = (DirectionReading) bearing.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                // The enable_* keys control feeding GPS into a DR engine. The use_* keys checked
                // in gpsListener and onResult control whether that engine's output is used.
                // Each key is read separately.
                if (ConfigManager.getInstance().getBoolean("enable_walk_cycle_simple_dr")) {
                    GpsInfo gpsInput = new GpsInfo(gpsFix);
                    // The simple walk DR engine gets the fix wrapped in GpsInfo as message 6002 on
                    // its own handler.
                    Logger.sendMessage(navDriver.drEngine.handler, 6002, 0, 0, gpsInput);
                }

                if (ConfigManager.getInstance().getBoolean("enable_wb_navi_dr")) {
                    PdrCore engine = navDriver.navDr.core;
                    // This is stored on the engine before message 4005 is posted, so the field
                    // already holds this fix when the message is handled. Outside a navigation
                    // session the engine has no handler and the message is not sent.
                    engine.lastGpsLocation = gpsFix;
                    Logger.sendMessage(engine.handler, 4005, 0, 0, gpsFix);
                }
            }
        }
    }

    /**
     * PDR 融合结果回调：GPS 来源的结果作为融合 GPS 下发，否则在有室内定位数据时构造室内定位结果下发。
     */
    @Override
    public void onLocationChanged(LocationResult location)
    {
        // A null result is ignored without any dispatch.
        if (location == null)
        {
            return;
        }

        Logger.record(
                "FUS",
                String.format(Locale.ENGLISH, "out,%.6f,%.6f,%.2f,%.6f,%s",
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAccuracy(),
                        location.getExtras().getDouble("pdr_direction"),
                        location.getExtras().getString("floor_id")
                )
        );

        // A fresh "gps" Location is built from the result's fields, while the result's own
        // provider string still decides the branch below.
        final Location fusionLocation = new Location("gps");
        fusionLocation.setLongitude(location.getLongitude());
        fusionLocation.setLatitude(location.getLatitude());
        fusionLocation.setAltitude(location.getAltitude());
        fusionLocation.setSpeed(location.getSpeed());
        fusionLocation.setAccuracy(location.getAccuracy());
        fusionLocation.setBearing(location.getBearing());
        fusionLocation.setTime(location.getTime());
        fusionLocation.setExtras(location.getExtras());
        if (fusionLocation.getExtras() != null) {
            // The result's vertical and bearing accuracy fields carry acceleration and angular
            // rate here; they are copied into the extras and into motionInfo.
            fusionLocation.getExtras().putFloat("acceleration", location.getVerticalAccuracy());
            fusionLocation.getExtras().putFloat("angularrate", location.getBearingAccuracy());
        }
        final int satellites = location.getSatelliteCount();
        {
            double verticalAccuracy = location.getVerticalAccuracy();
            double bearingAccuracy = location.getBearingAccuracy();
            // motionInfo is updated even when the fix is later rejected as invalid.
            if (gpsProcessor.motionInfo != null)
            {
                gpsProcessor.motionInfo.acceleration = verticalAccuracy;
                gpsProcessor.motionInfo.angularRate = bearingAccuracy;
            }
        }

        // An invalid fix stops here: nothing reaches the client, but motionInfo has already been
        // updated.
        if (!ConfigUtil.isValid(fusionLocation))
        {
            return;
        }

        // 处理室内外定位类型，通过判断location的provider的类型
        if (location.getProvider().contains(LocationManager.GPS_PROVIDER))
        {
            // process with gps location
            gpsProcessor.onLocation(fusionLocation, 0);
            // 将最新的fixLocation分发出去
            dispatchLocation(fusionLocation, location.getProvider(), satellites);
        }
        else
        {
            // do indoor location process logical
            if(indoorLocator == null) {
                // A non-GPS result is dropped when no indoor locator has been set.
                return;
            }
            fusionLocation.setProvider(LocationManager.NETWORK_PROVIDER);
            try
            {
                final ExtendedLocation.IndoorResultBuilder builder = new ExtendedLocation.IndoorResultBuilder();
                builder.source = indoorLocator;
                builder.provider = fusionLocation.getProvider();
                // The provider was just set to network, so this always gives "network".
                builder.locationSource = LocationManager.GPS_PROVIDER.equals(fusionLocation.getProvider()) ? "gps" : "network";
                builder.bearingAccuracy = location.getBearingAccuracy();
                builder.verticalAccuracy = location.getVerticalAccuracy();
                builder.locationType = locationType;
                final ExtendedLocation indoorLocation = builder.build();

                indoorLocation.setLocation(fusionLocation);

                // Building, floor and type come from the locator, but a "floor_id" extra overrides
                // the floor; e.g. "F2" in the extras wins, while a missing key yields the default
                // marker and keeps the locator's floor.
                String indoorBuildingId = indoorLocator.getIndoorBuildingId();
                String indoorBuildingFloor = indoorLocator.getIndoorBuildingFloor();
                int indoorLocationType = indoorLocator.getIndoorLocationType();
                Bundle curExtra = fusionLocation.getExtras();
                if (curExtra != null) {
                    String tFloorId = curExtra.getString("floor_id", "default_floor_id");
                    indoorBuildingFloor = tFloorId.equals("default_floor_id") ? indoorBuildingFloor : tFloorId;

                    // 将步数和PDR方向写入结果的extra
                    Logger.putExtra(indoorLocation.getExtra(), "steps",
                            curExtra.getDouble("steps"), Double.class);
                    Logger.putExtra(indoorLocation.getExtra(), "pdr_direction",
                            curExtra.getDouble("pdr_direction"), Double.class);
                }

                if (indoorLocation.indoorInfo != null)
                {
                    indoorLocation.indoorInfo.buildingId = indoorBuildingId;
                    indoorLocation.indoorInfo.floor = indoorBuildingFloor;
                    indoorLocation.indoorInfo.locationType = indoorLocationType;
                }

                clientContext.onIndoorLocation(indoorLocation);

            } catch (Throwable e) {
                // Any failure while building the indoor result still produces a callback, with the
                // EMPTY result.
                clientContext.onIndoorLocation(ExtendedLocation.EMPTY);
            }
        }
    }

    /**
     * Maps the provider string to a FusionSource: "fusion_gps_nlp" or "fusion_gps" give GPS, "VDR"
     * and "WBDR" give their own sources, null gives NONE, and any other string, for example plain
     * "gps", gives PDR.
     */
    private void dispatchLocation(Location fusionLocation, String provider, int satellites)
    {
        final FusionResult.FusionSource source;
        if (provider != null)
        {
            if ("fusion_gps_nlp".equals(provider)
                    || "fusion_gps".equals(provider))
            {
                source = FusionResult.FusionSource.GPS;
            }
            else if ("VDR".equals(provider))
            {
                source = FusionResult.FusionSource.VDR;
            }
            else if ("WBDR".equals(provider))
            {
                source = FusionResult.FusionSource.WBDR;
            }
            else
            {
                source = FusionResult.FusionSource.PDR;
            }
        }
        else
        {
            source = FusionResult.FusionSource.NONE;
        }
        // GPS status and satellite counts are read from the processor at dispatch time, while
        // satellites is the caller's own count (always 1 from the VDR and WBDR paths).
        FusionResult fr = new FusionResult(fusionLocation, fusionLocation.getTime(), gpsProcessor.gpsStatus.get(), gpsProcessor.satellitesInView.get(), gpsProcessor.satellitesUsed.get(), source, satellites);
        clientContext.onFusionResult(fr);
    }


    /**
     * 获取10秒内的最新 ArData 对象，超时则返回 null。
     */
    public final ArData2 getLatestArData()
    {
        // The volatile field is read once so the age check and the return use the same object;
        // e.g. data 12 s old gives null.
        ArData2 ad = this.arData;
        if (ad != null)
        {
            if (System.currentTimeMillis() - ad.getTime() > 10000)
            {
                ad = null;
            }
        }
        return ad;
    }

    /**
     * 传感器数据回调
     */
    @Override
    public void onArData(ArData2 ad)
    {
        // The latest data is cached before anything else, for getLatestArData.
        arData = ad;
        int activity = ad.getType();
        InOutDetector.getInstance(clientContext.context).dispatchSource(6, ad);

        final Bundle arInfo = ad.getExtras();
        // Without extras the sub type and confidence fall back to the main type and confidence;
        // with extras, missing "ar_no_gps_*" keys give 0.
        int subType = activity;
        double subconf = ad.getConfidence();
        if (arInfo != null)
        {
            // AR子类型
            subType = arInfo.getInt("ar_no_gps_type", 0);
            subconf = arInfo.getDouble("ar_no_gps_conf", 0D);
            MotionStat.getInstance().addMotion(subType, subconf);
            Logger.log(Log.DEBUG, TAG, "AR update subType:" + subType + ",subconf:" + subconf, null);
        }
        if (arListener != null)
        {
            // Only forwarded while PDR is running, since arListener is set only on successful
            // startup.
            ArDataInfo arDataInfo = new ArDataInfo(ad.getTime(), ad.getRawActivity(), ad.getRawConfidence(), ad.getType(), ad.getConfidence());
            Logger.log(Log.DEBUG,TAG,"transferArDataInfo,arDataInfo:" +arDataInfo.toString(), null);
            arListener.onArDataInfo(arDataInfo);
        }
        // update ar to selector
        LocationSelector selector = LocationSelector.getInstance(clientContext.context);
        // The selector always gets the data, but its no-GPS type and confidence keep their old
        // values when the data has no extras.
        selector.arData = ad;
        Bundle selectorInfo = ad.getExtras();
        if (selectorInfo != null)
        {
            selector.noGpsType = selectorInfo.getInt("ar_no_gps_type", 0);
            selector.noGpsConfidence = selectorInfo.getDouble("ar_no_gps_conf", 0.0);
        }

        // update ar info to evaluator
        EvaluatorHub evaluatorHub = EvaluatorHub.getInstance();
        // The indoor evaluator sees the main activity type, not the sub type.
        if (evaluatorHub.isEnabled() && evaluatorHub.indoorEvaluator != null)
        {
            evaluatorHub.indoorEvaluator.onActivity(activity);
        }

        ArLogger.log(ad.getTime(), ad.getType(), ad.getConfidence(), subType, subconf);
    }

    /**
     * A network fix of the host, with its building and floor extras, handed to PDR while it runs.
     */
    public void onNetworkLocation(Location location, int coordinateType)
    {
        // Forwarded only after PDR started successfully; otherwise the fix is ignored.
        if (arListener != null)
        {
            arListener.onLocation(location, coordinateType);
        }
    }

    /**
     * 原始数据回调
     */
    public void onRawData(String raw)
    {
        // Raw data is handled only when the processor's rawDataEnabled flag is set.
        if (gpsProcessor.rawDataEnabled)
        {
            gpsProcessor.handleRawData(raw);
        }
    }

    /**
     * 运行模式变化：模式 TWO 时在 vdr 未运行的情况下启动 vdr，后台模式时停止 vdr。
     */
    public final void onRunModeChanged()
    {
        // Mode TWO restarts VDR only between start and stop (handler set) and when no engine is
        // running; THREE stops it; other modes change nothing.
        int mode = RunMode.getMode();
        if (mode == RunMode.Level.TWO)
        {
            if (handler != null && (vdrEngine == null || !vdrEngine.isRunning()))
            {
                startVdr(handler.getLooper());
                return;
            }
        }
        else if (mode == RunMode.Level.THREE)
        {
            stopVdr();
        }
    }

    /**
     * Copied into each indoor result built in onLocationChanged.
     */
    public int locationType;
    public ConfigUtil gpsProcessor;

    /**
     * Read by startPdr, so it must be set before start to take effect.
     */
    public boolean pdrAllowed;

    /**
     * While null, non-GPS PDR results are dropped.
     */
    public ExtendedLocation indoorLocator;
    public PdrManager pdrEngine;
    public FusionListener arListener;
    public DeadReckoningManager navDriver;
    private static final long RECENT_GPS_DELAY_ANDROID9_PLUS = 120000L;
    private static final long RECENT_GPS_DELAY_DEFAULT = 80000L;


    private Handler handler;
    private int pdrStatus = 0;
    private SensorHub sensorHub;
    private ClientContext clientContext;
    /**
     * Written by onArData, cleared by unregisterSensors and read by getLatestArData, possibly from
     * different threads.
     */
    private volatile ArData2 arData;

    /**
     * PDR是否已启动
     */
    private boolean pdrStarted = false;
    /**
     * True only after a successful PDR startup; cleared when PDR is refused, fails or the provider
     * runs as a daemon.
     */
    public volatile boolean pdrActive = false;

    /**
     * whether the current thread is a daemon thread
     */
    private volatile boolean isDaemon = true;


    /**
     * Time of the last VDR fix actually dispatched; reset to 0 by startVdr and stopVdr.
     */
    public long lastVdrOutputTime;
    public long lastDrTime = 0;
    public long lastGpsTime = 0;

    /**
     * 上次收到的vdr定位时间
     */
    private long lastVdrInputTime;
    /**
     * Set by startVdr and cleared by stopVdr once a running engine is stopped.
     */
    private TxVdrImpl vdrEngine;
    /**
     * Set to -1 by startVdr and then to each status from onVdrStatus; VDR fixes are dispatched
     * only while it is 2.
     */
    private int vdrStatus;

    /**
     * Replaced by the "set_vdr_max_dr_time" config value whenever VDR starts.
     */
    private long maxVdrTime = 120000L;
    /**
     * vdr结果输出
     */
    public static volatile boolean vdrOutputActive = false;
    /**
     * Set only when status goes from 1 to 2; VDR output is allowed for maxVdrTime after that
     * moment.
     */
    private long lastVdrStatusTime = 0L;
    /**
     * Limits VDR log records to one per 2 s.
     */
    private long lastLogTime = 0L;

    @Override
    public void onLocation(final Location location)
    {
        // Fixes from the DR location listener are dispatched as WBDR without the config check that
        // onResult applies.
        dispatchLocation(location, "WBDR", 1);
    }

    @Override
    public void onResult(DrResult result)
    {
        // The fix is built from the DR result's fields, with a fixed altitude instead of one from
        // the result.
        Location naviLoc = new Location("gps");
        naviLoc.setTime(result.timestamp);
        naviLoc.setAccuracy((float) result.accuracy);
        naviLoc.setAltitude(40.5d);
        naviLoc.setSpeed((float) result.speed);
        naviLoc.setLatitude(result.latitude);
        naviLoc.setLongitude(result.longitude);
        naviLoc.setBearing((float) result.heading);
        boolean isUseWbNaviDr = ConfigManager.getInstance().getBoolean("use_wb_navi_dr");
        if (isUseWbNaviDr)
        {
            // These fixes reach the client only when use_wb_navi_dr is on. onLocation
            // dispatches without that check.
            dispatchLocation(naviLoc, "WBDR", 1);
        }
    }

    /**
     * 启动vdr模块
     */
    private void startVdr(Looper looper)
    {
        // VDR starts only when "set_vdr_allow_start" is on and the run mode is not THREE.
        final boolean startVdr = ConfigManager.getInstance().getBoolean("set_vdr_allow_start");
        final boolean stopForBackground = RunMode.getMode() == RunMode.Level.THREE;
        if (startVdr && !stopForBackground)
        {
            maxVdrTime = ConfigManager.getInstance().getLong("set_vdr_max_dr_time");
            // Status, timers and output flags are reset, and the status is published, before the
            // running check below, so they are reset even when the start is refused because the
            // engine is already running.
            vdrStatus = -1;
            lastVdrStatusTime = 0L;
            lastLogTime = 0L;
            lastVdrInputTime = 0L;
            ObjectStore.put("set_cur_vdr_status", vdrStatus);
            vdrOutputActive = false;
            lastVdrOutputTime = 0L;

            vdrEngine = TxVdrImpl.getInstance(clientContext.context);
            if (vdrEngine.isRunning())
            {
                Logger.record("V", "start vdr deny. already running.");
                return;
            }

            final boolean offlineLog = ConfigManager.getInstance().getBoolean("upload_loc_core_offline_log");
            VdrOptions options = new VdrOptions().enableGps().enableSensors().setLogOption(offlineLog)
                    .setLogOption(DebugFlags.get()).enableLog().enableNetwork().enableEvaluator();
            vdrEngine.setOptions(options);
            // A return of 0 means the engine started; only then may the auto evaluator be started.
            int ret = vdrEngine.start(this, looper);

            Logger.record("V", "start:" + ret + "," + TxVdrImpl.getVersion());

            if (ret == 0)
            {
                final boolean autoEva = ConfigManager.getInstance().getBoolean("set_vdr_allow_auto_evaluator");
                if (autoEva)
                {
                    EvaluatorHub.getInstance().startAutoEvaluator();
                }
            }
        }
        else
        {
            Logger.record("V", "start vdr deny. cc:" + startVdr + ",back:" + stopForBackground);
        }
    }

    /**
     * The evaluator is stopped and the output flags cleared even when no engine was running.
     */
    private void stopVdr()
    {
        if (vdrEngine != null && vdrEngine.isRunning())
        {
            Logger.record("V", "stop vdr.");
            vdrEngine.stop(this);
            vdrEngine = null;
        }
        EvaluatorHub.getInstance().stop();
        vdrOutputActive = false;
        lastVdrOutputTime = 0L;
    }

    @Override
    public void onVdrLocation(Location vdrLocation)
    {
        try
        {
            // A null fix or one with the same timestamp as the previous input turns output off and
            // is skipped.
            if (vdrLocation == null || (vdrLocation.getTime() == this.lastVdrInputTime))
            {
                vdrOutputActive = false;
                Logger.log(Log.DEBUG, TAG, "onVdrLocationUpdates: same with pre vdr location.", null);
                return;
            }
            final Location fixLocation = new Location(vdrLocation);
            final long now = System.currentTimeMillis();
            final boolean modulesReady = (ModuleRegistry.networkModuleState == 1) && (ModuleRegistry.gpsModuleState == 1) && this.vdrStatus == 2;
            // lastVdrStatusTime is 0 until a 1-to-2 status change, so before that the age test
            // fails; e.g. with maxVdrTime 120000, output ends 120 s after the change.
            final boolean withinDrLimit = (fixLocation.getAccuracy() <= 1000D) && (now - this.lastVdrStatusTime <= this.maxVdrTime);
            final boolean ok;
            {// checks
                boolean pass = modulesReady && withinDrLimit;
                // VDR is suppressed for 2 s after the processor's last GPS fix, so GPS takes
                // precedence.
                pass = pass && now - gpsProcessor.lastGpsFixTime >= 2000;
                if (pass)
                {
                    EvaluatorHub evaluatorHub = EvaluatorHub.getInstance();
                    boolean evaDrBlock = evaluatorHub.vdrEvaluator != null && evaluatorHub.vdrEvaluator.blockDetector.isBlocking();
                    pass = !evaDrBlock;
                }

                ok = pass;
            }
            vdrOutputActive = ok;
            if (ok)
            {
                dispatchLocation(fixLocation, "VDR", 1);
                lastVdrOutputTime = fixLocation.getTime();
            }
            // Recorded for every non-duplicate input, dispatched or not, so the duplicate check
            // covers rejected fixes too.
            lastVdrInputTime = fixLocation.getTime();

            {// evaluator component...
                // The evaluator uses a fixed 120 s window rather than maxVdrTime and accepts
                // status 1 as well as 2.
                if (fixLocation.getAccuracy() <= 1000D && (now - this.lastVdrStatusTime <= 120000)
                        && (this.vdrStatus == 1 || this.vdrStatus == 2))
                {
                    EvaluatorHub.getInstance().addStep(1, fixLocation.getTime(),
                            fixLocation.getLatitude(), fixLocation.getLongitude()
                            , fixLocation.getAltitude(), fixLocation.getAccuracy()
                            , fixLocation.getSpeed(), fixLocation.getBearing()
                            , this.vdrStatus);
                }
            }

            Logger.log(Log.DEBUG, TAG, "onVdrLocationUpdates:" + DateFormatCache.getFormat("yyyy-MM-dd kk:mm:ss").format(new Date(fixLocation.getTime()))
                    + String.format(Locale.ENGLISH, ",%d,%.6f,%.6f,%.1f,%.1f,%.1f,%.2f,%s,s=[%d],%d-%d"
                    , fixLocation.getTime(), fixLocation.getLatitude(), fixLocation.getLongitude(), fixLocation.getAltitude()
                    , fixLocation.getAccuracy(), fixLocation.getBearing(), fixLocation.getSpeed(), fixLocation.getProvider()
                    , this.vdrStatus, modulesReady ? 1 : 0, withinDrLimit ? 1 : 0), null);

            // e.g. with the last record at 10.0 s, a fix at 11.5 s is not logged and one at 12.0 s
            // is.
            boolean allow = lastLogTime == 0 || (now - lastLogTime) >= 2000; // 2秒限流
            if (allow)
            {
                if (this.vdrStatus == 2)
                {
                    Logger.record("V", String.format(Locale.ENGLISH, "l,%.6f,%.6f,%.1f,%.1f,%.1f,%.2f,s=[%d],%d-%d"
                            , fixLocation.getLatitude()
                            , fixLocation.getLongitude(), fixLocation.getAltitude(), fixLocation.getAccuracy()
                            , fixLocation.getBearing(), fixLocation.getSpeed(), this.vdrStatus
                            , modulesReady ? 1 : 0, withinDrLimit ? 1 : 0));
                }
                else
                {
                    Logger.record("V", String.format(Locale.ENGLISH, "s,s=[%d],%d-%d"
                            , this.vdrStatus, modulesReady ? 1 : 0, withinDrLimit ? 1 : 0));
                }
                lastLogTime = now;
            }
        } catch (Throwable e)
        {
            // Any exception ends handling of this fix without reaching the caller.
            return;
        }
    }

    @Override
    public void onVdrStatus(int status, String msg)
    {
        Logger.log(Log.DEBUG, TAG, "onVdrStatusUpdates:" + status + ", " + msg, null);
        final long now = System.currentTimeMillis();
        // Only a 1-to-2 change restarts the output window; repeated 2s or a change from any other
        // status keep the old time.
        if (status == 2 && this.vdrStatus == 1)
        {
            lastVdrStatusTime = now;
        }
        // Any status other than 2 turns VDR output off at once.
        if (status != 2)
        {
            vdrOutputActive = false;
        }
        this.vdrStatus = status;
        ObjectStore.put("set_cur_vdr_status_for_eva", this.vdrStatus);
        EvaluatorHub evaluatorHub = EvaluatorHub.getInstance();
        if (evaluatorHub.isEnabled())
        {
            if (evaluatorHub.vdrEvaluator != null)
            {
                evaluatorHub.vdrEvaluator.onVdrStatus(now, status);
            }
            if (evaluatorHub.indoorEvaluator != null)
            {
                evaluatorHub.indoorEvaluator.onVdrStatus(status);
            }
        }

        // The message carries what = 12999, arg1 = 12005, arg2 = the status and obj = the status
        // text.
        final Message msgObj = Message.obtain(null, MSG_TYPE_LOCATION_UPDATE, WHAT_FROM_ENGINE, status, msg);
        clientContext.onMessage(msgObj);
    }

    private static final String TAG = "TxFusionProvider";

    // for vdr onVdrStatus
    private static final int MSG_TYPE_LOCATION_UPDATE = 12999;
    private static final int WHAT_FROM_ENGINE = 12005;
}
