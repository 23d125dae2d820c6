/*
 * Holds one motion-classification sample and fills it from a JSON object in build; the class
 * comment shows the expected layout. A sample covers movement, mounting in a vehicle, vehicle
 * activity, turn angle, DTW distances and a speed estimate. Until build overwrites them, the
 * fields keep their defaults: 0, an all-zero four-slot array, and -1000 for the speed estimate.
 * toByteArray returns an empty array, so data only flows in.
 */
package app.ar.classify;

import android.util.Log;

import com.tencent.map.geolocation.databus.base.BaseBusData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {
 *      "tMs": 1539585224834,
 *      "moveS": 1,
 *      "mountS": 0,
 *      "mountTS": 0,
 *      "inCarS": 0,
 *      "vehAct": 0,
 *      "vehTurnAngle": 0,
 *      "vehDtwDis": [
 *          0,
 *          0,
 *          0,
 *          0
 *      ],
 *      "spdEst": 0
 * }
 * *  tMs    : 时间戳，ms
 * *  moveS  : 是否运动状态，int，0:静止 非零：运动
 * *  mountS : 手机设备是否在车上，int，0: 不在 1: 在车上
 * *  mountTS: 当前mountStatus 保持的时长，int，s
 * *  inCarS : 车内可能性，0表示出行状态等不确定可能性，-1表示可能性较小，1可能性较大
 * *  vehAct : 车机出行状态，0表示无变化，1表示可能开始车机出行，2表示可能结束车机出行
 * *  vehTurnAngle : 车机转弯角度，double, 0表示未检测到转弯行为
 * *  vehDtwDis    : 车机行为与车机转弯的dtw距离，double数组, 0表示未检测到车机转弯行为
 * *  spdEst       : 车机速度估计，double，单位 m/s，-1000表示无效
 */
public final class MotionData extends BaseBusData {

    public long timeMs = 0; // 时间戳，ms
    public int moveStatus = 0; // 是否运动状态，int，0:静止 非零：运动
    public int mountStatus = 0; // 手机设备是否在车上，int，0: 不在 1: 在车上
    public int mountTimeS = 0; //  当前 mountStatus  保持的时长，int
    /**
     * Unlike its neighbours, this field is private and is visible only through toString. build
     * fills it from inCarS.
     */
    private int inCarStatus = 0; //  设备在车内的状态，int
    public int vehicleActivity = 0; // 车机出行状态，0表示无变化，1表示可能开始车机出行，2表示可能结束车机出行
    public double vehicleTurnAngle = 0; //  车机转弯角度，double, 0表示未检测到转弯行为
    public double[] vehicleDtwDistance = new double[4]; //  车机行为与车机转弯的dtw距离，double数组, 0表示未检测到车机转弯行为
    public double speedEstimate = -1000; // 车机速度估计，double数字，单位 m/s，-1000表示无效

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public BaseBusData build(byte[] data) {
        try {
            String json = new String(data);
            JSONObject jsonObject = new JSONObject(json);
            // Every scalar is read with opt*, so a missing key resets that field to its default
            // instead of failing. For example, JSON without spdEst sets speedEstimate back to
            // -1000.
            timeMs = jsonObject.optLong("tMs", 0);
            moveStatus = jsonObject.optInt("moveS", 0);
            mountStatus = jsonObject.optInt("mountS", 0);
            mountTimeS = jsonObject.optInt("mountTS", 0);
            inCarStatus = jsonObject.optInt("inCarS", 0);
            vehicleActivity = jsonObject.optInt("vehAct", 0);
            vehicleTurnAngle = jsonObject.optDouble("vehTurnAngle", 0);
            JSONArray jsonArray = jsonObject.optJSONArray("vehDtwDis");
            if (jsonArray != null) {
                // The DTW array is copied only when it has exactly four entries. An array of three
                // is ignored, and the earlier values stay. A non-numeric entry makes getDouble
                // throw, which skips speedEstimate and goes straight to the catch.
                if (jsonArray.length() == vehicleDtwDistance.length) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        vehicleDtwDistance[i] = jsonArray.getDouble(i);
                    }
                }
            }
            speedEstimate = jsonObject.optDouble("spdEst", -1000);
            // The raw JSON is logged only when logging is enabled.
            if (Logger.isLoggable()) {
                Logger.log(Log.DEBUG, "BaseBusData", "build(" + getType() + ") : " + json, null);
            }
        } catch (Throwable e) {
            // The error is logged together with the raw input. this is still returned, holding
            // whatever fields were set before the failure.
            Logger.error("BaseBusData", "build() " + getType() + " error." + new String(data), e);
        }
        return this;
    }

    @Override
    public byte[] toByteArray() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "MotionData{" +
                "mTimeMs=" + timeMs +
                ", mMoveStatus=" + moveStatus +
                ", mMountStatus=" + mountStatus +
                ", mMountTimeS=" + mountTimeS +
                ", mDeviceInCarStatus=" + inCarStatus +
                ", mVehicleActivity=" + vehicleActivity +
                ", mVehicleTurnAngle=" + vehicleTurnAngle +
                ", mVehicleDtwDistance=" + Arrays.toString(vehicleDtwDistance) +
                ", mSpeedEstimate=" + speedEstimate +
                '}';
    }

}
