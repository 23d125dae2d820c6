// Stand-in for the indoor road data server (https://indoorroad.map.example, a placeholder): a
// loopback HTTP server holding per building a data version and zip. It decrypts the request with
// the key it is given and answers with the encrypted version byte and zip when it holds a newer
// version than the one asked with, else with an empty body (also for a request it cannot read).
// start() points the network client at it through the system property "placeholder.host.redirect".
package com.tencent.map.geolocation.loopback;

import app.ar.classify.AesCipher;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class IndoorRoadServer {
    private final String key;
    private final Map<String, byte[]> buildings = new HashMap<>();
    private HttpServer server;

    public IndoorRoadServer(String key) {
        this.key = key;
    }

    public synchronized void put(String building, int version, byte[] zip) {
        byte[] data = new byte[zip.length + 1];
        data[0] = (byte) version;
        System.arraycopy(zip, 0, data, 1, zip.length);
        buildings.put(building, data);
    }

    private synchronized byte[] answer(byte[] request) {
        byte[] json = AesCipher.decryptBytes(request, key);
        if (json.length == 0) {
            return json;
        }
        try {
            JSONObject query = new JSONObject(new String(json, "UTF-8"));
            byte[] data = buildings.get(query.getString("building"));
            if (data == null || query.optInt("version", -1) >= (data[0] & 255)) {
                return new byte[0];
            }
            return AesCipher.encryptBytes(data, key);
        } catch (Exception e) {
            return new byte[0];
        }
    }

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
