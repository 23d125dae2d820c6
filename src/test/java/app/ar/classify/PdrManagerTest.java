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
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PdrManagerTest {
    private static final double LAT = 39.98;
    private static final double LNG = 116.30;
    private static final double METRE_LNG = 1 / (111320 * Math.cos(Math.toRadians(LAT)));
    private Application app;
    private SensorManager sensorManager;
    private TraceCollectorServer server;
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
        server = new TraceCollectorServer();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fusesStepsWithIndoorFixes() throws Exception {
        saveBuilding("B1");
        PdrManager pdr = PdrManager.getInstance(app);
        assertEquals(0, pdr.startup());
        pdr.addListener(results::add);
        walk(2, Math.PI / 2, 0, 1000f);
        pdr.pdrImpl.onLocation(fix("B1", "F1"), 1);
        tick(pdr.pdrImpl, 2);
        assertEquals("nlp", results.get(0).provider);
        assertEquals(LNG, results.get(0).longitude, 1e-9);
        walk(5, Math.PI / 2, 2.5, 1000f);
        tick(pdr.pdrImpl, 2);
        LocationResult last = results.get(results.size() - 1);
        pdr.shutdown();
        assertEquals("fusion_nlp", last.provider);
        assertTrue(last.extras.getDouble("steps") >= 8);
        assertEquals("F1", last.extras.getString("floor_id"));
        // Walking east moves the fused position east of the fix.
        assertTrue(last.longitude > LNG + 2 * METRE_LNG);
        assertEquals(LAT, last.latitude, 2 * METRE_LNG);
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
    private void saveBuilding(String id) throws IOException {
        File dir = new File(AppContext.getAppContext().getExternalFilesDir("data"), "indoor_road_data/" + id + "_1");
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
