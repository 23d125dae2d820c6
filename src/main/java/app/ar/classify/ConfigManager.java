package app.ar.classify;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the library reads by key. A value put in ObjectStore under the key overrides the
 * default here.
 */
public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    /** Switch defaults: the heading and walk/bike DR features are on. */
    private static final Map<String, Boolean> switches = new HashMap<>();

    static {
        switches.put("enable_nav_gps_direction", true);
        switches.put("enable_nav_fused_direction", true);
        switches.put("set_enable_mag_conf", true);
        switches.put("enable_walk_cycle_simple_dr", true);
        switches.put("use_walk_cycle_simple_dr", true);
        switches.put("enable_wb_navi_dr", true);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * An unknown key is false.
     */
    public boolean getBoolean(String key) {
        return ObjectStore.get(key, Boolean.TRUE.equals(switches.get(key)));
    }
}
