package com.tencent.map.geolocation.databus;

/**
 * Makes the data-bus payloads.
 */
public interface DataProListener {
}
