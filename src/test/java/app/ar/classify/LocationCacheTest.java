/*
 * Tests LocationCache in two roles. Its static methods insert, query and delete TxCacheData rows
 * in the cache table. An instance clusters GpsInfo points: it judges compactness within 5 m,
 * whether a new point is near the last one, and an accuracy-weighted centre. A ClientContext is
 * created before any table call.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.map.geolocation.info.TxCacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {
    private static final String TABLE = "tencent_location_cache";

    @Test
    public void rowsAreInsertedQueriedAndDeleted() {
        new ClientContext(RuntimeEnvironment.getApplication());
        TxCacheData row = new TxCacheData();
        row.key = "cell-1";
        row.latitude = 39.9;
        row.longitude = 116.3;
        row.accuracy = 25f;
        row.time = 1234L;
        // A positive return means the row was inserted.
        assertTrue(LocationCache.insertObject(TABLE, TxCacheData.class, row) > 0);

        // Looking the row up by key returns it with its longitude and time intact.
        List<TxCacheData> rows = LocationCache.queryObjects(TABLE, null, TxCacheData.class, "key=?", new String[]{"cell-1"}, null);
        assertEquals(1, rows.size());
        assertEquals(116.3, rows.get(0).longitude, 1e-9);
        assertEquals(1234L, rows.get(0).time);

        assertTrue(LocationCache.deleteRows(TABLE, "key=?", new String[]{"cell-1"}));
        // After deleting by key, a query with no selection finds no rows.
        assertEquals(0, LocationCache.queryObjects(TABLE, null, TxCacheData.class, null, null, null).size());
    }

    @Test
    public void clusterIsCompactWithin5mAndCentreLeansToAccurateRecentPoints() {
        LocationCache cluster = new LocationCache();
        cluster.points.add(new GpsInfo(39.90000, 116.30000, 10, 0, 0, 0, 0));
        // The two points are 0.00002° apart, about 2.2 m, which is inside the 5 m limit.
        cluster.points.add(new GpsInfo(39.90002, 116.30000, 2, 0, 0, 0, 0));
        assertTrue(cluster.isCompact());
        // weights 1/10 and 1/2: the centre sits 5/6 of the way to the accurate point
        assertEquals(39.90000 + 0.00002 * 5 / 6, cluster.computeCenter().latitude, 1e-9);

        // isNear compares against lastPoint, so that is set to the newest point first.
        cluster.lastPoint = cluster.points.getLast();
        // A point 0.0001° further north, about 11 m away, is not near, and once added it makes the
        // cluster no longer compact.
        assertFalse(cluster.isNear(new GpsInfo(39.9001, 116.3, 5, 0, 0, 0, 0)));
        cluster.points.add(new GpsInfo(39.9001, 116.3, 5, 0, 0, 0, 0));
        assertFalse(cluster.isCompact());
    }

    @Test
    public void unknownAccuracyWeighsLikeOneMetre() {
        LocationCache cluster = new LocationCache();
        cluster.points.add(new GpsInfo(39.90000, 116.30000, -1, 0, 0, 0, 0));
        cluster.points.add(new GpsInfo(39.90002, 116.30000, 1, 0, 0, 0, 0));
        // accuracy -1 counts as 1 m, so both points weigh the same and the centre is their midpoint
        assertEquals(39.90001, cluster.computeCenter().latitude, 1e-9);
    }
}
