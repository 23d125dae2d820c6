// Stand-in for the PDR trace collection server (TraceFlags.SERVER_URL, a placeholder): a loopback
// HTTP server that keeps every trace file posted to it and answers 200.
package com.tencent.map.geolocation.loopback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceCollectorServer extends LoopbackServer {
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    @Override
    protected byte[] answer(byte[] request) {
        received.add(request);
        return new byte[0];
    }
}
