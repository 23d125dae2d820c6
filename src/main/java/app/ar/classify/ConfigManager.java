package app.ar.classify;

import java.util.HashMap;
import java.util.Map;

/**
 * The switches the code reads by key, with their defaults; an app or a test sets a value with put.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<String, Object> values = new HashMap<String, Object>();

    private ConfigManager() {
        // Heading and walk/bike navigation DR.
        values.put("enable_nav_gps_direction", true);
        values.put("enable_nav_fused_direction", true);
        values.put("set_enable_mag_conf", true);
        values.put("enable_walk_cycle_simple_dr", true);
        values.put("use_walk_cycle_simple_dr", true);
        values.put("enable_wb_navi_dr", true);
        // The fused location: PDR and VDR may start, wb navi DR output is used, and VDR output
        // lasts at most 120 s after it takes over.
        values.put("start_pdr", true);
        values.put("set_vdr_allow_start", true);
        values.put("set_vdr_max_dr_time", 120000L);
        values.put("use_wb_navi_dr", true);
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * An unknown key is false.
     */
    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(String.valueOf(values.get(key)));
    }

    /**
     * An unknown key is 0.
     */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
