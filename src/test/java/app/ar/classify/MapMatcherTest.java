/*
 * Tests MapMatcher on a route published through ModuleRegistry. The helper registers an event
 * listener, publishes a three-point route, cuts the registry's positions into road segments with
 * RoadGeometry and loads them into a new matcher. Each test feeds positions with update and reads
 * the match from predict at the same time. The first test also checks the events raised when the
 * route is published and cleared.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Road matching on the route published on ModuleRegistry. */
@RunWith(RobolectricTestRunner.class)
public class MapMatcherTest {

    /** A route north from (48.85, 2.35), cut as the tracker cuts it; x is north, y east (m). */
    private static MapMatcher matcherOnPublishedRoute(List<Integer> events) {
        // The listener packs each event as type * 10 + data. The later [13, 12] therefore reads as
        // type 1 with data 3, then type 1 with data 2.
        ModuleRegistry.register((type, data) -> events.add(type * 10 + (Integer) data));
        // The points are 0.001 degrees of latitude apart, about 111 m each, so the route runs
        // about 222 m north.
        ModuleRegistry.setNaviRoute(Arrays.asList(new GeoPoint(48.85, 2.35), new GeoPoint(48.851, 2.35), new GeoPoint(48.852, 2.35)), 1);
        ArrayList<RoadGeometry.RoadSegment> segments = new ArrayList<>();
        // Segments are cut around the route's first point, so x and y are metres from (48.85,
        // 2.35).
        RoadGeometry.buildSegments(segments, ModuleRegistry.positions, 48.85, 2.35, 10.0);
        MapMatcher matcher = new MapMatcher();
        matcher.reset(segments);
        return matcher;
    }

    @Test
    public void positionsSnapToThePublishedRoute() {
        List<Integer> events = new ArrayList<>();
        MapMatcher matcher = matcherOnPublishedRoute(events);
        // The position is 40 m north and 15 m east of the start. The match must drop the east
        // offset to 0 and report a bearing of 0, along the northbound road.
        matcher.update(1000L, 40.0, 15.0, 5.0, 10.0, 0.0);
        MatchOutput match = matcher.predict(1000L);
        assertEquals(40.0, match.x, 10.0);
        assertEquals(0.0, match.y, 1e-6);
        assertEquals(0.0, match.bearing, 1e-6);

        ModuleRegistry.setNaviRoute(null, 0);
        // Clearing the route raises the second event and sets the registry's positions to null.
        assertEquals(Arrays.asList(13, 12), events);
        assertNull(ModuleRegistry.positions);
    }

    @Test
    public void aPointOffTheRoadIsNotMatched() {
        MapMatcher matcher = matcherOnPublishedRoute(new ArrayList<>());
        // 80 m east of the road is too far to match, so predict returns null.
        matcher.update(1000L, 40.0, 80.0, 5.0, 10.0, 0.0);
        assertNull(matcher.predict(1000L));
    }

    @Test
    public void theMatchFollowsTheCarIntoTheNextSegment() {
        MapMatcher matcher = matcherOnPublishedRoute(new ArrayList<>());
        MatchOutput match = null;
        for (int s = 0; s <= 6; s++) {   // north from 90 m to 150 m at 10 m/s; the first segment ends at 111 m
            matcher.update(1000L * (s + 1), 90.0 + 10.0 * s, 0.0, 5.0, 10.0, 0.0);
            match = matcher.predict(1000L * (s + 1));
        }
        // After crossing the 111 m boundary, the match must still track the car near its last
        // position of 150 m instead of stopping at the end of the first segment.
        assertEquals(150.0, match.x, 10.0);
        ModuleRegistry.setNaviRoute(null, 0);
    }
}
