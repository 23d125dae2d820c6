package app.ar.classify;

/**
 * Double twin of IntRingBuffer's int window: values, write index, count and running sum.
 */
public final class DoubleRingBuffer {
    public int capacity;
    public double[] values;
    public double sum;
    public int index;
    public int count;

    public DoubleRingBuffer(int capacity) {
        this.capacity = capacity;
        this.values = new double[capacity];
    }

    /**
     * count may grow past capacity; the result is capped.
     */
    public final int size() {
        return this.count < this.capacity ? this.count : this.capacity;
    }
}
