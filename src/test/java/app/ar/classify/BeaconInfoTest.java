/*
 * Checks that BeaconInfo.parseAdvertisement accepts a raw advertisement only when bytes 7-8 hold
 * the iBeacon prefix, and that toJsonArray writes the device's MAC, major, minor and RSSI.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BeaconInfoTest {
    /** flags AD (3 bytes), then the manufacturer AD with the iBeacon prefix 0x02 0x15 at bytes 7-8 */
    private static byte[] advertisement(int type, int length) {
        byte[] r = new byte[30];
        r[0] = 0x02; r[1] = 0x01; r[2] = 0x06;
        r[3] = 0x1a; r[4] = (byte) 0xff; r[5] = 0x4c; r[6] = 0x00;
        r[7] = (byte) type; r[8] = (byte) length;
        // Major and minor are read big-endian: 0x01,0x02 gives 1×256+2 = 258, and 0xff,0x00 gives
        // 255×256 = 65280. These are the values the JSON assertions expect.
        r[25] = 0x01; r[26] = 0x02; // major 258
        r[27] = (byte) 0xff; r[28] = 0x00; // minor 65280
        return r;
    }

    @Test
    public void iBeaconIsParsedAndEncoded() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // The RSSI of -65 is passed apart from the bytes and must come back unchanged in the JSON.
        BeaconInfo beacon = BeaconInfo.parseAdvertisement(device, -65, advertisement(0x02, 0x15));

        JSONObject json = new JSONArray(BeaconInfo.toJsonArray(Arrays.asList(beacon))).getJSONObject(0);
        assertEquals("AA:BB:CC:DD:EE:FF", json.getString("mac"));
        assertEquals(258, json.getInt("major"));
        assertEquals(65280, json.getInt("minor"));
        assertEquals(-65, json.getInt("rssi"));
    }

    @Test
    public void otherAdvertisementIsRejected() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // The same bytes with 0x10,0x05 at bytes 7-8 must give null, not a beacon.
        assertNull(BeaconInfo.parseAdvertisement(device, -65, advertisement(0x10, 0x05)));
    }
}
