package app.ar.classify;

/**
 * Module event bus and the module states the host publishes.
 */
public final class ModuleRegistry {
    public static int status;
}
