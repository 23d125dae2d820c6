/*
 * Runs route matching end to end and prints the results instead of asserting them. It starts the
 * offline road server and initialises the singleton matcher with a config whose HMM model path is
 * the app's files directory. It then sets navigation type and car mode and registers a listener on
 * the main looper. Three fixes are fed in, the cached location stream is printed, and everything
 * is taken down in reverse order.
 */
package com.tencent.map.geolocation.routematch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.loopback.OfflineRoadServer;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.map.geolocation.routematch.bean.init.LocationPreference;
import com.tencent.map.geolocation.routematch.bean.init.NaviType;
import com.tencent.map.geolocation.routematch.bean.init.ResourceConfig;
import com.tencent.map.geolocation.routematch.bean.init.RouteMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of route matching as an app uses it (not part of the test suite):
 * mvn -q -B -o test -Dtest=RouteMatchExample
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMatchExample {
    @Test
    public void run() throws Exception {
        OfflineRoadServer server = new OfflineRoadServer();
        server.start();
        LocationConfig config = new LocationConfig();
        ResourceConfig resources = new ResourceConfig();
        // The resource config carries the model path, and it has to be attached to the
        // LocationConfig before init reads it.
        resources.setHmmModelPath(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        config.setResConfig(resources);
        config.setLocationPreference(new LocationPreference());
        TencentRouteMatcher matcher = TencentRouteMatcher.getInstance();
        // init comes before setNaviType, setRouteMode and the listener, the same order that
        // TencentRouteMatcherTest's start helper uses.
        matcher.init(RuntimeEnvironment.getApplication(), config);
        matcher.setNaviType(NaviType.NAVIGATION);
        matcher.setRouteMode(RouteMode.CAR);
        PosMatchResultListener listener = result -> System.out.println("matched "
                + result.getRoadMatchResult().getMatchPos().getGcj02Pos()
                + " road course " + result.getRoadMatchResult().getRoadDir()
                + " for " + result.getLastTencentGeoLocation());
        // Results are posted to the main looper, so under Robolectric they appear only when that
        // looper is idled on each pass.
        matcher.addMatchResultListener(listener, Looper.getMainLooper());
        for (int i = 0; i < 3; i++) {
            // Each fix is 0.0001 degrees further north and 1000 ms later. For example, i = 2 gives
            // latitude 39.9002 at 2000 ms, with the other arguments fixed.
            matcher.setTencentGeoLocation(new TencentGeoLocation(39.9 + i * 0.0001, 116.4, 50, 45f, 11f, 5f, 1000L * i));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("cached fixes: " + matcher.getCachedLocationStream());
        // The listener is removed before destroy, and the server is stopped last.
        matcher.removeMatchResultListener(listener);
        matcher.destroy();
        server.stop();
    }
}
