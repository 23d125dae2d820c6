package com.tencent.map.geolocation.npd;

/**
 * The body of an offline-road block answer.
 */
class NpdResponse {
    byte[] responseData;
}
