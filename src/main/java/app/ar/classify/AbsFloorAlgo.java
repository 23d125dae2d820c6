/*
 * Base for barometric floor detectors: once start2 has run, onPressureEvent smooths each raw
 * pressure through filter and, after a warm-up, hands the filtered value to the subclass's
 * processPressure. A long sensor-time gap triggers reset, which clears the counters and the filter
 * and calls initAlgorithm so subclass state restarts too. Subclasses report results through
 * notifyFloorChange to the single listener field.
 */
package app.ar.classify;

import android.util.Log;

import java.util.Locale;

public abstract class AbsFloorAlgo {
    public boolean started = false;
    public FloorListener listener = null;
    public int sampleCount = 0;
    protected long lastSystemTime;
    protected long lastSensorTime;

    private MovingAverage2 filter = new MovingAverage2();

    public void onPressureEvent(long systemTime, long sensorTime, float rawPressure) {
        try {
            if (!started) {
                return;
            }

            if (lastSensorTime == 0L || lastSystemTime == 0L) {
                lastSensorTime = sensorTime;
                lastSystemTime = systemTime;
            }

            // restart after a gap of more than 20 seconds between sensor events
            if ((sensorTime - lastSensorTime) / 1000000000L > 20L) {
                // The division truncates, so a 20.9 s gap gives 20 and carries on while 21 s
                // restarts; after reset this sample is counted as sample 1 of a new warm-up.
                reset();
            }

            lastSensorTime = sensorTime;
            lastSystemTime = systemTime;
            sampleCount++;

            filter.add(rawPressure);
            float filtered = filter.getValue();

            if (Logger.isLogEnabled()) {
                Logger.log(Log.INFO, "#FLOOR#AbsFloorAlgo",
                        String.format(Locale.ENGLISH, "RAW_PRESSURE,%d,%d,%d,%.5f,%.5f",
                                sampleCount, systemTime, sensorTime, rawPressure, filtered), null);
            }

            // sampleCount is already incremented, so samples 1 to 24 only prime the filter and
            // sample 25 is the first one processed.
            if (sampleCount < 25) {
                return;
            }

            // Pinning the counter at 25 stops it wrapping negative while keeping it past the
            // warm-up.
            if (sampleCount == Integer.MAX_VALUE) {
                sampleCount = 25;
            }

            processPressure(filtered);
        } catch (Throwable t) {
            // Any failure during this event, including one in the subclass, is logged and
            // recorded, and only this sample is lost.
            Logger.logError("#FLOOR#AbsFloorAlgo", "onPressureEvent error.", t);
            Logger.record("FLG", "pressure," + ExceptionFormatter.format(t));
        }
    }

    protected abstract void initAlgorithm();

    private void reset() {
        Logger.log(Log.INFO, "#FLOOR#AbsFloorAlgo", "init()", null);
        lastSensorTime = 0L;
        lastSystemTime = 0L;
        sampleCount = 0;
        filter.reset();
        initAlgorithm();
    }

    protected abstract void processPressure(float pressure);

    /**
     * Repeated calls do nothing; the first one clears counters and the filter and calls
     * initAlgorithm.
     */
    public final void start2() {
        if (started) {
            return;
        }
        started = true;
        Logger.log(Log.INFO, "#FLOOR#AbsFloorAlgo", "start()", null);
        reset();
    }

    protected final void notifyFloorChange(FloorChangeEvent event) {
        if (listener != null) {
            listener.onFloorChange(event);
        }
    }

    protected static float average(float[] values) {
        float sum = 0.0f;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        // An empty array gives 0/0, which is NaN in float arithmetic.
        return sum / values.length;
    }

    protected static float heightDifference(float a, float b) {
        return Logger.pressureToHeight(a) - Logger.pressureToHeight(b);
    }
}
