package app.ar.classify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The module event bus: modules register a listener and read the states published here. The
 * navigation route reaches every part that reads it through {@link #setNaviRoute}.
 */
public final class ModuleRegistry {
    public static int status;
    /** States the host publishes for its network and GPS modules: 1 = running. */
    public static volatile int networkModuleState;
    public static volatile int gpsModuleState;
    /** 1 ends an indoor/outdoor selection round */
    public static volatile int state;

    public interface ModuleListener {
        void onEvent(int eventType, Object data);
    }

    private static final CopyOnWriteArrayList<ModuleListener> listeners = new CopyOnWriteArrayList<>();

    /** The navigation route (lat/lng points); null when there is none. */
    public static volatile ArrayList<GeoPoint> positions;
    /** The navigation type of the route (RouteMode: 1 walk, 2 bike). */
    public static volatile int defaultMode;

    public static void register(ModuleListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public static void unregister(ModuleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Publishes the navigation route and type, then fires event 1 to the registered modules: 3 when
     * a route is set, 2 when it is cleared (null or empty).
     */
    public static void setNaviRoute(List<GeoPoint> route, int naviType) {
        boolean hasRoute = route != null && !route.isEmpty();
        positions = hasRoute ? new ArrayList<>(route) : null;
        defaultMode = naviType;
        for (ModuleListener l : listeners) {
            l.onEvent(1, hasRoute ? 3 : 2);
        }
    }
}
