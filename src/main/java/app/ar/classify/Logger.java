/*
 * Static helpers for a location and sensor pipeline: typed writes into Bundles, in-place matrix
 * and vector arithmetic, gzip and file I/O, Handler message posting, logging, small statistics and
 * geometry, sensor and network queries, and reflective calls into a proxy class loaded from a
 * plugin class loader. Matrix and vector methods write into a result object supplied by the
 * caller, and mismatched matrix sizes raise IllegalArgumentException. Logging goes through log and
 * logEvent. These print only when LogConfig enables printing, and they also forward to any
 * listener LogConfig holds. The proxy wrappers call loadExtraKeys, which needs appContext and then
 * caches proxyClass and proxyInstance in static fields; a failure becomes null, false or -1.
 * updateOffset derives cachedOffset from the shared referencePoint and pdrOrigin, and getOffset
 * returns it.
 */
package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.databus.DataProListener;
import com.tencent.moduleSDK.impl.ModuleAsyncTaskImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Logger {
    /**
     * 保存Bundle中参数的值
     */
    public static void putExtra(Bundle bundle, String key, Object value,
                                      Class<?> clazz) {
        // A null bundle or null value is ignored silently, so a caller cannot tell a skipped write
        // from a stored one.
        if (AppUtils.anyNull(bundle, value)) {
            return;
        }
        // Locking on the bundle itself means writers that go through these helpers on the same
        // Bundle take turns. Code that writes to the Bundle directly does not take this lock.
        synchronized (bundle) {
            // clazz chooses the typed put and value is cast to match. A value of another type
            // throws ClassCastException, and a class not listed here reaches throwArgument.
            if (clazz == Boolean.class) {
                bundle.putBoolean(key, (java.lang.Boolean) value);
            } else if (clazz == Byte.class) {
                bundle.putByte(key, (java.lang.Byte) value);
            } else if (clazz == Short.class) {
                bundle.putShort(key, (java.lang.Short) value);
            } else if (clazz == Character.class) {
                bundle.putChar(key, (java.lang.Character) value);
            } else if (clazz == Integer.class) {
                bundle.putInt(key, (java.lang.Integer) value);
            } else if (clazz == Long.class) {
                bundle.putLong(key, (java.lang.Long) value);
            } else if (clazz == Float.class) {
                bundle.putFloat(key, (java.lang.Float) value);
            } else if (clazz == Double.class) {
                bundle.putDouble(key, (java.lang.Double) value);
            } else if (clazz == String.class) {
                bundle.putString(key, (java.lang.String) value);
            } else if (clazz == CharSequence.class) {
                bundle.putCharSequence(key, (java.lang.CharSequence) value);
            } else if (clazz == Serializable.class) {
                bundle.putSerializable(key, (java.io.Serializable) value);
            } else if (clazz == Parcelable.class) {
                bundle.putParcelable(key, (android.os.Parcelable) value);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && clazz == PersistableBundle.class) {
                bundle.putAll(((PersistableBundle) value));
            } else {
                throwArgument("cannot support class " + clazz.getName());
            }
        }
    }

    /**
     * 保存Bundle中全部参数的值
     */
    public static void putAllBundle(Bundle bundle, Bundle from) {
        // Entries from `from` overwrite any entries already in bundle under the same key. Null on
        // either side does nothing.
        if (AppUtils.anyNull(bundle, from)) {
            return;
        }
        synchronized (bundle) {
            bundle.putAll(from);
        }
    }

    /**
     * 保存Bundle数组中参数的值
     */
    public static void putBundleArray(Bundle bundle, String key, Object value,
                                      Class<?> clazz) {
        if (AppUtils.anyNull(bundle, value)) {
            return;
        }
        synchronized (bundle) {
            // clazz names the element's wrapper type, but value must be the matching array.
            // Integer.class, for example, expects an int[], and String.class expects a String[].
            if (clazz == Boolean.class) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (clazz == Byte.class) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (clazz == Short.class) {
                bundle.putShortArray(key, (short[]) value);
            } else if (clazz == Character.class) {
                bundle.putCharArray(key, (char[]) value);
            } else if (clazz == CharSequence.class) {
                bundle.putCharSequenceArray(key, (CharSequence[]) value);
            } else if (clazz == Integer.class) {
                bundle.putIntArray(key, (int[]) value);
            } else if (clazz == Long.class) {
                bundle.putLongArray(key, (long[]) value);
            } else if (clazz == Float.class) {
                bundle.putFloatArray(key, (float[]) value);
            } else if (clazz == Double.class) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (clazz == String.class) {
                bundle.putStringArray(key, (String[]) value);
            } else {
                throwArgument("cannot support class array. " + clazz.getName());
            }
        }
    }

    private static void throwArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public String text = "";

    /**
     * 输出定位点
     */
    public static void reportLocation(MatchOutput matchOutput, Location location) {
        if (matchOutput == null || location == null) {
            return;
        }
        matchOutput.set(location.getTime(), matchOutput.type, location.getLatitude(),
                location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                location.getSpeed(), location.getBearing());
    }

    /**
     * Geographic reference point read by updateOffset as [0] and [1]; shared by every caller of
     * this class.
     */
    public static double[] referencePoint;
    /**
     * Second point that updateOffset pairs with referencePoint; it also needs at least two
     * elements.
     */
    public static double[] pdrOrigin;

    /**
     * result = a.b
     */
    public static void multiply(Matrix resMatrix, Matrix mA, Matrix mB) {
        // The result must be a separate object because each result cell is written while rows of
        // mA and columns of mB are still being read.
        if (resMatrix == mA || resMatrix == mB) {
            throw new IllegalArgumentException("resMatrix cannot be mA,mB.");
        }
        // Sizes must chain: an r×n mA times an n×c mB fills an r×c result. For example, 2×3 times
        // 3×4 needs a 2×4 resMatrix.
        if (resMatrix.rows != mA.rows || resMatrix.cols != mB.cols || mA.cols != mB.rows) {
            throwDimensionError();
        }
        for (int i = 0; i < resMatrix.rows; i++) {
            for (int j = 0; j < resMatrix.cols; j++) {
                double sum = 0;
                // Each cell is the dot product of row i of mA with column j of mB, summed over the
                // shared dimension.
                for (int k = 0; k < mA.cols; k++) {
                    sum += mA.data[i][k] * mB.data[k][j];
                }
                resMatrix.data[i][j] = sum;
            }
        }
    }

    /**
     * resMatrix = k * mA
     */
    public static void scaleInto(Matrix resMatrix, Matrix mA, double k) {
        // The shapes of resMatrix and mA must be equal. Each cell depends only on its own
        // position, so resMatrix may be mA itself.
        if (resMatrix.rows != mA.rows || resMatrix.cols != mA.cols) {
            throwDimensionError();
        }
        for (int i = 0; i < resMatrix.rows; i++) {
            for (int j = 0; j < resMatrix.cols; j++) {
                resMatrix.data[i][j] = k * mA.data[i][j];
            }
        }
    }

    /**
     * resMatrix = a * b
     */
    public static void multiplyElementwise(Matrix resMatrix, Matrix mA, Matrix mB) {
        // Every cell reads only its own position in mA and mB before writing, so resMatrix may be
        // one of the inputs.
        if (resMatrix.rows != mA.rows) {
            throwDimensionError();
        } else if (resMatrix.cols != mA.cols) {
            throwDimensionError();
        }
        if (mA.rows != mB.rows) {
            throwDimensionError();
        } else if (mA.cols != mB.cols) {
            throwDimensionError();
        }
        for (int i = 0; i < resMatrix.rows; i++) {
            for (int j = 0; j < resMatrix.cols; j++) {
                resMatrix.data[i][j] = mA.data[i][j] * mB.data[i][j];
            }
        }
    }

    /**
     * copy matrix
     */
    public static void copy(Matrix mDst, Matrix mSrc) {
        copyIntoMatrix(mDst, mSrc.data);
    }

    /**
     * copy into matrix
     */
    public static void copyIntoMatrix(Matrix mDst, double[][] mSrc) {
        copyArray2D(mDst.data, mSrc);
    }

    /**
     * copy 2D array
     */
    public static void copyArray2D(double[][] mDst, double[][] mSrc) {
        // Only the row counts and the first row's lengths are compared. Two empty arrays pass and
        // copy nothing.
        if (mDst.length != mSrc.length
                || (mDst.length != 0 && mDst[0].length != mSrc[0].length)) {
            throwDimensionError();
        }
        for (int i = 0; i < mDst.length; i++) {
            // Each row is copied at the source row's length into the existing destination row, so
            // no new arrays are allocated.
            System.arraycopy(mSrc[i], 0, mDst[i], 0, mSrc[i].length);
        }
    }

    /**
     * c = a + b
     */
    public static void add(Matrix resMatrix, Matrix mA, Matrix mB) {
        // All three matrices must share one shape. Each cell reads only its own position, so
        // resMatrix may alias an input.
        if (resMatrix.rows != mA.rows) {
            throwDimensionError();
        } else if (resMatrix.cols != mA.cols) {
            throwDimensionError();
        }
        if (mA.rows != mB.rows) {
            throwDimensionError();
        } else if (mA.cols != mB.cols) {
            throwDimensionError();
        }
        for (int i = 0; i < resMatrix.rows; i++) {
            for (int j = 0; j < resMatrix.cols; j++) {
                resMatrix.data[i][j] = mA.data[i][j] + mB.data[i][j];
            }
        }
    }

    /**
     * 设置矩阵内容全为0
     */
    public static void setZero(Matrix mA) {
        for (int i = 0; i < mA.rows; i++) {
            for (int j = 0; j < mA.cols; j++) {
                mA.data[i][j] = 0;
            }
        }
    }

    /**
     * 设置矩阵为对角阵
     */
    public static void setDiagonal(Matrix mA, double k) {
        // Only square matrices are accepted. The full row is zeroed before the diagonal is set, so
        // setDiagonal(m, 1) leaves an identity matrix, which invert relies on.
        if (mA.rows != mA.cols) {
            throwDimensionError();
        }
        for (int i = 0; i < mA.rows; i++) {
            for (int j = 0; j < mA.cols; j++) {
                mA.data[i][j] = 0;
            }
            mA.data[i][i] = k;
        }
    }

    /**
     * 矩阵转置
     */
    public static void transpose(Matrix resMatrix, Matrix mA) {
        if (resMatrix.rows != mA.cols || resMatrix.cols != mA.rows) {
            throwDimensionError();
        }
        for (int i = 0; i < resMatrix.rows; i++) {
            for (int j = 0; j < resMatrix.cols; j++) {
                resMatrix.data[i][j] = mA.data[j][i];
            }
        }
    }

    /**
     * resMatrix = inv(mA)
     */
    public static void invert(Matrix resMatrix, Matrix mA) {
        // resMatrix and mA must both be N×N with the same N.
        if (resMatrix.rows != mA.rows || resMatrix.cols != mA.cols || resMatrix.rows != resMatrix.cols) {
            throw new IllegalStateException("matrix must be NxN.");
        }
        // The identity matrix and the decomposition are both borrowed from pools and handed back after
        // solving.
        Matrix matI = MatrixPool.getInstance().getItem(resMatrix.rows, resMatrix.cols);
        setDiagonal(matI, 1);
        LuDecomposition lu = LuDecomposition.obtain(mA.rows);
        lu.decompose(mA);
        lu.solve(resMatrix, matI);
        LuDecomposition.recycle(lu);
        MatrixPool.getInstance().returnItem(matI);
    }

    private static void throwDimensionError() {
        throw new IllegalArgumentException("Illegal matrix dimensions.");
    }

    /**
     * Offset computed by updateOffset; it stays null until updateOffset runs.
     */
    private static double[] cachedOffset;

    /**
     * 压缩数据
     */
    public static byte[] compress(byte[] expandedData) {
        // Null input throws before the try block. Any failure inside it gives an empty array
        // instead of an exception.
        requireNonNull(expandedData);
        byte[] compressedData = ArrayUtils.EMPTY_BYTES;
        try {
            // 创建缓存输出流
            ByteArrayOutputStream bos = new ByteArrayOutputStream(expandedData.length);
            // 包装缓存输出流
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            // 将数据写入压缩流
            gos.write(expandedData);
            // Closing the gzip stream writes the gzip trailer. Reading bos before this would give
            // a truncated stream.
            gos.close();
            // 返回压缩后的数据
            compressedData = bos.toByteArray();
            bos.close();
        } catch (Throwable e) {
            error("CompressUtil", "compressGzip failed.", e);
            compressedData = ArrayUtils.EMPTY_BYTES;
        }
        return compressedData;
    }

    /**
     * 解压数据
     */
    public static byte[] decompress(byte[] compressedData) {
        // Data is read through a 512-byte buffer from the shared pool until the stream reports end
        // of input. Any failure is logged and yields an empty array.
        requireNonNull(compressedData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        byte[] buffer = ByteArrayPool.getInstance().getBuffer(512);
        int length;
        GZIPInputStream gzipInputStream = null;
        try {
            gzipInputStream = new GZIPInputStream(bais);
            // The loop compares with >= 0, so a zero-length read keeps looping and only -1 ends
            // it.
            while ((length = gzipInputStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, length);
            }
        } catch (Throwable e) {
            error("CompressUtil", "uncompressGzip failed.", e);
            return ArrayUtils.EMPTY_BYTES;
        } finally {
            AppUtils.closeQuietly(gzipInputStream);
        }
        ByteArrayPool.getInstance().returnBuffer(buffer);
        byte[] uncompressedData = baos.toByteArray();
        AppUtils.closeQuietly(bais);
        AppUtils.closeQuietly(baos);
        return uncompressedData;
    }

    /**
     * 使用gzip进行文件压缩
     *
     * @param srcFile   original file
     * @param targetFile target compressed file
     */
    public static boolean gzip(File srcFile, File targetFile, boolean deleteSrc) {
        // The compressed bytes go first to a ".tmp" file next to the source, which is then renamed
        // to targetFile. The source is deleted only when deleteSrc is set.
        boolean result = true;
        byte[] buffer = ByteArrayPool.getInstance().getBuffer(2 * 1024);
        GZIPOutputStream gos = null;
        FileInputStream fis = null;
        try {
            long originalLen = srcFile.length();
            File temp = new File(srcFile.getAbsolutePath() + ".tmp");
            gos = new GZIPOutputStream(new FileOutputStream(temp));
            fis = new FileInputStream(srcFile);
            int offset;
            while ((offset = fis.read(buffer)) != -1) {
                gos.write(buffer, 0, offset);
            }
            fis.close();
            gos.close();
            if (deleteSrc) srcFile.delete(); // delete original file
            temp.renameTo(targetFile);
            long zipLen = targetFile.length();
            // The logged ratio is compressed size over original size. For example, 1000 bytes
            // shrunk to 250 logs 0.25.
            log(Log.DEBUG, "CompressUtil",
                    String.format(java.util.Locale.ENGLISH, "compressFileGzip:%s,%d,%s,%d,%.2f", srcFile.getName(), originalLen, targetFile.getName(), zipLen, ((double) zipLen / (double) originalLen)), null);
        } catch (Throwable e) {
            // Any exception turns into false. The finally block still closes both streams and
            // hands the buffer back to the pool.
            result = false;
            error("CompressUtil", "compressFileGzip failed:" + srcFile.getName() + "," + srcFile.length() + ".", e);
        } finally {
            AppUtils.closeQuietly(fis);
            AppUtils.closeQuietly(gos);
            ByteArrayPool.getInstance().returnBuffer(buffer);
        }
        return result;
    }

    /**
     * Delete the given File object. If the File is a directory, also deletes its contents.
     */
    public static boolean deleteFile(File file) {
        // Directories are emptied depth first, and the first child that fails to delete stops the
        // walk with false. Null or a path that does not exist also returns false.
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                int count = children == null ? 0 : children.length;
                for (int i = 0; i < count; ++i) {
                    File child = children[i];
                    if (!deleteFile(child)) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    public static void ensureDirectory(String dirPath) {
        // A null or empty path is skipped. Otherwise the directory and any missing parents are
        // created.
        if (!AppUtils.isEmptyString(dirPath)) {
            mkdirIfAbsent(new File(dirPath));
        }
    }

    public static void mkdirIfAbsent(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 将文件字节流读到内存中
     *
     * @param file 读取的文件
     * @return 文件的字节数组
     */
    public static byte[] readFileBytes(File file) {
        // A missing or zero-length file returns the shared empty array without opening a stream.
        if (!file.exists() || file.length() == 0) {
            return ArrayUtils.EMPTY_BYTES;
        }
        byte[] buffer = ByteArrayPool.getInstance().getBuffer(2 * 1024);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int length;
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            // The return value is computed before the finally block runs. The bytes are therefore
            // copied out before bos is closed and the buffer goes back to the pool.
            return bos.toByteArray();
        } catch (Throwable e) {
        } finally {
            ByteArrayPool.getInstance().returnBuffer(buffer);
            AppUtils.closeQuietly(bis);
            AppUtils.closeQuietly(bos);
        }
        return ArrayUtils.EMPTY_BYTES;
    }

    /**
     * 将字节数据存到文件中
     *
     * @param file   要存储的文件
     * @param data   字节数据
     * @param append 是否追加
     * @return success or failure
     */
    public static boolean writeFileBytes(File file, byte[] data, boolean append) {
        FileOutputStream fos = null;
        try {
            // With append false the file is truncated first. Any failure to open or write returns
            // false.
            fos = new FileOutputStream(file, append);
            fos.write(data);
        } catch (Throwable e) {
            return false;
        } finally {
            AppUtils.closeQuietly(fos);
        }
        return true;
    }

    /**
     * 将字符串存到文本文件中
     *
     * @param file 要存储的文件
     * @param data 字符串数据
     */
    public static boolean writeFile(File file, String data) {
        FileWriter fw = null;
        try {
            // The file is always overwritten, using the writer's default encoding.
            fw = new FileWriter(file, false);
            fw.write(data);
        } catch (Throwable e) {
            return false;
        } finally {
            AppUtils.closeQuietly(fw);
        }
        return true;
    }

    /**
     * Unlike the other file helpers, this one passes IOException on to the caller. The source is
     * deleted only after transferFrom returns.
     */
    public static void copyFile(File srcFile, File targetFile, boolean deleteSrc) throws IOException {
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(srcFile).getChannel();
            out = new FileOutputStream(targetFile).getChannel();
            out.transferFrom(in, 0, in.size());
            if (deleteSrc) srcFile.delete(); // delete original file
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * 保障文件夹大小小于给定大小
     *
     * @param dirPath 文件夹路径
     * @param maxS    最大大小，单位：byte
     */
    public static void trimDirectory(String dirPath, long maxS) {
        if (AppUtils.isEmptyString(dirPath)) {
            return;
        }
        try {
            File rawFile = null;
            long sumS = 0;
            // One pass finds the entry with the oldest lastModified and adds up the length of
            // every entry.
            for (File file : new File(dirPath).listFiles()) {
                if (rawFile == null || rawFile.lastModified() > file.lastModified()) {
                    rawFile = file;
                }
                sumS += file.length();
            }
            // At most one entry, the oldest, is deleted per call. For example, entries of 40, 30
            // and 50 bytes with maxS 100 sum to 120, so only the oldest goes. Any exception, such
            // as a listing that fails, is ignored.
            if (sumS >= maxS && rawFile != null) {
                // 超出最大缓存大小，清除最老的文件
                if (isEnabled()) {
                    log(Log.DEBUG, "FileUtil", "delete file " + rawFile.getName() + ":" + rawFile.length() + ",sumS:" + sumS + ",maxS:" + maxS, null);
                }
                rawFile.delete();
            }
        } catch (Throwable e) {
            // ignore this occurrence
        }
    }

    /**
     * True only when the handler exists and the thread behind its looper is still running. The
     * send and post helpers use this to refuse work that would never be handled.
     */
    private static boolean isLooperAlive(Handler handler) {
        Looper looper = handler == null ? null : handler.getLooper();
        return looper != null && looper.getThread().isAlive();
    }

    public static boolean sendDelayed(Handler handler, int what, long delayMillis) {
        // A message is obtained only for a non-null handler. With null, sendMessageDelayed
        // receives no message and returns false.
        Message message = handler == null ? null : handler.obtainMessage(what);
        return sendMessageDelayed(handler, message, delayMillis);
    }

    public static boolean sendMessageDelayed(Handler handler, Message message, long delayMillis) {
        if (message == null || !isLooperAlive(handler)) {
            return false;
        }
        return handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * A null handler returns false straight away. Otherwise the arguments are packed into a
     * message and sent with no delay through the looper check.
     */
    public static boolean sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (handler == null) {
            return false;
        }
        Message message = obtainMessageArgs(handler, what, arg1, arg2, obj);
        return sendMessageDelayed(handler, message, 0);
    }

    public static Message obtainMessageArgs(Handler handler, int what, int arg1, int arg2, Object obj) {
        // Without a handler a plain Message is created, so callers always get an object with all
        // four fields set.
        Message message = handler == null ? new Message() : handler.obtainMessage(what);
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        return message;
    }

    public static boolean post(Handler handler, Runnable runnable, long delayMillis) {
        // A null runnable or a dead looper thread returns false, so nothing is queued.
        if (runnable == null || !isLooperAlive(handler)) {
            return false;
        }
        return handler.postDelayed(runnable, delayMillis);
    }

    public static void cancelMessages(Handler handler) {
        if (handler != null) {
            // remove all callbacks and messages
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void removeMessages(Handler handler, int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    /**
     * Remove task.
     */
    public static void removeCallbacks(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Haversine formula
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // This is the haversine formula on a sphere of radius 6378.137 km.
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lng1) - toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // The distance is rounded to four decimal places of a kilometre, which is 0.1 m, and then
        // converted to metres. One degree of latitude along a meridian gives about 111.3195 km,
        // returned as 111319.5.
        s = Math.round(s * 6378.137 * 10000.0) / 10000.0;
        return s * 1000;
    }

    private static double toRadians(double d) {
        return d * Math.PI / 180.0;
    }

    public static boolean isEnabled() {
        // Output counts as on when printing is enabled or when a log listener is registered, even
        // if printing is off.
        return LogConfig.isPrintEnabled() || LogConfig.getLogListener() != null;
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable e) {
        // If dispatching throws, the loop logs that failure once instead, with tag "LogUtil" and an
        // empty message. It gives up after that retry, on OutOfMemoryError or when no output is
        // configured.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                log(Log.ERROR, tag, msg, e);
                return;
            } catch (Throwable logFailure) {
                // 日志本身出错时，改为记录该错误（内存不足除外）
                if (!(logFailure instanceof OutOfMemoryError) && isEnabled()) {
                    e = logFailure;
                    msg = "";
                    tag = "LogUtil";
                    continue;
                }
                return;
            }
        }
    }

    public static void log(int priority, String tag, String msg, Throwable e) {
        // Printing and listener dispatch are independent, so a listener receives messages even
        // when printing is disabled.
        printLog(tag, priority, msg, e);
        if (LogConfig.getLogListener() != null) {
            LogConfig.getLogListener().onLog(priority, tag, msg, e);
        }
    }

    private static void printLog(String tag, int priority, String msg, Throwable e) {
        if (LogConfig.isPrintEnabled()) {
            // With an exception, its full stack trace is appended to the message after ".
            // exception: ".
            Log.println(priority, tag, e == null ? msg : msg + ". exception: " + Log.getStackTraceString(e));
        }
    }

    public static void logEvent1004(String tag, String msg) {
        logEvent(1004, tag, msg);
    }

    public static void logEvent1006(String tag, String msg) {
        logEvent(1006, tag, msg);
    }

    public static void trace(String tag, String msg) {
        logEvent(1001, tag, msg);
    }

    /**
     * Events are always printed at DEBUG priority when printing is on. The numeric code reaches
     * only the event listener.
     */
    public static void logEvent(int code, String tag, String msg) {
        printLog(tag, Log.DEBUG, msg, null);
        if (LogConfig.getEventListener() != null) {
            LogConfig.getEventListener().onEvent(code, tag, msg);
        }
    }

    /**
     * 返回数组中最大值的下标
     */
    public static int argMax(double[] values) {
        // Ties keep the earliest index because the comparison is strict. An empty array returns 0.
        int maxIndex = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[maxIndex]) {
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public static void addVectors(double[] arrRes, double[] arrA, double[] arrB) {
        // Lengths follow arrA, so arrB and arrRes must be at least as long. The result may be one
        // of the inputs.
        for (int i = 0; i < arrA.length; i++) {
            arrRes[i] = arrA[i] + arrB[i];
        }
    }

    public static void subtract(double[] arrRes, double[] arrA, double k) {
        for (int i = 0; i < arrA.length; i++) {
            arrRes[i] = arrA[i] - k;
        }
    }

    public static void scaleRow(double[] arrRes, double[] arrA, double k) {
        for (int i = 0; i < arrA.length; i++) {
            arrRes[i] = arrA[i] * k;
        }
    }

    public static int sum(int[] values) {
        // Adds every element in int arithmetic, so a total beyond the int range wraps around.
        return sumFirst(values, values.length);
    }

    /**
     * 求下标 [from, to) 范围内的和
     */
    public static double sumRange(double[] values, int from, int to) {
        // Sums indices from inclusive up to to exclusive. When from is not below to, the result is
        // 0.0.
        double sum = 0.0;
        for (; from < to; from++) {
            sum += values[from];
        }
        return sum;
    }

    private static int sumFirst(int[] values, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum;
    }

    /**
     * Euclidean length of the arguments. norm(3, 4) gives 5, and no arguments give 0.0.
     */
    public static double norm(double... values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value * value;
        }
        return Math.sqrt(sum);
    }

    public static double dot(double[] arrA, double[] arrB) {
        double sum = 0.0;
        for (int i = 0; i < arrA.length; i++) {
            sum += arrA[i] * arrB[i];
        }
        return sum;
    }

    public static double mean(double[] values, int count) {
        // Averages the first count entries. A count of 0 divides 0.0 by zero and gives NaN.
        return sumRange(values, 0, count) / count;
    }

    public static double mean(int[] values, int count) {
        // The int sum is converted to double before dividing, so mean({1, 2}, 2) gives 1.5 and not
        // 1.
        return (double) sumFirst(values, count) / count;
    }

    /**
     * Population variance: the squared deviations are divided by the full length, not by length
     * minus one. The mean is supplied by the caller.
     */
    public static double variance(double[] values, double mean) {
        int length = values.length;
        double sum = 0.0;
        for (int i = 0; i < length; i++) {
            sum += (values[i] - mean) * (values[i] - mean);
        }
        return sum / length;
    }

    private static double variance(int[] values, double mean) {
        int length = values.length;
        double sum = 0.0;
        for (int i = 0; i < length; i++) {
            sum += (values[i] - mean) * (values[i] - mean);
        }
        return sum / length;
    }

    public static double standardDeviation(int[] values) {
        // Uses the mean over the whole array and then the population variance, so {2, 4} gives
        // mean 3 and deviation 1.0.
        return deviation(values, mean(values, values.length));
    }

    public static double std(double[] values, double mean) {
        return Math.sqrt(variance(values, mean));
    }

    public static double deviation(int[] values, double mean) {
        return Math.sqrt(variance(values, mean));
    }

    private static void requireNonNull(Object object) {
        if (object == null) {
            throw new NullPointerException("object is null.");
        }
    }

    /**
     * 判断两个数是否相等
     *
     * @param a 数值A
     * @param b 数值B
     * @return 相等返回true，不相等返回false
     */
    public static boolean near(final double a, final double b) {
        // Uses a fixed tolerance of 1e-8. The comparison is strict, and NaN on either side is
        // never near.
        return near(a, b, 1e-08);
    }

    public static boolean near(final double a, final double b, final double rang) {
        return !(Double.isNaN(a) || Double.isNaN(b)) && Math.abs(a - b) < rang;
    }

    /**
     * 判断矩阵里的值是否接近0
     *
     * @param a 数据
     * @return true 接近0，false 不接近0
     */
    public static boolean isZero(final double a) {
        // Double.MIN_VALUE and Float.MIN_VALUE, the smallest positive values of those types, are
        // excluded explicitly. Every other value whose magnitude is below 1e-10, including 0.0,
        // counts as zero.
        return a != Double.MIN_VALUE && a != Float.MIN_VALUE && near(a, 0, 1e-10);
    }

    /**
     * 判断数组里的值是否有接近0的值
     *
     * @param a 数组
     * @return true 有接近0的数据，false 没有接近0的数据
     */
    public static boolean isInvalidLocation(final double... a) {
        // True as soon as any component counts as zero under isZero. No arguments give false.
        for (double i : a)
            if (isZero(i)) return true;
        return false;
    }

    /**
     * 判断float类型数是否接近0
     *
     * @param a 数据
     * @return 接近0返回true，不接近返回false
     */
    public static boolean isNearZeroFloat(final float a) {
        return !(Float.isNaN(a) || Float.isNaN(0F)) && Math.abs(a) < 1e-08F;
    }

    /**
     * b不能为null，否则抛出异常
     * a不为null，则返回a
     * a为null，则返回b
     *
     * @param a 值
     * @param b 值
     * @return 如果a不为null，则返回a
     */
    public static <T> T firstNonNull(T a, T b) {
        // b must be non-null even when a is returned, so the fallback is checked on every call.
        requireNonNull(b);
        return a == null ? b : a;
    }

    /**
     * 气压(hPa)换算为海拔高度(m)
     */
    public static float pressureToHeight(float pressure) {
        // Uses the standard-atmosphere formula with 1013.25 hPa at sea level, so 1013.25 gives 0 m
        // and 900 hPa gives about 989 m.
        return 44330.0F * (1.0F - (float) Math.pow(pressure / 1013.25F, 0.19029495120048523));
    }

    public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args) {
        return invokeMethod(target.getClass(), target, methodName, paramTypes, args);
    }

    public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class[] paramTypes, Object[] args) {
        Object result = null;
        try {
            // An empty or null paramTypes looks up the no-argument method. getDeclaredMethod sees
            // only methods declared on clazz itself, not inherited ones.
            Method method = AppUtils.isEmptyObjects(paramTypes)
                    ? clazz.getDeclaredMethod(methodName)
                    : clazz.getDeclaredMethod(methodName, paramTypes);
            if (method != null) {
                // The original accessibility is saved and restored around the call. Failures are
                // logged when output is enabled, and null is returned.
                boolean accessible = method.isAccessible();
                method.setAccessible(true);
                result = method.invoke(target, args);
                method.setAccessible(accessible);
            } else if (isEnabled()) {
                error("ReflectUtil", "method " + methodName + "() is null.");
            }
        } catch (Throwable e) {
            if (isEnabled()) {
                error("ReflectUtil", "invoke " + methodName + " error.", e);
            }
        }
        return result;
    }

    public static boolean hasSensor(int sensorType) {
        // True only for status 0: the sensor exists, its name does not contain "pseudo", and its
        // minimum delay is not negative.
        return sensorStatus(sensorType) == 0;
    }

    /**
     * @return 0 可用，1 不存在或出错，2 模拟传感器，3 最小延迟为负
     */
    private static int sensorStatus(int sensorType) {
        try {
            SensorManager manager = (SensorManager) DeviceInfo.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager == null ? null : manager.getDefaultSensor(sensorType);
            if (sensor == null) {
                return 1;
            }
            if (sensor.getName().toLowerCase(Locale.ENGLISH).contains("pseudo")) {
                return 2;
            }
            // A minimum delay of 0 or above gives status 0. Only a negative delay makes 1E06/delay
            // negative and leads to status 3.
            if (sensor.getMinDelay() == 0 || !(1E06 / sensor.getMinDelay() < 0.0)) {
                return 0;
            }
            return 3;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * 多边形有向面积（鞋带公式），少于3个点时为0
     */
    public static double polygonArea(Point2[] points) {
        // Fewer than three points return 0.0. The sign of the result depends on the order of the
        // points.
        if (points.length < 3) {
            return 0.0;
        }
        double area = 0.0;
        for (int i = 0; i < points.length - 1; i++) {
            area += 0.5 * (points[i].posX * points[i + 1].posY - points[i + 1].posX * points[i].posY);
        }
        return area;
    }

    /**
     * 所有值都不为null， 则返回true
     *
     * @param objects 对象
     * @return 所有值都不为null， 则返回true
     */
    public static boolean allNonNull(Object ...objects){
        // No arguments return true.
        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }

    public static double[] getOffset() {
        // Before updateOffset runs, each call returns a new zero pair. Afterwards the cached array
        // itself is returned, so writes by a caller change it until the next update.
        if (cachedOffset == null) {
            return new double[2];
        }
        return cachedOffset;
    }

    public static void updateOffset() {
        // The offset is reset to zeros first, so a missing referencePoint or pdrOrigin leaves (0, 0) rather
        // than the previous value. Both points need at least two elements.
        cachedOffset = new double[2];
        if (pdrOrigin == null || referencePoint == null) {
            return;
        }
        // AppUtils.geoToLocalXY writes the local x and y between the two points into the fresh
        // cachedOffset.
        AppUtils.geoToLocalXY(referencePoint[0], referencePoint[1], pdrOrigin[0], pdrOrigin[1], cachedOffset);
    }

    /**
     * 坐标转换
     *
     * @param srcLatlngWGS84 源经纬度，数组长度至少为2
     * @param dstLatlngGCJ02 目标经纬度，数组长度至少为2
     * @return 失败返回false
     */
    public static boolean wgs84ToGcj02(double[] srcLatlngWGS84, double[] dstLatlngGCJ02) {
        try {
            // The proxy is loaded on demand. Any failure, including a missing appContext, prints
            // the stack trace and returns false.
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("wgs84ToGcj02", double[].class, double[].class);
            return (boolean) func.invoke(proxyInstance, srcLatlngWGS84, dstLatlngGCJ02);
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断当前网络连接的状态，有 wifi，移动流量，无网络
     *
     * @return 1 wifi， 0 移动流量 ，-1 无网络
     */
    private static int activeNetworkType() {
        // Returns a ConnectivityManager TYPE_* constant, or -1 when there is no service, no active
        // network or an exception.
        ConnectivityManager ccm = (ConnectivityManager) DeviceInfo.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ccm == null) {
            return -1;
        }
        int type;
        try {
            NetworkInfo info = ccm.getActiveNetworkInfo();
            if (info == null) {
                return -1;
            }
            type = info.getType();
        } catch (Exception e) {
            return -1;
        }
        return type;
    }

    public static String networkTypeName() {
        // Only mobile and wifi types get names. Every other type and no network both give "none".
        int type = activeNetworkType();
        if (type != -1) {
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
        }
        return "none";
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager ccm = (ConnectivityManager) DeviceInfo.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ccm == null) {
            return false;
        }
        try {
            // Wifi is checked first and mobile only when wifi is not connected. Any exception
            // counts as disconnected.
            NetworkInfo info = ccm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo infoWifi = ccm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean connected = infoWifi != null && infoWifi.isConnected();
            if (!connected) {
                connected = info != null && info.isConnected();
            }
            return connected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断一个String是否非空，若非空，则返回原字符串，否则返回空字符串
     *
     * @param string 原字符串
     * @return 如果原字符串为null，则返回空字符串，否则返回原字符串
     */
    public static String nonNullString(String string) {
        return string == null ? "" : string;
    }

    public static void setVehicleStill(boolean isVehicleStill) {
        // The value goes into the shared ObjectStore, so any reader of that key sees it.
        ObjectStore.put("VDR_IS_VEHICLE_STILL", isVehicleStill);
    }

    public static void setInsFilterMode(int filterMode) {
        ObjectStore.put("VDR_INS_FILTER_MODE", filterMode);
    }

    public static int getInsFilterMode() {
        // -1 is returned while no mode has been stored, and it is also the value resetVdrState
        // writes.
        return ObjectStore.get("VDR_INS_FILTER_MODE", -1).intValue();
    }

    public static void resetVdrState() {
        // Resets both ObjectStore keys to their starting values: not still, filter mode -1.
        setVehicleStill(false);
        setInsFilterMode(-1);
    }

    public static void multiplyElementwise(double[] arrRes, double[] arrA, double[] arrB) {
        for (int i = 0; i < arrA.length; i++) {
            arrRes[i] = arrA[i] * arrB[i];
        }
    }

    public static double likelihood(double[] weightParams, double[] attributes) {
        // Double.MAX_VALUE is the failure result for null arrays, mismatched lengths or a weight
        // still set to MAX_VALUE.
        if (weightParams == null
                || attributes == null
                || weightParams.length != attributes.length) return Double.MAX_VALUE;
        double sum = 0;
        for (int i = 0; i < weightParams.length; i++) {
            if (weightParams[i] == Double.MAX_VALUE) return Double.MAX_VALUE;
            sum += weightParams[i] * attributes[i];
        }
        // The weighted sum goes through the logistic sigmoid, so the result lies between 0 and 1.
        // A sum of 0 gives 0.5.
        sum = 1.0 / (1.0 + Math.exp(-sum));
        return sum;
    }

    public static void normalize(double[] attributes) {
        final int DlSensorDataCount = 25;
        final int DlWifiResultsCount = 22;
        // The median is taken from a sorted copy. Double.MAX_VALUE entries sort to the end and are
        // skipped by scanning down to the last other value.
        double[] arrCopy = attributes.clone();
        Arrays.sort(arrCopy);
        double middle = Double.MAX_VALUE;
        for (int i = arrCopy.length - 1; i >= 0; i--) {
            if (arrCopy[i] != Double.MAX_VALUE) {
                int len = i + 1;
                // The median covers the len = i + 1 leading values. For sorted {1, 3, 5, 7, MAX},
                // i is 3, so middle is (3 + 5) / 2 = 4. For {1, 3, 5, MAX}, middle is 3. If every
                // entry is MAX_VALUE, middle stays MAX_VALUE.
                if (len % 2 == 0) {
                    middle = (arrCopy[i - len/2] + arrCopy[i - len/2 + 1])/2.0;
                } else {
                    middle = arrCopy[i - len/2];
                }
                break;
            }
        }

        int missingCount = 0;
        int rssiHighCount = 0;
        // The first 25 entries are read, so attributes needs at least 25. Each MAX_VALUE entry is
        // replaced by the median and counted as missing. Other entries above 0.5 are counted
        // separately.
        for (int i = 0; i < DlSensorDataCount; i++) {
            if (attributes[i] == Double.MAX_VALUE) {
                missingCount++;
                attributes[i] = middle;
            } else if (attributes[i] > 0.5) {
                rssiHighCount++;
            }
        }
        // Entries 22 and 23 are overwritten with derived fractions that use 22 as the total count.
        // For example, 2 missing gives 20/22 for entry 22, and 5 high values then give 5/20 = 0.25
        // for entry 23.
        attributes[22] = (DlWifiResultsCount - missingCount)/(double)DlWifiResultsCount;
        attributes[23] = rssiHighCount/(double)(DlWifiResultsCount - missingCount);

    }

    /**
     * Fixed weights used by maxProb.
     */
    private static final double[] predictParams = new double[]{
            0, 4.46942237834, -0.141143308379, -1.78516690656, 14.9930081194,
            0, -7.56929552023, -12.2476922607, 5.93971377386, 5.54771776159,
            -3.58116214389, 0, -4.06138175694, -2.27290230629, 4.35468154697,
            0, 1.23933079298, -2.17777150703, 10.8984612875, 2.87148778962,
            -5.13893102538, 0, -0.393609040066, -1.27710926597, -4.67090801023};

    /**
     * predictParams holds 25 weights, so params must have exactly 25 entries or the MAX_VALUE
     * result comes back, as it does when a param is still MAX_VALUE.
     */
    public static double maxProb(double[] params) {
        // params is passed as the weight argument of likelihood and the fixed table as the
        // attributes, so a MAX_VALUE in params is what triggers the failure value.
        return likelihood(params, predictParams);
    }

    /**
     * @param str 需要算摘要的字符串
     * @param algor 摘要算法
     * @return 返回算拿出来的摘要
     */
    public static String digest(String str, String algor) {
        byte[] byteArray = null;
        try {
            // The string is encoded as UTF-8 before hashing. digestHex returns "" when hashing
            // fails.
            byteArray = str.getBytes("UTF-8");
        } catch (Throwable err) {
        }
        return digestHex(byteArray, algor);
    }

    /**
     * @param data 需要算摘要的数据
     * @param algor 摘要算法
     * @return 返回摘要
     */
    public static String digestHex(byte[] data, String algor) {
        try {
            // The algorithm name goes to MessageDigest, so an unknown name fails the lookup, is
            // logged when output is enabled, and gives "".
            MessageDigest digest = MessageDigest.getInstance(algor);
            digest.update(data);

            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            String hex = "";
            for (byte b : bytes) {
                // Masking with 0xff makes each byte 0 to 255. Single-digit results get a leading
                // zero, so 0x0A becomes "0a" and -1 becomes "ff". Each digest byte adds exactly
                // two lowercase hex characters.
                hex = Integer.toHexString(0xff & b);
                if (hex.length() != 2) {
                    hex = '0' + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Throwable e) {
            if (isEnabled()) {
                error("MessageDigestUtil", "getMessageDigest[" + algor + "] error.", e);
            }
        }
        return "";
    }

    /**
     * @param value 要格式化的数值
     * @param places 保留的小数位数
     * @return 保留places位小数的字符串
     */
    public static String formatDecimal(double value, int places) {
        // The English locale keeps '.' as the decimal separator. formatDecimal(3.14159, 2) gives
        // "3.14", with half-up rounding.
        return String.format(java.util.Locale.ENGLISH, "%." + places + "f", value);
    }

    /*
     * 广义逻辑函数，其中A、B是横向渐近线
     * A + (B-A)/[(1+C*exp(-h*x+h*x_))]的(1/v)次幂
     */
    public static double weight(double x, double A, double B, double C, double h, double x_, double v) {
        // The function moves from A toward B as x grows when h > 0. With C = 1 and v = 1, x = x_
        // gives exactly A + (B − A)/2.
        return A + (B - A) / Math.pow(1 + C * Math.exp(-h * x + h * x_), 1 / v);
    }

    /**
     * Proxy class and instance are cached by initProxy and shared by all wrapper methods below.
     */
    public static Class proxyClass;
    public static Object proxyInstance;
    /**
     * Must be set before any proxy call. checkInsIllegalApp fills it when it is still null.
     */
    public static Context appContext;

    public static boolean loadExtraKeys() throws Exception {
        // Without a context, no plugin class loader can be found, so the call fails at once and
        // every wrapper returns its failure value.
        if (appContext == null) {
            if (DebugFlags.debugEnabled) {
            }
            throw new Exception("context is null");
        }
        final int maxTry = 3;
        // Up to three attempts are made with the attempt index 0, 1 or 2. The first success
        // returns true, and three failures throw.
        for (int k = 0; k < maxTry; k++) {
            if (DebugFlags.debugEnabled) {
            }
            if (initProxy(appContext, k)) {
                if (DebugFlags.debugEnabled) {
                }
                return true;
            }
        }
        throw new Exception("load failed!!!");
    }

    private static boolean initProxy(Context context, int k) {
        try {
            // The class loader comes from the registry's plugin. A null loader is reported to the
            // core log with the attempt index and counts as a failed attempt.
            ClassLoader classLoader = PluginRegistry.getInstance(context).plugin.getClassLoader();
            if (classLoader == null) {
                if (DebugFlags.debugEnabled) {
                }
                ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", "init error 2," + k);
                return false;
            }

            // The class is loaded and instantiated only while either cached field is null. Once
            // both are set, later calls return true without loading again.
            if (proxyClass == null || proxyInstance == null) {
                String className = "com.tencent.map.geolocation.proxy.TencentExtraKeysProxy";
                proxyClass = classLoader.loadClass(className);
                proxyInstance = proxyClass.newInstance();
                ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", "init ok 0," + k);
            }
            return true;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", "init error 3," + k + "," + e.toString());
            return false;
        }
    }

    public static byte[] getRawData(TencentLocation location) {
        try {
            // Each wrapper loads or reuses the proxy, looks the method up by name and exact
            // parameter types, and invokes it. Any exception is printed, written to the core log
            // and turned into null.
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("getRawData", TencentLocation.class);
            return (byte[]) func.invoke(proxyInstance, location);
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    public static TencentLocation setRawData(TencentLocation location, byte[] data) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("setRawData", TencentLocation.class, byte[].class);
            // The proxy returns the location to use. A failure returns null and not the original
            // location.
            TencentLocation res = (TencentLocation) func.invoke(proxyInstance, location, data);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    public static String getRawQuery(TencentLocation location) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("getRawQuery", TencentLocation.class);
            return (String) func.invoke(proxyInstance, location);
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    public static Location getRawGps(TencentLocation location) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("getRawGps", TencentLocation.class);
            Location res = (Location) func.invoke(proxyInstance, location);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    public static TencentLocationRequest setRequestRawData(TencentLocationRequest request, boolean isRawData) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("setRequestRawData", TencentLocationRequest.class, boolean.class);
            // A failure returns null and not the original request, so callers must handle null.
            TencentLocationRequest res = (TencentLocationRequest) func.invoke(proxyInstance, request, isRawData);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    public static boolean isRequestRawData(TencentLocationRequest request) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("isRequestRawData", TencentLocationRequest.class);
            // The proxy's boolean result is unboxed here. A failure gives false.
            boolean res = (boolean) func.invoke(proxyInstance, request);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return false;
    }

    public static boolean isAllowedLevel(int level) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("isAllowedLevel", int.class);
            boolean res = (boolean) func.invoke(proxyInstance, level);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return false;
    }

    public static int checkInsIllegalApp(Context context) {
        try {
            // An existing appContext is kept. The context argument fills it only when empty, so
            // this call can enable later proxy calls.
            if (appContext == null) {
                appContext = context;
            }
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("isInsIllegalApp", Context.class);
            // The proxy's int result is returned as is, and -1 means the call failed. Unlike the
            // other wrappers, this failure is not written to the core log.
            int res = (int) func.invoke(proxyInstance, context);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
        }
        return -1;
    }

    public static String getLocationSource(TencentLocation tencentLocation) {
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("getLocationSource", TencentLocation.class);
            String res = (String) func.invoke(proxyInstance, tencentLocation);
            if (DebugFlags.debugEnabled) {
            }
            return res;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return null;
    }

    /**
     * Cached listener from the proxy. It is filled on the first successful call and reused
     * afterwards.
     */
    private static DataProListener busDataListener;

    public static DataProListener getBusDataGenerator() {
        // Once cached, the proxy is not consulted again. After a failure the field stays null, so
        // the next call tries again.
        if (busDataListener != null) {
            return busDataListener;
        }
        try {
            loadExtraKeys();
            Method func = proxyClass.getDeclaredMethod("getBusDataGenerator");
            busDataListener = (DataProListener) func.invoke(proxyInstance);
            return busDataListener;
        } catch (Throwable e) {
            if (DebugFlags.debugEnabled) {
            }
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().writeCoreLog("EKS", e.toString());
        }
        return busDataListener;
    }

    // Other names of the methods above.

    public static void log(String tag, String msg, Throwable e) {
        // Despite the name, this routes to error and logs at ERROR priority with the retry
        // behaviour of error.
        error(tag, msg, e);
    }

    public static void log(String tag, String msg) {
        // Logs at DEBUG priority through the same print and listener path as every other log call.
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    public static boolean isLoggable() {
        return isEnabled();
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    public static boolean isLogEnabled() {
        return isEnabled();
    }

    public static void logInfo(String tag, String msg) {
        // Becomes an event with code 1001 through trace, not a plain log line, and so reaches the
        // event listener.
        trace(tag, msg);
    }

    public static void info(String tag, String msg) {
        trace(tag, msg);
    }

    public static void record(String tag, String msg) {
        trace(tag, msg);
    }

    public static void logEvent(String tag, String msg) {
        trace(tag, msg);
    }

    /** A value its caller recorded as -1 because it was not updated in time. */
    public static boolean isMissing(double a) {
        // Exact comparison: only -1.0 counts as missing, and values close to it do not.
        return a == -1.0;
    }

    /**
     * The folder of the native engines' logs.
     */
    public static String getLogPath() {
        // Returns the app-specific external "log" directory, or "" when external storage gives no
        // directory.
        File dir = AppContext.getAppContext().getExternalFilesDir("log");
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
