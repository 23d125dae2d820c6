package app.ar.classify;

/**
 * Receives the events a LifecycleComponent or PdrManagerImpl dispatches.
 */
public interface DataListener2 {
    void onEvent(DataInfoBase event);
}
