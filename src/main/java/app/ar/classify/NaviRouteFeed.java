/*
 * Turns ModuleRegistry's route events into session callbacks. It reads the route and type from the
 * registry's static fields, compares them with its own last-seen values, and calls onStart,
 * onPoints, onTypeChanged or onStop on each listener.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation session as ModuleRegistry's route entry publishes it: the first route starts a
 * session, later routes update its points or type, and an empty route stops it. Listeners are
 * called on the publishing thread.
 */
public final class NaviRouteFeed implements ModuleRegistry.ModuleListener {
    private final List<FeedListener> listeners = new CopyOnWriteArrayList<>();
    private ArrayList<GeoPoint> route;
    private int naviType;

    public void start() {
        ModuleRegistry.register(this);
    }

    public void stop() {
        ModuleRegistry.unregister(this);
        // Clears the session without calling onStop, so the next route event starts a new session.
        route = null;
    }

    public void addListener(FeedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(FeedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onEvent(int eventType, Object data) {
        if (eventType != 1) {
            return;
        }
        ArrayList<GeoPoint> points = ModuleRegistry.positions;
        int type = ModuleRegistry.defaultMode;
        // data is unboxed as an Integer, so any other event-1 payload throws here.
        if ((int) data == 3) {
            for (FeedListener listener : listeners) {
                // route is only assigned after the loop, so every listener takes the same start or
                // update branch.
                if (route == null) {
                    listener.onStart(type, points);
                } else {
                    if (type != naviType) {
                        listener.onTypeChanged(type);
                    }
                    // Compares references; setNaviRoute builds a new list on each call, so even a
                    // republished identical route reaches onPoints.
                    if (points != route) {
                        listener.onPoints(points);
                    }
                }
            }
            route = points;
            naviType = type;
        } else if ((int) data == 2 && route != null) {
            route = null;
            for (FeedListener listener : listeners) {
                listener.onStop();
            }
        }
    }

    public interface FeedListener {
        void onStart(int naviType, ArrayList<GeoPoint> naviPoints);

        void onPoints(ArrayList<GeoPoint> naviPoints);

        void onTypeChanged(int naviType);

        void onStop();
    }
}
