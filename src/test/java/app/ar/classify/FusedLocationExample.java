/*
 * Runs the fusion provider end to end under Robolectric and prints what it reports. The test
 * grants fine location and builds a client context whose listener prints each fused result, indoor
 * location and status message. It then starts the provider on the main looper, feeds it three
 * simulated GPS fixes through the shadow LocationManager, and stops it. A fix is only delivered
 * when the main looper is idled, so each printed line appears inside the loop rather than after
 * it.
 */
package app.ar.classify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

/**
 * The README's example of a caller's fused location, run under Robolectric by the README's example
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class FusedLocationExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application holds fine-location permission before the provider is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ClientContext clientContext = new ClientContext(app, new ClientContext.Listener() {
            @Override
            public void onFusionResult(FusionResult result) {
                System.out.printf(Locale.ENGLISH, "fused %s: %.5f,%.5f acc %.0f m%n", result.source,
                        result.location.getLatitude(), result.location.getLongitude(), result.location.getAccuracy());
            }

            @Override
            public void onIndoorLocation(ExtendedLocation location) {
                System.out.println("indoor: " + location);
            }

            @Override
            public void onMessage(Message message) {
                System.out.println("status: " + message.arg1 + "," + message.arg2 + " " + message.obj);
            }
        });

        FusionLocationProvider provider = new FusionLocationProvider(clientContext);
        Handler handler = new Handler(Looper.getMainLooper());
        // One main-looper handler fills both handler arguments, so every provider callback runs
        // only when the test idles the main looper.
        provider.start(handler, handler, false, true);

        // A few GPS fixes, as the GPS receiver would give them, walking north.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            // LocationManager gives GPS at most once a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Each pass adds 0.0001° of latitude, about 11 m north: 39.9042, then 39.9043, then
            // 39.9044.
            fix.setLatitude(39.9042 + i * 0.0001);
            fix.setLongitude(116.4074);
            fix.setAltitude(44);
            fix.setAccuracy(5);
            fix.setSpeed(1.4f);
            fix.setTime(System.currentTimeMillis());
            // Elapsed realtime comes from the Robolectric clock, so the fix's timestamp follows
            // the looper time advanced just above.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Idling delivers the simulated fix and any work the provider posts for it before the
            // next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Stopped at the end; FusionLocationProviderTest shows that fixes after stop give no fused
        // results.
        provider.stop();
    }
}
