// Stand-in for the offline-road server (https://offlinenav.map.example, a placeholder): a
// loopback HTTP server that answers each block request with the block it names (the request body
// returned as the block; an empty request gets an empty block). start() points the network
// client at it through the system property "placeholder.host.redirect".
package com.tencent.map.geolocation.loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class OfflineRoadServer {
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] block = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, block.length == 0 ? -1 : block.length);
            OutputStream os = exchange.getResponseBody();
            os.write(block);
            os.close();
        });
        server.start();
        System.setProperty("placeholder.host.redirect", "127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("placeholder.host.redirect");
        server.stop(0);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        return bytes.toByteArray();
    }
}
