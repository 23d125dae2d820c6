// Base of the loopback stand-ins for the placeholder servers (*.example): an HTTP server on
// 127.0.0.1 that answers each POST body with answer(body). start() points the network client at it
// through the system property "placeholder.host.redirect"; stop() takes the setting back.
package com.tencent.map.geolocation.loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {
    private HttpServer server;

    protected abstract byte[] answer(byte[] request);

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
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
