/*
 * Tests FusionLocationProvider through its ClientContext listener. setUp collects every fused
 * result, indoor location and status message into lists. Each test drives the provider with one
 * kind of input and asserts on those lists: simulated GPS fixes and GNSS status, fake sensor
 * samples, PDR results, or VDR callbacks. The handler sits on the main looper, so nothing is
 * delivered until a test idles it. tearDown stops the provider and resets the static
 * ModuleRegistry states, which are shared by every test in the process.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FusionLocationProviderTest {
    private final List<FusionResult> results = new ArrayList<>();
    private final List<ExtendedLocation> indoor = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private LocationManager locationManager;
    private FusionLocationProvider provider;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ClientContext clientContext = new ClientContext(app, new ClientContext.Listener() {
            @Override
            public void onFusionResult(FusionResult result) {
                results.add(result);
            }

            @Override
            public void onIndoorLocation(ExtendedLocation location) {
                indoor.add(location);
            }

            @Override
            public void onMessage(Message message) {
                // Message.obtain copies the message, since Android may recycle the one passed in
                // once the callback returns.
                messages.add(Message.obtain(message));
            }
        });
        provider = new FusionLocationProvider(clientContext);
    }

    @After
    public void tearDown() {
        // Several tests already stop the provider themselves, so for them this is a second stop.
        provider.stop();
        // These states are static, so the VDR test's settings would otherwise carry into later
        // tests.
        ModuleRegistry.networkModuleState = 0;
        ModuleRegistry.gpsModuleState = 0;
    }

    /**
     * Builds a fix with longitude 116.4074, altitude 44 m, accuracy 5 m and speed 1.4 m/s; only
     * the provider, latitude and wall time vary, and elapsed realtime comes from the Robolectric
     * clock.
     */
    private static Location fix(String provider, double lat, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(116.4074);
        fix.setAltitude(44);
        fix.setAccuracy(5);
        fix.setSpeed(1.4f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Advances the main looper a second first, then simulates the fix and idles, so any fused
     * result is already in results when this returns.
     */
    private void gps(double lat) {
        // LocationManager gives GPS at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(FusionResult.FusionSource source) {
        int n = 0;
        for (FusionResult r : results) {
            n += r.source == source ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gpsFixesGiveFusedLocationsUntilStop() {
        provider.start(handler, handler, false, true);
        gps(39.9042);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++) {
            // Three GPS satellites, svid 1 to 3, with the used-in-fix flag set only for svid below
            // 3, giving 3 in view and 2 used.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
        }
        // The status arrives between the two fixes, so only the second fused result can carry the
        // satellite counts checked below.
        shadowOf(locationManager).simulateGnssStatus(status.build());
        gps(39.9043);
        assertEquals(2, count(FusionResult.FusionSource.GPS));
        FusionResult last = results.get(results.size() - 1);
        assertEquals(3, last.satellitesInView);
        assertEquals(2, last.satellitesUsed);
        assertEquals(39.9043, last.location.getLatitude(), 1e-9);
        // The fused location's extras also hold the latitude under "lat".
        assertEquals(39.9043, last.location.getExtras().getDouble("lat"), 1e-9);
        assertTrue(provider.isRecentGps());

        provider.stop();
        // A fix after stop adds no GPS result, so the count stays at 2.
        gps(39.9044);
        assertEquals(2, count(FusionResult.FusionSource.GPS));
    }

    @Test
    public void sensorsGiveActivityDataUntilStop() {
        // Weights that make class 2 (vehicle, type 3) win as the mean acceleration grows.
        SvmClassifier.weights[1][0] = -1;
        SvmClassifier.weights[2][0] = -1;
        try {
            TestSensors sensors = new TestSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
            provider.start(handler, handler, false, false);
            // 128 accelerometer samples with x 0.3, y 0.2 and z 9.8 + sin(i). With the weights
            // above they are expected to classify as type 3 with confidence over 0.9.
            for (int i = 0; i < 128; i++) {
                sensors.send(Sensor.TYPE_ACCELEROMETER, i, 0.3f, 0.2f, 9.8f + (float) Math.sin(i));
            }
            ArData2 ar = provider.getLatestArData();
            assertEquals(3, ar.getType());
            assertTrue(ar.getConfidence() > 0.9);

            provider.stop();
            // 64 more samples after stop must produce nothing, so getLatestArData returns null.
            for (int i = 128; i < 192; i++) {
                sensors.send(Sensor.TYPE_ACCELEROMETER, i, 0.3f, 0.2f, 9.8f + (float) Math.sin(i));
            }
            assertNull(provider.getLatestArData());
        } finally {
            // The weights are static arrays shared by all tests, so they go back to 0 even when an
            // assertion fails.
            SvmClassifier.weights[1][0] = 0;
            SvmClassifier.weights[2][0] = 0;
        }
    }

    @Test
    public void pdrResultsGiveIndoorLocations() {
        Location net = fix(LocationManager.NETWORK_PROVIDER, 39.9, 1000);
        // The indoor locator supplies building B1 and floor F1 for the PDR output.
        provider.indoorLocator = new ExtendedLocation(net, 12);
        provider.indoorLocator.indoorInfo = new ExtendedLocation.IndoorInfo();
        provider.indoorLocator.indoorInfo.buildingId = "B1";
        provider.indoorLocator.indoorInfo.floor = "F1";
        LocationResult.LocationResultBuilder pdr = new LocationResult.LocationResultBuilder();
        pdr.latitude = 39.9001;
        pdr.longitude = 116.4074;
        // Provider "fusion_nlp" makes this count as PDR. The floor_id extra replaces the locator's
        // floor F1 with F2, and steps is carried into the indoor location's extras.
        pdr.provider = "fusion_nlp";
        pdr.extras = new Bundle();
        pdr.extras.putString("floor_id", "F2");
        pdr.extras.putDouble("steps", 7);
        provider.onLocationChanged(pdr.build());

        ExtendedLocation result = indoor.get(0);
        assertEquals(39.9001, result.getLatitude(), 1e-9);
        assertEquals("B1", result.getIndoorBuildingId());
        assertEquals("F2", result.getIndoorBuildingFloor());
        assertEquals(7, result.getExtra().getDouble("steps"), 0);

        // The same result from provider "gps" gives no further PDR result, so the count stays at
        // 1.
        pdr.provider = "gps";
        provider.onLocationChanged(pdr.build());
        assertEquals(1, count(FusionResult.FusionSource.PDR));
    }

    @Test
    public void gpsNotAllowedGivesNoGps() {
        provider.start(handler, handler, false, true);
        // While GPS is disallowed a fix gives no GPS result; once it is allowed again the next fix
        // gives one.
        provider.setGpsAllowed(false);
        gps(39.9042);
        assertEquals(0, count(FusionResult.FusionSource.GPS));
        provider.setGpsAllowed(true);
        gps(39.9043);
        assertEquals(1, count(FusionResult.FusionSource.GPS));
    }

    @Test
    public void daemonStartsWithoutPdr() {
        List<String> records = new ArrayList<>();
        // Captures only records tagged FUS, so the test can see whether PDR logged anything on
        // start.
        LogConfig.setEventListener((code, tag, msg) -> {
            if ("FUS".equals(tag)) {
                records.add(msg);
            }
        });
        try {
            provider.pdrAllowed = true;
            // With the third argument true, start must log no FUS record and leave PDR inactive
            // with no activity listener, even though pdrAllowed is set.
            provider.start(handler, handler, true, true);
            assertTrue(records.isEmpty());
            assertFalse(provider.pdrActive);
            assertNull(provider.arListener);
            provider.stop();

            // A plain start after stop does log a FUS record, and it begins with "pdr:[".
            provider.start(handler, handler, false, true);
            assertTrue(records.get(0).startsWith("pdr:["));
        } finally {
            LogConfig.setEventListener(null);
        }
    }

    @Test
    public void vdrOutputOnlyUnderItsConditions() {
        // Both module states at 1 is the setting under which the first VDR fix is output.
        ModuleRegistry.networkModuleState = 1;
        ModuleRegistry.gpsModuleState = 1;
        long now = System.currentTimeMillis();
        // Status 1 and then status 2 each send a message. The VDR fix after status 2 gives one VDR
        // result.
        provider.onVdrStatus(1, "wait");
        provider.onVdrStatus(2, "dr");
        provider.onVdrLocation(fix("VDR", 39.9, now));
        assertEquals(1, count(FusionResult.FusionSource.VDR));
        assertTrue(FusionLocationProvider.vdrOutputActive);
        // The second message is the one for status 2: what 12999, arg1 12005, and arg2 the status
        // value.
        Message status = messages.get(1);
        assertEquals(12999, status.what);
        assertEquals(12005, status.arg1);
        assertEquals(2, status.arg2);

        // Not with the GPS module off, over 1000 m, within 2 s of a GPS fix, or after status 3.
        ModuleRegistry.gpsModuleState = 0;
        provider.onVdrLocation(fix("VDR", 39.9001, now + 1000));
        ModuleRegistry.gpsModuleState = 1;
        Location coarse = fix("VDR", 39.9002, now + 2000);
        coarse.setAccuracy(1500);
        provider.onVdrLocation(coarse);
        // A GPS fix fed straight to gpsProcessor counts as a recent GPS fix, which blocks the VDR
        // fix that follows.
        provider.gpsProcessor.onLocation(fix(LocationManager.GPS_PROVIDER, 39.9, now), 0);
        provider.onVdrLocation(fix("VDR", 39.9003, now + 3000));
        // Status 3 ends VDR output, so vdrOutputActive goes false and the last VDR fix is dropped,
        // leaving the count at 1.
        provider.onVdrStatus(3, "gps");
        provider.onVdrLocation(fix("VDR", 39.9004, now + 4000));
        assertEquals(1, count(FusionResult.FusionSource.VDR));
        assertFalse(FusionLocationProvider.vdrOutputActive);
    }
}
