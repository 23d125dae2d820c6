/*
 * Robolectric tests of heading output. NaviDirectionManager, started on a main-looper handler,
 * turns TestSensors events into sensor, GPS and combined navigation headings for a
 * TencentNaviDirectionListener, and switches to the GPS bearing once one arrives. Other tests
 * check SensorDirection's gyro integration, NaviDirectionManager.isChanged's threshold, the
 * magnetic state without gravity, accelerometer-gravity pairing in the pose detector and
 * MotionAxisDetector's confidence. Each test sends events and then calls TestSensors.run before it
 * asserts.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.map.geolocation.TencentNaviDirectionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NaviDirectionManagerTest {
    private final TestSensors sensors = new TestSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY);
    /**
     * The manager comes from getInstance, so tearDown removes the listener, stops the heading and
     * lets pending work run before the next test.
     */
    private final NaviDirectionManager manager = NaviDirectionManager.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        manager.removeNaviListener(null);
        manager.stopDirection();
        TestSensors.run(100);
    }

    @Test
    public void headingFromCompassThenGpsBearing() {
        manager.addNaviListener(new TencentNaviDirectionListener() {
            @Override
            public void onSensorDirectionChange(double direction, int accuracy) {
                // Directions are rounded to whole degrees by the format, so a heading of 90 with
                // accuracy 3 is recorded as "sensor 90 3".
                heard.add(String.format("sensor %.0f %d", direction, accuracy));
            }

            @Override
            public void onGpsBearingChange(double direction, int accuracy) {
                heard.add(String.format("gps %.0f %d", direction, accuracy));
            }

            @Override
            public void onNaviDirectionChange(double direction, int accuracy, String provider) {
                heard.add(String.format("navi %.0f %s", direction, provider));
            }
        });
        manager.startDirection(new Handler(Looper.getMainLooper()));
        manager.startNavi();
        // Flat, facing east: rotation of -90° about the vertical axis.
        sensors.send(Sensor.TYPE_ROTATION_VECTOR, 1L, 0f, 0f, -0.70710677f, 0.70710677f);
        sensors.send(Sensor.TYPE_GRAVITY, 1L, 0f, 0f, 9.81f);
        sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 1L, 0f, 22f, -40f);
        sensors.send(Sensor.TYPE_GYROSCOPE, 1L, 0f, 0f, 0f);
        TestSensors.run(600);
        assertTrue(heard.toString(), heard.contains("sensor 90 3"));
        // With no GPS bearing yet, the combined navigation heading takes the sensor's 90 degrees.
        assertTrue(heard.toString(), heard.contains("navi 90 sensor"));

        // What the fused location provider hands on for three moving GPS fixes bearing south.
        NaviDirection navi = manager.naviDirection;
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setTime(System.currentTimeMillis());
            fix.setSpeed(2f);
            fix.setAccuracy(4f);
            navi.locations.add(fix);
        }
        // The GPS bearing is set directly and then announced with message 6002. Its bundle keys
        // match the ones the handler reads.
        navi.gpsDirection.update(180, 3);
        // obtainMessage ties the message to the manager's handler, so sendToTarget queues it
        // there.
        Message message = manager.messageHandler.obtainMessage(6002);
        Bundle bundle = new Bundle();
        bundle.putDouble("gps_bearing", 180);
        bundle.putInt("gps_acc", 3);
        message.setData(bundle);
        message.sendToTarget();
        TestSensors.run(600);
        assertTrue(heard.toString(), heard.contains("gps 180 3"));
        // Once a GPS bearing is present, the combined heading switches to 180 from gps.
        assertTrue(heard.toString(), heard.contains("navi 180 gps"));
    }

    @Test
    public void gyroHeadingIntegratesTheVerticalRateOverEventTime() {
        SensorDirection direction = SensorDirection.getInstance();
        double[] gyroHeading = new double[1];
        direction.addSyncListener((heading, accuracy) -> gyroHeading[0] = heading);
        direction.start(new Handler(Looper.getMainLooper()));
        // The identity rotation (0, 0, 0, 1) starts the heading at 0.
        sensors.send(Sensor.TYPE_ROTATION_VECTOR, 1L, 0f, 0f, 0f, 1f);
        sensors.send(Sensor.TYPE_GRAVITY, 1L, 0f, 0f, 9.81f);
        // Turning clockwise at 90°/s, one gyro event for each 40 ms tick, for about one second.
        for (int i = 0; i < 27; i++) {
            // Event times step by 40 ms in nanoseconds, and a z rate of -pi/2 rad/s turns
            // clockwise at 90 degrees a second. The 27 events span 26 * 40 = 1040 ms, so about
            // 93.6 degrees, which is within the 5-degree tolerance of 90.
            sensors.send(Sensor.TYPE_GYROSCOPE, i * 40000000L, 0f, 0f, (float) (-Math.PI / 2));
            TestSensors.run(40);
        }
        direction.stop();
        // SensorDirection comes from getInstance, so the listener is removed so it does not stay
        // registered after the test.
        direction.listenersSync.clear();
        assertEquals(90, gyroHeading[0], 5);
    }

    @Test
    public void onlyChangesOverThreeDegreesOrOfAccuracyCount() {
        DirectionReading last = new DirectionReading();
        last.update(10, 3);
        DirectionReading current = new DirectionReading();
        current.update(13, 3);
        // 10 to 13 is exactly 3 degrees, which does not count; 14 is 4 degrees and does.
        assertFalse(NaviDirectionManager.isChanged(current, last));
        current.update(14, 3);
        assertTrue(NaviDirectionManager.isChanged(current, last));
        current.update(358, 3);
        last.update(1, 3);
        // 358 against 1 wraps around to a 3-degree change, so it does not count.
        assertFalse(NaviDirectionManager.isChanged(current, last));
        current.update(1, 2);
        // A change in accuracy from 3 to 2 counts even though the direction did not change.
        assertTrue(NaviDirectionManager.isChanged(current, last));
    }

    @Test
    public void magneticFieldWithoutGravityLeavesTheFieldInvalid() {
        manager.startDirection(new Handler(Looper.getMainLooper()));
        manager.startNavi();
        // no gravity reading yet, so no rotation matrix can be built from this field
        sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 1L, 0f, 22f, -40f);
        TestSensors.run(100);
        assertEquals(-999, NaviDirection.getMagneticState());
    }

    @Test
    public void poseDetectorPairsAccelerometerWithAFreshGravityEvent() {
        manager.startDirection(new Handler(Looper.getMainLooper()));
        manager.startNavi();
        // event times are nanoseconds since boot: 10 ms apart
        sensors.send(Sensor.TYPE_ACCELEROMETER, 1000000000L, 0f, 0f, 9.81f);
        sensors.send(Sensor.TYPE_GRAVITY, 1010000000L, 0f, 0f, 9.81f);
        TestSensors.run(100);
        // An index of 1 shows that one accelerometer sample entered the buffer after gravity
        // followed it 10 ms later.
        assertEquals(1, manager.poseDetector.accBuffer.index);
    }

    @Test
    public void aSteadyMotionAxisIsFullyConfident() {
        MotionAxisDetector detector = new MotionAxisDetector();
        detector.push(new float[]{1f, 1f, 1f});
        // Three equal components pushed once already give full confidence.
        assertEquals(1.0, detector.confidence(), 1e-9);
    }
}
