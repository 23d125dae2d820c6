package app.ar.classify;

import android.content.Context;
import android.provider.Settings;

/**
 * Device services and identity, read through the application context held by AppContext.
 */
public final class DeviceInfo {
    /**
     * Null when no context is held or the service is not there.
     */
    public static Object getSystemService(String name) {
        try {
            return AppContext.getAppContext().getSystemService(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The device id: apps may not read the IMEI on current Android, so the ANDROID_ID stands for it.
     */
    public static String getDeviceId() {
        Context context = AppContext.getAppContext();
        return AppUtils.nullToEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getSystemInfo() {
        return DeviceInfo2.toJson(AppContext.getAppContext());
    }
}
