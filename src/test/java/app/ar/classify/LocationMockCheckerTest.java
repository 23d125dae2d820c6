/*
 * Tests the codes LocationMockChecker returns: 0 for a plain GPS fix, 1 for a fix flagged as mock,
 * and 3 for a jump of over 100 m once isOutdoor is false. setUp enables the GPS provider on the
 * shadow LocationManager before building the checker.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationMockCheckerTest {
    private LocationMockChecker checker;

    @Before
    public void setUp() {
        ClientContext cc = new ClientContext(RuntimeEnvironment.getApplication());
        shadowOf(cc.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        checker = new LocationMockChecker(cc);
    }

    private static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(116.3);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 1);
        return l;
    }

    @Test
    public void realFixPassesAndMockProviderFixIsMock() {
        assertEquals(0, checker.detectMock(fix(39.9)));
        Location mock = fix(39.9);
        mock.setMock(true);
        assertEquals(1, checker.detectMock(mock));
    }

    @Test
    public void jumpOver100mIsMockOnlyIndoors() {
        // The previous fix is at 39.9; the next one is 0.002° north, about 222 m away.
        checker.lastLocation = fix(39.9);
        Location jumped = fix(39.902);
        // Left as it was built, the checker returns 0 for the jump.
        assertEquals(0, checker.detectMock(jumped));
        checker.isOutdoor = false;
        // With isOutdoor false, the same jump returns 3.
        assertEquals(3, checker.detectMock(jumped));
    }
}
