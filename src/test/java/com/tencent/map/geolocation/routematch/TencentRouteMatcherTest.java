/*
 * Tests TencentRouteMatcher through both back ends, which RouteMatchConfig.useAdapter selects, and
 * tests HmmModuleManager's deployment of model archives from assets. Each test builds a matcher
 * with start. tearDown destroys it, nulls the singleton by reflection and clears the static flags,
 * so the next test gets a fresh instance. Results reach the listener through the main looper,
 * which tests idle before asserting.
 */
package com.tencent.map.geolocation.routematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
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
import com.tencent.map.geolocation.shadows.ShadowNpdJNI;
import com.tencent.map.geolocation.shadows.ShadowRmJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TencentRouteMatcherTest {
    /**
     * Filled by the listener below. JUnit creates a new instance per test, so it starts out empty
     * each time.
     */
    private final List<MatchLocation> results = new ArrayList<>();
    private final PosMatchResultListener listener = results::add;
    private final TencentGeoLocation fix = new TencentGeoLocation(39.9, 116.4, 50, 90f, 10f, 5f, 1000L);
    private final OfflineRoadServer server = new OfflineRoadServer();
    private final ResourceConfig resConfig = new ResourceConfig();
    /**
     * Not final, so the model tests can swap in a context with prepared assets before calling
     * start.
     */
    private Context context = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ShadowRmJni.reset();
        ShadowNpdJNI.reset();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        TencentRouteMatcher.getInstance().removeMatchResultListener(listener);
        TencentRouteMatcher.getInstance().destroy();
        // destroy alone leaves the singleton in place. Nulling mInstance makes the next
        // getInstance build a new matcher.
        Field instance = TencentRouteMatcher.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RouteMatchConfig.useAdapter = false;
        RouteMatchAdapter.moduleLoaded = false;
        server.stop();
    }

    /**
     * The back-end flag is set before the matcher is obtained or initialised. The handler value 42
     * is checked later through getNPDHandler.
     */
    private TencentRouteMatcher start(boolean useAdapter) {
        RouteMatchConfig.useAdapter = useAdapter;
        TencentRouteMatcher matcher = TencentRouteMatcher.getInstance();
        LocationConfig config = new LocationConfig();
        resConfig.setNpdHandler(42);
        config.setResConfig(resConfig);
        config.setLocationPreference(new LocationPreference());
        matcher.init(context, config);
        matcher.setNaviType(NaviType.NAVIGATION);
        matcher.setRouteMode(RouteMode.CAR);
        matcher.addMatchResultListener(listener, Looper.getMainLooper());
        return matcher;
    }

    /**
     * One fix must give exactly one result, and that result carries the same fix object. The cache
     * must start with time, latitude and longitude, here "1000,39.9,116.4". The block id expected
     * from the NPD shadow packs the coordinates in hundredths of a degree: 39.9 becomes 3990 and
     * 116.4 becomes 11640, so 3990 * 100000 + 11640 = 399011640.
     */
    private void matchesFix(TencentRouteMatcher matcher) {
        matcher.setTencentGeoLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        MatchLocation result = results.get(0);
        assertSame(fix, result.getLastTencentGeoLocation());
        assertEquals(39.9, result.getRoadMatchResult().getMatchPos().getGcj02Pos().first, 1e-9);
        assertEquals(116.4, result.getOriginPos().getGcj02Pos().second, 1e-9);
        assertTrue(matcher.getCachedLocationStream().startsWith("1000,39.9,116.4"));
        assertEquals(42, matcher.getNPDHandler());
        assertTrue(ShadowNpdJNI.blocks.contains(3990 * 100000 + 11640));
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
        // A DataBus update with another key and payload must not produce a match result.
        DataBus.getDataBus().update(12, "{\"tMs\":1}".getBytes());
        matcher.removeMatchResultListener(listener);
        matcher.setTencentGeoLocation(fix);
        matcher.addMatchResultListener(listener, Looper.getMainLooper());
        matcher.destroy();
        matcher.setTencentGeoLocation(fix);
        // One idle at the end flushes everything posted, so an empty list covers all three cases:
        // the removed listener, the fix after destroy and the DataBus update.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusesNullContextAndIgnoresNullFix() {
        TencentRouteMatcher matcher = start(false);
        // init with a null context throws, while a null fix is dropped without a result or an
        // exception.
        assertThrows(IllegalArgumentException.class, () -> matcher.init(null, new LocationConfig()));
        matcher.setTencentGeoLocation(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    /** A context whose assets hold one archive under hmm/. */
    private Context withAssets(byte[] archive) throws Exception {
        // Writes a zip laid out like an APK with one entry, assets/hmm/hmm.zip. A fresh
        // AssetManager is then pointed at it through the hidden addAssetPath method.
        File apk = tmp.newFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
            zos.putNextEntry(new ZipEntry("assets/hmm/hmm.zip"));
            zos.write(archive);
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            // Returns itself so that code switching to the application context still sees these
            // assets.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * Writes the version text into all three entries, so "v1" and "v2" give archives with
     * different bytes and therefore different MD5s.
     */
    private static byte[] model(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"compilelist.txt", "routemap.xgb.model", "yaw_rules_for_hmm_yaw.xml"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(version.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void initDeploysTheModelArchives() throws Exception {
        File dir = tmp.newFolder();
        resConfig.setHmmModelPath(dir.getPath());
        context = withAssets(model("v1"));
        start(false);
        assertEquals("v1", read(dir, "routemap.xgb.model"));
        assertEquals("v1", read(dir, "yaw_rules_for_hmm_yaw.xml"));
    }

    @Test
    public void modelArchiveWithTheSameMd5IsLeftAlone() throws Exception {
        File dir = tmp.newFolder();
        resConfig.setHmmModelPath(dir.getPath());
        LocationConfig config = new LocationConfig();
        config.setResConfig(resConfig);
        Context v1 = withAssets(model("v1"));
        new HmmModuleManager().handleHmmModule(v1, config);
        // Edits a deployed file, so a second deployment of v1 would be visible if it happened.
        Files.write(new File(dir, "compilelist.txt").toPath(), "edited".getBytes());
        new HmmModuleManager().handleHmmModule(v1, config);
        assertEquals("edited", read(dir, "compilelist.txt"));
        // v2 changes the archive's MD5, so the files are extracted again.
        new HmmModuleManager().handleHmmModule(withAssets(model("v2")), config);
        assertEquals("v2", read(dir, "compilelist.txt"));
    }
}
