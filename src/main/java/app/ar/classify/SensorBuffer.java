package app.ar.classify;

import java.util.Arrays;

/**
 * Holds a small buffer of sensor values.
 */
public final class SensorBuffer {
    private float factor = 0.80f;
    private float[] buffer = new float[]{
        -10, -10, -10
    };

    public SensorBuffer() {
        reset();
    }

    /**
     * Every slot returns to -10, the starting value.
     */
    public final void reset() {
        Arrays.fill(buffer, -10);
    }
}
