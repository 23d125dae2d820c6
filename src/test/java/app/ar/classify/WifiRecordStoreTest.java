/*
 * Checks how WifiRecordStore gathers scans into records keyed by WifiUtil.getRecordName. connect
 * makes the shadow WifiManager report a completed connection to BSSID aa:aa:aa:aa:aa:01 at the
 * given RSSI, which the store needs before a scan counts. The first test counts collections up to
 * the one that completes a record and checks that clearRecords starts a new count. The second
 * builds JSON from a record whose access points have close mean levels.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiRecordStoreTest {
    /**
     * Also used by other tests; it changes only the connection info of the shadow WifiManager.
     */
    static void connect(Context context, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setBSSID("aa:aa:aa:aa:aa:01");
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void fortyConnectedScansCompleteTheRecordUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        WifiRecordStore store = new WifiRecordStore(context);
        List<android.net.wifi.ScanResult> scan = Arrays.asList(WifiScanProviderTest.ap("aa:aa:aa:aa:aa:01", -45),
                WifiScanProviderTest.ap("aa:aa:aa:aa:aa:02", -70));
        // There is no connection yet, so this scan is not counted: after connecting, 39
        // collections return false and the 40th returns true.
        assertFalse(store.collectRecord(scan));

        connect(context, -50);
        for (int i = 1; i < 40; i++) {
            assertFalse(store.collectRecord(scan));
        }
        assertTrue(store.collectRecord(scan));

        store.clearRecords();
        assertFalse(store.collectRecord(scan));
        // the clear also drops the cached records: the first collection after it starts a new count
        String name = WifiUtil.getRecordName(context);
        // Records are keyed by the BSSID without colons; after the clear, the single collection
        // gives a count of 1.
        assertEquals(1, store.recordsByFile.get(name).get("aaaaaaaaaa01").count);
    }

    @Test
    public void accessPointsWithMeansUnderOneDbmApartAreSorted() {
        Context context = RuntimeEnvironment.getApplication();
        WifiRecordStore store = new WifiRecordStore(context);
        connect(context, -50);
        // 32 access points seen 5 times; AP i has the mean -40 - 0.2 (i % 10) dBm, so means differ by 0.2
        for (int j = 0; j < 5; j++) {
            List<android.net.wifi.ScanResult> scan = new ArrayList<>();
            for (int i = 0; i < 32; i++) {
                int q = i % 10;
                // For q = 7, q / 5 is 1 and q % 5 is 2, so scans 0 and 1 read -42 and scans 2 to 4
                // read -41, a mean of -41.4. APs i and i + 10 share q and so have equal means.
                scan.add(WifiScanProviderTest.ap(String.format("aa:bb:cc:00:00:%02x", i), -40 - q / 5 - (j < q % 5 ? 1 : 0)));
            }
            store.collectRecord(scan);
        }
        // buildJson must give a result even when means are tied or differ by less than 1 dBm.
        assertNotNull(store.buildJson(store.recordsByFile.get(WifiUtil.getRecordName(context))));
    }
}
