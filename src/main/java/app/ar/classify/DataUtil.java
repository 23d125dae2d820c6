/*
 * Groups static helpers for hashing, hex and Base64 text, DES encryption, zlib compression and zip
 * extraction, plus a scan that compares hashed package and folder names against a configured list.
 * shortMd5 builds on toHex and feeds scanForBlockedApps. DesCipher wraps its ciphertext in
 * Base64Codec, so decrypt accepts exactly what encrypt returns. All members are static, and
 * several report failure through a return value (null, the input string or a code) instead of
 * throwing.
 */
package app.ar.classify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataUtil {
    /**
     * Used as the log tag by unzip.
     */
    private static final String logTag;

    static {
        logTag = DataUtil.class.getSimpleName();
    }

    /**
     * Produces the lowercase 32-character hex MD5 of the UTF-8 bytes of plain, two characters per
     * byte, e.g. byte 0x0a gives "0a". If hashing fails the input itself comes back, so a null
     * input returns null.
     */
    public static String md5(String plain) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plain.getBytes("UTF-8"));
            byte[] bs = md.digest();
            String separator = "";
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {
                sb.append(String.format("%02x", b & 0xFF)).append(separator);
            }
            result = sb.toString();
        } catch (Exception e) {
            result = plain;
        }
        return result;
    }

    /**
     * Keeps the middle 16 of the 32 hex digits: substring(8, 24) drops the first and last eight.
     * The configured list in scanForBlockedApps holds hashes in this form. On any failure the
     * unhashed input is returned.
     */
    private static String shortMd5(String input)
    {
        String result;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("utf-8"));
            input = toHex(digest.digest(), "");
            int i = input.length();
            result = input.substring(8, i - 8);
        }
        catch (Throwable e)
        {
            result = input;
        }
        return result;
    }

    /**
     * Writes two lowercase hex digits per byte and appends the separator after every byte, the
     * last one included, so toHex({1,2}, ":") gives "01:02:". An empty array gives an empty
     * string.
     */
    public static String toHex(byte[] input, String separator) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = input;
        int i = bytes.length;
        for (int j = 0; j < i; j++) {
            int b = bytes[j];
            // Masking turns a negative byte such as -1 into 255 ("ff") instead of the
            // sign-extended "ffffffff"; values below 16 such as 5 give "5" and are padded to "05"
            // below.
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() != 2) {
                s = "0" + s;
            }
            sb.append(s).append(separator);
        }
        return sb.toString();
    }

    // Returns 1 if an installed package or a folder under Android/data matches one of the
    // configured hashes, 2 if none does, 3 on any error.
    public static int scanForBlockedApps(Context context) {
        // Both passes compare shortMd5 of a name with each comma-separated entry, ignoring case,
        // and return 1 at the first hit. MATCH_UNINSTALLED_PACKAGES also lists packages that were
        // removed with their data kept. Any throwable, including a null result from listFiles,
        // yields 3.
        try {
            List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
            String md5List = ConfigManager.getInstance().getString("app_list_md5s");
            Logger.log(Log.INFO, "applist", md5List, null);
            String[] hashes = md5List.split(",");
            for (PackageInfo info : installedPackages) {
                for (String hash : hashes) {
                    if (shortMd5(info.packageName).equalsIgnoreCase(hash)) {
                        return 1;
                    }
                }
            }

            md5List = ConfigManager.getInstance().getString("app_list_md5s");
            Logger.log(Log.INFO, "applist", md5List, null);
            hashes = md5List.split(",");
            // The second pass hashes each entry name under external storage Android/data the same
            // way as package names.
            String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android"
                    + File.separatorChar + "data";
            File[] files = new File(dataDir).listFiles();
            for (File file : files) {
                for (String hash : hashes) {
                    if (shortMd5(file.getName()).equalsIgnoreCase(hash)) {
                        return 1;
                    }
                }
            }
            return 2;
        } catch (Throwable e) {
            return 3;
        }
    }

    /**
     * Uses the standard Base64 alphabet with '=' padding. encode inserts a space after every 15
     * four-character groups (60 characters), and decodeTo skips whitespace between groups, so
     * decode reads encode's output back.
     */
    public static final class Base64Codec {
        private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        public static String encode(byte[] data) {
            StringBuffer buf = new StringBuffer(data.length * 3 / 2);
            // end is the last index at which a full three-byte group still starts. For 5 bytes end
            // is 2, so one group is encoded at i = 0 and the loop stops at i = 3.
            int end = data.length - 3;
            int i = 0;
            int n = 0;
            while (i <= end) {
                int d = ((((data[i] & 0xFF) << 16) | ((data[(i + 1)] & 0xFF) << 8)) | (data[(i + 2)] & 0xFF));
                buf.append(ALPHABET[(d >> 18 & 0x3F)]);
                buf.append(ALPHABET[(d >> 12 & 0x3F)]);
                buf.append(ALPHABET[(d >> 6 & 0x3F)]);
                buf.append(ALPHABET[(d & 0x3F)]);
                i += 3;
                n++;
                if (n >= 15) {
                    n = 0;
                    buf.append(" ");
                }
            }
            // With two bytes left (5-byte input, i = 3) the output gets three characters and one
            // '='. With one byte left (4-byte input, i = 3) it gets two characters and '=='. An
            // exact multiple of three adds no padding.
            if (i == data.length - 2) {
                int d = ((data[i] & 0xFF) << 16) | ((data[(i + 1)] & 0xFF) << 8);
                buf.append(ALPHABET[(d >> 18 & 0x3F)]);
                buf.append(ALPHABET[(d >> 12 & 0x3F)]);
                buf.append(ALPHABET[(d >> 6 & 0x3F)]);
                buf.append("=");
            } else if (i == data.length - 1) {
                int d = (data[i] & 0xFF) << 16;
                buf.append(ALPHABET[(d >> 18 & 0x3F)]);
                buf.append(ALPHABET[(d >> 12 & 0x3F)]);
                buf.append("==");
            }
            return buf.toString();
        }

        /**
         * Maps a Base64 character to its 6-bit value. '=' counts as 0 so a padded group still
         * parses; any other character, whitespace inside a group included, throws a
         * RuntimeException.
         */
        private static int decodeChar(char c) {
            if ((c >= 'A') && (c <= 'Z')) {
                return c - 'A';
            }
            if ((c >= 'a') && (c <= 'z')) {
                return c - 'a' + 26;
            }
            if ((c >= '0') && (c <= '9')) {
                return c - '0' + 26 + 26;
            }
            switch (c) {
                case '+':
                    return 62;
                case '/':
                    return 63;
                case '=':
                    return 0;
            }
            throw new RuntimeException(new StringBuilder().append("unexpected code: ").append(c).toString());
        }

        /**
         * The IOException branch covers only the in-memory stream. Bad characters surface as
         * decodeChar's RuntimeException, and fewer than four characters left after whitespace end
         * in an index exception from charAt.
         */
        public static byte[] decode(String s) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                decodeTo(s, bos);
            } catch (IOException e) {
                throw new RuntimeException();
            }
            byte[] decodedBytes = bos.toByteArray();
            try {
                bos.close();
            } catch (IOException ex) {
                System.err.println(
                        new StringBuilder().append("Error while decoding BASE64: ").append(ex.toString())
                                .toString());
            }
            return decodedBytes;
        }

        private static void decodeTo(String s, OutputStream out) throws IOException {
            int inputLength = s.length();
            int i = 0;
            while (i < inputLength) {
                // Whitespace is skipped only before a group; the four characters of a group must
                // be contiguous.
                while ((i < inputLength) && (s.charAt(i) <= ' ')) {
                    i++;
                }
                if (i == inputLength) {
                    break;
                }
                // Packs four 6-bit values into 24 bits: "TWFu" gives 19, 22, 5, 46, which is
                // 0x4D616E, written as bytes 77, 97, 110.
                int tri = (decodeChar(s.charAt(i)) << 18) + (decodeChar(s.charAt(i + 1)) << 12) +
                        (decodeChar(s.charAt(i + 2)) << 6) + decodeChar(s.charAt(i + 3));

                out.write(tri >> 16 & 0xFF);
                // A '=' in the third slot means the group held one byte, in the fourth slot two.
                // Decoding returns there, so anything after the first padded group is ignored.
                if (s.charAt(i + 2) == '=') {
                    return;
                }
                out.write(tri >> 8 & 0xFF);
                if (s.charAt(i + 3) == '=') {
                    return;
                }
                out.write(tri & 0xFF);
                i += 4;
            }
        }
    }

    /**
     * Runs DES in CBC mode with PKCS5 padding and one fixed IV for both directions. Key and
     * plaintext bytes both use the platform default charset, so the two ends must agree on it.
     * Errors such as a key shorter than eight bytes or a padding failure propagate to the caller.
     */
    public static final class DesCipher {
        private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};

        public static String encrypt(String res, String secretKey) throws Exception {
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            byte[] encryptedData = cipher.doFinal(res.getBytes());
            return Base64Codec.encode(encryptedData);
        }

        public static String decrypt(String message, String secretKey) throws Exception {
            byte[] bytesrc = Base64Codec.decode(message);
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            byte[] retByte = cipher.doFinal(bytesrc);
            return new String(retByte);
        }
    }

    /**
     * 压缩
     *
     * @param source
     * @return null 表示失败
     */
    public static byte[] compress(byte[] source) {
        // Output is in zlib format. finish() writes the remaining compressed data and trailer,
        // which toByteArray must see. Null input or any exception gives null.
        if (source == null) {
            return null;
        }
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream os = new DeflaterOutputStream(baos);
        try {
            os.write(source, 0, source.length);
            os.finish();
            os.flush();
            os.close();

            result = baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * 解压缩
     *
     * @param source
     * @return null 表示失败
     */
    @Nullable
    public static byte[] decompress(byte[] source) {
        if (source == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(source);
        InflaterInputStream is = new InflaterInputStream(bais);
        byte[] result = new byte[0];
        byte[] buf = new byte[1024];
        int readLen = 0;
        int count = 0;
        try {
            // Each chunk reallocates result to the new total and copies the old bytes plus the
            // chunk. For example, 2500 bytes read as 1024, 1024 and 452 grow result to 1024, 2048
            // and 2500. A corrupt stream throws and yields null; the streams are closed in both
            // cases.
            while ((readLen = is.read(buf)) > 0) {
                count += readLen;
                byte[] tmpResult = new byte[count];
                System.arraycopy(result, 0, tmpResult, 0, result.length);
                System.arraycopy(buf, 0, tmpResult, result.length, readLen);
                result = tmpResult;
            }
        } catch (Exception e) {
            return null;
        } finally {
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(bais);
        }

        return result;
    }

    /**
     * Extracts every entry into targetDir, creating missing folders. Returns the last path segment
     * of the most recently created folder, or null when none was created or anything failed. Files
     * written before a failure stay on disk. With a null targetDir, entries resolve against the
     * working directory and no containment check runs.
     */
    public static String unzip(File file, String targetDir) {
        String dirName = null;
        ZipInputStream zis = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(file);
            zis = new ZipInputStream(fis);
            String rootPath = targetDir == null ? null : new File(targetDir).getCanonicalPath();
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                File entry = new File(targetDir, zipEntry.getName());
                if (Logger.isEnabled()) {
                    Logger.log(Log.INFO, logTag, "entry = " + entry.getAbsolutePath(), null);
                }
                // reject entries that would be written outside the target directory
                if (rootPath != null) {
                    String entryPath = entry.getCanonicalPath();
                    // Appending a separator to the root stops a sibling such as /data/app2 from
                    // passing for root /data/app. An entry like ../x resolving to /data/x fails
                    // both tests and aborts the whole extraction with null.
                    String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
                    if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPrefix)) {
                        throw new IOException("zip entry outside target directory: " + zipEntry.getName());
                    }
                }
                if (zipEntry.isDirectory()) {
                    // dirName records only folders this call creates; an existing folder leaves it
                    // unchanged.
                    if (!entry.exists()) {
                        dirName = entry.getName();
                        entry.mkdirs();
                    }
                } else {
                    File parent = entry.getParentFile();
                    if (parent != null && !parent.exists()) {
                        dirName = parent.getName();
                        parent.mkdirs();
                    }
                    // fos is reassigned for each entry and closed in the loop. The finally block
                    // only covers the stream still open when an exception hits.
                    fos = new FileOutputStream(entry);
                    int len = 0;
                    byte[] buffer = new byte[1024];
                    while ((len = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            fis.close();
        } catch (Throwable e) {
            return null;
        } finally {
            AppUtils.closeQuietly(fos);
            AppUtils.closeQuietly(zis);
            AppUtils.closeQuietly(fis);
        }
        return dirName;
    }
}
