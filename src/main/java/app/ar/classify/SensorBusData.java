/*
 * Wraps one sensor sample copied from a SensorSignal and writes it out as a UTF-8 JSON object. It
 * cannot be read back, because build returns null.
 */
package app.ar.classify;

import com.tencent.map.fusionlocation.SensorSignal;
import com.tencent.map.geolocation.databus.base.BaseBusData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BusData 子类的实现
 */
public final class SensorBusData extends BaseBusData {

    public int sensorType; // 传感器类型，其中定义方式参考android.sensor.type
    public Float[] values; // 传感器数值
    public int interval = 20; // 数据采集间隔，单位 ms，默认间隔为20ms
    public long utcTime; // 时间戳，UTC时间戳
    public long tickTime; // 时间戳，系统启动经历的时间戳
    public int accuracy; // 最近收到的精度变化

    public SensorBusData(SensorSignal sensorSignal) {
        // A null signal leaves every field at its default: interval stays 20 and values stays
        // null. utcTime and accuracy are never copied from the signal, so they stay 0 unless a
        // caller assigns them.
        if (sensorSignal != null) {
            this.sensorType = sensorSignal.getSensorType();
            this.values = sensorSignal.getValues();
            this.interval = sensorSignal.getInterval();
            this.tickTime = sensorSignal.getTickTime();
        }
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public BaseBusData build(byte[] data) {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("sensor_type", sensorType);
            JSONArray jsonArray = new JSONArray();
            // values must be non-null; otherwise values.length throws, the catch logs it, and
            // EMPTY_BYTE_ARRAY is returned. len repeats the array length, for example 3 for a
            // three-value reading.
            for (int i = 0; i < values.length; i++) {
                jsonArray.put(i, values[i]);
            }
            jObject.put("values", jsonArray);
            jObject.put("len", values.length);
            jObject.put("interval", interval);
            jObject.put("tickTime", tickTime);
            jObject.put("utcTime", utcTime);
            jObject.put("accuracy", accuracy);

            return jObject.toString().getBytes("UTF-8");
        } catch (Throwable e) {
            Logger.error("BaseBusData", getType() + " toByteArray() error.", e);
        }
        return EMPTY_BYTE_ARRAY;
    }

}
