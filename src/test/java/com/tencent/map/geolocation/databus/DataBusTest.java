/*
 * Checks the data bus payloads in two ways: each BaseBusData subclass must turn into JSON through
 * toByteArray, and DataBus.update must parse raw bytes into the typed object for that number and
 * hand it to the listeners registered at that time. The sample JSON is written with single quotes
 * and converted to double quotes once, after POS has been inserted twice into MATCH (originPos and
 * matchPos). The second test shows that a match JSON lacking one key is rejected as a whole.
 */
package com.tencent.map.geolocation.databus;

import static org.junit.Assert.assertEquals;

import app.ar.classify.KeyValueData;
import app.ar.classify.MatchLocationInfo;
import app.ar.classify.MotionData;
import app.ar.classify.SensorBusData;
import app.ar.classify.TimestampData;
import app.ar.classify.VisionBusData;

import com.tencent.map.fusionlocation.SensorSignal;
import com.tencent.map.fusionlocation.VisionSignal;
import com.tencent.map.geolocation.databus.base.BaseBusData;
import com.tencent.map.geolocation.databus.base.DataListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBusTest {
    private static final String POS = "{'sourceType':0,'alt':1,'timestamp':2,'course':3,'accuracy':4,'speed':5,"
            + "'speedAvailable':1,'gcjPos':{'lat':39.9,'lng':116.4},'centMeterPos':{'x':1,'y':2}}";
    private static final String MATCH = ("{'mainRouteId':'r','originPos':" + POS + ",'rmResult':{'matchPos':" + POS
            + ",'offlineRoadlevel':1,'offlineRoadProperty':2,'roadKindConf':3,'roadDir':4,'linkId':5,'matchIndex':6},"
            + "'routeResults':[],'matchStatus':0,'extraInfo':{'gpsStatus':1,'gpsWeakLastTime':2,'locationAvailable':1,"
            + "'motion':1,'motionConfidence':0.5},'laneMatchResult':{'timestamp':1,'workMode':0,'curLaneNum':1,"
            + "'curLaneNumConf':1,'totalLaneCnt':2,'totalLaneCntConf':1}}").replace('\'', '"');

    private static JSONObject json(BaseBusData data) throws Exception {
        // toByteArray is decoded as UTF-8 before JSON parsing.
        return new JSONObject(new String(data.toByteArray(), "UTF-8"));
    }

    @Test
    public void payloadsGoThroughTheirJsonAndTheBus() throws Exception {
        assertEquals("v", json(new KeyValueData(5, "k", "v")).getString("value"));
        TimestampData timestamp = new TimestampData();
        timestamp.timeMs = 7;
        assertEquals(7, json(timestamp).getLong("timeMs"));
        // Two values give len 2; the last constructor argument comes back as tickTime.
        JSONObject sensor = json(new SensorBusData(new SensorSignal(1, new Float[]{1f, 2f}, 20, 99)));
        assertEquals(2, sensor.getInt("len"));
        assertEquals(99, sensor.getLong("tickTime"));
        VisionSignal.LocLine line = new VisionSignal.LocLine();
        line.c = new double[]{0.5};
        // One left line with the single coefficient 0.5, and an empty set of right lines.
        JSONObject vision = json(new VisionBusData(new VisionSignal(1, 2, 3, 0.5f, 1, 4, 0.25f, 0,
                new VisionSignal.LocLine[]{line}, new VisionSignal.LocLine[0])));
        assertEquals(0.5, vision.getJSONArray("leftLines").getJSONObject(0).getJSONArray("c").getDouble(0), 0);

        List<BaseBusData> received = new ArrayList<>();
        DataListener listener = new DataListener() {
            @Override
            public void updateInner(BaseBusData busData) {
                received.add(busData);
            }
        };
        DataBus.getDataBus().registerDataListener(listener);
        // Update 12 produces MotionData and update 7 produces MatchLocationInfo, as the casts
        // below require.
        DataBus.getDataBus().update(12, "{\"tMs\":5,\"moveS\":1,\"vehDtwDis\":[1,2,3,4],\"spdEst\":3.5}".getBytes());
        DataBus.getDataBus().update(7, MATCH.getBytes());
        DataBus.getDataBus().unregisterDataListener(listener);
        // This update comes after the listener was removed, so only two payloads are received.
        DataBus.getDataBus().update(7, MATCH.getBytes());
        assertEquals(2, received.size());
        MotionData motion = (MotionData) received.get(0);
        assertEquals(3.5, motion.speedEstimate, 0);
        assertEquals(4, motion.vehicleDtwDistance[3], 0);
        MatchLocationInfo match = (MatchLocationInfo) received.get(1);
        assertEquals(0.5, match.getExtraInfo().getMotionConfidence(), 0);
        // The GCJ-02 position is a pair whose second element is the longitude, 116.4.
        assertEquals(116.4, match.getRoadMatchResult().getMatchPos().getGcj02Pos().second, 0);
    }

    @Test
    public void matchJsonMissingAKeyIsRejected() {
        // Renaming the matchStatus key makes build reject the whole object: the status stays at
        // -1, and gpsStatus is 0 even though the JSON holds 1.
        MatchLocationInfo match = (MatchLocationInfo) new MatchLocationInfo()
                .build(MATCH.replace("\"matchStatus\"", "\"other\"").getBytes());
        assertEquals(-1, match.getMatchStatus());
        assertEquals(0, match.getExtraInfo().getGpsStatus());
    }
}
