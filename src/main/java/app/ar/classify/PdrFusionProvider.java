/*
 * Fuses step-based dead reckoning with network (NLP) locations and emits fused positions. onEvent
 * adds each timed PDR sample's changes into an accumulator under dataLock. It also turns each NLP
 * location into local XY input for the estimator. tryInitialize runs once a PDR sample, an NLP
 * location and a positive indoor-data result are all present; it fixes the geographic origin,
 * seeds the Kalman state and starts the tick loop. About once a second on the parent handler's
 * looper, FusionHandler drains the accumulator, updates the estimator, converts its state back to
 * latitude and longitude, moves the origin there and dispatches a result, falling back to the last
 * NLP location when the output is NaN or zero.
 */
package app.ar.classify;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * PDR与NLP融合定位提供者
 *
 * 该类是整个定位系统的核心融合引擎，实现以下功能：
 * 1. 接收并处理PDR传感器数据（步数、航向、加速度、转向率）
 * 2. 接收并处理NLP位置修正信息
 * 3. 通过卡尔曼滤波器（DtKfEstimator）进行传感器数据融合
 * 4. 输出融合后的定位结果（纬度、经度、精度等）
 *
 * 工作流程：
 * 1. PDR数据持续累积在fusionAccumulator中
 * 2. 收到NLP数据且室内数据就绪后完成系统初始化
 * 3. 定期（1秒/次）触发融合计算，更新状态估计
 */
public final class PdrFusionProvider extends LifecycleComponent implements DataListener2,
        IndoorRoadDataManager.DownloadListener {

    // ==================== 融合数据索引常量 ====================

    /** PDR位移累积索引 - 按航向分解的x方向偏移 */
    static final int INDEX_PDR_EAST = 0;

    /** PDR转向角索引 */
    static final int INDEX_PDR_TURNING = 2;

    /** PDR步数索引 */
    static final int INDEX_PDR_STEPS = 3;

    /** 融合数据数组总长度 */
    static final int FUSION_DATA_ARRAY_SIZE = 13;

    /** PDR不稳定度索引（存储最大值） */
    static final int INDEX_PDR_NOISE = 4;

    /** 手机姿态指示器索引 */
    static final int INDEX_PHONE_ATTITUDE_INDICATOR = 5;

    /** PDR方差索引（自相关步数显著性的运行平均） */
    static final int INDEX_PDR_VARIANCE = 6;

    /** 运动模式索引 */
    static final int INDEX_MOTION_MODE = 7;

    /** 运行平均步频索引 */
    static final int INDEX_PDR_STEP_FREQUENCY_RUNNING_AVG = 8;

    /** 东向累积加速度索引 */
    static final int INDEX_ACC_INTEGRATED_EAST = 9;

    /** 北向累积加速度索引 */
    static final int INDEX_ACC_INTEGRATED_NORTH = 10;

    /** 垂直轴转向角索引 */
    static final int INDEX_TURN_VERTICAL = 11;

    /** 累积距离增量索引 */
    static final int INDEX_PDR_DISTANCE = 12;

    // ==================== 坐标类型常量 ====================

    /** 结果坐标类型：lloGcjOrigin不存在时使用 */
    static final int RESULT_COORDINATE_TYPE_REAL = 1;

    /** 日志标签 */
    private static final String LOG_TAG = "#GRIND#PdrFusionProvider";

    // ==================== 核心状态字段 ====================

    /** 保护PDR/融合数据间共享状态的锁 */
    private final byte[] dataLock = new byte[0];

    /** 融合Handler，用于发送融合计算消息 */
    private FusionHandler fusionHandler;

    /** 卡尔曼滤波器估计器 - 融合引擎核心 */
    private DtKfEstimator estimator;

    /** 上次融合完成时间戳（用于控制1Hz融合频率） */
    long lastFusionTime;

    /** 融合数据输入对象（来自NLP数据） */
    private FusionData fusionData;

    /** 上次接收的PDR数据快照 */
    private PdrDataInfo lastPdrData;

    /** 上次接收的NLP数据快照 */
    private LocationFix lastNlpData;

    /**
     * PDR融合累积数组与其快照（volatile，跨线程共享）
     * 包含13个元素的融合数据：
     * [0] 距离增量乘以航向正弦的累积
     * [1] 距离增量乘以航向余弦的累积（取负）
     * [2] 转向角累积
     * [3] 步数累积
     * [4] 不稳定度最大值
     * [5] 手机姿态变化次数累积
     * [6] 自相关步数显著性运行平均
     * [7] 运动模式（最新值）
     * [8] 步频运行平均
     * [9] 东向加速度累积
     * [10] 北向加速度累积
     * [11] 垂直轴转向角累积
     * [12] 距离增量累积
     */
    private volatile double[] fusionSnapshot;
    /**
     * Both arrays are allocated with 13 slots in onStart and set to null by resetState. onEvent
     * adds into fusionAccumulator while holding dataLock. The tick and tryInitialize copy it whole
     * into fusionSnapshot and zero it under the same lock, so each snapshot holds exactly the PDR
     * change between two drains. The estimator is handed only the snapshot, which onEvent never
     * writes.
     */
    private volatile double[] fusionAccumulator;

    /**
     * 参考坐标原点 - 坐标类型为0时NLP给出的原始坐标
     * 用于局部XY坐标与地理坐标之间的转换
     * [0]=纬度, [1]=经度
     */
    private double[] lloGcjOrigin;

    /**
     * 参考坐标原点 - 输出结果使用的坐标
     * 用于局部XY坐标与地理坐标之间的转换
     * [0]=纬度, [1]=经度
     */
    private double[] lloWgsOrigin;

    // ==================== 室内数据管理 ====================

    /**
     * 指示室内地图数据是否已下载完成
     * true表示有NLP数据时可以进行初始化
     */
    private volatile boolean indoorDataReady = false;

    // ==================== 工作缓冲区（避免频繁分配对象） ====================

    /** 当前运动模式（来自PDR累积数据） */
    private int motionMode;

    /** Android Context，用于下载室内数据 */
    private Context context2;

    /** 参考原点持有者 */
    private FeatureArray referenceHolder;

    /** 定位结果提供者标识（如"nlp"或"fusion_nlp"） */
    private String providerName;

    /** 循环缓冲区，存储最近15次融合的运动模式 */
    private int[] motionModeHistory;

    /** NLP数据更新融合输入时使用的系数 */
    private final double defaultScale = 1.0;

    /** 工作缓冲区：地理-局部坐标转换临时存储 */
    private double[] tmpCoordinate;

    /** 工作缓冲区：坐标转换结果临时存储 */
    private double[] tmpResult;

    /**
     * 上次融合时的局部坐标状态
     * 用作坐标转换中的偏移参考
     */
    private double[] positionOffset;

    /** 上次融合输出的精度估计（米） */
    private double fusedAccuracy;

    /**
     * 平滑后的NLP精度估计
     * 使用指数加权平均：newSmooth = 0.5 * old + 0.5 * (10 if accurate, 25 otherwise)
     */
    private double smoothedAccuracy;

    /** 构造函数 - 接收Android Context */
    protected PdrFusionProvider(Context context) {
        // The estimator is created once here and never reassigned; resetState clears it through
        // reset() instead of replacing it.
        super(context);
        this.context2 = context;
        this.estimator = new DtKfEstimator();
    }

    // ==================== LifecycleComponent 实现 ====================

    /**
     * 组件启动时的初始化
     * 1. 重置所有状态
     * 2. 初始化融合数据缓冲区
     */
    @Override
    protected final void onStart() {
        // resetState sets the accumulator, snapshot, tmpResult and positionOffset to null, so the
        // allocations below must follow it. Reversing the order would leave those buffers null.
        // FusionHandler takes the parent handler's looper, so every tick runs on that thread
        // rather than on the sensor callback's.
        resetState();
        // 初始化Handler（在父类Handler的线程执行融合计算）
        this.fusionHandler = new FusionHandler(this.handler.getLooper());
        // 初始化融合累积缓冲区
        this.fusionAccumulator = new double[FUSION_DATA_ARRAY_SIZE];
        // Both arrays use FUSION_DATA_ARRAY_SIZE, so the whole-array copies in the tick and in
        // tryInitialize line up slot for slot.
        this.fusionSnapshot = new double[FUSION_DATA_ARRAY_SIZE];
        // 初始化工作缓冲区
        this.tmpCoordinate = new double[2];
        this.tmpResult = new double[2];
        // positionOffset starts at (0, 0). This matches initialization, where the first NLP
        // location becomes local (0, 0), so no correction applies until the first tick moves the
        // origin.
        this.positionOffset = new double[2];
    }


    /**
     * 组件停止时的清理
     * 移除所有待处理的融合消息以防止后续不必要的处理
     */
    @Override
    protected final void onStop() {
        // The null check makes a second onStop do nothing. The reference is dropped only after
        // MSG_CLEANUP is queued, and the queued message still runs on the looper even though this
        // field is then null.
        if (fusionHandler != null) {
            // Clearing the queue first stops a pending MSG_FUSION_EXECUTE from rescheduling
            // itself, because each tick posts the next one a second ahead before doing any work.
            fusionHandler.removeCallbacksAndMessages(null);
            // 发送清理消息重置状态
            fusionHandler.sendEmptyMessage(FusionHandler.MSG_CLEANUP);
            fusionHandler = null;
        }
    }

    @Override
    protected final String getTag() {
        // Returns the same text as LOG_TAG.
        return "#GRIND#PdrFusionProvider";
    }

    /**
     * 重置所有状态字段
     * 在启动和停止时调用，确保干净的初始状态
     */
    final void resetState() {
        // The estimator object is kept and reset in place. lastNlpData, tmpCoordinate and
        // indoorDataReady are not cleared here. A restarted provider therefore keeps its earlier
        // indoor-data result and last NLP location, and it can set up again as soon as a new PDR
        // sample arrives.
        this.estimator.reset();
        this.fusionAccumulator = null;
        this.fusionSnapshot = null;
        this.lloGcjOrigin = null;
        this.lloWgsOrigin = null;
        this.lastPdrData = null;
        this.fusionData = null;
        this.referenceHolder = null;
        this.tmpResult = null;
        this.positionOffset = null;
        this.motionMode = 0;
        this.providerName = null;
        // 初始化精度值为默认值
        this.fusedAccuracy = 1000;
        this.smoothedAccuracy = 25;
        // 初始化运动模式历史缓冲区（15个元素）
        this.motionModeHistory = new int[15];
    }

    // ==================== 传感器数据处理 ====================

    /**
     * 接收并处理来自关联传感器的数据
     * 支持两种数据类型: PdrDataInfo（运动信息）和LocationFix（位置信息）
     *
     * @param data 来自传感器管理器的数据对象
     */
    @Override
    public final void onEvent(DataInfoBase data) {
        // 组件运行状态检查
        if (data == null || !this.started) {
            // Events before onStart or after onStop are dropped, using the started flag kept by
            // the parent component.
            return;
        }

        // ==================== 处理PDR传感器数据 ====================
        if (data instanceof PdrDataInfo) {
            try {
                PdrDataInfo pdr = (PdrDataInfo) data;

                // 仅处理定时更新的数据
                if (pdr.timedUpdate) {
                    // The sensor callback writes fusionAccumulator and the fusion tick drains it,
                    // so both happen under dataLock. tryInitialize, called at the end of this
                    // block, is also synchronized on the provider and takes dataLock again; Java
                    // monitors allow this on the same thread.
                    synchronized (this.dataLock) {
                        // 记录PDR原始数据用于调试
                        Logger.log(Log.INFO, LOG_TAG,
                                "PDR: raw" + pdr.toString(), null);
                        Logger.log(Log.INFO, LOG_TAG,
                                pdr.toFormattedString(), null);

                        // 仅在估计器初始化后累积数据
                        if (this.estimator.initialized) {
                            // 记录格式化的PDR数据供外部监控
                            Logger.info("PDR", String.format(
                                    Locale.ENGLISH,
                                    "pdr,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d",
                                    pdr.steps, pdr.heading, pdr.distance, pdr.noise,
                                    pdr.turning, pdr.phoneAttitudeIndicator,
                                    pdr.phoneAttitudeChanged));

                            // Samples become deltas only after initialization. Before that this
                            // block is skipped and only lastPdrData is refreshed below. The first
                            // delta after setup is therefore taken against the latest sample seen
                            // before it, not against an older one.
                            Logger.log(Log.INFO, LOG_TAG,
                                    "Process PDR data, since mStateEstimator is isInited", null);

                            // 计算增量值
                            double distanceDelta = pdr.distance - lastPdrData.distance;
                            // steps, distance, turning and the mean accelerations and vertical
                            // turn rate are differenced against lastPdrData, giving the change
                            // since the previous timed sample. Heading is taken as is because it
                            // serves as the direction of that distance change.
                            double fusedHeading = pdr.heading;
                            Logger.log(Log.INFO, LOG_TAG, "Fused heading: " + fusedHeading, null);

                            double turningDelta = pdr.turning - lastPdrData.turning;
                            double stepsDelta = pdr.steps - lastPdrData.steps;

                            // 计算步频 (Hz)
                            double stepFrequency = 0;
                            // The factor 1000 turns a millisecond interval into Hz, and a zero or
                            // negative interval leaves the frequency at 0. For example, 2 steps
                            // over 1000 ms gives 2 × 1000 / 1000 = 2 Hz, and 3 steps over 1500 ms
                            // also gives 2 Hz.
                            if (pdr.getTimestamp() - lastPdrData.getTimestamp() > 0) {
                                stepFrequency = (stepsDelta * 1000) /
                                        (pdr.getTimestamp() - lastPdrData.getTimestamp());
                            }

                            // 计算运动不稳定性
                            double motionInstability = 1 - pdr.noise;
                            // Slot 4 keeps the largest 1 - noise seen since the last drain, so one
                            // unsteady sample marks the whole tick. For example, noise 0.9 then
                            // 0.4 gives 0.1 then 0.6, and 0.6 stays until the next drain zeroes
                            // the slot.
                            Logger.log(Log.INFO, LOG_TAG, "Sensor Instability: " + motionInstability, null);

                            // 检测手机姿态变化
                            int phoneAttitudeChanged = 0;
                            // This counts changes of the attitude indicator between consecutive
                            // samples, not its value. Slot 5 therefore holds the number of
                            // attitude switches within the tick.
                            if (pdr.phoneAttitudeIndicator != lastPdrData.phoneAttitudeIndicator) {
                                phoneAttitudeChanged = 1;
                            }

                            // 计算加速度、转向角的增量
                            double accIntegratedEast = pdr.meanAccEast - lastPdrData.meanAccEast;
                            Logger.log(Log.INFO, LOG_TAG, "accIntegratedEast: " + accIntegratedEast, null);

                            double accIntegratedNorth = pdr.meanAccNorth -
                                    lastPdrData.meanAccNorth;
                            Logger.log(Log.INFO, LOG_TAG, "accIntegratedNorth: " + accIntegratedNorth, null);

                            // Like the acceleration totals, the vertical turn rate is differenced,
                            // so slot 11 sums its change over the tick.
                            double turnVertical = pdr.meanTurnRateVertical -
                                    lastPdrData.meanTurnRateVertical;

                            // ==================== 累积到融合数据数组 ====================

                            // [0][1] 按航向分解的位移累积
                            fusionAccumulator[INDEX_PDR_EAST] += distanceDelta * Math.sin(fusedHeading);
                            // Heading feeds Math.sin and Math.cos, so it is in radians. The
                            // distance change is split so that heading 0 moves only slot 1 and
                            // heading π/2 only slot 0. For example, 0.7 m at heading 0 subtracts
                            // 0.7 from slot 1 and leaves slot 0 unchanged; at π/2 it adds 0.7 to
                            // slot 0.
                            fusionAccumulator[1] -= distanceDelta * Math.cos(fusedHeading);

                            // [2] 转向角累积
                            fusionAccumulator[INDEX_PDR_TURNING] += turningDelta;

                            // [3] 步数累积
                            fusionAccumulator[INDEX_PDR_STEPS] += stepsDelta;

                            // [4] 不稳定度最大值记录
                            if (motionInstability > fusionAccumulator[INDEX_PDR_NOISE]) {
                                // Each drain resets slot 4 to 0, so a negative instability, from
                                // noise above 1, never replaces it.
                                fusionAccumulator[INDEX_PDR_NOISE] = motionInstability;
                            }

                            // [5] 手机姿态指示器累积
                            fusionAccumulator[INDEX_PHONE_ATTITUDE_INDICATOR] += phoneAttitudeChanged;

                            // [6] 方差（自相关步数显著性运行平均）
                            if (fusionAccumulator[INDEX_PDR_VARIANCE] == 0) {
                                // Zero marks an empty slot, because each drain zeroes the array.
                                // The first sample after a drain is stored as is and later ones
                                // are averaged half-and-half. For example, 0.8, 0.6, 0.4 gives
                                // 0.8, 0.7, 0.55. A running average that lands exactly on 0 also
                                // restarts from the next sample.
                                fusionAccumulator[INDEX_PDR_VARIANCE] = pdr.autocorStepSignificance;
                            } else {
                                fusionAccumulator[INDEX_PDR_VARIANCE] =
                                        0.5 * fusionAccumulator[INDEX_PDR_VARIANCE] +
                                                0.5 * pdr.autocorStepSignificance;
                            }

                            // [7] 运动模式（直接赋值最新值）
                            fusionAccumulator[INDEX_MOTION_MODE] = pdr.motionMode;

                            // [8] 步频运行平均
                            if (fusionAccumulator[INDEX_PDR_STEP_FREQUENCY_RUNNING_AVG] == 0) {
                                // Step frequency uses the same half-and-half averaging: 2.0 Hz
                                // then 1.0 Hz gives 1.5 Hz. A sample with no time gap contributes
                                // 0 Hz and halves a non-zero average.
                                fusionAccumulator[INDEX_PDR_STEP_FREQUENCY_RUNNING_AVG] = stepFrequency;
                            } else {
                                fusionAccumulator[INDEX_PDR_STEP_FREQUENCY_RUNNING_AVG] =
                                        0.5 * fusionAccumulator[INDEX_PDR_STEP_FREQUENCY_RUNNING_AVG] +
                                                0.5 * stepFrequency;
                            }

                            // [9] 东向加速度累积
                            fusionAccumulator[INDEX_ACC_INTEGRATED_EAST] += accIntegratedEast;

                            // [10] 北向加速度累积
                            fusionAccumulator[INDEX_ACC_INTEGRATED_NORTH] += accIntegratedNorth;

                            // [11] 垂直轴转向角累积
                            fusionAccumulator[INDEX_TURN_VERTICAL] += turnVertical;

                            // [12] 距离增量累积
                            fusionAccumulator[INDEX_PDR_DISTANCE] += distanceDelta;

                            // 跟踪转向率和加速度数据
                            Logger.log(Log.INFO, LOG_TAG, "AccTurnCheck: " +
                                    pdr.meanAccEast + "," + pdr.meanAccNorth + "," +
                                    pdr.meanTurnRateVertical, null);
                        }
                        // 保存当前PDR快照用于下一步计算
                        this.lastPdrData = new PdrDataInfo(pdr);
                        // 尝试初始化（如果NLP数据也已就绪）
                        this.tryInitialize();
                    }
                }
                // Every PDR event is traced here, timed or not; only timed samples reach the
                // accumulator and lastPdrData.
                TraceLog.logMotionData(pdr);
            } catch (Exception e) {
                // Any exception in the PDR path is logged under both tags and dropped, so the
                // sensor callback keeps handling later events.
                Logger.error(LOG_TAG, "process pdr data error", e);
                Logger.info("PDR", "pdr data,"
                        + ExceptionFormatter.format(e));
            }
        }

        // ==================== 处理NLP位置数据 ====================
        if (data instanceof LocationFix) {
            try {
                // The "buildid" and "floor" extras are read for logging, for the indoor-data
                // request and for FusionData. If an extra is absent its value is null, and that
                // null is passed on.
                LocationFix nlpData = (LocationFix) data;

                // 调试日志记录
                Logger.log(Log.INFO, LOG_TAG,
                        "NLP: raw" + nlpData.location.toString(), null);

                Location location = nlpData.location;
                int coordinateType = nlpData.coordinateType;

                // 从NLP数据中提取室内定位信息
                String buildId = location.getExtras().getString("buildid", null);
                String floorLevel = location.getExtras().getString("floor", null);

                // 记录用于调试
                Logger.info("PDR", "nlp," + nlpData.location.getLatitude() +
                        "," + nlpData.location.getLongitude() + "," +
                        nlpData.location.getAccuracy() + "," + buildId + "," +
                        floorLevel + "," + coordinateType);
                Logger.log(Log.INFO, LOG_TAG,
                        nlpData.describe(floorLevel, buildId), null);

                // 启动室内地图数据下载
                downloadIndoorData(buildId);

                // downloadIndoorData runs for every NLP location with its building id, and
                // readiness comes back through onResult. The location is stored before the branch
                // below so tryInitialize, called from here or from onResult, uses it. Before
                // initialization each location is dispatched as is, with provider "nlp", type 1,
                // null under "lat_lng_wgs" and its own coordinates under "lat_lng_gcj". Nothing
                // extra is sent when tryInitialize succeeds here, because it dispatches the
                // initial result itself.
                this.lastNlpData = nlpData;

                // ==================== 处理NLP数据 ====================
                if (this.estimator.initialized) {
                    // Once initialized, an NLP location is not dispatched directly. It becomes
                    // FusionData in the estimator's local frame and waits for the next tick, which
                    // copies it and marks it consumed.
                    Logger.log(Log.INFO, LOG_TAG,
                            "Process NLP data, since mStateEstimator is isInited", null);

                    // 将坐标转换为局部XY坐标以供滤波器使用
                    Arrays.fill(this.tmpCoordinate, 0.0);
                    // Type 0 fixes are measured from lloGcjOrigin, which tryInitialize sets only
                    // when the first fix had type 0. Without it they are converted as that origin
                    // is and measured from lloWgsOrigin, like all other types.
                    if (coordinateType == 0 && this.lloGcjOrigin != null) {
                        // 坐标类型0：以lloGcjOrigin为原点
                        AppUtils.geoToLocalXY(
                                location.getLatitude(), location.getLongitude(),
                                this.lloGcjOrigin[0], this.lloGcjOrigin[1],
                                this.tmpCoordinate);
                    } else if (coordinateType == 0) {
                        CoordinateTransform.wgs84ToGcj02(CoordinateTransform.scratchPoint,
                                location.getLatitude(), location.getLongitude());
                        AppUtils.geoToLocalXY(
                                CoordinateTransform.scratchPoint.latitude, CoordinateTransform.scratchPoint.longitude,
                                this.lloWgsOrigin[0], this.lloWgsOrigin[1],
                                this.tmpCoordinate);
                    } else {
                        // 其他坐标类型：以lloWgsOrigin为原点
                        AppUtils.geoToLocalXY(
                                location.getLatitude(), location.getLongitude(),
                                this.lloWgsOrigin[0], this.lloWgsOrigin[1],
                                this.tmpCoordinate);
                    }
                    // 补偿坐标偏移
                    this.tmpCoordinate[0] += this.positionOffset[0];
                    // The filter state keeps the frame fixed at initialization. Each tick,
                    // however, moves the origin to its output and stores that output's state x and
                    // y in positionOffset. Adding the offset puts a location measured from the
                    // moved origin back into the state frame. For example, offset (12, -5) and a
                    // location 3 m along x from the current origin give (15, -5).
                    this.tmpCoordinate[1] += this.positionOffset[1];

                    // 创建或更新融合数据
                    if (this.fusionData == null) {
                        // A new FusionData is built only when none exists. Otherwise update
                        // overwrites the shared object in place, passing defaultScale 1.0 and
                        // false, so a tick that follows several NLP locations sees only the last
                        // of them.
                        this.fusionData = new FusionData(System.currentTimeMillis(),
                                tmpCoordinate[0], tmpCoordinate[1], buildId, floorLevel,
                                location.getAccuracy(), location.getSpeed(),
                                location.getBearing(), location.hasSpeed(),
                                location.hasBearing());
                    } else {
                        this.fusionData.update(System.currentTimeMillis(),
                                tmpCoordinate[0], tmpCoordinate[1], buildId, floorLevel,
                                location.getAccuracy(), location.getSpeed(),
                                location.getBearing(), defaultScale, location.hasSpeed(),
                                location.hasBearing(), false);
                    }
                    Logger.log(Log.INFO, LOG_TAG,
                            "NLP:" + fusionData.toString(), null);
                } else {
                    // ==================== 先发送首次定位结果 ====================
                    if (!this.tryInitialize()) {
                        // 初始化未完成时，发送NLP位置作为初始定位
                        dispatch(buildLocationResult(
                                location.getLatitude(),
                                location.getLongitude(),
                                location.getAltitude(),
                                location.getAccuracy(),
                                location.getSpeed(),
                                location.getAccuracy(),
                                location.getBearing(),
                                0,
                                0,
                                "nlp",
                                1,
                                this.motionMode,
                                location,
                                null,
                                new double[]{
                                        location.getLatitude(),
                                        location.getLongitude()},
                                location.getExtras().getString("floor",
                                        null),
                                lastPdrData != null ?
                                        lastPdrData.steps : 0,
                                this.estimator.getDirection()
                        ));
                    }
                }

                // 指数加权平均平滑NLP精度
                smoothedAccuracy = 0.5 * smoothedAccuracy +
                        0.5 * (nlpData.location.getAccuracy() == 10 ? 10 : 25);
                // Smoothing runs for every NLP location, before and after initialization. An
                // accuracy of exactly 10 counts as 10 and anything else as 25, averaged
                // half-and-half with the previous value. From 25, two locations at 10 give 17.5
                // then 13.75, and a location at 12 then pulls the value back to 19.375.
                Logger.log(Log.INFO, LOG_TAG,
                        "nlpAccuracySmoothed: " + smoothedAccuracy, null);

                // 记录位置跟踪日志
                TraceLog.logLocation(nlpData);
            } catch (Exception e) {
                // Errors in the NLP path are logged under both tags and dropped, so later events
                // are still handled.
                Logger.error(LOG_TAG, "process nlp data error", e);
                Logger.info("PDR", "nlp data,"
                        + ExceptionFormatter.format(e));
            }
        }
    }

    // ==================== 系统初始化 ====================

    /**
     * 尝试执行完整的系统初始化（需要NLP数据和室内地图已就绪）
     *
     * 前置条件：
     * 1. 至少接收到1条PDR数据
     * 2. 室内地图数据已下载完成
     * 3. 至少接收到1条NLP数据
     *
     * 成功后执行：
     * 1. 从NLP数据初始化卡尔曼滤波器状态
     * 2. 设置参考坐标原点（lloGcjOrigin和/或lloWgsOrigin）
     * 3. 输出初始定位结果
     * 4. 设置估计器的初始化状态
     *
     * @return 是否初始化成功
     */
    private synchronized boolean tryInitialize() {
        // Any missing input returns false with nothing changed, and so does an already initialized
        // estimator. Callers therefore read false as "not newly initialized". The method is
        // synchronized, so the sensor path and the download callback cannot run setup at the same
        // time.
        if (this.estimator == null || this.estimator.initialized ||
                this.lastPdrData == null || !this.indoorDataReady ||
                this.lastNlpData == null) {
            return false;
        }
        // providerName is set to "nlp" here and again after setup, so PDR-only ticks before the
        // first fused tick are labelled "nlp".
        this.providerName = "nlp";
        // 准备空的融合数据用于初始化
        Arrays.fill(this.tmpCoordinate, 0.0);
        Location location = this.lastNlpData.location;
        if (location == null) {
            return false;
        }
        String buildID = location.getExtras().getString("buildid", null);
        String floorName = location.getExtras().getString("floor", null);
        // The first NLP location defines the local origin. Its FusionData therefore sits at (0,
        // 0), since tmpCoordinate was just zeroed, and the Kalman state below takes its x and y
        // from it.
        this.fusionData = new FusionData(System.currentTimeMillis(),
                this.tmpCoordinate[0], this.tmpCoordinate[1],
                buildID, floorName, location.getAccuracy(), location.getSpeed(),
                location.getBearing(), location.hasSpeed(), location.hasBearing());
        Logger.log(Log.INFO, LOG_TAG, "mFusionDataInfoNlp filled by initialization.", null);

        LocationFix nlpData = this.lastNlpData;
        providerName = "gps";
        if (nlpData instanceof LocationFix) {
            // 提取NLP数据
            Location nlpLocation = nlpData.location;
            double nlpAccuracy = nlpLocation.getAccuracy();
            providerName = "nlp";

            int coordinateType = nlpData.coordinateType;

            if (Logger.isEnabled()) {
                Logger.log(Log.INFO, LOG_TAG,
                        "initial localization coordinate type is: "
                                + coordinateType, null);
            }

            String floorId = nlpLocation.getExtras().getString(
                    "floor", null);

            if (Logger.isEnabled()) {
                String buildId = nlpLocation.getExtras().getString("buildid", null);
                Logger.log(Log.INFO, LOG_TAG, "initialized by NLP: " + nlpData.describe(floorId, buildId), null);
            }
            // ==================== 设置参考坐标原点 ====================
            if (coordinateType == 0) {
                // 原始坐标作为参考点
                lloGcjOrigin = new double[]{
                        nlpData.location.getLatitude(),
                        nlpData.location.getLongitude()};
                // A type 0 first location keeps both origins: the raw point in lloGcjOrigin and
                // its wgs84ToGcj02 conversion in lloWgsOrigin. Other types keep only lloWgsOrigin,
                // and lloGcjOrigin then stays null until the next setup. That null decides which
                // conversion branches onEvent and the tick take.
                lloWgsOrigin = new double[2];
                // 转换得到输出坐标的参考点
                CoordinateTransform.wgs84ToGcj02(CoordinateTransform.scratchPoint, lloGcjOrigin[0], lloGcjOrigin[1]);
                lloWgsOrigin[0] = CoordinateTransform.scratchPoint.latitude;
                lloWgsOrigin[1] = CoordinateTransform.scratchPoint.longitude;
            } else {
                // 仅设置lloWgsOrigin参考点
                lloGcjOrigin = null;
                lloWgsOrigin = new double[]{
                        nlpData.location.getLatitude(),
                        nlpData.location.getLongitude()};
            }

            Location nlpLoc = nlpData.location;
            // The initial result carries the first NLP location unchanged. The clones give it its
            // own arrays, so later in-place moves of the origins by the tick do not alter them.
            // Because of buildLocationResult's parameter order, lloGcjOrigin goes under
            // "lat_lng_wgs" and lloWgsOrigin under "lat_lng_gcj".
            dispatch(buildLocationResult(
                    nlpLoc.getLatitude(),
                    nlpLoc.getLongitude(),
                    nlpLoc.getAltitude(),
                    nlpLoc.getAccuracy(),
                    nlpLoc.getSpeed(),
                    nlpLoc.getAccuracy(),
                    nlpLoc.getBearing(),
                    0, 0,
                    providerName,
                    coordinateType,
                    this.motionMode,
                    nlpLoc,
                    lloGcjOrigin == null
                            ? null
                            : lloGcjOrigin.clone(),
                    lloWgsOrigin.clone(),
                    floorId,
                    this.lastPdrData != null
                            ? this.lastPdrData.steps : 0,
                    this.estimator.getDirection()
            ));

            // 初始化参考原点持有者
            if (referenceHolder == null) {
                referenceHolder = new FeatureArray();
            }
            // This array is shared with Logger.pdrOrigin, so the reference origin logged is the
            // one fixed at initialization.
            referenceHolder.values = new double[]{lloWgsOrigin[0], lloWgsOrigin[1]};
            Logger.pdrOrigin = referenceHolder.values;
            Logger.updateOffset();
            // 输出局部坐标系原点位置供监控
            double[] origin = referenceHolder.values;
            Logger.info("PDR", String.format(
                    Locale.ENGLISH, "lloPdr,%.7f,%.7f", origin[0], origin[1]));

            if (Logger.isEnabled()) {
                Logger.log(Log.INFO, LOG_TAG, "Barricade reference lloGcj: " +
                        Arrays.toString(lloWgsOrigin), null);
            }

            // ==================== 初始化融合累积状态 ====================
            // 将初始累积数据复制到快照并重置累积器
            synchronized (dataLock) {
                // Draining here keeps PDR change gathered before setup out of the first tick. The
                // drained values go into the snapshot, which only the optional filter seeding
                // below uses.
                System.arraycopy(fusionAccumulator, 0, fusionSnapshot, 0,
                        FUSION_DATA_ARRAY_SIZE);
                Arrays.fill(fusionAccumulator, 0.0);
            }

            // ==================== 初始化卡尔曼滤波器 ====================
            // 获取当前时间戳
            long currentTickCount = System.currentTimeMillis();

            // 如果NLP有效，初始化估计器状态
            if (nlpData != null && nlpData instanceof LocationFix) {
                if (Logger.isEnabled()) {
                    Logger.log(Log.INFO, "#GRIND#DtKfEstimator", "Initialization info: "
                            + currentTickCount + ";" + fusionData.x + ","
                            + fusionData.y, null);
                }
                // 初始化状态向量（4维：x, vx, y, vy）
                estimator.state = new Matrix(new double[][] {
                        {fusionData.x},
                        {(Math.random() - 0.5) * 0.01},
                        {fusionData.y},
                        {(Math.random() - 0.5) * 0.01}});
                // 根据NLP精度初始化方差协方差矩阵
                // 速度方差为位置方差的1/100
                double varianceX = nlpData.location.getAccuracy()
                        * nlpData.location.getAccuracy();
                // Position variance is accuracy squared, and velocity variance is a hundredth of
                // it. For example, accuracy 10 m gives 100 for x and y and 1 for vx and vy, while
                // accuracy 30 m gives 900 and 9. The velocities were seeded randomly in [-0.005,
                // 0.005), and x and y are 0 from the origin location.
                double varianceVx = varianceX / 10.0 / 10.0;
                estimator.covariance = Matrix.diagonal(new double[]{
                        varianceX, varianceVx, varianceX, varianceVx
                });
                // 创建室内估计器和结果向量
                estimator.filter = new ParticleFilterEstimator();
                // Each setup creates a new filter and a new 4×1 result, replacing any earlier
                // ones. The tick uses result only after copying the filter's rows 0 and 2 into it.
                estimator.result = new Matrix(4, 1);

                // The filter receives the drained snapshot and the origin FusionData here only
                // when the first location reports accuracy exactly 10.
                if (nlpData.location.getAccuracy() == 10
                        && estimator.filter != null) {
                    if (Logger.isEnabled()) {
                        Logger.log(Log.INFO, "#GRIND#DtKfEstimator", "timetick! "
                                + System.currentTimeMillis() + " init calculate start", null);
                    }
                    estimator.filter.onSensorData(fusionSnapshot, fusionData, currentTickCount);
                }

                // initialized comes from isReady(), so setup can finish without the estimator
                // becoming initialized. In that case this method returns false and PDR samples are
                // not accumulated. The next PDR sample, NLP location or download result then
                // repeats the whole setup, including a new origin and a new initial result. The
                // tick loop is started either way and idles until initialized is true.
                estimator.initialized = estimator.isReady();

            }
            Logger.info("PDR", "est init="
                    + this.estimator.initialized);

            // ==================== 更新状态 ====================
            this.providerName = "nlp";
            // fusedAccuracy starts as the first location's accuracy, and each tick that reaches
            // the accuracy step replaces it with the covariance-based figure.
            this.fusedAccuracy = nlpAccuracy;
            // Setting lastFusionTime to now makes the immediate MSG_FUSION_EXECUTE below fail the
            // 750 ms check, so it only reschedules itself. For example, setup at t posts a message
            // that runs at t+2 ms and is skipped; the one at about t+1002 ms fuses.
            this.lastFusionTime = System.currentTimeMillis();

            // ==================== 请求立即执行首次融合 ====================
            fusionHandler.sendEmptyMessage(FusionHandler.MSG_FUSION_EXECUTE);
        } else {
            Logger.log(Log.INFO, LOG_TAG,
                    "data for initialization not valid.", null);
        }
        // Returns the estimator's readiness, not whether setup ran.
        return this.estimator.initialized;

    }

    // ==================== 室内数据管理 ====================

    /**
     * 启动室内地图数据下载
     *
     * @param buildId 建筑物ID
     * @return 是否下载请求已提交
     */
    private boolean downloadIndoorData(String buildId) {
        try {
            // Returns whatever the manager reports. An exception from the manager is logged under
            // "FUS" and turns into false, and onEvent does not use the return value.
            return IndoorRoadDataManager.getInstance().downloadIndoorData(this.context2,
                    buildId, this);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "download indoor data error", e);
            Logger.info("FUS", "dl,"
                    + ExceptionFormatter.format(e));
        }
        return false;
    }

    /**
     * 构建 LocationResult 对象并附加定位扩展信息
     */
    private LocationResult buildLocationResult(
            double lat, double lng, double alt, float acc,
            float speed, float vAcc, float bearing, float vel,
            float trajectoryDist, String provider, int coordinateType,
            int motionMode, Location lastNlpLocation,
            double[] wgsCoord, double[] gcjCoord,
            String floorId, double steps, double pdrHeading) {

        // 通过 Builder 模式构建 LocationResult
        LocationResult.LocationResultBuilder resultBuilder = new LocationResult.LocationResultBuilder();
        // Fields are copied straight from the arguments. Only the timestamp is taken here, so it
        // is the dispatch time, not the time of the NLP location.
        resultBuilder.latitude = lat;
        resultBuilder.longitude = lng;
        resultBuilder.altitude = alt;
        resultBuilder.accuracy = acc;
        resultBuilder.speed = speed;
        resultBuilder.verticalAccuracy = vAcc;
        resultBuilder.bearing = bearing;
        resultBuilder.velocity = vel;
        resultBuilder.distance = trajectoryDist;
        resultBuilder.timestamp = System.currentTimeMillis();
        resultBuilder.provider = provider;
        resultBuilder.coordinateType = coordinateType;

        // The extras always hold all eight keys, and "last_location_gps" is always null. Both
        // coordinate arrays are stored as passed, so a caller passing null leaves that key with a
        // null value.
        Bundle bundle = new Bundle();
        // The key "motion_mode" receives the motionMode argument, which the fusion tick fills from
        // the motion-mode slot of the snapshot.
        bundle.putInt("motion_mode", motionMode);
        bundle.putParcelable("last_location_gps", null);
        bundle.putParcelable("last_location_nlp", lastNlpLocation);
        bundle.putDoubleArray("lat_lng_wgs", wgsCoord);
        bundle.putDoubleArray("lat_lng_gcj", gcjCoord);
        bundle.putString("floor_id", floorId);
        bundle.putDouble("steps", steps);
        bundle.putDouble("pdr_direction", pdrHeading);
        resultBuilder.extras = bundle;

        LocationResult locationResult = resultBuilder.build();
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, "#GRIND#PdrFusionProvider", "fusion kalman notify to out, provider="
                    + provider + ", locationDataInfo="
                    + locationResult.toString() + "kf inititalized=" + estimator.initialized, null);
            Logger.log(Log.INFO, "#GRIND#PdrFusionProvider", "fusion kalman notify to out (additional), lat_lng_wgs = "
                    + Arrays.toString(wgsCoord) + ", lat_lng_gcj= " + Arrays.toString(gcjCoord), null);
        }
        return locationResult;
    }

    // ==================== 下载完成回调 ====================

    /**
     * 室内地图数据下载结果回调
     * 由IndoorRoadDataManager回调
     *
     * @param errorCode 下载结果码，0或1时视为数据可用
     * @param message 下载结果描述消息
     */
    @Override
    public final void onResult(int errorCode, String message) {
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, LOG_TAG, "download finish code = " + errorCode + " message = " + message, null);
        }
        // Codes 0 and 1 both mark the indoor data ready and retry setup. Any other code leaves the
        // flag unchanged. Nothing in this class sets the flag back to false, so one success lets
        // every later setup attempt proceed.
        if(errorCode == 0 || errorCode == 1) {
            // 标记室内数据已准备就绪
            this.indoorDataReady = true;
            // 尝试执行系统初始化
            this.tryInitialize();
        }
    }

    // ==================== 内部Handler类 ====================

    /**
     * 定期融合触发的内部Handler类
     * 在Handler线程中执行融合计算
     *
     * 工作机制：
     * 1. MSG_FUSION_EXECUTE 执行融合逻辑并每秒重新调度
     * 2. MSG_CLEANUP 清理消息并重置状态
     */
    final class FusionHandler extends Handler {
        /** 外部融合提供者引用 */
        private PdrFusionProvider owner;

        /** 融合操作的消息代码 */
        static final int MSG_FUSION_EXECUTE = 1201;

        /** 清理操作的消息代码 */
        static final int MSG_CLEANUP = 1202;

        /**
         * Runs on the looper onStart passes in, so ticks and cleanup run one at a time on that
         * thread.
         */
        FusionHandler(Looper looper) {
            super(looper);
            // owner is the enclosing provider, and handleMessage reads all of the provider's state
            // through it.
            this.owner = PdrFusionProvider.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (Logger.isEnabled()) {
                Logger.log(Log.INFO, LOG_TAG, "fusion msg:" + msg.what, null);
            }
            try {
                switch (msg.what) {
                    // ==================== 定期融合执行 ====================
                    case MSG_FUSION_EXECUTE:
                        // 重新调度下一个周期（1秒间隔）
                        removeMessages(MSG_FUSION_EXECUTE);
                        // Rescheduling comes first so the loop keeps running when this tick is
                        // skipped, returns early or throws. Removing pending copies first keeps a
                        // single queued tick, even when tryInitialize posts an extra one.
                        sendEmptyMessageDelayed(MSG_FUSION_EXECUTE, 1000L);

                        // 防止过于频繁的更新（最少750ms间隔）
                        if (System.currentTimeMillis() - owner.lastFusionTime > 750) {
                            // 估计器已初始化时才执行融合
                            if (owner.estimator.initialized) {
                                FusionData inputData;

                                // 获取并标记NLP输入数据
                                synchronized (owner.dataLock) {
                                    // The NLP input is copied and the shared object flagged
                                    // consumed in the same locked block as the accumulator drain.
                                    // The copy is made before the flag is set. The flag on the
                                    // shared object then tells the next tick that this input was
                                    // already used, unless onEvent updates it first.
                                    inputData = owner.fusionData == null ? null :
                                            new FusionData(owner.fusionData);
                                    if (owner.fusionData != null) {
                                        owner.fusionData.consumed = true;
                                    }
                                    // 将累积数据转移到快照并重置累积器
                                    System.arraycopy(owner.fusionAccumulator, 0,
                                            owner.fusionSnapshot, 0,
                                            FUSION_DATA_ARRAY_SIZE);
                                    // After the copy the accumulator is zeroed, so PDR samples
                                    // arriving during the estimator update count toward the next
                                    // tick.
                                    Arrays.fill(owner.fusionAccumulator, 0.0);
                                }

                                // 运动模式历史：左移并添加最新值
                                System.arraycopy(owner.motionModeHistory, 1, owner.motionModeHistory, 0, owner.motionModeHistory.length - 1);
                                // The history shifts left by one and the newest mode goes last, so
                                // [a, b, …, o] becomes [b, …, o, m]. The mode is the latest value
                                // onEvent wrote to slot 7, cast to int. It is 0 when no timed PDR
                                // sample arrived since the last drain.
                                owner.motionModeHistory[owner.motionModeHistory.length - 1] = (int) owner.fusionSnapshot[INDEX_MOTION_MODE];

                                // ==================== 执行融合计算 ====================
                                String resultProvider = owner.providerName;
                                // A missing or already used NLP input gives a PDR-only update with
                                // null; otherwise the estimator gets both and the result is
                                // labelled "fusion_nlp". A PDR-only tick keeps the previous label,
                                // so once a fused tick has run, outputs stay "fusion_nlp" until
                                // the next setup or resetState.
                                if (inputData == null || inputData.consumed) {
                                    // 仅PDR（无NLP）
                                    owner.estimator.update(owner.fusionSnapshot, null, System.currentTimeMillis());
                                    // providerName is null only after resetState. The estimator is
                                    // still updated, but nothing is dispatched, and lastFusionTime
                                    // is set here because the return skips the update at the end.
                                    if (owner.providerName == null) {
                                        owner.lastFusionTime = System.currentTimeMillis();
                                        return;
                                    }
                                } else {
                                    // PDR + NLP 融合
                                    owner.estimator.update(owner.fusionSnapshot, inputData,
                                            System.currentTimeMillis());
                                    resultProvider = "fusion_nlp";
                                }

                                owner.providerName = resultProvider;

                                // 计算东北向加速度累积的模及垂直转向累积
                                double horizontalSpeed = AppUtils.magnitude(
                                        owner.fusionSnapshot[INDEX_ACC_INTEGRATED_EAST],
                                        owner.fusionSnapshot[INDEX_ACC_INTEGRATED_NORTH]);

                                // horizontalSpeed is built from the tick's summed east and north
                                // acceleration changes and goes out as the result's velocity. The
                                // summed vertical turn change goes out as its distance.
                                double trajectoryDistance = owner.fusionSnapshot[INDEX_TURN_VERTICAL];

                                // 更新运动模式
                                owner.motionMode =
                                        (int) owner.fusionSnapshot[INDEX_MOTION_MODE];

                                // Fetch pure-indoor estimate if available, otherwise fall back to filter state
                                Matrix stateMatrix;
                                // When the estimator is ready, its position comes from the filter
                                // state, rows 0 and 2. Otherwise the Kalman state is used
                                // directly.
                                if (owner.estimator.isReady()) {
                                    Logger.log(Log.INFO, "#GRIND#DtKfEstimator", "getX get pure indoor result", null);
                                    owner.estimator.result.set(0, 0, owner.estimator.filter.state.get(0, 0));
                                    owner.estimator.result.set(2, 0, owner.estimator.filter.state.get(2, 0));
                                    // When isReady() is true, the position is the filter's rows 0
                                    // and 2 copied into result, and the covariance also comes from
                                    // the filter. Otherwise both come from the Kalman state and
                                    // covariance. Below, rows 0 and 2 are read as x and y, and
                                    // diagonal entries 1 and 3 as velocity variances.
                                    stateMatrix = owner.estimator.result;
                                } else {
                                    stateMatrix = owner.estimator.state;
                                }

                                // Fetch pure-indoor covariance if available, otherwise fall back to filter covariance
                                Matrix covarianceMatrix;
                                if (owner.estimator.isReady()) {
                                    Logger.log(Log.INFO, "#GRIND#DtKfEstimator", "getP get pure indoor result", null);
                                    covarianceMatrix = owner.estimator.filter.covariance;
                                } else {
                                    covarianceMatrix = owner.estimator.covariance;
                                }

                                // 将局部XY累积转换回地理坐标
                                Arrays.fill(owner.tmpResult, 0.0);
                                GeoPoint resultGeo = null;

                                // The conversion uses state minus positionOffset, which is the
                                // movement since the previous tick, from the origin placed at the
                                // previous output. Each conversion therefore covers only one
                                // tick's movement. For example, offset (12, -5) and state (14, -5)
                                // convert 2 m along x from the current origin.
                                if (owner.lloGcjOrigin != null) {
                                    // 以lloGcjOrigin为原点转换，再计算偏移后的坐标
                                    AppUtils.localXYToGeo(
                                            stateMatrix.get(0, 0) - owner.positionOffset[0],
                                            stateMatrix.get(2, 0) - owner.positionOffset[1],
                                            owner.lloGcjOrigin[0],
                                            owner.lloGcjOrigin[1], owner.tmpResult);

                                    // 检查是否在中国范围内
                                    GeoPoint wgsGeo = new GeoPoint(
                                            owner.tmpResult[0], owner.tmpResult[1]);
                                    double checkLat = wgsGeo.latitude;
                                    double checkLng = wgsGeo.longitude;
                                    // The converted point is compared with fixed limits: longitude
                                    // 72.004 to 137.8347 and latitude 0.8293 to 55.8271. Points
                                    // outside keep the converted value, and points inside get the
                                    // offset computed below.
                                    boolean outOfChina = checkLng < 72.004 || checkLng > 137.8347
                                            || checkLat < 0.8293 || checkLat > 55.8271;
                                    if (outOfChina) {
                                        resultGeo = new GeoPoint(
                                                wgsGeo.latitude, wgsGeo.longitude);
                                    } else {
                                        // 计算坐标偏移
                                        double[] offset = new double[2];
                                        // The offset depends on the point's distance in degrees
                                        // from latitude 35 and longitude 105. Each axis gets a
                                        // polynomial plus sine terms, which are then scaled by
                                        // latitude-dependent factors. At exactly (35, 105) both
                                        // offsets are 0, so transformLat reduces to -100 and
                                        // transformLng to 300 before scaling.
                                        double xOffset = wgsGeo.latitude - 35.0,
                                                yOffset = wgsGeo.longitude - 105.0;

                                        double transformLat = -100.0 + yOffset * 2.0 + xOffset * 3.0 + xOffset * 0.2 * xOffset
                                                + yOffset * 0.1 * xOffset + 0.2 * Math.sqrt(Math.abs(yOffset))
                                                + (20.0 * Math.sin(yOffset * 6.0 * Math.PI) + 20.0 * Math.sin(yOffset * 2.0 * Math.PI)) * 2.0 / 3.0
                                                + (20.0 * Math.sin(xOffset * Math.PI) + 40.0 * Math.sin(xOffset / 3.0 * Math.PI)) * 2.0 / 3.0
                                                + (160.0 * Math.sin(xOffset / 12.0 * Math.PI) + 320.0 * Math.sin(xOffset * Math.PI / 30.0)) * 2.0 / 3.0;
                                        double transformLng = yOffset + 300.0 + xOffset * 2.0 + yOffset * 0.1 * yOffset
                                                + yOffset * 0.1 * xOffset + 0.1 * Math.sqrt(Math.abs(yOffset))
                                                + (20.0 * Math.sin(yOffset * 6.0 * Math.PI) + 20.0 * Math.sin(yOffset * 2.0 * Math.PI)) * 2.0 / 3.0
                                                + (20.0 * Math.sin(yOffset * Math.PI) + 40.0 * Math.sin(yOffset / 3.0 * Math.PI)) * 2.0 / 3.0
                                                + (150.0 * Math.sin(yOffset / 12.0 * Math.PI) + 300.0 * Math.sin(yOffset / 30.0 * Math.PI)) * 2.0 / 3.0;

                                        double radians = wgsGeo.latitude / 180.0 * Math.PI;
                                        double magic = Math.sin(radians);
                                        magic = 1 - 0.006693421622965943 * magic * magic;
                                        double sqrtMagic = Math.sqrt(magic);

                                        // The longitude scaling also includes cos(latitude), so
                                        // the same raw value produces a larger longitude shift
                                        // farther from the equator.
                                        transformLat = (transformLat * 180.0) / (6.335445439889961E06 / (magic * sqrtMagic) * Math.PI);
                                        transformLng = (transformLng * 180.0) / (6.378137E06 / sqrtMagic * Math.cos(radians) * Math.PI);

                                        offset[0] = transformLat;
                                        offset[1] = transformLng;

                                        double resultLat = wgsGeo.latitude + offset[0],
                                                resultLng = wgsGeo.longitude + offset[1];
                                        resultGeo = new GeoPoint(resultLat, resultLng);
                                    }

                                    // Both origins move to this tick's output: lloGcjOrigin to the
                                    // converted point, lloWgsOrigin to the offset point.
                                    // positionOffset becomes the current state x and y, so the
                                    // next tick and the next NLP location are measured from here.
                                    owner.lloGcjOrigin[0] = owner.tmpResult[0];
                                    owner.lloGcjOrigin[1] = owner.tmpResult[1];

                                    owner.lloWgsOrigin[0] = resultGeo.latitude;
                                    owner.lloWgsOrigin[1] = resultGeo.longitude;
                                    owner.positionOffset[0] = stateMatrix.get(0, 0);
                                    owner.positionOffset[1] = stateMatrix.get(2, 0);
                                } else {
                                    // 仅以lloWgsOrigin为原点转换
                                    AppUtils.localXYToGeo(
                                            stateMatrix.get(0, 0) - owner.positionOffset[0],
                                            stateMatrix.get(2, 0) - owner.positionOffset[1],
                                            owner.lloWgsOrigin[0],
                                            owner.lloWgsOrigin[1], owner.tmpResult);

                                    resultGeo = new GeoPoint(
                                            owner.tmpResult[0], owner.tmpResult[1]);

                                    // Without lloGcjOrigin only lloWgsOrigin moves, and resultGeo
                                    // equals the converted point. The "lat_lng_gcj" extra then
                                    // repeats the result's own latitude and longitude.
                                    owner.lloWgsOrigin[0] = resultGeo.latitude;
                                    owner.lloWgsOrigin[1] = resultGeo.longitude;
                                    owner.positionOffset[0] = stateMatrix.get(0, 0);
                                    owner.positionOffset[1] = stateMatrix.get(2, 0);
                                }

                                // 提取精度和速度信息
                                double estimatedPositionUncertainty = Math.sqrt(covarianceMatrix.get(0, 0) + covarianceMatrix.get(2, 2));
                                // Position accuracy is the square root of the summed x and y
                                // variances, so variances 36 and 64 give 10 m. The velocity figure
                                // is formed the same way from entries 1 and 3, and both are cast
                                // to float in the result.
                                owner.fusedAccuracy = estimatedPositionUncertainty;
                                double varianceVelocity = Math.sqrt(covarianceMatrix.get(1, 1) + covarianceMatrix.get(3, 3));
                                AppUtils.magnitude(stateMatrix.get(1, 0), stateMatrix.get(3, 0));
                                Math.toDegrees(Math.atan2(stateMatrix.get(1, 0), -stateMatrix.get(3, 0)));

                                // 构造融合结果坐标
                                double resultLatitude = owner.lloWgsOrigin[0],
                                        resultLongitude = owner.lloWgsOrigin[1];
                                int resultCoordinateType =
                                        RESULT_COORDINATE_TYPE_REAL;
                                // When lloGcjOrigin exists, the result carries it, which is the
                                // converted point before the offset, with coordinate type 0.
                                // Otherwise the result carries lloWgsOrigin with
                                // RESULT_COORDINATE_TYPE_REAL. The offset point goes under
                                // "lat_lng_gcj" in both cases.
                                if (owner.lloGcjOrigin != null) {
                                    resultLatitude = owner.lloGcjOrigin[0];
                                    resultLongitude = owner.lloGcjOrigin[1];
                                    resultCoordinateType = 0;
                                }

                                // 获取融合的楼层ID
                                String resultFloorId = null;
                                // A null floor id from the estimator leaves the result's floor id
                                // null.
                                if (owner.estimator.initialized &&
                                        owner.estimator.getFloorId() != null) {
                                    resultFloorId = owner.estimator.getFloorId();
                                }

                                // 提取最后NLP和PDR信息
                                Location lastNlpLocation = owner.lastNlpData == null ?
                                        null : owner.lastNlpData.location;
                                // This is the running step total as PDR reports it, not this
                                // tick's sum in slot 3.
                                double totalSteps = owner.lastPdrData != null ?
                                        owner.lastPdrData.steps : 0;

                                // 验证融合结果质量
                                double[] resultArray = new double[]{
                                        resultLatitude, resultLongitude, 0, 0,
                                        estimatedPositionUncertainty, varianceVelocity,
                                        0, horizontalSpeed, trajectoryDistance
                                };
                                // Every value placed in resultArray is checked for NaN, including
                                // the 0 placeholders. If none is NaN, latitude, longitude and both
                                // accuracy figures are checked for exact zero. For example, zero x
                                // and y variances give an accuracy of 0, which counts as invalid.
                                boolean hasNaN = false;
                                for (double value : resultArray) {
                                    if (Double.isNaN(value)) {
                                        hasNaN = true;
                                        break;
                                    }
                                }
                                boolean hasZero = false;
                                // An invalid result is replaced by the last NLP location, sent
                                // with this tick's provider label and coordinate type, and the
                                // estimator is then reset. If no NLP location has been stored, the
                                // result is dispatched even when invalid.
                                if (!hasNaN) {
                                    double[] criticalValues = new double[]{resultLatitude,
                                            resultLongitude, estimatedPositionUncertainty,
                                            varianceVelocity
                                    };
                                    for (double value : criticalValues) {
                                        if (value == 0) {
                                            hasZero = true;
                                            break;
                                        }
                                    }
                                }

                                // 如果融合结果有效，推送融合定位，否则回退到NLP
                                if (lastNlpLocation != null && (hasNaN || hasZero)) {
                                    // 回退到NLP定位
                                    dispatch(owner.buildLocationResult(
                                            lastNlpLocation.getLatitude(),
                                            lastNlpLocation.getLongitude(),
                                            lastNlpLocation.getAltitude(),
                                            lastNlpLocation.getAccuracy(),
                                            lastNlpLocation.getSpeed(),
                                            lastNlpLocation.getAccuracy(),
                                            lastNlpLocation.getBearing(),
                                            0, 0,
                                            resultProvider,
                                            resultCoordinateType,
                                            owner.motionMode,
                                            lastNlpLocation,
                                            null,
                                            new double[]{
                                                    lastNlpLocation.getLatitude(),
                                                    lastNlpLocation.getLongitude()},
                                            resultFloorId,
                                            totalSteps,
                                            owner.estimator.getDirection()
                                    ));
                                    // 重置估计器
                                    owner.estimator.reset();
                                } else {
                                    // 推送融合定位结果
                                    dispatch(owner.buildLocationResult(
                                            resultLatitude,
                                            resultLongitude,
                                            0.0,
                                            (float) estimatedPositionUncertainty,
                                            0.0f,
                                            (float) varianceVelocity,
                                            0.0f,
                                            (float) horizontalSpeed,
                                            (float) trajectoryDistance,
                                            resultProvider,
                                            resultCoordinateType,
                                            owner.motionMode,
                                            lastNlpLocation,
                                            null,
                                            new double[]{
                                                    resultGeo.latitude,
                                                    resultGeo.longitude},
                                            resultFloorId,
                                            totalSteps,
                                            owner.estimator.getDirection()
                                    ));
                                }
                            }
                            // 更新最后融合时间戳
                            owner.lastFusionTime = System.currentTimeMillis();
                        } else {
                            // Reached when less than 750 ms has passed since the last fusion or
                            // setup, as with the message posted by tryInitialize. The next
                            // one-second tick is already queued and PDR change keeps accumulating,
                            // so this work is only deferred.
                            Logger.log(Log.INFO, LOG_TAG,
                                    "Last fusion just finished within less than 1s, last fusion timestamp:" +
                                            owner.lastFusionTime, null);
                        }
                        break;

                    // ==================== 清理操作 ====================
                    case MSG_CLEANUP:
                        // This runs after onStop has cleared the queue and set fusionHandler to
                        // null. It clears anything posted since and resets state on this thread.
                        removeCallbacksAndMessages(null);
                        // Resetting on the looper thread sets the buffers to null, and the next
                        // onStart allocates them again after its own resetState.
                        owner.resetState();
                        break;
                }
            } catch (Throwable t) {
                // 捕获所有错误防止Handler线程崩溃
                Logger.error(LOG_TAG, "FusionKalman Crash", t);
                // Throwable is caught, so an error of any kind ends only this tick; the next one
                // is already queued.
                Logger.info("PDR", "fus kal,"
                        + ExceptionFormatter.format(t));
            }
        }
    }

}
