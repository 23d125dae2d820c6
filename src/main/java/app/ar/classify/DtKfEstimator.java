package app.ar.classify;

/**
 * Position estimator of the PDR fusion: a Kalman filter over the state x, vx, y, vy (state, with
 * its covariance) and the indoor particle filter (filter), which PdrFusionProvider builds at
 * initialisation. update feeds both with one tick of PDR motion and, when given, a network fix.
 */
final class DtKfEstimator {
    boolean initialized;
    Matrix state;
    Matrix covariance;
    ParticleFilterEstimator filter;
    Matrix result;
    private String floorId;
    private long lastMillis;

    DtKfEstimator() {
        reset();
    }

    final void reset() {
        initialized = false;
        state = null;
        covariance = null;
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
    final String getFloorId() {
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
        if (state == null || covariance == null) {
            return;
        }
        double dt = lastMillis == 0 || millis <= lastMillis ? 1.0 : (millis - lastMillis) / 1000.0;
        lastMillis = millis;
        // Process noise grows with the steps taken and the instability of the tick.
        double q = 0.1 * (1.0 + snapshot[PdrFusionProvider.INDEX_PDR_NOISE]) * (1.0 + snapshot[PdrFusionProvider.INDEX_PDR_STEPS]);
        predict(0, snapshot[PdrFusionProvider.INDEX_PDR_EAST], dt, q);
        predict(2, snapshot[1], dt, q);
        if (input != null) {
            double r = input.accuracy * input.accuracy;
            correct(0, input.x, r);
            correct(2, input.y, r);
        }
    }

    private void predict(int row, double delta, double dt, double q) {
        state.set(row, 0, state.get(row, 0) + delta);
        state.set(row + 1, 0, delta / dt);
        covariance.set(row, row, covariance.get(row, row) + q);
        covariance.set(row + 1, row + 1, covariance.get(row + 1, row + 1) + q / (dt * dt));
    }

    private void correct(int row, double measured, double r) {
        double p = covariance.get(row, row);
        double gain = p / (p + r);
        state.set(row, 0, state.get(row, 0) + gain * (measured - state.get(row, 0)));
        covariance.set(row, row, (1.0 - gain) * p);
    }
}
