package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tencent.map.geolocation.loopback.TraceCollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs with DebugFlags on (the pom's pdr-trace execution sets location.debug). */
@RunWith(RobolectricTestRunner.class)
public class PdrTraceTest {
    @Test
    public void sessionFileIsFinishedAndEarlierTracesUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{1, 4, 2, 11}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        List<String> errors = new CopyOnWriteArrayList<>();
        LogCallbackHolder.setLogCallback(new LogCallback() {
            public void onLog(int level, String tag, String msg) {
                if (level == 6) {
                    errors.add(tag + ":" + msg);
                }
            }

            public void onLog(int level, String tag, String msg, Throwable e) {
            }
        });
        // A trace finished earlier waits in the trace folder until the network comes up.
        File traces = new File(app.getExternalFilesDir("data"), "p_c");
        traces.mkdirs();
        Files.write(new File(traces, "earlier.bak").toPath(), "#START".getBytes());
        TraceCollectorServer server = new TraceCollectorServer();
        server.start();
        PdrManager pdr = PdrManager.getInstance(app);
        assertEquals(0, pdr.startup());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The uploader deletes each file the server has taken.
        for (int i = 0; i < 50 && new File(traces, "earlier.bak").exists(); i++) {
            Thread.sleep(100);
        }
        server.stop();
        assertFalse(new File(traces, "earlier.bak").exists());
        assertEquals("#START", new String(server.received.get(0)));
        pdr.shutdown();
        File finished = new File(app.getExternalFilesDir("MapEva"), "LOG_PDR/p_c");
        for (int i = 0; i < 50 && !(finished.exists() && finished.list().length > 0); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // The session file is finished as name.enc and, as DebugFlags is on, moved to the debug folder.
        String[] names = finished.list();
        assertEquals(1, names.length);
        assertTrue(names[0].matches("\\d{8}_\\d{6}\\.enc"));
        // Its records are encrypted with the placeholder (empty) key, which AES refuses: nothing is written.
        assertEquals(0, new File(finished, names[0]).length());
        assertTrue(errors.contains("#GRIND#SosoLocUtils:encrypt failed"));
        // A restart before the ended session's delayed flush has run: each session still finishes its own file.
        Thread.sleep(1100);
        assertEquals(0, pdr.startup());
        pdr.shutdown();
        // Another second, so the next session's file has another name.
        Thread.sleep(1100);
        assertEquals(0, pdr.startup());
        pdr.shutdown();
        for (int i = 0; i < 50 && finished.list().length < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        names = finished.list();
        assertEquals(3, names.length);
        for (String name : names) {
            assertTrue(name, name.matches("\\d{8}_\\d{6}\\.enc"));
        }
    }
}
