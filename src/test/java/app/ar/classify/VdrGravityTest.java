package app.ar.classify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs outside Robolectric's sandbox, so GravityModel's first call in this class loader is the test's. */
public class VdrGravityTest {
    @Test
    public void theFirstCallAtTheEquatorAtSeaLevelGivesGravity() {
        assertEquals(-9.780327, GravityModel.computeGravity(0.0, 0.0)[2], 1e-6);
    }
}
