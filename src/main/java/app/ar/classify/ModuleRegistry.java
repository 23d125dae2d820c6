package app.ar.classify;

/** Module event bus and the states the host publishes. */
public final class ModuleRegistry {
    /** 1 ends an indoor/outdoor selection round */
    public static volatile int state;
    public static int status;
}
