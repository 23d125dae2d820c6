package app.ar.classify;

/**
 * Byte and number codings shared by the records.
 */
public final class ByteCodec {
    /**
     * When set, GPS L records carry the module status.
     */
    public static boolean enabled = false;

    /**
     * The low 16 bits of value, big-endian.
     */
    public static byte[] toShortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
