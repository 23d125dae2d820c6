package app.ar.classify;

import java.util.Locale;

/**
 * The VDR auto evaluator. Started by startAutoEvaluator, it follows the AR activity and the VDR
 * status, collects the VDR track and blocks VDR output while the track jumps farther than its
 * speeds allow.
 */
public final class EvaluatorHub {
    private static final EvaluatorHub INSTANCE = new EvaluatorHub();

    public volatile IndoorEvaluator indoorEvaluator;
    public volatile VdrEvaluator vdrEvaluator;
    private volatile boolean enabled;

    private EvaluatorHub() {
    }

    public static EvaluatorHub getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void startAutoEvaluator() {
        indoorEvaluator = new IndoorEvaluator();
        vdrEvaluator = new VdrEvaluator();
        enabled = true;
        Logger.record("EVA", "start");
    }

    public synchronized void stop() {
        if (enabled) {
            Logger.record("EVA", "stop");
        }
        enabled = false;
        indoorEvaluator = null;
        vdrEvaluator = null;
    }

    /** Adds a track point; type 1 is VDR. */
    public void addStep(int type, long time, double lat, double lng, double alt, float acc, float speed,
                        float bearing, int vdrStatus) {
        VdrEvaluator evaluator = vdrEvaluator;
        if (enabled && evaluator != null && type == 1) {
            evaluator.blockDetector.addStep(time, lat, lng, acc, speed);
        }
    }

    /** Follows the activity and the VDR status and records each change. */
    public static final class IndoorEvaluator {
        private int activity = Integer.MIN_VALUE;
        private int vdrStatus = Integer.MIN_VALUE;

        public synchronized void onActivity(int arType) {
            if (arType != activity) {
                activity = arType;
                Logger.record("EVA", "ar," + activity + "," + vdrStatus);
            }
        }

        public synchronized void onVdrStatus(int status) {
            if (status != vdrStatus) {
                vdrStatus = status;
                Logger.record("EVA", "vdr," + activity + "," + vdrStatus);
            }
        }
    }

    /** Holds the VDR track of the current DR period. */
    public static final class VdrEvaluator {
        public final BlockDetector blockDetector = new BlockDetector();

        public void onVdrStatus(long now, int status) {
            // A status other than 1 or 2 ends the DR period and its track.
            if (status != 1 && status != 2) {
                blockDetector.reset();
            }
        }
    }

    /** Compares each VDR point with the one before. */
    public static final class BlockDetector {
        private long lastTime;
        private double lastLat;
        private double lastLng;
        private float lastAcc;
        private float lastSpeed;
        private boolean hasLast;
        private volatile boolean blocking;

        synchronized void addStep(long time, double lat, double lng, float acc, float speed) {
            if (hasLast && time > lastTime) {
                double jump = Logger.distance(lastLat, lastLng, lat, lng);
                double allowed = Math.max(speed, lastSpeed) * (time - lastTime) / 1000.0 + acc + lastAcc;
                blocking = jump > allowed;
                if (blocking) {
                    Logger.record("EVA", String.format(Locale.ENGLISH, "block,%.1f,%.1f", jump, allowed));
                }
            }
            lastTime = time;
            lastLat = lat;
            lastLng = lng;
            lastAcc = acc;
            lastSpeed = speed;
            hasLast = true;
        }

        synchronized void reset() {
            hasLast = false;
            blocking = false;
        }

        public boolean isBlocking() {
            return blocking;
        }
    }
}
