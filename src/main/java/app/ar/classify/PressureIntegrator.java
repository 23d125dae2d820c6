package app.ar.classify;

/**
 * Integrates pressure samples over time with Simpson's rule. Timestamps are taken as nanoseconds,
 * since dt is divided by 1e9. The result accumulates in integral and is never reset here.
 */
public final class PressureIntegrator {
    private boolean first;
    private long lastTime;
    private double[] samples;
    private boolean pairReady;
    private double reserved;
    public double integral;

    public PressureIntegrator() {
        first = true;
        lastTime = 0L;
        samples = new double[]{0.0, 0.0, 0.0};
        pairReady = false;
        reserved = 0.0;
        integral = 0.0;
    }

    public final void update(float sample, long timestamp) {
        // The first call sets the time base, and its sample starts the window.
        if (first) {
            lastTime = timestamp;
            samples[0] = sample;
            first = false;
            return;
        }
        samples[2] = samples[1];
        samples[1] = samples[0];
        samples[0] = sample;
        // Simpson's rule over the last three samples, applied every second update
        if (pairReady) {
            double dt = (timestamp - lastTime);
            integral += (samples[0] + (4.0 * samples[1]) + samples[2]) * dt / 1.0E9 / 3.0;
        }
        // This toggle makes integration run on every second update after the first.
        pairReady = !pairReady;
        lastTime = timestamp;
    }
}
