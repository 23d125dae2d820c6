package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.map.geolocation.loopback.IndoorRoadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PdrManagerTest {
    private static final double LAT = 39.98;
    private static final double LNG = 116.30;
    private static final double METRE_LNG = 1 / (111320 * Math.cos(Math.toRadians(LAT)));
    private Application app;
    private SensorManager sensorManager;
    private IndoorRoadServer server;
    private long clockNs;
    private final List<LocationResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{1, 4, 2, 11, 6}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        // AES refuses the placeholder key, so the indoor request goes out empty; the empty answer tells
        // the download that the saved building data is current (code 1).
        server = new IndoorRoadServer("ENCRYPTION_KEY_PLACEHOLDER");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fusesStepsWithIndoorFixes() throws Exception {
        saveBuilding("PDRA");
        PdrManager pdr = PdrManager.getInstance(app);
        assertEquals(0, pdr.startup());
        pdr.addListener(results::add);
        walk(2, Math.PI / 2, 0, 1000f);
        pdr.pdrImpl.onLocation(fix("PDRA", "F1"), 1);
        tick(pdr.pdrImpl, 2);
        assertEquals("nlp", results.get(0).provider);
        assertEquals(LNG, results.get(0).longitude, 1e-9);
        walk(5, Math.PI / 2, 2.5, 1000f);
        tick(pdr.pdrImpl, 2);
        LocationResult last = results.get(results.size() - 1);
        pdr.shutdown();
        assertEquals("fusion_nlp", last.provider);
        assertTrue(last.extras.getDouble("steps") >= 6);
        assertEquals("F1", last.extras.getString("floor_id"));
        // Walking east moves the fused position east of the fix: 2 to 3 m, as the particle filter's
        // random spread lets it, so the bound is 1 m.
        assertTrue(last.longitude > LNG + METRE_LNG);
        assertEquals(LAT, last.latitude, 2 * METRE_LNG);
    }

    @Test
    public void countsStepsAndHeadingOfAKnownWalk() {
        SensorProvider provider = new SensorProvider(app);
        List<PdrDataInfo> timed = new CopyOnWriteArrayList<>();
        provider.addListener(event -> {
            if (((PdrDataInfo) event).timedUpdate) {
                timed.add((PdrDataInfo) event);
            }
        });
        provider.start(new Handler(Looper.getMainLooper()));
        walk(10, Math.PI / 2, 2.5, 1000f);
        provider.stop();
        // One timed sample a second; two steps a second once the first second has filled the window.
        assertEquals(10, timed.size());
        PdrDataInfo last = timed.get(9);
        assertEquals(2, last.steps - timed.get(8).steps, 0);
        assertEquals(17, last.steps, 0);
        assertEquals(17 * FloorScale.getScale(), last.distance, 1e-9);
        assertEquals(Math.PI / 2, last.heading, 1e-6);
    }

    @Test
    public void aSwayTooSlowForAStepPeriodCountsNoMoreSteps() {
        FloorTracker tracker = new FloorTracker();
        List<PdrDataInfo> reports = new ArrayList<>();
        FeatureCallback callback = reports::add;
        tracker.callback = new WeakReference<>(callback);
        // 50 Hz, the acceleration magnitude swaying 3 m/s² around 10 once every 1.8 s: the 50-sample
        // window shows no period.
        for (int i = 0; i < 90 * 6; i++) {
            tracker.update(new double[]{0, 0, 10 + 3 * Math.sin(2 * Math.PI * i / 90), 0, 0, 0, 0, 0}, i * 20L);
        }
        // Only the first swing counts, as it needs no period.
        assertEquals(1, reports.size());
        assertEquals(1, reports.get(0).steps, 0);
    }

    @Test
    public void noOutputBeforeAValidFix() throws Exception {
        saveBuilding("PDRB");
        PdrManagerImpl pdr = new PdrManagerImpl(app);
        assertEquals(0, pdr.start());
        pdr.addLocationListener(results::add);
        walk(3, Math.PI / 2, 2.5, 1000f);
        tick(pdr, 1);
        assertTrue(results.isEmpty());
        // A fix without building and floor is dropped.
        pdr.onLocation(new Location("network"), 1);
        tick(pdr, 1);
        assertTrue(results.isEmpty());
        pdr.onLocation(fix("PDRB", "F1"), 1);
        tick(pdr, 1);
        pdr.shutdown();
        assertEquals("nlp", results.get(0).provider);
        assertEquals(LAT, results.get(0).latitude, 1e-9);
    }

    @Test
    public void floorFollowsABarometerClimb() throws Exception {
        PdrManagerImpl pdr = startIn("PDRC");
        // The floor filter takes the barometer in 3 s after it starts.
        tick(pdr, 4);
        pdr.onLocation(fix("PDRC", "F1"), 1);
        tick(pdr, 1);
        assertEquals("F1", lastFloor());
        // 0.54 hPa less is about 4.5 m up, the height of F2.
        walk(2, Math.PI / 2, 2.5, 1000f - 0.54f);
        pdr.onLocation(fix("PDRC", "F2"), 1);
        tick(pdr, 2);
        pdr.shutdown();
        assertEquals("F2", lastFloor());
    }

    @Test
    public void fixFromAnotherBuildingDropsTheFusedTrack() throws Exception {
        PdrManagerImpl pdr = startIn("PDRD");
        Location far = fix("PDRZ", "F1");
        far.setLongitude(LNG + 0.01);
        pdr.onLocation(far, 1);
        walk(2, Math.PI / 2, 2.5, 1000f);
        tick(pdr, 1);
        LocationResult dropped = results.get(results.size() - 1);
        // Fusion starts again from the next fix; with no data saved for that building it passes through.
        pdr.onLocation(far, 1);
        tick(pdr, 1);
        pdr.shutdown();
        assertEquals(LNG + 0.01, dropped.longitude, 1e-9);
        LocationResult last = results.get(results.size() - 1);
        assertEquals("nlp", last.provider);
        assertEquals(LNG + 0.01, last.longitude, 1e-9);
    }

    private PdrManagerImpl startIn(String building) throws Exception {
        saveBuilding(building);
        PdrManagerImpl pdr = new PdrManagerImpl(app);
        assertEquals(0, pdr.start());
        pdr.addLocationListener(results::add);
        walk(2, Math.PI / 2, 0, 1000f);
        pdr.onLocation(fix(building, "F1"), 1);
        tick(pdr, 2);
        return pdr;
    }

    private String lastFloor() {
        return results.get(results.size() - 1).extras.getString("floor_id");
    }

    private Location fix(String building, String floor) {
        Location location = new Location("network");
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAccuracy(10f);
        Bundle extras = new Bundle();
        extras.putString("buildid", building);
        extras.putString("floor", floor);
        location.setExtras(extras);
        return location;
    }

    /** Lets the tx_pdr thread run ticks of fusion, each a second later. */
    private void tick(PdrManagerImpl pdr, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(800);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(pdr.handler.getLooper()).idle();
        }
    }

    /** Every grid cell walkable; floor F2 is 4.5 m above F1. The grid's corner lies north-west of the fixes. */
    private void saveBuilding(String id) throws Exception {
        // The estimator resolves its data folder once, when its class loads; Robolectric gives each test
        // another folder, so the building goes where the estimator looks.
        Field root = ParticleFilterEstimator.class.getDeclaredField("dataDir");
        root.setAccessible(true);
        File dir = new File((File) root.get(null), "indoor_road_data/" + id + "_1");
        dir.mkdirs();
        StringBuilder grid = new StringBuilder((LAT + 0.0005) + "," + (LNG - 0.0005) + "\n500,500\n");
        for (int i = 0; i < 500; i++) {
            grid.append("0,500\n");
        }
        write(new File(dir, "F1"), grid.toString());
        write(new File(dir, "F2"), grid.toString());
        write(new File(dir, "FLG"), "F1;0;0\nF2;4.5;0\n");
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** 50 Hz samples of a phone held flat facing azimuth (rad), bouncing at 2 steps a second. */
    private void walk(double seconds, double azimuth, double bounce, float hPa) {
        float qz = (float) Math.sin(-azimuth / 2);
        float qw = (float) Math.cos(-azimuth / 2);
        for (int i = 0; i < seconds * 50; i++) {
            clockNs += 20_000_000L;
            double t = clockNs / 1e9;
            send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, qz, qw);
            send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
            send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f);
            send(Sensor.TYPE_PRESSURE, hPa);
            send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, (float) (9.81 + bounce * Math.sin(2 * Math.PI * 2 * t)));
        }
    }

    private void send(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(clockNs).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .build(), sensor);
    }
}
