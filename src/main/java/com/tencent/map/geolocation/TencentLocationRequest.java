package com.tencent.map.geolocation;

/**
 * A caller's location request.
 */
public interface TencentLocationRequest {
}
