/*
 * Checks that the location selector, after a reset, prefers a fresh GPS fix over a network fix
 * more than two minutes old. It also checks that the selector writes the chosen fix's coordinates
 * and provider into the object passed to selectLocation.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectorTest {
    /**
     * Builds a test fix with a fixed 8 m accuracy, a timestamp ageMillis before now and the given
     * wifi count. For example, an ageMillis of 130000 gives a fix stamped 130 s in the past.
     */
    static ExtendedLocation fix(String provider, double lat, double lng, long ageMillis, int wifiCount) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis() - ageMillis);
        return new ExtendedLocation(l, wifiCount);
    }

    @Test
    public void recentGpsWinsOverStaleNetwork() {
        LocationSelector selector = LocationSelector.getInstance(RuntimeEnvironment.getApplication());
        // The selector comes from getInstance, so it is reset first; otherwise fixes added by
        // another test could change which fix wins.
        selector.reset();
        selector.addNetLocation(fix("network", 39.90, 116.30, 130000, 12));
        selector.addGpsLocation(fix("gps", 39.91, 116.31, 0, 0));

        // The result starts with the network coordinates. The assertions below can only pass if
        // selectLocation overwrote them with the GPS fix's values and set sourceProvider.
        ExtendedLocation result = fix("network", 39.90, 116.30, 0, 12);
        selector.selectLocation(result);
        assertEquals(39.91, result.getLatitude(), 1e-9);
        assertEquals(116.31, result.getLongitude(), 1e-9);
        assertEquals("gps", result.sourceProvider);
    }
}
