/*
 * Single entry point for route matching that forwards each call to a RouteMatchAdapter or a
 * RouteMatcherProxy, chosen by RouteMatchConfig.useAdapter. The constructor builds only the
 * backend the flag selects at that moment, so every later call relies on the flag keeping that
 * value. Most instance methods synchronize on the instance, while listener registration takes a
 * separate lock and then the backend's own lock. In adapter mode, listener calls reach a loaded
 * module instance by reflection, and errors are printed and reported instead of thrown.
 */
package com.tencent.map.geolocation.routematch;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import app.ar.classify.DebugFlags;
import app.ar.classify.Logger;
import app.ar.classify.RouteMatchAdapter;
import app.ar.classify.RouteMatchConfig;
import app.ar.classify.RouteMatcherProxy;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.moduleSDK.impl.ModuleAsyncTaskImpl;

public class TencentRouteMatcher {
    private static final String TAG = "TencentRouteMatcher";
    private static TencentRouteMatcher mInstance;
    /**
     * Guards only listener add and remove. It is separate from the instance monitor used by the
     * synchronized methods, so listener changes do not wait on init or location updates.
     */
    private final byte[] lock = new byte[1];
    private RouteMatcherProxy routeMatcherProxy;
    private RouteMatchAdapter routeMatchAdapter;

    /**
     * Only one of the two backend fields is ever assigned; the other stays null for the life of
     * the singleton.
     */
    private TencentRouteMatcher() {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter = new RouteMatchAdapter();
        } else {
            this.routeMatcherProxy = new RouteMatcherProxy();
        }
    }

    public static TencentRouteMatcher getInstance() {
        if (mInstance == null) {
            synchronized (TencentRouteMatcher.class) {
                if (mInstance == null) {
                    mInstance = new TencentRouteMatcher();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null context is rejected before either backend is touched. The returned array comes
     * straight from the selected backend's init.
     */
    public synchronized long[] init(Context context, LocationConfig locationConfig) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null!");
        } else if (RouteMatchConfig.useAdapter) {
            return this.routeMatchAdapter.init(context, locationConfig);
        } else {
            return this.routeMatcherProxy.init(context, locationConfig);
        }
    }

    public synchronized void setNaviType(int naviType) {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.setNaviType(naviType);
        } else {
            this.routeMatcherProxy.setNaviType(naviType);
        }
    }

    public synchronized void setRouteMode(int mode) {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.setRouteMode(mode);
        } else {
            this.routeMatcherProxy.setRouteMode(mode);
        }
    }

    public synchronized void updateAppStatus(int status) {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.updateAppStatus(status);
        } else {
            this.routeMatcherProxy.updateAppStatus(status);
        }
    }

    /**
     * Static synchronized, so it locks the class rather than the instance and can be called before
     * getInstance.
     */
    public static synchronized void setDebuggable(boolean debug, int level) {
        if (RouteMatchConfig.useAdapter) {
            RouteMatchAdapter.setDebuggable(debug, level);
        } else {
            RouteMatcherProxy.setDebuggable(debug, level);
        }
    }

    /**
     * Not synchronized and needs no instance: it reads a static version from whichever backend
     * class the flag selects.
     */
    public static String getVersion() {
        if (RouteMatchConfig.useAdapter) {
            return RouteMatchAdapter.getVersion();
        } else {
            return RouteMatcherProxy.getVersion();
        }
    }

    public synchronized void setLogSwitch(boolean toSD, int level) {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.setLogSwitch(toSD, level);
        } else {
            this.routeMatcherProxy.setLogSwitch(toSD, level);
        }
    }

    public void addMatchResultListener(PosMatchResultListener posMatchResultListener,
                                       Looper looper) {
        synchronized (lock) {
            if (RouteMatchConfig.useAdapter) {
                RouteMatchAdapter adapter = this.routeMatchAdapter;
                // Both add and remove take this.lock first and the backend lock second, always in
                // that order.
                synchronized (adapter.lock) {
                    try {
                        if (!RouteMatchAdapter.moduleLoaded) {
                            boolean debugEnabled = DebugFlags.debugEnabled;
                        } else {
                            boolean debugEnabled = DebugFlags.debugEnabled;
                            // Forwarded by reflection to the loaded module instance
                            RouteMatchAdapter.moduleClass.getDeclaredMethod("addMatchResultListener",
                                            PosMatchResultListener.class, Looper.class)
                                    .invoke(RouteMatchAdapter.moduleInstance, posMatchResultListener,
                                            looper);
                        }
                    } catch (Throwable e) {
                        // Throwable is caught, so reflection failures, including exceptions thrown
                        // inside the module's own method, are printed and uploaded rather than
                        // reaching the caller.
                        e.printStackTrace();
                        ModuleAsyncTaskImpl.getInstance().selfCatchUpload(e, true);
                    }
                }
            } else {
                RouteMatcherProxy proxy = this.routeMatcherProxy;
                Logger.log(Log.INFO, "TencentRouteMatcherProxy", "addMatchResultListener()", null);
                synchronized (proxy.lock) {
                    // In proxy mode, the listener and its Looper go straight to the proxy's result
                    // dispatcher under the proxy's lock.
                    proxy.posMatchResult.addMatchResultListener(posMatchResultListener, looper);
                }
            }
        }
    }

    public void removeMatchResultListener(PosMatchResultListener posMatchResultListener) {
        synchronized (lock) {
            if (RouteMatchConfig.useAdapter) {
                RouteMatchAdapter adapter = this.routeMatchAdapter;
                synchronized (adapter.lock) {
                    try {
                        // While the module is not loaded, removal is skipped without any error.
                        if (RouteMatchAdapter.moduleLoaded) {
                            // Forwarded by reflection to the loaded module instance
                            RouteMatchAdapter.moduleClass.getDeclaredMethod("removeMatchResultListener",
                                            PosMatchResultListener.class)
                                    .invoke(RouteMatchAdapter.moduleInstance, posMatchResultListener);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ModuleAsyncTaskImpl.getInstance().selfCatchUpload(e, true);
                    }
                }
            } else {
                RouteMatcherProxy proxy = this.routeMatcherProxy;
                Logger.log(Log.INFO, "TencentRouteMatcherProxy", "removeMatchResultListener()", null);
                synchronized (proxy.lock) {
                    proxy.posMatchResult.removeMatchResultListener(posMatchResultListener);
                }
            }
        }
    }

    public synchronized void setTencentGeoLocation(TencentGeoLocation tencentGeoLocation) {
        // A null location returns early and never reaches either backend.
        if (tencentGeoLocation == null) {
            return;
        }
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.setTencentGeoLocation(tencentGeoLocation);
        } else {
            this.routeMatcherProxy.setTencentGeoLocation(tencentGeoLocation);
        }
    }

    public synchronized String getCachedLocationStream() {
        if (RouteMatchConfig.useAdapter) {
            return this.routeMatchAdapter.getCachedLocationStream();
        } else {
            return this.routeMatcherProxy.getCachedLocationStream();
        }
    }

    /**
     * Unlike its neighbours this getter is not synchronized, so it can be read while another
     * thread holds the instance lock, for example during init.
     */
    public long getNPDHandler() {
        if (RouteMatchConfig.useAdapter) {
            return this.routeMatchAdapter.getNPDHandler();
        } else {
            return this.routeMatcherProxy.getNPDHandler();
        }
    }

    /**
     * The singleton is not reset, so getInstance keeps returning this same object and its backend
     * after destroy.
     */
    public synchronized void destroy() {
        if (RouteMatchConfig.useAdapter) {
            this.routeMatchAdapter.destroy();
        } else {
            this.routeMatcherProxy.destroy();
        }
    }
}
