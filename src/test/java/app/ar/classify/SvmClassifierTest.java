package app.ar.classify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SvmClassifierTest {
    @After
    public void clearWeights() {
        SvmClassifier.weights = new double[3][141];
        SvmClassifier.biases = new double[3];
    }

    private static double[][] window(double accMagnitude, double swing) {
        double[][] window = new double[10][128];
        for (int row = 0; row < 10; row++) {
            for (int i = 0; i < 128; i++) {
                // sensor noise, and on the acceleration magnitude a 2 Hz swing at 50 Hz sampling
                window[row][i] = 0.01 * Math.sin(i * (row + 1.3));
            }
        }
        for (int i = 0; i < 128; i++) {
            window[3][i] += accMagnitude + swing * Math.sin(2 * Math.PI * 2 * i / 50.0);
        }
        return window;
    }

    @Test
    public void classifiesStillAndMovingWindows() {
        // pair (0,1) on the acceleration std (feature 1), class 2 loses both its pairs
        SvmClassifier.weights[0][1] = -10.0;
        SvmClassifier.biases[0] = 5.0;
        SvmClassifier.biases[1] = 100.0;
        SvmClassifier.biases[2] = 100.0;
        SvmClassifier classifier = new SvmClassifier();

        double[] features = classifier.extractFeatures(window(9.8, 2.0));
        assertEquals(9.8, features[0], 0.05);
        assertEquals(Math.sqrt(2.0), features[1], 0.05);
        assertEquals(1, Logger.argMax(classifier.predict(features)));
        double[] still = classifier.predict(classifier.extractFeatures(window(9.8, 0.0)));
        assertEquals(0, Logger.argMax(still));
        assertEquals(1.0, still[0] + still[1] + still[2], 1e-9);
        // the features kept from the first window are not overwritten by the next one
        assertEquals(Math.sqrt(2.0), features[1], 0.05);
    }

    @Test
    public void shortRowsUseOnlyTheirOwnSamples() {
        SvmClassifier classifier = new SvmClassifier();
        double[][] ramp = window(0.0, 0.0);
        for (int i = 0; i < 128; i++) {
            ramp[5][i] = i;
        }
        classifier.extractFeatures(ramp);
        double[][] half = window(9.8, 0.0);
        for (int row = 0; row < half.length; row++) {
            half[row] = Arrays.copyOf(half[row], 64);
        }
        double[] features = classifier.extractFeatures(half);
        assertEquals(9.8, features[45], 0.05);   // median of the acceleration row
        assertEquals(0.0, features[33], 0.05);   // largest magnitude difference, none left from the ramp
    }
}
