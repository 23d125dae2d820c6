package app.ar.classify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * A 15-slot int window (index, count, sum) together with static device helpers used for session
 * names and SYSTEM_INFO.
 */
public final class DeviceInfo2 {
    public int capacity;
    public int[] values;
    public int sum;
    public int index;
    public int count;

    public DeviceInfo2() {
        this.capacity = 15;
        this.values = new int[this.capacity];
        this.reset();
    }

    /**
     * Builds the SYSTEM_INFO JSON. IMEI comes from DeviceInfo directly, so a throw there turns the
     * whole result into "{}".
     */
    public static String toJson(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("APP_INFO", DeviceInfo2.getAppInfo(context));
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

    /**
     * count may grow past capacity. The result is capped, so 20 gives 15.
     */
    public final int size() {
        return this.count < this.capacity ? this.count : this.capacity;
    }

    public final void reset() {
        this.index = 0;
        this.count = 0;
        this.sum = 0;
        Arrays.fill(this.values, 0);
    }
}
