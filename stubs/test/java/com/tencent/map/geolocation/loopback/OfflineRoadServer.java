// Stand-in for the offline-road server (https://offlinenav.map.example, a placeholder): a
// loopback HTTP server that answers each block request with the block it names (the request body
// returned as the block; an empty request gets an empty block).
package com.tencent.map.geolocation.loopback;

public class OfflineRoadServer extends LoopbackServer {
    @Override
    protected byte[] answer(byte[] request) {
        return request;
    }
}
