/*
 * Keeps a 50-sample ring buffer per axis with running sums, so each push updates the full-window
 * mean and both half-window means in constant time. detectAxis turns the full-window mean into a
 * signed axis code with hysteresis. confidence compares the older half's mean with the full mean
 * and with the spread around it. Both read state left by push and see all-zero means until the
 * first push.
 */
package app.ar.classify;

import java.util.Arrays;

/**
 * Infers which axis in 3D space an array of 3D signals mostly coincides with.
 */
public final class MotionAxisDetector {
    // statistics of axes.
    private int dims = 3;
    private int windowSize = 50;
    // storage of input data
    private double[][] window = new double[dims][windowSize];
    // pointer
    private int index;
    // if this window has been properly initiated yet?
    private boolean initialized;
    // window averaged across last windowSize signals
    private double[] mean = new double[dims];
    private double[] windowNorms = new double[windowSize];
    // window averaged between windowSize / 2 and windowSize signals ago
    private double[] laterMean = new double[dims];
    private double[] earlierMean = new double[dims];
    private double[] sum = new double[dims];
    /**
     * Despite its name, earlierSum and earlierMean cover the 25 newest samples: each push adds the
     * new value and drops the one written 25 pushes ago.
     */
    private double[] earlierSum = new double[dims];
    // motion axes detected index: 0 unsure; 1/-1 mostly x; 2/-2 mostly y; 3/-3
    // mostly z
    private int axis = 0;

    public MotionAxisDetector() {
        index = 0;
        initialized = false;
    }

    public final void push(float[] values) {
        if (values.length != dims) {
            throw new IllegalArgumentException("Dimensions must agree.");
        }
        double norm2 = 0.0;
        for (int i = 0; i < dims; ++i) {
            norm2 += values[i] * values[i];
        }
        // The first sample fills the whole window, so the means equal it immediately instead of
        // being pulled toward zero.
        if (!initialized) {
            for (int i = 0; i < dims; ++i) {
                Arrays.fill(window[i], values[i]);
                sum[i] = values[i] * windowSize;
                earlierSum[i] = values[i] * windowSize / 2.0f;
                mean[i] = values[i];
                laterMean[i] = values[i];
                earlierMean[i] = values[i];
            }
            Arrays.fill(windowNorms, norm2);
            initialized = true;
        } else {
            for (int i = 0; i < dims; ++i) {
                // unwind current step
                sum[i] -= window[i][index];
                // index holds the oldest slot, about to be overwritten; slot index+25 holds the
                // sample leaving the newest half.
                earlierSum[i] -= window[i][(index + windowSize / 2) % windowSize];
                // move fwd
                window[i][index] = values[i];
                // redo
                sum[i] += window[i][index];
                earlierSum[i] += window[i][index];
                // update averages
                mean[i] = sum[i] / (double) windowSize;
                // The older half is whatever the full sum holds beyond the newest half.
                laterMean[i] = (sum[i] - earlierSum[i]) / (double) (windowSize - windowSize / 2);
                earlierMean[i] = earlierSum[i] / (double) (windowSize / 2);
            }
            windowNorms[index] = norm2;
        }
        index = (index + 1) % windowSize;
    }

    public final int detectAxis() {
        double mx2 = mean[0] * mean[0];
        double my2 = mean[1] * mean[1];
        double mz2 = mean[2] * mean[2];
        // if changes, decide; else no change
        if (axis == 0) {
            // With no axis yet, the strictly largest squared component wins and its sign gives the
            // direction: mean (0.1, 0.2, -9.8) yields -3, and exact ties leave 0.
            if (mx2 > my2 && mx2 > mz2) {
                axis = (int) Math.signum(mean[0]) * 1;
            }
            if (my2 > mx2 && my2 > mz2) {
                axis = (int) Math.signum(mean[1]) * 2;
            }
            if (mz2 > mx2 && mz2 > my2) {
                axis = (int) Math.signum(mean[2]) * 3;
            }
        } else {
            // prev. not zero
            // should be stronger than all other
            if (mx2 > 1.2 * (my2 + mz2)) {
                axis = (int) Math.signum(mean[0]) * 1;
            }
            if (my2 > 1.2 * (mx2 + mz2)) {
                axis = (int) Math.signum(mean[1]) * 2;
            }
            if (mz2 > 1.2 * (mx2 + my2)) {
                axis = (int) Math.signum(mean[2]) * 3;
            }
        }
        return axis;
    }

    public final double confidence() {
        double angle = AppUtils.dot(laterMean, mean);
        // Math.min keeps acos from returning NaN when rounding pushes the cosine above 1; a zero
        // dot product or a zero-length mean is treated as angle 0.
        angle = (angle != 0 && AppUtils.magnitude(laterMean) != 0 && AppUtils.magnitude(mean) != 0)
            ? Math.acos(Math.min(1.0, angle / AppUtils.magnitude(laterMean) / AppUtils.magnitude(mean)))
            : 0;
        // 2/(1+e^-k)-1 maps a non-negative input into [0, 1), so angle and variance become
        // comparable factors.
        angle = 2 / (1 + Math.exp(-5 * angle - 1e-15)) - 1;
        double variance = 0.0;
        for (int i = 0; i < dims; ++i) {
            variance += AppUtils.varianceAround(window[i], mean[i]);
        }
        variance = 2 / (1 + Math.exp(-0.075 * variance - 1e-15)) - 1;
        // Confidence is 1 when either factor is 0 and falls as both grow; factors of 0.5 each give
        // 1 - 0.574 × 0.871 ≈ 0.50.
        return 1.0 - Math.pow(angle, 0.8) * Math.pow(variance, 0.2);
    }
}
