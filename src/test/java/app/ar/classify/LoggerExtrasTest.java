/*
 * Tests Logger helpers that attach raw data to a TencentLocation and a raw-data flag to a
 * TencentLocationRequest, then read them back, plus the WGS-84 to GCJ-02 conversion. The raw bytes
 * are a marshalled android Location parcel, which lets getRawGps rebuild the Location and
 * getLocationSource report its provider.
 */
package app.ar.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerExtrasTest {
    @Test
    public void extrasAnswerFromValuesSetThroughTheProxy() {
        assertNotEquals(-1, Logger.checkInsIllegalApp(RuntimeEnvironment.getApplication()));
        TencentLocation location = new TencentLocation() {
        };
        TencentLocationRequest request = new TencentLocationRequest() {
        };
        // Fresh anonymous instances carry nothing yet: both raw reads return null and the request
        // flag reads false.
        assertNull(Logger.getRawData(location));
        assertNull(Logger.getRawGps(location));
        assertFalse(Logger.isRequestRawData(request));

        Location gps = new Location("gps");
        gps.setLatitude(39.9);
        // The Location is written into a Parcel and marshalled to bytes, the form getRawGps
        // decodes. The parcel is recycled once its bytes are copied out.
        Parcel parcel = Parcel.obtain();
        gps.writeToParcel(parcel, 0);
        byte[] raw = parcel.marshall();
        parcel.recycle();
        // Both setters return the same instance they were given, so calls can be chained.
        assertSame(location, Logger.setRawData(location, raw));
        assertArrayEquals(raw, Logger.getRawData(location));
        assertEquals(39.9, Logger.getRawGps(location).getLatitude(), 0);
        assertEquals("gps", Logger.getLocationSource(location));
        assertSame(request, Logger.setRequestRawData(request, true));
        assertTrue(Logger.isRequestRawData(request));

        // The output array holds latitude then longitude. The call must return true and move the
        // latitude by more than 1e-4 degrees.
        double[] gcj = new double[2];
        assertTrue(Logger.wgs84ToGcj02(new double[]{39.9, 116.4}, gcj));
        assertNotEquals(39.9, gcj[0], 1e-4);
    }
}
