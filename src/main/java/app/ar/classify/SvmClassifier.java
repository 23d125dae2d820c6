/*
 * Turns one-vs-one linear scores into one normalised distribution over ArConfig.classCount
 * classes. The pairwise matrix and probs are built once in the constructor and reused, so each
 * predict overwrites the array the last call returned.
 */
package app.ar.classify;

public final class SvmClassifier extends Classifier {
    
    public static double[][] weights = new double[3][141];
    public static double[] biases = new double[3];
    
    private int size;
    private double[][] pairwiseProb;
    private double[] probs;

    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }
    
    public SvmClassifier() {
        size = ArConfig.classCount;
        pairwiseProb = new double[size][size];
        probs = new double[size];
    }

    @Override
    public double[] predict(double[] array) {
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                // Maps each pair i < j to a weight row in order: for 3 classes, (0,1)→0, (0,2)→1,
                // (1,2)→2. So classCount·(classCount−1)/2 rows are needed.
                int idx = size * i + j - (i + 1) * (i + 2) / 2;
                double delta = Logger.dot(array, weights[idx]) + biases[idx];
                delta = delta > 100.0 ? 100.0 : delta; // clip
                delta = delta < -100.0 ? -100.0 : delta; // clip
                pairwiseProb[i][j] = 1.0 / (1.0 + Math.exp(-delta));
                pairwiseProb[j][i] = 1.0 / (1.0 + Math.exp(delta));
            }
        }
        double normalizer = 0.0;
        for (int i = 0; i < size; i++) {
            probs[i] = 0.0;
            for (int j = 0; j < size; j++) {
                if (i != j) {
                    probs[i] += 1.0 / pairwiseProb[i][j];
                }
            }
            // Example: with 3 classes and every delta 0, each pairwise value is 0.5 and the sum is
            // 4. Each class gets 1 / (4 − 1) = 1/3 before normalising.
            probs[i] = 1.0 / (probs[i] - (size - 2.0));
            normalizer += probs[i];
        }
        for (int i = 0; i < size; i++) {
            probs[i] /= normalizer;
        }
        return probs;
    }

    @Override
    public double[] extractFeatures(double[][] array) {
        return FeatureExtractor.extract(array);
    }

    @Override
    public void reset() {
    }

    @Override
    public String getName() {
        return "SVM";
    }

}
