/*
 * Watches incoming location fixes and decides when the GPS source should be retried or rebooted.
 * checkLocation builds the state: a type 1 fix with real altitude, bearing or speed is recorded
 * and wipes the history, while other inputs with accuracy of at most 100 are projected through
 * coords into a three-minute history whose path length is kept in totalDistance, and type 2 inputs
 * with accuracy above 100 that moved count as jumps. checkRecovery reads the type 1 timestamps and
 * how long fixes have been silent to return a retry code, and needsReboot reads the history
 * distance and jump count. Every method that changes state runs under the inherited lock, and
 * getInstance hands out the single instance.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.Arrays;

public final class GpsErrorChecker extends GpsChecker {
    /**
     * Created eagerly; the constructor is private, so every caller shares this instance.
     */
    private static GpsErrorChecker gpsErrorChecker = new GpsErrorChecker();

    /**
     * Next escalating code checkRecovery can return, from 1 to 3. It advances on each escalation
     * and only resetState puts it back to 1.
     */
    private int retryCount;
    /**
     * Time of the last code 4 result; zero means none yet, so the first burst check only needs now
     * above 180000.
     */
    private long lastRetryTime;

    /**
     * Latest input position for the jump test. A type 1 fix, or any other input that isn't dropped
     * as a duplicate offset, updates it.
     */
    private GeoPoint lastPosition;
    /**
     * Most recent accepted type 1 fix. Its time being zero marks that none has arrived since
     * reset, which both checkRecovery and needsReboot test.
     */
    private MatchOutput lastRecord;
    /**
     * Four values written by setOrigin and read by projectFromOrigin. coords[0] is zero after
     * construction or resetState, which makes checkLocation skip projection.
     */
    private double[] coords;
    private int sceneType;
    /**
     * Read only by the all-zero test in checkLocation; a non-zero value lets every type 1 fix be
     * accepted.
     */
    private int sceneFlag;
    private boolean paused;
    private boolean enabled;
    private long lastRebootTime;
    /**
     * Times of up to the last 10 accepted type 1 fixes, oldest first.
     */
    private ArrayList<Long> timestamps;
    /**
     * Offset records added since the last type 1 fix or clear, limited to three minutes by
     * trimHistory.
     */
    private ArrayList<MatchOutput> history;
    /**
     * Sum of segment lengths between consecutive history records.
     */
    private double totalDistance;
    private int jumpCount;
    /**
     * Scratch list reused by trimHistory; it is empty between calls.
     */
    private ArrayList<MatchOutput> pendingRemovals;

    public static GpsErrorChecker getInstance() {
        return gpsErrorChecker;
    }

    private GpsErrorChecker() {
        this.enabled = true;
        this.paused = false;
        this.coords = new double[4];
        this.lastRecord = new MatchOutput();
        this.lastPosition = new GeoPoint();
        this.history = new ArrayList<MatchOutput>();
        this.totalDistance = 0.0;
        this.lastRebootTime = 0L;
        this.timestamps = new ArrayList<Long>();
        this.pendingRemovals = new ArrayList<MatchOutput>();
        this.retryCount = 1;
        this.lastRetryTime = 0L;
    }

    /**
     * paused true or enabled false makes checkRecovery return 0 and needsReboot return false.
     * checkLocation keeps recording either way.
     */
    public final void setSwitches(final boolean paused, final boolean enabled) {
        synchronized (lock) {
            this.paused = paused;
            this.enabled = enabled;
        }
    }

    @Override
    public final int getCode() {
        this.resetState();
        return 0;
    }

    @Override
    public final void reset() {
        this.resetState();
    }

    @Override
    public final String getName() {
        return "TxGpsErrorChecker";
    }

    /**
     * Returns true only for an accepted type 1 fix. Every other input updates the history and jump
     * state and returns false.
     */
    public final boolean checkLocation(final int type, final long time, final double latitude, final double longitude, final double altitude, final double accuracy, final double bearing, final double speed) {
        synchronized (this.lock) {
            // An invalid location returns before any state changes.
            if (Logger.isInvalidLocation(new double[]{latitude, longitude})) {
                return false;
            }
            // a type 1 fix whose altitude, bearing and speed are all zero is not taken as a real fix
            boolean allZero = false;
            if (type == 1 && this.sceneFlag == 0) {
                allZero = true;
                for (final double value : new double[]{altitude, speed, bearing}) {
                    if (!Logger.isZero(value)) {
                        allZero = false;
                        break;
                    }
                }
            }
            // An accepted type 1 fix restarts tracking: its time joins timestamps, lastRecord
            // stores it with zero offsets, coords is refilled from it, and history, distance and
            // jumps are cleared. A type 1 fix rejected by the all-zero test falls through and is
            // handled like any other input.
            if (type == 1 && !allZero) {
                this.timestamps.add(time);
                if (this.timestamps.size() > 10) {
                    this.timestamps.remove(0);
                }
                this.lastRecord.set(time, type, 0.0, 0.0, altitude, accuracy, speed, bearing);
                CoordinateTransform.setOrigin(this.coords, latitude, longitude, 0.0, 0.0);
                this.clearHistory();
                this.lastPosition.set(latitude, longitude, altitude);
                return true;
            }
            // Only inputs with accuracy at most 100 enter the history. While coords[0] is zero, the
            // stored offset stays 0,0.
            if (accuracy <= 100.0) {
                double x = 0.0;
                double y = 0.0;
                if (!Logger.isZero(this.coords[0])) {
                    CoordinateTransform.projectFromOrigin(CoordinateTransform.scratchPoint, latitude, longitude, this.coords);
                    x = CoordinateTransform.scratchPoint.latitude;
                    y = CoordinateTransform.scratchPoint.longitude;
                }
                // coords is refilled from this input and its x, y each time, so the next
                // projection reads the values this input left.
                CoordinateTransform.setOrigin(this.coords, latitude, longitude, x, y);
                final MatchOutput matchOutput = new MatchOutput(time, 2, x, y, altitude, accuracy, speed, bearing);
                if (this.history.size() > 0) {
                    final MatchOutput previous = this.history.get(this.history.size() - 1);
                    // An input at the same offset as the newest record is dropped. The early
                    // return also skips the jump test and the lastPosition update.
                    if (Logger.near(x, previous.x) && Logger.near(y, previous.y)) {
                        return false;
                    }
                    // The segment to the previous record is added before appending, so
                    // totalDistance always covers consecutive pairs.
                    this.totalDistance += DistanceUtil.distance(matchOutput.x, matchOutput.y, previous.x, previous.y);
                }
                this.history.add(matchOutput);
                // Trimming uses this input's time as now.
                this.trimHistory(time);
            }
            // A type 2 input with accuracy above 100 that moved at all from the last position counts
            // as a jump toward needsReboot.
            if ((type == 2 && accuracy > 100.0 && (!Logger.near(this.lastPosition.latitude, latitude, 1.0E-8) || !Logger.near(this.lastPosition.longitude, longitude, 1.0E-8))) ? true : false) {
                ++this.jumpCount;
            }
            // Runs for inputs of any accuracy, including those kept out of the history.
            this.lastPosition.set(latitude, longitude, altitude);
            return false;
        }
    }

    // drops records older than three minutes and keeps the travelled distance in step
    private void trimHistory(final long now) {
        // Example: records at 0, 100000 and 200000 with now 250000. Only the first is older than
        // 180000, so its segment to the second is subtracted and two records remain.
        this.pendingRemovals.clear();
        for (int i = 0; i < this.history.size(); ++i) {
            if (now - this.history.get(i).time > 180000L) {
                final MatchOutput record = this.history.get(i);
                // The newest record has no following segment, so removing it subtracts nothing.
                if (i != this.history.size() - 1) {
                    final MatchOutput nextRecord = this.history.get(i + 1);
                    this.totalDistance -= DistanceUtil.distance(record.x, record.y, nextRecord.x, nextRecord.y);
                }
                this.pendingRemovals.add(record);
            }
        }
        // Removal waits until after the loop so the indices used for next records stay valid.
        this.history.removeAll(this.pendingRemovals);
        this.pendingRemovals.clear();
        // Zero or one record leaves no segment to measure, so the sum is forced back to 0.
        if (this.history.size() <= 1) {
            this.totalDistance = 0.0;
        }
    }

    public final void setScene(final int sceneType, final int sceneFlag) {
        synchronized (this.lock) {
            this.sceneType = sceneType;
            this.sceneFlag = sceneFlag;
        }
    }

    /**
     * paused and enabled are kept. jumpCount is zeroed through clearHistory.
     */
    private void resetState() {
        synchronized (this.lock) {
            this.timestamps.clear();
            this.lastRetryTime = 0L;
            this.lastRecord.reset();
            this.lastPosition.set(0.0, 0.0, 0.0);
            this.lastRebootTime = 0L;
            this.clearHistory();
            this.retryCount = 1;
            Arrays.fill(this.coords, 0.0);
            this.sceneType = 0;
            this.sceneFlag = 0;
        }
    }

    /**
     * Returns 4 for a burst of widely spaced fixes followed by a short gap, 1 to 3 as escalating
     * codes after long silence, and 0 otherwise.
     */
    public final int checkRecovery(final long now, final long startTime, final long lastFixTime) {
        synchronized (this.lock) {
            if (this.paused || !this.enabled) {
                return 0;
            }
            long sinceLastFix;
            final int size;
            if ((size = this.timestamps.size()) == 0) {
                sinceLastFix = 0L;
            }
            else {
                sinceLastFix = now - this.timestamps.get(size - 1);
            }
            if (size > 3 && sinceLastFix >= 3000L && sinceLastFix < 5000L && now - this.lastRetryTime > 180000L) {
                // count the trailing fixes that came more than two seconds apart
                int sparseCount = 0;
                // Walks back from the newest timestamp and stops at the first gap of 2000 or less;
                // the increment inside the condition only counts. Example: timestamps 1000, 3500,
                // 6000, 8500 give three gaps of 2500, so sparseCount is 3.
                for (int i = size - 1; i > 0 && (this.timestamps.get(i) - this.timestamps.get(i - 1) > 2000L && ++sparseCount != -1); --i) {}
                if (sparseCount >= 3) {
                    this.lastRetryTime = now;
                    return 4;
                }
            }
            // Silence is measured from the later of lastFixTime and the last type 1 fix. Before any
            // type 1 fix, startTime is used instead.
            final long max = Math.max(lastFixTime, (this.lastRecord.time == 0L) ? startTime : this.lastRecord.time);
            if (now - max < 30000L) {
                return 0;
            }
            final int retryCount = this.retryCount;
            // Example with silence measured from max: retryCount 1 at 60000 returns 1 and moves to
            // 2; at 120000 it returns 2 and moves to 3; from 180000 on, each call returns 3. Below
            // 60000 nothing is returned, since retryCount is at least 1.
            if (now - max >= retryCount * 60000L) {
                this.retryCount = Math.min(this.retryCount + 1, 3);
                return retryCount;
            }
            return 0;
        }
    }

    /**
     * History is trimmed first, so only the last three minutes count toward the distance test.
     */
    public final boolean needsReboot(final long now) {
        synchronized (this.lock) {
            this.trimHistory(now);
            if (!this.paused && this.enabled && now - this.lastRebootTime >= 600000L) {
                // Either more than five records covering at least 1000 of total distance, or no
                // type 1 fix since reset together with at least 15 jumps.
                if (this.history.size() > 5 && this.totalDistance >= 1000.0 || this.lastRecord.time == 0L && this.jumpCount >= 15) {
                    Logger.logEvent("GPS", new StringBuilder("need reboot,").append(this.history.size()).append(",").append(Logger.formatDecimal(this.totalDistance, 2)).append(",").append(this.lastRecord.time).append(",").append(this.jumpCount).toString());
                    this.lastRebootTime = now;
                    // Clearing the evidence, together with the 600000 gap on lastRebootTime, stops
                    // the next calls from firing again at once.
                    this.clearHistory();
                    return true;
                }
                return false;
            }
            else {
                return false;
            }
        }
    }

    private void clearHistory() {
        this.history.clear();
        this.totalDistance = 0.0;
        this.jumpCount = 0;
    }
}
