package app.ar.classify;

/**
 * Ring of cosine values. filled turns true once the slot at size - 1 is written and stays true
 * until reset().
 */
public final class CosineBuffer {
    double[] values;    // Buffer for cosine values
    boolean filled;     // Flag to indicate if the buffer is fully populated
    int index;          // Current position in the buffer
    int size;           // Size of the buffer

    public CosineBuffer() {
        size = 64;  // Default size
        index = 0;
        filled = false;
        values = new double[size];  // Initialize buffer with zeros
    }

    /**
     * The byte overload gives 25 slots instead of 64.
     */
    public CosineBuffer(byte ignored) {
        size = 25;
        index = 0;
        filled = false;
        values = new double[size];  // Initialize buffer with zeros
    }

    public final void reset() {
        index = 0;
        filled = false;
        values = new double[size];  // Reset buffer
    }
}
