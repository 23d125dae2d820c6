package com.tencent.map.geolocation.databus;

import app.ar.classify.MatchLocationInfo;
import app.ar.classify.MotionData;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.databus.base.BaseBusData;
import com.tencent.map.geolocation.databus.base.DataListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide bus between the app side and the engine: the engine hands its results in as JSON
 * (update), each registered DataListener gets the parsed payload; the fixes the app gives go out to
 * the registered producers (DataProListener).
 */
public class DataBus {
    private static final DataBus sDataBus = new DataBus();
    private final CopyOnWriteArrayList<DataListener> mListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DataProListener> mProducers = new CopyOnWriteArrayList<>();

    public static DataBus getDataBus() {
        return sDataBus;
    }

    public void registerDataListener(DataListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterDataListener(DataListener listener) {
        mListeners.remove(listener);
    }

    public void registerDataProListener(DataProListener producer) {
        mProducers.addIfAbsent(producer);
    }

    public void unregisterDataProListener(DataProListener producer) {
        mProducers.remove(producer);
    }

    /**
     * Entry for the engine: builds the payload of this type (7 route match, 12 motion) from its
     * JSON and hands it to every listener. Other types are dropped.
     */
    public void update(int type, byte[] data) {
        BaseBusData busData;
        if (type == 7) {
            busData = new MatchLocationInfo();
        } else if (type == 12) {
            busData = new MotionData();
        } else {
            return;
        }
        busData.build(data);
        for (DataListener listener : mListeners) {
            listener.updateInner(busData);
        }
    }

    /**
     * Hands a fix the app gives to every producer.
     */
    public void updateLocation(TencentGeoLocation location) {
        for (DataProListener producer : mProducers) {
            producer.onLocation(location);
        }
    }
}
