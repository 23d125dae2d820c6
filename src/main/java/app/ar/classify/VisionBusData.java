/*
 * Copies a VisionSignal's lane counts, quality scores, line counts and left and right line arrays
 * at construction, then writes them as one JSON object in toByteArray. build returns null, so the
 * data only goes out. Both line arrays are written with the same per-line steps. Each line becomes
 * an object with geometryQuality, typeQuality, width, type, color and an array c.
 */
package app.ar.classify;

import com.tencent.map.fusionlocation.VisionSignal;
import com.tencent.map.geolocation.databus.base.BaseBusData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视觉车道线信号的数据类型
 */
public final class VisionBusData extends BaseBusData {

    private long timestamp;
    private long utc;
    private int leftLaneNum;
    private float leftLaneNumQuality;
    private int leftLineCnt;
    private int rightLaneNum;
    private float rightLaneNumQuality;
    private int rightLineCnt;
    private VisionSignal.LocLine[] leftLines;
    private VisionSignal.LocLine[] rightLines;

    /**
     * signal must be non-null. The line arrays returned by the getters are stored as given.
     */
    public VisionBusData(VisionSignal signal) {
        timestamp = signal.getTimeStamp();
        utc = signal.getUtc();
        leftLaneNum = signal.getLeftLaneNum();
        leftLaneNumQuality = signal.getLeftLaneNumQuality();
        leftLineCnt = signal.getLeftLineCnt();
        rightLaneNum = signal.getRightLaneNum();
        rightLaneNumQuality = signal.getRightLaneNumQuality();
        rightLineCnt = signal.getRightLineCnt();
        leftLines = signal.getLeftLines();
        rightLines = signal.getRightLines();
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public BaseBusData build(byte[] data) {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("timestamp", timestamp);
            jObject.put("utc", utc);
            jObject.put("leftLaneNum", leftLaneNum);
            jObject.put("leftLaneNumQuality", leftLaneNumQuality);
            jObject.put("leftLineCnt", leftLineCnt);
            jObject.put("rightLaneNum", rightLaneNum);
            jObject.put("rightLaneNumQuality", rightLaneNumQuality);
            jObject.put("rightLineCnt", rightLineCnt);
            JSONArray leftLineArray = new JSONArray();
            // leftLines must be non-null, and so must each line's c array. A null makes the loop
            // throw, and serialization then stops at the catch.
            for(VisionSignal.LocLine line : leftLines){
                JSONObject lineObject = new JSONObject();
                lineObject.put("geometryQuality", line.geometryQuality);
                lineObject.put("typeQuality", line.typeQuality);
                lineObject.put("width", line.width);
                lineObject.put("type", line.type);
                lineObject.put("color", line.color);
                JSONArray cArray = new JSONArray();
                // Each element of c goes to the same index in cArray, which keeps its order and
                // length.
                for (int i = 0; i < line.c.length; i++) {
                    cArray.put(i, line.c[i]);
                }
                lineObject.put("c", cArray);
                leftLineArray.put(lineObject);
            }
            jObject.put("leftLines",leftLineArray);

            JSONArray rightLineArray = new JSONArray();
            // Same steps as the left side; when adding a per-line key, keep the two loops in step.
            for(VisionSignal.LocLine line : rightLines){
                JSONObject lineObject = new JSONObject();
                lineObject.put("geometryQuality", line.geometryQuality);
                lineObject.put("typeQuality", line.typeQuality);
                lineObject.put("width", line.width);
                lineObject.put("type", line.type);
                lineObject.put("color", line.color);
                JSONArray cArray = new JSONArray();
                for (int i = 0; i < line.c.length; i++) {
                    cArray.put(i, line.c[i]);
                }
                lineObject.put("c", cArray);
                rightLineArray.put(lineObject);
            }
            jObject.put("rightLines",rightLineArray);

        } catch (Throwable e) {
            // Unlike the other classes here, a failure does not return an empty array. The catch
            // only logs, and whatever keys were put before the error are still encoded, so the
            // output can lack rightLines or even leftLines.
            Logger.error("VisionSignalImpl", getType() + " toByteArray() error.", e);
        }
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
        return jObject.toString().getBytes();
    }


}
