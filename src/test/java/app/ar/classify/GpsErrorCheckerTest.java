/*
 * Tests the two recoveries the GpsErrorChecker singleton asks for: levels that rise as fixes stop
 * arriving, and a reboot after repeated far jumps. reset is called before each scenario because
 * the shared instance keeps its state.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsErrorCheckerTest {
    @Test
    public void escalatesOnSilenceAndAsksRebootOnJumps() {
        GpsErrorChecker checker = GpsErrorChecker.getInstance();
        checker.reset();
        long t = 1_000_000L;
        assertTrue(checker.checkLocation(1, t, 40.0, 116.0, 50.0, 5.0, 1.0, 90.0));
        // With the last fix at t, 20 s of silence gives 0, 65 s gives level 1, 70 s gives 0 again,
        // and 125 s gives level 2.
        assertEquals(0, checker.checkRecovery(t + 20000, t, 0));
        assertEquals(1, checker.checkRecovery(t + 65000, t, 0));
        assertEquals(0, checker.checkRecovery(t + 70000, t, 0));
        assertEquals(2, checker.checkRecovery(t + 125000, t, 0));

        checker.reset();
        for (int i = 0; i < 15; i++) {
            // Fifteen fixes one second apart, each 0.01° of latitude (about 1.1 km) further north
            // than the last, are all rejected.
            assertFalse(checker.checkLocation(2, t + i * 1000, 40.0 + i * 0.01, 116.0, 50.0, 150.0, 0, 0));
        }
        // The reboot is asked for at t + 20 s; the check one second later returns false.
        assertTrue(checker.needsReboot(t + 20000));
        assertFalse(checker.needsReboot(t + 21000));
    }
}
