package app.ar.classify;

/**
 * Debug switch of the extras proxy and the route matcher.
 */
public final class DebugFlags2 {
    public static boolean debugEnabled = false;
}
