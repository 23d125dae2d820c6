/*
 * Decides whether AR recognition may run from a window of sensor samples. sampleRing holds one
 * ring per channel, and writeIndex marks the oldest slot in it. proba unrolls the ring
 * oldest-first into orderedWindow and runs the strategy's predictor. It then feeds the label and
 * the tracker's latest value into two rolling histories, which vote on tracker.available.
 * sampleRing, orderedWindow (with the same shape) and strategy must be set before reset or proba
 * is called.
 */
package app.ar.classify;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * @Description: Ar可用状态评估器
 */
public final class ArAvailabilityChecker {
    private static final int FEATURE_DIMENSION = 7;
    public ArStrategy strategy;
    /**
     * 保存传感器采样数据
     */
    public double[][] sampleRing = null;
    public double[][] orderedWindow = null;
    public boolean ready = false;
    public float[] rotationMatrix = new float[9];
    /**
     * Static, so every instance shares it. proba zeroes it before each prediction and takes its
     * argmax as the label.
     */
    public static double[] featureBuf = new double[FEATURE_DIMENSION];
    /**
     * 写入位置,也是时间最早的位置
     */
    public int writeIndex = 0;
    public boolean active = false;
    /**
     * proba refuses to answer when its timestamp is 3000 ms or more past this value. Being
     * volatile, it shows writes made on other threads.
     */
    public volatile long lastTimestamp = 0;
    public float[] vector = new float[3];
    public float[] minBound = new float[]{-10, -10, -10};
    public float[] scale = new float[]{1, 1, 1};

    /**
     * Zeroes the samples and sets writeIndex back to 0. It sets active to false, so proba returns
     * null until active is set again. The strategy state and its calibration are reset last.
     */
    public final void reset() {
        Logger.log(Log.DEBUG, "ArSdkCore", "reset.", null);
        writeIndex = 0;
        active = false;
        lastTimestamp = 0;
        for (int i = 0; i < sampleRing.length; i++) {
            Arrays.fill(sampleRing[i], 0.0);
        }
        Arrays.fill(minBound, -10f);
        TraceLog.logInfo("ArStrategy", "reset().");
        strategy.resetState();
        strategy.calibrationManager.reset(strategy.calibrationParams);
    }

    /**
     * Computes result = mat · vec, where mat is a row-major 3×3 matrix. result must not be the
     * same array as vec, because result[0] is written before rows 1 and 2 read vec[0].
     */
    public static void multiplyMatrixVector(float[] result, float[] mat, float[] vec) {
        result[0] = mat[0] * vec[0] + mat[1] * vec[1] + mat[2] * vec[2];
        result[1] = mat[3] * vec[0] + mat[4] * vec[1] + mat[5] * vec[2];
        result[2] = mat[6] * vec[0] + mat[7] * vec[1] + mat[8] * vec[2];
    }


    /**
     * 根据窗口内的传感器数据进行机器学习预测,判断是否AR环境
     *
     * @param timestamp 时间 : ms
     * @return 各类别的概率数组,未激活或数据过期时为null
     */
    public final double[] proba(long timestamp) {

        //如果没有激活或者超过三秒钟未接收到消息，拒绝服务。
        if (!active || (timestamp - lastTimestamp) >= 3000) {
            return null;
        }
        // Example with 5 samples and writeIndex 2: each row becomes ring[2], ring[3], ring[4],
        // ring[0], ring[1]. When writeIndex is 0, the first copy already fills the whole row.
        int startIndex = writeIndex;
        //把数据重新排序
        for (int i = 0; i < sampleRing.length; i++) {
            System.arraycopy(sampleRing[i], startIndex, orderedWindow[i], 0, sampleRing[i].length - startIndex);
            if (writeIndex != 0) {
                System.arraycopy(sampleRing[i], 0, orderedWindow[i], sampleRing[i].length - startIndex, startIndex);
            }
        }
        Arrays.fill(strategy.probabilities, 0.0);
        Arrays.fill(featureBuf, 0.0);
        // On this path class 0 gets probability 1. Neither the histories nor tracker.available are
        // touched here.
        if (ArConfig.checkAvailable && !strategy.availability.available) {
            strategy.probabilities[0] = 1.0;
            featureBuf[0] = 1.0;
            return strategy.probabilities;
        }
        double[] result = strategy.predict(orderedWindow);
        int label = Logger.argMax(featureBuf);
        AvailabilityTracker tracker = strategy.availability;

        // 记录最近的预测类别
        IntRingBuffer labelBuffer = tracker.labelHistory;
        // sum stays equal to the total of the stored values because the value being overwritten is
        // subtracted first. count stops at Integer.MAX_VALUE instead of overflowing.
        labelBuffer.sum -= labelBuffer.values[labelBuffer.index];
        labelBuffer.sum += label;
        labelBuffer.values[labelBuffer.index] = label;
        labelBuffer.index++;
        if (labelBuffer.index == labelBuffer.capacity) {
            labelBuffer.index = 0;
        }
        if (labelBuffer.count < Integer.MAX_VALUE) {
            labelBuffer.count++;
        }

        // 记录最近的数值,超过2.5s未更新时记为-1
        DoubleRingBuffer valueBuffer = tracker.valueHistory;
        double value = timestamp - tracker.lastUpdateTime < 2500L ? tracker.lastValue : -1.0;
        valueBuffer.sum -= valueBuffer.values[valueBuffer.index];
        valueBuffer.sum += value;
        valueBuffer.values[valueBuffer.index] = value;
        valueBuffer.index++;
        if (valueBuffer.index == valueBuffer.capacity) {
            valueBuffer.index = 0;
        }
        if (valueBuffer.count < Integer.MAX_VALUE) {
            valueBuffer.count++;
        }

        // Each slot starts with one vote. Both histories are read oldest-first: by plain n until
        // full, then offset from index. An entry loses a vote when its value is above 4.2 and its
        // label is 1 or 2. It loses another when its value counts as missing and its label is 2.
        int votes = tracker.labelHistory.capacity;
        for (int n = 0; n < tracker.labelHistory.size(); n++) {
            if (n < 0 || n >= labelBuffer.size()) {
                throw new ArrayIndexOutOfBoundsException(new StringBuilder("cache max size is ").append(labelBuffer.capacity)
                        .append(",current size is ").append(labelBuffer.size()).append(",index is ").append(n).toString());
            }
            int labelAt = labelBuffer.values[labelBuffer.count < labelBuffer.capacity
                    ? n : (labelBuffer.index + n + labelBuffer.capacity) % labelBuffer.capacity];
            if (n < 0 || n >= valueBuffer.size()) {
                throw new ArrayIndexOutOfBoundsException(new StringBuilder("cache max size is ").append(valueBuffer.capacity)
                        .append(",current size is ").append(valueBuffer.size()).append(",index is ").append(n).toString());
            }
            double valueAt = valueBuffer.values[valueBuffer.count < valueBuffer.capacity
                    ? n : (valueBuffer.index + n + valueBuffer.capacity) % valueBuffer.capacity];
            if (valueAt > 4.2 && (labelAt == 1 || labelAt == 2)) {
                votes--;
            }
            if (Logger.isMissing(valueAt) && labelAt == 2) {
                votes--;
            }
        }
        // Uses integer division: with capacity 9 the threshold is 3, so up to 5 votes may be lost.
        boolean available = votes > tracker.labelHistory.capacity / 3;
        Logger.log(Log.DEBUG, "ArAvailableChecker",
                String.format(Locale.ENGLISH, "checkArAvailable,%d,%d,%.2f,%d", Integer.valueOf(label),
                        Long.valueOf(tracker.lastUpdateTime), Double.valueOf(tracker.lastValue), Integer.valueOf(votes)), null);
        if (!available) {
            Logger.logEvent("AR", new StringBuilder("available,false,").append(tracker.labelHistory.capacity - votes).toString());
        }
        if (tracker.available != available) {
            tracker.available = available;
        }
        // Returns the predictor's own array; only the early branch above returns
        // strategy.probabilities.
        return result;

    }
}
