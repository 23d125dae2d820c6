/*
 * Keeps a 25-slot circular window with a running sum for each of three channels, so averages holds
 * each channel's mean over its last 25 inputs, plus a window of each input's sum of squares.
 */
package app.ar.classify;

import java.util.Arrays;

public final class MovingAverage {
    private double[][] window = new double[3][25];
    private double[] squares = new double[25];
    public double[] averages = new double[3];
    private double[] sums = new double[3];

    private int counter = 0;
    private int index = 0;
    private boolean initialized = false;

    public final void add(float[] values) {
        double squareSum = 0.0D;

        for(int idx = 0; idx < values.length; ++idx) {
            squareSum += values[idx] * values[idx];
        }

        int i;
        // The first call fills every slot with its values, so averages equal them at once instead
        // of ramping up.
        if (!this.initialized) {
            for(i = 0; i < this.window.length; ++i) {
                Arrays.fill(this.window[i], values[i]);
                this.sums[i] = values[i] * this.window[i].length;
                this.averages[i] = (double)values[i];
            }

            Arrays.fill(this.squares, squareSum);
            this.initialized = true;
        } else {
            for(i = 0; i < values.length; ++i) {
                // Swapping the evicted value out of the sum keeps each update constant time: a
                // window of 1.0s, sum 25, taking 2.0 gives sum 26 and average 1.04.
                this.sums[i] -= this.window[i][this.index];
                this.window[i][this.index] = values[i];
                this.sums[i] += this.window[i][this.index];
                this.averages[i] = (this.sums[i] / (double)this.window[i].length);
            }

            this.squares[this.index] = squareSum;
        }

        ++this.index;
        this.index %= this.window[0].length;
    }
}
