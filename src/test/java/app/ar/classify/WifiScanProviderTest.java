/*
 * Drives WifiScanProvider through a ClientContext whose listener stores each WifiScan and a copy
 * of each Message. setUp sets the secure location mode to high accuracy before creating the
 * provider. The tests call start, trigger a WifiManager broadcast with the broadcast helper, and
 * inspect the scans, the messages and the main looper's scheduled tasks. One test checks removal
 * of duplicates and invalid entries plus the end of rescheduling on stop; the other checks that
 * disabled Wi-Fi produces a status message and no scan.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScanProviderTest {
    private final List<WifiScan> scans = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ClientContext host;
    private WifiScanProvider provider;

    @Before
    public void setUp() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        host = new ClientContext(RuntimeEnvironment.getApplication(), new ClientContext.Listener() {
            @Override
            public void onWifiScan(WifiScan scan) {
                scans.add(scan);
            }

            @Override
            public void onMessage(Message msg) {
                // A copy is kept because a Message can be recycled once it has been handled; the
                // copy keeps what, arg1 and arg2.
                messages.add(Message.obtain(msg));
            }
        });
        provider = new WifiScanProvider(host);
    }

    /**
     * Builds a bare ScanResult with only BSSID, SSID and level set; WifiRecordStoreTest uses it
     * too.
     */
    static ScanResult ap(String bssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = "ap";
        r.level = level;
        return r;
    }

    private void broadcast(String action) {
        // Idling before the send lets any pending work on the main looper finish first; idling
        // after lets the receivers run.
        shadowOf(Looper.getMainLooper()).idle();
        host.context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanIsPostedWithoutDuplicatesAndStopEndsScanning() {
        // Four results: aa:aa:aa:aa:aa:01 twice (-50 and -60), 02:00:00:00:00:00, and
        // aa:aa:aa:aa:aa:02. Only two come through: the first 01 entry at -50, then 02.
        shadowOf(host.wifiManager).setScanResults(Arrays.asList(ap("aa:aa:aa:aa:aa:01", -50),
                ap("aa:aa:aa:aa:aa:01", -60), ap("02:00:00:00:00:00", -40), ap("aa:aa:aa:aa:aa:02", -70)));
        provider.start(main, main, false, false);
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        assertEquals(1, scans.size());
        List<ScanResult> got = scans.get(0).scans;
        assertEquals(2, got.size());
        assertEquals(-50, got.get(0).level);
        assertEquals("aa:aa:aa:aa:aa:02", got.get(1).BSSID);
        // A nonzero next task time shows that another scan was scheduled on the main looper; after
        // stop nothing is left scheduled.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        provider.stop();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void wifiOffGivesStatusZeroAndNoScan() {
        // With Wi-Fi disabled and background scanning unavailable, no scan may start, so the last
        // scan time must stay as it was.
        host.wifiManager.setWifiEnabled(false);
        shadowOf(host.wifiManager).setIsScanAlwaysAvailable(false);
        long lastScan = WifiUtil.lastScanTime();
        provider.start(main, main, false, false);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);

        assertEquals(lastScan, WifiUtil.lastScanTime());
        // Checks the last message the host received; its what, arg1 and arg2 must match the values
        // asserted below.
        Message status = messages.get(messages.size() - 1);
        assertEquals(12999, status.what);
        assertEquals(12001, status.arg1);
        assertEquals(0, status.arg2);
        provider.stop();
    }
}
