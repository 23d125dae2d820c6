/*
 * Read-only view of a match result; MatchLocationInfo implements it, so callers holding this type
 * see the getters but not the setters or build.
 */
package com.tencent.map.geolocation.routematch.bean.callback;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

import java.util.List;

public interface MatchLocation {

    String getMainRouteId();

    PosPoint getOriginPos();

    RoadMatchResult getRoadMatchResult();

    List<MatchResult> getRouteResult();

    TencentGeoLocation getLastTencentGeoLocation();

    int getMatchStatus();

    ExtraInfo getExtraInfo();

    LaneMatchResult getLaneMatchResult();

}
