/*
 * Checks how NpdEngine handles network requests against a local OfflineRoadServer, reading the
 * outcome from the static lists that ShadowNpdJNI fills. Requests finish on another thread, so
 * each test polls with waitFor before it asserts. Each test starts from a cleared shadow, a
 * started server and an initialised engine; tearDown sets the destroy flag, destroys the engine
 * and stops the server.
 */
package com.tencent.map.geolocation.npd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ar.classify.AppContext;

import com.tencent.map.geolocation.loopback.OfflineRoadServer;
import com.tencent.map.geolocation.shadows.ShadowNpdJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NpdEngineTest {
    private final OfflineRoadServer server = new OfflineRoadServer();
    private final NpdEngine engine = new NpdEngine();

    @Before
    public void setUp() throws Exception {
        // The shadow's lists are static, so they must be cleared first or entries from an earlier
        // test would satisfy the waits.
        ShadowNpdJNI.reset();
        AppContext.init(RuntimeEnvironment.getApplication());
        server.start();
        engine.init();
    }

    @After
    public void tearDown() {
        engine.setNpdDestroy(true);
        engine.destroy();
        server.stop();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s in all. On timeout it returns quietly, so the
     * assertion that follows reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void postsTheRequestAndHandsTheBlockBack() throws Exception {
        // The server's answer is expected to be the posted bytes themselves, handed back for block
        // 7.
        engine.netRequest(7, "tile,7".getBytes());
        waitFor(() -> !ShadowNpdJNI.responses.isEmpty());
        assertArrayEquals("tile,7".getBytes(), ShadowNpdJNI.responses.get(0));
    }

    @Test
    public void emptyOrFailedAnswerCancelsTheBlock() throws Exception {
        engine.netRequest(8, new byte[0]);
        waitFor(() -> !ShadowNpdJNI.cancelledBlocks.isEmpty());
        // Requests are now sent to port 1 of the loopback address, where the connection is
        // expected to fail, so block 9 is cancelled as well.
        System.setProperty("placeholder.host.redirect", "127.0.0.1:1");
        engine.netRequest(9, "tile,9".getBytes());
        waitFor(() -> ShadowNpdJNI.cancelledBlocks.size() == 2);
        // Compared as sets, so the order in which the two cancels arrive does not matter.
        assertEquals(new HashSet<>(Arrays.asList(8, 9)), ShadowNpdJNI.cancelledBlocks);
        assertTrue(ShadowNpdJNI.responses.isEmpty());
    }

    @Test
    public void nothingReachesTheEngineAfterDestroy() throws Exception {
        engine.setNpdDestroy(true);
        engine.netRequest(10, "tile,10".getBytes());
        // There is no event to wait for when nothing should arrive, so a fixed second is allowed
        // to pass before checking.
        Thread.sleep(1000);
        assertTrue(ShadowNpdJNI.responses.isEmpty());
    }
}
