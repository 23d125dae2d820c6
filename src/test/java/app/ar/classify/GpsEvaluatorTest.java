/*
 * Tests GpsEvaluator by posting messages to its worker thread. Fixes go under code 10004, GPS
 * status with an s_time bundle under 10001, NMEA sentences under 10005 and GNSS measurements under
 * 10007; a 10006 command is posted after the model file is written. Output goes to a main-looper
 * handler that records each message as what:obj. idle() runs the evaluator's thread and then the
 * main looper, so the records exist before assertions run. The device and client ids set in setUp
 * open every record.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsEvaluatorTest {
    private final List<String> out = new ArrayList<>();
    private GpsEvaluator evaluator;
    private long now;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        ClientContext context = new ClientContext(app);
        context.identity = new ClientContext.Identity("client1", "device1");
        evaluator = new GpsEvaluator(context);
        // Replaces the evaluator's output handler, so every record it sends lands in out in the
        // order it was sent.
        evaluator.outputHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                out.add(m.what + ":" + m.obj);
            }
        };
        evaluator.start();
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        evaluator.stop();
    }

    /**
     * Satellites get svid 1 upward, CN0 40, elevation 20° plus 15° per satellite and azimuth 70°
     * per satellite, and every one is marked used in fix.
     */
    private static GpsStatus status(int satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < satellites; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 40f, 20f + 15f * i, 70f * i,
                    true, true, true, false, 0f, false, 0f);
        }
        // GpsStatus.create wraps the built GnssStatus in the older status type that message 10001
        // carries.
        return GpsStatus.create(builder.build(), 0);
    }

    private void fix(long time) {
        Location location = new Location("gps");
        location.setTime(time);
        // Latitude grows 1e-8° per millisecond from now, so fixes a second apart are about 1.1 m
        // apart, matching the 1.1 m/s speed.
        location.setLatitude(40.0 + (time - now) * 1e-8);
        location.setLongitude(116.0);
        location.setSpeed(1.1f);
        evaluator.postMessageWithData(10004, location, 1, new Bundle());
    }

    private void status(int satellites, long sTime) {
        Bundle bundle = new Bundle();
        // s_time is the status time that the second test compares with the last fix's time.
        bundle.putLong("s_time", sTime);
        evaluator.postMessageWithData(10001, status(satellites), 0, bundle);
    }

    private void idle() {
        // The evaluator's thread runs first, so the output messages it posts are queued before the
        // main looper drains them.
        shadowOf(evaluator.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void givesVerdictAndRecordsFromStatusFixesNmeaAndModel() throws Exception {
        // one tree: mean SNR / 100 <= 0.2 gives leaf -3, else leaf 3
        File model = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("data"), "m_g_e/x_p");
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), "[[[1,1,2,0.2,0],[0,0,0,0,-3],[0,0,0,0,3]]]".getBytes(StandardCharsets.UTF_8));
        // Posted first, so it is handled on the evaluator's thread ahead of the fixes and status
        // that follow.
        evaluator.postCommand(10006);
        fix(now - 1000);
        fix(now);
        status(5, now);
        evaluator.postMessage(10005, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setSvid(7);
        measurement.setCn0DbHz(38.5);
        evaluator.postMessage(10007, new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(measurement).build());
        idle();

        SignInfo info = evaluator.getGpsSignInfo();
        assertEquals(99, info.index);
        assertEquals("93", info.label);
        // Record 0 is of kind L and record 2 of kind D; the D record carries label 93 and the pair
        // 5,5 from the five-satellite status.
        assertTrue(out.get(0).startsWith("10013:device1|client1|L|"));
        assertTrue(out.get(2).startsWith("10013:device1|client1|D|"));
        assertTrue(out.get(2).contains("|93|5,5|"));
        // The NMEA sentence is echoed in a 10016 record without its trailing CR LF.
        assertTrue(out.get(3).startsWith("10016:device1|client1|") && out.get(3).endsWith(",GPS_N|$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
        // The measurement record holds svid 7 and CN0 38.5 written to six decimals.
        assertTrue(out.get(4), out.get(4).startsWith("10016:device1|client1|") && out.get(4).contains(",GNSS_Mea|GnssClock,")
                && out.get(4).contains(";1;0,7,38.500000,"));
    }

    @Test
    public void statusIsEvaluatedOnlyNearTheLastFixWithFourSatellites() {
        fix(now);
        // A status 5 s after the last fix is not evaluated, so the label stays at -1000.
        status(5, now + 5000);
        idle();
        assertEquals("-1000", evaluator.getGpsSignInfo().label);

        // Three satellites at the fix time still leave the label at -1000.
        status(3, now);
        idle();
        assertEquals("-1000", evaluator.getGpsSignInfo().label);

        // Four satellites at the fix time are evaluated and give label 93.
        status(4, now);
        idle();
        assertEquals("93", evaluator.getGpsSignInfo().label);
    }
}
