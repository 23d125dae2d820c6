/*
 * Feeds VdrProxy directly with SensorInfo samples that the tests build, then checks the shared
 * state the chain updates: the install angle and error on InstallAngleCalibrator, the gyroscope
 * bias in Config.calibration, flags in ObjectStore and the values from getFilterState. Samples of
 * type 1 and 2 carry three axis values, and samples of type 4 also carry a position. tearDown
 * resets the static calibration and the navigation route, because every test in the class shares
 * them. The last two tests call FilterMath and KalmanSubFilter without the proxy.
 */
package app.ar.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VDR chain fed with samples a caller makes. */
@RunWith(RobolectricTestRunner.class)
public class VdrProxyTest {

    @After
    public void tearDown() {
        InstallAngleCalibrator.installAngle = null;
        Config.calibration.setBias(new double[3]);
        ModuleRegistry.setNaviRoute(null, 0);
    }

    private static SensorInfo sample(int type, long time, float[] values, double[] position) {
        // Each sample is a copy of the template registered for its type, filled in by update.
        SensorInfo info = SensorInfo.instances.get(type).copy();
        info.update(type, time, values, position);
        return info;
    }

    @Test
    public void configInjectionSetsInstallAngleAndGyroBiasAndIgnoresBadInput() {
        // Type 1 takes "time;three angles;error" and type 2 takes six numbers, the last three
        // being the gyroscope bias. The later calls, with only two angles or a non-numeric field,
        // must be ignored, so the first values remain.
        VdrProxy.setConfigToCore(1, "1700000000000;0.1,0.2,0.3;0.4");
        VdrProxy.setConfigToCore(2, "0.5,0.6,0.7,0.01,0.02,0.03");
        VdrProxy.setConfigToCore(1, "1700000000000;0.9,0.9");
        VdrProxy.setConfigToCore(2, "1,2,x");
        assertArrayEquals(new double[]{0.1, 0.2, 0.3}, InstallAngleCalibrator.installAngle, 0);
        assertEquals(0.4, InstallAngleCalibrator.installAngleError, 0);
        assertArrayEquals(new double[]{0.01, 0.02, 0.03}, Config.calibration.gyroBias, 0);
    }

    @Test
    public void fixesThatBreakTheTrackOrAreTooCoarseAreRejected() {
        VdrProxy proxy = new VdrProxy();
        proxy.startUp();
        long t = 1_000_000L;
        // Six fixes one second apart, each 10 m further north, form a steady track: the stable
        // flag turns on and the filter time becomes that of the last fix, t + 5000.
        for (int i = 0; i < 6; i++) {
            proxy.setSensorInfo(sample(4, t + i * 1000, new float[]{0, 5, 10, 0, 1}, new double[]{48.85 + i * 10 / 111200.0, 2.35}));
        }
        assertTrue(ObjectStore.get("vdr_is_gps_stabled", false));
        assertEquals(t + 5000, proxy.getFilterState()[0], 0);

        // A 490 m jump in one second breaks the track and clears the stable flag, but the fix
        // still advances the filter time to t + 6000, as the last check shows.
        proxy.setSensorInfo(sample(4, t + 6000, new float[]{0, 5, 10, 0, 1}, new double[]{48.85 + 500 / 111200.0, 2.35}));
        assertFalse(ObjectStore.get("vdr_is_gps_stabled", true));
        // Only the second value changes from 5 to 150; the fix is rejected and the filter time
        // stays at t + 6000.
        proxy.setSensorInfo(sample(4, t + 7000, new float[]{0, 150, 10, 0, 1}, new double[]{48.85 + 70 / 111200.0, 2.35}));
        assertEquals(t + 6000, proxy.getFilterState()[0], 0);
    }

    @Test
    public void aStillCarIsReportedStationaryAndAShakingOneIsNot() {
        VdrProxy proxy = new VdrProxy();
        proxy.startUp();
        Random random = new Random(2);
        // 60 rounds at 100 ms: the first 40 have no accelerometer noise, and the last 20 have 0.3
        // m/s² noise on x and y.
        for (int i = 0; i < 60; i++) {
            double noise = i < 40 ? 0 : 0.3;
            long t = 1_000_000L + i * 100;
            proxy.setSensorInfo(sample(2, t, new float[3], null));
            proxy.setSensorInfo(sample(1, t, new float[]{(float) (noise * random.nextGaussian()), (float) (noise * random.nextGaussian()), 9.81f}, null));
            if (i == 39) {
                assertTrue(ObjectStore.get("VDR_IS_VEHICLE_STILL", false));
            }
        }
        assertFalse(ObjectStore.get("VDR_IS_VEHICLE_STILL", true));
    }

    /**
     * Drives north at 10 m/s with GPS 8 m east of the road and a gyroscope that drifts 0.03 rad/s;
     * gives the mean distance (m) of the output from the GPS track.
     */
    private static double offTrack(boolean route) {
        // The route runs straight north along longitude 2.35 in steps of 0.01°; with false, no
        // route is published.
        ModuleRegistry.setNaviRoute(route ? Arrays.asList(new GeoPoint(48.85, 2.35), new GeoPoint(48.86, 2.35), new GeoPoint(48.87, 2.35)) : null, 1);
        VdrProxy proxy = new VdrProxy();
        proxy.startUp();
        Random random = new Random(1);
        double sum = 0;
        for (int i = 0; i < 400; i++) {
            long t = 1_000_000L + i * 100;
            // A steady 0.03 rad/s on the gyroscope z axis turns the heading by about 1.2 rad over
            // the 40 s run unless something corrects it.
            proxy.setSensorInfo(sample(2, t, new float[]{(float) (random.nextGaussian() * 0.005), (float) (random.nextGaussian() * 0.005), 0.03f}, null));
            proxy.setSensorInfo(sample(1, t, new float[]{(float) (random.nextGaussian() * 0.3), (float) (random.nextGaussian() * 0.3), 9.81f}, null));
            if (i % 10 == 0) {
                // One fix per second, 10 m further north each time and 8 m east, taking 73200 m
                // per degree of longitude at this latitude.
                proxy.setSensorInfo(sample(4, t, new float[]{0, 5, 10, 0, 1}, new double[]{48.85 + i / 10 * 10 / 111200.0, 2.35 + 8 / 73200.0}));
            }
            // Only the second half (samples 200 to 399) is averaged, so the filter has settled
            // first.
            if (i >= 200) {
                // Element 2 of the state is used as the longitude: its offset in metres minus 8 is
                // the distance from the GPS track.
                sum += Math.abs((proxy.getFilterState()[2] - 2.35) * 73200 - 8);
            }
        }
        proxy.shutdown();
        return sum / 200;
    }

    @Test
    public void roadMatchesOnAPublishedRouteHoldTheHeadingAgainstGyroDrift() {
        double withoutRoute = offTrack(false);
        double withRoute = offTrack(true);
        // The published route must at least halve the mean distance from the track.
        assertTrue(withoutRoute + " " + withRoute, withRoute < withoutRoute / 2);
    }

    @Test
    public void stateAdvanceKeepsTheAttitudeWhenTheGyroReadsZero() {
        double[] state = {0, 0, 0, 0, 0, 0, 0.5, 0.5, 0.5, 0.5};
        // With zero rates over 0.1 s, elements 6 to 9 of the state must come out unchanged.
        FilterMath.propagateState(state, new double[3], new double[3], new double[3], 0.1);
        assertArrayEquals(new double[]{0.5, 0.5, 0.5, 0.5}, Arrays.copyOfRange(state, 6, 10), 1e-12);
    }

    @Test
    public void turnCovarianceIsLinearisedAtThePriorHeading() {
        KalmanSubFilter filter = new KalmanSubFilter();
        filter.initialize(1000L, 0.1, 10.0, 0.0, 0.0, 10.0, 0.0);
        // Only the (2,2) entry is non-zero, so after the prediction the (0,2) entry comes purely
        // from the x-to-heading term; with v/w = 100 it is -100 sin 0.1 ≈ -9.983.
        Logger.setZero(filter.covariance);
        filter.covariance.set(2, 2, 1.0);
        filter.predictAndUpdate(2000L, 0.1, Double.MAX_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
        // dx/dheading = v/w (cos(heading + w dt) - cos heading) at heading pi/2 (north), dt 1 s
        assertEquals(-100.0 * Math.sin(0.1), filter.covariance.get(0, 2), 1e-9);
    }
}
