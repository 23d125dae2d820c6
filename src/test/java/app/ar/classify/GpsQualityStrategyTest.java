/*
 * Tests the GpsQualityStrategy checks against a server altitude reference. A reply with height 50
 * and std 5 passes through AltitudeResponseHandler into an EvaluateListener, and that listener's
 * strategy then gets a ten-fix track. The track is asserted against the time span, altitude jump
 * and distance consistency checks. A reply 11 s old makes the time span check return -4.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsQualityStrategyTest {
    private static Location fix(long time, double lat, double lon, double alt) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setSpeed(1.1f);
        return location;
    }

    private static GpsQualityStrategy strategyWithReply() {
        EvaluateListener listener = new EvaluateListener() {
            @Override
            public void onEvent(int what, Object obj) {
            }
        };
        // Handling the reply sets the reference on the listener's gpsQuality, which is why the
        // strategy is read from the listener afterwards.
        new AltitudeResponseHandler(listener.new Callback()).onData("{\"err\":0,\"height\":50,\"std\":5}");
        GpsQualityStrategy strategy = listener.gpsQuality;
        // walking north at 1.1 m/s, then a fix 500 m east and 350 m higher
        for (int i = 0; i < 9; i++) {
            // 1e-5° of latitude per second is about 1.1 m, matching the 1.1 m/s speed.
            strategy.locations.add(fix(i * 1000L, 40.0 + i * 1e-5, 116.0, 50));
        }
        // 0.006° of longitude at 40° N is about 510 m, and the altitude rises from 50 m to 400 m.
        strategy.locations.add(fix(9000L, 40.0 + 9e-5, 116.006, 400));
        return strategy;
    }

    @Test
    public void checksAltitudeAndTrackAgainstTheServerReference() {
        GpsQualityStrategy strategy = strategyWithReply();
        // On this track the time span check gives 5, the altitude jump check 1 and the distance
        // check -1.
        assertEquals(5, strategy.checkTimeSpan());
        assertEquals(1, strategy.checkAltitudeJump());
        assertEquals(-1, strategy.checkDistanceConsistency());
    }

    @Test
    public void oldServerReplyStopsTheChecks() {
        GpsQualityStrategy strategy = strategyWithReply();
        strategy.lastUpdateTime = System.currentTimeMillis() - 11000;
        assertEquals(-4, strategy.checkTimeSpan());
    }
}
