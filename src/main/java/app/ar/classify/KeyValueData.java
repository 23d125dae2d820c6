/*
 * Holds one timestamped key/value pair and writes it out as a UTF-8 JSON object with the keys
 * timeMs, key and value. It is write-only, because build returns null instead of parsing bytes
 * back.
 */
package app.ar.classify;

import com.tencent.map.geolocation.databus.base.BaseBusData;

import org.json.JSONObject;

/**
 * 分析时，添加一些辅助信息的数据类型
 */
public final class KeyValueData extends BaseBusData {
    private long timeMs;
    private String key;
    private String value;

    public KeyValueData(long timeMs, String key, String value) {
        this.timeMs = timeMs;
        this.key = key;
        this.value = value;
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public BaseBusData build(byte[] data) {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        JSONObject jObject = new JSONObject();
        try {
            // A null key or value is left out of the JSON instead of being written as null,
            // because JSONObject.put removes the name when the value is null.
            jObject.put("timeMs", timeMs);
            jObject.put("key", key);
            jObject.put("value", value);
            return jObject.toString().getBytes("UTF-8");
        } catch (Throwable e) {
            // Any failure is logged and falls through to EMPTY_BYTE_ARRAY, so callers get an empty
            // array instead of an exception.
            Logger.error("BaseBusData", getType() + " toByteArray() error.", e);
        }
        return EMPTY_BYTE_ARRAY;
    }


}
