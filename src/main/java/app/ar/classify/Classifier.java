package app.ar.classify;

/**
 * In the shown subclasses, the window overload returns the 141 extracted features, not
 * probabilities.
 */
public abstract class Classifier {
    public abstract void start();
    public abstract void stop();
    public abstract double[] predict(double[] array);
    public abstract double[] predict(double[][] array);
    public abstract void reset();
    public abstract String getName();
}
