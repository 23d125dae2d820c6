// Stand-in for the PDR trace collection server (TraceFlags.SERVER_URL, a placeholder): a loopback
// HTTP server that keeps every trace file posted to it and answers 200. start() points PdrUploader
// at it through the system property "placeholder.host.redirect".
package com.tencent.map.geolocation.loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceCollectorServer {
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream is = exchange.getRequestBody();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            received.add(bytes.toByteArray());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("placeholder.host.redirect", "127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("placeholder.host.redirect");
        server.stop(0);
    }
}
