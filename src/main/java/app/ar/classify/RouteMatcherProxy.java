/*
 * Passes route-match calls straight to the static RmJni bridge. Instance methods serialize on
 * lock. init prepares the app context, the HMM model files and a new offline-road engine before
 * RmJni.init, and destroy stops that engine before RmJni.destroy. Fixes and match-result listeners
 * go to posMatchResult instead of RmJni. That object lives for the whole proxy, so listeners stay
 * registered across destroy.
 */
package app.ar.classify;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.DataBus;
import com.tencent.map.geolocation.npd.NpdEngine;
import com.tencent.map.geolocation.routematch.HmmModuleManager;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.map.geolocation.routematch.impl.PosMatchResultImpl;
import com.tencent.map.geolocation.routematch.jni.RmJni;

/**
 * Route-match backend over the engine bridge RmJni. init starts what the engine needs (app
 * context, HMM model files, offline-road engine); each fix goes to the match-result side and to the
 * engine; destroy stops them again.
 */
public class RouteMatcherProxy {
    private static final String TAG = "TencentRouteMatcherProxy";
    public final Object lock = new Object();
    public final PosMatchResultImpl posMatchResult = new PosMatchResultImpl();
    /**
     * Null before init and after destroy.
     */
    private NpdEngine npdEngine;

    /**
     * Runs its steps in this order under lock and returns RmJni.init's result unchanged.
     */
    public long[] init(Context context, LocationConfig locationConfig) {
        Logger.log(Log.INFO, TAG, "init()", null);
        synchronized (lock) {
            AppContext.init(context);
            new HmmModuleManager().handleHmmModule(context, locationConfig);
            npdEngine = new NpdEngine();
            npdEngine.init();
            return RmJni.init(locationConfig);
        }
    }

    public void setNaviType(int naviType) {
        synchronized (lock) {
            RmJni.setNaviType(naviType);
        }
    }

    public void setRouteMode(int mode) {
        synchronized (lock) {
            RmJni.setRouteMode(mode);
        }
    }

    public void updateAppStatus(int status) {
        synchronized (lock) {
            RmJni.updateAppStatus(status);
        }
    }

    /**
     * Static and unlocked, so it can run before init or during another call.
     */
    public static void setDebuggable(boolean debug, int level) {
        RmJni.setDebuggable(debug, level);
    }

    public static String getVersion() {
        return RmJni.getVersion();
    }

    public void setLogSwitch(boolean toSD, int level) {
        synchronized (lock) {
            RmJni.setLogSwitch(toSD, level);
        }
    }

    public void addMatchResultListener(PosMatchResultListener listener, Looper looper) {
        synchronized (lock) {
            posMatchResult.addMatchResultListener(listener, looper);
        }
    }

    public void removeMatchResultListener(PosMatchResultListener listener) {
        synchronized (lock) {
            posMatchResult.removeMatchResultListener(listener);
        }
    }

    /**
     * The fix does not go to RmJni here. Both updates happen under lock, so posMatchResult and
     * DataBus see fixes in the same order.
     */
    public void setTencentGeoLocation(TencentGeoLocation location) {
        synchronized (lock) {
            posMatchResult.setLastTencentGeoLocation(location);
            DataBus.getDataBus().updateLocation(location);
        }
    }

    public String getCachedLocationStream() {
        synchronized (lock) {
            return posMatchResult.getCachedLocationStream();
        }
    }

    /**
     * Runs without lock.
     */
    public long getNPDHandler() {
        return RmJni.getNPDHandler();
    }

    /**
     * Sets the offline-road engine's destroy flag first, so no block answer reaches the engine
     * after this.
     */
    public void destroy() {
        Logger.log(Log.INFO, TAG, "destroy()", null);
        synchronized (lock) {
            // The null check skips the engine steps when init has not run or destroy already ran,
            // while RmJni.destroy is still called each time.
            if (npdEngine != null) {
                npdEngine.setNpdDestroy(true);
                npdEngine.destroy();
                npdEngine = null;
            }
            RmJni.destroy();
        }
    }
}
