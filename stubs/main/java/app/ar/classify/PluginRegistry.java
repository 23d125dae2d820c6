package app.ar.classify;

import android.content.Context;

/**
 * Stand-in for the host's plug-in class registry (not shipped with this library): the plug-in's
 * classes are looked up on this library's own class path.
 */
public final class PluginRegistry {
    private static PluginRegistry instance;

    public final Plugin plugin = new Plugin();

    public static synchronized PluginRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new PluginRegistry();
        }
        return instance;
    }

    public static final class Plugin {
        public ClassLoader getClassLoader() {
            return PluginRegistry.class.getClassLoader();
        }
    }
}
