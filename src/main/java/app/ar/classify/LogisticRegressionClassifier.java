/*
 * Scores a feature vector of 141 values against three classes. Each class gets the logistic
 * sigmoid of its weights · features plus its bias, and the features come from FeatureExtractor.
 */
package app.ar.classify;

import java.util.Arrays;

public final class LogisticRegressionClassifier extends Classifier {
    
    public static double[][] weights = new double[3][141];
    public static double[] biases = new double[3];

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public double[] predict(double[] features) {
        final double[] probabilities = new double[weights.length];
        Arrays.fill(probabilities, 0.0);
        for (int i = 0; i < probabilities.length; i++) {
            final double z = Logger.dot(features, weights[i]) + biases[i];
            // Each class is scored on its own, so z = 0 gives 0.5 and the three values need not
            // sum to 1.
            probabilities[i] = 1.0 / (1.0 + Math.exp(-z));
        }
        return probabilities;
    }

    @Override
    public double[] extractFeatures(double[][] features) {
        // Returns the extractor's features, a fresh copy on each call.
        return FeatureExtractor.extract(features);
    }

    @Override
    public void reset() {

    }

    @Override
    public String getName() {
        return "LR";
    }
}
