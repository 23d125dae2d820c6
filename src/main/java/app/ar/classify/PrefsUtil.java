/*
 * Opens private preference files by name through the application context and reads or writes
 * strings in them.
 */
package app.ar.classify;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences access for the VDR parameters. */
public final class PrefsUtil {
    public static SharedPreferences getPreferences(String name) {
        return AppContext.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(SharedPreferences prefs, String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        // apply stores the value in memory at once and writes it to disk in the background.
        prefs.edit().putString(key, value).apply();
    }
}
