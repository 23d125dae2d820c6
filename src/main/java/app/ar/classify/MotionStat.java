/*
 * Screens fused location fixes against recent motion samples. addMotion keeps up to nine motion
 * samples from the last 20 seconds and sets motionState to 1 when nearly all of them are kind 1.
 * addFix appends a copy of each fix to a window of nine fixes within one minute. It returns -1
 * when the new fix repeats earlier positions with good accuracy, -2 when motionState is 1 and the
 * recent speeds exceed 5, and otherwise the window size. Both methods are synchronized on the
 * single instance.
 */
package app.ar.classify;

import android.location.Location;
import android.util.Log;

import java.util.LinkedList;

public final class MotionStat
{
    private static MotionStat instance;
    /**
     * Copies of recent fixes, oldest first, at most nine and within 60000 of the newest.
     */
    private LinkedList<FusionResult> fixes;
    /**
     * Motion samples, oldest first, at most nine and within 20000 of the current time.
     */
    private LinkedList<MotionSample> motions;
    /**
     * 1 after addMotion sees mostly kind 1 samples, -1 otherwise.
     */
    private int motionState;
    /**
     * [0] is the average reported speed and [1] is distance over elapsed time times 1000; both are
     * zeroed before each speed check.
     */
    private double[] speeds;
    
    static {
        MotionStat.instance = new MotionStat();
    }
    
    private MotionStat() {
        this.fixes = new LinkedList<FusionResult>();
        this.motions = new LinkedList<MotionSample>();
        this.motionState = -1;
        this.speeds = new double[] { 0.0, 0.0 };
    }
    
    public static MotionStat getInstance() {
        return MotionStat.instance;
    }
    
    /**
     * A null fix returns the current window size with no change. A rejected fix stays in the
     * window and still counts in later checks.
     */
    public final synchronized int addFix(FusionResult fusionResult) {
        boolean accepted;
        if (fusionResult != null) {
            fusionResult = new FusionResult(fusionResult);
            this.fixes.add(fusionResult);
            while (this.fixes.size() > 9) {
                this.fixes.remove(0);
            }
            // keep only fixes from the last minute before the newest one
            while (this.fixes.size() > 0 && fusionResult.time - this.fixes.getFirst().time > 60000L) {
                this.fixes.remove(0);
            }
            final int size = this.fixes.size();
            if (size >= 4) {
                // count earlier fixes that sit at the same position as the newest one
                int sameCount = 0;
                for (int i = size - 2; i >= 0; --i) {
                    final Location current = fusionResult.location;
                    final Location other = this.fixes.get(i).location;
                    // An earlier fix counts as the same when both latitude and longitude are
                    // within 1e-7 of the newest. If the newest latitude or longitude is exactly
                    // 0.0, every earlier fix counts.
                    if (!(current.getLatitude() != 0.0 && current.getLongitude() != 0.0 && (Math.abs(current.getLatitude() - other.getLatitude()) >= 1.0E-7 || Math.abs(current.getLongitude() - other.getLongitude()) >= 1.0E-7))) {
                        ++sameCount;
                    }
                }
                // Example: with nine fixes where four earlier ones match the newest and accuracy
                // is 15, the fix is flagged and -1 is returned.
                if (sameCount >= 4 && fusionResult.location.getAccuracy() < 20.0f) {
                    Logger.logInfo("TxGpsMotionStat", "ten times same! fake");
                    accepted = false;
                }
                else {
                    accepted = true;
                }
            }
            else {
                accepted = true;
            }
            if (!accepted) {
                return -1;
            }
            // With no motion samples there is no motion state to compare against, so the fix is
            // accepted.
            if (this.motions.isEmpty()) {
                Logger.log(Log.INFO, "MotionStat", "motionQueue is empty", null);
                accepted = true;
            }
            else {
                this.speeds[0] = 0.0;
                this.speeds[1] = 0.0;
                if (this.fixes.size() >= 2) {
                    final int size2 = this.fixes.size();
                    double distanceSum = 0.0;
                    long timeSum = 0L;
                    double speedSum = 0.0;
                    for (int j = 1; j < size2; ++j) {
                        final FusionResult later = this.fixes.get(j);
                        final FusionResult earlier = this.fixes.get(j - 1);
                        distanceSum += Logger.distance(earlier.location.getLatitude(), earlier.location.getLongitude(), later.location.getLatitude(), later.location.getLongitude());
                        timeSum += later.time - earlier.time;
                        // The loop adds the speed of every fix except the last, which is added
                        // after it, so the average covers all size2 fixes.
                        speedSum += (double) earlier.location.getSpeed();
                    }
                    final double speedTotal = speedSum + this.fixes.getLast().location.getSpeed();
                    if (timeSum > 0L) {
                        this.speeds[0] = speedTotal / size2;
                        // Example: three fixes 1000 apart, each 20 from the one before, give 40 /
                        // 2000 * 1000 = 20.
                        this.speeds[1] = distanceSum / timeSum * 1000.0;
                    }
                    if (Logger.isDebugEnabled()) {
                        Logger.log(Log.INFO, "MotionStat", "ave speed:" + this.speeds[0] + " dist/time :" + this.speeds[1], null);
                    }
                }
                // Rejects only when the newest motion sample is under 5000 old, motionState is 1
                // and either speed measure is above 5.
                if (System.currentTimeMillis() - this.motions.getLast().time < 5000L && this.motionState == 1 && (this.speeds[0] > 5.0 || this.speeds[1] > 5.0)) {
                    Logger.log(Log.INFO, "MotionStat", "speedArray[0]>5 || speedArray[1]>5", null);
                    accepted = false;
                }
                else {
                    accepted = true;
                }
            }
            if (!accepted) {
                return -2;
            }
        }
        return this.fixes.size();
    }
    
    /**
     * The sample is timestamped with the current wall clock time, not a time supplied by the
     * caller.
     */
    public final synchronized void addMotion(final int kind, final double value) {
        final MotionSample motionSample = new MotionSample(kind, value, System.currentTimeMillis());
        this.motions.add(motionSample);
        while (this.motions.size() > 9) {
            this.motions.remove(0);
        }
        while (this.motions.size() > 0 && System.currentTimeMillis() - this.motions.getFirst().time > 20000L) {
            this.motions.remove(0);
        }
        int kindOneCount = 0;
        for (final MotionSample sample : this.motions) {
            if (sample.kind == 1) {
                ++kindOneCount;
            }
        }
        // At most nine samples remain, so the state becomes 1 only with at least eight kind 1
        // samples and a kind 1 newest, for example eight of nine.
        if (this.motions.getLast().kind == 1 && kindOneCount > 7) {
            this.motionState = 1;
        }
        else {
            this.motionState = -1;
        }
    }
    
    final class MotionSample
    {
        public int kind;
        private double value;
        public long time;
        
        public MotionSample(final int kind, final double value, final long time) {
            this.kind = kind;
            this.value = value;
            this.time = time;
        }
    }
}
