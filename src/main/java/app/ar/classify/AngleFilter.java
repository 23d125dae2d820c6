package app.ar.classify;

/**
 * Circular complementary filter: k weighs the previous angle carried by the change of the
 * reference, 1 - k the new angle.
 */
public class AngleFilter {
    private final double k;
    public double angle;
    public double referenceAngle;
    public boolean initialized;

    public AngleFilter(double k) {
        this.k = k;
    }

    public void update(double angle, double reference) {
        if (!initialized) {
            this.angle = angle;
            this.referenceAngle = reference;
            this.initialized = true;
            return;
        }
        double carried = this.angle + reference - this.referenceAngle;
        this.angle = Math.atan2(k * Math.sin(carried) + (1 - k) * Math.sin(angle),
                k * Math.cos(carried) + (1 - k) * Math.cos(angle));
        this.referenceAngle = reference;
    }
}
