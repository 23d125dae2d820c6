/*
 * Turns a Bluetooth LE advertisement into a beacon record and encodes lists of records as compact
 * JSON. parseAdvertisement looks for the two-byte iBeacon marker near the start of the scan
 * record. It reads major and minor relative to the marker, then stamps the record with the device
 * address, name, RSSI and current wall-clock time. toJsonArray writes each record's mac, major,
 * minor, rssi and time, with time reduced to seconds.
 */
package app.ar.classify;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class BeaconInfo implements Cloneable {
	private int major;
	private int minor;

	private String bluetoothAddress;
	private int rssi;
	private String deviceName;

	public long time;

	/**
	 * Gives a shallow copy; null is returned only if the superclass refuses cloning.
	 */
	@Override
	public final Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public final String toString() {
		return "Beacon "
				+ "[major=" + major
				+ ", minor=" + minor
				+ ", bluetoothAddress="
				+ bluetoothAddress + ", rssi=" + rssi + ", time=" + time + "]";
	}

	/**
	 * 将 BeaconInfo 列表编码成 json 数组
	 *
	 * @param beacons 可以为 null
	 *
	 * @return 不带任何空格，方便传输。
	 */
	public static String toJsonArray(List<BeaconInfo> beacons) {
		// Null or empty input returns the literal "[]" without building a JSONArray.
		if (beacons == null || beacons.size() == 0) {
			return "[]";
		}

		JSONArray array = new JSONArray();

		for (BeaconInfo beacon : beacons) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("mac", beacon.bluetoothAddress);
				jsonObject.put("major", beacon.major);
				jsonObject.put("minor", beacon.minor);
				jsonObject.put("rssi", beacon.rssi);

				// Milliseconds become whole seconds by integer division, so 12345 ms is written as
				// 12.
				jsonObject.put("time", beacon.time / 1000);
			} catch (JSONException e) {
				// A beacon whose fields fail to encode is skipped and the rest of the array is
				// still built.
				e.printStackTrace();
				continue;
			}

			array.put(jsonObject);
		}

		return array.toString();
	}

	/**
	 * @return <code>null</code> if parse failed
	 */
	@SuppressLint({"NewApi", "MissingPermission"})
	public static BeaconInfo parseAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device == null)
			return null;

		try {
			int startByte = 2;
			boolean patternFound = false;
			// Tries marker offsets 2 through 5, checking bytes startByte+2 and startByte+3 for
			// 0x02 then 0x15.
			while (startByte <= 5) {
				if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && // Identifies
						// an
						// iBeacon
						((int) scanRecord[startByte + 3] & 0xff) == 0x15) { // Identifies
					// correct
					// data
					// length
					patternFound = true;
					break;
				}
				startByte++;
			}

			if (patternFound == false)
				return null;

			// Major and minor are each read as big-endian unsigned 16-bit values, from
			// startByte+20..21 and startByte+22..23; bytes 0x01,0x02 give 1*256+2 = 258, range
			// 0..65535.
			BeaconInfo beaconInfo = new BeaconInfo();
			// Extract the data

			beaconInfo.major = (scanRecord[startByte + 20] & 0xff) * 0x100
					+ (scanRecord[startByte + 21] & 0xff);
			beaconInfo.minor = (scanRecord[startByte + 22] & 0xff) * 0x100
					+ (scanRecord[startByte + 23] & 0xff);

			beaconInfo.rssi = rssi;
			// A null address makes toUpperCase throw, which the catch below turns into a null
			// result.
			beaconInfo.bluetoothAddress = device.getAddress().toUpperCase();
			beaconInfo.deviceName = device.getName();

			// The timestamp is the parse time in epoch milliseconds.
			beaconInfo.time = System.currentTimeMillis();

			return beaconInfo;
		} catch (Throwable e) {
			// Any failure, including a null or too-short scanRecord indexed out of range, is
			// logged and yields null.
			Logger.error("TxBeaconInfo", "beaconparse", e);
			return null;
		}
	}
}
