/*
 * Runs Wi-Fi scanning on a handler thread and turns system broadcasts into filtered scan results
 * for the host. start must come first: it records the inner and user handlers, builds ScanHandler
 * on the inner looper, posts receiver registration to the user handler, subscribes to SensorHub
 * for ArData2 updates and, unless passive, queues scanTask at once. scanTask throttles
 * WifiUtil.startScan against the time since the last scan, using nextScanInterval or, when
 * host.state.mode is 2002, the barometric height, and then reschedules itself every scanInterval.
 * A broadcast travels onReceive, then message 1203 to read results, then 1202 to filter,
 * deduplicate and store them before host.postWifiScan. start, stop and handleMessage all hold the
 * same lock.
 */
package app.ar.classify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * WIFI 扫描信息提供者
 */
public final class WifiScanProvider extends BroadcastReceiver implements ArDataListener {
    /** 扫描间隔，初值30s */
    public long scanInterval = 30 * 1000;
    /** 锁 */
    private final byte[] lock = new byte[0];
    /** 外面扫描策略 */
    private ArData2 arData;
    /** 用来刷新wifi列表的消息处理器 */
    private volatile ScanHandler scanHandler;
    /** 用来注册广播的线程 */
    private volatile Handler userHandler;
    /** 运行wifi扫描任务的线程 */
    private volatile Handler innerHandler;
    /** 扫描定时任务 */
    private Runnable scanTask;
    /** 注册监听定时任务 */
    private Runnable registerTask;
    /** 上一次的wifi信息，保存去重用 */
    private HashSet<String> lastScanKeys;
    /** 最后扫描时间 */
    private long lastScanTime;
    /** Wifi manager */
    private final WifiManager wifiManager;
    /** 客户端 */
    private final ClientContext host;
    /** 状态注册器 */
    private SensorHub stateRegistry;
    /** 开始标志 */
    private volatile boolean started;
    /** 被动模式，始终不扫描只接收 */
    private volatile boolean passive;
    /** 自适应模式，依据运动状态调整扫描间隔 */
    private volatile boolean adaptive;
    /** 上一次写日志时间 */
    private long lastLogTime;
    /** 最近一次扫描到的wifi摘要 */
    public String wifiSummary;
    /** 上一次扫描时的气压高程 */
    private double lastScanHeight = -9999;
    /** 气压模式下连续扫描次数 */
    private int baroScanCount = 0;

    /**
     * Only builds the two tasks; nothing is scheduled or registered until start.
     */
    public WifiScanProvider(ClientContext host) {
        this.host = host;
        this.wifiManager = host.wifiManager;
        lastScanKeys = new HashSet<>();
        // 扫描任务，用定时器调度
        scanTask = new Runnable() {
            public void run() {
                // Start time of this run, used below to limit thread-state logging.
                long begin = System.currentTimeMillis();
                // 进行任务
                boolean scanStarted = false;
                boolean canScan = WifiUtil.canScan(host);
                // In passive mode, or when WifiUtil.canScan refuses, no scan is requested, but the
                // task still reschedules itself below.
                if (canScan && !passive) {
                    // Android 9 及以上
                    final boolean isFast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
                    // 上次扫描到现在的间隔
                    long interval = System.currentTimeMillis() - WifiUtil.lastScanTime();
                    boolean reject = false;
                    if (host.state.mode == 2002) {
                        // 获取气压计高程
                        double estHeight = BaroHeightHolder.getBaroHeight();
                        // 间距
                        int nextInterval = nextScanInterval();
                        // Before Android 9 the floor is a fixed 12 s; from Android 9 it follows
                        // nextScanInterval.
                        int minInterval = isFast ? nextInterval : 12 * 1000;
                        // 需要和当前高程间距1.5m以上
                        boolean heightUnchanged = Math.abs(estHeight - lastScanHeight) < 1.5d;
                        // Throttling in this mode needs all three conditions. The barometric
                        // height moved less than 1.5 m since the last accepted scan, the gap is
                        // under minInterval, and more than two scans were already accepted in this
                        // mode. So the first three scans always go ahead, and a height change of
                        // 1.5 m or more forces a scan.
                        if (heightUnchanged && interval < minInterval && baroScanCount > 2) {
                            reject = true;
                            Logger.log(Log.DEBUG, "TxWifiProvider", "scan reject. interval:" + interval
                                    + "," + "nextInterval:" + nextInterval + "," + "indCnt:" + baroScanCount, null);
                        } else {
                            // 运行任务
                            baroScanCount++;
                            // Height is only updated on accepted scans, so slow drift across
                            // rejected runs adds up until it reaches 1.5 m. The initial -9999
                            // makes the first comparison always a change.
                            lastScanHeight = estHeight;
                        }
                    } else {
                        // Leaving mode 2002 resets the counter, so coming back grants three
                        // unthrottled scans again.
                        baroScanCount = 0;
                        // 扫描间隔
                        int minInterval = nextScanInterval();
                        // 是否得到过位置
                        boolean hasLocation = host.state.lastLocationTime != -1 && Math.abs(host.state.lastLocationTime) > 0;
                        // Throttling applies only once a location time other than -1 or 0 exists.
                        // Example: 12 s since the last scan, a 30 s minimum and a known location
                        // give a rejection.
                        if (hasLocation && interval < minInterval) {
                            reject = true;
                            Logger.log(Log.DEBUG, "TxWifiProvider", "since:" + interval + "," + "nextInterval:" + minInterval + "," + "reject scan", null);
                            Logger.trace("WIFI", "rj!" + (interval / 1000) + "," + (minInterval / 1000));
                        }
                    }
                    // 开始扫描
                    if (!reject) {
                        scanStarted = WifiUtil.startScan(wifiManager);
                        Logger.trace("WIFI", "fs:" + (scanStarted ? 1 : 0));
                    }
                }

                // 定时循环
                if (scanInterval > 0) {
                    // Reschedules whether or not a scan ran; a scanInterval of zero or less ends
                    // the loop after this run.
                    scheduleScan(scanInterval);
                }
                // 打印日志
                Logger.log(Log.DEBUG, "TxWifiProvider", "schedule scan. interval:" + scanInterval + ", success:" + scanStarted, null);
                // 打印线程状态
                if (begin - lastLogTime > 30 * 1000) {
                    // Thread states are logged at most once every 30 s.
                    lastLogTime = begin;
                    Logger.trace("LOG", "thread state, inner:" + threadStateOf(innerHandler) + ";user:" + threadStateOf(userHandler));
                }
            }

            /**
             * 线程状态
             */
            private String threadStateOf(Handler handler) {
                // Returns "null" for a missing handler, otherwise "name,id,state" of its looper
                // thread, or the error text if reading it throws.
                String state = "null";
                if (handler == null) {
                    return state;
                }
                try {
                    Thread t = handler.getLooper().getThread();
                    state = t.getName() + "," + t.getId() + "," + t.getState();
                } catch (Throwable e) {
                    state = "throw " + e.getMessage();
                }
                return state;
            }
        };
        // 注册广播的任务，要注册在主线程
        registerTask = new Runnable() {
            @Override
            public void run() {
                // 注册wifi监听
                IntentFilter iFilt = new IntentFilter();
                iFilt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                iFilt.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                try {
                    // The receiver is given a main-looper handler, so onReceive runs on the main
                    // thread and only hands work to scanHandler. A failed registration is only
                    // logged.
                    host.context.registerReceiver(WifiScanProvider.this, iFilt, null,
                            new Handler(Looper.getMainLooper()));
                } catch (Exception e) {
                    Logger.error("TxWifiProvider", "listenWifiState: failed", e);
                }
            }
        };
    }

    /**
     * 启动
     */
    public void start(Handler inner, Handler user, boolean passiveMode, boolean adaptiveMode) {
        // A second start while running is a no-op; the flags and handlers of the first call stay.
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
            this.passive = passiveMode;
            this.adaptive = adaptiveMode;
            this.innerHandler = inner;
            this.userHandler = user;
            this.lastLogTime = 0;
            // 内部线程一开始是没有的
            if (scanHandler == null && innerHandler != null) {
                // ScanHandler is created once per start/stop cycle; stop clears it, so the next
                // start binds it to the inner looper then supplied.
                scanHandler = new ScanHandler(innerHandler.getLooper());
            }
            if (scanHandler != null) {
                // 清除上次遗留的所有任务和消息
                scanHandler.removeCallbacksAndMessages(null);
            }
            // 注册广播
            userHandler.post(registerTask);

            // 注册监听pdr状态
            if (stateRegistry == null) {
                // The listener gives onArData the activity data that nextScanInterval reads.
                stateRegistry = SensorHub.getInstance(host.context);
            }
            stateRegistry.addListener(this);
            // 如果是主动扫描的话，第一次要启动
            if (!passive) {
                // In active mode the first scan is requested immediately instead of waiting a full
                // interval.
                scheduleScan(0);
            }
            // 记录
            Logger.log(Log.DEBUG, "TxWifiProvider", "startup: state=[" + "start" + "]", null);
        }
    }

    /**
     * 停止wifi
     */
    public void stop() {
        synchronized (lock) {
            if (!started) {
                return;
            }
            started = false;

            try {
                // Wrapped in a try because registration is posted asynchronously and may have
                // failed or not yet run.
                host.context.unregisterReceiver(this);
            } catch (Throwable e) {
                Logger.error("TxWifiProvider", "unregisterReceiver failed", e);
            }
            // Cleared here; isSameAsLast recreates the set on the next comparison.
            lastScanKeys = null;
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
                // Pending 1201–1203 messages are dropped and the handler is discarded, so results
                // after stop are not processed by this instance.
                scanHandler = null;
            }
            if (innerHandler != null) {
                // Removes any queued scanTask so the self-rescheduling loop ends.
                innerHandler.removeCallbacks(scanTask);
            }
            if (stateRegistry != null) {
                stateRegistry.removeListener(this);
            }
            // 记录
            Logger.log(Log.DEBUG, "TxWifiProvider", "shutdown: state=[" + "shutdown" + "]", null);
        }
    }

    /**
     * 接收wifi广播，转到扫描线程处理
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // No work happens on the receiving thread; the intent is forwarded as message 1203.
        Logger.log(Log.DEBUG, "TxWifiProvider", "onReceive:" + intent.getAction(), null);
        // 1203：处理wifi广播
        Logger.sendMessage(scanHandler, 1203, 0, 0, intent);
    }

    /**
     * 处理wifi消息
     */
    final class ScanHandler extends Handler {
        private WifiScanProvider provider;

        public ScanHandler(Looper looper) {
            super(looper);
            provider = WifiScanProvider.this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Holding the provider lock keeps message handling from overlapping start or stop.
            synchronized (provider.lock) {
                switch (msg.what) {
                    /** 处理wifi开关变化 */
                    case 1201: {
                        notifyStatus();
                        break;
                    }
                    /** 更新wifi信息 */
                    case 1202: {
                        try {
                            // Message 1202 carries the raw list read in case 1203.
                            List<ScanResult> data = (List<ScanResult>) msg.obj;
                            if (data != null && data.size() > 0) {
                                // 记录前20个wifi的摘要
                                try {
                                    // Summary of the first 20 results as "SSID,BSSID|" pairs, for
                                    // example "Home,aa:bb:cc:dd:ee:ff|"; the rest are skipped.
                                    int index = 1;
                                    StringBuilder summary = new StringBuilder();
                                    for (ScanResult result : data) {
                                        if (index <= 20) {
                                            summary.append(result.SSID).append(",").append(result.BSSID).append("|");
                                            index++;
                                        }
                                    }
                                    wifiSummary = summary.toString();
                                } catch (Throwable e) {
                                    Logger.error("TxWifiProvider", "buildWifiString error.", e);
                                }

                                // 原始结果列表
                                ArrayList<ScanResult> scans = new ArrayList<>(data);

                                // Filtering works on a copy, so the size of the original list is
                                // still available for the trace below.
                                ScanResultFilter.filter(scans);

                                Logger.trace("WIFI", "scanList," + data.size()
                                        + "," + scans.size());

                                // 去重过滤
                                if (scans.size() != 0) {
                                    // An unchanged list is only logged; storeResults, and
                                    // therefore the host, sees it only when it differs.
                                    if (provider.isSameAsLast(scans)) {
                                        Logger.log(Log.DEBUG, "TxWifiProvider", "scan list is same as last, size = " + data.size() + "," + lastScanKeys.size(), null);
                                    } else {
                                        provider.storeResults(scans);
                                    }
                                }
                            } else {
                                // 打印日志
                                Logger.trace("WIFI", "scanList,0,0");
                                // 告知外面一下
                                host.postWifiScan(WifiScan.EMPTY);
                                // An empty read still informs the host with WifiScan.EMPTY and
                                // clears the summary.
                                wifiSummary = "";
                            }
                        } catch (Throwable e) {
                            Logger.error("TxWifiProvider", "process wifi list error!", e);
                        }
                        break;
                    }
                    /** 处理wifi广播 */
                    case 1203: {
                        Intent intent = (Intent) msg.obj;
                        if (intent != null) {
                            try {
                                String action = intent.getAction();
                                // 处理状态变化
                                boolean stateChange = WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action);
                                if (stateChange) {
                                    // A state change queues a status check and also rereads the
                                    // current results, the same as a results broadcast.
                                    Logger.sendDelayed(provider.scanHandler, 1201, 0L);
                                }
                                // 扫描列表
                                if (stateChange || WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                                    try {
                                        List<ScanResult> scan = WifiUtil.getScanResults(provider.wifiManager);
                                        // 刷新
                                        Logger.sendMessage(provider.scanHandler, 1202, 1, 1, scan);
                                    } catch (Throwable e) {
                                        Logger.error("TxWifiProvider", "get wifi scans error.", e);
                                    }
                                }

                            } catch (Throwable e) {
                                Logger.error("TxWifiProvider", "onReceive() error!", e);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 设置外面的扫描策略
     */
    @Override
    public void onArData(ArData2 arData) {
        // Stores the latest activity data; nextScanInterval reads it on the scan thread.
        this.arData = arData;
    }

    /**
     * 安排任务
     */
    public void scheduleScan(long delayMillis) {
        // 线程
        Handler localHandler = innerHandler;
        // 要做的任务
        Runnable task = scanTask;
        // 如果wifi的handler不能用
        Looper localLooper = localHandler == null ? null : localHandler.getLooper();
        // If the inner handler is missing or its thread has died, the request is silently dropped.
        if (localLooper != null && localLooper.getThread().isAlive()) {
            // 先移除上次的，然后重新计时
            localHandler.removeCallbacks(task);
            // Removing first keeps at most one scanTask queued, so a call with delay 0 replaces
            // any later pending run.
            localHandler.postDelayed(task, delayMillis);
        }
    }

    /**
     * 下次wifi扫描间隔
     */
    private int nextScanInterval() {
        // Outside adaptive mode the host's configured interval is used unchanged.
        if (!adaptive) {
            return (int) host.state.wifiScanInterval;
        }
        // Android 9 及以上
        final boolean isFast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // 初值
        int nextInterval = isFast ? (30 * 1000) : (int) host.state.wifiScanInterval;
        // 最近3秒内是否有定位结果
        boolean locateOk = host.state.lastFix != null ? (System.currentTimeMillis() - host.state.lastFix.time < 3 * 1000) : false;
        // 没有最近的定位结果时按运动状态调整
        if (!locateOk && arData != null) {
            // pdr告诉过的状态
            int activityType = arData.getType();
            // Activity data only matters when no fix arrived in the last 3 s.
            double prob = arData.getConfidence();
            // Activity type 1 at confidence 0.95 or more slows scanning: 60 s or 40 s on Android 9
            // and later, depending on preferSlowScan, and at least 60 s or 30 s before Android 9.
            if (activityType == 1 && prob >= 0.95d) {
                // 静止时放慢扫描
                if (isFast) {
                    nextInterval = WifiUtil.preferSlowScan(host.context) ? 60 * 1000 : 40 * 1000;
                } else {
                    nextInterval = WifiUtil.preferSlowScan(host.context) ? Math.max(nextInterval, 60 * 1000) : Math.max(nextInterval, 30 * 1000);
                }
            } else {
                // 非静止时缩短扫描间隔
                if (isFast) {
                    // Any other activity on Android 9 and later gives 30 s or 20 s; before Android
                    // 9 the configured interval stays.
                    nextInterval = WifiUtil.preferSlowScan(host.context) ? 30 * 1000 : 20 * 1000;
                }
            }
        }
        // Example: Android 9 or later, last fix 5 s old, type 1 at 0.97 and no slow preference
        // gives 40000 ms.
        return nextInterval;
    }

    /**
     * 两次wifi扫描是否相同。
     *
     * @param list wifi列表，从wifi服务得到，未排序
     * @return true--两次是相同的
     */
    private boolean isSameAsLast(@NonNull List<ScanResult> list) {
        // Scans are compared as BSSID plus level keys. With equal counts, the new keys are added
        // to the old set, and an unchanged set size means every new key was already there.
        // Example: old {A-50, B-60} against new A-50, B-61 grows to 3 keys, so the lists differ.
        boolean sameAsLast = false;
        if (lastScanKeys == null) {
            lastScanKeys = new HashSet<String>();
        }
        int lastCount = lastScanKeys.size();
        int newCount = list.size();
        // An empty previous set never matches, so the first non-empty scan is always stored.
        if (lastCount != 0 && lastCount == newCount) {
            for (ScanResult aData : list) {
                lastScanKeys.add(aData.BSSID + aData.level);
            }
            int newKeyCount = lastScanKeys.size();
            if (lastCount == newKeyCount) {
                sameAsLast = true;
            }
        }
        return sameAsLast;
    }

    /**
     * 保存结果
     */
    private void storeResults(@NonNull List<ScanResult> list) {
        // 注意要更新上一次的结果
        lastScanKeys.clear();
        // Keys added during a failed comparison are discarded here, since the set is rebuilt from
        // the stored list.
        for (ScanResult result : list) {
            lastScanKeys.add(result.BSSID + result.level);
        }
        // 更新最后扫描时间
        lastScanTime = System.currentTimeMillis();

        // 告知外面一下
        if (list.size() == 0) {
            notifyStatus();
        } else {
            // WifiUtil.statusChanged is a shared flag cleared on first sight, so one change
            // produces one extra status notification.
            if (WifiUtil.statusChanged) {
                // 重置标志
                WifiUtil.statusChanged = false;
                notifyStatus();
            }
        }
        // 检测输出
        if (shouldReport(list)) {
            // The scan goes out with its receive time and the current Wi-Fi state.
            WifiScan res = new WifiScan(list, lastScanTime, WifiUtil.getWifiState(wifiManager));
            host.postWifiScan(res);
        }
    }

    /**
     * 通过wifi开启状态、扫描结果数、扫描结果时间 --> 检测wifi服务是否开启
     */
    private boolean shouldReport(List<ScanResult> list) {
        // Reports by default, and also when checking throws. It holds back a list only when Wi-Fi
        // is off and background scanning is unavailable, in which case the newest result must be
        // at most 60 s old.
        if (wifiManager != null && !AppUtils.isEmptyCollection(list)) {
            try {
                // 是否开启
                boolean on = wifiManager.isWifiEnabled();
                if (!on) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !wifiManager.isScanAlwaysAvailable()) {
                        // 未开启的话，扫描结果是否在60秒内
                        long latest = 0;
                        for (ScanResult sr : list) {
                            if (sr.timestamp > latest) {
                                latest = sr.timestamp;
                            }
                        }
                        // ScanResult.timestamp is in microseconds since boot, so dividing by 1000
                        // makes it comparable with elapsedRealtime. Example: 1,000,000 ms now and
                        // 950,000,000 µs latest give a delta of 50,000 ms, which is reported.
                        long delta = SystemClock.elapsedRealtime() - latest / 1000;

                        boolean lastOne = delta <= 60 * 1000;
                        Logger.trace("WIFI", "wifi closed,list v="
                                + lastOne + ",d_t=" + delta + "ms");
                        return lastOne;
                    }
                }
            } catch (Throwable e) {
                // Ignore
            }
        }
        return true;
    }

    /**
     * <pre>
     * 处理wifi状态改变：服务是否开启、是否有wifi
     * 如果有wifi，扫描提前至第一时间，以方便实时定位。
     * </pre>
     */
    private void notifyStatus() {
        try {
            // Status codes: 1 when enabled, which also triggers an immediate scan, 0 when disabled
            // and -1 for other states.
            int state = WifiUtil.getWifiState(wifiManager);
            int resultStatus;
            // 扫描
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                // 立刻重新扫描一下
                resultStatus = 1;
                scheduleScan(0);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                resultStatus = 0;
                if (!WifiUtil.canScan(host)) {
                    if (innerHandler != null) {
                        // When disabled and WifiUtil.canScan also refuses, message 555 goes to the
                        // inner handler.
                        Logger.sendDelayed(innerHandler, 555, 0L);
                    }
                }
            } else {
                resultStatus = -1;
            }
            // 定位开关是否关闭
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && Settings.Secure.getInt(host.context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                    // On Android 6 and later, location mode off overrides the Wi-Fi code with 5.
                    resultStatus = 5;
                }
            } catch (Throwable e) {
                // Ignore
            }

            // The status is passed to the host with what 12999, arg1 12001 and arg2 set to the
            // code.
            Message msg = new Message();
            msg.what = 12999;
            msg.arg1 = 12001;
            msg.arg2 = resultStatus;
            host.onMessage(msg);
        } catch (Throwable e) {
            Logger.error("TxWifiProvider", "notifyStatus error!", e);
        }
    }
}
