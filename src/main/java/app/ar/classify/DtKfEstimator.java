package app.ar.classify;

/**
 * Position estimator of the PDR fusion: a Kalman filter over the state x, vx, y, vy (inputFix, with
 * covariance estimate) and the indoor particle filter (filter), which PdrFusionProvider builds at
 * initialisation. update feeds both with one tick of PDR motion and, when given, a network fix.
 */
final class DtKfEstimator {
    boolean initialized;
    Matrix inputFix;
    Matrix estimate;
    ParticleFilterEstimator filter;
    Matrix result;
    private String floorId;
    private long lastMillis;

    DtKfEstimator() {
        reset();
    }

    final void reset() {
        initialized = false;
        inputFix = null;
        estimate = null;
        filter = null;
        result = null;
        floorId = null;
        lastMillis = 0;
    }

    final boolean isReady() {
        return filter != null && filter.initialized;
    }

    /** Heading of the particle filter in radians, NaN without one. */
    final double getDirection() {
        return filter != null ? filter.heading : Double.NaN;
    }

    /** The floor the floor filter picks, else the floor of the last fix given. */
    final String getResultId() {
        if (filter != null && filter.floorFilter != null && filter.floorFilter.ready && filter.floorFilter.currentFloor != null) {
            return filter.floorFilter.currentFloor.name;
        }
        return floorId;
    }

    /**
     * snapshot: [0] east and [1] south displacement (m), [3] steps, [4] instability of the tick;
     * input: the fix of this tick or null.
     */
    final void update(double[] snapshot, FusionData input, long millis) {
        if (input != null) {
            floorId = input.floorId;
        }
        if (filter != null) {
            filter.onSensorData(snapshot, input, millis);
        }
        if (inputFix == null || estimate == null) {
            return;
        }
        double dt = lastMillis == 0 || millis <= lastMillis ? 1.0 : (millis - lastMillis) / 1000.0;
        lastMillis = millis;
        // Process noise grows with the steps taken and the instability of the tick.
        double q = 0.1 * (1.0 + snapshot[4]) * (1.0 + snapshot[3]);
        predict(0, snapshot[0], dt, q);
        predict(2, snapshot[1], dt, q);
        if (input != null) {
            double r = input.accuracy * input.accuracy;
            correct(0, input.x, r);
            correct(2, input.y, r);
        }
    }

    private void predict(int row, double delta, double dt, double q) {
        inputFix.set(row, 0, inputFix.get(row, 0) + delta);
        inputFix.set(row + 1, 0, delta / dt);
        estimate.set(row, row, estimate.get(row, row) + q);
        estimate.set(row + 1, row + 1, estimate.get(row + 1, row + 1) + q / (dt * dt));
    }

    private void correct(int row, double measured, double r) {
        double p = estimate.get(row, row);
        double gain = p / (p + r);
        inputFix.set(row, 0, inputFix.get(row, 0) + gain * (measured - inputFix.get(row, 0)));
        estimate.set(row, row, (1.0 - gain) * p);
    }
}
