/*
 * Robolectric tests of Logger's static helpers. They cover log lines sent to the LogCallbackHolder
 * callback, events sent to the LogConfig listener and logcat output gated by the print switch.
 * They also cover Matrix arithmetic with MatrixPool, gzip round trips, digests, null-tolerant
 * Handler wrappers, haversine distance and the grid offset between a reference point and a PDR
 * origin.
 */
package app.ar.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * The callback, listener and print switch are static, so each test ends by clearing them. This
     * leaves logging disabled for the next test, which nothingIsEnabledWithoutListenerOrPrinting
     * depends on.
     */
    @After
    public void tearDown() {
        LogCallbackHolder.setLogCallback(null);
        LogConfig.setEventListener(null);
        LogConfig.setPrintEnabled(false);
    }

    @Test
    public void logLinesAndEventsReachTheAppListenersAndLogcatFollowsTheSwitch() {
        final List<String> lines = new ArrayList<>();
        LogCallbackHolder.setLogCallback(new LogCallback() {
            @Override
            public void onLog(int level, String tag, String msg) {
                lines.add(level + "|" + tag + "|" + msg);
            }

            @Override
            public void onLog(int level, String tag, String msg, Throwable e) {
                // The expected "4|T|hello|" ends in an empty field, which shows that log with a
                // null throwable still goes to this four-argument overload. Levels are android Log
                // constants: INFO is 4 and ERROR is 6.
                lines.add(level + "|" + tag + "|" + msg + "|" + (e == null ? "" : e.getMessage()));
            }
        });
        final List<String> events = new ArrayList<>();
        LogConfig.setEventListener(new LogConfig.EventListener() {
            @Override
            public void onEvent(int code, String tag, String msg) {
                events.add(code + "|" + tag + "|" + msg);
            }
        });
        // With a callback and a listener set, isEnabled must report true before any line is
        // logged.
        assertTrue(Logger.isEnabled());

        Logger.log(Log.INFO, "T", "hello", null);
        Logger.error("T", "bad", new IllegalStateException("boom"));
        Logger.record("G", "1,2");
        assertEquals("4|T|hello|", lines.get(0));
        assertEquals("6|T|bad|boom", lines.get(1));
        // Events from record arrive with code 1001, followed by the tag and message unchanged.
        assertEquals("1001|G|1,2", events.get(0));

        // a listener that always throws gets one retry, and the caller goes on
        final int[] calls = new int[1];
        LogCallbackHolder.setLogCallback(new LogCallback() {
            @Override
            public void onLog(int level, String tag, String msg) {
            }

            @Override
            public void onLog(int level, String tag, String msg, Throwable e) {
                calls[0]++;
                throw new IllegalStateException("listener down");
            }
        });
        Logger.error("T", "bad", null);
        // Two calls means the first delivery plus the single retry. The thrown
        // IllegalStateException must not escape Logger.error.
        assertEquals(2, calls[0]);
        LogCallbackHolder.setLogCallback(null);

        // ShadowLog keeps logcat lines from earlier calls, so it is cleared first. Printing is off
        // at this point, so the Quiet line must not appear.
        ShadowLog.clear();
        Logger.log(Log.WARN, "Quiet", "off", null);
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
        LogConfig.setPrintEnabled(true);
        Logger.log(Log.WARN, "Loud", "on", null);
        assertEquals("on", ShadowLog.getLogsForTag("Loud").get(0).msg);
    }

    @Test
    public void nothingIsEnabledWithoutListenerOrPrinting() {
        assertFalse(Logger.isEnabled());
    }

    @Test
    public void matrixProductTransposeAndInverse() {
        // a is [[4,7],[2,6]] with determinant 4*6 - 7*2 = 10. Its inverse is [[6,-7],[-2,4]]/10 =
        // [[0.6,-0.7],[-0.2,0.4]].
        Matrix a = new Matrix(2, 2);
        a.set(0, 0, 4);
        a.set(0, 1, 7);
        a.set(1, 0, 2);
        a.set(1, 1, 6);
        Matrix inv = new Matrix(2, 2);
        // The destination matrix is the first argument, the same order used by multiply and
        // transpose.
        Logger.invert(inv, a);
        assertEquals(0.6, inv.get(0, 0), 1e-12);
        assertEquals(-0.7, inv.get(0, 1), 1e-12);
        Matrix product = new Matrix(2, 2);
        // a times its inverse is the identity. For example, (0,0) is 4*0.6 + 7*(-0.2) = 1 and
        // (1,0) is 2*0.6 + 6*(-0.2) = 0.
        Logger.multiply(product, a, inv);
        assertEquals(1.0, product.get(0, 0), 1e-12);
        assertEquals(0.0, product.get(1, 0), 1e-12);
        Matrix t = new Matrix(2, 2);
        Logger.transpose(t, a);
        // Transposing moves a(1,0) = 2 to (0,1).
        assertEquals(2.0, t.get(0, 1), 0.0);

        // a times a 2x3 matrix gives a 2x3 result, which cannot go into the 2x2 destination, so
        // multiply must throw.
        Matrix wrong = new Matrix(2, 3);
        try {
            Logger.multiply(product, a, wrong);
            throw new AssertionError("shape mismatch accepted");
        } catch (IllegalArgumentException expected) {
            // the shapes are checked
        }
        // The array constructor takes one inner array per row, so {{1},{2}} has two rows of one
        // column.
        assertEquals(2, new Matrix(new double[][]{{1}, {2}}).rows);
        // two 100x100 matrices pass the pool's limit, so one is trimmed
        MatrixPool.getInstance().returnItems(new Matrix(100, 100), new Matrix(100, 100));
    }

    @Test
    public void gzipRoundTripAndDigest() {
        byte[] text = "track,1,2,3".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, Logger.decompress(Logger.compress(text)));
        // Both digest helpers return the same lowercase 32-character hex string for MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Logger.digest("abc", "MD5"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DataUtil.md5("abc"));
    }

    @Test
    public void handlerHelpersAreNullSafe() {
        // A null handler makes each helper return false instead of throwing, and
        // cancelMessages(null) must return quietly.
        assertFalse(Logger.sendDelayed(null, 1, 0));
        assertFalse(Logger.sendMessage(null, 1, 0, 0, null));
        assertFalse(Logger.post(null, new Runnable() {
            @Override
            public void run() {
            }
        }, 0));
        Logger.cancelMessages(null);
        Handler handler = new Handler(Looper.getMainLooper());
        // Message 7 is posted with a 1000 ms delay and the main looper is not advanced, so it is
        // still queued when hasMessages checks.
        assertTrue(Logger.sendDelayed(handler, 7, 1000));
        assertTrue(handler.hasMessages(7));
        Logger.cancelMessages(handler);
        assertFalse(handler.hasMessages(7));
    }

    @Test
    public void haversineDistanceOfOneDegreeOfLatitude() {
        // For a change of one degree of latitude, the haversine distance reduces to the Earth
        // radius times pi/180. This value therefore pins the radius Logger uses.
        assertEquals(111319.5, Logger.distance(0, 0, 1, 0), 1e-6);
        assertEquals(0.0, Logger.distance(39.9, 116.4, 39.9, 116.4), 0.0);
    }

    @Test
    public void referencePointAndPdrOriginGiveTheGridOffset() {
        // The reference point lies 0.0001 degrees north of the origin, about 0.0001 * 111 km =
        // 11.1 m, which updateOffset must turn into an offset of that length.
        Logger.referencePoint = new double[]{39.0001, 116.0};
        Logger.pdrOrigin = new double[]{39.0, 116.0};
        Logger.updateOffset();
        double[] offset = Logger.getOffset();
        assertEquals(11.1, Math.hypot(offset[0], offset[1]), 0.2);
        // Without a PDR origin, updateOffset leaves the offset at zero in both axes.
        Logger.pdrOrigin = null;
        Logger.updateOffset();
        assertArrayEquals(new double[2], Logger.getOffset(), 0.0);
    }
}
