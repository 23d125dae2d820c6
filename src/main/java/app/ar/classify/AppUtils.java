/*
 * Static helpers: null and emptiness checks, quiet stream closing, conversion between
 * latitude/longitude and local meter offsets on the WGS84 ellipsoid, vector statistics and
 * windowed correlation, file and asset copying, MD5 hashing, and Android HandlerThread and Handler
 * messaging. Instances only hold three strings. The two geo methods undo each other around the
 * same origin and share SEMI_MAJOR_AXIS and e_sq. quitAfter either quits a HandlerThread at once
 * or hands it to a one-shot Timer running ReleaseTask, which calls back into quitThread. Messages
 * go through sendMessageSafe, so nothing is queued on a looper whose thread has ended.
 */
package app.ar.classify;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Timer;

public final class AppUtils {
    public String key;
    public String label;
    public String extra;
    public static double[] buffer1;
    public static double[] buffer2;

    /**
     * The constructor takes label, key, extra in that order, which differs from the field
     * declaration order, so callers must pass the label first.
     */
    public AppUtils(String label, String key, String extra){
        this.label = label;
        this.key = key;
        this.extra = extra;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }


    /**
     * An empty argument list returns true, so anyNull() with no arguments is false.
     */
    public static boolean allNonNull(Object... objects) {
        for (final Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean anyNull(Object... objects) {
        return !allNonNull(objects);
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean isEmptyDoubles(double[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmptyObjects(Object[] objects) {
        return objects == null || objects.length == 0;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Catches Throwable, not only IOException, so even runtime errors from close are dropped; a
     * null argument does nothing.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                //ignore exception
            }
        }
    }

    // Converts global lat/lon to local XY offsets in meters around the origin
    public static void geoToLocalXY(double lat, double lon, double originLat, double originLon, double[] output) {
        double diff_lat = (lat - originLat);
        double diff_lon = (lon - originLon);
        double MetersPerLat = 0.0;
        double yaw = Math.PI / 2.0;

        double latOrgRad = Math.toRadians(originLat);

        // a_on_r is the prime vertical radius of curvature N = a/sqrt(1 − e² sin²φ) at the origin
        // latitude, and MetersPerLat is the meridional radius M = N(1 − e²)/(1 − e² sin²φ); at the
        // equator N = 6378137 and M ≈ 6335439 m.
        double a_on_r = SEMI_MAJOR_AXIS / Math.sqrt(1 - Math.sin(latOrgRad) * Math.sin(latOrgRad) * e_sq);

        MetersPerLat = a_on_r * (1 - e_sq) / (1 - Math.sin(latOrgRad) * Math.sin(latOrgRad) * e_sq);

        // toDegrees(atan(1/R)) is the angle in degrees spanned by one meter on radius R, so
        // dividing a degree difference by it gives meters; east uses the parallel's radius N·cos
        // φ. At the equator one degree of latitude becomes about 110574 m.
        diff_lat = diff_lat / Math.toDegrees(Math.atan(1 / MetersPerLat));
        diff_lon = diff_lon / Math.toDegrees(Math.atan(1 / a_on_r / Math.cos(latOrgRad)));

        // With yaw fixed at π/2, cos(yaw) is about 6e-17 and sin(yaw) is 1, so output[0] is in
        // effect the longitude offset in meters and output[1] the negated latitude offset.
        double north = (Math.cos(yaw)) * diff_lat + (Math.sin(yaw) * (diff_lon));
        double east = (-Math.sin(yaw) * (diff_lat)) + Math.cos(yaw) * diff_lon;
        output[0] = north;
        output[1] = east;
    }
    /**  Converts local XY tangen plane to global latlon  */
    public static void localXYToGeo(double northy_m, double easty_m, double originLat, double originLon, double[] output) {

        double Rot_North = 0.0;
        double Rot_East = 0.0;
        double MetersPerLat = 0.0;
        double yaw = Math.PI / 2.0;

        double latOrgRad = Math.toRadians(originLat);

        // The same fixed rotation reversed: Rot_North becomes −easty_m and Rot_East becomes
        // northy_m, so passing in geoToLocalXY's output restores the original latitude and
        // longitude up to rounding.
        Rot_North = Math.cos(yaw) * northy_m - Math.sin(yaw) * easty_m;
        Rot_East = Math.sin(yaw) * northy_m + Math.cos(yaw) * easty_m;

        double a_on_r = SEMI_MAJOR_AXIS / Math.sqrt(1 - Math.sin(latOrgRad) * Math.sin(latOrgRad) * e_sq);

        MetersPerLat = a_on_r * (1 - e_sq) / (1 - Math.sin(latOrgRad) * Math.sin(latOrgRad) * e_sq);

        // Meters go back to degrees through the same per-meter factors that geoToLocalXY divides
        // by.
        Rot_North = Math.toDegrees(Math.atan(1 / MetersPerLat)) * Rot_North;
        Rot_East = Math.toDegrees(Math.atan(1 / a_on_r / Math.cos(latOrgRad))) * Rot_East;

        double newlat = originLat + Rot_North;
        double newlon = originLon + Rot_East;
        output[0] = newlat;
        output[1] = newlon;
    }

    public static double sum(double[] errs) {
        double sums = 0.0;
        for (double a : errs) {
            sums += a;
        }

        return sums;
    }
    /**
     * Euclidean norm of any number of components, e.g. magnitude(3, 4) is 5; no arguments gives 0.
     */
    public static double magnitude(double... vals) {
        double sum = 0.0;
        for (double val : vals) {
            sum += val * val;
        }

        return Math.sqrt(sum);
    }
    /**
     * Each float is widened to double before squaring, so the sum of squares is accumulated in
     * double precision.
     */
    public static double magnitudeFloats(float... vals) {
        double sums = 0.0;
        for (double a : vals) {
            sums += a * a;
        }
        return Math.sqrt(sums);
    }
    /**
     * Iterates over a.length, so b must be at least as long as a; any extra entries of b are
     * ignored.
     */
    public static double dot(double[] a, double[] b) {
        double sums = 0.0;
        for (int i = 0; i < a.length; i++) {
            sums += a[i] * b[i];
        }
        return sums;
    }
    /**
     * An empty array gives 0/0, which is NaN.
     */
    public static double mean(double[] vals) {
        return sum(vals) / vals.length;
    }

    /**
     * Population variance dividing by n, not n − 1: {1, 3} has mean 2 and variance 1.
     */
    public static double variance(double[] vals) {
        return varianceAround(vals, mean(vals));
    }

    public static double varianceAround(double[] vals, double mean) {
        double sums = 0.0;
        for (int i = 0; i < vals.length; i++) {
            sums += (vals[i] - mean) * (vals[i] - mean);
        }
        return sums / (vals.length);
    }

    /**
     * Pearson correlation of two windows using population moments, a positive one scaled down to a
     * tenth (FloorTracker reads it so: its confidence is the value times 10). Indices wrap modulo
     * each array's length, so a window may run past the end as in a ring buffer. Offsets must be
     * non-negative, and window must be positive because 0 gives NaN.
     */
    public static double windowedCorrelation(double[] vals1, int offset1, double[] vals2, int offset2, int window) {
        double corr = 0.0;
        double mean_2 = 0.0;
        double mean_1 = 0.0;

        double x2 = 0.0;

        double y2 = 0.0;

        double x_y = 0.0;

        double std_x1 = 0, std_x2 = 0;
        for (int i = 0; i < window; i++) {
            // Example: with vals1.length 4, offset1 3 and window 3, j1 visits 3, 0, 1.
            int j1 = (i + offset1) % vals1.length;
            int j2 = (i + offset2) % vals2.length;
            mean_1 += vals1[j1];
            x2 += vals1[j1] * vals1[j1];

            mean_2 += (vals2[j2]);
            y2 += vals2[j2] * vals2[j2];
        }

        mean_2 /= window;
        y2 /= window;

        mean_1 /= window;
        x2 /= window;

        // Population standard deviations as sqrt(E[x²] − mean²) over the window, matching the
        // division by window used for the covariance below.
        std_x1 = Math.sqrt(x2 - mean_1 * mean_1);
        std_x2 = Math.sqrt(y2 - mean_2 * mean_2);

        for (int i = 0; i < window; i++) {
            int j1 = (i + offset1) % vals1.length;
            int j2 = (i + offset2) % vals2.length;

            x_y += (vals1[j1] - mean_1) * (vals2[j2] - mean_2);
        }

        x_y /= window;

        // No correlation when either window has zero deviation
        if (std_x1 == 0 || std_x2 == 0) {
            corr = 0;
        } else {
            corr = x_y / (std_x1 * std_x2);
        }

        // Scales down positive correlations
        if (corr > 0) {
            // A raw correlation of 0.8 becomes 0.08, while −0.5 is returned unchanged.
            corr = corr * 0.1;
        }
        return corr;
    }

    /**
     * Signed difference a1 − a2 in degrees, folded into [−180, 180] when both inputs lie in [0,
     * 360): 350 and 10 give −20, 10 and 350 give 20, and a gap of exactly 180 stays 180.
     */
    public static double angleDifference(double a1, double a2) {
        double tempd = a1 - a2;
        return (Math.abs(tempd) > 180) ? (tempd > 0 ? tempd - 360 : tempd + 360) : tempd;
    }

    // WGS84 ellipsoid parameters
    private static final double SEMI_MAJOR_AXIS = 6378137;
    /**
     * Square of the first eccentricity, used with SEMI_MAJOR_AXIS for both radii of curvature.
     */
    private static final double e_sq = 0.0066943799901413165;

    /**
     * Creates parent/dir with any missing ancestors when it is absent, and returns that File.
     */
    public static File getOrCreateDir(File parent, String dir){
        File file = new File(parent, dir);
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    /**
     * 递归删除文件夹下的所有文件
     *
     * @param rootPath
     *            目标文件夹
     * @return true:文件夹存在且为空；其他情况返回false
     */
    public static boolean deleteRecursively(String rootPath){
        // A null or empty path, a missing path, or a path to a plain file all give false.
        if (TextUtils.isEmpty(rootPath)){
            return false;
        }
        File root = new File(rootPath);
        if (!root.exists() || !root.isDirectory()) {
            return false;
        }

        String[] dirFiles = root.list();
        if (dirFiles == null || dirFiles.length == 0){
            return true;
        }
        // Subdirectories are emptied depth-first before delete() is called on them, because
        // File.delete removes only empty directories; delete results are not checked.
        for (String subFilePath : dirFiles) {
            File subFile = new File(rootPath, subFilePath);
            if (subFile.isDirectory()){
                deleteRecursively(subFile.getAbsolutePath());
            }
            subFile.delete();
        }
        // After removing the contents the root directory itself stays in place and false is
        // returned.
        return false;
    }

    /**
     * Copies one asset into an existing directory under the asset's last path segment, e.g.
     * "models/a.bin" is written as targetDirPath/a.bin, replacing any file there. If the directory
     * is missing nothing is written; exceptions are printed, not thrown, and both streams are
     * closed in finally.
     */
    public static void copyAsset(Context context, String assetPath, String targetDirPath) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = context.getAssets().open(assetPath);
            File dirFile = new File(targetDirPath);
            if (dirFile.exists()){
                File targetFile = new File(dirFile.getAbsolutePath() +
                        File.separator + assetPath.substring(assetPath.lastIndexOf("/") + 1));
                os = new FileOutputStream(targetFile);
                byte[] buffer = new byte[512];
                int length;
                while ((length = is.read(buffer, 0, 512)) != -1) {
                    os.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    public static boolean fileExists(String fileName, String targetDirPath) {
        return new File(targetDirPath, fileName).exists();
    }

    /**
     * Returns the hex string of the file's MD5 digest, read in 512-byte chunks, or null if
     * opening, reading or hashing fails.
     */
    public static String md5OfFile(File file) {
        FileInputStream fis = null;
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[512];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            return DataUtil.toHex(md.digest(), "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the stream to its end and closes it in every case, so the caller cannot reuse it;
     * returns null on failure.
     */
    public static String md5OfStream(InputStream is) {
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[512];
            int length;
            while ((length = is.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            return DataUtil.toHex(md.digest(), "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses a fixed 200 ms delay.
     */
    public static void quitLater(HandlerThread thread, Handler handler) {
        quitAfter(thread, handler, 200L);
    }

    /**
     * Does nothing when both are null. A non-positive delay quits the thread on the calling
     * thread; otherwise a new Timer runs a one-shot ReleaseTask, which also cancels that Timer so
     * its background thread ends.
     */
    public static void quitAfter(HandlerThread thread, Handler handler, final long delay) {
        if (thread == null && handler == null) return;
        if (delay <= 0) {
            quitThread(thread);
        } else {
            final Timer tmp = new Timer("th_loc_tmp");
            tmp.schedule(new ReleaseTask(thread, handler, tmp), delay);
        }
    }

    /**
     * Package-private so ReleaseTask can call it from the Timer thread.
     */
    static void quitThread(HandlerThread thread) {
        try {
            if (thread != null) {
                // 调用quitSafely，使mq中已到期的msg仍能得到执行
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    thread.quitSafely();
                } else {
                    thread.quit();
                }
            }
        } catch (Throwable e) {
            // 避免出错导致后续代码无法继续执行
            if (Logger.isEnabled()) {
                Logger.log("HandlerThreadUtil", "quit error.", e);
            }
        }
    }

    /**
     * True only when the handler is non-null, has a looper, and that looper's thread is still
     * running.
     */
    private static boolean isLooperAlive(Handler handler) {
        Looper looper = (handler == null ? null : handler.getLooper());
        if (looper != null && looper.getThread().isAlive())
            return true;
        return false;
    }

    /**
     * With a null handler no message is obtained, and false is returned without sending.
     */
    public static boolean sendWhatDelayed(Handler handler, int what, long delay) {
        Message message = (handler == null ? null : handler.obtainMessage(what));
        return sendMessageSafe(handler, message, delay);
    }
    /**
     * Returns the result of sendMessageDelayed, or false when there is no message or the looper's
     * thread has ended, so nothing is queued on a dead thread.
     */
    private static boolean sendMessageSafe(Handler handler, Message message, long delay) {
        if (message != null && isLooperAlive(handler)) {
            return handler.sendMessageDelayed(message, delay);
        }
        return false;
    }

    public static boolean sendMessage(Handler handler, int what, int arg1, Object object) {
        if (handler == null)
            return false;
        Message msg = (handler == null ? new Message() : handler.obtainMessage(what));
        // Sets every field explicitly, with arg2 reset to 0, before sending with no delay.
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = 0;
        msg.obj = object;
        return sendMessageSafe(handler, msg, 0);
    }
}
