package app.ar.classify;

/**
 * The settings the library reads by key. A value put in ObjectStore under the key overrides the
 * default here.
 */
public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * An unknown key is the empty string.
     */
    public String getString(String key) {
        return ObjectStore.get(key, "");
    }
}
