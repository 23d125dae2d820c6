/*
 * Receives the reply to a network altitude request as a JSON string. When the reply reports
 * success, it copies the returned height and standard deviation into the listener's
 * GpsQualityStrategy and stamps the update time, which checkTimeSpan tests against a ten-second
 * limit. checkAltitudeJump later compares fixes with these values. Failed requests and parse
 * errors are only logged and change no state.
 */
package app.ar.classify;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class AltitudeResponseHandler implements MovingAverage2.Callback {
    private EvaluateListener.Callback outer;

    AltitudeResponseHandler(EvaluateListener.Callback outer) {
        this.outer = outer;
    }

    @Override
    public void onData(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Logger.log(Log.INFO, outer.listener.logTag, "postJson," + json.toString(), null);

            // The defaults make a reply without an err field count as a failure (-2), so such a
            // reply leaves the quality strategy unchanged.
            int err = json.optInt("err", -2);
            double height = json.optDouble("height", 0);
            double std = json.optDouble("std", -1);
            if (err != 0) {
                return;
            }

            GpsQualityStrategy gq = outer.listener.gpsQuality;
            if (gq == null) {
                return;
            }
            // All three values are written together, so checkAltitudeJump sees an altitude and
            // spread that belong to the same reply as the timestamp.
            long currentTime = System.currentTimeMillis();
            gq.lastUpdateTime = currentTime;
            gq.lastAltitude = height;
            gq.altitudeStd = std;
            final StringBuilder buff = new StringBuilder();
            String data = buff.append("areaAlt").append(",").append(currentTime).append(",")
                    .append(height).append(",").append(std).toString();
            Logger.record("gq", data);

        } catch (JSONException e) {
            Logger.log(outer.listener.logTag, "", e);
        }
    }

    @Override
    public void onError(String reason) {
        Logger.log(Log.INFO, outer.listener.logTag, "request failed," + reason, null);
    }
}
