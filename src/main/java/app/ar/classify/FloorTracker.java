/*
 * Turns a stream of eight-value samples into transition features. update keeps 50-slot circular
 * histories of five input channels, smooths each with a normalized exponential kernel, and labels
 * each sample rising, falling or neither by comparing its smoothed pressure with the window's mean
 * and spread. Labeled samples gather into pending groups; when the direction flips, the finished
 * group becomes current and its extreme level is compared with the opposite group before it. A
 * qualifying rise-then-fall pair adds transitions, counted with the help of the pressure window's
 * autocorrelation period, then updates heading and sends nine features to the weakly held
 * callback.
 */
package app.ar.classify;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class FloorTracker {
    private int windowSize = 50;
    /**
     * A sample is labeled only when its smoothed value leaves the mean by more than 0.3 times
     * spread, the window's standard deviation.
     */
    private double threshold = 0.3;

    private boolean primed = false;
    private int writeIndex = 0;
    /**
     * Shift, in slots, of the second series in the cross-correlations; set from the detected
     * period.
     */
    private int shiftOffset = 0;

    private double[][] history = new double[5][windowSize];
    private double[][] smoothed = new double[5][windowSize];

    private double mean;
    private double spread;

    private double trendMean;
    private double trendVar;
    private double crossCorrA;

    private double meanAccel;
    private double accelVar;
    private double crossCorrB;

    private double[] pressureWindow = new double[windowSize];
    private double[] kernel = new double[windowSize];

    /**
     * upEvents and downEvents hold the last completed rising and falling groups, the pending lists
     * collect the groups still forming, and the lists swap roles instead of copying samples.
     */
    private ArrayList<EventSample> upEvents = new ArrayList<>();
    private ArrayList<EventSample> downEvents = new ArrayList<>();
    private ArrayList<EventSample> pendingUp = new ArrayList<>();
    private ArrayList<EventSample> pendingDown = new ArrayList<>();

    private int lastEventIndex = 0;
    private int transitionCount = 0;
    private double accumulatedCost = 0.0;
    private double accumulatedWeight = 0.0;

    private double lastStepDelta;
    private double lastAmplitude;
    private double scaleFactor = 1.0;

    private double bias;
    private double gain;
    private double drift;
    private double offsetTerm;

    public WeakReference<FeatureCallback> callback;
    private AngleFilter heading = new AngleFilter(0.0);
    private double[] features = new double[9];

    public final void update(double[] input, long timestamp) {
        // The first call fills each history with its first value so every window starts flat;
        // later calls overwrite the oldest slot, writeIndex, with the newest value.
        for (int i = 0; i < 5; i++) {
            if (!primed) {
                Arrays.fill(history[i], input[i]);
            } else {
                history[i][writeIndex] = input[i];
            }
        }

        double[] accel = history[0];
        double[] gyro = history[1];
        double[] pressure = history[2];
        double[] vel1 = history[3];
        double[] vel2 = history[4];

        // Variances of the raw histories, used only as features 6 and 7.
        double pressureVar = AppUtils.variance(pressure);
        double velVar = AppUtils.variance(vel1) + AppUtils.variance(vel2);

        // exponentially decaying weights, the newest sample weighted highest
        double[] weights = kernel;
        int startIdx = writeIndex;
        int len = weights.length;
        double norm = 0.0;
        for (int i = 0; i < len; i++) {
            // Offset i maps to slot (i + writeIndex + 1) % 50, so i = 49 lands on the newest slot
            // and i = 0 on the oldest; each slot weighs e^-0.5, about 0.61, times its newer
            // neighbour, and the 0.5 factor cancels in the normalization.
            double v = 0.5 * Math.exp(-0.5 * (len - i));
            weights[(i + startIdx + 1) % len] = v;
            norm += v;
        }
        for (int i = 0; i < len; i++) {
            weights[i] /= norm;
        }

        double pressureSmooth = AppUtils.dot(pressure, kernel);
        double accelSmooth = AppUtils.dot(accel, kernel);
        double gyroSmooth = AppUtils.dot(gyro, kernel);
        double vel1Smooth = AppUtils.dot(vel1, kernel);
        double vel2Smooth = AppUtils.dot(vel2, kernel);

        // On the first call the smoothed windows start flat with zero spread, and one sample seeds
        // both current groups so the first flip has something to compare against.
        if (!primed) {
            Arrays.fill(pressureWindow, pressureSmooth);
            mean = pressureSmooth;
            spread = 0.0;

            Arrays.fill(smoothed[0], pressureSmooth);
            Arrays.fill(smoothed[1], accelSmooth);
            Arrays.fill(smoothed[2], gyroSmooth);
            Arrays.fill(smoothed[3], vel1Smooth);
            Arrays.fill(smoothed[4], vel2Smooth);

            trendMean = accelSmooth;
            trendVar = 0.0;
            crossCorrA = 0.0;
            meanAccel = gyroSmooth;
            accelVar = 0.0;
            crossCorrB = 0.0;

            EventSample sample = new EventSample(timestamp, writeIndex,
                    accelSmooth, gyroSmooth, pressureSmooth,
                    input[5], input[6], input[7], vel1Smooth, vel2Smooth);
            upEvents.add(sample);
            downEvents.add(sample);
        } else {
            pressureWindow[writeIndex] = pressureSmooth;
            smoothed[0][writeIndex] = pressureSmooth;
            smoothed[1][writeIndex] = accelSmooth;
            smoothed[2][writeIndex] = gyroSmooth;
            smoothed[3][writeIndex] = vel1Smooth;
            smoothed[4][writeIndex] = vel2Smooth;
        }

        // scaleFactor keeps the smallest input[7] seen since it was last set back to 1.0 after a
        // counted transition.
        scaleFactor = input[7] < scaleFactor ? input[7] : scaleFactor;
        int eventType = 0;
        // Uses the mean and spread of the previous call, since they are refreshed below: with mean
        // 10 and spread 2 the band is ±0.6, so 10.7 is rising and 9.3 falling. On the first call
        // the value equals mean and spread is 0, so no label.
        if (Math.abs(pressureSmooth - mean) > threshold * spread) {
            eventType = pressureSmooth > mean ? 1 : -1;
        }

        mean = AppUtils.mean(pressureWindow);
        spread = Math.sqrt(AppUtils.varianceAround(pressureWindow, mean));
        trendMean = AppUtils.mean(smoothed[1]);
        trendVar = AppUtils.varianceAround(smoothed[1], trendMean);
        meanAccel = AppUtils.mean(smoothed[2]);
        accelVar = AppUtils.varianceAround(smoothed[2], meanAccel);

        int offsetA = (writeIndex + 1) % windowSize;
        int offsetB = (writeIndex + 1 + shiftOffset) % windowSize;
        crossCorrA = AppUtils.windowedCorrelation(pressureWindow, offsetA, smoothed[1], offsetB, windowSize);
        crossCorrB = AppUtils.windowedCorrelation(pressureWindow, offsetA, smoothed[2], offsetB, windowSize);

        EventSample sample;
        if (eventType == 1) {
            // A rise with no finished fall pending, or no earlier rise group, only grows
            // pendingUp. Otherwise the pending fall becomes downEvents and its extreme is compared
            // with upEvents, the rise before it.
            if (upEvents.isEmpty() || pendingDown.isEmpty()) {
                sample = new EventSample(timestamp, writeIndex,
                        accelSmooth, gyroSmooth, pressureSmooth,
                        input[5], input[6], input[7], vel1Smooth, vel2Smooth);
                pendingUp.add(sample);
            } else {
                ArrayList<EventSample> tmp = downEvents;
                downEvents = pendingDown;
                pendingDown = tmp;
                pendingDown.clear();

                // findExtremum picks the highest level in the rise and the lowest in the fall;
                // level is the smoothed pressure value.
                int upIdx = findExtremum(upEvents, 1);
                double upLevel = upEvents.get(upIdx).level;
                int upGlobal = upEvents.get(upIdx).index;
                long upTime = upEvents.get(upIdx).timestamp;

                int downIdx = findExtremum(downEvents, -1);
                double downLevel = downEvents.get(downIdx).level;
                downEvents.get(downIdx);
                long downTime = downEvents.get(downIdx).timestamp;
                long interval = Math.abs(upTime - downTime);

                lastStepDelta = Math.abs(upLevel - downLevel);
                boolean stepDetected = false;
                double confidence = 0.0;
                // The pair counts only if spread exceeds 0.5, mean lies in (-40, 60), the extremes
                // are more than 50 and under 1000 timestamp units apart, and their levels differ
                // by more than 1.5.
                if (spread > 0.5 && Math.abs(mean - 10.0) < 50.0 && interval > 50L && interval < 1000L && lastStepDelta > 1.5) {
                    // The first qualifying pair counts one transition without a period check and
                    // anchors lastEventIndex; accumulatedWeight grows by 0.65 times the fourth
                    // root of spread, e.g. 1.3 for spread 16.
                    if (transitionCount == 0) {
                        transitionCount++;
                        double h0 = FloorScale.getScale();
                        accumulatedCost += h0;
                        accumulatedWeight += 0.65 * Math.sqrt(Math.sqrt(spread));
                        lastEventIndex = upGlobal;
                        stepDetected = true;
                    } else {
                        // Slots from the previous counted up extreme to this one, wrapping:
                        // previous 45 and now 5 give (5 - 45 + 50) % 50 = 10.
                        int localIdx = (upGlobal - lastEventIndex + windowSize) % windowSize;
                        lastEventIndex = upGlobal;
                        double[] data = pressureWindow;
                        int seg = (writeIndex + 1) % data.length;

                        // buffer1 is a static scratch array on AppUtils, reallocated only when its
                        // length differs and zeroed before each use.
                        if (AppUtils.buffer1 == null || AppUtils.buffer1.length != data.length) {
                            AppUtils.buffer1 = new double[data.length];
                        }
                        Arrays.fill(AppUtils.buffer1, 0.0);
                        double[] profile = AppUtils.buffer1;
                        int base = seg;
                        double[] segData = data;
                        int segLen = data.length;

                        // autocorrelation of the pressure window at every lag
                        for (int k = 0; k < segLen; k++) {
                            profile[k] = AppUtils.windowedCorrelation(segData, base, segData, base + k, segLen - k);
                        }

                        // alternating peaks (positive) and valleys (negative), 1-based lags
                        ArrayList<Integer> peaks = new ArrayList<>();
                        int maxIdx = 0;
                        int minIdx = 0;
                        boolean risingPhase = true;
                        double limit = data.length * 0.9;

                        // Scans lags below 45, 90% of 50, with a 0.1 hysteresis: once a value
                        // drops 0.1 under the running maximum, that maximum's lag + 1 is stored
                        // and the search turns to valleys, stored negated. E.g. 1.0, 0.95, 0.85
                        // stores +1 at 0.85. Entries alternate peak, valley, peak, beginning with
                        // a peak.
                        for (int k = 0; k < limit; k++) {
                            double dv = AppUtils.buffer1[k];
                            if (dv > AppUtils.buffer1[maxIdx]) {
                                maxIdx = k;
                            }
                            if (dv < AppUtils.buffer1[minIdx]) {
                                minIdx = k;
                            }

                            if (risingPhase) {
                                if (dv < AppUtils.buffer1[maxIdx] - 0.1) {
                                    peaks.add(maxIdx + 1);
                                    minIdx = k;
                                    risingPhase = false;
                                }
                            } else if (dv > AppUtils.buffer1[minIdx] + 0.1) {
                                peaks.add(-(minIdx + 1));
                                maxIdx = k;
                                risingPhase = true;
                            }
                        }

                        int periodCandidate;
                        double stepIndex;
                        double conf;
                        int peakCount = peaks.size();
                        // Two entries or fewer give no period (-1) and zero confidence. With 3 or
                        // 4, entry 2 is the second peak and its lag is the period; with 5 or more,
                        // entry 4 is the third peak, two periods out, so its lag is halved.
                        // Confidence is ten times the peak correlation clamped to [0, 1], e.g.
                        // 0.07 gives 0.7.
                        if (peakCount <= 2) {
                            stepIndex = -1.0;
                            conf = 0.0;
                        } else if (peakCount > 2 && peakCount <= 4) {
                            periodCandidate = Math.abs(peaks.get(2)) - 1;
                            stepIndex = periodCandidate;
                            conf = Math.max(0.0, Math.min(1.0, AppUtils.buffer1[periodCandidate] * 10.0));
                        } else {
                            int idxA = Math.abs(peaks.get(2)) - 1;
                            int idxB = Math.abs(peaks.get(4)) - 1;
                            stepIndex = (idxB) / 2.0;
                            conf = Math.max(0.0, Math.min(1.0, Math.max(AppUtils.buffer1[idxA], AppUtils.buffer1[idxB]) * 10.0));
                        }

                        if (AppUtils.buffer2 == null) {
                            AppUtils.buffer2 = new double[]{stepIndex, conf};
                        } else {
                            AppUtils.buffer2[0] = stepIndex;
                            AppUtils.buffer2[1] = conf;
                        }

                        double[] result = AppUtils.buffer2;
                        confidence = result[1];
                        // With low combined variance, 50 - ceil(period / 4) shifts the second
                        // series a quarter period back, e.g. period 20 gives 45, five slots back
                        // modulo 50; period -1 gives 50, the same as no shift.
                        if (trendVar + accelVar < 3.0) {
                            shiftOffset = windowSize - (int) Math.ceil(result[0] / 4.0);
                        } else {
                            shiftOffset = 0;
                        }

                        // The period is divided by the peak spacing. A ratio in [0.625, 1.6]
                        // counts one transition, above 0 and below 0.625 counts two, and above 1.6
                        // counts none, as does a missing period (stepIndex -1).
                        double stride = result[0] / localIdx;
                        // E.g. a period of 12 over a spacing of 10 is 1.2, one transition, and 5
                        // over 10 is 0.5, two. A localIdx of 0 makes the ratio infinite or NaN,
                        // which counts nothing.
                        int delta = 0;
                        if (stride >= 0.625 && stride <= 1.6) {
                            delta = 1;
                        } else if (stride > 0.0 && stride < 0.625) {
                            delta = 2;
                        }

                        if (delta > 0) {
                            transitionCount += delta;
                            double h0 = FloorScale.getScale();
                            accumulatedCost += delta * h0;
                            accumulatedWeight += delta * 0.65 * Math.sqrt(Math.sqrt(spread));
                            stepDetected = true;
                        }
                    }

                    if (stepDetected) {
                        // Each direction term is the correlation's sign times a cubed variance;
                        // heading changes only when both are nonzero, so zero correlation or a
                        // flat channel leaves it as it was.
                        double dirA = Math.signum(crossCorrA) * trendVar * trendVar * trendVar;
                        double dirB = Math.signum(crossCorrB) * accelVar * accelVar * accelVar;
                        if (dirA != 0.0 && dirB != 0.0) {
                            double angle = Math.atan2(dirA, dirB);
                            heading.update(angle, 0.0);
                        }

                        // Slots hold: 0 transition count, 1 and 4 the up extreme's input[6] and
                        // input[5], 2 accumulated cost, 3 minimum input[7], 5 heading angle, 6 and
                        // 7 the raw variances, 8 period confidence, which is 0 on the first
                        // transition.
                        features[0] = transitionCount;
                        features[1] = upEvents.get(upIdx).slopeB;
                        features[2] = accumulatedCost;
                        features[3] = scaleFactor;
                        features[4] = upEvents.get(upIdx).slopeA;
                        features[5] = heading.angle;
                        features[6] = pressureVar;
                        features[7] = velVar;
                        features[8] = confidence;

                        double[] output = features;
                        if (output != null && output.length != 0) {
                            FeatureCallback cb = callback == null ? null : callback.get();
                            if (cb != null) {
                                cb.onFeatures(new PdrDataInfo(output[0], output[1], output[2],
                                        output[3], output[4], output[5], output[6], output[7], output[8]));
                            }
                        }

                        scaleFactor = 1.0;
                    }
                }

                // The rise group is dropped whether or not the pair qualified, and this sample
                // opens the next pending rise.
                upEvents.clear();
                sample = new EventSample(timestamp, writeIndex,
                        accelSmooth, gyroSmooth, pressureSmooth,
                        input[5], input[6], input[7], vel1Smooth, vel2Smooth);
                pendingUp.add(sample);
            }
        } else if (eventType == -1) {
            // A fall mirrors the rise case, with the pending rise becoming upEvents and compared
            // with the earlier fall, but a qualifying pair only updates heading and lastAmplitude,
            // never the count. The sample joins pendingDown in every case.
            if (!downEvents.isEmpty() && !pendingUp.isEmpty()) {
                ArrayList<EventSample> tmp = upEvents;
                upEvents = pendingUp;
                pendingUp = tmp;
                pendingUp.clear();

                int upIdx = findExtremum(upEvents, 1);
                int downIdx = findExtremum(downEvents, -1);
                double upLevel = upEvents.get(upIdx).level;
                double downLevel = downEvents.get(downIdx).level;
                long upTime = upEvents.get(upIdx).timestamp;
                long downTime = downEvents.get(downIdx).timestamp;

                long interval = Math.abs(upTime - downTime);
                double amplitude = Math.abs(upLevel - downLevel);

                if (spread > 0.5 && Math.abs(mean - 10.0) < 50.0 && interval > 50L && interval < 1000L && amplitude > 1.5) {
                    double dirA = Math.signum(crossCorrA) * trendVar * trendVar * trendVar;
                    double dirB = Math.signum(crossCorrB) * accelVar * accelVar * accelVar;
                    if (dirA != 0.0 && dirB != 0.0) {
                        double angle = Math.atan2(dirA, dirB);
                        heading.update(angle, 0.0);
                    }
                    lastAmplitude = amplitude;
                }
                downEvents.clear();
            }

            sample = new EventSample(timestamp, writeIndex,
                    accelSmooth, gyroSmooth, pressureSmooth,
                    input[5], input[6], input[7], vel1Smooth, vel2Smooth);
            pendingDown.add(sample);
        }

        primed = true;
        writeIndex = (writeIndex + 1) % windowSize;
    }

    /**
     * Snapshot of one labeled sample: its timestamp, window slot, the smoothed channel values with
     * level as the smoothed pressure, and inputs 5 to 7 as slopeA, slopeB and varA.
     */
    final class EventSample {
        long timestamp;
        int index;
        double level;
        double slopeA;
        double slopeB;
        private double meanA;
        private double meanB;
        private double varA;
        private double varB;
        private double varC;
        private FloorTracker owner;

        public EventSample(long ts, int idx, double a, double b, double lvl,
                           double sa, double sb, double va, double vb, double vc) {
            this.owner = FloorTracker.this;
            this.timestamp = ts;
            this.index = idx;
            this.meanA = a;
            this.meanB = b;
            this.level = lvl;
            this.slopeA = sa;
            this.slopeB = sb;
            this.varA = va;
            this.varB = vb;
            this.varC = vc;
        }
    }

    /**
     * Returns the index of the highest (direction 1) or lowest (-1) level, keeping the earliest on
     * ties, or -1 for another direction or a null list. An empty list also gives 0; update calls
     * this only on lists its branch conditions prove non-empty.
     */
    private static int findExtremum(ArrayList<EventSample> events, int direction) {
        if (direction != 1 && direction != -1) {
            return -1;
        }
        if (events == null) {
            return -1;
        }
        if (events.size() == 1) {
            return 0;
        }
        int best = 0;
        for (int i = 1; i < events.size(); i++) {
            if (direction == 1) {
                best = events.get(i).level > events.get(best).level ? i : best;
            } else if (direction == -1) {
                best = events.get(i).level < events.get(best).level ? i : best;
            }
        }
        return best;
    }
}
