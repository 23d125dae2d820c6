/*
 * Drives the walk DR engine and the navigation PDR core of the shared DeadReckoningManager through
 * queued handler messages and simulated sensor events. It then checks the fixes and DrResults that
 * the registered listeners receive. A northbound three-point route is set before each test and
 * cleared after it, and each post is followed by TestSensors.run before results are checked.
 * tearDown stops the manager and clears the route so that no state carries into the next test.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeadReckoningManagerTest {
    private final TestSensors sensors = new TestSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY);
    private final DeadReckoningManager manager = DeadReckoningManager.getInstance(RuntimeEnvironment.getApplication());
    private final List<Location> drFixes = new CopyOnWriteArrayList<>();
    private final List<DrResult> results = new CopyOnWriteArrayList<>();
    private final DeadReckoningManager.DrLocationListener locationListener = drFixes::add;
    private final DeadReckoningManager.DrResultListener resultListener = results::add;

    @Before
    public void setUp() {
        manager.addLocationListener(locationListener);
        manager.addResultListener(resultListener);
        manager.start(new Handler(Looper.getMainLooper()));
        // A walking route due north, two legs of about 111 m.
        ModuleRegistry.setNaviRoute(Arrays.asList(new GeoPoint(39.900, 116.4), new GeoPoint(39.901, 116.4),
                new GeoPoint(39.902, 116.4)), 1);
        TestSensors.run(0);
    }

    @After
    public void tearDown() {
        manager.removeLocationListener(null);
        manager.stop();
        ModuleRegistry.setNaviRoute(null, 0);
        TestSensors.run(100);
    }

    /** A GPS fix as the fused location provider hands it to the walk DR engine, ageMs old. */
    private void gpsToEngine(double lat, double lng, long ageMs) {
        // Posts message 6002, with the fix wrapped in GpsInfo, straight to the walk engine's
        // handler.
        manager.drEngine.handler.obtainMessage(6002, new GpsInfo(fix(lat, lng, ageMs))).sendToTarget();
    }

    private static Location fix(double lat, double lng, long ageMs) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(1.5f);
        // The fix time is set ageMs in the past, which is how the tests make a fix fresh (0) or
        // stale (4000 ms). Speed is always 1.5 m/s.
        fix.setTime(System.currentTimeMillis() - ageMs);
        return fix;
    }

    @Test
    public void walkDrGivesFixesAlongTheRouteOnceGpsIsLost() {
        // This stale fix sits about 0.85 m east of the route (0.00001° × 111.3 km × cos 39.9°).
        // The DR fix is expected on the route line at 116.4, with bearing 0, the route's northward
        // direction.
        gpsToEngine(39.9005, 116.40001, 4000);
        TestSensors.run(2000);
        assertFalse(drFixes.isEmpty());
        Location dr = drFixes.get(0);
        assertEquals(50.5f, dr.getAccuracy(), 0f);
        assertEquals(39.9005, dr.getLatitude(), 0.0001);
        assertEquals(116.4, dr.getLongitude(), 0.00001);
        assertEquals(0, dr.getBearing(), 1);
    }

    @Test
    public void walkDrWaitsForStaleGpsNearTheRouteAndEndsWhenGpsReturns() {
        gpsToEngine(39.9005, 116.4, 0);
        TestSensors.run(1000);
        assertFalse("GPS is fresh", manager.drEngine.matched);
        // Staleness alone does not match: this fix is stale but far off the route. A fresh fix
        // followed by a stale on-route fix does match, and the next fresh fix ends the match.
        gpsToEngine(39.9005, 116.403, 4000);
        TestSensors.run(1000);
        assertFalse("fix 256 m off the route", manager.drEngine.matched);
        gpsToEngine(39.9005, 116.4, 0);
        TestSensors.run(1000);
        gpsToEngine(39.9005, 116.4, 4000);
        TestSensors.run(1000);
        assertTrue(manager.drEngine.matched);
        gpsToEngine(39.9006, 116.4, 0);
        TestSensors.run(1000);
        assertFalse("GPS is back", manager.drEngine.matched);
    }

    @Test
    public void naviDrStepsOnFromTheLastFixAlongTheRoute() {
        PdrCore core = manager.navDr.core;
        Location last = fix(39.9005, 116.4, 4000);
        last.setAccuracy(8f);
        core.lastGpsLocation = last;
        core.handler.obtainMessage(4005, last).sendToTarget();
        TestSensors.run(0);
        // Facing north, three steps of the acceleration magnitude over 11 m/s².
        sensors.send(Sensor.TYPE_ROTATION_VECTOR, 1L, 0f, 0f, 0f, 1f);
        for (int i = 0; i < 3; i++) {
            sensors.send(Sensor.TYPE_ACCELEROMETER, 1000000000L + i * 400000000L, 0f, 0f, 12f);
            sensors.send(Sensor.TYPE_ACCELEROMETER, 1200000000L + i * 400000000L, 0f, 0f, 9f);
        }
        TestSensors.run(1000);
        assertFalse(results.isEmpty());
        DrResult result = results.get(0);
        // 2.1 m over three steps is 0.7 m per step. Moving 2.1 m north from 39.9005 adds about 2.1
        // / 111 000 ≈ 0.00002° of latitude, which gives 39.90052 with the longitude unchanged.
        assertEquals(2.1, result.distance, 1e-9);
        assertEquals(0, result.heading, 1e-3);
        assertEquals(116.4, result.longitude, 1e-9);
        assertEquals(39.90052, result.latitude, 0.00002);
        assertEquals("the fix's accuracy", 8.0, result.accuracy, 1e-6);
        assertTrue(core.active);
    }

    @Test
    public void aRefusedNaviDrStartIsUndoneWhenNavigationEnds() throws InterruptedException {
        ModuleRegistry.setNaviRoute(null, 0);
        TestSensors.run(100);
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).setForceListenersToFail(true);   // registration refused: code -3
        try {
            ModuleRegistry.setNaviRoute(Arrays.asList(new GeoPoint(39.900, 116.4), new GeoPoint(39.901, 116.4)), 1);
            TestSensors.run(0);
            PdrCore core = manager.navDr.core;
            assertFalse(core.started);
            // The looper thread is taken before navigation ends, because ending it sets
            // core.handler to null. The join then shows the thread stops even though the start was
            // refused.
            Thread thread = core.handler.getLooper().getThread();
            ModuleRegistry.setNaviRoute(null, 0);
            TestSensors.run(100);
            assertNull(core.handler);
            thread.join(1000);
            assertFalse(thread.isAlive());
        } finally {
            // Restored in finally so a failed assertion cannot leave sensor registration refused
            // for later tests.
            shadowOf(sensorManager).setForceListenersToFail(false);
        }
    }
}
