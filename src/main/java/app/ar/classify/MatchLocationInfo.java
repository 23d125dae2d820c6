/*
 * Parses a JSON route-match record into the MatchLocation view that the getters expose. The
 * constructor creates the nested PosPoint, RoadMatchResult, ExtraInfo, LaneMatchResult and route
 * list. build then fills them in place from one JSON object, using parsePosPoint for each position
 * block. Data only flows in: toByteArray returns an empty array. lastTencentGeoLocation is a
 * public field that build never sets, so a caller has to assign it.
 */
package app.ar.classify;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.base.BaseBusData;
import com.tencent.map.geolocation.routematch.bean.callback.ExtraInfo;
import com.tencent.map.geolocation.routematch.bean.callback.LaneMatchResult;
import com.tencent.map.geolocation.routematch.bean.callback.MatchLocation;
import com.tencent.map.geolocation.routematch.bean.callback.MatchResult;
import com.tencent.map.geolocation.routematch.bean.callback.PosPoint;
import com.tencent.map.geolocation.routematch.bean.callback.RoadMatchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BusData 子类的实现
 */
public final class MatchLocationInfo extends BaseBusData implements MatchLocation {

    /**
     * 主路线
     */
    private String mainRouteId;

    /**
     * 原始定位点
     */
    private PosPoint originPos;

    /**
     * 道路匹配结果
     */
    private RoadMatchResult roadMatchResult;

    /**
     * 多路线匹配结果
     */
    private List<MatchResult> routeResult;

    /**
     * 最新一次 TencentGeoLocation 内容
     */
    public TencentGeoLocation lastTencentGeoLocation;

    /**
     * 匹配状态，-1为初始状态
     */
    private int matchStatus = -1;

    /**
     * 定位状态信息等
     */
    private ExtraInfo extraInfo;

    /**
     * 车道级结果
     */
    private LaneMatchResult laneMatchResult;

    @Override
    public String getMainRouteId() {
        return mainRouteId;
    }

    @Override
    public PosPoint getOriginPos() {
        return originPos;
    }

    @Override
    public RoadMatchResult getRoadMatchResult() {
        return roadMatchResult;
    }

    @Override
    public List<MatchResult> getRouteResult() {
        return routeResult;
    }

    @Override
    public int getMatchStatus() {
        return matchStatus;
    }

    @Override
    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    @Override
    public LaneMatchResult getLaneMatchResult() {
        return laneMatchResult;
    }

    @Override
    public TencentGeoLocation getLastTencentGeoLocation() {
        return lastTencentGeoLocation;
    }

    /**
     * Creates the nested objects up front so that build can call setters on them directly. The
     * getters for these five members return non-null objects even before build runs.
     */
    public MatchLocationInfo() {
        originPos = new PosPoint();
        roadMatchResult = new RoadMatchResult();
        extraInfo = new ExtraInfo();
        routeResult = new ArrayList<>();
        laneMatchResult = new LaneMatchResult();
    }

    @Override
    public int getType() {
        // Each BaseBusData class in this package returns its own distinct constant here: 4, 7, 10,
        // 11, 12 or 13.
        return 7;
    }

    @Override
    public BaseBusData build(byte[] data) {
        // The bytes are decoded with the platform default charset, and the whole JSON is logged at
        // INFO level on every call.
        String json = new String(data);
        Logger.log(Log.INFO, "BaseBusData", "json: " + json, null);
        // Every read below uses get* rather than opt*, so a missing or mistyped key throws
        // JSONException and parsing stops there. Fields set before that point keep their new
        // values, and this is still returned.
        try {

            JSONObject jObject;
            JSONArray jArray;
            JSONObject jsonObject = new JSONObject(json);
            mainRouteId = jsonObject.getString("mainRouteId");

            jObject = jsonObject.getJSONObject("originPos");
            parsePosPoint(originPos, jObject);

            jObject = jsonObject.getJSONObject("rmResult").getJSONObject("matchPos");
            PosPoint rmResultMatchPos = new PosPoint();
            // The new match position is attached to roadMatchResult before it is parsed, so a
            // failure inside parsePosPoint leaves a partly filled point in place.
            roadMatchResult.setMatchPos(rmResultMatchPos);
            parsePosPoint(rmResultMatchPos, jObject);

            // The JSON names differ from the setter names here: offlineRoadlevel goes to
            // funcClass, and offlineRoadProperty goes to roadKind. rmResult is looked up again for
            // each field.
            int offlineRoadLevel = jsonObject.getJSONObject("rmResult").getInt("offlineRoadlevel");
            roadMatchResult.setFuncClass(offlineRoadLevel);

            int offlineRoadProperty = jsonObject.getJSONObject("rmResult").getInt("offlineRoadProperty");
            roadMatchResult.setRoadKind(offlineRoadProperty);

            int roadKindConf = jsonObject.getJSONObject("rmResult").getInt("roadKindConf");
            roadMatchResult.setRoadKindConf(roadKindConf);

            float roadDir = (float) jsonObject.getJSONObject("rmResult").getDouble("roadDir");
            roadMatchResult.setRoadDir(roadDir);

            long linkId = jsonObject.getJSONObject("rmResult").getLong("linkId");
            roadMatchResult.setLinkId(linkId);

            int matchIndex = jsonObject.getJSONObject("rmResult").getInt("matchIndex");
            roadMatchResult.setMatchedIndex(matchIndex);

            // Each array element becomes a new MatchResult, appended to routeResult in array
            // order.
            jArray = jsonObject.getJSONArray("routeResults");
            for (int i = 0; i < jArray.length(); i++) {
                MatchResult matchResult = new MatchResult();
                jObject = (JSONObject) jArray.get(i);
                matchResult.setMatchIndex(jObject.getInt("matchIndex"));
                String routeId = jObject.getString("routeId");
                matchResult.setRouteId(routeId);
                matchResult.setIntervalRouteId(jObject.getString("intervalRouteId"));

                JSONObject matchPosObject = jObject.getJSONObject("matchPos");
                PosPoint matchPos = new PosPoint();
                parsePosPoint(matchPos, matchPosObject);
                matchResult.setMatchPos(matchPos);
                matchResult.setSceneStatus(jObject.getInt("sceneStatus"));
                matchResult.setSmartStatus(jObject.getInt("smartStatus"));
                matchResult.setDestinationSubtype(jObject.getInt("destinationSubtype"));
                matchResult.setYawInfo(jObject.getString("yawInfo"));
                matchResult.setYawType(jObject.getInt("yawType"));
                // The JSON key yawTime is stored as the outway duration.
                matchResult.setOutwayDuringTime(jObject.getInt("yawTime"));

                routeResult.add(matchResult);
            }

            matchStatus = jsonObject.getInt("matchStatus");

            jObject = jsonObject.getJSONObject("extraInfo");
            int gpsStatus = jObject.getInt("gpsStatus");
            extraInfo.setGpsStatus(gpsStatus);
            long gpsWeakLastTime = jObject.getLong("gpsWeakLastTime");
            extraInfo.setGpsWeakLastTime(gpsWeakLastTime);
            int locationAvailable = jObject.getInt("locationAvailable");
            extraInfo.setLocationAvailable(locationAvailable);
            int motion = jObject.getInt("motion");
            extraInfo.setMotion(motion);
            double motionConfidence = jObject.getDouble("motionConfidence");
            extraInfo.setMotionConfidence(motionConfidence);

            jObject = jsonObject.getJSONObject("laneMatchResult");
            laneMatchResult.setTimestamp(jObject.getLong("timestamp"));
            laneMatchResult.setWorkMode(jObject.getInt("workMode"));
            laneMatchResult.setCurLaneNum(jObject.getInt("curLaneNum"));
            // Confidence values arrive as doubles and are narrowed to float, like the other
            // fractional fields in this method.
            laneMatchResult.setCurLaneNumConf((float) jObject.getDouble("curLaneNumConf"));
            laneMatchResult.setTotalLaneCnt(jObject.getInt("totalLaneCnt"));
            laneMatchResult.setTotalLaneCntConf((float) jObject.getDouble("totalLaneCntConf"));

            // Lane locations are not read from the JSON. Whenever parsing gets this far, locLane
            // is set to an empty list.
            laneMatchResult.setLocLane(new ArrayList<>());

        } catch (JSONException e) {
            Logger.error("BaseBusData", "build() error. ", e);
        }
        return this;
    }

    /**
     * Copies one position block into an existing PosPoint. The accuracy key feeds posAcc.
     * JSONException is not caught here; it propagates to build, which logs it.
     */
    private static void parsePosPoint(PosPoint posPoint, JSONObject jObject) throws JSONException {
        posPoint.setSourceType(jObject.getInt("sourceType"));
        // Doubles are narrowed to float, keeping about seven significant digits; for example, a
        // course of 123.456789 becomes about 123.45679.
        posPoint.setAlt((float) jObject.getDouble("alt"));
        posPoint.setTimestamp(jObject.getLong("timestamp"));
        posPoint.setCourse((float) jObject.getDouble("course"));
        posPoint.setPosAcc((float) jObject.getDouble("accuracy"));
        posPoint.setSpeed((float) jObject.getDouble("speed"));
        posPoint.setSpeedAvailable(jObject.getInt("speedAvailable"));

        JSONObject gcjPosJSONObject = jObject.getJSONObject("gcjPos");
        double lat = gcjPosJSONObject.getDouble("lat");
        double lng = gcjPosJSONObject.getDouble("lng");
        // The pair stores latitude first and longitude second.
        posPoint.setGcj02Pos(new Pair<>(lat, lng));

        JSONObject centMeterPosJSONObject = jObject.getJSONObject("centMeterPos");
        int x = centMeterPosJSONObject.getInt("x");
        int y = centMeterPosJSONObject.getInt("y");
        // centMeterPos is read as two ints into an android.graphics.Point, so fractional JSON
        // values are truncated by getInt.
        posPoint.setCentMeterPos(new Point(x, y));
    }

    @Override
    public byte[] toByteArray() {
        // The record is only ever built from bytes, so this returns an empty array.
        return new byte[0];
    }

    @Override
    public String toString() {
        return "MatchLocationInfo{" +
                "mMainRouteId='" + mainRouteId + '\'' +
                ", mOriginPos=" + originPos +
                ", mRoadMatchResult=" + roadMatchResult +
                ", mRouteResult=" + routeResult +
                ", mLastTencentGeoLocation=" + lastTencentGeoLocation +
                ", mMatchStatus=" + matchStatus +
                ", mExtraInfo=" + extraInfo +
                ", mLaneMatchResult=" + laneMatchResult +
                '}';
    }


}
