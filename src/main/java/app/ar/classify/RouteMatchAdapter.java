/*
 * Forwards route-match calls by reflection to one instance of a class loaded through the plug-in's
 * class loader. init loads it once and then forwards its own call; every other method goes through
 * call, which returns null until loading has succeeded, and callers turn that null into "", 0 or
 * no result. The loaded class, instance and flag are static, so all adapter objects share one
 * module. Instance methods serialize on lock, while the static methods lock the class monitor, so
 * the two groups do not exclude each other.
 */
package app.ar.classify;

import android.content.Context;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.moduleSDK.impl.ModuleAsyncTaskImpl;

/**
 * Route-match backend over the route-match module of the plug-in, loaded by reflection at init.
 * Every call goes to the module's method of the same name; without a module it does nothing.
 * Failures are printed and uploaded, never rethrown.
 */
public class RouteMatchAdapter {
    private static final String MODULE_CLASS = "com.tencent.map.geolocation.proxy.TencentRouteMatcherProxy";
    public final Object lock = new Object();
    /**
     * Volatile because call reads it without a lock. It is set only after moduleClass and
     * moduleInstance are assigned, so a thread that sees true also sees both.
     */
    public static volatile boolean moduleLoaded;
    public static Class<?> moduleClass;
    public static Object moduleInstance;

    /**
     * A load failure is reported but does not stop the forwarded init, which then returns null.
     * After a successful load, later calls reuse the same instance.
     */
    public long[] init(Context context, LocationConfig locationConfig) {
        synchronized (lock) {
            try {
                if (!moduleLoaded) {
                    moduleClass = PluginRegistry.getInstance(context).plugin.getClassLoader().loadClass(MODULE_CLASS);
                    moduleInstance = moduleClass.newInstance();
                    // Set last, so a throw from loadClass or newInstance leaves it false and the
                    // next init tries again.
                    moduleLoaded = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                ModuleAsyncTaskImpl.getInstance().selfCatchUpload(e, true);
            }
            return (long[]) call("init", new Class[]{Context.class, LocationConfig.class}, context, locationConfig);
        }
    }

    public void setNaviType(int naviType) {
        synchronized (lock) {
            call("setNaviType", new Class[]{int.class}, naviType);
        }
    }

    public void setRouteMode(int mode) {
        synchronized (lock) {
            call("setRouteMode", new Class[]{int.class}, mode);
        }
    }

    public void updateAppStatus(int status) {
        synchronized (lock) {
            call("updateAppStatus", new Class[]{int.class}, status);
        }
    }

    /**
     * Locks RouteMatchAdapter.class, not lock, so it can run while an instance call holds lock.
     */
    public static synchronized void setDebuggable(boolean debug, int level) {
        call("setDebuggable", new Class[]{boolean.class, int.class}, debug, level);
    }

    public static synchronized String getVersion() {
        Object version = call("getVersion", new Class[0]);
        // A missing module or a failed call gives null, which becomes "".
        return version == null ? "" : (String) version;
    }

    public void setLogSwitch(boolean toSD, int level) {
        synchronized (lock) {
            call("setLogSwitch", new Class[]{boolean.class, int.class}, toSD, level);
        }
    }

    public void setTencentGeoLocation(TencentGeoLocation location) {
        synchronized (lock) {
            call("setTencentGeoLocation", new Class[]{TencentGeoLocation.class}, location);
        }
    }

    public String getCachedLocationStream() {
        synchronized (lock) {
            Object stream = call("getCachedLocationStream", new Class[0]);
            return stream == null ? "" : (String) stream;
        }
    }

    /**
     * Runs without lock. A null result becomes 0, and a Long is unboxed.
     */
    public long getNPDHandler() {
        Object handler = call("getNPDHandler", new Class[0]);
        return handler == null ? 0 : (Long) handler;
    }

    public void destroy() {
        synchronized (lock) {
            call("destroy", new Class[0]);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the loaded class itself with exactly these
     * parameter types. Primitive types such as int.class let invoke unbox the boxed arguments. Any
     * throw, including one from the invoked method, is printed and uploaded, and the result is
     * null.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            if (moduleLoaded) {
                return moduleClass.getDeclaredMethod(name, types).invoke(moduleInstance, args);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ModuleAsyncTaskImpl.getInstance().selfCatchUpload(e, true);
        }
        return null;
    }
}
