/*
 * Holds recent GPS fixes in a linked list, newest last. lastPoint returns the newest fix, or null
 * for a null or empty list or when getLast throws, which is logged.
 */
package app.ar.classify;

import java.util.LinkedList;

public class GpsPointQueue {
    private static final String TAG = GpsPointQueue.class.getSimpleName();
    LinkedList<GpsInfo> gpsPoints = new LinkedList<>();

    static GpsInfo lastPoint(LinkedList<GpsInfo> gpsInfoList) {
        GpsInfo lastLocInfo = null;
        if (gpsInfoList == null || gpsInfoList.size() == 0) {
            return null;
        }
        try {
            lastLocInfo = gpsInfoList.getLast();
        } catch (Exception e) {
            Logger.error(TAG, "get last err", e);
        }
        return lastLocInfo;
    }
}
