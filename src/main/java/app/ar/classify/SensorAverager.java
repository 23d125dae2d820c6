package app.ar.classify;

public final class SensorAverager {

    private MovingAverage2[] buffers;
    private long lastTimestamp;

    public SensorAverager() {
        lastTimestamp = 0L;
        buffers = new MovingAverage2[3];

        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new MovingAverage2();
        }
    }

    /** Reset all averagers and timestamp. */
    public synchronized void reset() {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i].reset();
        }
        lastTimestamp = 0L;
    }

    /** Return current moving averages for 3 axes. */
    private float[] averages = new float[3];
    /**
     * Returns the same array on every call and overwrites it in place. Callers that keep the
     * values must copy them.
     */
    public synchronized float[] getAverages() {
        for (int i = 0; i < averages.length; i++) {
            MovingAverage2 buffer = buffers[i];
            // Average over the filled part of the window
            int n = buffer.count < buffer.windowSize ? buffer.count : buffer.windowSize;
            averages[i] = n == 0 ? 0.0F : buffer.sum / n;
        }

        return averages;
    }

    /** Return the timestamp of the latest sample. */
    public synchronized long getTimestamp() {
        return lastTimestamp;
    }

    /** Feed a new 3-axis sample into the averagers. */
    public synchronized void addSample(float[] sample, long timestamp) {
        // Null samples and samples without exactly three values are dropped, and the timestamp is
        // not updated.
        if (sample != null && sample.length == 3) {
            lastTimestamp = timestamp;
            for (int i = 0; i < buffers.length; i++) {
            	MovingAverage2 buffer = buffers[i];
            	float value = sample[i];
            	// Ring buffer: replace the oldest value and update the running sum
            	buffer.sum -= buffer.values[buffer.head];
            	buffer.sum += value;
            	buffer.values[buffer.head] = value;
            	buffer.head++;
            	if (buffer.head == buffer.windowSize) {
            		buffer.head = 0;
            	}
            	// Capped so the count cannot overflow after long runs.
            	if (buffer.count < Integer.MAX_VALUE) {
            		buffer.count++;
            	}
            }
        }
    }
}
