package app.ar.classify;

/**
 * Recent AR labels and scalar values that vote on availability. Both windows have the same
 * capacity, because ArAvailabilityChecker walks them together.
 */
public final class AvailabilityTracker {
    public IntRingBuffer labelHistory = new IntRingBuffer();
    public DoubleRingBuffer valueHistory = new DoubleRingBuffer(labelHistory.capacity);
    public long lastUpdateTime;
    public double lastValue;
    public boolean available = true;
}
