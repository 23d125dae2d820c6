/*
 * Turns a text record into a length-prefixed encrypted byte block for the log files, returning an
 * empty array when encoding, compression or encryption fails or the text is null.
 */
package app.ar.classify;

import android.util.Base64;

public final class RecordCipher {
    private static String key;
    private static final byte[] EMPTY;

    // Encrypts the GBK bytes and prefixes the result with its two-byte length.
    public static byte[] encrypt(String text) {
        byte[] bytes;
        try {
            bytes = Logger.compress(text.getBytes("GBK"));
        }
        catch (Throwable throwable) {
            return EMPTY;
        }
        // The key is decoded on the first call and cached in the static field for later calls.
        if (key == null) {
            key = new String(Base64.decode("", 2));
        }
        byte[] encrypted;
        if ((encrypted = AesCipher.encryptBytes(bytes, key)) != null && encrypted.length != 0) {
            byte[] result = new byte[encrypted.length + 2];
            // The two-byte prefix lets a reader find where each block ends when several are
            // appended to one file.
            System.arraycopy(ByteCodec.toShortBytes(encrypted.length), 0, result, 0, 2);
            System.arraycopy(encrypted, 0, result, 2, encrypted.length);
            return result;
        }
        TraceLog.logError("#GRIND#SosoLocUtils", "encrypt failed");
        return EMPTY;
    }

    static {
        EMPTY = new byte[0];
    }
}
