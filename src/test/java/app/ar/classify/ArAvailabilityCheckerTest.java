/*
 * Tests how ArAvailabilityChecker turns a window of acceleration magnitudes into class
 * probabilities, and how its AvailabilityTracker switches availability off. Each test uses static
 * classifier weights to make one class fire, calls proba repeatedly and checks tracker.available.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArAvailabilityCheckerTest {
    /**
     * The weights and biases are static, so without this reset to zeros one test's settings would
     * leak into the next.
     */
    @After
    public void clearWeights() {
        LogisticRegressionClassifier.weights = new double[3][141];
        LogisticRegressionClassifier.biases = new double[3];
    }

    private static ArAvailabilityChecker checker(int label, double accMagnitude, long now) {
        // the given class when the mean acceleration magnitude (feature 0) is above 11
        LogisticRegressionClassifier.weights[label][0] = 1.0;
        // With weight 1 on feature 0 and bias -11 the logit is the mean minus 11. Samples
        // alternating 12.0 and 12.1 give a mean of 12.05, a logit of 1.05 and a probability of
        // about 0.74, while each zero-weight class stays at exactly 0.5.
        LogisticRegressionClassifier.biases[label] = -11.0;
        ArAvailabilityChecker checker = new ArAvailabilityChecker();
        checker.strategy = new ArStrategy(new LogisticRegressionClassifier());
        checker.sampleRing = new double[10][128];
        checker.orderedWindow = new double[10][128];
        // Exactly 128 writes fill row 3 of the ring once and bring writeIndex back to 0.
        for (int i = 0; i < 128; i++) {
            checker.sampleRing[3][checker.writeIndex] = accMagnitude + (i % 2) * 0.1;
            checker.writeIndex = (checker.writeIndex + 1) % 128;
        }
        checker.lastTimestamp = now;
        checker.active = true;
        return checker;
    }

    @Test
    public void fastMovingSamplesTurnAvailabilityOff() {
        long now = 100_000L;
        ArAvailabilityChecker checker = checker(1, 12.0, now);
        AvailabilityTracker tracker = checker.strategy.availability;
        tracker.lastUpdateTime = now;
        tracker.lastValue = 6.0;
        // Nine calls leave availability on; the tenth call is the first to switch it off.
        for (int i = 0; i < 9; i++) {
            double[] p = checker.proba(now);
            assertTrue(Arrays.toString(p), p[1] > 0.7 && p[0] == 0.5);
        }
        assertTrue(tracker.available);
        checker.proba(now);
        assertFalse(tracker.available);
    }

    @Test
    public void staleSpeedInAVehicleTurnsAvailabilityOff() {
        long now = 100_000L;
        // the vehicle class
        ArAvailabilityChecker checker = checker(2, 12.0, now);
        AvailabilityTracker tracker = checker.strategy.availability;
        tracker.lastValue = 0.0;
        tracker.lastUpdateTime = now;
        for (int i = 0; i < 10; i++) {
            checker.proba(now);
        }
        assertTrue("a fresh speed of 0 costs no vote", tracker.available);

        checker = checker(2, 12.0, now);
        tracker = checker.strategy.availability;
        tracker.lastUpdateTime = now - 2500L;
        for (int i = 0; i < 9; i++) {
            checker.proba(now);
        }
        assertTrue(tracker.available);
        checker.proba(now);
        assertFalse(tracker.available);
    }

    @Test
    public void dataOlderThanThreeSecondsIsRefused() {
        ArAvailabilityChecker checker = checker(1, 9.8, 100_000L);
        assertEquals(0.5, checker.proba(102_999L)[0], 1e-9);
        // 2999 ms after the last sample still gives probabilities, while exactly 3000 ms gives
        // null, so three seconds is already too old.
        assertNull(checker.proba(103_000L));
    }
}
