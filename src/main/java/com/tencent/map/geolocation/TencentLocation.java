package com.tencent.map.geolocation;

/**
 * A location that the SDK gives its callers.
 */
public interface TencentLocation {
}
