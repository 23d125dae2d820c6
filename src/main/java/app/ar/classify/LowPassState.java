package app.ar.classify;

/**
 * Axis smoothing state plus a ring of ten 0/1 flags. reset() clears only the axes and leaves
 * history and index as they are.
 */
public final class LowPassState {
    static double smoothing;
    double filteredX;  // Filtered X axis value
    double filteredY;  // Filtered Y axis value
    double filteredZ;  // Filtered Z axis value
    int[] history = new int[10];  // History for filtered flags
    int index = 0;  // Index for circular buffer

    static {
        // Each step keeps 90% of the old value: old 10.0 and sample 0.0 give 9.0.
        smoothing = 0.9;
    }

    public LowPassState() {
        filteredX = -999.0;  // Initialize filtered X
        filteredY = -999.0;  // Initialize filtered Y
        filteredZ = -999.0;  // Initialize filtered Z
    }

    // -999.0 marks a value that has not been set yet
    public final void reset() {
        filteredX = -999.0;
        filteredY = -999.0;
        filteredZ = -999.0;
    }
}
