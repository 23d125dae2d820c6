package app.ar.classify;

import java.util.Arrays;

public final class AccelBuffer {
    static int frameCount = 64;  // Number of frames in the buffer
    /**
     * Each axis array has 128 slots, but writers wrap the index at frameCount (64), so slots 64
     * and up stay zero.
     */
    private static int windowSize = 128;  // Allocated length of each axis buffer
    double[][] samples;  // Buffer for accelerometer data (3 axes)
    int index;  // Current index in the buffer
    boolean filled;  // Flag to indicate if the buffer is fully populated
    private double[] meanHalf;  // Mean of the first half of the window
    private double[] meanFull;  // Mean of the full window

    static {
        AccelBuffer.frameCount = 64;
        AccelBuffer.windowSize = 128;
    }

    public AccelBuffer() {
        this.index = 0;
        this.filled = false;
        this.samples = new double[3][AccelBuffer.windowSize];  // Initialize buffer for 3-axis data
        this.meanHalf = new double[]{0.0, 0.0, 0.0};  // Initialize mean vector for half-window
        this.meanFull = new double[]{0.0, 0.0, 0.0};  // Initialize mean vector for full window
    }

    /**
     * Returns the angle in radians between the mean of the samples whose index is below dataLength
     * / 2 and the mean of dataLength samples read from startIdx. Returns -1.0 for a null or empty
     * buffer.
     */
    final double computeAngle(double[][] buffer, int dataLength, int startIdx) {
        double theta = -1.0;
        if (buffer != null && buffer.length != 0) {
            // The mean vectors are reused by every call, so they are cleared first.
            Arrays.fill(this.meanHalf, 0.0);
            Arrays.fill(this.meanFull, 0.0);
            int halfLength = dataLength / 2;
            int currentIdx = startIdx;

            for (int sampleIdx = 0; sampleIdx < dataLength; ++sampleIdx) {
                for (int axis = 0; axis < 3; ++axis) {
                    if (currentIdx < halfLength) {
                        this.meanHalf[axis] += buffer[axis][currentIdx];
                    }
                    this.meanFull[axis] += buffer[axis][currentIdx];
                }

                currentIdx = (currentIdx + 1) % dataLength;
            }

            for (int axis = 0; axis < 3; ++axis) {
                // This is integer division: with dataLength 25 the half sum is divided by 12.
                this.meanHalf[axis] /= (double) (dataLength / 2);
                this.meanFull[axis] /= (double) dataLength;
            }

            // A zero-length mean gives 0/0, so theta is NaN and fails every > comparison.
            theta = Math.acos(AppUtils.dot(this.meanHalf, this.meanFull) / (AppUtils.magnitude(this.meanHalf) * AppUtils.magnitude(this.meanFull)));
        }

        return theta;
    }

    public final void reset() {
        this.index = 0;
        this.filled = false;
        this.samples = new double[3][AccelBuffer.windowSize];
        Arrays.fill(this.meanHalf, 0.0);
        Arrays.fill(this.meanFull, 0.0);
    }
}
