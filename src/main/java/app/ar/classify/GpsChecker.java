package app.ar.classify;

/**
 * Base of the GPS checkers: a shared lock and the code, reset and name every checker gives.
 */
public abstract class GpsChecker {
    protected final Object lock = new Object();

    public abstract int getCode();

    public abstract void reset();

    public abstract String getName();
}
