package app.ar.classify;

/**
 * Record coding switches.
 */
public final class ByteCodec {
    /**
     * When set, GPS L records carry the module status.
     */
    public static boolean enabled = false;
}
