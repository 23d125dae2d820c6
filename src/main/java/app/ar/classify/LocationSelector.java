/*
 * Chooses between recent GPS and network fixes and writes the choice into the location passed to
 * selectLocation. Fixes arrive through addGpsLocation and addNetLocation into per-source queues
 * that hold one minute. When only one source's newest fix is still recent, that source wins
 * outright. Otherwise, once the wifi conditions hold, a selection round (mode 8001) prefers a
 * network fix seen by many wifi access points and then the most accurate gps fix. During a round,
 * incoming fixes are also copied into the selected lists, whose spread finishSelect logs when the
 * round ends. Public methods synchronize on the instance, and getInstance creates it lazily with
 * double-checked locking.
 */
package app.ar.classify;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;

public class LocationSelector
{
    private static final String TAG = LocationSelector.class.getSimpleName();
    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile LocationSelector instance;
    /**
     * Read by isInVehicle; reset sets it back to null, which makes isInVehicle false.
     */
    public ArData2 arData;
    /**
     * Set by callers and read by isInVehicle when the newest gps speed is 5 or less; reset keeps
     * both values.
     */
    public int noGpsType;
    public double noGpsConfidence;
    private int gpsId;
    private int netId;
    /**
     * 8002 means idle and 8001 means a selection round is running. Only selectLocation enters
     * 8001, and finishSelect or reset return to 8002.
     */
    private int mode;
    private Context context;
    /**
     * Arrival-order queues of recent fixes. Each is trimmed only when a new fix of the same source
     * arrives.
     */
    private LinkedList<LocationInfo> gpsRecent;
    private LinkedList<LocationInfo> netRecent;
    /**
     * Copies gathered only while a round runs, used for the spread summary when it ends.
     */
    private LinkedList<LocationInfo> gpsSelected;
    private LinkedList<LocationInfo> netSelected;
    
    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static LocationSelector getInstance(final Context context) {
        if (LocationSelector.instance == null) {
            synchronized (LocationSelector.class) {
                if (LocationSelector.instance == null) {
                    LocationSelector.instance = new LocationSelector(context);
                }
            }
        }
        return LocationSelector.instance;
    }
    
    private LocationSelector(final Context context) {
        this.gpsId = 6002;
        this.netId = 7002;
        this.mode = 8002;
        this.gpsRecent = new LinkedList<LocationInfo>();
        this.netRecent = new LinkedList<LocationInfo>();
        this.gpsSelected = new LinkedList<LocationInfo>();
        this.netSelected = new LinkedList<LocationInfo>();
        // The application context is stored, not the caller's. A null context leaves the field
        // null, and that value goes on to the wifi checks.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }
    
    /**
     * A null fix is ignored. Expired gps entries are trimmed before the new one is appended.
     */
    public synchronized void addGpsLocation(final ExtendedLocation obj) {
        if (obj != null) {
            this.trimExpired(10000);
            this.gpsRecent.add(new LocationInfo(obj));
            if (this.mode == 8001) {
                this.gpsSelected.add(new LocationInfo(obj));
            }
            if (Logger.isDebugEnabled()) {
                Logger.log(Log.INFO, LocationSelector.TAG, "NRG, gps add. " + obj.toString(), null);
            }
        }
    }
    
    public synchronized void addNetLocation(final ExtendedLocation obj) {
        if (obj != null) {
            this.trimExpired(10001);
            this.netRecent.add(new LocationInfo(obj));
            if (this.mode == 8001) {
                this.netSelected.add(new LocationInfo(obj));
            }
            if (Logger.isDebugEnabled()) {
                Logger.log(Log.INFO, LocationSelector.TAG, "NRG, net add. " + obj.toString(), null);
            }
        }
    }
    
    // drops entries older than one minute from the front of the gps or network queue
    private void trimExpired(final int queue) {
        // Any code other than 10000 selects the network queue.
        final LinkedList<LocationInfo> list = (queue == 10000) ? this.gpsRecent : this.netRecent;
        final Iterator<LocationInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            // Age is measured against the wall clock. The loop stops at the first entry younger
            // than a minute, so only leading entries go: with ages 90000, 30000 and 70000, only
            // the first is removed.
            if (System.currentTimeMillis() - iterator.next().time <= 60000L) {
                break;
            }
            iterator.remove();
        }
    }
    
    /**
     * Changes the given location in place. Returns with no change when either queue is empty.
     */
    public synchronized void selectLocation(final ExtendedLocation extendedLocation) {
        if (this.gpsRecent.size() == 0 || this.netRecent.size() == 0) {
            return;
        }
        final LocationInfo netLast = getLastOrNull(this.netRecent);
        final LocationInfo gpsLast = getLastOrNull(this.gpsRecent);
        boolean handled;
        if (gpsLast != null && netLast != null) {
            if (netLast.isRecent() && !gpsLast.isRecent()) {
                // Only latitude and longitude are set here, so sourceProvider is left as it was,
                // unlike with applySelection.
                extendedLocation.setLatLng(netLast.latitude, netLast.longitude);
                this.finishSelect(4);
                handled = true;
            }
            else {
                if (!netLast.isRecent() && gpsLast.isRecent()) {
                    applySelection(extendedLocation, gpsLast);
                    this.finishSelect(5);
                    handled = true;
                }
                else {
                    // Both newest fixes are recent, or both are stale, so the round logic below
                    // decides.
                    handled = false;
                }
            }
        }
        else {
            // Reached only when a newest entry could not be read.
            this.finishSelect(3);
            handled = true;
        }
        if (handled) {
            return;
        }
        // A round starts only from idle, with wifi connected and RSSI above -80, state not 1 and
        // not in a vehicle.
        if (this.mode == 8002 && WifiUtil.isConnected(this.context) && WifiUtil.getRssi(this.context) > -80 && ModuleRegistry.state != 1 && !this.isInVehicle()) {
            this.mode = 8001;
            Logger.logEvent("NRG", "IND SEL");
        }
        if (this.mode == 8001) {
            boolean roundEnded;
            // Checked on every call during a round. The round ends with code 2 when state is 1 or
            // in a vehicle. It ends with code 1 when wifi is disconnected and RSSI is below -70.
            if (ModuleRegistry.state == 1 || this.isInVehicle()) {
                this.finishSelect(2);
                roundEnded = true;
            }
            else {
                // A round keeps going while wifi is connected or RSSI is at least -70.
                if (WifiUtil.isConnected(this.context) || WifiUtil.getRssi(this.context) >= -70) {
                    roundEnded = false;
                }
                else {
                    this.finishSelect(1);
                    roundEnded = true;
                }
            }
            if (roundEnded) {
                return;
            }
            LocationInfo gpsWithin10m = null;
            LocationInfo netWith8Wifi = null;
            LocationInfo selected = null;
            LocationInfo fallbackGps = null;
            final Iterator<LocationInfo> gpsIterator = this.gpsRecent.descendingIterator();
            final Iterator<LocationInfo> netIterator = this.netRecent.descendingIterator();
            // prefer a network fix seen by many wifi access points
            while (netIterator.hasNext()) {
                final LocationInfo net = netIterator.next();
                final int wifiCount = net.wifiCount;
                // Newest first: network wifi counts 7, 9, 12 pick the 12 entry at once, while
                // counts 7, 9, 8 fall back to the 9 entry, the newest with at least 8.
                if (wifiCount >= 10) {
                    selected = net;
                    break;
                }
                if (wifiCount >= 8 && netWith8Wifi == null) {
                    netWith8Wifi = net;
                }
            }
            if (selected == null) {
                if (netWith8Wifi != null) {
                    selected = netWith8Wifi;
                }
                else {
                    // otherwise take the most accurate recent gps fix
                    while (gpsIterator.hasNext()) {
                        final LocationInfo gps = gpsIterator.next();
                        // Newest first: gps accuracies 15, 8, 4 pick 4; 15, 8, 12 pick 8; 25, 15
                        // pick 15. When every fix is above 20, the newest gps fix is used.
                        if (gps.accuracy <= 5.0) {
                            selected = gps;
                            break;
                        }
                        if (gps.accuracy <= 10.0 && gpsWithin10m == null) {
                            gpsWithin10m = gps;
                            // continue stops an entry within 10 from also being taken as the
                            // within-20 fallback.
                            continue;
                        }
                        if (gps.accuracy <= 20.0 && fallbackGps == null) {
                            fallbackGps = gps;
                        }
                    }
                    if (selected == null) {
                        if (gpsWithin10m != null) {
                            selected = gpsWithin10m;
                        }
                        else if (fallbackGps != null) {
                            selected = fallbackGps;
                        }
                        else {
                            selected = getLastOrNull(this.gpsRecent);
                        }
                    }
                }
            }
            // selected is null only if reading the newest gps entry failed.
            if (selected == null) {
                return;
            }
            // A network choice is also labelled "gps" by applySelection.
            applySelection(extendedLocation, selected);
            Logger.log(Log.INFO, LocationSelector.TAG, "gps net select " + selected.toString(), null);
        }
    }
    
    /**
     * Codes: 1 for wifi lost, 2 for state 1 or in a vehicle, 3 for an unreadable newest entry, 4
     * when the network fix wins, 5 when the gps fix wins. Only codes 1 and 2 log the summary.
     * Every call returns to idle and clears the collected lists, even if no round was running.
     */
    private void finishSelect(final int code) {
        this.mode = 8002;
        if (code <= 2) {
            final String accuracySummary = this.getAccuracySummary();
            final StringBuilder sb = new StringBuilder("IND SEL FINISH,");
            sb.append(code);
            sb.append(",");
            sb.append(accuracySummary);
            Logger.logEvent("NRG", sb.toString());
        }
        this.netSelected.clear();
        this.gpsSelected.clear();
    }
    
    /**
     * Gives the gps spread and then the network spread, each with two decimals; an empty list
     * shows as -1.00.
     */
    private String getAccuracySummary() {
        final StringBuilder sb = new StringBuilder();
        final double computeSpread = computeSpread(this.gpsSelected);
        final double computeSpread2 = computeSpread(this.netSelected);
        final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        sb.append(decimalFormat.format(computeSpread));
        sb.append(",");
        sb.append(decimalFormat.format(computeSpread2));
        return sb.toString();
    }
    
    // distance across the bounding box of the given locations, -1 when empty
    private static double computeSpread(final LinkedList<LocationInfo> list) {
        // Starting from the opposite extremes lets the first point replace all four bounds.
        double maxLat = -Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        final Iterator<LocationInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            final LocationInfo locationInfo = iterator.next();
            if (locationInfo.latitude > maxLat) {
                maxLat = locationInfo.latitude;
            }
            if (locationInfo.latitude < minLat) {
                minLat = locationInfo.latitude;
            }
            if (locationInfo.longitude > maxLng) {
                maxLng = locationInfo.longitude;
            }
            if (locationInfo.longitude < minLng) {
                minLng = locationInfo.longitude;
            }
        }
        // With no points the bounds are still the extremes, so -1 is returned instead. Example:
        // points (10, 20) and (10.001, 20.001) measure from (10.001, 20.001) to (10, 20).
        if (list.size() == 0) {
            return -1.0;
        }
        return Logger.distance(maxLat, maxLng, minLat, minLng);
    }
    
    /**
     * Sets the provider label to "gps" whatever source the chosen entry came from.
     */
    private static void applySelection(final ExtendedLocation extendedLocation, final LocationInfo locationInfo) {
        extendedLocation.sourceProvider = "gps";
        extendedLocation.setLatLng(locationInfo.latitude, locationInfo.longitude);
    }
    
    /**
     * Uses the noGpsType and noGpsConfidence fields, unless the newest gps speed is above 5, in
     * which case the values come from arData. Either way arData must be set, with type 3 and
     * confidence above 0.9.
     */
    private boolean isInVehicle() {
        final LocationInfo last = getLastOrNull(this.gpsRecent);
        int type = this.noGpsType;
        double confidence = this.noGpsConfidence;
        final ArData2 arData = this.arData;
        if (last != null && arData != null && last.speed > 5.0) {
            type = arData.getType();
            confidence = arData.getConfidence();
        }
        return arData != null && type == 3 && confidence > 0.9;
    }
    
    /**
     * noGpsType, noGpsConfidence and context are kept.
     */
    public synchronized void reset() {
        this.arData = null;
        this.gpsRecent.clear();
        this.netRecent.clear();
        this.gpsSelected.clear();
        this.netSelected.clear();
        this.gpsId = 6002;
        this.netId = 7002;
        this.mode = 8002;
    }
    
    /**
     * Returns null for a null or empty list, and also when getLast throws, after logging the
     * error.
     */
    private static LocationInfo getLastOrNull(final LinkedList<LocationInfo> list) {
        if (list != null && list.size() != 0) {
            try {
                return list.getLast();
            }
            catch (Exception ex) {
                Logger.logError(LocationSelector.TAG, "get last err", ex);
                return null;
            }
        }
        return null;
    }
    
    /**
     * A snapshot of an ExtendedLocation's fields, taken when a fix is added.
     */
    final class LocationInfo
    {
        long time;
        double latitude;
        double longitude;
        double accuracy;
        private double altitude;
        double speed;
        private double bearing;
        int wifiCount;
        private int type;
        
        private LocationInfo(@NonNull final ExtendedLocation extendedLocation) {
            this.time = extendedLocation.getTime();
            this.latitude = extendedLocation.getLatitude();
            this.longitude = extendedLocation.getLongitude();
            this.accuracy = extendedLocation.getAccuracy();
            this.altitude = extendedLocation.getAltitude();
            this.speed = extendedLocation.getSpeed();
            this.bearing = extendedLocation.getBearing();
            final String provider = extendedLocation.getProvider();
            // "gps" gives type 1 and "network" gives type 2 with its wifi count. Any other
            // provider leaves type 0 and wifiCount 0, and isRecent is false for type 0.
            if (provider.equals("gps")) {
                this.type = 1;
            }
            else if (provider.equals("network")) {
                this.wifiCount = extendedLocation.getWifiCount();
                this.type = 2;
            }
        }
        
        /**
         * The gps window comes from ConfigUtil.getGpsValidTime(), while network fixes stay recent
         * for 120000.
         */
        final boolean isRecent() {
            switch (this.type) {
                case 1: {
                    if (System.currentTimeMillis() - this.time < ConfigUtil.getGpsValidTime()) {
                        return true;
                    }
                    return false;
                }
                case 2: {
                    if (System.currentTimeMillis() - this.time < 120000L) {
                        return true;
                    }
                    return false;
                }
                default: {
                    return false;
                }
            }
        }
        
        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder("SimpleLocInfo{");
            sb.append("time=");
            sb.append(this.time);
            sb.append(", lat=");
            sb.append(this.latitude);
            sb.append(", lng=");
            sb.append(this.longitude);
            sb.append(", acc=");
            sb.append(this.accuracy);
            sb.append(", alt=");
            sb.append(this.altitude);
            sb.append(", speed=");
            sb.append(this.speed);
            sb.append(", bearing=");
            sb.append(this.bearing);
            sb.append(", wificount=");
            sb.append(this.wifiCount);
            sb.append(", type=");
            sb.append(this.type);
            sb.append('}');
            return sb.toString();
        }
    }
}
