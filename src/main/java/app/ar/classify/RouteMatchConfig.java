package app.ar.classify;

/**
 * Picks the route-match backend: false for RouteMatcherProxy (the engine bridge RmJni), true for
 * RouteMatchAdapter (the route-match module loaded by reflection). Set before the first
 * TencentRouteMatcher.getInstance().
 */
public class RouteMatchConfig {
    public static boolean useAdapter = false;
}
