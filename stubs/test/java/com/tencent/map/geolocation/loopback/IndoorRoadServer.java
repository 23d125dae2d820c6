// Stand-in for the indoor road data server (https://indoorroad.map.example, a placeholder): a
// loopback HTTP server holding per building a data version and zip. It decrypts the request with
// the key it is given and answers with the encrypted version byte and zip when it holds a newer
// version than the one asked with, else with an empty body (also for a request it cannot read).
package com.tencent.map.geolocation.loopback;

import app.ar.classify.AesCipher;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class IndoorRoadServer extends LoopbackServer {
    private final String key;
    private final Map<String, byte[]> buildings = new HashMap<>();

    public IndoorRoadServer(String key) {
        this.key = key;
    }

    public synchronized void put(String building, int version, byte[] zip) {
        byte[] data = new byte[zip.length + 1];
        data[0] = (byte) version;
        System.arraycopy(zip, 0, data, 1, zip.length);
        buildings.put(building, data);
    }

    @Override
    protected synchronized byte[] answer(byte[] request) {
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
}
