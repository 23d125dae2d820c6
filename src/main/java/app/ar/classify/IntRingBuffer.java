/*
 * Keeps a window of up to 15 ints in public fields (values, write index, count and running sum);
 * reset zeroes all of them, and size gives the count capped at the capacity.
 */
package app.ar.classify;

import java.util.Arrays;

/**
 * A 15-slot int window: values, write index, count and running sum.
 */
public final class IntRingBuffer {
    public int capacity;
    public int[] values;
    public int sum;
    public int index;
    public int count;

    public IntRingBuffer() {
        this.capacity = 15;
        this.values = new int[this.capacity];
        this.reset();
    }

    public final int size() {
        // When count has grown past the capacity, for example to 20, size still gives 15, the
        // number of slots that can hold values.
        return this.count < this.capacity ? this.count : this.capacity;
    }

    public final void reset() {
        this.index = 0;
        this.count = 0;
        this.sum = 0;
        Arrays.fill(this.values, 0);
    }
}
