/*
 * Runs TxVdrImpl under Robolectric as a caller would: setUp makes sure a shadow accelerometer and
 * gyroscope exist and enables the GPS provider, drive feeds simulated fixes and sensor events in
 * real time while stepping the main looper, and stop waits until the engine reports it is no
 * longer running. The shared listener copies every output Location and records every status code,
 * so each test checks the whole sequence afterwards. The tests cover GPS-aided output followed by
 * dead reckoning, calibration values surviving a restart, the sensor support check and the sensor
 * log files.
 */
package app.ar.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The engine as a caller runs it: shadow GPS and sensors in real time, output on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TxVdrImplTest {
    private Application app;
    private ShadowSensorManager sensors;
    private Sensor acc;
    private Sensor gyro;
    /**
     * Status codes in arrival order; the first test depends on that order (-1 first, then 1, and a
     * 2 after the first 1).
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Location> outputs = new ArrayList<>();
    private final VdrListener listener = new VdrListener() {
        @Override
        public void onVdrLocation(Location location) {
            // A copy is stored, so the kept value does not depend on the object the engine passed
            // in.
            outputs.add(new Location(location));
        }

        @Override
        public void onVdrStatus(int status, String desc) {
            statuses.add(status);
        }
    };

    @Before
    public void setUp() {
        // The library keeps the first Application it is given (AppContext) for the whole process.
        AppContext.init(RuntimeEnvironment.getApplication());
        app = (Application) AppContext.getAppContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(sensorManager);
        // The Application and its sensor manager can outlive a single test, so the pair is added
        // only while no accelerometer is present; otherwise each setUp would add more copies.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        }
        acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // With the GPS provider enabled, the fixes that drive hands to simulateLocation can reach
        // the engine.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Drives north at 10 m/s for steps of 50 ms; GPS fixes every second until gpsSteps. */
    private void drive(TxVdrImpl vdr, int steps, int gpsSteps) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fixed seed makes the sensor noise, and so the outputs, the same on every run.
        Random random = new Random(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int step = 0; step < steps; step++) {
            // At 50 ms per step, every 20th step is one second; fix k = step / 20 lies k × 10 m
            // north of 48.85, taking 111200 m per degree of latitude. For example, step 200 gives
            // 48.85 + 100 / 111200.
            if (step % 20 == 0 && step < gpsSteps) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(48.85 + step / 20 * 10.0 / 111200.0);
                fix.setLongitude(2.35);
                fix.setAccuracy(5f);
                fix.setSpeed(10f);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(fix);
            }
            // The speed is constant, so the accelerometer shows only gravity on z plus 0.3 m/s²
            // noise on each axis, and the gyroscope shows only 0.005 rad/s noise.
            final float[] a = {(float) (random.nextGaussian() * 0.3), (float) (random.nextGaussian() * 0.3), (float) (9.81 + random.nextGaussian() * 0.3)};
            final float[] g = {(float) (random.nextGaussian() * 0.005), (float) (random.nextGaussian() * 0.005), (float) (random.nextGaussian() * 0.005)};
            // The events are posted to the sensor provider's own handler, so listeners get them on
            // that looper's thread instead of the test thread.
            vdr.sensorProvider.getHandler().post(() -> {
                // The gyroscope sample is sent before the accelerometer sample in each step.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, g).build());
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, a).build());
            });
            // The real sleep gives the background looper time to handle the posted events; idleFor
            // then moves the main looper on 50 ms so the outputs posted there are delivered.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void stop(TxVdrImpl vdr) throws InterruptedException {
        vdr.stop(listener);
        // Stopping may finish later; the loop polls up to 50 times, stepping the main looper each
        // time, until isRunning turns false.
        for (int i = 0; i < 50 && vdr.isRunning(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void drivingGivesGpsAidedLocationsThenDeadReckoningWhenGpsIsLost() throws Exception {
        TxVdrImpl vdr = new TxVdrImpl(app);
        vdr.setOptions(new VdrOptions().enableGps().enableSensors());
        assertEquals(0, vdr.start(listener, Looper.getMainLooper()));
        // 320 steps are 16 s of driving; fixes come at steps 0, 20, …, 200 (11 fixes, the last 100
        // m north), followed by about 6 s without GPS.
        drive(vdr, 320, 220);
        stop(vdr);

        assertEquals(-1, (int) statuses.get(0));
        assertTrue(statuses.toString(), statuses.indexOf(1) > 0 && statuses.lastIndexOf(2) > statuses.indexOf(1));
        Location aided = null;
        Location last = outputs.get(outputs.size() - 1);
        for (Location l : outputs) {
            // Finds the first output reported with status 1, which must exist because of the
            // status check above.
            if (aided == null && l.getExtras().getInt("vdr_status") == 1) {
                aided = l;
            }
        }
        assertEquals("gps", aided.getProvider());
        assertTrue(aided.getExtras().containsKey("gps_lat"));
        // GPS silent: dead reckoning carries the car on past the last fix (lat 48.85 + 100 m)
        assertEquals("network", last.getProvider());
        assertEquals(2, last.getExtras().getInt("vdr_status"));
        // Above 110 m means dead reckoning carried the position at least 10 m past the last fix.
        assertTrue(last.getLatitude() > 48.85 + 110.0 / 111200.0);
        assertEquals(2.35, last.getLongitude(), 2e-4);
        // After stop, the sensor provider must no longer be registered with the sensor manager.
        assertTrue(!sensors.hasListener(vdr.sensorProvider));
    }

    @Test
    public void savedParametersAreReadBackAtTheNextStart() throws Exception {
        TxVdrImpl vdr = new TxVdrImpl(app);
        vdr.setOptions(new VdrOptions().enableSensors());
        vdr.start(listener, Looper.getMainLooper());
        // These values are set while the engine runs, so the stop below is what saves them.
        InstallAngleCalibrator.installAngle = new double[]{0.1, 0.2, 0.3};
        InstallAngleCalibrator.installAngleError = 0.5;
        Config.calibration.setBias(new double[]{0.01, -0.02, 0.03});
        stop(vdr);

        // They are cleared before the restart, so matching values after start can only come from
        // what was saved.
        InstallAngleCalibrator.installAngle = null;
        Config.calibration.setBias(new double[3]);
        vdr.start(listener, Looper.getMainLooper());
        assertArrayEquals(new double[]{0.1, 0.2, 0.3}, InstallAngleCalibrator.installAngle, 1e-9);
        assertEquals(0.5, InstallAngleCalibrator.installAngleError, 1e-9);
        assertArrayEquals(new double[]{0.01, -0.02, 0.03}, Config.calibration.gyroBias, 1e-9);
        // Reset again, because these statics are shared with every other test in the process.
        InstallAngleCalibrator.installAngle = null;
        Config.calibration.setBias(new double[3]);
        stop(vdr);
    }

    @Test
    public void sensorSupportNeedsFastAccelerometerAndGyroscope() {
        // 0 when both sensors are present and fast; a gyroscope min delay of 50000 µs gives 3, and
        // no gyroscope gives 2.
        assertEquals(0, TxVdrImpl.checkSensorSupport(app));
        shadowOf(gyro).setMinDelay(50000);
        assertEquals(3, TxVdrImpl.checkSensorSupport(app));
        shadowOf(gyro).setMinDelay(0);
        sensors.removeSensor(gyro);
        assertEquals(2, TxVdrImpl.checkSensorSupport(app));
        // The gyroscope is added back because the sensor manager outlives this test.
        sensors.addSensor(gyro);
    }

    @Test
    public void sensorLogWritesSensorAndGpsLines() throws Exception {
        TxVdrImpl vdr = new TxVdrImpl(app);
        vdr.setOptions(new VdrOptions().enableSensors().setLogOption(true));
        vdr.start(listener, Looper.getMainLooper());
        // Four steps, with one fix at step 0, are enough to produce both sensor and GPS lines in
        // the log.
        drive(vdr, 4, 1);
        stop(vdr);
        // Gives the log writer time to finish its files before they are read.
        Thread.sleep(300);

        StringBuilder text = new StringBuilder();
        for (File f : app.getExternalFilesDir("sensor_vdr").listFiles()) {
            text.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(text.toString(), text.indexOf(",GPS_L|") > 0);
        assertTrue(text.indexOf(",A_ACC|") > 0 && text.indexOf(",A_GYRO|") > 0 && text.indexOf(",SET_S|{4;") > 0);
    }
}
