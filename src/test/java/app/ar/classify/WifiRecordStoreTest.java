package app.ar.classify;

import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiRecordStoreTest {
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
        assertFalse(store.collectRecord(scan));

        connect(context, -50);
        for (int i = 1; i < 40; i++) {
            assertFalse(store.collectRecord(scan));
        }
        assertTrue(store.collectRecord(scan));

        store.clearRecords();
        assertFalse(store.collectRecord(scan));
    }
}
