/*
 * Turns a sensor window into one feature vector of 141 values. computeFeatures sends rows 3 and 4,
 * row 5 taken relative to its first sample, and rows 6 to 9 through fillGroup. fillGroup writes 8
 * time statistics or 7 spectral values at a fixed offset, and timeStats adds 36 values that split
 * row 3 into the samples above and below its mean. One instance owns all the scratch buffers and
 * every call reuses them. Calls go through extract, which is serialised by synchronized. Callers
 * get a copy, so a later call never changes an array already returned.
 */
package app.ar.classify;

import java.util.Arrays;

/**
 * @Description: 特征计算器
 */
public final class FeatureExtractor {

    static final class FeatureKind {
        public static final int statsType = 0x01;
        public static final int spectralType = 0x01 << 1;
    }

    private static final FeatureExtractor INSTANCE = new FeatureExtractor();

    private FeatureExtractor() {
    }

    public static double[] extract(double[][] array) {
        return INSTANCE.computeFeatures(array);
    }

    /**
     * Layout: 0–44 hold stats/spectral pairs for row 3, row 4 and the row-5 difference. 45–80 hold
     * row 3's above/below-mean block. 81–140 hold a pair for each of rows 6 to 9. Each pair is 15
     * slots wide.
     */
    private double[] features = new double[141];

    /**
     * There is one shared instance. synchronized guards the buffers, and each call returns its own
     * copy of the features.
     */
    private synchronized double[] computeFeatures(double[][] sensorWindow) {
        // Rows 3 to 9 are read, so the window needs at least 10 rows. Each row may hold at most
        // 128 samples to fit sortBuf and tmpBuf.
        Arrays.fill(features, 0.0);

        // 取出数据
        final double[] sensorAcce = sensorWindow[3];
        final double[] sensorGyro = sensorWindow[4];
        final double[] sensorAcceMag = sensorWindow[5];
        // diffBuf[0] is always 0. The buffer is only reallocated when the row length changes.
        if (diffBuf.length != sensorAcceMag.length) {
            diffBuf = new double[sensorAcceMag.length];
        }
        for (int i = 0; i < sensorAcceMag.length; i++) {
            diffBuf[i] = sensorAcceMag[i] - sensorAcceMag[0];
        }
        final double sensorSamplingRate = 1.0 / ArConfig.sampleFrequency;

        // MagnitudeAndSpectra features
        fillGroup(features, 0, FeatureKind.statsType, sensorAcce, sensorSamplingRate);
        fillGroup(features, 8, FeatureKind.spectralType, sensorAcce, sensorSamplingRate);
        fillGroup(features, 15, FeatureKind.statsType, sensorGyro, sensorSamplingRate);
        fillGroup(features, 23, FeatureKind.spectralType, sensorGyro, sensorSamplingRate);


        //  magnitude difference features
        fillGroup(features, 30, FeatureKind.statsType, diffBuf, sensorSamplingRate);
        fillGroup(features, 38, FeatureKind.spectralType, diffBuf, sensorSamplingRate);

        //  高于和低于均值两部分的特征
        timeStats(sensorAcce, timeStats);
        System.arraycopy(timeStats, 0, features, 45, timeStats.length);

        fillGroup(features, 81, FeatureKind.statsType, sensorWindow[6], sensorSamplingRate);
        fillGroup(features, 89, FeatureKind.spectralType, sensorWindow[6], sensorSamplingRate);
        fillGroup(features, 96, FeatureKind.statsType, sensorWindow[7], sensorSamplingRate);
        fillGroup(features, 104, FeatureKind.spectralType, sensorWindow[7], sensorSamplingRate);
        fillGroup(features, 111, FeatureKind.statsType, sensorWindow[8], sensorSamplingRate);
        fillGroup(features, 119, FeatureKind.spectralType, sensorWindow[8], sensorSamplingRate);
        fillGroup(features, 126, FeatureKind.statsType, sensorWindow[9], sensorSamplingRate);
        fillGroup(features, 134, FeatureKind.spectralType, sensorWindow[9], sensorSamplingRate);

        return features.clone();
    }

    private void fillGroup(final double[] ioArray,
                           final int offset,
                           final int featureKind,
                           final double[] array,
                           final double samplingRate) {
        // Any other featureKind writes nothing and leaves those slots at the zeros set in
        // computeFeatures.
        if (featureKind == FeatureKind.statsType) {
            computeStatsAll(statsBuf, array);
            System.arraycopy(statsBuf, 0, ioArray, offset, statsBuf.length);
        } else if (featureKind == FeatureKind.spectralType) {
            computeSpectral(spectralBuf, array, samplingRate);
            System.arraycopy(spectralBuf, 0, ioArray, offset, spectralBuf.length);
        }
    }

    private double[] statsBuf = new double[8];
    private double[] spectralBuf = new double[7];
    /**
     * sortBuf and tmpBuf set the 128-sample limit. All 128 slots of tmpBuf go through the
     * spectrum, whatever the row length.
     */
    private double[] sortBuf = new double[128];
    private double[] tmpBuf = new double[128];
    private double[] timeStats = new double[36];
    private double[] diffBuf = new double[128];

    private void timeStats(double[] array, double[] ioArray) {
        timeStats(array, array.length, ioArray);
    }

    private void timeStats(double[] array, int length, double[] ioArray) {
        Arrays.fill(ioArray, 0.0);

        System.arraycopy(array, 0, sortBuf, 0, array.length);
        // Only the row's own slots are sorted, so median and extremes index them by the row length.
        Arrays.sort(sortBuf, 0, array.length);
        // Example: sorted [1, 2, 3, 4] has even length, so the median is (2 + 3) / 2 = 2.5.
        // ioArray[1] is the midrange, (min + max) / 2.
        if ((length % 2) == 0) {
            ioArray[0] = (sortBuf[(length / 2) - 1] + sortBuf[length / 2]) / 2.0;
        } else {
            ioArray[0] = sortBuf[(int) Math.floor((double) length / 2.0)];
        }
        ioArray[1] = (sortBuf[0] + sortBuf[length - 1]) / 2.0;
        double mean = Logger.mean(array, array.length);

        double samplingRate = 1.0 / ArConfig.sampleFrequency;
        double meanV = 0.0;
        int counter = 0;
        Arrays.fill(tmpBuf, 0.0);
        // Samples strictly above the mean are packed into tmpBuf and averaged. A sample equal to
        // the mean joins neither this group nor the lower one.
        for (int i = 0; i < array.length; i++) {
            if (array[i] > mean) {
                tmpBuf[counter++] = array[i];
                meanV += array[i];
            }
        }
        if (counter != 0) {
            meanV /= (double) counter;
        }
        // Stats use only the centred range, while the spectrum covers all the padded slots. Take a
        // constant row: no sample is above the mean, so counter is 0. computeStats then divides by
        // a zero length, and the mean and std come out NaN.
        centerPad(tmpBuf, counter, meanV);

        final int dif = (tmpBuf.length - counter) / 2;
        computeStats(statsBuf, tmpBuf, dif, dif + counter);
        // The upper block holds the count at 2, stats at 3–10 and spectrum at 11–17. The lower
        // block mirrors it at 18, 19–26 and 27–33.
        ioArray[2] = counter;
        System.arraycopy(statsBuf, 0, ioArray, 3, statsBuf.length);
        computeSpectral(spectralBuf, tmpBuf, samplingRate);
        System.arraycopy(spectralBuf, 0, ioArray, 11, spectralBuf.length);

        counter = 0;
        meanV = 0.0;
        Arrays.fill(tmpBuf, 0.0);
        for (int i = 0; i < array.length; i++) {
            if (array[i] < mean) {
                tmpBuf[counter++] = array[i];
                meanV += array[i];
            }
        }
        if (counter != 0) {
            meanV /= (double) counter; // 求一组值的平均值
        }
        centerPad(tmpBuf, counter, meanV);

        final int dif2 = (tmpBuf.length - counter) / 2;
        computeStats(statsBuf, tmpBuf, dif2, dif2 + counter);
        ioArray[18] = counter;
        System.arraycopy(statsBuf, 0, ioArray, 19, statsBuf.length);
        computeSpectral(spectralBuf, tmpBuf, samplingRate);
        System.arraycopy(spectralBuf, 0, ioArray, 27, spectralBuf.length);

        // These are the distances from the mean up to the sorted maximum and down to the sorted
        // minimum.
        ioArray[34] = sortBuf[array.length - 1] - mean;
        ioArray[35] = mean - sortBuf[0];
    }

    /**
     * Shifts the first arrayLength values right to start at dif and fills the other slots with
     * meanV. The walk runs from the end, so each source slot, which lies left of its target, is
     * read before it is overwritten. Example: length 8 with 3 values gives dif 2. Slots 2–4 get
     * the old 0–2, and slots 0, 1 and 5–7 get meanV.
     */
    private static void centerPad(final double[] data, final int arrayLength,
                                  double meanV) {
        final int dif = (data.length - arrayLength) / 2;
        int j = data.length - 1;
        for (int i = j; i >= 0; i--) {
            if (i >= (arrayLength + dif) || i < dif) {
                data[i] = meanV;
            } else {
                data[i] = data[i - dif];
            }
        }
    }

    /**
     * 要计算的统计特征，包括均值mean，标准差std，均值与标准差之比cv，最大值maxV，最小值minV，极差range，穿越均值次数zcs，穿越均值的平均间隔
     *
     * @param v 输入数据
     * @param vStat 用于保存结果
     */
    private static void computeStatsAll(final double[] vStat, final double[] v) {
        computeStats(vStat, v, 0, v.length);
    }

    /**
     * 计算[start, end)区间内的统计特征
     */
    private static void computeStats(final double[] vStat, final double[] v, final int start, final int end) {
        Arrays.fill(vStat, 0.0);
        final int length = end - start;
        double aveV = 0.0;
        for (int i = start; i < end; i++) {
            aveV += v[i];
        }
        aveV /= length;
        double squareSum = 0.0;
        double tempMaxV = -Double.MAX_VALUE;
        double tempMinV = Double.MAX_VALUE;
        int minZcsIndex = Integer.MAX_VALUE;
        int maxZcsIndex = Integer.MIN_VALUE;
        int zcs = 0;
        double beforeZ = 0.0;
        for (int i = start; i < end; i++) {
            squareSum += (v[i] - aveV) * (v[i] - aveV);
            tempMaxV = tempMaxV < v[i] ? v[i] : tempMaxV;
            tempMinV = tempMinV > v[i] ? v[i] : tempMinV;

            // A crossing counts where the sign of v − mean is nonzero and differs from the
            // previous sign, even when the previous sign was 0. Example [1, 3, 1, 3]: the mean is
            // 2 and crossings fall at 1, 2 and 3. So zcs = 3 and meanZcs = (3 − 1) / 2 = 1.
            double curZ = Math.signum(v[i] - aveV);
            if (i > start && curZ != 0.0 && curZ != beforeZ) {
                if (minZcsIndex == Integer.MAX_VALUE) {
                    minZcsIndex = i;
                }
                maxZcsIndex = i;
                ++zcs;
            }
            beforeZ = curZ;
        }

        // This is the population std, dividing by length. cv is mean / std, or 0 when std is 0.
        double std = Math.sqrt(squareSum / length);

        double cv;
        if (std != 0.0) {
            cv = aveV / std;
        } else {
            cv = 0.0;
        }

        double meanZcs = 0.0;
        if (zcs > 1) {
            meanZcs = (double) (maxZcsIndex - minZcsIndex)
                    / (double) (zcs - 1);
        }

        vStat[0] = aveV;
        vStat[1] = std;
        vStat[2] = cv;
        vStat[3] = tempMaxV;
        vStat[4] = tempMinV;
        vStat[5] = tempMaxV - (tempMinV);
        vStat[6] = zcs;
        vStat[7] = meanZcs;
    }

    private double[] spectrum = null;
    private double[] imagPart = null;
    private double[] window = null;
    private double[] magnitude = null;
    private double[] frequency = null;
    private double[] power = null; // power
    private double[] centroidBuf = null;

    private void computeSpectral(double[] vSpec, double[] v, double samplingRate) {
        final int length = v.length;
        final int spcLength = length / 2 + 1;
        // Buffers and bins are only rebuilt when the length changes. Switching between the
        // 128-slot tmpBuf and shorter rows reallocates them each time. A new samplingRate with the
        // same length keeps the old bins.
        if (spectrum == null || spectrum.length != length) {
            spectrum = new double[length];
            imagPart = new double[length];
            window = new double[length];
            magnitude = new double[spcLength];
            frequency = new double[spcLength];
            power = new double[spcLength];
            centroidBuf = new double[spcLength];

            hannWindow(window);

            // Bin i = i × sampleFrequency / 2 / (spcLength − 1), running from 0 to the Nyquist
            // frequency. Example: 50 Hz and length 128 give spcLength 65 and 25/64 ≈ 0.39 Hz per
            // bin.
            for (int i = 0; i < frequency.length; i++) {
                frequency[i] = i * (1.0 / samplingRate);
            }
            for (int i = 0; i < frequency.length; i++) {
                frequency[i] /= 2.0;	//奈奎斯特频率
            }
            for (int i = 0; i < frequency.length; i++) {
                frequency[i] /= (frequency.length - 1);
            }
        }
        Arrays.fill(vSpec, 0.0);
        System.arraycopy(v, 0, spectrum, 0, length);
        Arrays.fill(imagPart, 0.0);

        // Removes the mean and applies the Hann window, then reads the FFT output back from
        // spectrum and imagPart.
        double mean = Logger.mean(spectrum, spectrum.length);
        Logger.subtract(spectrum, spectrum, mean);
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] *= window[i];
        }
        Fft.fft(spectrum, imagPart);
        double maxV = -Double.MAX_VALUE;
        double magnitudeSum = 0.0;
        double powerSum = 0.0;
        Arrays.fill(power, 0.0);
        for (int i = 0; i < spcLength; i++) {
            // Only bins 0 to length/2 are used. Each magnitude is 2|X| / spcLength, and power is
            // the magnitude to the fourth power.
            magnitude[i] = 2.0 * Math.abs(Math.sqrt((spectrum[i] * spectrum[i])
                    + (imagPart[i] * imagPart[i]))) / ((double) spcLength);
            maxV = maxV > magnitude[i] ? maxV : magnitude[i];
            magnitudeSum += magnitude[i];
            double d = magnitude[i] * magnitude[i];
            d = d * d;
            powerSum += d;
            power[i] = d;
        }
        double aveV = magnitudeSum / (double) magnitude.length;

        double entropySum = 0.0;
        double barycentricFrequency = 0.0;
        for (int i = 0; i < spcLength; i++) {
            // The barycentric frequency weights each bin by its normalised power. The entropy uses
            // magnitude shares that sum to 1, and a zero share becomes 1e-7 so the log stays
            // finite.
            power[i] = powerSum == 0.0 ? 0.0 : power[i] / powerSum;
            barycentricFrequency += power[i] * frequency[i];
            double psd = magnitudeSum == 0.0 ? 0.0 : magnitude[i]
                    / (magnitudeSum);
            psd = psd == 0.0 ? 0.0000001 : psd;
            entropySum -= psd * Math.log(psd);
        }
        // The power centroid is the mean of magnitude × frequency. Both cv values are mean / std,
        // or 0 when std is 0.
        Logger.multiplyElementwise(centroidBuf, magnitude, frequency);
        double powerCentroid = Logger.mean(centroidBuf, centroidBuf.length);
        double powerCentroidCv = Logger.std(centroidBuf,
                powerCentroid);
        if (powerCentroidCv != 0.0) {
            powerCentroidCv = powerCentroid / powerCentroidCv;
        } else {
            powerCentroidCv = 0.0;
        }

        double magnitudeCv = Logger.std(magnitude, aveV);
        if (magnitudeCv != 0.0) {
            magnitudeCv = aveV / magnitudeCv;
        } else {
            magnitudeCv = 0.0;
        }

        vSpec[0] = barycentricFrequency;
        vSpec[1] = magnitudeCv;
        vSpec[2] = aveV;
        vSpec[3] = maxV;
        vSpec[4] = powerCentroid;
        vSpec[5] = powerCentroidCv;
        vSpec[6] = entropySum;
    }

    /**
     * Weights are 0.5 − 0.5·cos(2πi / (N − 1)): 0 at both ends and 1 at the centre when N is odd.
     */
    private static void hannWindow(double[] window) {
        final int length = window.length;
        for (int i = 0; i < window.length; i++) {
            window[i] = 0.5 - 0.5 * (Math.cos((2.0 * Math.PI * i)
                    / ((double) length - 1.0)));
        }
    }

}
