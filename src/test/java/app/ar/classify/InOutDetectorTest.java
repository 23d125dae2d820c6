/*
 * Tests the indoor/outdoor verdict InOutDetector gives from single sources: GPS speed, speed
 * together with a vehicle activity, a Wi-Fi scan, a connected WLAN, and the light sensor. setUp
 * clears two static singletons by reflection and creates a ClientContext for this test's
 * application. It then adds a light sensor and starts the detector. Each verdict is read after
 * running the in_out_thread looper and advancing it one second. The tests expect result 1 for
 * outdoor and 0 for indoor, with resultSrc naming the deciding source.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InOutDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private Sensor light;
    private InOutDetector detector;
    private Looper looper;

    @Before
    public void setUp() throws Exception {
        // the detector is a process-wide singleton; each test gets one bound to its own application
        Field instance = InOutDetector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app makes the library's context, which is what lets the detector reach its sensors
        Field appContext = AppContext.class.getDeclaredField("context");
        appContext.setAccessible(true);
        appContext.set(null, null);
        new ClientContext(context);
        sensors = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        detector = InOutDetector.getInstance(context);
        detector.start();
        // acquire is paired with the release in tearDown.
        looper = HandlerThreadManager.acquire("in_out_thread").getLooper();
    }

    @After
    public void tearDown() {
        HandlerThreadManager.release("in_out_thread");
        detector.stop();
    }

    /**
     * idle runs the queued work, and the extra second lets work delayed on that looper run before
     * the result is read.
     */
    private InOutEvent resultAfterOneSecond() {
        shadowOf(looper).idle();
        shadowOf(looper).idleFor(Duration.ofSeconds(1));
        return detector.getResult();
    }

    private static Location fix(float speed) {
        Location fix = new Location("gps");
        fix.setSpeed(speed);
        fix.setAccuracy(10f);
        fix.setAltitude(40);
        fix.setBearing(90f);
        return fix;
    }

    @Test
    public void fastFixIsOutdoor() {
        // A 5 m/s fix under source 8 alone is enough for outdoor, decided by speed.
        detector.dispatchSource(8, fix(5f));

        InOutEvent event = resultAfterOneSecond();
        assertEquals(1, event.result);
        assertEquals("speed", event.resultSrc);
    }

    @Test
    public void slowFixInAVehicleIsOutdoor() {
        // At 3 m/s the verdict comes from the activity sent under source 6, type 3 with confidence
        // 0.95, and the source is vehicle.
        detector.dispatchSource(8, fix(3f));
        detector.dispatchSource(6, new ArData2(3, 0.95));

        InOutEvent event = resultAfterOneSecond();
        assertEquals(1, event.result);
        assertEquals("vehicle", event.resultSrc);
    }

    @Test
    public void wifiAloneFallsBackToTheWifiModel() {
        ArrayList<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight access points at -60 dBm; with no other source the Wi-Fi model answers indoor.
            scan.add(WifiScanProviderTest.ap("aa:aa:aa:aa:aa:0" + i, -60));
        }
        detector.dispatchSource(1, scan);

        InOutEvent event = resultAfterOneSecond();
        assertEquals(0, event.result);
        assertEquals("Wf", event.resultSrc);
    }

    @Test
    public void brightLightIsOutdoorAndConnectedWlanIndoor() {
        // With only a connected WLAN at -60 dBm, the verdict is indoor by wlan.
        WifiRecordStoreTest.connect(context, -60);
        InOutEvent event = resultAfterOneSecond();
        assertEquals(0, event.result);
        assertEquals("wlan", event.resultSrc);

        // 20000 lux from the light sensor then outweighs the connected WLAN and gives outdoor.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{20000f}).build());
        event = resultAfterOneSecond();
        assertEquals(1, event.result);
        assertEquals("light", event.resultSrc);
    }
}
