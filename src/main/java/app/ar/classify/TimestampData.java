/*
 * Carries a single millisecond timestamp and writes it out as a UTF-8 JSON object with one key,
 * timeMs. build returns null, so this type is only ever written, never parsed.
 */
package app.ar.classify;

import com.tencent.map.geolocation.databus.base.BaseBusData;

import org.json.JSONObject;

/**
 * 仅用于写入时间戳
 */
public final class TimestampData extends BaseBusData {

    public long timeMs;

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public BaseBusData build(byte[] data) {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("timeMs", timeMs);
            return jObject.toString().getBytes("UTF-8");
        } catch (Throwable e) {
            // If encoding fails, the error is logged and an empty array is returned.
            Logger.error("BaseBusData", getType() + " toByteArray() error.", e);
        }
        return EMPTY_BYTE_ARRAY;
    }


}
