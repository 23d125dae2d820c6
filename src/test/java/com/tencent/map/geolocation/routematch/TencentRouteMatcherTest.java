package com.tencent.map.geolocation.routematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ar.classify.RouteMatchAdapter;
import app.ar.classify.RouteMatchConfig;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.DataBus;
import com.tencent.map.geolocation.loopback.OfflineRoadServer;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.callback.MatchLocation;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.map.geolocation.routematch.bean.init.LocationPreference;
import com.tencent.map.geolocation.routematch.bean.init.NaviType;
import com.tencent.map.geolocation.routematch.bean.init.ResourceConfig;
import com.tencent.map.geolocation.routematch.bean.init.RouteMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TencentRouteMatcherTest {
    private final List<MatchLocation> results = new ArrayList<>();
    private final PosMatchResultListener listener = results::add;
    private final TencentGeoLocation fix = new TencentGeoLocation(39.9, 116.4, 50, 90f, 10f, 5f, 1000L);
    private final OfflineRoadServer server = new OfflineRoadServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        TencentRouteMatcher.getInstance().removeMatchResultListener(listener);
        TencentRouteMatcher.getInstance().destroy();
        Field instance = TencentRouteMatcher.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RouteMatchConfig.useAdapter = false;
        RouteMatchAdapter.moduleLoaded = false;
        server.stop();
    }

    private TencentRouteMatcher start(boolean useAdapter) {
        RouteMatchConfig.useAdapter = useAdapter;
        TencentRouteMatcher matcher = TencentRouteMatcher.getInstance();
        LocationConfig config = new LocationConfig();
        config.setResConfig(new ResourceConfig());
        config.setLocationPreference(new LocationPreference());
        matcher.init(RuntimeEnvironment.getApplication(), config);
        matcher.setNaviType(NaviType.NAVIGATION);
        matcher.setRouteMode(RouteMode.CAR);
        matcher.addMatchResultListener(listener, Looper.getMainLooper());
        return matcher;
    }

    private void matchesFix(TencentRouteMatcher matcher) {
        matcher.setTencentGeoLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        MatchLocation result = results.get(0);
        assertSame(fix, result.getLastTencentGeoLocation());
        assertEquals(39.9, result.getRoadMatchResult().getMatchPos().getGcj02Pos().first, 1e-9);
        assertEquals(116.4, result.getOriginPos().getGcj02Pos().second, 1e-9);
        assertTrue(matcher.getCachedLocationStream().startsWith("1000,39.9,116.4"));
    }

    @Test
    public void proxyMatchesEachFix() {
        matchesFix(start(false));
    }

    @Test
    public void adapterMatchesEachFix() {
        matchesFix(start(true));
    }

    @Test
    public void noResultAfterRemoveOrDestroyOrForAnotherPayload() {
        TencentRouteMatcher matcher = start(false);
        DataBus.getDataBus().update(12, "{\"tMs\":1}".getBytes());
        matcher.removeMatchResultListener(listener);
        matcher.setTencentGeoLocation(fix);
        matcher.addMatchResultListener(listener, Looper.getMainLooper());
        matcher.destroy();
        matcher.setTencentGeoLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusesNullContextAndIgnoresNullFix() {
        TencentRouteMatcher matcher = start(false);
        assertThrows(IllegalArgumentException.class, () -> matcher.init(null, new LocationConfig()));
        matcher.setTencentGeoLocation(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
