package app.ar.classify;

/** extractFeatures turns a sensor window into the 141 features that predict scores. */
public abstract class Classifier {
    public abstract void start();
    public abstract void stop();
    public abstract double[] predict(double[] array);
    public abstract double[] extractFeatures(double[][] array);
    public abstract void reset();
    public abstract String getName();
}
