package app.ar.classify;

import java.util.HashMap;
import java.util.Map;

/**
 * The switches the code reads by key. The defaults below stand in for the remote configuration; an
 * app or a test sets a value with put.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<String, Object> values = new HashMap<String, Object>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
