/*
 * Turns a JSON match message, given as bytes, into one object tree: origin point, road match,
 * per-route results, match status, extra info and lane result. The constructor creates the nested
 * holders, and build fills them in place. Every key is read with the throwing org.json getters, so
 * a missing key stops the parse at that point. buildPosPoint parses each point: once for the
 * origin, once for the road match and once per route entry. A JSONException is logged and
 * swallowed.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

import android.graphics.Point;
import android.util.Pair;

import app.ar.classify.Logger;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.base.BaseBusData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchLocationInfo extends BaseBusData implements MatchLocation {
    private String mMainRouteId;
    private PosPoint mOriginPos;
    private RoadMatchResult mRoadMatchResult;
    private List<MatchResult> mRouteResult;
    /**
     * build never touches this field; only setLastTencentGeoLocation sets it, so it is null until
     * that call.
     */
    private TencentGeoLocation mLastTencentGeoLocation;
    /**
     * Stays -1 until build reaches the "matchStatus" key, which it reads after the route results.
     */
    private int mMatchStatus = -1;
    private ExtraInfo mExtraInfo;
    private LaneMatchResult mLaneMatchResult;


    @Override
    public String getMainRouteId() {
        return mMainRouteId;
    }

    @Override
    public PosPoint getOriginPos() {
        return mOriginPos;
    }

    @Override
    public RoadMatchResult getRoadMatchResult() {
        return mRoadMatchResult;
    }

    @Override
    public List<MatchResult> getRouteResult() {
        return mRouteResult;
    }

    @Override
    public int getMatchStatus() {
        return mMatchStatus;
    }

    @Override
    public ExtraInfo getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public LaneMatchResult getLaneMatchResult() {
        return mLaneMatchResult;
    }

    @Override
    public TencentGeoLocation getLastTencentGeoLocation() {
        return mLastTencentGeoLocation;
    }

    public void setLastTencentGeoLocation(TencentGeoLocation lastTencentGeoLocation) {
        mLastTencentGeoLocation = lastTencentGeoLocation;
    }

    /**
     * Every nested holder is created up front, so the getters return non-null objects before build
     * runs and build can fill them in place; the road match point and the lane list stay null
     * until build sets them.
     */
    public MatchLocationInfo() {
        mOriginPos = new PosPoint();
        mRoadMatchResult = new RoadMatchResult();
        mExtraInfo = new ExtraInfo();
        mRouteResult = new ArrayList<>();
        mLaneMatchResult = new LaneMatchResult();
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public BaseBusData build(byte[] bytes) {
        // No charset is passed, so the bytes are decoded with the platform default charset.
        String matchLocStr = new String(bytes);
        try {
            JSONObject matchLocJsonObject = new JSONObject(matchLocStr);
            // getString throws JSONException when the key is missing, so a message without a route
            // id ends the parse before anything else is filled.
            mMainRouteId = matchLocJsonObject.getString("mainRouteId");
            JSONObject originPosJsonObject = matchLocJsonObject.getJSONObject("originPos");
            // Fills the constructor's origin point in place rather than replacing it, so a
            // reference taken earlier from getOriginPos sees the new values.
            buildPosPoint(mOriginPos,originPosJsonObject);
            JSONObject rmResultJsonObject = matchLocJsonObject.getJSONObject("rmResult");

            JSONObject matchPosJsonObject = rmResultJsonObject.getJSONObject("matchPos");
            PosPoint matchPos = new PosPoint();
            // The new point is attached before it is filled, so a failure inside buildPosPoint
            // leaves a partly filled point on the road result.
            mRoadMatchResult.setMatchPos(matchPos);
            buildPosPoint(matchPos,matchPosJsonObject);

            // The JSON keys differ from the field names: "offlineRoadlevel" goes to funcClass and
            // "offlineRoadProperty" goes to roadKind.
            int level = rmResultJsonObject.getInt("offlineRoadlevel");
            mRoadMatchResult.setFuncClass(level);
            int property = rmResultJsonObject.getInt("offlineRoadProperty");
            mRoadMatchResult.setRoadKind(property);

            int conf = rmResultJsonObject.getInt("roadKindConf");
            mRoadMatchResult.setRoadKindConf(conf);

            float dir = (float) rmResultJsonObject.getDouble("roadDir");
            mRoadMatchResult.setRoadDir(dir);

            long linkId = rmResultJsonObject.getLong("linkId");
            mRoadMatchResult.setLinkId(linkId);

            int matchIndex = rmResultJsonObject.getInt("matchIndex");
            mRoadMatchResult.setMatchedIndex(matchIndex);
            // Each route entry gets a fresh MatchResult and PosPoint, and entries are appended to
            // the constructor's list in array order; an empty array adds nothing.
            JSONArray routeResultArray = matchLocJsonObject.getJSONArray("routeResults");
            for (int i = 0; i < routeResultArray.length(); i++) {
                MatchResult result = new MatchResult();
                // If an element is not an object, the cast throws ClassCastException rather than
                // JSONException, and the catch below does not handle that.
                JSONObject routeObject = (JSONObject) routeResultArray.get(i);
                int index = routeObject.getInt("matchIndex");
                result.setMatchIndex(index);
                result.setRouteId(routeObject.getString("routeId"));
                result.setIntervalRouteId(routeObject.getString("intervalRouteId"));
                JSONObject matchPo = routeObject.getJSONObject("matchPos");
                PosPoint point = new PosPoint();
                buildPosPoint(point,matchPo);
                result.setMatchPos(point);

                result.setSceneStatus(routeObject.getInt("sceneStatus"));
                result.setSmartStatus(routeObject.getInt("smartStatus"));
                result.setDestinationSubtype(routeObject.getInt("destinationSubtype"));
                result.setYawInfo(routeObject.getString("yawInfo"));
                result.setYawType(routeObject.getInt("yawType"));
                // The JSON key "yawTime" feeds the outway duration field.
                result.setOutwayDuringTime(routeObject.getInt("yawTime"));
                // An entry is added only after all its keys are read, so a failure partway through
                // an entry leaves that entry out while earlier entries stay in the list.
                mRouteResult.add(result);
            }
            // Read after the route loop, so a failure in any route entry leaves the status at its
            // prior value, which is -1 on a new object.
            mMatchStatus = matchLocJsonObject.getInt("matchStatus");
            JSONObject extraObject = matchLocJsonObject.getJSONObject("extraInfo");
            int gpsStatus = extraObject.getInt("gpsStatus");
            mExtraInfo.setGpsStatus(gpsStatus);
            long gpsWeakLastTime = extraObject.getLong("gpsWeakLastTime");
            mExtraInfo.setGpsWeakLastTime(gpsWeakLastTime);
            int locationAvailable = extraObject.getInt("locationAvailable");
            mExtraInfo.setLocationAvailable(locationAvailable);
            int motion = extraObject.getInt("motion");
            mExtraInfo.setMotion(motion);
            double motionConfidence = extraObject.getDouble("motionConfidence");
            mExtraInfo.setMotionConfidence(motionConfidence);
            JSONObject laneObject = matchLocJsonObject.getJSONObject("laneMatchResult");
            mLaneMatchResult.setTimestamp(laneObject.getLong("timestamp"));
            mLaneMatchResult.setWorkMode(laneObject.getInt("workMode"));
            mLaneMatchResult.setCurLaneNum(laneObject.getInt("curLaneNum"));
            mLaneMatchResult.setCurLaneNumConf((float) laneObject.getDouble("curLaneNumConf"));
            mLaneMatchResult.setTotalLaneCnt(laneObject.getInt("totalLaneCnt"));
            mLaneMatchResult.setTotalLaneCntConf((float) laneObject.getDouble("totalLaneCntConf"));
            List<LocLane> locLanes = new ArrayList<>();
            mLaneMatchResult.setLocLane(locLanes);



        } catch (JSONException e) {
            Logger.error("BaseBusData", "build() error. ", e);
            e.printStackTrace();
        }

        // Returns this object on success and on failure alike, so the return value does not show
        // whether the parse completed.
        return this;
    }

    /**
     * Reads one point object in which every key is required; float fields get their JSON doubles
     * narrowed to float, and a failing key throws before any later field is set. The "gcjPos" pair
     * is stored with latitude first and longitude second.
     */
    private void  buildPosPoint(PosPoint point, JSONObject jsonObject) throws JSONException {
        int sourceType = jsonObject.getInt("sourceType");
        point.setSourceType(sourceType);
        float alt =(float) jsonObject.getDouble("alt");
        point.setAlt(alt);
        long timestamp = jsonObject.getLong("timestamp");
        point.setTimestamp(timestamp);
        float course = (float) jsonObject.getDouble("course");
        point.setCourse(course);
        float accuracy = (float) jsonObject.getDouble("accuracy");
        point.setPosAcc(accuracy);
        float speed = (float) jsonObject.getDouble("speed");
        point.setSpeed(speed);
        int speedAvailable = jsonObject.getInt("speedAvailable");
        point.setSpeedAvailable(speedAvailable);
        JSONObject gcjPosJsonObject = jsonObject.getJSONObject("gcjPos");
        double lat = gcjPosJsonObject.getDouble("lat");
        double lng = gcjPosJsonObject.getDouble("lng");
        point.setGcj02Pos(new Pair<>(lat,lng));
        JSONObject meterPosJsonObject = jsonObject.getJSONObject("centMeterPos");
        // getInt truncates a fractional JSON number toward zero; for example, 12.9 becomes 12.
        int x = meterPosJsonObject.getInt("x");
        int y = meterPosJsonObject.getInt("y");
        point.setCentMeterPos(new Point(x,y));

    }

    @Override
    public byte[] toByteArray() {

        return new byte[0];
    }

    @Override
    public String toString() {
        return "MatchLocationInfo{" +
                "mMainRouteId='" + mMainRouteId + '\'' +
                ", mOriginPos=" + mOriginPos +
                ", mRoadMatchResult=" + mRoadMatchResult +
                ", mRouteResult=" + mRouteResult +
                ", mLastTencentGeoLocation=" + mLastTencentGeoLocation +
                ", mMatchStatus=" + mMatchStatus +
                ", mExtraInfo=" + mExtraInfo +
                ", mLaneMatchResult=" + mLaneMatchResult +
                '}';
    }
}
