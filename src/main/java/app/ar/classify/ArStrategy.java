package app.ar.classify;

import java.util.Arrays;

/**
 * AR classification over the sensor window: the classifier turns the window into features and the
 * features into class probabilities, which also go to ArAvailabilityChecker.featureBuf.
 */
public final class ArStrategy {
    public final Classifier classifier;
    public double[] probabilities = new double[ArConfig.classCount];
    public AvailabilityTracker availability = new AvailabilityTracker();
    public Calibration calibrationManager = new Calibration();
    public double[] calibrationParams = new double[0];

    public ArStrategy(Classifier classifier) {
        this.classifier = classifier;
    }

    public final void resetState() {
        Arrays.fill(probabilities, 0.0);
        availability = new AvailabilityTracker();
    }

    public final double[] predict(double[][] window) {
        double[] result = classifier.predict(classifier.extractFeatures(window));
        System.arraycopy(result, 0, probabilities, 0, probabilities.length);
        System.arraycopy(result, 0, ArAvailabilityChecker.featureBuf, 0, result.length);
        return probabilities;
    }

    /**
     * Calibration of the sampled axes; reset restores the given parameters.
     */
    public static final class Calibration {
        private double[] params = new double[0];

        public final void reset(double[] params) {
            this.params = params.clone();
        }
    }
}
