package app.ar.classify;

/**
 * Scores how far consecutive GPS fixes can be trusted: the distance between two fixes must agree
 * with their speeds over the time between them, the accuracy must be fair, the last RMC sentence
 * must say valid, the last GGA HDOP must be fair and the satellite factor below its worst value.
 */
public final class GpsFilter {
    private static final double MAX_ACCURACY = 20.0;
    private static final double MAX_HDOP = 5.0;
    private static final float WORST_FACTOR = 10.0F;
    private static final long MAX_GAP_MS = 5000L;

    private long lastTime;
    private double lastLat;
    private double lastLng;
    private double lastSpeed;
    private int consistentCount;
    private double confidence;
    private double error;
    private boolean rmcValid = true;
    private double hdop;
    private float satFactor;
    private final double[] offset = new double[2];

    /** An NMEA sentence: RMC gives the validity flag, GGA the HDOP. */
    public void update(long time, String nmea) {
        if (nmea == null) {
            return;
        }
        String[] fields = nmea.split(",");
        try {
            if (fields[0].contains("RMC") && fields.length > 2) {
                rmcValid = "A".equals(fields[2]);
            } else if (fields[0].contains("GGA") && fields.length > 8 && !fields[8].isEmpty()) {
                hdop = Double.parseDouble(fields[8]);
            }
        } catch (NumberFormatException e) {
            hdop = Double.MAX_VALUE;
        }
    }

    /** The satellite geometry/SNR factor (smaller is better, 10 the worst). */
    public void update(long time, float satFactor) {
        this.satFactor = satFactor;
    }

    /** A fix: position lat/lng, values[1] accuracy, values[2] speed. */
    public void update(SensorInfo fix) {
        long time = fix.timestamp;
        double lat = fix.position[0];
        double lng = fix.position[1];
        double accuracy = fix.values[1];
        double speed = fix.values[2];
        long dt = time - lastTime;
        if (lastTime == 0L || dt <= 0L || dt > MAX_GAP_MS) {
            consistentCount = 0;
            confidence = 0.0;
            error = accuracy;
        } else {
            CoordinateTransform.projectToMeters(offset, lat, lng, lastLat, lastLng);
            double moved = Math.hypot(offset[0], offset[1]);
            double expected = (speed + lastSpeed) / 2.0 * dt / 1000.0;
            double residual = Math.abs(moved - expected);
            boolean consistent = residual < Math.max(3.0, 0.2 * expected) && accuracy <= MAX_ACCURACY
                    && rmcValid && hdop <= MAX_HDOP && satFactor < WORST_FACTOR;
            consistentCount = consistent ? consistentCount + 1 : 0;
            confidence = 0.6 * confidence + (consistent ? 0.4 : 0.0);
            error = 0.7 * error + 0.3 * residual;
        }
        lastTime = time;
        lastLat = lat;
        lastLng = lng;
        lastSpeed = speed;
    }

    public double getConfidence() {
        return confidence;
    }

    /** Three consistent fixes in a row. */
    public boolean isConverged() {
        return consistentCount >= 3;
    }

    /** Estimated position error (m) at the time, growing 1 m per second after the last fix. */
    public double getError(long time) {
        return error + Math.max(0L, time - lastTime) / 1000.0;
    }

    /** Weight of GPS at the time: the confidence over the estimated error. */
    public double getWeight(long time) {
        return confidence / (1.0 + getError(time));
    }

    public void reset() {
        lastTime = 0L;
        lastLat = 0.0;
        lastLng = 0.0;
        lastSpeed = 0.0;
        consistentCount = 0;
        confidence = 0.0;
        error = 0.0;
        rmcValid = true;
        hdop = 0.0;
        satFactor = 0.0F;
    }
}
