/*
 * Tests IndoorRoadDataManager in three ways: the codes its download callbacks get, how it parses
 * saved barricade and floor files, and the version IndoorRoadFiles tags on a saved archive. The
 * download test runs against a local loopback server holding one building. The file tests write
 * their inputs under the application's external data folder, which the manager is given as root.
 */
package app.ar.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.map.geolocation.loopback.IndoorRoadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IndoorRoadDataManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final IndoorRoadDataManager manager = IndoorRoadDataManager.getInstance();

    @Test
    public void downloadAnswersEmptyServerWithCode1AndRefusesSecondWithCode4() throws Exception {
        // The server holds building B1 with value 2 and three data bytes.
        IndoorRoadServer server = new IndoorRoadServer("ENCRYPTION_KEY_PLACEHOLDER");
        server.put("B1", 2, new byte[]{1, 2, 3});
        server.start();
        try {
            // The callbacks arrive asynchronously, so codes go through a blocking queue and each
            // poll waits up to 10 s.
            BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
            // The request for B2 is started from inside the B1 callback and is expected to get
            // code 4.
            assertTrue(manager.downloadIndoorData(ctx, "B1", (code, message) -> {
                codes.add(code);
                manager.downloadIndoorData(ctx, "B2", (code2, message2) -> codes.add(code2));
            }));
            // AES refuses the placeholder key: the request goes out empty and the answer is empty
            assertEquals(Integer.valueOf(1), codes.poll(10, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(4), codes.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsSavedBuildingData() throws IOException {
        File root = ctx.getExternalFilesDir("data");
        File dir = new File(root, "indoor_road_data/B7_3");
        dir.mkdirs();
        // Origin 10.5,20.5 and grid 2 by 4, then one line per row. Each row alternates runs of
        // false and true, starting with false: 1,2,1 gives F,T,T,F, and 0,3 gives T,T,T with the
        // last cell left false.
        Files.write(new File(dir, "BAR").toPath(), "10.5,20.5\n2,4\n1,2,1\n0,3\n".getBytes());
        // Two floors, F1 at 0.0 and F2 at 4.5, each written as name;value;pair.
        Files.write(new File(dir, "FLG").toPath(), "F1;0.0;1,2\nF2;4.5;3,4\n".getBytes());

        BarricadeData barricade = manager.getBarricade(root, "B7", "BAR");
        assertEquals(10.5, barricade.originX, 0);
        assertArrayEquals(new int[]{2, 4}, barricade.gridSize);
        assertArrayEquals(new boolean[]{false, true, true, false}, barricade.barricades[0]);
        assertArrayEquals(new boolean[]{true, true, true, false}, barricade.barricades[1]);
        MetricSet floors = manager.getFloorGrid(root, "B7");
        assertEquals(2, floors.entries.size());
        assertEquals(4.5, floors.toMap().get("F2"), 0);
    }

    @Test
    public void savedArchiveListingItsFolderFirstIsTaggedWithItsVersion() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A single byte 5 is written ahead of the zip data; saveData is also given 5, and the
        // version read back for B9 is 5.
        bytes.write(5);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The folder entry B9/ comes first, before the file inside it.
            zip.putNextEntry(new ZipEntry("B9/"));
            zip.putNextEntry(new ZipEntry("B9/BAR"));
            zip.write("10.5,20.5\n".getBytes());
        }
        IndoorRoadFiles.saveData(ctx, bytes.toByteArray(), 5);
        assertEquals(5, IndoorRoadFiles.getDataVersion(ctx, "B9"));
    }
}
