package com.tencent.map.geolocation;

/**
 * The three navigation direction streams: sensor heading, GPS bearing and the chosen navigation
 * heading with its provider ("fused", "gps" or "sensor"). Accuracy runs from -1 to 3.
 */
public interface TencentNaviDirectionListener {
    void onSensorDirectionChange(double direction, int accuracy);

    void onGpsBearingChange(double direction, int accuracy);

    void onNaviDirectionChange(double direction, int accuracy, String provider);
}
