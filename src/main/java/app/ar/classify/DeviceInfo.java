package app.ar.classify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Device services and identity, read through the application context held by AppContext, and the
 * device helpers used for session names and SYSTEM_INFO.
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
        return toJson(AppContext.getAppContext());
    }

    /**
     * Builds the SYSTEM_INFO JSON. IMEI comes from getDeviceId directly, so a throw there turns the
     * whole result into "{}".
     */
    public static String toJson(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("APP_INFO", DeviceInfo.getAppInfo(context));
            json.put("PDR_INFO", "1.8.7.0_20210908");
            json.put("IMEI", DeviceInfo.getDeviceId());
            json.put("CPU_ABI", Build.CPU_ABI);
            json.put("TAGS", Build.TAGS);
            json.put("VERSION_CODES.BASE", Build.VERSION_CODES.BASE);
            json.put("MODEL", Build.MODEL);
            json.put("SDK_INT", Build.VERSION.SDK_INT);
            json.put("VERSION.RELEASE", Build.VERSION.RELEASE);
            json.put("DEVICE", Build.DEVICE);
            json.put("DISPLAY", Build.DISPLAY);
            json.put("BRAND", Build.BRAND);
            json.put("BOARD", Build.BOARD);
            json.put("FINGERPRINT", Build.FINGERPRINT);
            json.put("ID", Build.ID);
            json.put("MANUFACTURER", Build.MANUFACTURER);
            json.put("USER", Build.USER);
            return json.toString();
        } catch (Throwable throwable) {
            return "{}";
        }
    }

    /**
     * The placeholder is used only when DeviceInfo.getDeviceId throws. A null it returns is passed
     * through.
     */
    public static String getImei() {
        String imei = "0123456789ABCDEF";
        try {
            return DeviceInfo.getDeviceId();
        } catch (Throwable throwable) {
            return imei;
        }
    }

    /**
     * Returns UNKNOWN when the context is null or the call throws.
     */
    public static String getPackageName(Context context) {
        String fallback = "UNKNOWN";
        try {
            return context.getPackageName();
        } catch (Throwable throwable) {
            return fallback;
        }
    }

    /**
     * Shape: name_package_versionCode_versionName. A null label gives UNKNOWN as the name, and any
     * failure gives "UNKNOWN AppInfo".
     */
    private static String getAppInfo(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            CharSequence charSequence = applicationInfo.loadLabel(packageManager);
            String appName = charSequence != null ? charSequence.toString() : "UNKNOWN";
            String packageName = context.getPackageName();
            PackageManager packageManager2 = context.getPackageManager();
            PackageInfo packageInfo = packageManager2.getPackageInfo(packageName, 0);
            return appName + "_" + packageName + "_" + packageInfo.versionCode + "_" + packageInfo.versionName;
        }
        catch (Throwable throwable) {
            return "UNKNOWN AppInfo";
        }
    }
}
