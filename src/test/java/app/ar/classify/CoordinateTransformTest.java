/*
 * Checks that the local metre projection round-trips, and that the WGS-84 to GCJ-02 shift applies
 * only inside ChinaBorder.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformTest {
    @Test
    public void projectsToMetresAndBack() {
        double[] xy = new double[2];
        CoordinateTransform.projectToMeters(xy, 39.901, 116.402, 39.9, 116.4);
        // xy[0] is the north offset: 0.001° of latitude is about 111 m. xy[1] is the east offset:
        // 0.002° of longitude × about 111.3 km × cos 39.9° (0.767) is about 170.8 m.
        assertEquals(111.0, xy[0], 1.0);
        assertEquals(170.8, xy[1], 1.0);
        GeoPoint back = new GeoPoint();
        CoordinateTransform.metersToLatLngInto(back, xy[0], xy[1], 39.9, 116.4);
        assertEquals(39.901, back.latitude, 1e-9);
        assertEquals(116.402, back.longitude, 1e-9);
    }

    @Test
    public void shiftsToGcj02OnlyInsideChinaBorder() {
        assertTrue(ChinaBorder.contains(39.9, 116.4));
        assertFalse(ChinaBorder.contains(48.85, 2.35));
        GeoPoint p = new GeoPoint();
        CoordinateTransform.wgs84ToGcj02(p, 39.9, 116.4);
        assertEquals(39.9014, p.latitude, 2e-4);
        assertEquals(116.4062, p.longitude, 2e-4);
        CoordinateTransform.wgs84ToGcj02(p, 48.85, 2.35);
        // Outside the border the point comes back unchanged, so these checks use a tolerance of 0.
        assertEquals(48.85, p.latitude, 0);
        assertEquals(2.35, p.longitude, 0);
    }
}
