/*
 * Collects Wi-Fi access-point sightings into a store that lives both in memory and in a file that
 * is compressed, encrypted and Base64-encoded, and turns a store into a JSON list of steady access
 * points. collectRecord is the entry point: it accepts a scan only while connected with RSSI of at
 * least -60, loads the file into recordsByFile on first use, merges the scan through addScans,
 * rewrites the whole file through saveFile and raises a SharedPreferences counter, stopping at 40
 * scans. The record name from WifiUtil.getRecordName serves as the preferences name, the file name
 * and the cache key. clearRecords, collectRecord and readLocation therefore only line up while
 * that name stays the same.
 */
package app.ar.classify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WifiRecordStore {
    /** TAG */
    public static final String TAG = WifiRecordStore.class.getSimpleName();

    /** 上下文 */
    public Context context;

    /** 搜到的热点 */
    public HashMap<String, HashMap<String, ApRecord>> recordsByFile;

    /** 特征目录 */
    private File storageDir;

    /** 构造函数 */
    public WifiRecordStore(@NonNull Context ctx) {
        recordsByFile = new HashMap<>();
        this.context = ctx;
        try {
            File externalDir = ctx.getExternalFilesDir("data");
            // Prefers the app's external "data" directory and falls back to internal storage when
            // it is null or the lookup throws.
            this.storageDir = externalDir != null ? new File(externalDir, "TXWF")
                    : new File(ctx.getFilesDir(), "TXWF");
        } catch (Throwable e) {
            try {
                this.storageDir = new File(ctx.getFilesDir(), "TXWF");
            } catch (Throwable e2) {
                Logger.error(TAG, "", e2);
            }
        }
    }

    /**
     * 清除
     */
    public final void clearRecords() {
        // Clears the counter and the stored location together, deletes the file and drops the
        // cache entry, so the next collectRecord starts again from zero with an empty map.
        String fileName = WifiUtil.getRecordName(context);
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
        File f = new File(storageDir, fileName);
        Logger.deleteFile(f);
        recordsByFile.remove(fileName);
    }

    /**
     * 记录扫描结果，最多记录40次
     */
    public final boolean collectRecord(List<ScanResult> scans) {

        if (scans == null || scans.size() == 0)
            return false;
        // Scans are ignored unless the device is connected with RSSI of -60 or higher; -61 is
        // rejected.
        if (!WifiUtil.isConnected(context) || WifiUtil.getRssi(context) < -60)
            return false;

        try {
            String fileName = WifiUtil.getRecordName(context);
            SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

            // Number of scans accepted so far for this record name; it only grows until it reaches
            // 40.
            int cnt = sp.getInt("tx_wifi_record_records", 0);//统计次数

            if (Logger.isDebugEnabled())
                Logger.log(Log.INFO, TAG, "wfr. record num = " + cnt, null);

            //限制存次数
            if (cnt < 40) {
                //文件
                if (!recordsByFile.containsKey(fileName))
                    loadFile(fileName);
                // loadFile leaves no entry when the file is missing, so an empty map is created
                // and cached here before merging.
                HashMap<String, ApRecord> records = recordsByFile.get(fileName);
                if (records == null) {
                    records = new HashMap<>();
                    recordsByFile.put(fileName, records);
                }
                addScans(records, scans);
                // The whole map is rewritten on every accepted scan rather than appended to.
                saveFile(fileName);
                //记录采集次数
                cnt++;
                // saveFile handles its own exceptions, so the counter is raised even when the
                // write failed.
                sp.edit().putInt("tx_wifi_record_records", cnt).apply();
            }

            String settings = sp.getString("tx_wifi_record_loc", "");
            // True only on calls where 40 scans are stored and no location string has been saved
            // yet, which tells the caller the sample is complete; every other path returns false.
            if (cnt >= 40 && "".equals(settings)) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "wfr. record wlan mac err: ", e);
        }
        return false;
    }

    /**
     * 读取记录的位置信息
     */
    public final String readLocation() {
        try {
            String fileName = WifiUtil.getRecordName(context);
            SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // The location is kept Base64-encoded and passed through AesCipher; any failure, or no
            // saved value, yields "".
            String str = sp.getString("tx_wifi_record_loc", "");
            if ("".equals(str)) {
                return "";
            }
            // 解密
            byte[] bytes = AesCipher.decryptBytes(DataUtil.Base64Codec.decode(str), "YOUR_RECORD_KEY");
            return new String(bytes, Charset.defaultCharset());
        } catch (Exception e) {
            Logger.error(TAG, "wfr. get wlan lock str err.", e);
        }
        return "";
    }

    /**
     * 增加到热点列表
     */
    private void addScans(@NonNull HashMap<String, ApRecord> records, @NonNull List<ScanResult> scans) {
        // A BSSID seen twice in one scan is counted twice. For a new record, count equals the
        // number of RSSI samples, and each later sighting adds one to both.
        for (ScanResult scan : scans) {
            String mac = scan.BSSID.replace(":", "");
            ApRecord r = records.get(mac);
            //已检测中
            if (r != null) {
                r.count++;
                // 注意强度值不用平均，搜集起来后，平均即可
                r.rssiValues.add(scan.level);
            } else {
                //未检测过
                r = new ApRecord(mac, scan.level);
                records.put(mac, r);
            }
        }
    }

    /**
     * Reads the format saveFile writes: each non-empty line is decoded, decrypted, decompressed
     * and split into '|' entries of "mac;count;rssi,rssi,...". A missing file leaves the cache
     * untouched, while an existing file always replaces the cached map, even with an empty one.
     */
    public final void loadFile(String fileName) {
        File file = new File(storageDir, fileName);
        if (!file.exists()) {
            return;
        }
        final HashMap<String, ApRecord> records = new HashMap<>();
        TextFileReader.read(file, new TextFileReader.Callback() {
            @Override
            public void onLine(String line) {
                if (AppUtils.isEmptyString(line)) {
                    return;
                }
                String text = null;
                try {
                    byte[] dec = Logger.decompress(AesCipher.decryptBytes(DataUtil.Base64Codec.decode(line), "YOUR_RECORD_KEY"));
                    text = new String(dec, Charset.defaultCharset());
                } catch (Exception e) {
                    Logger.error(TAG, "wfr. read wifi list record err. ", e);
                }
                if (AppUtils.isEmptyString(text)) {
                    return;
                }

                // Example: "aabbccddeeff;2;-50,-55" gives mac aabbccddeeff, count 2 and samples
                // [-50, -55]. A malformed entry is skipped on its own without losing the rest of
                // the line.
                String[] points = text.split("\\|");
                for (String point : points) {
                    try {
                        String[] datas = point.split(";");
                        String mac = datas[0];
                        int cnt = Integer.parseInt(datas[1]);
                        String[] levelStrs = datas[2].split(",");
                        ArrayList<Integer> rssiValues = new ArrayList<>();
                        for (String levelStr : levelStrs) {
                            rssiValues.add(Integer.parseInt(levelStr));
                        }
                        ApRecord r = new ApRecord(mac, cnt, rssiValues);
                        // Records that fail isValid are dropped at load time, so later merges
                        // start without them.
                        if (r.isValid()) {
                            records.put(mac, r);
                        }
                    } catch (Exception e) {
                        if (Logger.isDebugEnabled())
                            Logger.error(TAG, "wfr. read wifi list record err: " + String.valueOf(point), e);
                    }
                }
            }
        });
        recordsByFile.put(fileName, records);
    }

    /**
     * Writes the whole map as one encoded line in the format loadFile parses.
     */
    private void saveFile(String fileName) {
        HashMap<String, ApRecord> records = recordsByFile.get(fileName);
        if (records == null) {
            return;
        }
        File file = new File(storageDir, fileName);
        if (!file.exists()) {
            File p = file.getParentFile();
            // Creates the directory before the first write, since the storage folder may not exist
            // yet.
            p.mkdirs();
        }
        StringBuilder sb = new StringBuilder();
        for (String mac : records.keySet()) {
            try {
                ApRecord r = records.get(mac);
                if (r == null) {
                    continue;
                }
                sb.append(r.mac).append(";").append(r.count).append(";");
                for (Integer level : r.rssiValues) {
                    sb.append(level).append(",");
                }
                // Turns the trailing comma after the last sample into the '|' entry separator.
                sb.replace(sb.length() - 1, sb.length(), "|");
            } catch (Exception e) {
                Logger.error(TAG, "wfr. write wifi list record err: ", e);
            }
        }
        // Removes the final separator, so "a;1;-50|b;2;-60,-61|" becomes "a;1;-50|b;2;-60,-61".
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        String txt = sb.toString();
        try {
            // Uses the default charset, which matches the decoding in loadFile.
            String enc = DataUtil.Base64Codec.encode(AesCipher.encryptBytes(Logger.compress(txt.getBytes()), "YOUR_RECORD_KEY"));
            Logger.writeFile(file, enc);
        } catch (Exception e) {
            Logger.error(TAG, "wfr. write wifi list record err. ", e);
        }
    }

    /**
     * 热点信息
     */
    final class ApRecord {
        /**
         * Holds one access point's sample count and its raw RSSI readings, which buildJson
         * averages later.
         */
        String mac;//mac地址
        int count;//采集次数
        ArrayList<Integer> rssiValues;

        /**
         * 首次采集
         */
        private ApRecord(@NonNull String mac, int level) {
            this.mac = mac;
            this.count = 1;
            rssiValues = new ArrayList<>();
            rssiValues.add(level);
        }

        private ApRecord(@NonNull String mac, int count, @NonNull ArrayList<Integer> rssiValues) {
            this.mac = mac;
            this.count = count;
            this.rssiValues = rssiValues;
        }

        /**
         * 打印
         */
        @Override
        @NonNull
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.mac);
            sb.append("$");
            sb.append(this.count);
            sb.append("$");
            sb.append(this.rssiValues.toString());
            return sb.toString();
        }

        /**
         * Rejects empty or listed fixed MAC strings in three separator styles, a count of zero or
         * less, and a record with no samples.
         */
        private boolean isValid() {
            return mac != null && !mac.equals("")
                    && !mac.equals("000000000000")
                    && !mac.equals("00-00-00-00-00-00")
                    && !mac.equals("00:00:00:00:00:00")
                    && !mac.equals("02:00:00:00:00:00")
                    && count > 0 && rssiValues != null && rssiValues.size() > 0;
        }
    }

    /**
     * 构建json
     */
    public final String buildJson(@NonNull HashMap<String, ApRecord> records) {
        // Returns null for an empty map, or when three or fewer access points survive the filters
        // below.
        if (records.size() <= 0) {
            return null;
        }
        // 热点统计列表
        ArrayList<ApScanStat> scanStats = new ArrayList<>();
        String[] macs = new String[records.keySet().size()];
        macs = records.keySet().toArray(macs);
        // 热点属性数组
        int[] scanCnts = new int[macs.length];
        double[] avgLevels = new double[macs.length];
        double[] stdLevels = new double[macs.length];
        // 计算每个热点的统计量
        for (int ix = 0; ix < macs.length; ix++) {
            ApRecord r = records.get(macs[ix]);
            int[] levels = new int[r.rssiValues.size()];
            for (int ilv = 0; ilv < r.rssiValues.size(); ilv++) {
                levels[ilv] = r.rssiValues.get(ilv);
            }

            scanCnts[ix] = r.count;
            // Mean and deviation of the raw samples come from Logger helpers and are stored in the
            // same slot order as macs.
            avgLevels[ix] = Logger.mean(levels, levels.length);
            stdLevels[ix] = Logger.deviation(levels, avgLevels[ix]);
            scanStats.add(new ApScanStat(macs[ix], scanCnts[ix], avgLevels[ix], stdLevels[ix]));
        }
        // 计算采集次数、平均信号强度、强度方差的排序百分位
        int[] scanCnts2 = Arrays.copyOf(scanCnts, scanCnts.length);
        double[] avg2 = Arrays.copyOf(avgLevels, avgLevels.length);
        double[] std2 = Arrays.copyOf(stdLevels, stdLevels.length);
        Arrays.sort(scanCnts2);
        Arrays.sort(avg2);
        Arrays.sort(std2);
        // 获取排序百分位
        int cntMedian = scanCnts2[scanCnts2.length / 2];
        double avgPercent10 = avg2[avg2.length / 10];
        double stdPercent90 = std2[std2.length * 9 / 10];
        // 按平均强度从大到小排序
        Collections.sort(scanStats, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                ApScanStat s0 = (ApScanStat) arg0;
                ApScanStat s1 = (ApScanStat) arg1;
                // Strongest mean first.
                return Double.compare(s1.meanRssi, s0.meanRssi);
            }
        });

        // A point is kept when its count is at least the median, its mean is not below the 10th
        // percentile and its deviation is not above the 90th percentile.
        List<Integer> selectedCntList = new ArrayList<>(scanStats.size());
        ApRecord r;
        for (ApScanStat scanSt : scanStats) {
            r = records.get(scanSt.mac);
            boolean select = r != null
                    && r.count >= cntMedian
                    && !(scanSt.meanRssi < avgPercent10)
                    && !(scanSt.stdDev > stdPercent90);
            if (select) {
                scanSt.selected = true;
                selectedCntList.add(scanSt.count);
            }
        }
        // 选中的热点太少
        if (selectedCntList.size() <= 3) {
            return null;
        }

        // 采集次数标准差
        int[] selectedCnts = new int[selectedCntList.size()];
        for (int ix = 0; ix < selectedCnts.length; ix++) {
            selectedCnts[ix] = selectedCntList.get(ix);
        }
        // When selected counts vary by more than 6, only points whose count is strictly above the
        // 85th percentile survive. With 8 selected the cut is at sorted index 6, so at most one
        // point remains, which then fails the more-than-three check.
        double std = Logger.standardDeviation(selectedCnts);
        Arrays.sort(selectedCnts);
        // 采集次数的85分位
        int percentile85 = selectedCnts[selectedCnts.length * 17 / 20];
        int count = 0;
        // 考察方差
        if (std > 6) {
            // 过滤掉采集次数不高于85分位的热点
            for (ApScanStat scanSt : scanStats) {
                if (scanSt.selected) {
                    if (scanSt.count <= percentile85) {
                        scanSt.selected = false;
                    } else {
                        count++;
                    }
                }
            }
            if (count <= 3) {
                return null;
            }
        }

        // 开始拼Json
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Output keeps the strongest-mean-first order and rounds the mean to a whole number, for
        // example [{"mac":"aabbccddeeff","rssi":-52,"scTimes":12}].
        DecimalFormat df = new DecimalFormat("0");
        for (ApScanStat scanSt : scanStats) {
            if (scanSt.selected) {
                r = records.get(scanSt.mac);
                sb.append("{\"mac\":\"").append(r.mac.replace(":", "")).append("\",");
                sb.append("\"rssi\":").append(df.format(scanSt.meanRssi));
                sb.append(",\"scTimes\":").append(r.count).append("},");
            }
        }
        // At least four points are selected by now, so the removed character is always the final
        // comma.
        if (sb.length() > 0) {
            // 去掉最后一个字符
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Per-point statistics for one buildJson call; selected is set by the first filter, may be
     * cleared by the 85th-percentile filter, and decides what is written.
     */
    final class ApScanStat {
        String mac;
        int count;
        double meanRssi;
        double stdDev;
        boolean selected;

        private ApScanStat(String mac, int count, double meanRssi, double stdDev) {
            this.mac = mac;
            this.count = count;
            this.meanRssi = meanRssi;
            this.stdDev = stdDev;
            this.selected = false;
        }
    }
}
