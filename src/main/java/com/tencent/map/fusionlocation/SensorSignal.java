package com.tencent.map.fusionlocation;

/**
 * One sensor sample the app gives the engine: Android sensor type, values, sampling interval (ms)
 * and the time since boot.
 */
public class SensorSignal {
    private final int sensorType;
    private final Float[] values;
    private final int interval;
    private final long tickTime;

    public SensorSignal(int sensorType, Float[] values, int interval, long tickTime) {
        this.sensorType = sensorType;
        this.values = values;
        this.interval = interval;
        this.tickTime = tickTime;
    }

    public int getSensorType() {
        return sensorType;
    }

    public Float[] getValues() {
        return values;
    }

    public int getInterval() {
        return interval;
    }

    public long getTickTime() {
        return tickTime;
    }
}
