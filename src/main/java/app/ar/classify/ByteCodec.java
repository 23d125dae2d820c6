package app.ar.classify;

/**
 * Byte and number codings shared by the records.
 */
public final class ByteCodec {
    /**
     * The low 16 bits of value, big-endian.
     */
    public static byte[] toShortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
